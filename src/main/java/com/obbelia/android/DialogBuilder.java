/*
 * Records each setter call as a key in one Bundle and each field as its own Bundle in a list;
 * build stores that list under "fields" and wraps the Bundle in a DialogWrapper, which reads the
 * same keys. Fields keep the order they were added in, which is the order they are shown and
 * checked.
 */
package com.obbelia.android;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Collects what a server dialog shows (text, web view, fields, buttons) into a DialogWrapper.
 */
public final class DialogBuilder {
	private final Bundle data = new Bundle();
	/**
	 * One Bundle per field, in display order; build puts this same list into data.
	 */
	private final ArrayList<Bundle> fields = new ArrayList<Bundle>();

	public void setText(String text) {
		data.putString("text", text);
	}

	public void setWebView(String html) {
		data.putString("webview", html);
	}

	public void setAcceptButton(String label) {
		data.putString("accept", label);
	}

	public void setCancelButton(String label) {
		data.putString("cancel", label);
	}

	public void showIcon() {
		data.putBoolean("icon", true);
	}

	/**
	 * Stores the keys every field kind shares and appends the field to the list; callers add their
	 * kind's own keys to the returned Bundle.
	 */
	private Bundle field(String kind, String label, String param, String errorLabel, boolean remember) {
		Bundle f = new Bundle();
		f.putString("kind", kind);
		f.putString("label", label);
		f.putString("param", param);
		f.putString("error", errorLabel);
		f.putBoolean("remember", remember);
		fields.add(f);
		return f;
	}

	public void addInput(String label, String param, String value, String pattern, String errorLabel, int inputType, boolean remember,
			boolean crypt) {
		Bundle f = field("input", label, param, errorLabel, remember);
		f.putString("value", value);
		f.putString("pattern", pattern);
		f.putInt("input_type", inputType);
		// crypt keeps the entered value out of the remembered values even when remember is set.
		f.putBoolean("crypt", crypt);
	}

	/** expected: 0 any, 1 must be checked, 2 must be unchecked. */
	public void addCheckbox(String label, String param, boolean checked, int expected, String errorLabel, boolean remember) {
		Bundle f = field("checkbox", label, param, errorLabel, remember);
		f.putBoolean("checked", checked);
		f.putInt("expected", expected);
	}

	public void addRadioGroup(String param, DialogOption[] options, int selected, int expected, String errorLabel, boolean remember) {
		addChoice("radiogroup", param, options, selected, expected, errorLabel, remember);
	}

	public void addSelect(String param, DialogOption[] options, int selected, int expected, String errorLabel, boolean remember) {
		addChoice("select", param, options, selected, expected, errorLabel, remember);
	}

	/** expected: the index that must be chosen, -1 any. */
	private void addChoice(String kind, String param, DialogOption[] options, int selected, int expected, String errorLabel,
			boolean remember) {
		Bundle f = field(kind, null, param, errorLabel, remember);
		// Options are split into parallel arrays: labels are shown, and values[i] is what
		// getValues returns for option i, so options (Red, r) and (Blue, b) with Blue chosen give
		// "b".
		String[] labels = new String[options.length];
		String[] values = new String[options.length];
		for (int i = 0; i < options.length; i++) {
			labels[i] = options[i].label;
			values[i] = options[i].value;
		}
		f.putStringArray("labels", labels);
		f.putStringArray("values", values);
		f.putInt("selected", selected);
		f.putInt("expected", expected);
	}

	public DialogWrapper build() {
		// Every build wraps this builder's same Bundle, so a later setter call also changes
		// wrappers already built.
		data.putParcelableArrayList("fields", fields);
		return new DialogWrapper(data);
	}
}
