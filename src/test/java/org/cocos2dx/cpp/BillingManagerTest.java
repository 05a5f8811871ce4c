/*
 * Robolectric tests of BillingManager against the shadowed billing client, each beginning from a
 * full app start, so the manager is still waiting for its connection when a test begins. The
 * client posts its answers 100 ms later on the main looper, so idle() runs the looper for one
 * second to deliver them and anything they set off. What the game receives is read from
 * ShadowBillingManager's lists of sku details and purchase updates, and paid() hands purchases to
 * the app's own listener as the billing library would.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * channel_1 as the game receives it: bracketed fields built from the client's catalog, with
     * the price both formatted and in micros.
     */
    private static final String CHANNEL_1 =
            "productId[channel_1]price[$0.99]title[100 Gems]description[A pouch of gems]originalPriceAmountMicros[990000]";
    private static final List<String[]> game = ShadowBillingManager.purchaseUpdates;

    @Before
    public void setUp() throws Exception {
        AppStartTest.start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The tests pass state 0 for a paid purchase and 4 for a pending one; the JSON follows the
     * form the library stores.
     */
    private static Purchase purchase(String sku, int state, String token) throws Exception {
        String json = "{\"orderId\":\"GPA.0001\",\"packageName\":\"org.cocos2dx.cpp\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token
                + "\",\"quantity\":1,\"acknowledged\":false}";
        return new Purchase(json, "signature-1");
    }

    private static void paid(Purchase... purchases) {
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
        ShadowBillingClientImpl.appListener.onPurchasesUpdated(ok, Arrays.asList(purchases));
        idle();
    }

    @Test
    public void catalogAtStartReachesTheGameAndALaterQueryAnswersFromTheCache() {
        // This idle delivers the connection and then the answer to the start's catalog query.
        idle();
        String[] catalog = ShadowBillingManager.skuDetails.get(0);
        assertEquals(3, catalog.length);
        assertEquals(CHANNEL_1, catalog[0]);

        // Answered without idling, from the cache; all three cached products come back, not only
        // channel_1, and they are compared as sets because their order may differ.
        BillingManager.querySkuDetailsAsyncJNI(new String[]{"channel_1"});
        assertEquals(2, ShadowBillingManager.skuDetails.size());
        assertEquals(new HashSet<>(Arrays.asList(catalog)), new HashSet<>(Arrays.asList(ShadowBillingManager.skuDetails.get(1))));
    }

    @Test
    public void cachedProductLaunchesAFlowAndTheCancelReachesTheGame() {
        idle();
        // channel_2 is cached after the idle, so the flow launches at once; the cancel arrives 100
        // ms later as code 1 with the client's debug message.
        BillingManager.launchBillingFlowJNI("channel_2");
        assertEquals(Collections.singletonList("channel_2"), ShadowBillingClientImpl.launchedFlows);
        idle();
        assertArrayEquals(new String[]{"1", "The user canceled."}, game.get(0));
    }

    @Test
    public void productNotYetCachedLaunchesAfterTheReload() {
        // Nothing is cached before the first idle, so the launch waits for the catalog's answer,
        // which still reaches the game only once.
        BillingManager.launchBillingFlowJNI("channel_3");
        assertTrue(ShadowBillingClientImpl.launchedFlows.isEmpty());
        idle();
        assertEquals(1, ShadowBillingManager.skuDetails.size());
        assertEquals(Collections.singletonList("channel_3"), ShadowBillingClientImpl.launchedFlows);
    }

    @Test
    public void paidPurchaseIsConsumedAndReachesTheGame() throws Exception {
        idle();
        Purchase purchase = purchase("channel_2", 0, "token-1");
        paid(purchase);
        assertEquals(Collections.singletonList("token-1"), ShadowBillingClientImpl.consumedTokens);
        // Code 0 and a null message come first, then the sku, order id, original JSON, token and
        // signature.
        assertArrayEquals(new String[]{"0", null, "channel_2", "GPA.0001", purchase.getOriginalJson(), "token-1", "signature-1"},
                game.get(0));
    }

    @Test
    public void pendingPurchaseIsNotReported() throws Exception {
        idle();
        paid(purchase("channel_2", 4, "token-2"));
        assertTrue(game.isEmpty());
        assertTrue(ShadowBillingClientImpl.consumedTokens.isEmpty());
    }

    @Test
    public void ownedPurchaseFoundAtConnectIsConsumed() throws Exception {
        // Added before the first idle, so the purchase query after connecting finds it; it is
        // consumed but not reported to the game.
        ShadowBillingClientImpl.owned.add(purchase("channel_1", 0, "token-3"));
        idle();
        assertEquals(Collections.singletonList("token-3"), ShadowBillingClientImpl.consumedTokens);
        assertTrue(game.isEmpty());
    }

    @Test
    public void syncSkuDetailsFromCopiesOrRejectsASmallDestination() {
        String[] to = new String[3];
        BillingManager.syncSkuDetailsFrom(new String[]{"a", "b"}, to);
        assertArrayEquals(new String[]{"a", "b", null}, to);
        assertThrows(IllegalArgumentException.class, () -> BillingManager.syncSkuDetailsFrom(new String[]{"a", "b"}, new String[1]));
    }
}
