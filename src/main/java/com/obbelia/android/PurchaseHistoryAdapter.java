/*
 * List adapter over a fixed list of saved messages; each row is a two-line TextView, and a
 * recycled view is reused when it is a TextView.
 */
package com.obbelia.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obbelia.android.lib.model.BillingMessage;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/** The purchase history's rows: product, price, date and status of each saved message. */
final class PurchaseHistoryAdapter extends BaseAdapter {
	/**
	 * Labels indexed by status value, 0 to 4.
	 */
	private static final String[] STATUS = { "not sent", "pending", "billed", "failed", "alternative" };
	private final Context context;
	private final List<BillingMessage> messages;

	PurchaseHistoryAdapter(Context context, List<BillingMessage> messages) {
		this.context = context;
		this.messages = messages;
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		return messages.get(position);
	}

	/**
	 * The row id is the message's id.
	 */
	public long getItemId(int position) {
		return messages.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Padding and text are set on every call, so a reused view keeps nothing from its earlier
		// row.
		TextView t = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		BillingMessage m = messages.get(position);
		int s = m.getStatus();
		t.setPadding(10, 10, 10, 10);
		// The stored millisecond timestamp is shown in the device locale's default date-time
		// format. A status outside 0 to 4, such as -1 or 5, gets an empty label instead of
		// throwing.
		t.setText(m.getProductName() + " - " + m.getAmount() + " " + m.getCurrency() + "\n"
				+ DateFormat.getDateTimeInstance().format(new Date(m.getTimestamp())) + " - " + (s >= 0 && s < STATUS.length ? STATUS[s] : ""));
		return t;
	}
}
