package com.obbelia.android.lib.model;

import com.obbelia.android.DialogWrapper;

/** Shows a server-described dialog for an action and waits for its answer. */
public interface DialogListener {
	void showDialog(DialogWrapper dialog);
}
