/*
 * Adapter whose items are the price strings, with each position as its id; every row is a
 * CheckedTextView showing the currency entry next to its price.
 */
package com.obbelia.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/** The price chooser's rows: what each price buys, and the price. */
final class CurrencySpinnerAdapter extends BaseAdapter {
	private final Context context;
	private final String[] prices;
	private final String[] currencies;

	CurrencySpinnerAdapter(Context context, String[] prices, String[] currencies) {
		this.context = context;
		this.prices = prices;
		this.currencies = currencies;
	}

	public int getCount() {
		return prices.length;
	}

	public Object getItem(int position) {
		return prices[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses only a CheckedTextView; currencies must be at least as long as prices, and "100
		// coins" with "0.99" shows "100 coins - 0.99".
		CheckedTextView t = convertView instanceof CheckedTextView ? (CheckedTextView) convertView : new CheckedTextView(context);
		t.setPadding(10, 10, 10, 10);
		t.setText(currencies[position] + " - " + prices[position]);
		return t;
	}
}
