/*
 * Robolectric tests of GoogleSplashActivity, each in a fresh process launched from the launcher,
 * with the manifest's permissions either granted or not. They cover the permission request and its
 * repeat on denial, the 3 s wait before the game's activity opens, the swallowed back key, the
 * alert dialog's texts, and both ways of detecting a navigation bar.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private static GoogleSplashActivity splash(boolean grantPermissions) throws Exception {
        AppStartTest.newProcess();
        AppStartTest.install(grantPermissions);
        return (GoogleSplashActivity) AppStartTest.launch();
    }

    @Test
    public void missingPermissionsAreRequestedAgainOnDenialAndAGrantOpensTheGameAfter3s() throws Exception {
        GoogleSplashActivity splash = splash(false);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(3, request.requestedPermissions.length);

        // A -1 (denied) among the results makes the splash ask again, as a new request.
        splash.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, -1, 0});
        assertNotSame(request, shadowOf(splash).getLastRequestedPermission());

        // The permissions are granted in the shadow first, so the checks the splash makes after
        // the result see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Clears the starts so far, so the null check below shows that the game does not open at
        // once.
        shadowOf(splash).clearNextStartedActivities();
        splash.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, 0, 0});
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(GoogleActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backIsSwallowed() throws Exception {
        GoogleSplashActivity splash = splash(true);
        // true means the key was consumed, and the activity keeps running.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void alertDialogShowsTheTextsOfTheStringResources() throws Exception {
        GoogleSplashActivity splash = splash(true);
        splash.showAlertDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.alert_title), shadowOf(dialog).getTitle().toString());
        assertEquals(splash.getString(R.string.alert_message), shadowOf(dialog).getMessage().toString());
        assertEquals(splash.getString(R.string.alert_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void navigationBarIsFoundByTheDecorChildOrByTheDisplaySizes() throws Exception {
        Activity splash = splash(true);
        // No child with the navigation bar background id exists in the decor view yet.
        assertFalse(GoogleSplashActivity.isNavigationBarExist(splash));
        View bar = new View(splash);
        bar.setId(android.R.id.navigationBarBackground);
        ((ViewGroup) splash.getWindow().getDecorView()).addView(bar);
        assertTrue(GoogleSplashActivity.isNavigationBarExist(splash));

        // The no-argument form compares display sizes; raising the real height to 2000 makes the
        // sizes differ, and it then reports a bar.
        assertFalse(GoogleSplashActivity.isNavigationBarExist());
        shadowOf(splash.getWindowManager().getDefaultDisplay()).setRealHeight(2000);
        assertTrue(GoogleSplashActivity.isNavigationBarExist());
    }
}
