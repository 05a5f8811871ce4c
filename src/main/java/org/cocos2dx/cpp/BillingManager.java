/*
 * Bridges the Play Billing library to the native C++ side, with all state held in static fields
 * shared by the JNI entry points. The constructor builds the client with this object as the
 * purchase listener. setInstance stores the callback target, loads a default product ID list and
 * connects. Once setup succeeds, owned purchases are consumed and product details are queried,
 * cached by ID and sent to native as formatted strings. launchBillingFlowJNI buys from that cache,
 * or records the SKU and reloads so that checkPendingPurchase can launch it when details arrive;
 * purchase results return through onPurchasesUpdated to onPurchaseUpdatedCPP.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    /**
     * Shared by every static entry point; the constructor replaces it each time it runs.
     */
    private static BillingClient sbillingClient;
    /**
     * Product IDs queried after connecting; setInstance overwrites it, while
     * querySkuDetailsAsyncJNI only fills it when it is null or empty.
     */
    private static List<String> cacheSkuArray;
    /**
     * Receiver for the native callbacks made from static code; setInstance must run before any
     * path that reaches instance.onSkuDetailsResponseCPP, or that call throws
     * NullPointerException.
     */
    private static BillingManager instance;
    private static Activity sActivity;
    /**
     * Set true only on successful setup and false on disconnect; while false,
     * querySkuDetailsAsyncJNI just caches the ID list.
     */
    private static boolean isConnectService = false;

    // 缓存商品详情
    private static Map<String, ProductDetails> cachedProductDetailsMap = new HashMap<>();

    // 待启动的购买请求（调用时商品尚未缓存）
    private static String pendingPurchaseSku = null;

    /**
     * Enables pending purchases for one-time products so PENDING transactions are delivered; it
     * does not connect, setInstance does.
     */
    public BillingManager(Activity activity) {
        sActivity = activity;

        sbillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();
    }

    /**
     * The SKU is cleared before lookup so it is tried exactly once; if it is still not cached it
     * is dropped and native code must call launchBillingFlowJNI again.
     */
    private static void checkPendingPurchase() {
        if (pendingPurchaseSku != null) {
            String sku = pendingPurchaseSku;
            pendingPurchaseSku = null;
            Log.d(TAG, "checkPendingPurchase: auto-launching " + sku);
            ProductDetails productDetails = getProductDetails(sku);
            if (productDetails != null) {
                doLaunchBillingFlow(productDetails);
            } else {
                Log.e(TAG, "checkPendingPurchase: product still not found " + sku);
            }
        }
    }

    /**
     * Fills result slots 2 to 6 with SKU (first product, or "Unknown SKU" if the list is empty),
     * order ID, original JSON, token and signature; slot 1 stays null. Consumption is only
     * requested here and runs asynchronously, so native is notified whatever the consume outcome.
     */
    private void handlePurchase(Purchase purchase, String[] result) {
        consumePurchase(purchase);
        List<String> skus = purchase.getProducts();
        String sku = skus.isEmpty() ? "Unknown SKU" : skus.get(0);
        String orderId = purchase.getOrderId();
        long purchaseTime = purchase.getPurchaseTime();
        String purchaseToken = purchase.getPurchaseToken();

        Log.d(TAG, "Purchase details:");
        Log.d(TAG, "SKU: " + sku);
        result[2] = sku;
        Log.d(TAG, "Order ID: " + orderId);
        result[3] = orderId;
        Log.d(TAG, "Purchase Time: " + purchaseTime);
        result[4] = purchase.getOriginalJson();
        Log.d(TAG, "getOriginalJson: " + purchase.getOriginalJson());
        result[5] = purchaseToken;
        Log.d(TAG, "getSignature: " + purchase.getSignature());
        result[6] = purchase.getSignature();
        Log.d(TAG, "handlePurchase.");
    }

    public native void onSkuDetailsResponseCPP(String[] details);

    public native void onPurchaseUpdatedCPP(String[] result);

    /**
     * Only the first purchase is examined. If it is not PURCHASED (for example PENDING), nothing
     * reaches native. An empty list skips the loop and sends "0" with slots 1 to 6 null. Non-OK
     * codes send a two-element array of response code and debug message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Layout expected by native: index 0 is the status "0", indexes 2 to 6 are filled by
            // handlePurchase.
            String[] result = new String[7];
            result[0] = "0";
            boolean notCompleted = false;
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.d(TAG, "Purchase not completed yet, state=" + purchase.getPurchaseState());
                    notCompleted = true;
                    break;
                }
                handlePurchase(purchase, result);
                break; // 只处理第一个
            }
            if (!notCompleted) {
                onPurchaseUpdatedCPP(result);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(TAG, "User canceled the purchase.");
            onPurchaseUpdatedCPP(new String[]{String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage()});
        } else {
            Log.e(TAG, "Purchase failed: " + billingResult.getDebugMessage());
            onPurchaseUpdatedCPP(new String[]{String.valueOf(billingResult.getResponseCode()), billingResult.getDebugMessage()});
        }
    }

    /**
     * Wraps the single product in flow params and opens the purchase UI on the stored activity.
     */
    private static void doLaunchBillingFlow(ProductDetails productDetails) {
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Arrays.asList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        sbillingClient.launchBillingFlow(sActivity, billingFlowParams);
    }

    /**
     * Owned purchases are consumed first, but asynchronously, so that may finish after the flow
     * opens. On a cache miss the SKU replaces any earlier pending one and the whole cached ID list
     * is requeried. Example: the cache holds channel_1..channel_15 and channel_100 is requested;
     * the map is non-empty, so querySkuDetailsAsyncJNI returns the cache and checkPendingPurchase
     * logs "still not found" and drops the SKU.
     */
    public static void launchBillingFlowJNI(String sku) {
        handlePendingPurchases();
        // 先查缓存
        ProductDetails productDetails = getProductDetails(sku);
        if (productDetails != null) {
            doLaunchBillingFlow(productDetails);
        } else {
            Log.w(TAG, "ProductDetails not ready for " + sku + ", triggering reload...");
            pendingPurchaseSku = sku;
            // 触发商品加载，加载完后自动启动 BillingFlow
            if (cacheSkuArray != null && cacheSkuArray.size() > 0) {
                querySkuDetailsAsyncJNI(cacheSkuArray.toArray(new String[0]));
            }
        }
    }

    /**
     * Returns null when the ID is not in the cache.
     */
    private static ProductDetails getProductDetails(String sku) {
        return cachedProductDetailsMap.get(sku);
    }

    // 查询已购买但未消耗的商品并消耗
    private static void handlePendingPurchases() {
        // Only one-time (INAPP) products are looked up.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // The response code is not checked, only whether the list is null or empty; every
        // PURCHASED entry is consumed without notifying native.
        sbillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (purchases == null || purchases.isEmpty()) {
                    Log.d(TAG, "handlePendingPurchases: no pending purchases");
                    return;
                }
                Log.d(TAG, "handlePendingPurchases: found " + purchases.size() + " purchases");
                for (Purchase purchase : purchases) {
                    Log.d(TAG, "handlePendingPurchases: purchase state=" + purchase.getPurchaseState()
                            + " ack=" + purchase.isAcknowledged() + " sku=" + purchase.getProducts());
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Log.d(TAG, "handlePendingPurchases: consuming " + purchase.getProducts());
                        consumePurchase(purchase);
                    }
                }
            }
        });
    }

    /**
     * If the client is not ready, it starts a connection and drops this request, so the listener
     * never fires. On success the cache is rebuilt, the caller's listener runs, then
     * checkPendingPurchase. On failure the old cache is kept.
     */
    public void queryProductDetailsAsync(List<String> nameList, final ProductDetailsResponseListener listener) {

        if (sbillingClient.isReady()) {
            Log.d(TAG, String.format("queryProductDetailsAsync %d", nameList.size()));

            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String skuTmp : nameList) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuTmp)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            sbillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult body) {
                    List<ProductDetails> productDetailsList = body == null ? null : body.getProductDetailsList();
                    if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList == null) {
                        Log.e(TAG, "Failed to query product details: " + (billingResult == null ? "null" : billingResult.getDebugMessage()));
                    } else {
                        // Cleared first so products missing from this response drop out of the
                        // cache.
                        cachedProductDetailsMap.clear();
                        Log.d(TAG, String.format("onProductDetailsResponse: size %d", productDetailsList.size()));
                        for (ProductDetails productDetails : productDetailsList) {
                            cachedProductDetailsMap.put(productDetails.getProductId(), productDetails);
                        }
                        // The listener runs before the pending check so native gets the list
                        // first; when the listener also calls checkPendingPurchase, the later call
                        // finds the SKU already cleared.
                        listener.onProductDetailsResponse(billingResult, body);

                        // 商品信息已更新，检查是否有待购买
                        checkPendingPurchase();
                    }
                }
            });

        } else {
            Log.e(TAG, "Billing Client is not ready.");
            startConnection();
        }
    }

    // 消耗购买的商品
    private static void consumePurchase(Purchase purchase) {
        // 构建 consumeParams
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // 消耗商品
        sbillingClient.consumeAsync(params, new ConsumeResponseListener() {
            // The outcome is only logged; failed consumes are retried the next time
            // handlePendingPurchases runs.
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "consumePurchase: success for " + outToken);
                } else {
                    Log.e(TAG, "consumePurchase: failed " + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Has three paths. When not connected it only caches the list, and startConnection queries it
     * after setup. When connected with a cache it reports the cache at once. Otherwise it queries.
     * An ID list passed while one is already set is ignored.
     */
    public static void querySkuDetailsAsyncJNI(final String[] skuArray) {
        Log.d(TAG, "querySkuDetailsAsyncJNI " + Arrays.toString(skuArray));
        if (skuArray == null || skuArray.length == 0) {
            Log.e(TAG, "querySkuDetailsAsyncJNI: skuArray is null or empty");
        } else {
            // 缓存商品ID列表
            if (cacheSkuArray == null || cacheSkuArray.size() == 0) {
                cacheSkuArray = Arrays.asList(skuArray);
            }
            if (!isConnectService) {
                Log.d(TAG, "querySkuDetailsAsyncJNI: cache goodlist and wait isConnectService");
            } else if (cachedProductDetailsMap.size() > 0) {
                Log.d(TAG, "querySkuDetailsAsyncJNI: return cachedProductDetailsMap");
                // Order follows HashMap iteration, not the requested ID order; a null entry leaves
                // a null slot.
                List<ProductDetails> productDetailsList = new ArrayList<>(cachedProductDetailsMap.values());
                String[] result = new String[productDetailsList.size()];
                for (int i = 0; i < productDetailsList.size(); i++) {
                    ProductDetails productDetails = productDetailsList.get(i);
                    if (productDetails == null) {
                        Log.w(TAG, "onProductDetailsResponse: Product details at index " + i + " is null");
                    } else {
                        // Each product becomes one bracketed string, such as
                        // productId[channel_1]price[...]title[...]description[...]originalPriceAmountMicros[990000]
                        // for a price of 0.99, since micros are millionths of a currency unit.
                        result[i] = "productId["+productDetails.getProductId()+"]" +
                                "price["+productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()+"]" +
                                "title["+productDetails.getTitle()+"]" +
                                "description["+productDetails.getDescription()+"]"+
                                "originalPriceAmountMicros["+productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()+"]";
                    }
                }
                instance.onSkuDetailsResponseCPP(result);
                checkPendingPurchase();
            } else {
                // queryProductDetailsAsync rebuilds the cache before this listener runs.
                Log.d(TAG, String.format("querySkuDetailsAsyncJNI: %d", cacheSkuArray.size()));
                instance.queryProductDetailsAsync(cacheSkuArray, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult body) {
                        List<ProductDetails> productDetailsList = body == null ? null : body.getProductDetailsList();
                        Log.d(TAG, "onProductDetailsResponse: ");
                        if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // On failure nothing is sent to native.
                            Log.e(TAG, "onProductDetailsResponse: Failed to get product details, response code: " + (billingResult == null ? "null" : billingResult.getResponseCode()));
                        } else if (productDetailsList == null || productDetailsList.isEmpty()) {
                            Log.w(TAG, "onProductDetailsResponse: Product details list is empty or null");
                            // An empty array tells native that no products came back.
                            instance.onSkuDetailsResponseCPP(new String[0]);
                        } else {
                            Log.d(TAG, String.format("onProductDetailsResponse: %d", productDetailsList.size()));
                            String[] result = new String[productDetailsList.size()];
                            for (int i = 0; i < productDetailsList.size(); i++) {
                                ProductDetails productDetails = productDetailsList.get(i);
                                if (productDetails == null) {
                                    Log.w(TAG, "onProductDetailsResponse: Product details at index " + i + " is null");
                                } else {
                                    result[i] = "productId["+productDetails.getProductId()+"]" +
                                            "price["+productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice()+"]" +
                                            "title["+productDetails.getTitle()+"]" +
                                            "description["+productDetails.getDescription()+"]"+
                                            "originalPriceAmountMicros["+productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()+"]";
                                }
                            }

                            instance.onSkuDetailsResponseCPP(result);

                            // 商品信息已加载完成，检查是否有待购买
                            checkPendingPurchase();
                        }
                    }
                });

            }
        }
    }

    /**
     * Replaces any earlier ID list with the built-in one and starts connecting; it is meant to run
     * once after the constructor.
     */
    public void setInstance(BillingManager bm) {
        instance = bm;
        cacheSkuArray = Arrays.asList(
                "channel_1",
                "channel_2",
                "channel_3",
                "channel_4",
                "channel_5",
                "channel_6",
                "channel_7",
                "channel_8",
                "channel_9",
                "channel_10",
                "channel_11",
                "channel_12",
                "channel_13",
                "channel_14",
                "channel_15",
                "channel_100",
                "channel_101",
                "channel_102"
        );

        startConnection(); // 启动连接
    }

    /**
     * Does nothing if already connected. On OK it sets the flag, consumes owned purchases and
     * queries details; a failed setup is only logged and not retried.
     */
    private void startConnection() {
        Log.d(TAG, "startConnection: ");
        if (isConnectService) {
            Log.d(TAG, "Already connected to the billing service.");
            return;
        }

        sbillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // 连接成功，查询商品信息
                    Log.d(TAG, "Billing Client setup finished successfully.");
                    isConnectService = true;
                    // 处理未完成的购买
                    handlePendingPurchases();
                    // 这里可以查询商品信息
                    if (cacheSkuArray == null || cacheSkuArray.isEmpty()) {
                        Log.e(TAG, "Billing Client setup without SKU list.");
                    } else {
                        // 调用查询商品详情的方法
                        querySkuDetailsAsyncJNI(cacheSkuArray.toArray(new String[0]));
                    }
                } else {
                    // 处理连接失败
                    Log.e(TAG, "Billing Client setup failed: " + billingResult.getDebugMessage());

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // 处理断线重连
                Log.e(TAG, "Billing Service disconnected.");
                // The flag is cleared before reconnecting so the guard above lets startConnection
                // proceed.
                isConnectService = false;
                startConnection(); // 重试连接
            }
        });
    }

    /**
     * Copies the source into the start of the destination and leaves extra destination slots
     * unchanged; it throws if the destination is shorter.
     */
    public static void syncSkuDetailsFrom(String[] skuDetails, String[] syncedSkuDetailsStringFormat) {
        if (syncedSkuDetailsStringFormat.length < skuDetails.length) {
            throw new IllegalArgumentException("Destination array is not large enough to hold the source array elements.");
        }
        System.arraycopy(skuDetails, 0, syncedSkuDetailsStringFormat, 0, skuDetails.length);
    }
}
