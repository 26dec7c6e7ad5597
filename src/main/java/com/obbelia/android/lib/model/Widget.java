/*
 * Provides the direct-payment path as static helpers. createService builds the service
 * description; createDialog shows the display text with OK and Cancel buttons; prepareDialog adds
 * the service title before the dialog is shown. OK reports completion to the activity, and Cancel
 * calls cancelPurchase with true.
 */
package com.obbelia.android.lib.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.ResourceManager;

/**
 * Direct payment (service type 3), also the fallback when the service cannot be fetched while
 * online, if enabled: the user is sent to pay another way, which the activity reports as
 * "use alternative method" (completePurchase), or cancels.
 */
public class Widget {
	/** Off: a failed fetch fails the purchase. */
	public static boolean enabled = false;

	public static ServiceDetails createService(String serviceId, String appSecret) {
		Bundle data = new Bundle();
		data.putString("id", serviceId);
		data.putString("secret", appSecret);
		// Type "3" selects direct payment; the id and secret go under the keys the ServiceDetails
		// is built from.
		data.putString("type", "3");
		return new ServiceDetails(data);
	}

	public static Dialog createDialog(final ObbeliaActivity activity, BillingMessage message, String appSecret, String sku,
			String displayString, double multiplier, int fetchErrorCode) {
		return new AlertDialog.Builder(activity).setMessage(displayString)
				.setPositiveButton(ResourceManager.getString(activity, "ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Completes through the activity, which reports the purchase as done by
						// another method.
						activity.completePurchase();
					}
				}).setNegativeButton(ResourceManager.getString(activity, "cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.cancelPurchase(true);
					}
				}).create();
	}

	public static void prepareDialog(Dialog dialog, BillingMessage message, ObbeliaActivity activity, ServiceDetails service) {
		String title = service.getTitle();
		// A null title leaves whatever title the dialog already has.
		if (title != null)
			dialog.setTitle(title);
	}
}
