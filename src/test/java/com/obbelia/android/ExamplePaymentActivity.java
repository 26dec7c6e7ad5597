/*
 * A PaymentActivity for PurchaseFlowTest: buy builds a request for one item and hands it to
 * makePayment, and each of the five outcome callbacks passes its own name and the response to
 * outcome, so outcomes lists the callbacks in call order and last keeps the latest response.
 */
package com.obbelia.android;

import java.util.ArrayList;
import java.util.List;

/** The example app screen: pays for one item and keeps the outcomes it is told of. */
public class ExamplePaymentActivity extends PaymentActivity {
	final List<String> outcomes = new ArrayList<String>();
	PaymentResponse last;

	void buy(String item) {
		// The item name serves as both product name and sku.
		makePayment(new PaymentRequestBuilder().setDisplayString("100 " + item).setProductName(item).setSku(item).build());
	}

	private void outcome(String name, PaymentResponse r) {
		outcomes.add(name);
		last = r;
	}

	@Override
	protected void onPaymentSuccess(PaymentResponse r) { outcome("success", r); }

	@Override
	protected void onPaymentPending(PaymentResponse r) { outcome("pending", r); }

	@Override
	protected void onPaymentFailed(PaymentResponse r) { outcome("failed", r); }

	@Override
	protected void onPaymentCanceled(PaymentResponse r) { outcome("canceled", r); }

	@Override
	protected void onUseAlternativePaymentMethod(PaymentResponse r) { outcome("alternative", r); }
}
