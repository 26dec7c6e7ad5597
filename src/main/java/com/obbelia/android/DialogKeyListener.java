/*
 * Returns true, consuming the event, only for KEYCODE_SEARCH; other keys return false and get the
 * default handling.
 */
package com.obbelia.android;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** The search key does nothing on the payment screen and its dialogs (dialog may be null). */
final class DialogKeyListener implements DialogInterface.OnKeyListener {
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_SEARCH;
	}
}
