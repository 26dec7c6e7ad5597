/*
 * There are two ways to build one. ServiceFetcher builds it from a data Bundle and then adds
 * prices and actions; the Bundle constructor rebuilds it from toBundle's output. Every attribute
 * getter reads a string from data, so a missing name gives null, 0 or false, and numeric and
 * boolean values are parsed again on each call.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.os.Bundle;

import com.obbelia.android.Action;
import com.obbelia.android.SmsAction;

import java.util.ArrayList;
import java.util.List;

/**
 * The service fetched for a payment: how it is billed (billing 1 = carrier billing, else SMS; type
 * 3 = direct payment), its prices, the actions carrier billing runs, its texts, and the offers
 * shown when there is nothing to pay with. Attributes and texts are kept by name in one Bundle.
 */
public class ServiceDetails {
	private final Bundle data;
	private final ArrayList<PriceInfo> prices = new ArrayList<PriceInfo>();
	private final List<Action> actions = new ArrayList<Action>();
	private Offer[] offers;

	public ServiceDetails(Bundle data) {
		this.data = data;
	}

	/**
	 * Expects the keys toBundle writes: data, prices and actions. Each action is rebuilt by
	 * SmsAction.fromBundle, which is given this service.
	 */
	public ServiceDetails(Context context, Bundle bundle) {
		data = bundle.getBundle("data");
		for (Bundle b : bundle.<Bundle>getParcelableArrayList("prices"))
			prices.add(new PriceInfo(b));
		for (Bundle b : bundle.<Bundle>getParcelableArrayList("actions"))
			actions.add(SmsAction.fromBundle(context, this, b));
	}

	/**
	 * Offers are not part of the bundle, so a copy built from it has none until setOffers or
	 * setServices is called.
	 */
	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putBundle("data", data);
		ArrayList<Bundle> list = new ArrayList<Bundle>();
		for (PriceInfo p : prices)
			list.add(p.toBundle());
		b.putParcelableArrayList("prices", list);
		ArrayList<Bundle> acts = new ArrayList<Bundle>();
		for (Action a : actions)
			acts.add(a.toBundle());
		b.putParcelableArrayList("actions", acts);
		return b;
	}

	String get(String name) {
		return data.getString(name);
	}

	private int getInt(String name) {
		try {
			// Missing or non-numeric values give 0. For example, billing "1" means carrier
			// billing, while a missing billing gives 0, which means SMS.
			return Integer.parseInt(data.getString(name));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private boolean getBoolean(String name) {
		// Only "true", ignoring case, is true; a missing value, "1" or "yes" are all false.
		return Boolean.parseBoolean(data.getString(name));
	}

	public String getServiceId() { return get("id"); }
	public String getSecret() { return get("secret"); }
	public String getServiceName() { return get("name"); }
	public String getOperator() { return get("operator"); }
	public String getServerUrl() { return get("server_url"); }
	public String getCurrency() { return get("currency"); }
	public int getType() { return getInt("type"); }
	public int getBillingMethod() { return getInt("billing"); }
	public boolean isCarrierBilling() { return getBillingMethod() == 1; }
	public boolean hasVirtualCredits() { return getBoolean("virtual_credits"); }
	/** The service asks for an earlier purchase of the product to be restored first. */
	public boolean needsPurchaseTask() { return getBoolean("restore"); }

	public String getOfferUrl() { return get("offer_url"); }
	public String getOffersFailText() { return get("offers_fail"); }
	public String getOffersTitle() { return get("offers_title"); }
	public String getTitle() { return get("title"); }
	public String getConfirmation() { return get("confirmation"); }
	public String getLocalizedConfirmation() { return get("localized_confirmation"); }
	public String getTerms() { return get("terms"); }
	public String getLocalizedTerms() { return get("localized_terms"); }
	public String getSuccessText() { return get("success"); }
	public String getFallbackSuccessText() { return get("fallback_success"); }
	public String getPendingText() { return get("pending"); }
	public String getFallbackPendingText() { return get("fallback_pending"); }
	public String getFooterText() { return get("footer"); }
	public String getAltButtonText() { return get("alt_button"); }
	public String getVat() { return get("vat"); }

	public int getPriceCount() { return prices.size(); }
	public int getServiceCount() { return prices.size(); }
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getPriceCount() − 1.
	 */
	public PriceInfo getPrice(int i) { return prices.get(i); }
	public void addPrice(PriceInfo p) { prices.add(p); }
	/**
	 * The live list: ServiceFetcher adds actions to it while parsing, and DcbBillingProcessor runs
	 * them in this order.
	 */
	public List<Action> getActions() { return actions; }
	public Offer[] getOffers() { return offers; }
	/**
	 * Shares the field with setServices; whichever is called last wins.
	 */
	public void setOffers(Offer[] offers) { this.offers = offers; }
	/** The offers the service's server lists are the products sold through it. */
	public void setServices(Offer[] services) { this.offers = services; }
}
