/*
 * Adapts the EnjoyGlobalBase platform interface to Google Play billing by forwarding product
 * queries, purchases, purchase restoration and subscription queries to one BillingHelper built in
 * the constructor. Platform login is not offered: the login call reports failure code "9" straight
 * to the callback. Both the helper and the stored context use the application context of the
 * activity passed in, so they are not bound to that single activity.
 */
package link.enjoy.global.google;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import link.enjoy.global.base.BuyProductListenerBase;
import link.enjoy.global.base.EnjoyGlobalBase;
import link.enjoy.global.base.GetSkuDetailListenerBase;
import link.enjoy.global.base.LoginCallbackBase;
import link.enjoy.global.base.RetrieveOrderListenerBase;
import link.enjoy.global.base.SubscriptionQueryListenerBase;
import link.enjoy.global.base.util.LogUtil;

public class GlobalGoogle extends EnjoyGlobalBase {

    /**
     * Set once in the constructor; every billing method below goes through this one helper
     * instance.
     */
    private BillingHelper billingHelper;
    public Context activity;

    public GlobalGoogle(Activity activity, boolean DEBUG) {
        super(activity, DEBUG);
        this.activity = activity.getApplicationContext();
        LogUtil.e("GlobalGoogle","GlobalGoogle initialization");
        billingHelper =  new BillingHelper(activity.getApplicationContext());
    }

    @Override
    public void getSkuDetail(List<String> skus, GetSkuDetailListenerBase getSkuDetailListenerBase) {
        // Passes maxResult 0 to the three-argument overload, so both overloads end in the same
        // helper query.
        getSkuDetail(skus, getSkuDetailListenerBase, 0);
    }

    @Override
    public void getSkuDetail(List<String> skus, GetSkuDetailListenerBase getSkuDetailListener, int maxResult) {
        billingHelper.querySkuDetails( skus,  getSkuDetailListener, maxResult);
    }

    @Override
    public void loginWithPlatform(LoginCallbackBase loginCallbackBase) {
        if (loginCallbackBase != null) {
            loginCallbackBase.onLoginFailed("9", "EnjoyGlobal Google Module NoPlatformLogin.");
        }
    }

    @Override
    public boolean isSupportSubscription() {
        return false;
    }

    @Override
    public void querySubscription(SubscriptionQueryListenerBase subscriptionQueryListenerBase) {
        // A null listener skips the query entirely, so the helper is never called without a
        // receiver.
        if (subscriptionQueryListenerBase != null) {
            billingHelper.querySubscriptions(subscriptionQueryListenerBase);
        }
    }

    @Override
    public void productPay(Activity activity, String userId, link.enjoy.global.base.SkuDetails productSkuDetails, String orderId, String userData, BuyProductListenerBase buyProductListenerBase) {
        // Unlike the query methods, a missing purchase listener fails fast here, before any
        // purchase flow starts.
        if (buyProductListenerBase == null) {
            throw new NullPointerException("BuyProductListenerBase Can not be null!");
        }

        // The cast requires the SkuDetails argument to be this package's implementation, such as
        // one built by SkuDetails.forList; any other implementation throws ClassCastException.
        billingHelper.launchPurchase(activity, (SkuDetails)productSkuDetails, userId, userData, orderId, buyProductListenerBase);
    }

    @Override
    public void queryPurchases(RetrieveOrderListenerBase orderListenerBase) {
        billingHelper.queryPurchases(orderListenerBase);
    }
}
