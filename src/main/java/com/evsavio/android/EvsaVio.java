/*
 * Exposes the SDK's public static calls and the intent action and extra names used by broadcasts
 * about product transactions and rewards. Every call except initialize forwards to the instance
 * that PCSingleton.getInstance() returns, so initialize must run first, and isInitialized reports
 * whether that instance exists yet. The transaction notification constants are read by
 * ProductTransactionsReceiver. It parses the signed data extra and passes the transaction ids back
 * through acknowledgeProductTransactions.
 */
package com.evsavio.android;

import android.content.Context;
import android.content.Intent;

import java.util.Collection;

/**
 * Entry point to {@link EvsaVio}.
 */
public class EvsaVio {
	/**
	 * Intent action requesting an update of product transactions
	 */
	public static final String ACTION_UPDATE_PRODUCT_TRANSACTIONS =
		"com.evsavio.android.rewards.UPDATE_PRODUCT_TRANSACTIONS";
	
	/**
	 * Intent action notifying of product transactions
	 */
	public static final String ACTION_NOTIFY_PRODUCT_TRANSACTION =
		"com.evsavio.android.rewards.NOTIFY_PRODUCT_TRANSACTION";
	/**
	 * Intent key holding the signed data associated with {@value #ACTION_NOTIFY_PRODUCT_TRANSACTION}.
	 */
	public static final String PRODUCT_TRANSACTION_NOTIFICATION_EXTRA_SIGNED_DATA = "signed_data";
	/**
	 * Intent key holding the signature associated with {@value #ACTION_NOTIFY_PRODUCT_TRANSACTION}.
	 */
	public static final String PRODUCT_TRANSACTION_NOTIFICATION_EXTRA_SIGNATURE = "signature";
	
	/**
	 * Intent action notifying of a pending display reward intent
	 */
	public static final String ACTION_NOTIFY_PENDING_DISPLAY_REWARD_INTENT =
		"com.evsavio.android.rewards.NOTIFY_PENDING_DISPLAY_REWARD_INTENT";
	
	/**
	 * Name of the intent extra marking a launch from an offer.
	 */
	public static final String INTENT_EXTRA_LAUNCHED_FROM_OFFER = "com.evsavio.android.IsOfferLaunch";
	
	/**
	 * Report events that the client application wants to reward the user for.
	 * 
	 * @param eventName Name of event to report
	 */
	public static void onAppEventTriggered(String eventName) {
		// Delegates to the shared instance. If getInstance() yields null, as it does when
		// isInitialized() is false, this throws NullPointerException, and the same holds for every
		// forwarding method below.
		PCSingleton.getInstance().onAppEventTriggered(eventName);
	}
	
	/**
	 * Report that tokens have been earned.
	 * 
	 * @param rewardTokens Number of tokens to report as being rewarded
	 */
	public static void rewardTokens(int rewardTokens) {
		// Passes a null source, so this overload behaves like rewardTokens(null, rewardTokens).
		PCSingleton.getInstance().rewardTokens(null, rewardTokens);
	}
	
	/**
	 * Report that tokens have been earned.
	 * 
	 * @param rewardSource Name of object being rewarded tokens for
	 * @param rewardTokens Number of tokens to report as being rewarded
	 */
	public static void rewardTokens(String rewardSource, int rewardTokens) {
		PCSingleton.getInstance().rewardTokens(rewardSource, rewardTokens);
	}
	
	/**
	 * Initialize {@link EvsaVio}.
	 * 
	 * @param applicationContext Context of the main application
	 * @param applicationKey API key associated with this application
	 */
	public static void initialize(Context applicationContext, String applicationKey) {
		// Defaults useStaging to false.
		initialize(applicationContext, applicationKey, false);
	}
	
	/**
	 * Initialize {@link EvsaVio}.
	 * 
	 * @param applicationContext Context of the main application
	 * @param applicationKey API key associated with this application
	 */
	public static void initialize(Context applicationContext, String applicationKey, boolean useStaging) {
		// Both initialize overloads end here, and until this has run getInstance() can yield null.
		PCSingleton.initialize(applicationContext, applicationKey, useStaging);
	}
	
	/**
	 * Checks if EvsaVio has been initialized
	 * 
	 * @return True if initialized, false if not
	 */
	public static boolean isInitialized() {
		// This is the only call here that is usable before initialize, because it compares the
		// instance with null instead of dereferencing it.
		return PCSingleton.getInstance() != null;
	}
	
	/**
	 * Open the shop.
	 */
	public static void openShop() {
		// Always passes the fixed source "app" to the instance's openShop.
		PCSingleton.getInstance().openShop("app");
	}
	
	/**
	 * Gets an {@link Intent} used to launch an activity that displays earned rewards.
	 * 
	 * @return Intent to launch the activity
	 */
	public static Intent getDisplayRewardIntent() {
		return PCSingleton.getInstance().getDisplayRewardIntent();
	}
	
	/**
	 * Has the user purchased the specified product?
	 * 
	 * @param sku Product SKU
	 * @return True if purchased, False if not
	 */
	public static boolean hasPurchasedProduct(String sku) {
		return PCSingleton.getInstance().hasPurchasedProduct(sku);
	}
	
	/**
	 * Query the number of times the user has purchased the specified product
	 * 
	 * @param sku Product SKU
	 * @return Number of times product has been purchased
	 */
	public static int getQuantityPurchasedForProduct(String sku) {
		return PCSingleton.getInstance().getQuantityPurchasedForProduct(sku);
	}
	
	/**
	 * Acknowledges receipt of successful product transactions.
	 * 
	 * @param transactionIds Product transaction identifiers to acknowledge
	 */
	public static void acknowledgeProductTransactions(Collection<String> transactionIds) {
		// ProductTransactionsReceiver calls this with the ids parsed from a notification
		// broadcast, after it checks isInitialized().
		PCSingleton.getInstance().acknowledgeProductTransactions(transactionIds);
	}
}
