/*
 * Builds dialogs in code, without layout files: createCustomDialog lays a content view above a row
 * of equal-width buttons, and the other creators feed it text, an ok-only alert or the payment
 * layout. One listener serves all buttons of a dialog and tells them apart by view id, which
 * follows the label slot, not the shown position. Features set with setFeature change the button
 * order, the payment footer and the alternative payment button.
 */
package com.obbelia.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the library's dialogs: a content area over a row of up to three buttons. The buttons of
 * label slots 0, 1, 2 get the ids BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE, which the one
 * click listener of a dialog tells apart. The payment dialog also holds the price text (id 8) and
 * the price chooser button (id 7).
 */
public final class DialogFactory {
	public static final int BUTTON_POSITIVE = 1;
	public static final int BUTTON_NEUTRAL = 2;
	public static final int BUTTON_NEGATIVE = 3;
	public static final int PRICE_TEXT = 8;
	public static final int PRICE_CHOOSER = 7;

	private final Activity activity;
	/**
	 * Feature name to value; only the exact value "true" turns on button reversal, and absent keys
	 * give the defaults.
	 */
	private final Map<String, String> features = new HashMap<String, String>();

	public DialogFactory(Activity activity) {
		this.activity = activity;
	}

	public void setFeature(String name, String value) {
		features.put(name, value);
	}

	/**
	 * 10 dp converted to pixels, used as padding for text views and the dialog root.
	 */
	private int pad() {
		return ResourceManager.dpToPx(activity, 10);
	}

	private TextView text(String html) {
		TextView t = new TextView(activity);
		t.setText(html == null ? "" : Html.fromHtml(html));
		t.setPadding(pad(), pad(), pad(), pad());
		return t;
	}

	public Dialog createCustomDialog(String title, String[] labels, View content, View.OnClickListener listener) {
		Dialog dialog = new Dialog(activity);
		// A null title removes the title bar; requestWindowFeature has to run before
		// setContentView, which comes last here.
		if (title == null)
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			dialog.setTitle(title);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad(), pad(), pad(), pad());
		root.addView(content);
		LinearLayout buttons = new LinearLayout(activity);
		boolean reverse = "true".equals(features.get("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER"));
		for (int i = 0; i < labels.length; i++) {
			// Reversal changes only the order buttons are added: labels {A, null, C} give C then
			// A, but C keeps id 3 and A id 1, and null slots get no button.
			int slot = reverse ? labels.length - 1 - i : i;
			if (labels[slot] == null)
				continue;
			Button b = new Button(activity);
			b.setId(slot + 1);
			b.setText(labels[slot]);
			b.setOnClickListener(listener);
			// Width 0 with weight 1 makes the present buttons share the row equally.
			buttons.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		root.addView(buttons);
		dialog.setContentView(root);
		return dialog;
	}

	public Dialog createButtonDialog(String text, String[] labels, View.OnClickListener listener) {
		return createCustomDialog(null, labels, text(text), listener);
	}

	public Dialog createAlertDialog(String text, View.OnClickListener listener) {
		// Only slot 0 is set, so the ok button has id BUTTON_POSITIVE.
		return createButtonDialog(text, new String[] { ResourceManager.getString(activity, "ok"), null, null }, listener);
	}

	public Dialog createProgressDialog(String text) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(text);
		dialog.setIndeterminate(true);
		return dialog;
	}

	public TextView createEmptyView() {
		return text(null);
	}

	/**
	 * The product (icon and display string), its price (id 8), the price chooser (id 7, shown for
	 * virtual credits), an optional footer text, and the buttons pay, alternative payment (when its
	 * text is set) and cancel.
	 */
	public Dialog createPaymentDialog(String displayString, Drawable icon, View.OnClickListener listener) {
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		LinearLayout product = new LinearLayout(activity);
		ImageView image = new ImageView(activity);
		image.setImageDrawable(icon);
		product.addView(image);
		product.addView(text(displayString));
		content.addView(product);
		TextView price = text(null);
		price.setId(PRICE_TEXT);
		content.addView(price);
		Button chooser = new Button(activity);
		chooser.setId(PRICE_CHOOSER);
		// Hidden until the caller shows it; it shares the buttons' listener, which sees id
		// PRICE_CHOOSER.
		chooser.setVisibility(View.GONE);
		chooser.setOnClickListener(listener);
		content.addView(chooser);
		String footer = features.get("DialogFactory.FEATURE_FOOTER_TEXT");
		if (!TextUtils.isEmpty(footer))
			content.addView(text(footer));
		String alt = features.get("DialogFactory.FEATURE_ALT_BUTTON_TEXT");
		// An empty or missing alternative text leaves slot 1 null, so only pay (BUTTON_POSITIVE)
		// and cancel (BUTTON_NEGATIVE) appear.
		return createCustomDialog(null, new String[] { ResourceManager.getString(activity, "ok"), TextUtils.isEmpty(alt) ? null : alt,
				ResourceManager.getString(activity, "cancel") }, content, listener);
	}
}
