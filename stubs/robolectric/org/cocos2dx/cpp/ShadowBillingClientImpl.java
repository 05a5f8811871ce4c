/*
 * Stand-in for the Google Play billing service, which is not on this host: a shadow of the billing
 * library's client. It connects, answers product details for the requested ids that its small
 * catalog holds, owns no purchase, consumes what it is asked to, and answers every purchase flow
 * unpaid: the user cancels. Its answers come on the main looper a moment later, as the library's do.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
public class ShadowBillingClientImpl {
    private static final String TAG = "PlayBilling";
    /** productId, title, description, price in micros, formatted price (USD). */
    private static final String[][] CATALOG = {
            {"channel_1", "100 Gems", "A pouch of gems", "990000", "$0.99"},
            {"channel_2", "550 Gems", "A bag of gems", "4990000", "$4.99"},
            {"channel_3", "1200 Gems", "A chest of gems", "9990000", "$9.99"},
    };
    /** What the user owns: nothing, unless a test hands a purchase in. */
    public static final List<Purchase> owned = new ArrayList<>();
    public static final List<String> consumedTokens = new ArrayList<>();
    public static final List<String> launchedFlows = new ArrayList<>();
    /** The app's listener, taken from the client that connected last. */
    public static PurchasesUpdatedListener appListener;

    @RealObject
    private Object client;
    private boolean connected;

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, 100);
    }

    @Implementation
    protected void startConnection(BillingClientStateListener listener) throws IllegalAccessException {
        appListener = purchasesUpdatedListener();
        // Ready as soon as the connection starts, before the setup answer arrives, whereas the
        // library's client reports ready only once the service has connected.
        connected = true;
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    @Implementation
    protected boolean isReady() {
        return connected;
    }

    @Implementation
    protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // The params' product type is ignored and every owned purchase is answered, whereas the
        // library answers only purchases of the asked type.
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>(owned)));
    }

    @Implementation
    protected void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) throws Exception {
        List<ProductDetails> found = new ArrayList<>();
        for (Object product : params.zza()) {
            String productId = ((QueryProductDetailsParams.Product) product).zza();
            for (String[] item : CATALOG) {
                if (item[0].equals(productId)) {
                    found.add(productDetails(item));
                }
            }
        }
        Log.i(TAG, "queryProductDetailsAsync: " + found.size() + " of " + params.zza().size() + " found");
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
                QueryProductDetailsResult.create(found, new ArrayList<>())));
    }

    private static ProductDetails productDetails(String[] item) throws Exception {
        JSONObject offer = new JSONObject().put("priceAmountMicros", Long.parseLong(item[3]))
                .put("priceCurrencyCode", "USD").put("formattedPrice", item[4]).put("offerIdToken", "offer-" + item[0]);
        JSONObject json = new JSONObject().put("productId", item[0]).put("type", "inapp").put("title", item[1])
                .put("name", item[1]).put("description", item[2]).put("oneTimePurchaseOfferDetails", offer);
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json.toString());
    }

    @Implementation
    protected void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        consumedTokens.add(token);
        post(() -> listener.onConsumeResponse(result(BillingResponseCode.OK, ""), token));
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = ((BillingFlowParams.ProductDetailsParams) params.zzk().get(0)).zza();
        Log.i(TAG, "launchBillingFlow: " + details.getProductId() + ", the user cancels");
        launchedFlows.add(details.getProductId());
        PurchasesUpdatedListener listener = appListener;
        post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The user canceled."), null));
        return result(BillingResponseCode.OK, "");
    }

    /** The listener that the client was built with, held by one of the client's parts. */
    private PurchasesUpdatedListener purchasesUpdatedListener() throws IllegalAccessException {
        for (Field field : client.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            Object part = field.get(client);
            if (part == null || !part.getClass().getName().startsWith("com.android.billingclient")) {
                continue;
            }
            for (Field inner : part.getClass().getDeclaredFields()) {
                inner.setAccessible(true);
                if (inner.get(part) instanceof PurchasesUpdatedListener) {
                    return (PurchasesUpdatedListener) inner.get(part);
                }
            }
        }
        throw new IllegalStateException("The client holds no PurchasesUpdatedListener");
    }
}
