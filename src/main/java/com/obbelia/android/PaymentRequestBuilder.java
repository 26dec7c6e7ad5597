/*
 * Fluent builder that fills one PaymentRequest and validates it in build(). Product name and SKU
 * pass through StringUtils.normalize, matching the normalization Obbelia applies in its status
 * lookups.
 */
package com.obbelia.android;

import android.text.TextUtils;

public class PaymentRequestBuilder {
    /**
     * build() returns this same instance every time, so setters called after build() change
     * requests already handed out.
     */
    private PaymentRequest request = new PaymentRequest();

    public PaymentRequest build() {
        // A non-consumable needs a product name, since status lookups find it by that name.
        if(!request.consumable && TextUtils.isEmpty(request.productName))
            throw new IllegalStateException("Product name is empty or invalid. Please specify a valid product name for non-consumable item by calling setProductName().");

        // Credentials must come from bundled resources or from setService, with both values
        // non-empty.
        if(ServiceConfig.load() == null && (TextUtils.isEmpty(request.serviceId) || TextUtils.isEmpty(request.appSecret)))
            throw new IllegalStateException("No valid serviceId/appSecret found in bundled resources. You probably want to specify service manually by calling setService(String, String)");

        return request;
    }

    public PaymentRequestBuilder setConsumable(boolean consumable) {
        request.consumable = consumable;
        return this;
    }

    /**
     * Change credits multiplier.
     */
    public PaymentRequestBuilder setCreditsMultiplier(double multiplier) {
        request.creditsMultiplier = multiplier;
        return this;
    }

    /**
     * Sets the string displayed to the user during payment.
     */
    public PaymentRequestBuilder setDisplayString(String displayString) {
        request.displayString = displayString;
        return this;
    }

    public PaymentRequestBuilder setIcon(int iconId) {
        request.icon = iconId;
        return this;
    }

    public PaymentRequestBuilder setProductName(String productName) {
        request.productName = StringUtils.normalize(productName);
        return this;
    }

    /**
     * Manually set Obbelia service credentials for this request.
     */
    public PaymentRequestBuilder setService(String serviceId, String appSecret) {
        request.serviceId = serviceId;
        request.appSecret = appSecret;
        return this;
    }

    public PaymentRequestBuilder setSku(String sku) {
        request.sku = StringUtils.normalize(sku);
        return this;
    }
}
