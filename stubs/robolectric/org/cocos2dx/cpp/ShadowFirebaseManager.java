/*
 * Stand-in for the game's native code (C++), which is not on this host: FirebaseManager's native
 * methods log what the game would receive and record each call for tests.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(FirebaseManager.class)
public class ShadowFirebaseManager {
    private static final String TAG = "Game";
    public static final List<String> calls = new ArrayList<>();

    private static void receive(String call) {
        Log.i(TAG, call);
        calls.add(call);
    }

    @Implementation
    protected static void prepared() {
        receive("prepared()");
    }

    @Implementation
    protected static void onLoginFailed(String info) {
        receive("onLoginFailed(" + info + ")");
    }

    @Implementation
    protected static void onLoginSuccess(String name, String email, String uid) {
        receive("onLoginSuccess(" + name + ", " + email + ", " + uid + ")");
    }
}
