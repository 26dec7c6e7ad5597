/*
 * Keeps the reply texts to watch for each pending message as one JSON array in preferences. A
 * receiver reads the parallel text arrays, then calls a handle method with the text it matched.
 * Success and stop texts settle every filter that holds that text: they update the stored message
 * and drop the filter. An extra text only records the reply body. All changes stay in memory until
 * save() writes the whole list back, so callers must save after handling.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.obbelia.android.DatabaseManager;
import com.obbelia.android.EditorCompat;
import com.obbelia.android.Obbelia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts that the operator's reply SMS to a sent payment SMS is matched against, one filter per
 * pending message: a success text bills the message, a stop text fails it, an extra text keeps the
 * reply. Kept in the preferences "com.obbelia.android.FILTERS" until the message is settled.
 */
public class SmsFilterConfig {
	private final Context context;
	/**
	 * Kept in stored order; the texts getters index their arrays by this order, so entry i of
	 * every array belongs to the same filter.
	 */
	private final List<JSONObject> filters = new ArrayList<JSONObject>();

	public SmsFilterConfig(Context context) {
		this.context = context;
		try {
			JSONArray a = new JSONArray(prefs().getString("filters", "[]"));
			for (int i = 0; i < a.length(); i++)
				filters.add(a.getJSONObject(i));
		} catch (JSONException e) {
			// A corrupt stored string starts with no filters at all, rather than with the part
			// read before the error.
			filters.clear();
		}
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("com.obbelia.android.FILTERS", 0);
	}

	/** Watches the replies to a sent message. */
	public void addFilter(long messageId, String success, String altSuccess, String stop, String altStop, String extra) {
		JSONObject f = new JSONObject();
		try {
			// A null text leaves its key out, since org.json removes the mapping, so its getter
			// reports null for this filter.
			f.put("message", messageId).put("success", success).put("alt_success", altSuccess).put("stop", stop)
					.put("alt_stop", altStop).put("extra", extra);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		filters.add(f);
	}

	public int getCount() {
		return filters.size();
	}

	private String[] texts(String name) {
		String[] r = new String[filters.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = filters.get(i).optString(name, null);
		return r;
	}

	public String[] getSuccessTexts() { return texts("success"); }
	public String[] getAlternateSuccessTexts() { return texts("alt_success"); }
	public String[] getStopTexts() { return texts("stop"); }
	public String[] getAlternateStopTexts() { return texts("alt_stop"); }
	public String[] getExtraTexts() { return texts("extra"); }

	public void handleSuccessText(String text) {
		settle("success", text, Obbelia.MESSAGE_STATUS_BILLED);
	}

	public void handleStopText(String text) {
		settle("stop", text, Obbelia.MESSAGE_STATUS_FAILED);
	}

	/** Keeps the reply's body with each filter whose extra text it holds. */
	public void handleExtraText(String text, String body) {
		for (JSONObject f : filters)
			if (text.equals(f.optString("extra", null)))
				try {
					f.put("extra_body", body);
				} catch (JSONException e) {
					throw new IllegalArgumentException(e);
				}
	}

	/** Sets the status of the messages whose filter has the text, tells the app, drops the filters. */
	private void settle(String name, String text, int status) {
		DatabaseManager dm = DatabaseManager.getInstance(context);
		SQLiteDatabase db = dm.getDatabase();
		try {
			// Walks backwards so that remove(i) shifts only entries already visited: with [A, B,
			// C] where A and C match, i=2 drops C, then i=0 drops A, and B is still checked at
			// i=1.
			for (int i = filters.size() - 1; i >= 0; i--) {
				JSONObject f = filters.get(i);
				// Filters with no text under this name yield null, which never equals the reply
				// text.
				if (!text.equals(f.optString(name, null)))
					continue;
				filters.remove(i);
				BillingMessage m = BillingMessage.findById(db, f.optLong("message", -1));
				if (m != null) {
					m.setStatus(status);
					m.save(db);
					m.publish(context);
				}
			}
		} finally {
			dm.close();
		}
	}

	public void save() {
		JSONArray a = new JSONArray();
		for (JSONObject f : filters)
			a.put(f);
		EditorCompat.applyEditor(prefs().edit().putString("filters", a.toString()));
	}
}
