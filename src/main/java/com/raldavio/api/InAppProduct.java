/*
 * Immutable record of one purchasable product: its market, id, subscription flag and a price kept
 * in millionths of the currency unit. toString comes from the runtime's identifier.
 */
package com.raldavio.api;

import android.support.annotation.Keep;

import com.raldavio.api.runtime.RuntimeHolder;

@Keep
public class InAppProduct {
    private final Market     market;
    private final String     productId;
    private final String     currencyCode;
    private final long       priceInMicros;
    private final boolean    isSubscription;

    /**
     * Argument order differs from field order: isSubscription and priceInMicros come before
     * currencyCode here.
     */
    public InAppProduct(Market market, String productId, boolean isSubscription,
            long priceInMicros, String currencyCode) {
        super();
        this.productId = productId;
        this.priceInMicros = priceInMicros;
        this.currencyCode = currencyCode;
        this.market = market;
        this.isSubscription = isSubscription;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Market getMarket() {
        return market;
    }

    /**
     * The cast happens before the division, so the fraction survives: 1990000 micros gives 1.99,
     * not 1.
     */
    public double getPrice() {
        return (double) priceInMicros/1000000;
    }

    public long getPriceInMicros() {
        return priceInMicros;
    }

    public String getProductId() {
        return productId;
    }

    public boolean isSubscription() {
        return isSubscription;
    }

    @Override
    public String toString() {
        return RuntimeHolder.get().getIdentifier(this);
    }
}
