/*
 * Flat copy of a BillingMessage's fields, the same ones MessageStatusTask puts into the activity
 * result, with plain getters and setters. The copying constructor reads each field once, so later
 * changes to the message do not show here.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.BillingMessage;

/**
 * The result of a payment as the app sees it.
 */
public class PaymentResponse {
	/**
	 * -1 means no message: the no-argument constructor keeps it, and the copying one replaces it
	 * with the message's id.
	 */
	private long messageId = -1;
	/**
	 * Holds an Obbelia.MESSAGE_STATUS_* value; until it is set it is 0, the not-sent value of
	 * ResponseParser.parseStatus.
	 */
	private int billingStatus;
	/**
	 * All text fields are null until set; creditAmount and priceAmount stay strings exactly as the
	 * message gives them and are never parsed as numbers.
	 */
	private String productName, sku, paymentCode, userId, serviceId, creditAmount, creditName, priceAmount, priceCurrency;

	public PaymentResponse() {
	}

	/**
	 * Needs a non-null message; getId fills messageId, getAmount fills priceAmount and getCurrency
	 * fills priceCurrency.
	 */
	public PaymentResponse(BillingMessage m) {
		messageId = m.getId();
		billingStatus = m.getStatus();
		productName = m.getProductName();
		sku = m.getSku();
		paymentCode = m.getPaymentCode();
		userId = m.getUserId();
		serviceId = m.getServiceId();
		creditAmount = m.getCreditAmount();
		creditName = m.getCreditName();
		priceAmount = m.getAmount();
		priceCurrency = m.getCurrency();
	}

	public long getMessageId() { return messageId; }
	public void setMessageId(long messageId) { this.messageId = messageId; }
	public int getBillingStatus() { return billingStatus; }
	public void setBillingStatus(int billingStatus) { this.billingStatus = billingStatus; }
	public String getProductName() { return productName; }
	public void setProductName(String productName) { this.productName = productName; }
	public String getSku() { return sku; }
	public void setSku(String sku) { this.sku = sku; }
	public String getPaymentCode() { return paymentCode; }
	public void setPaymentCode(String paymentCode) { this.paymentCode = paymentCode; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getServiceId() { return serviceId; }
	public void setServiceId(String serviceId) { this.serviceId = serviceId; }
	public String getCreditAmount() { return creditAmount; }
	public void setCreditAmount(String creditAmount) { this.creditAmount = creditAmount; }
	public String getCreditName() { return creditName; }
	public void setCreditName(String creditName) { this.creditName = creditName; }
	public String getPriceAmount() { return priceAmount; }
	public void setPriceAmount(String priceAmount) { this.priceAmount = priceAmount; }
	public String getPriceCurrency() { return priceCurrency; }
	public void setPriceCurrency(String priceCurrency) { this.priceCurrency = priceCurrency; }
}
