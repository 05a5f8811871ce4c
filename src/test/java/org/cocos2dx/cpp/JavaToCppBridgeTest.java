/*
 * Robolectric tests of JavaToCppBridge and CertManager in a fresh process, with the app installed
 * and the splash launched but the game's activity not yet opened. They cover the build values by
 * key, the clipboard, the review request and the reading of the package certificate.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JavaToCppBridgeTest {
    /** The test certificate's SHA-1 fingerprint and its MD5, as openssl and md5sum give them. */
    private static final String FINGERPRINT = "E0:8B:9F:A7:C5:33:0C:B9:C2:04:5D:7A:E3:1D:33:3F:A3:D2:A0:73";
    private static final String CER = "05e179d99691947230cb5d5ebe669e87";
    private Activity splash;

    @Before
    public void setUp() throws Exception {
        AppStartTest.newProcess();
        AppStartTest.install(true);
        splash = AppStartTest.launch();
    }

    @Test
    public void buildConfigAnswersEachKey() {
        assertEquals("release", JavaToCppBridge.getBuildConfig("BUILD_TYPE"));
        assertEquals("google", JavaToCppBridge.getBuildConfig("FLAVOR"));
        assertEquals(CER, JavaToCppBridge.getBuildConfig("CER"));
        // OAID and VERSION both give an empty string in this setup.
        assertEquals("", JavaToCppBridge.getBuildConfig("OAID"));
        assertEquals("", JavaToCppBridge.getBuildConfig("VERSION"));
    }

    @Test
    public void clipboardTakesTextAndIgnoresBlankText() {
        ClipboardManager clipboard = (ClipboardManager) splash.getSystemService(Context.CLIPBOARD_SERVICE);
        JavaToCppBridge.setClipBord("room 42");
        // Blank text is ignored, so the clip keeps the earlier text.
        JavaToCppBridge.setClipBord("  ");
        assertEquals("room 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void requestCommentCompletesTheReviewFlow() {
        JavaToCppBridge.requestComment();
        // The review flow ends on the main looper; its log line, spelled as the code writes it,
        // shows that the flow completed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("JavaToCppBridge").stream()
                .anyMatch(log -> log.msg.equals("requestComment: reviewed has fnished")));
    }

    @Test
    public void certManagerGivesTheFingerprintAndRejectsAMissingOrOtherExpectedValue() {
        CertManager certManager = new CertManager();
        // init reads the signature that install() put on the package.
        certManager.init(splash);
        assertEquals(FINGERPRINT, certManager.getCertFingerprint());
        assertEquals(CER, certManager.getCer());
        // With realCer not yet set the check fails, and it still fails once realCer differs from
        // CER in its first character.
        assertFalse(certManager.checkSHA1());
        certManager.realCer = "f" + CER.substring(1);
        assertFalse(certManager.checkSHA1());
    }
}
