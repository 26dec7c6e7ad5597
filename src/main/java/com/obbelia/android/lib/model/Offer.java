/*
 * A plain holder filled by setters, with no checks. The getter names cross over, so callers must
 * pair them as the code does: setPriceCode feeds getId, setId feeds getAppId, and setCredits feeds
 * getPrice, which is the credit count OfferAdapter shows.
 */
package com.obbelia.android.lib.model;

/**
 * An app offered (GetJar) in place of a payment: installing it earns the credits. As a product
 * sold through the service, its id is the price code and its app id the offer's id.
 */
public class Offer {
	private String id, priceCode, name, description, downloadUrl, imageUrl;
	private int credits;

	public void setId(String s) { id = s; }
	public String getAppId() { return id; }
	public void setPriceCode(String s) { priceCode = s; }
	public String getId() { return priceCode; }
	public void setCredits(int c) { credits = c; }
	public int getPrice() { return credits; }
	public void setName(String s) { name = s; }
	public String getName() { return name; }
	public void setDescription(String s) { description = s; }
	public String getDescription() { return description; }
	public void setDownloadUrl(String s) { downloadUrl = s; }
	public String getDownloadUrl() { return downloadUrl; }
	public void setImageUrl(String s) { imageUrl = s; }
}
