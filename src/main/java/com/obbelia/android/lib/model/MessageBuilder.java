/*
 * Each builder fills exactly one BillingMessage. A constructor sets the service and operator,
 * setters add price, product and user, and build stamps the time and returns that same instance,
 * so one builder makes only one message.
 */
package com.obbelia.android.lib.model;

/**
 * Builds a BillingMessage for a service's price, for a GetJar payment, or from a payment the
 * server lists (PaymentsParser).
 */
public class MessageBuilder {
	private final BillingMessage m = new BillingMessage();
	private ServiceDetails service;

	public MessageBuilder(ServiceDetails service) {
		this.service = service;
		m.serviceId = service.getServiceId();
		m.operator = service.getOperator();
	}

	public MessageBuilder(String serviceId, String operator, long timestamp) {
		m.serviceId = serviceId;
		m.operator = operator;
		m.timestamp = timestamp;
	}

	public MessageBuilder setDeviceId(String deviceId) {
		m.deviceId = deviceId;
		return this;
	}

	public MessageBuilder setSubscriberId(String subscriberId) {
		m.subscriberId = subscriberId;
		return this;
	}

	/**
	 * Needs the constructor taking ServiceDetails. The index is into that service's prices and
	 * must be below getPriceCount.
	 */
	public void setPriceIndex(int index) {
		setPrice(service.getPrice(index));
	}

	public void setPrice(PriceInfo p) {
		m.amount = p.getAmount();
		m.currency = p.getCurrency();
		m.priceText = p.getPriceText();
		m.creditName = p.getCreditName();
		m.creditAmount = p.getCreditAmount();
		m.priceCode = p.getPaymentCode();
		// The price's code becomes both the price code and the payment code. Only the payment code
		// can be replaced later, through BillingMessage.setPaymentCode; the price code has no
		// setter.
		m.paymentCode = p.getPaymentCode();
		m.sku = p.getSku();
		m.shortcode = p.getShortcode();
		m.multiplier = p.getMultiplier();
	}

	public void setPaymentInfo(PaymentInfo info) {
		m.sku = info.productId;
		m.priceCode = info.productId;
		m.creditAmount = info.price;
		m.currency = info.currency;
		m.amount = info.amount;
		m.operator = info.operator;
		m.shortcode = info.shortcode;
		// A direct payment needs no second confirmation: direct true gives doubleOptIn 0, and
		// false gives 1.
		m.doubleOptIn = info.direct ? 0 : 1;
	}

	public void setPurchaseDetails(String cost, String currency, String creditAmount, String creditName, String sku) {
		m.amount = cost;
		m.currency = currency;
		m.creditAmount = creditAmount;
		m.creditName = creditName;
		m.sku = sku;
	}

	public void setProduct(String productName, int productType) {
		m.productName = productName;
		m.productType = productType;
	}

	public void setUserId(String userId) {
		m.userId = userId;
	}

	public BillingMessage build() {
		// Zero means no time was given, because the ServiceDetails constructor never sets one. A
		// server-listed payment keeps the timestamp it was built with.
		if (m.timestamp == 0)
			m.timestamp = System.currentTimeMillis();
		return m;
	}
}
