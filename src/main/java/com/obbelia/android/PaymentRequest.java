/*
 * Holds the settings of one payment for PaymentActivity; fields are package-private and filled
 * only through PaymentRequestBuilder, with defaults of consumable, multiplier 1.0 and icon -1.
 */
package com.obbelia.android;

public class PaymentRequest {
        String serviceId, appSecret, displayString, productName, sku;

        int icon = -1;

        double creditsMultiplier = 1.0;

        boolean consumable = true;

        /**
         * Package-private, so requests outside this package come only from PaymentRequestBuilder.
         */
        PaymentRequest() {

        }

        final boolean isConsumable() {
            return consumable;
        }

        protected final String getDisplayString() {
            return displayString;
        }

        protected final String getProductName() {
            return productName;
        }

        protected final String getServiceId() {
           return serviceId;
        }

        protected final String getAppSecret() {
            return appSecret;
        }

        protected final String getSku() {
            return sku;
        }
}
