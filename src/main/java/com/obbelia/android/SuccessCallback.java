/*
 * A click listener that ends the activity it holds, whichever view was clicked and whatever its
 * id.
 */
package com.obbelia.android;

import android.view.View;

/** Ok on the success notice closes the screen with its result. */
final class SuccessCallback implements View.OnClickListener {
	private final ObbeliaActivity activity;

	SuccessCallback(ObbeliaActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.finish();
	}
}
