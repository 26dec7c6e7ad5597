/*
 * Filled either from a Bundle of strings (a server price element or a saved price) or by setters.
 * toBundle writes the same keys the Bundle constructor reads, so a price survives being stored
 * inside a ServiceDetails bundle.
 */
package com.obbelia.android.lib.model;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * One price point of a service: what the user pays (amount, currency, price text) and, for
 * virtual credits, what they get (credit amount and name). paymentCode and shortcode are the SMS
 * text and number for SMS billing.
 */
public class PriceInfo {
	private String creditAmount, paymentCode, currency, amount, creditName, priceText, sku, shortcode;
	private boolean vatIncluded;
	private double multiplier = 1.0;

	public PriceInfo() {
	}

	PriceInfo(Bundle b) {
		creditAmount = b.getString("credit_amount");
		paymentCode = b.getString("code");
		currency = b.getString("currency");
		amount = b.getString("amount");
		creditName = b.getString("credit_name");
		priceText = b.getString("text");
		sku = b.getString("sku");
		shortcode = b.getString("shortcode");
		// Stored as a string, so server attributes and saved bundles are read alike. Only "true",
		// in any case, gives true; a missing value gives false.
		vatIncluded = Boolean.parseBoolean(b.getString("vat_included"));
		// Saved bundles hold a double here. A bundle built from server attributes holds only
		// strings, and there getDouble returns the default, so the multiplier stays 1.0.
		multiplier = b.getDouble("multiplier", 1.0);
	}

	Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString("credit_amount", creditAmount);
		b.putString("code", paymentCode);
		b.putString("currency", currency);
		b.putString("amount", amount);
		b.putString("credit_name", creditName);
		b.putString("text", priceText);
		b.putString("sku", sku);
		b.putString("shortcode", shortcode);
		b.putString("vat_included", Boolean.toString(vatIncluded));
		b.putDouble("multiplier", multiplier);
		return b;
	}

	public void setCreditAmount(String s) { creditAmount = s; }
	public String getCreditAmount() { return creditAmount; }
	public void setPaymentCode(String s) { paymentCode = s; }
	public String getPaymentCode() { return paymentCode; }
	public void setCurrency(String s) { currency = s; }
	public String getCurrency() { return currency; }
	public void setAmount(String s) { amount = s; }
	public String getAmount() { return amount; }
	public void setCreditName(String s) { creditName = s; }
	public String getCreditName() { return creditName; }
	public void setPriceText(String s) { priceText = s; }
	public String getPriceText() { return priceText; }
	public void setSku(String s) { sku = s; }
	public String getSku() { return sku; }
	public void setShortcode(String s) { shortcode = s; }
	public String getShortcode() { return shortcode; }
	public void setVatIncluded(boolean b) { vatIncluded = b; }
	public boolean isVatIncluded() { return vatIncluded; }
	public double getMultiplier() { return multiplier; }

	/** The price as shown: its text, else amount and currency. */
	public String getDisplayPrice() {
		// Empty or null text falls back to amount and currency: amount "1.99" with currency "EUR"
		// gives "1.99 EUR".
		return TextUtils.isEmpty(priceText) ? amount + " " + currency : priceText;
	}

	/** What the price buys in virtual credits, e.g. "100 Gold". */
	public String getCurrencyName() {
		return creditAmount + " " + creditName;
	}

	/** Multiplies the credits the price buys; the multiplier is sent with the payment. */
	public void applyMultiplier(double m) {
		// Multipliers compound: applying 1.5 and then 2 leaves 3.0.
		multiplier *= m;
		try {
			// Rounded to a whole number: "100" × 1.5 gives "150", and "5" × 1.5 = 7.5 gives "8".
			creditAmount = Long.toString(Math.round(Double.parseDouble(creditAmount) * m));
		} catch (RuntimeException e) {
			// no numeric credit amount: only the multiplier is sent
		}
	}
}
