package com.obbelia.android;

import android.os.Bundle;
import android.text.InputType;

import com.obbelia.android.lib.model.DialogListener;
import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.ServiceDetails;

/**
 * Asks the user for a single value through a one-input dialog. The value is stored under param and
 * checked against pattern.
 */
public final class PromptAction implements Action {
	private final String name;
	private final String param;
	private final String pattern;
	private final String label;
	private final String errorLabel;
	private final String displayError;
	private final boolean remember;
	private final int inputType;

	/**
	 * toBundle always writes every key. For a Bundle without them, REMEMBER reads as false and
	 * INPUTTYPE as 0, which gives plain text.
	 */
	public PromptAction(Bundle bundle) {
		this(bundle.getString("com.obbelia.android.bundle.NAME"), bundle.getString("com.obbelia.android.bundle.PARAM"), bundle
				.getString("com.obbelia.android.bundle.PATTERN"), bundle.getString("com.obbelia.android.bundle.LABEL"), bundle
				.getString("com.obbelia.android.bundle.ERRORLABEL"), bundle.getString("com.obbelia.android.bundle.DISPLAYERROR"), bundle
				.getBoolean("com.obbelia.android.bundle.REMEMBER"), bundle.getInt("com.obbelia.android.bundle.INPUTTYPE"));
	}

	public PromptAction(String name, String param, String pattern, String label, String errorLabel, String displayError, boolean remember,
			int inputType) {
		this.name = name;
		this.param = param;
		this.pattern = pattern;
		this.label = label;
		this.errorLabel = errorLabel;
		this.displayError = displayError;
		this.remember = remember;
		this.inputType = inputType;
	}

	@Override
	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.NAME", name);
		bundle.putString("com.obbelia.android.bundle.PARAM", param);
		bundle.putString("com.obbelia.android.bundle.PATTERN", pattern);
		bundle.putString("com.obbelia.android.bundle.LABEL", label);
		bundle.putString("com.obbelia.android.bundle.ERRORLABEL", errorLabel);
		bundle.putString("com.obbelia.android.bundle.DISPLAYERROR", displayError);
		bundle.putBoolean("com.obbelia.android.bundle.REMEMBER", remember);
		bundle.putInt("com.obbelia.android.bundle.INPUTTYPE", inputType);
		bundle.putString("com.obbelia.android.bundle.TYPE", "ui_prompt");
		return bundle;
	}

	@Override
	public final void addParam(Param param) {
	}

	@Override
	public final void execute(ServiceDetails service, BillingMessage message, DialogListener actionHandler) {
		DialogBuilder builder = new DialogBuilder();

		int input_type;
		// Maps the numeric codes from XML or Bundle to Android InputType flags. For example, 4
		// gives text with the email variation. Any code that is not listed, such as 0 or 8, falls
		// back to plain text.
		switch (inputType) {
		case 1:
			input_type = InputType.TYPE_CLASS_TEXT;
			break;
		case 2:
			input_type = InputType.TYPE_CLASS_NUMBER;
			break;
		case 3:
			input_type = InputType.TYPE_CLASS_PHONE;
			break;
		case 4:
			input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		case 5:
			input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			break;
		case 6:
			input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
			break;
		case 7:
			input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			break;
		case 14:
			input_type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			break;
		default:
			input_type = InputType.TYPE_CLASS_TEXT;
			break;
		}

		// The input starts empty, and crypt is always false for prompts, unlike dialog inputs
		// where it defaults to true.
		builder.addInput(label, param, "", pattern, errorLabel, input_type, remember, false);
		DialogWrapper wrapper = builder.build();

		String.format("DcbUIAction act start, %s", toString());
		// With no handler, the dialog is built but never shown.
		if (actionHandler != null)
			actionHandler.showDialog(wrapper);
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final String toString() {
		return (new StringBuilder()).append(name).append(" - ").append("param:").append(param).append("; ").append("label:").append(label)
				.append("; ").append("pattern:").append(pattern).append("; ").append("errorlabel:").append(errorLabel).append("; ")
				.append("displayError:").append(displayError).append("; ").append("remember:").append(remember).append("; ")
				.append("inputType:").append(inputType).toString();
	}
}
