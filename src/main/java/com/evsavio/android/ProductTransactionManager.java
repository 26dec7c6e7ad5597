package com.evsavio.android;

import java.util.Map;

/**
 * Base kind of object to manage product transactions
 */
public interface ProductTransactionManager {
	/**
	 * Creates a transaction if one does not already exist with the given <code>remoteId</code>
	 * 
	 * @param remoteId Remote transaction id
	 * @param sku Product SKU of transaction
	 * @param quantity Quantity of purchased product
	 * @return Identifier of local transaction
	 */
	public abstract long createTransaction(String remoteId, String sku, int quantity);
	
	/**
	 * Obtains the largest transaction id managed
	 * @return Largest transaction id
	 */
	public abstract long getMaxTransactionId();
	
	/**
	 * Obtain a mapping of transactions grouped by SKU
	 * @return Mapping of transactions grouped by SKU
	 */
	public abstract Map<String,Integer> getQuantityPurchasedBySku();
}
