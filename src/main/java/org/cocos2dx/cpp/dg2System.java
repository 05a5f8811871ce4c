package org.cocos2dx.cpp;

import android.app.Activity;

/**
 * System state that the splash screen records for the game.
 */
public class dg2System {
    private static boolean hasNavigationBar;

    public static void setHasNavigationBar(boolean has) {
        hasNavigationBar = has;
    }

    public static Activity getActivity() {
        return JavaToCppBridge.getActivity();
    }
}
