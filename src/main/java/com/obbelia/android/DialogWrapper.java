/*
 * Turns the Bundle a DialogBuilder filled into a live dialog and reads the answers back.
 * createDialog builds one view per field in field order and routes button clicks to the listeners
 * set beforehand; getValues then walks fields and views side by side, checks each rule and
 * collects values by param. getValues must follow createDialog, since before it the view list is
 * empty. Remembered inputs live in shared preferences under "dcb_" plus the param.
 */
package com.obbelia.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dialog an action asks the user to answer: text or web page, the fields whose values go back to
 * the payment under their param names, accept and cancel buttons. Field values marked remember
 * (and not crypt) are kept for the next time.
 */
public final class DialogWrapper {
	/**
	 * All dialog content as Bundle keys, so toBundle can hand it out and another wrapper can build
	 * the same dialog from it.
	 */
	private final Bundle data;
	/**
	 * views.get(i) is the view of fields().get(i); createDialog refills it.
	 */
	private final List<View> views = new ArrayList<View>();
	private View.OnClickListener positive, negative, neutral;
	/**
	 * The activity of the last createDialog or showIn; error Toasts and remembered values need it,
	 * and getValues skips both while it is null.
	 */
	private Activity activity;

	public DialogWrapper(Bundle data) {
		// A null Bundle gives an empty dialog rather than a NullPointerException later.
		this.data = data != null ? data : new Bundle();
	}

	public Bundle toBundle() {
		return data;
	}

	public void setLogo(int resId) {
		data.putInt("logo", resId);
	}

	public void setMessage(String html) {
		data.putString("message", html);
	}

	public String getMessage() {
		return data.getString("message");
	}

	public void setPositiveListener(View.OnClickListener l) {
		positive = l;
	}

	public void setNegativeListener(View.OnClickListener l) {
		negative = l;
	}

	public void setNeutralListener(View.OnClickListener l) {
		neutral = l;
	}

	private ArrayList<Bundle> fields() {
		ArrayList<Bundle> f = data.<Bundle>getParcelableArrayList("fields");
		return f != null ? f : new ArrayList<Bundle>();
	}

	private SharedPreferences prefs(Activity a) {
		return a.getSharedPreferences("com.obbelia.android.PREFS", 0);
	}

	public Dialog createDialog(Activity activity, DialogFactory factory) {
		this.activity = activity;
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		// A logo resource wins over the icon flag, which uses the drawable named cart.
		if (data.containsKey("logo") || data.getBoolean("icon")) {
			ImageView logo = new ImageView(activity);
			if (data.containsKey("logo"))
				logo.setImageResource(data.getInt("logo"));
			else
				logo.setImageDrawable(ResourceManager.getDrawable(activity, "cart"));
			content.addView(logo);
		}
		addText(content, data.getString("message"));
		addText(content, data.getString("text"));
		if (data.getString("webview") != null) {
			WebView web = new WebView(activity);
			web.loadDataWithBaseURL("", data.getString("webview"), "text/html", "UTF-8", "");
			content.addView(web);
		}
		views.clear();
		for (Bundle f : fields()) {
			String kind = f.getString("kind");
			addText(content, f.getString("label"));
			View v;
			if ("input".equals(kind)) {
				EditText edit = new EditText(activity);
				edit.setInputType(f.getInt("input_type"));
				String value = f.getString("value");
				if (TextUtils.isEmpty(value))
					value = prefs(activity).getString("dcb_" + f.getString("param"), "");
				edit.setText(value);
				v = edit;
			} else if ("checkbox".equals(kind)) {
				CheckBox box = new CheckBox(activity);
				box.setChecked(f.getBoolean("checked"));
				v = box;
			} else if ("radiogroup".equals(kind)) {
				RadioGroup group = new RadioGroup(activity);
				String[] labels = f.getStringArray("labels");
				for (int i = 0; i < labels.length; i++) {
					RadioButton b = new RadioButton(activity);
					b.setId(1000 + i);
					b.setText(labels[i]);
					group.addView(b);
				}
				if (labels.length > 0)
					group.check(1000 + Math.min(Math.max(0, f.getInt("selected")), labels.length - 1));
				v = group;
			} else {
				Spinner spinner = new Spinner(activity);
				spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, f.getStringArray("labels")));
				spinner.setSelection(f.getInt("selected"));
				v = spinner;
			}
			views.add(v);
			content.addView(v);
		}
		String accept = data.getString("accept");
		String cancel = data.getString("cancel");
		String[] labels = new String[] { accept != null ? accept : ResourceManager.getString(activity, "ok"), null,
				cancel != null ? cancel : ResourceManager.getString(activity, "cancel") };
		return factory.createCustomDialog(null, labels, content, new View.OnClickListener() {
			public void onClick(View v) {
				// Ids come from the label slots: BUTTON_POSITIVE calls positive, BUTTON_NEGATIVE
				// negative, any other id neutral; an unset listener makes the click do nothing.
				View.OnClickListener l = v.getId() == DialogFactory.BUTTON_POSITIVE ? positive
						: v.getId() == DialogFactory.BUTTON_NEGATIVE ? negative : neutral;
				if (l != null)
					l.onClick(v);
			}
		});
	}

	private static void addText(LinearLayout content, String html) {
		if (TextUtils.isEmpty(html))
			return;
		TextView t = new TextView(content.getContext());
		t.setText(Html.fromHtml(html));
		content.addView(t);
	}

	/** Binds the wrapper to the dialog built for it (again, after a restart). */
	public void showIn(Activity activity, Dialog dialog, DialogFactory factory) {
		// Only the activity is replaced; views stay those of the last createDialog.
		this.activity = activity;
	}

	/**
	 * The values entered, by param; null when one breaks its rule (pattern, expected choice), whose
	 * error label is then shown.
	 */
	public Map<String, String> getValues() {
		Map<String, String> values = new HashMap<String, String>();
		ArrayList<Bundle> fields = fields();
		// Stops at the shorter list, so with no views built the result is an empty map.
		for (int i = 0; i < fields.size() && i < views.size(); i++) {
			Bundle f = fields.get(i);
			View v = views.get(i);
			String value;
			boolean ok = true;
			if (v instanceof EditText) {
				value = ((EditText) v).getText().toString();
				String pattern = f.getString("pattern");
				// String.matches needs the whole text to match: pattern [0-9]{4} accepts 1234 but
				// not 12345, and an empty pattern accepts anything.
				ok = TextUtils.isEmpty(pattern) || value.matches(pattern);
			} else if (v instanceof CheckBox) {
				boolean checked = ((CheckBox) v).isChecked();
				value = Boolean.toString(checked);
				int expected = f.getInt("expected");
				// expected 0 accepts either state, 1 needs checked, and 2 (or any other value)
				// needs unchecked.
				ok = expected == 0 || (expected == 1) == checked;
			} else {
				// A radio group with nothing checked gives id -1, so index -1001 and a null value;
				// expected defaults to -1, meaning any, when the key is missing.
				int index = v instanceof RadioGroup ? ((RadioGroup) v).getCheckedRadioButtonId() - 1000
						: ((Spinner) v).getSelectedItemPosition();
				String[] options = f.getStringArray("values");
				value = index >= 0 && index < options.length ? options[index] : null;
				int expected = f.getInt("expected", -1);
				ok = expected < 0 || expected == index;
			}
			if (!ok) {
				String error = f.getString("error");
				if (activity != null && error != null)
					Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
				// Values remembered for earlier fields in this call stay saved even though null is
				// returned.
				return null;
			}
			String param = f.getString("param");
			values.put(param, value);
			// Only EditText values are remembered, and only with remember set and crypt not.
			if (f.getBoolean("remember") && !f.getBoolean("crypt") && activity != null && v instanceof EditText)
				EditorCompat.applyEditor(prefs(activity).edit().putString("dcb_" + param, value));
		}
		return values;
	}
}
