/*
 * Bridges a game's native layer to the EnjoyGlobal SDK through static methods. Most entry points
 * copy their arguments, post the SDK call to the UI thread of the activity stored by
 * initEnjoyGlobal, and return results through the native methods at the end. This means
 * initEnjoyGlobal must run before those entry points, because they dereference sContext. SDK
 * results become maps or beans, which Gson turns into JSON strings for the native side. All login
 * methods share loginCallback, and both pay methods share buyProductListener.
 */
package link.enjoy.global.cocos2dx;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import link.enjoy.global.BuyProductListener;
import link.enjoy.global.ChangePasswordCallback;
import link.enjoy.global.EnjoyGlobal;
import link.enjoy.global.GetSkuDetailListener;
import link.enjoy.global.LoginCallback;
import link.enjoy.global.RetrieveOrderListener;
import link.enjoy.global.SignUpCallback;
import link.enjoy.global.base.AppUserBean;
import link.enjoy.global.base.Purchase;
import link.enjoy.global.base.SkuDetails;

public class EnjoyGlobalCocos2dxHelper {

    private static String TAG = "EnjoyGlobalCHLog";
    /**
     * A local copy of the debug flag, read by printLog. It starts false, so printLog stays silent
     * until setDebug(true) is called.
     */
    private static boolean isDebug = false;
    /**
     * Set only after the posted SDK build has run on the UI thread. It gates enjoyQueryPurchases,
     * onResume and onActivityResult, so those do nothing until initialisation has finished.
     */
    private static boolean isInitEnjoyGlobal = false;
    /**
     * Supplies runOnUiThread for nearly every entry point. It is also passed to the Google,
     * Facebook and payment calls.
     */
    private static Activity sContext;


    /**
     * A null activity is logged and the method returns without storing anything. Otherwise the SDK
     * is built asynchronously, so isInitEnjoyGlobal is still false when this method returns.
     */
    public static void initEnjoyGlobal(final Activity activity) {
        if (activity == null){
            Log.e(TAG, "activity = null");
            return;
        }
        sContext = activity;
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new EnjoyGlobal.Builder(sContext).build();
                isInitEnjoyGlobal = true;
            }
        });
    }

    /**
     * Keeps this helper's flag and the SDK's flag in step. Only the local flag controls printLog.
     */
    public static void setDebug(boolean debug) {
        isDebug = debug;
        EnjoyGlobal.getInstance().setDebug(debug);
    }

    /**
     * Reads the SDK's flag, not this class's isDebug field. The two differ only if the SDK's flag
     * is changed without going through setDebug.
     */
    public static boolean enjoyIsDebug() {
        return EnjoyGlobal.getInstance().isDebug();
    }

    public static boolean enjoyIsInit() {
        return EnjoyGlobal.isInit();
    }

    public static void enjoyLogout() {
        EnjoyGlobal.getInstance().logout();

    }

    public static String enjoyGetModuleName() {
        return EnjoyGlobal.getInstance().getModuleName();
    }

    public static String enjoyGetSupportedLoginJson() {
        return EnjoyGlobal.getInstance().getSupportedLoginJson();
    }

    /**
     * The arguments are copied into final locals so the anonymous Runnable can capture them. On
     * success, the native callback receives empty strings for the error code and the error
     * message.
     */
    public static void enjoyUserSignUp(String userName, String passwd) {

        final String userName_ = userName;
        final String passwd_ = passwd;

        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EnjoyGlobal.getInstance().enjoyUserSignUp(userName_, passwd_, new SignUpCallback() {
                    @Override
                    public void onSignUpSuccess() {
                        printLog("onSignUpSuccess", 1);
                        EnjoyGlobalSignUpBack(true, "", "");
                    }

                    @Override
                    public void onSignUpFail(String errorCode, String errorMessage) {
                        printLog("onSignUpFail " + errorCode + ";" + errorMessage, 5);
                        EnjoyGlobalSignUpBack(false, errorCode, errorMessage);
                    }
                });
            }
        });
    }

    /**
     * Every login method passes the shared loginCallback. Results therefore always arrive through
     * EnjoyGlobalLoginBack, whatever the login type.
     */
    public static void enjoyLoginWithEnjoy(String userName, String passwd) {

        final String userName_ = userName;
        final String passwd_ = passwd;

        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This check only logs. The login call still goes ahead with whatever
                // loginCallback holds.
                if (loginCallback == null) {
                    printLog("m_loginJsonBack = null", 5);
                }
                printLog("enjoyLoginWithEnjoy start", 1);
                EnjoyGlobal.getInstance().loginWithEnjoy(userName_, passwd_, loginCallback);
            }
        });
    }

    public static void enjoyLoginWithAnonymous() {
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginCallback == null) {
                    printLog("m_loginJsonBack = null", 5);
                }
                printLog("enjoyLoginWithAnonymous start", 1);
                EnjoyGlobal.getInstance().loginWithAnonymous(loginCallback);
            }
        });
    }

    /**
     * Google and Facebook login receive the stored activity as well as the callback. The anonymous
     * and platform logins do not.
     */
    public static void enjoyLoginWithGoogle() {
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginCallback == null) {
                    printLog("m_loginJsonBack = null", 5);
                }
                printLog("enjoyLoginWithGoogle start", 1);
                EnjoyGlobal.getInstance().loginWithGoogle(sContext, loginCallback);
            }
        });
    }

    public static void enjoyLoginWithFacebook() {
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginCallback == null) {
                    printLog("m_loginJsonBack = null", 5);
                }
                printLog("enjoyLoginWithFacebook start", 1);
                EnjoyGlobal.getInstance().loginWithFacebook(sContext, loginCallback);
            }
        });
    }

    public static void enjoyLoginWithPlatform() {
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginCallback == null) {
                    printLog("m_loginJsonBack = null", 5);
                }
                printLog("enjoyLoginWithPlatform start", 1);
                EnjoyGlobal.getInstance().loginWithPlatform(loginCallback);
            }
        });
    }

    /**
     * The outcome reaches EnjoyGlobalChangePasswordBack. On failure, the SDK's error code and
     * message are passed through unchanged.
     */
    public static void enjoyChangePassword(String userName, String oldPasswd, String newPasswd) {
        final String userName_ = userName;
        final String oldPasswd_ = oldPasswd;
        final String newPasswd_ = newPasswd;
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EnjoyGlobal.getInstance().changePassword(userName_, oldPasswd_, newPasswd_, new ChangePasswordCallback() {
                    @Override
                    public void onChangePasswordSuccess() {
                        printLog("onChangePasswordSuccess", 1);
                        EnjoyGlobalChangePasswordBack(true, "", "");
                    }

                    @Override
                    public void onChangePasswordFail(String errorCode, String errorMessage) {
                        printLog("onChangePasswordFail " + errorCode + ";" + errorMessage, 5);
                        EnjoyGlobalChangePasswordBack(false, errorCode, errorMessage);
                    }
                });
            }
        });
    }

    /**
     * The outcome reaches the native side through buyProductListener as EnjoyGlobalPayCallBack.
     */
    public static void enjoyProductPayByServerId(String productId, String serverId, String payLoad, String userMark) {
        printLog("enjoyProductPayByServerId productId=" + productId + " serverId=" + serverId + " payLoad=" + payLoad + " userMark=" + userMark, 1);
        final String productId_ = productId;
        final String serverId_ = serverId;
        final String payLoad_ = payLoad;
        final String userMark_ = userMark;
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                printLog("enjoyProductPayByServerId " + productId_, 1);
                // The SDK takes the payload before the product id, so the order here differs from
                // this method's own parameters.
                EnjoyGlobal.getInstance().productPay(sContext, payLoad_, productId_, userMark_, serverId_, buyProductListener);
            }
        });
    }

    public static void enjoyProductPay(String productId, String payLoad, String userMark) {
        printLog("enjoyProductPay productId=" + productId + " payLoad=" + payLoad + " userMark=" + userMark, 1);

        final String productId_ = productId;
        final String payLoad_ = payLoad;
        final String userMark_ = userMark;

        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                printLog("enjoyProductPay " + productId_, 1);
                EnjoyGlobal.getInstance().productPay(sContext, payLoad_, productId_, userMark_, buyProductListener);
            }
        });
    }


    /**
     * Sends a one-entry map of key to value using EnjoyGlobal.activity rather than sContext.
     * Unlike most entry points, it runs on the caller's thread instead of being posted to the UI
     * thread.
     */
    public static void enjoyTrackEvent(final String eventName, final String key, final String object) {
        Map<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put(key, object);
        EnjoyGlobal.getInstance().trackEvent(EnjoyGlobal.activity, eventName, valueMap);
    }

    public static void enjoyTrackEvent(final String eventName, final String key, final int object) {
        Map<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put(key, object);
        EnjoyGlobal.getInstance().trackEvent(EnjoyGlobal.activity, eventName, valueMap);
    }

    public static void enjoyTrackEvent(final String eventName, final String key, final double object) {
        Map<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put(key, object);
        EnjoyGlobal.getInstance().trackEvent(EnjoyGlobal.activity, eventName, valueMap);
    }

    /**
     * strProductId is a semicolon-separated list. For example, "gem_10;gem_50" is queried as two
     * product ids.
     */
    public static void enjoyGetSkuDetail(String strProductId) {
        final String strProductId_ = strProductId;
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<String> ProductIDList = new ArrayList<String>();
                Vector<String> linesVec = splitStr(strProductId_, ";");
                for (int i = 0; i < linesVec.size(); ++i) {
                    ProductIDList.add(linesVec.get(i));
                }
                EnjoyGlobal.getInstance().getSkuDetail(ProductIDList, new GetSkuDetailListener() {
                    @Override
                    public void onGetSkuSuccess(List<SkuDetails> skuDetailsList) {
                        // Each SkuDetails becomes a map of nine fields, and the whole list is
                        // serialised as a JSON array.
                        List<Map<String, Object>> dataJsonList = new ArrayList<Map<String, Object>>();
                        for (int i = 0; i < skuDetailsList.size(); i++) {
                            Map<String, Object> dataJson = new HashMap<String, Object>();
                            SkuDetails details = skuDetailsList.get(i);
                            dataJson.put("sku", details.getSku());
                            dataJson.put("priceCurrencyCode", details.getPriceCurrencyCode());
                            dataJson.put("price", details.getPrice());
                            dataJson.put("title", details.getTitle());
                            dataJson.put("description", details.getDescription());
                            dataJson.put("originalPrice", details.getOriginalPrice());
                            dataJson.put("originalPriceAmountMicros", details.getOriginalPriceAmountMicros());
                            dataJson.put("priceAmountMicros", details.getPriceAmountMicros());
                            dataJson.put("type", details.getType());

                            dataJsonList.add(dataJson);
                        }
                        String strbackJson = new Gson().toJson(dataJsonList);
                        printLog("onGetSkuSuccess " + strbackJson, 1);
                        EnjoyGlobalPricePropertyBack(true, strbackJson);
                    }

                    @Override
                    public void onGetSkuFailed(String errorMessage) {
                        printLog("onGetSkuFailed " + errorMessage, 5);
                        // On failure, the error message travels in the strData slot of the same
                        // callback that carries the JSON on success.
                        EnjoyGlobalPricePropertyBack(false, errorMessage);
                    }
                });
            }
        });
    }

    /**
     * Does nothing before initialisation has finished. Each retrieved purchase triggers its own
     * native callback with a six-field JSON object, so the native side may receive several calls
     * for one query.
     */
    public static void enjoyQueryPurchases() {
        if (isInitEnjoyGlobal) {
            EnjoyGlobal.getInstance().queryPurchases(new RetrieveOrderListener() {
                @Override
                public void onOrderRetrieve(Purchase purchase) {
                    printLog("onOrderRetrieve", 1);
                    Map<String, Object> dataJson = new HashMap<String, Object>();

                    dataJson.put("txId", purchase.getTxId());
                    dataJson.put("userMark", purchase.getUsermark());
                    dataJson.put("orderId", purchase.getOrderId());
                    dataJson.put("purchaseTime", purchase.getPurchaseTime());
                    dataJson.put("developerPayload", purchase.getDeveloperPayload());
                    dataJson.put("signature", purchase.getSignature());
                    String strbackJson = new Gson().toJson(dataJson);
                    EnjoyGlobalQueryPurchasesBack(true, strbackJson, "");
                }

                @Override
                public void onRetrieveError(String errorCode, String errorMessage) {
                    printLog("onRetrieveError " + errorCode + " ; " + errorMessage, 5);
                    // On error, the error code is placed in the strData slot and the message in
                    // errorMessage.
                    EnjoyGlobalQueryPurchasesBack(false, errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * These lifecycle hooks are empty. Only onResume and onActivityResult forward anything.
     */
    public static void onStart() {
    }

    public static void onPause() {
    }

    /**
     * Re-queries purchases on every resume, so purchases the SDK still reports are delivered again
     * to EnjoyGlobalQueryPurchasesBack.
     */
    public static void onResume() {
        if (isInitEnjoyGlobal) {
            enjoyQueryPurchases();
        }
    }

    public static void onStop() {
    }

    public static void onRestart() {
    }

    public static void onDestroy() {
    }

    /**
     * Activity results are forwarded to the SDK only after initialisation has finished. Results
     * that arrive earlier are dropped here.
     */
    public static void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (isInitEnjoyGlobal) {
            EnjoyGlobal.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Serves every login method. On success, the whole AppUserBean is serialised by Gson into the
     * jsonValue argument. On failure, the error code takes that same slot.
     */
    static LoginCallback loginCallback = new LoginCallback() {

        @Override
        public void onLoginSuccess(AppUserBean appUserBean) {
            Gson gson = new Gson();
            String userBeanData = gson.toJson(appUserBean);
            printLog("LoginSuccess " + appUserBean.loginType + " ; " + EnjoyGlobal.getInstance().getModuleName() + " ; " + appUserBean.unid, 1);
            EnjoyGlobalLoginBack(true, userBeanData, "");
        }

        @Override
        public void onLoginFailed(String errorCode, String errorMessage) {
            printLog("LoginFailed " + errorCode + " ; " + errorMessage, 5);
            EnjoyGlobalLoginBack(false, errorCode, errorMessage);
        }
    };


    /**
     * Reports state 0 for success, 1 for failure and 2 for cancellation through
     * EnjoyGlobalPayCallBack.
     */
    static BuyProductListener buyProductListener = new BuyProductListener() {
        @Override
        public void onBuySuccess(Purchase purchase) {
            Map<String, Object> strbackJson = new HashMap<String, Object>();
            strbackJson.put("txId", purchase.getTxId());
            strbackJson.put("userMark", purchase.getUsermark());
            strbackJson.put("orderId", purchase.getOrderId());
            strbackJson.put("purchaseTime", purchase.getPurchaseTime());
            strbackJson.put("developerPayload", purchase.getDeveloperPayload());
            strbackJson.put("signature", purchase.getSignature());
            String backJson = new Gson().toJson(strbackJson);

            // The success JSON carries the same six purchase fields that enjoyQueryPurchases
            // sends.
            EnjoyGlobalPayCallBack(0, backJson, "");
        }

        @Override
        public void onBuyFailed(String errorCode, String errorMessage) {
            printLog("onBuyFailed " + errorCode + " ; " + errorMessage, 5);
            // Error code 7013 gets a fixed message, then triggers a purchase query. Any pending
            // purchase then arrives through EnjoyGlobalQueryPurchasesBack, provided initialisation
            // has finished.
            if (errorCode.equals("7013")) {
                EnjoyGlobalPayCallBack(1, errorCode, "Order has been restored please wait");
                enjoyQueryPurchases();
            } else {
                EnjoyGlobalPayCallBack(1, errorCode, errorMessage);
            }
        }

        @Override
        public void onUserCancelled() {
            EnjoyGlobalPayCallBack(2, "", "");
        }
    };

    // levels: 2 debug, 3 info, 4 warn, 5 error, anything else verbose
    static public void printLog(String strLog, int nLevel) {
        // Checks this class's flag, not the SDK's.
        if (!isDebug)
            return;
        if (nLevel == 2)
            Log.d(TAG, strLog);
        else if (nLevel == 3)
            Log.i(TAG, strLog);
        else if (nLevel == 4)
            Log.w(TAG, strLog);
        else if (nLevel == 5)
            Log.e(TAG, strLog);
        else
            Log.v(TAG, strLog);
    }

    /**
     * Splits sourceStr on splitStr. For "a;b", the string becomes "a;b;", and the loop takes "a"
     * (i=0, position=1) and then "b" (i=2, position=3). An empty string yields one empty element,
     * and "a;;b" yields "a", "", "b".
     */
    public static Vector<String> splitStr(String sourceStr, String splitStr) {
        // With an initial capacity of 8 and an increment of 0, the Vector doubles its capacity
        // each time it fills.
        Vector<String> vecStr = new Vector<String>(8, 0);
        // The appended separator guarantees that indexOf finds an end for the last piece.
        sourceStr += splitStr;
        for (int i = 0; i < sourceStr.length(); ) {
            int position = sourceStr.indexOf(splitStr, i);
            vecStr.add(sourceStr.substring(i, position));
            // Skips past the separator by one character, which matches the single-character ";"
            // that enjoyGetSkuDetail passes.
            i = position + 1;
        }
        return vecStr;
    }

    /**
     * The native methods below are implemented on the native side and receive every result of this
     * class. On failure, the error code usually takes the data slot.
     */
    public static native void EnjoyGlobalLoginBack(boolean success, String jsonValue, String errorMessage);

    public static native void EnjoyGlobalSignUpBack(boolean success, String errorCode, String errorMessage);

    /**
     * state is 0 for a successful purchase, 1 for failure and 2 for cancellation. strData holds
     * the purchase JSON or the error code.
     */
    public static native void EnjoyGlobalPayCallBack(int state, String strData, String errorMessage);

    /**
     * strData holds the JSON array of product details on success, or the error message on failure.
     */
    public static native void EnjoyGlobalPricePropertyBack(boolean success, String strData);

    /**
     * Called once per retrieved purchase with its JSON, or once with the error code and message.
     */
    public static native void EnjoyGlobalQueryPurchasesBack(boolean success, String strData, String errorMessage);

    public static native void EnjoyGlobalChangePasswordBack(boolean success, String errorCode, String errorMessage);

}
