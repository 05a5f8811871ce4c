/*
 * Robolectric checks of three helpers: GoogleAppIdResolver and ResourceUtils, which read strings
 * and package names from a context's resources, and LogUtil, whose output depends on its static
 * debug flag.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.Log;

import link.enjoy.global.base.util.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourcesAndLogTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void googleAppIdComesFromTheAppsResourcesOrIsNullWhereAbsent() {
        assertEquals(app.getString(org.cocos2dx.cpp.R.string.google_app_id), GoogleAppIdResolver.getGoogleAppId(app, null, null));
        assertNull(GoogleAppIdResolver.getGoogleAppId(app, null, "android"));
        assertNull(ResourceUtils.getStringResourceByName("no_such_string", app.getResources(), app.getPackageName()));
    }

    @Test
    public void resourcePackageFallsBackToThePackageNameWhenTheIdIsNotFound() {
        // System resources hold none of the app's ids, and the package name differs from the
        // app's, so the two answers below tell a found id apart from the fallback.
        Context other = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return Resources.getSystem();
            }

            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        assertEquals("org.cocos2dx.cpp", ResourceUtils.getPackageNameForResources(app));
        assertEquals("com.example.other", ResourceUtils.getPackageNameForResources(other));
    }

    @Test
    public void logUtilWritesOnlyInDebugAndSplitsLongErrors() {
        // With the flag off nothing is logged, not even at error level.
        LogUtil.isDebug = false;
        LogUtil.e("Tag", "hidden");
        assertTrue(ShadowLog.getLogsForTag("Tag").isEmpty());

        LogUtil.isDebug = true;
        // finally turns the static flag back off, so later tests in the same process start with
        // logging off.
        try {
            LogUtil.v("Tag", "v");
            LogUtil.d("Tag", "d");
            LogUtil.i("Tag", null);
            LogUtil.w("Tag", "w");
            LogUtil.net("Tag", "net");
            // 2 × 1998 + 1 = 3997 characters split into chunks of 1998, 1998 and 1, the last three
            // of the eight entries; net is expected at error level, at index 4.
            LogUtil.e("Tag", "x".repeat(2 * 1998 + 1));
        } finally {
            LogUtil.isDebug = false;
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tag");
        int[] levels = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ERROR, Log.ERROR, Log.ERROR};
        assertEquals(levels.length, logs.size());
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], logs.get(i).type);
        }
        // A null message reaches the log as the text "null".
        assertEquals("null", logs.get(2).msg);
        assertEquals(1998, logs.get(5).msg.length());
        assertEquals(1998, logs.get(6).msg.length());
        assertEquals("x", logs.get(7).msg);
    }
}
