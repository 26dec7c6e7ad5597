/*
 * Immutable pair: DialogBuilder shows the label and getValues returns the value when chosen.
 */
package com.obbelia.android;

/**
 * One choice of a server dialog's radio group or select.
 */
public final class DialogOption {
	final String label;
	final String value;

	public DialogOption(String label, String value) {
		this.label = label;
		this.value = value;
	}
}
