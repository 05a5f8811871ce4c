/*
 * Robolectric tests of Google sign-in through FirebaseManager after a full app start; here
 * FirebaseAuth signs in any id token that is a JWT and keeps the user until sign-out. login()
 * starts the game's request, checks that the chooser was started for RC_SIGN_IN, and returns the
 * given data to the activity, which routes it to the manager. The manager's calls into the game
 * are read from ShadowFirebaseManager.calls, which is cleared after the start, so index 0 is the
 * first call of a test.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseManagerTest {
    private static final List<String> game = ShadowFirebaseManager.calls;
    private GoogleActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppStartTest.start();
        game.clear();
    }

    /**
     * Header and claims are base64url without padding, joined by dots with a fixed third part that
     * FirebaseAuth never checks.
     */
    private static String jwt(String claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJl";
    }

    /** The game asks to log in; the account chooser answers with the given result data. */
    private void login(Intent result) {
        FirebaseManager.getInstance().google_login();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FirebaseManager.RC_SIGN_IN, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result);
        // Runs what was posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent account(String idToken) throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"1001\",\"tokenId\":\"" + idToken
                + "\",\"email\":\"ann@example.com\",\"displayName\":\"Ann\",\"expirationTime\":4102444800,"
                + "\"obfuscatedIdentifier\":\"ann\",\"grantedScopes\":[\"email\"]}");
        return new Intent().putExtra("googleSignInAccount", account);
    }

    @Test
    public void accountWithAJwtSignsInAndStaysUntilLogout() throws Exception {
        login(account(jwt("{\"sub\":\"uid-7\",\"name\":\"Ann\",\"email\":\"ann@example.com\"}")));
        assertEquals("onLoginSuccess(Ann, ann@example.com, uid-7)", game.get(0));

        // FirebaseAuth still holds the user, so the check reports the same login again.
        FirebaseManager.getInstance().checkFirebaseUserAuth();
        assertEquals("onLoginSuccess(Ann, ann@example.com, uid-7)", game.get(1));
        FirebaseManager.getInstance().google_logout();
        FirebaseManager.getInstance().checkFirebaseUserAuth();
        assertEquals(2, game.size());
    }

    @Test
    public void resultWithNoDataFails() {
        // No data means no account, and the failure message differs from that of a rejected token.
        login(null);
        assertEquals("onLoginFailed(firebaseAuthWithGoogle failed)", game.get(0));
    }

    @Test
    public void tokenThatIsNoJwtFails() throws Exception {
        // A token with no dots fails the task and leaves no user, so the later check reports
        // nothing.
        login(account("not-a-jwt"));
        assertEquals("onLoginFailed(signInWithCredential:failure)", game.get(0));
        FirebaseManager.getInstance().checkFirebaseUserAuth();
        assertEquals(1, game.size());
    }
}
