/*
 * Stand-in for the game's native code (C++), which is not on this host: BillingManager's native
 * methods log what the game would receive and record it for tests.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(BillingManager.class)
public class ShadowBillingManager {
    private static final String TAG = "Game";
    public static final List<String[]> skuDetails = new ArrayList<>();
    public static final List<String[]> purchaseUpdates = new ArrayList<>();

    @Implementation
    protected void onSkuDetailsResponseCPP(String[] details) {
        Log.i(TAG, "onSkuDetailsResponseCPP " + Arrays.toString(details));
        skuDetails.add(details);
    }

    @Implementation
    protected void onPurchaseUpdatedCPP(String[] result) {
        Log.i(TAG, "onPurchaseUpdatedCPP " + Arrays.toString(result));
        purchaseUpdates.add(result);
    }
}
