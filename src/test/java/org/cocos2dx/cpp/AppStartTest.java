package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * The app's start under Robolectric, its Android host, done as Android does it when a user opens
 * the app: a new process, the installer's part (a test certificate on the package, the manifest's
 * normal permissions granted), the manifest's launcher activity, the main looper run past the
 * splash's 3 s, then the activity that the splash asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** A new process: the app's static state as it is before the app first starts. */
    static void newProcess() throws Exception {
        setStatic(JavaToCppBridge.class, "sInited", false);
        setStatic(BillingManager.class, "isConnectService", false);
        setStatic(BillingManager.class, "pendingPurchaseSku", null);
        setStatic(BillingManager.class, "cacheSkuArray", null);
        Field cache = BillingManager.class.getDeclaredField("cachedProductDetailsMap");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        FirebaseAuth.getInstance().signOut();
        ShadowBillingManager.skuDetails.clear();
        ShadowBillingManager.purchaseUpdates.clear();
        ShadowFirebaseManager.calls.clear();
        ShadowBillingClientImpl.owned.clear();
        ShadowBillingClientImpl.consumedTokens.clear();
        ShadowBillingClientImpl.launchedFlows.clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The installer's part: the package signed with a test certificate, normal permissions granted. */
    static void install(boolean grantPermissions) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        try (InputStream cert = AppStartTest.class.getResourceAsStream("/test-cert.der")) {
            shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[]{new Signature(cert.readAllBytes())};
        }
        if (grantPermissions) {
            shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        }
    }

    /** Starts the manifest's launcher activity. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return startActivity(launcher);
    }

    /** Starts the activity that the given activity asked for, if any. */
    static Activity openNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : startActivity(next);
    }

    private static Activity startActivity(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The whole start; the splash opens the game's activity after 3 s. The billing service's
     * answers have not come yet.
     */
    static GoogleActivity start() throws Exception {
        newProcess();
        install(true);
        Activity splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        return (GoogleActivity) openNext(splash);
    }

    @Test
    public void startOpensTheGameAfterTheSplash() throws Exception {
        assertNotNull(start());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("prepared()", ShadowFirebaseManager.calls.get(0));
        assertEquals(32, JavaToCppBridge.getBuildConfig("CER").length());
    }
}
