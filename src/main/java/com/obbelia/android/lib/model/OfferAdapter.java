/*
 * setOffers swaps in the array and refreshes the list, treating null as no offers. Every row is a
 * plain TextView built in code.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The offers dialog's list: a title row, then one row per offer with what installing it earns.
 */
public class OfferAdapter extends BaseAdapter {
	private final Context context;
	private final String serviceTitle;
	private final String title;
	private Offer[] offers = new Offer[0];

	public OfferAdapter(Context context, String serviceTitle, String title) {
		this.context = context;
		this.serviceTitle = serviceTitle;
		this.title = title;
	}

	public void setOffers(Offer[] offers) {
		this.offers = offers != null ? offers : new Offer[0];
		notifyDataSetChanged();
	}

	public int getCount() {
		// One extra row for the title: three offers give four rows, and position 2 shows
		// offers[1].
		return offers.length + 1;
	}

	public Object getItem(int position) {
		return position == 0 ? title : offers[position - 1];
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// The title row cannot be selected or clicked.
		return position > 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a TextView the list hands back, or else makes a new one; padding and text are set
		// again each time.
		TextView t = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		t.setPadding(10, 10, 10, 10);
		if (position == 0) {
			t.setText(title);
		} else {
			Offer o = offers[position - 1];
			// Three lines: name, description, then "+", the credits and the service title, e.g.
			// "+50 Gold". A null title leaves just the number.
			t.setText(o.getName() + "\n" + o.getDescription() + "\n+" + o.getPrice() + " " + (serviceTitle != null ? serviceTitle : ""));
		}
		return t;
	}
}
