/*
 * On creation, builds a BillingManager, registers it as the shared instance, and gives the shared
 * FirebaseManager this activity and the web client id read from string resources. Sign-in results
 * returned to the activity reach that manager only when their request code is
 * FirebaseManager.RC_SIGN_IN.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The game's main activity: starts billing and sets up Google sign-in through Firebase.
 */
public class GoogleActivity extends Activity {
    private static String TAG = "GoogleActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        BillingManager billingManager = new BillingManager(this);
        billingManager.setInstance(billingManager);
        FirebaseManager.getInstance().setActicity(this, getString(R.string.default_web_client_id));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FirebaseManager.RC_SIGN_IN) {
            FirebaseManager.getInstance().onActivityResultCallback(requestCode, resultCode, data);
        }
    }
}
