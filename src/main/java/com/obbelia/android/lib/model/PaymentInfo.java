/*
 * A setter-only holder whose package-private fields MessageBuilder.setPaymentInfo reads directly.
 * There, productId becomes both sku and price code, and direct true gives doubleOptIn 0.
 */
package com.obbelia.android.lib.model;

/**
 * A payment that does not come from one of the service's prices (a GetJar offer): product, price
 * in credits and where it is billed.
 */
public class PaymentInfo {
	String productId, price, currency, amount, operator, shortcode;
	boolean direct;

	public void setProductId(String s) { productId = s; }
	public void setPrice(String s) { price = s; }
	public void setCurrency(String s) { currency = s; }
	public void setAmount(String s) { amount = s; }
	public void setDirect(boolean b) { direct = b; }
	public void setOperator(String s) { operator = s; }
	public void setShortcode(String s) { shortcode = s; }
}
