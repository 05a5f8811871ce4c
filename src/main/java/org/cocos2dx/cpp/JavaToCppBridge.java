/*
 * Groups static, process-wide helpers: fixed build values, a certificate value, clipboard writes,
 * permission checks and requests, and the in-app review flow. init must run first because it
 * stores the Activity used by permission requests, the clipboard and the review flow, and it fills
 * the value that getBuildConfig returns for "CER". setNeedPermission must run before
 * isPermissionOK or requestPermissionIfNecessary, since both walk the array it stores. Several
 * entry points only log or return fixed values.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class JavaToCppBridge
{
    private static CertManager sCertManager;
    private static String sMD5Cer;
    private final static String TAG = "JavaToCppBridge";
    /**
     * Guards init so that only the first call stores an activity and certificate data.
     */
    private static boolean sInited;

    private static ReviewManager sReviewManager;

    private static String[] permissionArray;

    /**
     * Holds the set of missing permissions passed to the most recent request.
     */
    private static String[] toaddPermission  = new String[]{};

    private static Activity sActivity;

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * Returns constants for known keys, for example "FLAVOR" gives "google". "CER" gives null
     * until init has run, and unknown keys give "" after an error log. key must be non-null
     * because it is dereferenced.
     */
    public static String getBuildConfig(String key)
    {
        Log.d(TAG, "getBuildConfig " + key);
        if (key.equals("BUILD_TYPE")) {
            return "release";
        } else if (key.equals("FLAVOR")) {
            return "google";
        }  else if (key.equals("CER")) {
            return sMD5Cer;
        } else if (key.equals("OAID")) {
            return "";
        }
        Log.e(TAG, "getBuildConfig unhandle case " + key);
        return "";
    }

    /**
     * Always returns this literal text and never reads the clipboard.
     */
    public static String getClipBord()
    {
        return "unhandle case getClipBord";
    }

    /**
     * Later calls are ignored even with a different activity, so sActivity stays the first one
     * passed. Only getCer is kept; the fingerprint is just logged.
     */
    public static void init(Activity activity)
    {
        if (!sInited) {
            Log.i(TAG, "init()");
            sActivity = activity;
            sInited = true;

            sCertManager = new CertManager();
            sCertManager.init(sActivity);
            String fp = sCertManager.getCertFingerprint();
            String cer = sCertManager.getCer();

            Log.d(TAG, "fingerprint: " + fp);
            Log.d(TAG, "md5Cer: " + cer);
            sMD5Cer = cer;
        }
    }

    // 检查权限是否都已授予
    public static boolean isPermissionOK(Activity activity) {
        Log.d(TAG,"isPermissionOK:");
        List<String> permissionsList = new ArrayList<>();
        for(int i = 0; i < permissionArray.length; i++) {
            String permission = permissionArray[i];
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }
        if (!permissionsList.isEmpty()) {
            Log.d(TAG,"isPermissionOK: false");
            return false;
        } else {
            Log.d(TAG,"isPermissionOK: true");
            return true;
        }
    }

    /**
     * Both trace hooks have empty bodies, so calls have no effect.
     */
    public static void perfTraceStart(String traceName) {

    }
    public static void perfTraceStop(String traceName) {

    }

    /**
     * Builds a new ReviewManager on each call and fetches review info asynchronously. It launches
     * the flow on sActivity only if that fetch succeeds; a failure is only logged.
     */
    public static void requestComment() {
        sReviewManager  = ReviewManagerFactory.create(sActivity);
        Task<ReviewInfo> reviewInfoTask = sReviewManager.requestReviewFlow();
        reviewInfoTask.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Log.d(TAG, "requestComment: task.isSuccessful() ");
                Task<Void> flow = sReviewManager.launchReviewFlow(sActivity,reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    Log.d(TAG, "requestComment: reviewed has fnished");
                });
            } else {
                Log.d(TAG, "requestComment: reviewErrorCode " );
            }
        });
    }

    // request permission
    public static boolean requestPermissionIfNecessary(){
        Log.d(TAG,"requestPermissionIfNecessary permissionArray " + permissionArray.length);
        try {
            List<String> permissionsList = new ArrayList<>();


            for(int i = 0; i < permissionArray.length; i++) {
                String permission = permissionArray[i];
                Log.d(TAG,"requestPermissionIfNecessary:" + permission);
                if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(permission);
                }
            }
            if (!permissionsList.isEmpty()) {
                toaddPermission = permissionsList.toArray(new String[permissionsList.size()]);
                Log.d(TAG, "to add Permission:" + permissionsList.get(0));
                ActivityCompat.requestPermissions(getActivity(), toaddPermission, 1);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Text that is empty or only whitespace is ignored. text must be non-null because trim is
     * called on it.
     */
    public static void setClipBord(String text) {
        Log.d(TAG,"setClipBord" +text);
        if (text.trim().equals("")) {
            return;
        }
        // The clipboard write is posted to the UI thread of sActivity, so init must have run.
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                ClipboardManager cm=(ClipboardManager) sActivity.getSystemService(
                        Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("label",text));
            }});

    }

    public static void setNeedPermission(String[] permissionArrays) {
       // Storing a clone keeps later changes to the caller's array from changing which permissions
       // are checked.
       permissionArray = permissionArrays.clone();

    }

    /**
     * Only logs and does nothing else.
     */
    public static void tryInitQuickSDK() {
        Log.d(TAG,"tryInitQuickSDK");

    }
}
