/*
 * A holder the offers parser fills while reading: the error text, if any, and the triggers in the
 * order added. getTriggers returns the live list.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.TriggerAction;

import java.util.ArrayList;
import java.util.List;

/** What an offers_response holds besides the offers: its error text and event triggers. */
public class OffersResponse {
	private String error;
	private final List<TriggerAction> triggers = new ArrayList<TriggerAction>();

	public void setError(String error) { this.error = error; }
	public String getError() { return error; }
	public void addTrigger(TriggerAction trigger) { triggers.add(trigger); }
	public List<TriggerAction> getTriggers() { return triggers; }
}
