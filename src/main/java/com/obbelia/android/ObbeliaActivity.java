/*
 * Runs one purchase from start to finish. onCreate reads the product extras and any saved state,
 * binds ObbeliaService and shows a loading dialog until the fetch listener callbacks
 * onServiceReady or onFetchFailed arrive. A ready service of type 3, or a failed fetch while
 * online with Widget enabled, goes to the direct-payment widget dialog. Any other service is
 * handed to ObbeliaService and shown through payment, carrier-billing or offer dialogs, which
 * onCreateDialog builds once per id and onPrepareDialog refreshes on each show. The purchase ends
 * in completePurchase, failPurchase or cancelPurchase, which set the activity result and finish;
 * fields survive rotation through both the saved Bundle and a RetainedState object.
 */
package com.obbelia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.MessageBuilder;
import com.obbelia.android.lib.model.MessageListener;
import com.obbelia.android.lib.model.MessageStore;
import com.obbelia.android.lib.model.Offer;
import com.obbelia.android.lib.model.OfferAdapter;
import com.obbelia.android.lib.model.PriceInfo;
import com.obbelia.android.lib.model.ServiceDetails;
import com.obbelia.android.lib.model.ServiceFetchListener;
import com.obbelia.android.lib.model.ServiceFetcher;
import com.obbelia.android.lib.model.Widget;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Translucent activity that fetches the payment service, shows the purchase
 * dialogs and returns the billing result to the caller.
 */
public class ObbeliaActivity extends Activity implements MessageListener, ServiceFetchListener {

	/**
	 * Intent extra keys. onCreate reads the multiplier as a double defaulting to 1.0 and the
	 * product type as an int defaulting to 0. The icon resource id is read each time a dialog
	 * needs it, and -1 means no custom icon.
	 */
	public static final String EXTRA_CREDITS_MULT = "com.obbelia.android.extra.CREDITS_MULT";
	public static final String EXTRA_SKU = "com.obbelia.android.extra.PRODUCT_ID";
	public static final String EXTRA_PRODUCT_NAME = "com.obbelia.android.extra.PRODUCT_NAME";
	public static final String EXTRA_PRODUCT_TYPE = "com.obbelia.android.extra.PRODUCT_TYPE";
	public static final String EXTRA_ICON_RESOURCE_ID = "com.obbelia.android.extra.LOGO_RESOURCE_ID";
	public static final String EXTRA_RESOURCE_PATH = "com.obbelia.android.extra.RESOURCE_PATH";
	public static final String EXTRA_DISPLAY_STRING = "com.obbelia.android.extra.DISPLAY_STRING";

	/**
	 * These keys are both intent extras and saved-state keys: onSaveInstanceState writes the
	 * current credentials under them, and onCreate reads them back from the saved Bundle.
	 */
	public static final String EXTRA_SERVICE_ID = "com.obbelia.android.extra.SERVICE_ID";
	public static final String EXTRA_APP_SECRET = "com.obbelia.android.extra.APP_SECRET";

	/**
	 * Result extra keys. Within this activity only the billing status, product name and service id
	 * are set, with status 4 on completion, 3 on failure and 0 on cancel.
	 */
	public static final String RESULT_MESSAGEID = "com.obbelia.android.result.MESSAGEID";
	public static final String RESULT_CREDIT_NAME = "com.obbelia.android.result.CREDIT_NAME";
	public static final String RESULT_PRODUCT_NAME = "com.obbelia.android.result.PRODUCT_NAME";
	public static final String RESULT_CREDIT_AMOUNT = "com.obbelia.android.result.CREDIT_AMOUNT";
	public static final String RESULT_PAYMENT_CODE = "com.obbelia.android.result.PAYMENT_CODE";
	public static final String RESULT_SKU = "com.obbelia.android.result.SKU";
	public static final String RESULT_USER_ID = "com.obbelia.android.result.USER_ID";
	public static final String RESULT_SERVICE_ID = "com.obbelia.android.result.SERVICE_ID";
	public static final String RESULT_PRICE_CURRENCY = "com.obbelia.android.result.PRICE_CURRENCY";
	public static final String RESULT_PRICE_AMOUNT = "com.obbelia.android.result.PRICE_AMOUNT";
	public static final String RESULT_BILLINGSTATUS = "com.obbelia.android.result.BILLINGSTATUS";
	/**
	 * The purchase message, built by acceptPayment or startDirectPayment, carried across
	 * configuration changes in RetainedState and shown by the history and direct-payment dialogs.
	 */
	BillingMessage message = null;
	String serviceId;
	String appSecret;
	ServiceFetcher serviceFetcher;
	ServiceDetails service;
	/**
	 * Index into the service prices used for display and message building. It stays 0 unless the
	 * service has virtual credits, where it becomes priceCount - 2 clamped at 0: 5 prices give 3,
	 * 1 price gives 0.
	 */
	int creditPriceIndex = 0;
	/**
	 * Cleared by both fetch callbacks and restored from saved state; onDestroy reads it to decide
	 * whether to remove the splash dialog. Being volatile, every write is visible to reads on
	 * other threads.
	 */
	volatile boolean fetching = false;
	/**
	 * 0 after a successful fetch. When a failed fetch falls back to direct payment it holds the
	 * ActionException code, or -1 for any other IOException, and is handed to Widget.createDialog.
	 */
	private int fetchingErrorCode = 0;
	private String displayString;
	String productName;
	int productType;
	/**
	 * Filled in onCreate with the processing2 and processing3 strings in that order; the splash
	 * dialog itself opens with processing1.
	 */
	String[] processingMessages;
	ObbeliaService obbeliaService;
	/**
	 * Set by handleResult, rebuilt from its bundle in onCreate and saved in onSaveInstanceState.
	 * While it is null, DIALOG_DCBNOTIFY produces no dialog of its own and falls through to the
	 * superclass.
	 */
	DialogWrapper dcbDialog;
	private Dialog currentDialog = null;
	/**
	 * completePurchase and cancelPurchase broadcast only while this is false and then set it, so
	 * those two paths broadcast at most once; cancelPendingPayment sets it before handing the
	 * message back to the service.
	 */
	boolean statusReported = false;
	private DialogFactory dialogFactory;
	private Handler handler;
	private String sku;
	private double creditsMultiplier;
	/**
	 * Bound with BIND_AUTO_CREATE in every onCreate and unbound in every onDestroy, so each
	 * activity instance pairs one bind with one unbind.
	 */
	private ServiceConnection serviceConnection = new ObbeliaServiceConnection(this);

	/**
	 * A footer of -1 gives a dialog with all three button labels null, while any other value keeps
	 * the accept_and_buy label first; the footer is also passed on to the cancel listener. service
	 * must already be set.
	 */
	private Dialog createPurchaseDialog(int footer) {
		ConfirmCallback callback = new ConfirmCallback(this);
		String[] buttonLabels = new String[] { ResourceManager
				.getString(this, "accept_and_buy"), null, null };
		if (footer == -1) {
			buttonLabels = new String[] { null, null, null };
		}
		String lang = getResources().getConfiguration().locale.getLanguage();
		String confirmation = service.getLocalizedConfirmation();
		// The base confirmation wins when it exists and either no localized text exists or the
		// device language is "en". With both present, a "de" device gets the localized text and an
		// "en" device the base text; with no base text the localized value is used even if null.
		if (service.getConfirmation() != null
				&& (confirmation == null || "en".equals(lang))) {
			confirmation = service.getConfirmation();
		}
		Dialog dialog = dialogFactory.createButtonDialog(confirmation,
				buttonLabels, callback);
		dialog.setOnCancelListener(new ConfirmCancelListener(this, footer));
		return dialog;
	}

	private Dialog createMessageDialog(String message) {
		MessageDialogCallback callback = new MessageDialogCallback(this);
		Dialog dialog = dialogFactory.createAlertDialog(message, callback);
		dialog.setOnCancelListener(new MessageDialogCancelListener(this));
		return dialog;
	}

	/**
	 * The handler is created in onCreate, so the task runs on that thread's looper 5000 ms later;
	 * each call queues one run.
	 */
	private void scheduleProcessingMessage(final Dialog dialog, final int messageIndex) {
		handler.postDelayed(new ProcessingDialogTask(this, dialog, messageIndex), 5000L);
	}

	/**
	 * Static entry point that lets the helper task classes reach the private scheduler so a
	 * processing task can queue its next round.
	 */
	static void rescheduleProcessingMessage(ObbeliaActivity activity, Dialog dialog, int messageIndex) {
		activity.scheduleProcessingMessage(dialog, messageIndex);
	}

	/**
	 * One listener shared by every managed dialog, and also consulted by onKeyDown with a null
	 * dialog for keys pressed on the activity itself.
	 */
	static final DialogInterface.OnKeyListener keyListener = new DialogKeyListener();

	/**
	 * Stores the flag as the string "true" on the shared factory that builds every dialog in this
	 * activity.
	 */
	public final void setReverseButtonOrder() {
		dialogFactory.setFeature("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER", "true");
	}

	@Override
	public final void handleResult(DialogWrapper dialogWrapper) {
		// Keeps the wrapper so DIALOG_DCBNOTIFY can be built and prepared from it, and so
		// onSaveInstanceState can store it.
		this.dcbDialog = dialogWrapper;
		int resId = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
		if (resId != -1) {
			dcbDialog.setLogo(resId);
		}
		// For carrier billing the message is HTML: optional display string plus ". ", a bold large
		// pay line and a small grey tax note. With an empty price text, amount "1.99" and currency
		// "USD", the pay line gets "1.99 USD".
		if (service.isCarrierBilling()) {
			PriceInfo price = service.getPrice(creditPriceIndex);
			String priceString = price.getPriceText();
			if (TextUtils.isEmpty(priceString)) {
				priceString = price.getAmount() + " " + price.getCurrency();
			}
			String message = "";
			if (!TextUtils.isEmpty(displayString)) {
				message += displayString + ". ";
			}
			message += "<b><big>"
					+ ResourceManager.getString(this,
							"pay_verizon", priceString) + "</big></b>";
			message += " <small><font color=\"#a0a0a0\">("
					+ ResourceManager.getString(this,
							"tax_may_apply") + ")</font></small>";
			dcbDialog.setMessage(message);
		}
		// Managed dialogs are cached per id, so removing first makes onCreateDialog rebuild the
		// dialog from the new wrapper instead of reusing an older one.
		removeDialog(DIALOG_DCBNOTIFY);
		showDialog(DIALOG_DCBNOTIFY);
	}

	@Override
	public final void onServiceReady(ServiceDetails service) {
		// Clearing the fetch flag and error code here means a later save records a finished fetch,
		// and the direct-payment dialog sees no error.
		Analytics.track("service type", Integer.toString(service.getType()));
		this.service = service;
		fetching = false;
		fetchingErrorCode = 0;
		// Type 3 skips the multiplier, ObbeliaService and the payment dialogs, and goes straight
		// to the direct payment dialog.
		if (service.getType() == 3) {
			startDirectPayment();
		} else {
			// Set custom credits multiplier if set
			if (creditsMultiplier != 1.0) {
				DebugLog.debug(String.format(
						"Set credits multiplier to %.2f", creditsMultiplier));
				// The multiplier is applied before the service is bundled for ObbeliaService
				// below, so the service receives the already multiplied prices. It runs once per
				// onServiceReady call, so a second call on the same ServiceDetails would multiply
				// again.
				for (int i = 0; i < service.getPriceCount(); i++) {
					PriceInfo price = service.getPrice(i);
					price.applyMultiplier(creditsMultiplier);
				}
			}
			// The service receives the whole service details as a bundle, after the multiplier has
			// been applied and before the price index is chosen.
			startService(new Intent(this, ObbeliaService.class).putExtra(
					"com.obbelia.android.extra.SERVICE", service.toBundle()));

			if (service.hasVirtualCredits()) {
				// Virtual-credit services start at the second-to-last price: 4 prices give index
				// 2, and 0 or 1 prices give 0.
				creditPriceIndex = Math.max(0, service.getPriceCount() - 2);
			}

			removeDialog(DIALOG_FETCHING);

			// Non-consumable products can't be sold with virtual credits
			if (service.hasVirtualCredits() && productType == 1) {
				DebugLog.warning("Could not make payment since non-consumable payments are not supported for services with virtual credit sales");
				// Ends the purchase through the same path as a message status update, passing
				// whatever message is held at this point.
				onMessageStatus(message);
				return;
			}

			// The task is started and not awaited; the dialogs below are shown right away.
			if (service.needsPurchaseTask()) {
				new VitaminPurchaseTask(this).start();
			}

			String messageString = "Price count: " + service.getPriceCount();
			// With prices, carrier billing gets the splash and the payment dialog otherwise; with
			// no prices but an offer URL the offer dialog opens. With neither, the loading dialog
			// is already gone and nothing further is shown here.
			if (service.getPriceCount() > 0) {
				if (service.isCarrierBilling()) {
					showDialog(DIALOG_DCBSPLASH);
					// DcbStartTask runs 500 ms after the splash is shown.
					handler.postDelayed(new DcbStartTask(this), 500L);
				} else {
					removeDialog(DIALOG_FETCHING);
					showDialog(DIALOG_PAYMENT);
					Analytics.logEvent("Payment dialog displayed", getAnalyticsParams());
				}
			} else if (service.getOfferUrl() != null) {
				showDialog(DIALOG_OFFER);
			}
		}
	}

	@Override
	public final void onMessageStatus(BillingMessage message) {
		// The loading dialog is removed on the calling thread, while the status itself is handled
		// by MessageStatusTask on the UI thread. A null message is accepted and only skips the
		// analytics call.
		removeDialog(DIALOG_FETCHING);
		if (message != null) {
			Analytics.track("message status", Integer.toString(message.getStatus()));
		}
		runOnUiThread(new MessageStatusTask(this, message));
	}

	@Override
	public final void onFetchFailed(IOException e) {
		// Each failure clears the fetch flag first so saved state no longer records a fetch in
		// progress.
		fetching = false;
		int errorCode = -1;
		String reason;
		String msg;
		Map analyticsParams = getAnalyticsParams();
		if (e instanceof ActionException) {
			ActionException ae = (ActionException) e;
			errorCode = ae.getErrorCode();
			// Maps ActionException codes to a user message and a short reason label. Code -9 shows
			// the server's own message, several codes share the unsupported country and network
			// texts, and any unlisted code gets the generic text.
			switch (errorCode) {
			case -2: // Data off
				msg = ResourceManager.getString(this,
						"fetching_fail_no_data");
				reason = "no data";
				break;
			case -7: // Cant detect MCC and MNC
				msg = ResourceManager.getString(this, "fetching_fail_unknown_simop");
				reason = "cant detect MCC and MNC";
				break;
			case -9:
				msg = ae.getErrorMessage();
				reason = "disabled country";
				break;
			case -71: // No SIM
				msg = ResourceManager.getString(this,
						"fetching_fail_no_sim");
				reason = "no SIM";
				break;
			case -72: // Airplane mode
				msg = ResourceManager
						.getString(this, "fetching_fail_airplane_mode_enabled");
				reason = "airplane mode";
				break;
			case -73: // No connectivity
				msg = ResourceManager.getString(this, "fetching_fail_no_network");
				reason = "no network";
				break;
			case 32:
			case 31:
			case 6:
			case 5:
			case 51:
				// Unsupported country or country/operator error
				msg = ResourceManager.getString(this, "fetching_fail_unsupported_country");
				reason = "unsupported country";
				break;
			case 7:
			case 72:
				// Unsupported network type
				msg = ResourceManager.getString(this, "fetching_fail_unsupported_network");
				reason = "unsupported network";
				break;
			default:
				msg = ResourceManager.getString(this, "fetching_fail_generic");
				reason = "generic";
				break;
			}
			// This event is logged before Reason is added to the map, so only the later events
			// sent with the same map carry the Reason key.
			Analytics.logEvent("Fetching failed (" + reason + ")", analyticsParams);
			analyticsParams.put("Reason", ae.getErrorMessage());
			DebugLog
					.logError("Service fetch failed: "
							+ ae.getErrorMessage(), ae);
		} else {
			msg = ResourceManager.getString(this, "fetching_fail_generic");
			reason = "generic";
			analyticsParams.put("Reason", "IO error: " + e.getMessage());
			Analytics.logEvent("Fetching failed (" + reason + ")", analyticsParams);
			DebugLog.logError("Service fetch failed", e);
		}
		String logMsg = "onServiceFetchFailure flurry: "
				+ analyticsParams.toString();
		// Online with Widget enabled, the failure is replaced by a widget-built service and the
		// direct-payment flow, keeping the error code for that dialog. Otherwise the user sees a
		// toast, the operator codes are logged, and the purchase fails.
		if (DeviceUtils
				.isOnline(this)
				&& Widget.enabled) {
			service = Widget.createService(serviceId, appSecret);
			fetchingErrorCode = errorCode;
			startDirectPayment();
		} else {
			removeDialog(DIALOG_FETCHING);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			final OperatorInfo operatorInfo = DeviceUtils.getOperatorInfo(this);
			analyticsParams.put("mcc",
					Integer.toString(operatorInfo.mcc));
			analyticsParams.put("mnc",
					Integer.toString(operatorInfo.mnc));
			Analytics.logEvent("Fetching failed", analyticsParams);
			failPurchase();
		}
	}

	/**
	 * Appends a placeholder price to the current service, with zero amounts, EUR currency, VAT
	 * included, "unknown" texts and the requested SKU, so the message builder has a price to use.
	 * Each call appends another price.
	 */
	private void startDirectPayment() {
		PriceInfo price = new PriceInfo();
		price.setCreditAmount("0");
		price.setPaymentCode("0");
		price.setCurrency("EUR");
		price.setAmount("0.00");
		price.setVatIncluded(true);
		price.setCreditName("unknown");
		price.setPriceText("unknown");
		price.setSku(sku);
		service.addPrice(price);
		MessageBuilder messageBuilder = new MessageBuilder(service);
		messageBuilder.setDeviceId(
						DeviceUtils.getDeviceId(this)).setPrice(price);
		// The product is always set with type 0 here, whatever type the intent requested.
		messageBuilder.setProduct(productName, 0);
		this.message = messageBuilder.build();
		DatabaseManager databaseManager = DatabaseManager.getInstance(getApplicationContext());
		SQLiteDatabase db = databaseManager.getDatabase();
		// The message is saved to the database before the dialog is shown, and the dialog then
		// receives this same message object.
		this.message.save(db);
		databaseManager.close();
		showDialog(DIALOG_DIRECTPAYMENT);
	}

	/**
	 * Called from onDestroy when the activity is finishing. Clearing the fetcher listener stops
	 * later fetch callbacks from reaching this activity, and nulling the fields makes repeat calls
	 * do nothing more.
	 */
	final void detachServices() {
		removeDialog(DIALOG_FETCHING);
		if (serviceFetcher != null) {
			serviceFetcher.setListener(null);
			serviceFetcher = null;
		}
		if (obbeliaService != null) {
			// ObbeliaService is detached and stopped only while its listener is this activity. A
			// service serving another listener is left running.
			if (obbeliaService.getListener() != null
					&& obbeliaService.getListener().hashCode() == hashCode()) {
				obbeliaService.setListener(null);
				obbeliaService.stopSelf();
				obbeliaService = null;
			}
		}
	}

	/**
	 * Builds a fresh raw map on each call, so callers can add their own keys without touching
	 * other events.
	 */
	final Map getAnalyticsParams() {
		Map params = new HashMap();
		params.put("service id", serviceId);
		params.put("credits multiplier", Double.toString(creditsMultiplier));
		params.put("sku", sku);
		return params;
	}

	/**
	 * Does nothing until ObbeliaService is bound. Otherwise it builds the message at the chosen
	 * price index with the product name and type, sends it through the service, then logs
	 * currency, user id and operator codes.
	 */
	static void acceptPayment(ObbeliaActivity activity) {
		if (activity.obbeliaService != null) {
			MessageBuilder messageBuilder = new MessageBuilder(activity.service);
			messageBuilder.setPriceIndex(activity.creditPriceIndex);
			messageBuilder.setDeviceId(DeviceUtils.getDeviceId(activity));
			messageBuilder.setProduct(activity.productName, activity.productType);
			activity.message = messageBuilder.build();
			activity.obbeliaService.sendMessage(activity.message);
			Analytics.track("currency", activity.message.getCurrency());
			Analytics.track("user id", activity.message.getUserId());
			Analytics.track("virtual credits", Boolean.toString(activity.service.hasVirtualCredits()));
			// Any nonzero double-opt-in value is logged as "true".
			String doubleOptIn = Boolean.toString(activity.message.getDoubleOptIn() != 0);
			OperatorInfo operatorInfo = DeviceUtils.getOperatorInfo(activity);
			String mcc = Integer.toString(operatorInfo.mcc);
			String mnc = Integer.toString(operatorInfo.mnc);
			Map analyticsParams = activity.getAnalyticsParams();
			analyticsParams.put("Double opt-in", doubleOptIn);
			analyticsParams.put("mcc", mcc);
			analyticsParams.put("mnc", mnc);
			Analytics.logEvent("Payment accepted", analyticsParams);
		}
	}

	/**
	 * With both a message and a bound service, the message is handed to the service and the
	 * activity is not finished here. Otherwise the cancel is treated as confirmed, so no offers
	 * are shown.
	 */
	static void cancelPendingPayment(ObbeliaActivity activity) {
		if (activity.message != null && activity.obbeliaService != null) {
			activity.statusReported = true;
			activity.obbeliaService.finishMessage(activity.message);
		} else {
			activity.cancelPurchase(true);
		}
	}

	/**
	 * Footer -1 builds the purchase dialog with no button labels.
	 */
	static Dialog createConfirmDialog(ObbeliaActivity activity) {
		return activity.createPurchaseDialog(-1);
	}

	static void syncPurchaseHistory(ObbeliaActivity activity) {
		Obbelia.getPurchaseHistory(activity, 10000);
	}

	/**
	 * Sets RESULT_OK with status 4, product name and service id, broadcasts the status only if not
	 * yet reported, and finishes.
	 */
	public final void completePurchase() {
		removeDialog(DIALOG_DIRECTPAYMENT);
		final Intent resultIntent = new Intent();
		resultIntent.putExtra(RESULT_BILLINGSTATUS, 4);
		resultIntent.putExtra(RESULT_PRODUCT_NAME, productName);
		resultIntent.putExtra(RESULT_SERVICE_ID, serviceId);
		setResult(RESULT_OK, resultIntent);
		if (!statusReported) {
			BillingMessage.broadcastStatus(this,
					4, serviceId, productName);
			statusReported = true;
		}
		finish();
	}

	/**
	 * Sets RESULT_OK with status 3 and the product name, and broadcasts the failure without
	 * checking or setting statusReported.
	 */
	public final void failPurchase() {
		removeDialog(DIALOG_DIRECTPAYMENT);
		final Intent resultIntent = new Intent();
		resultIntent.putExtra(RESULT_PRODUCT_NAME, productName);
		resultIntent.putExtra(RESULT_BILLINGSTATUS,
				3);
		setResult(RESULT_OK, resultIntent);
		BillingMessage.broadcastStatus(this, 3, serviceId,
				productName);
		finish();
	}

	/**
	 * Sets RESULT_CANCELED with status 0. A confirmed cancel always finishes; an unconfirmed one
	 * may switch to the offer dialog instead.
	 */
	public final void cancelPurchase(boolean confirmed) {
		removeDialog(DIALOG_DIRECTPAYMENT);
		Intent resultIntent = new Intent();
		resultIntent.putExtra(RESULT_BILLINGSTATUS,
				0);
		resultIntent.putExtra(RESULT_PRODUCT_NAME, productName);
		resultIntent.putExtra(RESULT_SERVICE_ID, serviceId);
		setResult(RESULT_CANCELED, resultIntent);
		final String offerUrl = (service != null) ? service.getOfferUrl() : null;
		String logMsg = "activity.cancel() : offerUrl = " + offerUrl;
		// Offers are shown only on an unconfirmed cancel of a virtual-credit service with a
		// non-empty offer URL. obbeliaService is dereferenced only when that holds, so it must
		// already be bound by then.
		boolean showOffers = !confirmed && service != null
				&& service.hasVirtualCredits() && !TextUtils.isEmpty(offerUrl);
		// If startConnection returns false, the cancel finishes just as if offers were not wanted.
		if (showOffers && obbeliaService.startConnection()) {
			Analytics.logEvent("Offers dialog displayed", getAnalyticsParams());
			showDialog(DIALOG_OFFER);
		} else {
			if (!statusReported) {
				BillingMessage.broadcastStatus(this,
						0, serviceId, productName);
				statusReported = true;
			}
			finish();
		}
	}

	/**
	 * An empty or null result shows the service's failure text or a bundled fallback, closes the
	 * offer dialog and cancels as confirmed, so the offers are not offered again.
	 */
	public final void onOffersReceived(Offer[] offers) {
		if (offers == null || offers.length == 0) {
			String message;
			if (service != null && service.getOffersFailText() != null) {
				message = service.getOffersFailText();
			} else {
				message = ResourceManager.getString(this,
						"getjar_fetch_fail");
			}
			Toast.makeText(ObbeliaActivity.this, message,
					Toast.LENGTH_SHORT).show();
			dismissDialog(DIALOG_OFFER);
			cancelPurchase(true);
		} else {
			Map analyticsParams = getAnalyticsParams();
			analyticsParams.put("service id", serviceId);
			Analytics.logEvent("Offers fetched", analyticsParams);
			service.setOffers(offers);
			// currentDialog is set whenever the offer dialog is created or prepared, so offers
			// that arrive later fill the open dialog instead of opening a second one.
			if (currentDialog != null) {
				populateOffers(offers, currentDialog);
			} else {
				showDialog(DIALOG_OFFER);
			}
		}
	}

	// Falls back to the credentials bundled in resources when the intent has none
	protected final boolean initServiceFetcher() {
		this.serviceFetcher = new ServiceFetcher();
		this.serviceFetcher.setSku(sku);
		this.serviceFetcher.setListener(this);
		// If either value is empty, both are replaced together from the bundled config. On failure
		// the fetcher stays created and listening but false is returned.
		if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
			ServiceConfig credentials = ServiceConfig.load();
			if (credentials == null) {
				DebugLog.warning("No valid serviceId/appsecret found in bundled res or intent extras");
				return false;
			}
			serviceId = credentials.serviceId;
			appSecret = credentials.appSecret;
		}
		return true;
	}

	/**
	 * Ids for the activity's managed dialogs; the offer and direct-payment ids are private, so
	 * only this class shows those two.
	 */
	static final int DIALOG_FETCHING = 0;
	static final int DIALOG_PAYMENT = 1;
	static final int DIALOG_DCBSPLASH = 2;
	static final int DIALOG_TANDC = 3;
	static final int DIALOG_CONFIRM = 4;
	static final int DIALOG_CHOOSER = 5;
	static final int DIALOG_SUCCESS = 6;
	static final int DIALOG_PENDING = 7;
	static final int DIALOG_FAIL = 8;
	private static final int DIALOG_OFFER = 12;
	static final int DIALOG_DCBNOTIFY = 11;
	private static final int DIALOG_DIRECTPAYMENT = 13;
	static final int DIALOG_HISTORY = 14;
	static final int DIALOG_NEW_SUCCESS = 15;

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_FETCHING) {
			dialog = dialogFactory.createProgressDialog(ResourceManager
					.getString(this, "loading"));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new FetchingCancelListener(this));
		} else if (id == DIALOG_PAYMENT) {
			// The footer and alternate-button texts are stored on the shared factory before the
			// payment dialog is created, so that dialog is built with them.
			dialogFactory.setFeature(
					"DialogFactory.FEATURE_FOOTER_TEXT", service
							.getFooterText());
			dialogFactory.setFeature(
							"DialogFactory.FEATURE_ALT_BUTTON_TEXT",
							service.getAltButtonText());
			// A custom icon from the intent replaces the bundled cart drawable, and the choice is
			// logged.
			int defaultImg = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
			Drawable productIcon;
			if (defaultImg != -1) {
				productIcon = getResources().getDrawable(defaultImg);
				Analytics.track("custom image", Boolean.toString(true));
			} else {
				productIcon = ResourceManager.getDrawable(this,
						"cart");
				Analytics.track("custom image", Boolean.toString(false));
			}
			dialog = dialogFactory.createPaymentDialog(
					getIntent().getStringExtra(
							EXTRA_DISPLAY_STRING),
					productIcon,
					payListener);
			dialog.setOnCancelListener(new PaymentCancelListener(this));
		} else if (id == DIALOG_DCBSPLASH) {
			dialog = dialogFactory.createProgressDialog(ResourceManager.getString(this,
					"processing1"));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new ProcessingCancelListener(this));
			// The splash gets a 5000 ms message task as soon as it is created. rescheduleProcessingMessage
			// lets that task queue another round.
			scheduleProcessingMessage(dialog, 0);
		} else if (id == DIALOG_TANDC) {
			// The terms text uses the same rule as the confirmation: base terms win when present
			// and either no localized terms exist or the language is "en".
			String[] buttonLabels = new String[] {
					ResourceManager.getString(this, "accept_and_buy"),
					ResourceManager.getString(this, "terms_and_conditions"),
					null };
			TermsCallback callback = new TermsCallback(ObbeliaActivity.this);
			String lang = getResources().getConfiguration().locale
					.getLanguage();
			String termsChargeDesc = service
					.getLocalizedTerms();
			if (service.getTerms() != null
					&& (termsChargeDesc == null || "en".equals(lang))) {
				termsChargeDesc = service.getTerms();
			}
			dialog = dialogFactory.createButtonDialog(
					termsChargeDesc, buttonLabels, callback);
			dialog.setOnCancelListener(new TermsCancelListener(this));
		} else if (id == DIALOG_CONFIRM) {
			// Any footer other than -1 keeps the accept button, so this confirm dialog is
			// buttoned.
			dialog = createPurchaseDialog(3);
		} else if (id == DIALOG_CHOOSER) {
			final int priceCount = service.getPriceCount();
			String[] prices = new String[priceCount];
			String[] currencies = new String[priceCount];
			for (int j = 0; j < priceCount; j++) {
				PriceInfo pi = service.getPrice(j);
				prices[j] = pi.getDisplayPrice();
				currencies[j] = pi.getCurrencyName();
			}
			// The preselected row uses the same priceCount - 2 rule rather than creditPriceIndex:
			// 3 prices preselect index 1.
			int priceIdx = Math.max(0, service.getPriceCount() - 2);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			CurrencySpinnerAdapter adapter = new CurrencySpinnerAdapter(this,
					prices, currencies);
			dialog = builder
					.setSingleChoiceItems(adapter, priceIdx,
							new PriceChoiceListener(this))
					.setOnCancelListener(new ChooserCancelListener(this))
					.create();
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		} else if (id == DIALOG_SUCCESS) {
			String[] buttonLabels = new String[] {
					ResourceManager.getString(this, "ok"), null,
					ResourceManager.getString(this, "no") };
			// An empty success text falls back to the service's fallback text; if that is null the
			// web view stays empty.
			String receipt = service.getSuccessText();
			if (TextUtils.isEmpty(receipt)) {
				receipt = service.getFallbackSuccessText();
			}
			WebView webView = new WebView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			webView.setLayoutParams(layoutParams);
			webView.setBackgroundColor(0);
			if (receipt != null) {
				// The receipt is wrapped in a font tag using the platform's dark-theme primary
				// text color as rgb(r,g,b), since the web view background is transparent.
				int itemColor = getResources()
						.getColor(android.R.color.primary_text_dark);
				String htmlStyles = "<font color=\"rgb("
						+ Color.red(itemColor) + ","
						+ Color.green(itemColor) + ","
						+ Color.blue(itemColor) + ")\">";
				receipt = htmlStyles + receipt + "</font>";
				webView.loadDataWithBaseURL("", receipt, "text/html", "UTF-8",
						"");
			}
			webView.setWebViewClient(new ReceiptWebViewClient(this));
			FrameLayout frame = new FrameLayout(this);
			webView.setMinimumWidth(ResourceManager.dpToPx(this, 260));
			frame.addView(webView);
			dialog = dialogFactory.createCustomDialog(null,
					buttonLabels, frame, buttonListener);
			dialog.setOnCancelListener(new ReceiptCancelListener(this));
		} else if (id == DIALOG_PENDING) {
			// The pending text falls back from the service text to its fallback text and then to
			// the bundled payment_pending string, so a null service still gets a message.
			String message = null;
			if (service != null) {
				message = service.getPendingText();
				if (TextUtils.isEmpty(message)) {
					message = service.getFallbackPendingText();
				}
			}
			if (TextUtils.isEmpty(message)) {
				message = ResourceManager.getString(this, "payment_pending");
			}
			dialog = createMessageDialog(message);
		} else if (id == DIALOG_FAIL) {
			dialog = createMessageDialog(ResourceManager.getString(this,
					"payment_failed"));
		} else if (id == DIALOG_OFFER) {
			// The view ids 41 for the loading row and 44 for the list are how populateOffers finds
			// these views inside the dialog later.
			int padding = ResourceManager.dpToPx(this, 10);
			// Main Container
			LinearLayout container = new LinearLayout(this);
			container.setId(40);
			container.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			container.setOrientation(LinearLayout.VERTICAL);
			String serviceTitle = service.getTitle();
			String title = String.format(ResourceManager.getString(
					this, "getjar_title"), serviceTitle);
			// A non-empty offers title from the service overrides the formatted default title.
			if (!TextUtils.isEmpty(service.getOffersTitle()))
				title = service.getOffersTitle();
			// Offer Listview
			ListView offerList = new ListView(this);
			offerList
					.setId(44);
			
			offerList.setAdapter(new OfferAdapter(this, serviceTitle,
							title));
			// Loading view with progress bar and text (Loading...)
			LinearLayout loadingLayout = new LinearLayout(this);
			loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
			loadingLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			loadingLayout.setGravity(Gravity.CENTER);
			loadingLayout
					.setId(41);
			// Loading Wrapper
			FrameLayout loadingLayoutWrapper = new FrameLayout(this);

			ProgressBar progressBar = new ProgressBar(this);
			progressBar.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));

			TextView loadingText = new TextView(this);
			loadingText.setText("Loading... ");
			loadingText.setTextSize(18);
			loadingText.setPadding(padding, padding, padding, padding);

			loadingLayout.addView(progressBar);
			loadingLayout.addView(loadingText);

			container.addView(offerList);

			loadingLayoutWrapper.addView(loadingLayout, new FrameLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT,
					Gravity.CENTER));

			// The loading wrapper takes the remaining height with weight 1 below the list.
			container.addView(loadingLayoutWrapper, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT, 1));

			container.setMinimumHeight(1000);

			OffersCallback callback = new OffersCallback(ObbeliaActivity.this);
			// Only the middle button is labeled, with the cancel string.
			String[] buttonLabels = new String[] {
					null,
					ResourceManager.getString(this, "cancel"), null };
			dialog = dialogFactory.createCustomDialog(null,
					buttonLabels, container, callback);
			dialog.setCancelable(true);
			dialog
					.setOnCancelListener(new OffersCancelListener(
							ObbeliaActivity.this));
			this.currentDialog = dialog;
		} else if (id == DIALOG_DCBNOTIFY) {
			if (this.dcbDialog != null) {
				dialog = this.dcbDialog.createDialog(this, dialogFactory);
			}
		} else if (id == DIALOG_DIRECTPAYMENT) {
			// The direct-payment dialog is built by Widget from the held message, credentials,
			// display string, multiplier and the fetch error code (0 unless a failed fetch fell
			// back here).
			dialog = Widget
					.createDialog(this, message,
							appSecret,
							sku,
							getIntent().getStringExtra(EXTRA_DISPLAY_STRING),
							creditsMultiplier,
							fetchingErrorCode);
		} else if (id == DIALOG_HISTORY) {
			// The current message is saved first so it appears in the history read right after;
			// the database is closed before the views are built.
			DatabaseManager databaseManager = DatabaseManager.getInstance(getApplicationContext());
			SQLiteDatabase db = databaseManager.getDatabase();
			String messageStatus = "Message status: " + message.getStatus();
			message.save(db);
			List<BillingMessage> messages = BillingMessage
					.findAll(db);
			databaseManager.close();
			HistoryCallback callback = new HistoryCallback(this);
			String[] buttonLabels = new String[] { "ok", null, null };
			View dialogContent;
			// An empty history shows the history_is_empty text in the factory's empty view instead
			// of a list.
			if (messages.size() > 0) {
				ListView historyListView = new ListView(this);
				PurchaseHistoryAdapter adapter = new PurchaseHistoryAdapter(this, messages);
				historyListView.setAdapter(adapter);
				dialogContent = historyListView;
			} else {
				// empty case
				TextView emptyText = dialogFactory.createEmptyView();
				emptyText.setText(ResourceManager.getString(this, "history_is_empty"));
				dialogContent = emptyText;
			}
			dialog = dialogFactory.createCustomDialog(ResourceManager.getString(this, "purchase_history"), buttonLabels,
					dialogContent, callback);
			dialog.setOnCancelListener(new HistoryCancelListener(this));
		} else if (id == DIALOG_NEW_SUCCESS) {
			SuccessCallback callback = new SuccessCallback(this);
			String[] buttonLabels = new String[] { ResourceManager.getString(this, "ok"), null, null };
			RelativeLayout layout = new RelativeLayout(this);
			PriceInfo price = service.getPrice(creditPriceIndex);
			String priceString = price.getPriceText();
			if (TextUtils.isEmpty(priceString)) {
				priceString = price.getAmount() + " " + price.getCurrency();
			}
			// The receipt string takes the display string, the price (price text, or amount and
			// currency when empty) and the message id, with "NULL" when no message is held.
			String receipt = ResourceManager.getString(this, "verizon_success", displayString, priceString,
					this.message == null ? "NULL" : this.message.getMessageId());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			TextView receiptText = new TextView(this);
			receiptText.setText(Html.fromHtml(receipt));
			receiptText.setLayoutParams(params);
			receiptText.setId(301);
			Button historyLink = new Button(this);
			String historyText = ResourceManager.getString(this, "see_purchase_history");
			historyText = "<u><font color=\"#91F44B\">" + historyText + "</font></u>";
			historyLink.setText(Html.fromHtml(historyText));
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Id 301 on the receipt text lets the history link be placed below it in the relative
			// layout.
			params2.addRule(RelativeLayout.BELOW, receiptText.getId());
			historyLink.setLayoutParams(params2);
			historyLink.setBackgroundDrawable(null);
			historyLink.setPadding(0, 0, 0, 0);
			historyLink.setOnClickListener(new HistoryLinkListener(this));
			layout.addView(receiptText);
			layout.addView(historyLink);
			dialog = dialogFactory.createCustomDialog(null, buttonLabels, layout, callback);
			dialog.setOnCancelListener(new SuccessCancelListener(this));
		}
		// The shared key listener is attached only to dialogs built here, not to superclass
		// dialogs.
		if (dialog != null) {
			dialog.setOnKeyListener(keyListener);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedState) {
		// The theme must be set before super.onCreate to take effect. The window background is
		// black at alpha 0xC1 (193 of 255, about 76% opaque).
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		getWindow().setBackgroundDrawable(new ColorDrawable(0xC1000000));
		super.onCreate(savedState);
		Analytics.init();
		Analytics.configure();
		Analytics.startSession(this);
		ResourceManager.loadResourcePath(this);
		ResourceManager.restoreTranslationVersion(this);
		DeviceUtils.init(this);
		processingMessages = new String[] {
				ResourceManager.getString(this, "processing2"),
				ResourceManager.getString(this, "processing3") };
		dialogFactory = new DialogFactory(this);
		try {
			handler = new Handler();
			displayString = getIntent().getStringExtra(
					EXTRA_DISPLAY_STRING);
			productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
			productType = getIntent().getIntExtra(EXTRA_PRODUCT_TYPE, 0);
			sku = getIntent().getStringExtra(EXTRA_SKU);
			creditsMultiplier = getIntent().getDoubleExtra(EXTRA_CREDITS_MULT,
					1.0);
			// On recreation the fetch flag, error code, credentials, service, price index and
			// carrier-billing wrapper come from the Bundle; a missing price index reads as 0.
			if (savedState != null) {
				fetching = savedState.getBoolean("com.obbelia.android.key.FETCHING");
				fetchingErrorCode = savedState.getInt(
						"com.obbelia.android.key.FETCHING_ERROR_CODE", 0);
				serviceId = savedState
						.getString(EXTRA_SERVICE_ID);
				appSecret = savedState.getString(EXTRA_APP_SECRET);
				Bundle bundle = savedState.getBundle("com.obbelia.android.bundle.SERVICE");
				if (bundle != null) {
					service = new ServiceDetails(this, bundle);
				}
				creditPriceIndex = savedState.getInt("com.obbelia.android.key.CREDIT_PRICE_INDEX");
				Bundle dialogBundle = savedState.getBundle("com.obbelia.android.bundle.DCB_DIALOG");
				if (dialogBundle != null) {
					dcbDialog = new DialogWrapper(dialogBundle);
				}
			}
			Analytics.track("product name", productName);
			Analytics.track("product type", Integer.toString(productType));
			Analytics.track("sku", sku);
			Analytics.track("multiplier", Double.toString(creditsMultiplier));
			bindService(new Intent(this, ObbeliaService.class),
					serviceConnection, BIND_AUTO_CREATE);
			// A RetainedState exists only across a configuration change. It restores the live
			// fetcher, re-pointing its listener here, plus the message and offers; without it, the
			// credentials come from the intent and the fetch flag is cleared.
			Object retainedState = getLastNonConfigurationInstance();
			if (retainedState != null && retainedState instanceof RetainedState) {
				RetainedState contentState = (RetainedState) retainedState;
				String fetcherState = "serviceFetcher null? " + (contentState.serviceFetcher == null);
				String messageState = "message null? " + (contentState.message == null);
				if (contentState.serviceFetcher != null) {
					serviceFetcher = contentState.serviceFetcher;
					serviceFetcher.setListener(this);
				}
				message = contentState.message;
				if (contentState.services != null && contentState.services.length != 0) {
					// Offers are stored on the service restored from the Bundle, so that service
					// must be non-null whenever retained offers exist.
					service.setOffers(contentState.services);
				}
			} else {
				fetching = false;
				serviceId = getIntent().getStringExtra(
						EXTRA_SERVICE_ID);
				appSecret = getIntent().getStringExtra(
						EXTRA_APP_SECRET);
			}
		} catch (Exception e) {
			// Any failure while reading the startup state ends the purchase through the
			// message-status path with the current message.
			DebugLog.logException(e);
			onMessageStatus(message);
		}

		// The user agent string of a throwaway WebView is stored in a static field on
		// ServiceConfig.
		ServiceConfig.userAgent = new WebView(this).getSettings().getUserAgentString();

		// The loading dialog opens only when no service was restored, so a rotation after the
		// fetch does not show it again.
		if (service == null)
			showDialog(DIALOG_FETCHING);
	}

	@Override
	protected void onDestroy() {
		try {
			// Services are detached and the session ended only when finishing. On a rotation the
			// fetcher listener is still cleared below, but onCreate re-points it after taking the
			// fetcher from RetainedState.
			if (isFinishing()) {
				detachServices();
				Analytics.endSession(this);
			}
			MessageStore messageStore = new MessageStore(this);
			messageStore.refresh();
			// If the message store still has pending messages after the refresh,
			// StatusUpdateService is started to follow them up after this activity is gone.
			if (messageStore.getPendingCount() > 0) {
				StatusUpdateService.start(this);
			}
			unbindService(serviceConnection);
			if (serviceFetcher != null) {
				serviceFetcher.setListener(null);
				if (fetching) {
					removeDialog(DIALOG_DCBSPLASH);
				}
			}
		} catch (Exception e) {
			DebugLog.logException(e);
		}
		super.onDestroy();
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The shared dialog key listener gets the first chance at every key, with a null dialog.
		if (keyListener.onKey(null, keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every show. The pay line uses the selected price, but whether VAT is included is
		// read from price 0. With VAT excluded it formats pay_vat with the price and the service
		// VAT.
		if (id == DIALOG_PAYMENT) {
			TextView priceView = (TextView) dialog
					.findViewById(DialogFactory.PRICE_TEXT);
			PriceInfo price = service.getPrice(creditPriceIndex);
			String priceString = price.getPriceText();
			if (TextUtils.isEmpty(priceString)) {
				priceString = price.getAmount() + " " + price.getCurrency();
			}
			String priceText = service.getPrice(0).isVatIncluded() ? String.format(
					ResourceManager.getString(this, "pay"), priceString) : String.format(ResourceManager.getString(
					this, "pay_vat"), priceString, service.getVat());
			priceView.setText(priceText);
			Button variantButton = (Button) dialog
					.findViewById(DialogFactory.PRICE_CHOOSER);
			// The price chooser button is made visible only for virtual-credit services; otherwise
			// its visibility is left unchanged.
			if (this.service.hasVirtualCredits()) {
				variantButton.setVisibility(View.VISIBLE);
				variantButton.setText(this.service.getPrice(creditPriceIndex)
						.getDisplayPrice());
			}
		} else if (id == DIALOG_OFFER) {
			Offer[] offers = this.service.getOffers();
			populateOffers(offers, dialog);
			this.currentDialog = dialog;
		} else if (id == DIALOG_DCBNOTIFY) {
			if (dcbDialog != null) {
				// The listeners are attached after showIn on every prepare.
				dcbDialog.showIn(this, dialog, dialogFactory);
				dcbDialog.setPositiveListener(new DcbPositiveListener(this));
				dcbDialog.setNegativeListener(new DcbNegativeListener(this));
				dcbDialog.setNeutralListener(new DcbNeutralListener(this));
			}
		} else if (id == DIALOG_DIRECTPAYMENT) {
			Widget.prepareDialog(dialog, message, this, service);
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Fills the offer dialog built under DIALOG_OFFER, looking its views up by the ids set there,
	 * then widens the dialog window to fill the parent in both directions.
	 */
	private void populateOffers(Offer[] offers, Dialog dialog) {
		RelativeLayout spacer = new RelativeLayout(this); // Spacer
		spacer.setPadding(0, // left
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources()
						.getDisplayMetrics()), // top
				0, // right
				0); // bottom

		// Hide the loading indicator once offers are available
		View loadingLayout = dialog
				.findViewById(41);
		// The loading row hides only when offers exist; with null or empty offers it stays
		// visible.
		if (offers != null && offers.length != 0) {
			loadingLayout.setVisibility(View.GONE);
		}

		ListView offerList = (ListView) dialog
				.findViewById(44);
		OfferAdapter adapter = (OfferAdapter) offerList
				.getAdapter();
		adapter.setOffers(offers);
		offerList.setOnItemClickListener(new OfferClickListener(this));
		WindowManager.LayoutParams params = dialog.getWindow()
				.getAttributes();
		params.width = LayoutParams.FILL_PARENT;
		params.height = LayoutParams.FILL_PARENT;
		dialog.getWindow().setAttributes(params);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

  /**
   * These listeners are created as field initializers, so they exist before onCreate builds any
   * dialog that uses them.
   */
  private View.OnClickListener buttonListener = new ReceiptButtonListener( this );
  private View.OnClickListener payListener = new PayButtonListener( this );

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Passes the live fetcher, the message and the service's offers, or null offers when no
		// service exists, to the next instance's onCreate.
		return new RetainedState(serviceFetcher, message, service != null ? service.getOffers() : null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("com.obbelia.android.key.FETCHING", fetching);
		outState.putInt("com.obbelia.android.key.FETCHING_ERROR_CODE", fetchingErrorCode);
		outState.putString(EXTRA_SERVICE_ID, serviceId);
		outState.putString(EXTRA_APP_SECRET, appSecret);
		// The service and price index are saved only when a service exists, so a restore before
		// the fetch finishes leaves the index at 0.
		if (service != null) {
			outState.putBundle("com.obbelia.android.bundle.SERVICE", service.toBundle());
			outState.putInt("com.obbelia.android.key.CREDIT_PRICE_INDEX", creditPriceIndex);
		}
		if (dcbDialog != null) {
			outState.putBundle("com.obbelia.android.bundle.DCB_DIALOG", dcbDialog.toBundle());
		}
	}
}
