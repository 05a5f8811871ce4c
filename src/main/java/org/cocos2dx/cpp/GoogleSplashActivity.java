/*
 * Shows a full-screen landscape splash screen and moves on to GoogleActivity only when two
 * conditions hold: a 3000 ms timer has fired and every permission in permissionArray is granted.
 * onCreate starts the timer, passes the permission list to the static JavaToCppBridge and asks for
 * any missing permissions. gotoNextActivity is called both from the timer and from
 * onRequestPermissionsResult, so whichever of the two finishes last makes the switch. A denied
 * permission triggers a fresh request, so the splash stays until everything is granted. Helpers
 * also detect a navigation bar and show an alert that ends the process.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import res.SplashLayoutResources;
import res.StringResources;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class GoogleSplashActivity extends Activity {
    private static String TAG = "GoogleSplashActivity";
    /**
     * Delay in milliseconds before the timer sets isWait3second and calls gotoNextActivity.
     */
    private final int SPLASH_DISPLAY_LENGHT = 3000; // 延迟3秒
    private static Handler mHandler;
    /**
     * Created in onCreate. onDestroy clears its queue, which drops a still-pending timer Runnable
     * so it cannot fire after the activity is gone.
     */
    private static MyHandler handler;
    private static Activity activity;
    JavaToCppBridge sJavaToCppBridge;
    /**
     * Only the timer sets this flag, and gotoNextActivity needs it together with granted
     * permissions.
     */
    boolean isWait3second = false;

    /**
     * Handed to JavaToCppBridge, which stores a clone, so later changes to this array have no
     * effect on the bridge.
     */
    String[] permissionArray = new String[]{
            "android.permission.INTERNET",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE",

    };

    /**
     * Scans the direct children of the decor view for one whose resource entry name is
     * "navigationBarBackground". On a match it records true through dg2System.setHasNavigationBar
     * and returns true. No path here sets that flag to false.
     */
    public static boolean isNavigationBarExist(Activity activity) {
        final WeakReference<Activity> activityWeakReference = new WeakReference<>(activity);
        final String NAVIGATION = "navigationBarBackground";
        Activity appActivity = activityWeakReference.get();

        if (appActivity != null) {
            Log.i(TAG, "isNavigationBarExist activityWeak != null ");
            ViewGroup vp = (ViewGroup) appActivity.getWindow().getDecorView();
            if (vp != null) {
                for (int i = 0; i < vp.getChildCount(); i++) {
                    // Children with NO_ID are skipped because getResourceEntryName needs a real
                    // resource id and would throw otherwise.
                    if (vp.getChildAt(i).getId() != View.NO_ID && NAVIGATION.equals(activity.getResources().getResourceEntryName(vp.getChildAt(i).getId()))) {
                        dg2System.setHasNavigationBar(true);
                        return true;
                    }
                }
            }
        } else {
            Log.i(TAG, "activityWeak == null ");
        }
        return false;
    }

    /**
     * The weak reference is read at once while this activity is still strongly held, so the result
     * is simply this.
     */
    public Activity getActivity() {
        final WeakReference<GoogleSplashActivity> activityWeakReference = new WeakReference<>(this);
        return activityWeakReference.get();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Landscape in either direction, following the user's rotation setting.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        // API 30 and later lets the content draw behind the system bars. Older versions hide the
        // navigation and status bars through the legacy visibility flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        setContentView(SplashLayoutResources.splashLayout);
        activity = this;
        handler = new MyHandler(this);

        // MyHandler uses this thread's looper, so the Runnable runs only after onCreate returns.
        // By then setNeedPermission has already stored the list that gotoNextActivity checks.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isWait3second = true;
                gotoNextActivity();
            }
        }, SPLASH_DISPLAY_LENGHT);
        sJavaToCppBridge = new JavaToCppBridge();

        // add javabridg init
        JavaToCppBridge.init(this);
        // Must come before the request and before any isPermissionOK call, because both walk the
        // array this stores.
        JavaToCppBridge.setNeedPermission(permissionArray);
        // If anything is missing, this opens the system dialog with request code 1, and the answer
        // arrives in onRequestPermissionsResult.
        JavaToCppBridge.requestPermissionIfNecessary();



    }
    /**
     * Both conditions must be true. For example, if permissions are granted at 1 s, that call
     * returns without effect because isWait3second is still false, and the timer at 3 s starts
     * GoogleActivity. finish takes the splash off the back stack.
     */
    public void gotoNextActivity(){
        boolean isPermissionOK = JavaToCppBridge.isPermissionOK(this);
        Log.d(TAG,"gotoNextActivity isPermissionOK:" + isPermissionOK +" isWait3second:" +isWait3second);
        if(isPermissionOK && isWait3second){
            Intent intent = new Intent(GoogleSplashActivity.this, GoogleActivity.class);
            startActivity(intent);
            finish();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 删除消息队列
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the user from leaving the splash before it switches.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//屏蔽手机上的返回键
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG,"onRequestPermissionsResult requestCode:"+requestCode +" permissions:" +Arrays.toString(permissions) +" grantResults:" + Arrays.toString(grantResults));
        // Any result other than PERMISSION_GRANTED re-requests the missing permissions and stops
        // here. An empty result array falls through, and gotoNextActivity rechecks
        // permissions itself.
        for (int i = 0; i < grantResults.length; i++){
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                Log.d("","miss permissions");
                Log.e(TAG, "onRequestPermissionsResult requestPermissionIfNecessary");
                JavaToCppBridge.requestPermissionIfNecessary();
                return ;
            }
        }
        Log.e(TAG, "onRequestPermissionsResult gotoNextActivity()");
        gotoNextActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG, "onWindowFocusChanged");
        // Reapplies immersive mode each time focus returns, because these flags are cleared when
        // the bars are revealed.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

    }

    // 错误提示
    public void showAlertDialog() {
        String title = getResources().getString(StringResources.alertTitle);
        String message = getResources().getString(StringResources.alertMessage);
        String helpButton = getResources().getString(StringResources.alertButton);

        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(helpButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Log.e(TAG, "onClick: " + which);
                // System.exit ends the whole process, not just this activity.
                System.exit(0);
            }
        }).create().show();
    }

    /**
     * Holds the activity only weakly, so a queued message does not keep it reachable. Runnables
     * posted through postDelayed run directly and never reach handleMessage.
     */
    private static class MyHandler extends Handler {
        private WeakReference<GoogleSplashActivity> activityWeakReference;

        public MyHandler(GoogleSplashActivity activity) {
            activityWeakReference = new WeakReference<GoogleSplashActivity>(activity);
            Log.i(TAG, "MyHandler1");
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // This is null once the activity has been collected, and either way the message is
            // only logged.
            GoogleSplashActivity activity = activityWeakReference.get();
            if (activity != null) {
                Log.i(TAG, "MyHandler2");
            }
            Log.i(TAG, "MyHandler3");
        }
    }

    /**
     * Compares the usable display height with the real height of the activity held by dg2System.
     * For example, if getSize gives y=1000 and getRealSize gives y=1080, the result is true. A
     * difference in width alone gives false.
     */
    public static boolean isNavigationBarExist() {
        WindowManager wm = dg2System.getActivity().getWindowManager();
        Display d = wm.getDefaultDisplay();

        Point realDisplaySize = new Point();
        Point displaySize = new Point();
        d.getSize(displaySize);
        d.getRealSize(realDisplaySize);

        return displaySize.y != realDisplaySize.y;
    }
}
