/*
 * Base activity for hosts: makePayment checks the request, logs missing permissions, packs the
 * request into extras and starts ObbeliaActivity for a result. onActivityResult turns the result
 * extras into a PaymentResponse and sends it to one overridable hook chosen by result code and
 * billing status. All hooks are empty by default, and exceptions thrown inside them are caught and
 * logged.
 */
package com.obbelia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public abstract class PaymentActivity extends Activity {

    private void checkPermission(String permission) {
        // A missing permission is only logged; the payment still starts.
        if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            DebugLog.error(String.format("Required permission \"%s\" is NOT granted.", permission));
        }
    }

    /**
     * Makes payment.
     *
     * @param request defined payment request.
     */
    protected final void makePayment(PaymentRequest request) {
        DebugLog.debug("Starting payment. Obbelia in-app library v8.0 build 580");
        Intent i = new Intent(PaymentActivity.this, ObbeliaActivity.class);

        // Repeats PaymentRequestBuilder.build()'s check, so a request obtained by other means is
        // still rejected before any intent is sent.
        if(!request.isConsumable() && TextUtils.isEmpty(request.getProductName()))
            throw new IllegalArgumentException("Payment is non-consumable but no valid product name was specified.");

        checkPermission(android.Manifest.permission.INTERNET);
        checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE);
        checkPermission(android.Manifest.permission.READ_PHONE_STATE);
        checkPermission(android.Manifest.permission.RECEIVE_SMS);
        checkPermission(android.Manifest.permission.SEND_SMS);

        i.putExtra("com.obbelia.android.extra.DISPLAY_STRING", request.getDisplayString());
        i.putExtra("com.obbelia.android.extra.PRODUCT_NAME", request.getProductName());
        i.putExtra("com.obbelia.android.extra.PRODUCT_ID", request.getSku());
        // Product type is encoded as 0 for consumable and 1 for non-consumable.
        i.putExtra("com.obbelia.android.extra.PRODUCT_TYPE", (request.isConsumable() ? 0 : 1));
        i.putExtra("com.obbelia.android.extra.CREDITS_MULT", request.creditsMultiplier);
        i.putExtra("com.obbelia.android.extra.LOGO_RESOURCE_ID", request.icon);
        i.putExtra("com.obbelia.android.extra.RESOURCE_PATH", (String) null);

        // Credentials are sent only as a pair; if either is empty, neither extra is added.
        if(!TextUtils.isEmpty(request.getServiceId()) && !TextUtils.isEmpty(request.getAppSecret())) {
            i.putExtra("com.obbelia.android.extra.SERVICE_ID", request.getServiceId());
            i.putExtra("com.obbelia.android.extra.APP_SECRET", request.getAppSecret());
        }

        // onActivityResult recognises this payment flow's result by the same request code.
        startActivityForResult(i, 234567);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            if (requestCode == 234567) {
                // A result with no data, including a cancel, reaches no hook at all.
                if (data == null)
                    return;

                PaymentResponse response = new PaymentResponse();
                // Missing extras default to message id -1 and billing status 0, which is
                // MESSAGE_STATUS_NOT_SENT and so reaches no hook under RESULT_OK.
                response.setMessageId(data.getLongExtra("com.obbelia.android.result.MESSAGEID", -1L));
                response.setBillingStatus(data.getIntExtra("com.obbelia.android.result.BILLINGSTATUS", 0));
                response.setProductName(data.getStringExtra("com.obbelia.android.result.PRODUCT_NAME"));
                response.setSku(data.getStringExtra("com.obbelia.android.result.SKU"));
                response.setPaymentCode(data.getStringExtra("com.obbelia.android.result.PAYMENT_CODE"));
                response.setUserId(data.getStringExtra("com.obbelia.android.result.USER_ID"));
                response.setServiceId(data.getStringExtra("com.obbelia.android.result.SERVICE_ID"));

                response.setCreditAmount(data.getStringExtra("com.obbelia.android.result.CREDIT_AMOUNT"));
                response.setCreditName(data.getStringExtra("com.obbelia.android.result.CREDIT_NAME"));

                response.setPriceAmount(data.getStringExtra("com.obbelia.android.result.PRICE_AMOUNT"));
                response.setPriceCurrency(data.getStringExtra("com.obbelia.android.result.PRICE_CURRENCY"));

                String message = "Payment result: " + response.getBillingStatus();

                // Cancel goes to onPaymentCanceled whatever billing status was reported; result
                // codes other than cancel and OK are ignored.
                if (resultCode == RESULT_CANCELED) {
                    onPaymentCanceled(response);
                    return;
                } else if (resultCode == RESULT_OK) {
                    switch (response.getBillingStatus()) {
                        case Obbelia.MESSAGE_STATUS_BILLED:
                            onPaymentSuccess(response);
                            break;
                        case Obbelia.MESSAGE_STATUS_FAILED:
                            onPaymentFailed(response);
                            break;
                        case Obbelia.MESSAGE_STATUS_NOT_SENT:
                            // Not reported to the subclass.
                            break;
                        case Obbelia.MESSAGE_STATUS_PENDING:
                            onPaymentPending(response);
                            break;
                        case Obbelia.MESSAGE_STATUS_USE_ALTERNATIVE_METHOD:
                            onUseAlternativePaymentMethod(response);
                            break;
                        default:
                            break;
                    }

                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
    }

    /**
     * Override this method if you want to handle client cancel.
     *
     * @param result payment result
     */
    protected void onPaymentCanceled(PaymentResponse result) {
    }

    /**
     * Override this method if you want to handle payment failed result.
     *
     * @param result payment result
     */
    protected void onPaymentFailed(PaymentResponse result) {
    }

    /**
     * Override this method if you want to handle payment pending ( delayed) result.
     *
     * @param result payment result
     */
    protected void onPaymentPending(PaymentResponse result) {
    }

    /**
     * Override this method if your want to handle payment success result.
     *
     * @param result payment result
     */
    protected void onPaymentSuccess(PaymentResponse result) {
    }

    /**
     * Override this method if you want to handle the use alternative payment method result.
     *
     * @param result payment result
     */
    protected void onUseAlternativePaymentMethod(PaymentResponse result) {
    }
}
