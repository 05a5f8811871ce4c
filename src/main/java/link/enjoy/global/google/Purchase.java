/*
 * Wraps a Play Billing purchase as the shared base Purchase. Order id, purchase time and signature
 * are read from the wrapped object, while the SKU, payload, usermark and transaction id live in
 * this object's own fields. The SKU is fixed at construction; payload, usermark and txId stay null
 * until their setters are called.
 */
package link.enjoy.global.google;

import androidx.annotation.Nullable;

import org.json.JSONException;

public class Purchase implements link.enjoy.global.base.Purchase {
    private final com.android.billingclient.api.Purchase billingPurchase;
    private final String sku;
    private String payload;
    private String usermark;
    private String txId;

    /**
     * Callers must handle the declared JSONException, although the body only stores the two
     * arguments.
     */
    public Purchase(com.android.billingclient.api.Purchase purchase, String sku)  throws JSONException {
        this.billingPurchase = purchase;
        this.sku = sku;
    }

    @Override
    public String getOrderId() {
        return billingPurchase.getOrderId();
    }

    @Override public String getSku() {
        return this.sku;
    }

    @Override
    public long getPurchaseTime() {
        return billingPurchase.getPurchaseTime();
    }

    @Override
    public String getSignature() {
        return billingPurchase.getSignature();
    }

    @Nullable
    @Override
    public String getDeveloperPayload() {
        return payload;
    }

    @Override
    public String getTxId() {
        return txId;
    }

    @Override
    public String getUsermark() {
        return usermark;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }

    public void setUsermark(String usermark) {
        this.usermark = usermark;
    }

    @Override
    public String toString() {
        // Appends usermark and txId after the original purchase JSON; with neither setter called
        // the tail reads ",{usermark:null},{TxId:null}".
        return this.billingPurchase.getOriginalJson() + ",{usermark:" + this.usermark + "}," + "{TxId:" + this.txId + "}" ;
    }
}
