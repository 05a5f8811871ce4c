/*
 * Exposes Play Billing ProductDetails through the shared SkuDetails interface. Id, type, title and
 * description are read directly, and every price-related getter is routed through pickPrice.
 * pickPrice takes one mapper per offer kind plus a fallback, so formatted prices, micros and
 * currency codes share one lookup order. forList wraps each ProductDetails of a list in order, and
 * getProductDetails hands back the wrapped object for code that needs the billing library type.
 */
package link.enjoy.global.google;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SkuDetails implements link.enjoy.global.base.SkuDetails {

    private final ProductDetails details;

    public SkuDetails(ProductDetails details) {
        this.details = details;
    }

    public ProductDetails getProductDetails() {
        return this.details;
    }

    @Override
    public String getSku() {
        return details.getProductId();
    }

    @Override
    public String getType() {
        return details.getProductType();
    }

    @Override
    public String getPrice() {
        return pickPrice(
                ProductDetails.OneTimePurchaseOfferDetails::getFormattedPrice,
                ProductDetails.PricingPhase::getFormattedPrice,
                ""
        );
    }

    @Override
    public long getPriceAmountMicros() {
        return pickPrice(
                ProductDetails.OneTimePurchaseOfferDetails::getPriceAmountMicros,
                ProductDetails.PricingPhase::getPriceAmountMicros,
                0L
        );
    }

    @Override
    public String getPriceCurrencyCode() {
        // The fallback is "USD" rather than empty, so a product with no offers reports this
        // currency alongside 0 micros and an empty formatted price.
        return pickPrice(
                ProductDetails.OneTimePurchaseOfferDetails::getPriceCurrencyCode,
                ProductDetails.PricingPhase::getPriceCurrencyCode,
                "USD"
        );
    }

    @Override
    public String getTitle() {
        return details.getTitle();
    }

    @Override
    public String getDescription() {
        return details.getDescription();
    }

    @Override
    public String getOriginalPrice() {
        // Uses the same mappers as getPrice, so the original and current price are always
        // identical here; the same holds for the micros pair below.
        return pickPrice(
                ProductDetails.OneTimePurchaseOfferDetails::getFormattedPrice,
                ProductDetails.PricingPhase::getFormattedPrice,
                ""
        );
    }

    @Override
    public long getOriginalPriceAmountMicros() {
        return pickPrice(
                ProductDetails.OneTimePurchaseOfferDetails::getPriceAmountMicros,
                ProductDetails.PricingPhase::getPriceAmountMicros,
                0L
        );
    }

    /**
     * Lookup order: the one-time offer if present, else the first pricing phase of the first
     * subscription offer, else the fallback. When that first phase is a free trial, the trial's
     * price is returned, not the recurring one.
     */
    private <T> T pickPrice(
            OfferMapper<ProductDetails.OneTimePurchaseOfferDetails, T> oneTimeMapper,
            OfferMapper<ProductDetails.PricingPhase, T> pricingMapper,
            T fallback
    ) {
        // 优先使用一次性商品的价格
        ProductDetails.OneTimePurchaseOfferDetails detail = details.getOneTimePurchaseOfferDetails();
        if (detail != null) {
            Log.i("SkuDetails","use details");
            return oneTimeMapper.apply(detail);
        }

        // 兼容订阅
        List<ProductDetails.SubscriptionOfferDetails> subDetails = details.getSubscriptionOfferDetails();
        if (subDetails != null && subDetails.size() > 0) {
            // Only the first offer is read, and its phase list is checked for emptiness but not
            // for null.
            List<ProductDetails.PricingPhase> phases = subDetails.get(0).getPricingPhases().getPricingPhaseList();
            if (phases.size() > 0) {
                Log.i("SkuDetails","use pricingPhase");
                return pricingMapper.apply(phases.get(0));
            }
        }

        return fallback;
    }

    interface OfferMapper<T, R> {
        R apply(T value);
    }

    /**
     * An empty input gives an empty list, and a null input throws NullPointerException at
     * products.size().
     */
    public static List<link.enjoy.global.base.SkuDetails> forList(List<ProductDetails> products) throws JSONException {
        List<link.enjoy.global.base.SkuDetails> ret = new ArrayList<link.enjoy.global.base.SkuDetails>();
        for (int i = 0 ; i < products.size(); i++) {
            ret.add(new SkuDetails(products.get(i)));
        }
        return ret;
    }
}
