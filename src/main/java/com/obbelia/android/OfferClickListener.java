/*
 * Ignores rows that are not offers and clicks made while no service is bound. Otherwise it opens
 * the offer's download link when there is one and always starts the purchase for the activity's
 * product.
 */
package com.obbelia.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.obbelia.android.lib.model.Offer;

/** A picked offer: its download opens, and its purchase is sent (GetJar). */
final class OfferClickListener implements AdapterView.OnItemClickListener {
	private final ObbeliaActivity activity;

	OfferClickListener(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (!(item instanceof Offer) || activity.obbeliaService == null)
			return;
		Offer offer = (Offer) item;
		// If no app can open the link, the error is only logged and the purchase below still
		// starts.
		if (offer.getDownloadUrl() != null)
			try {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(offer.getDownloadUrl())));
			} catch (ActivityNotFoundException e) {
				DebugLog.logException(e);
			}
		activity.obbeliaService.startPurchase(offer, activity.productName);
	}
}
