package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;

import com.obbelia.android.lib.model.DialogListener;
import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.ServiceDetails;

import java.util.ArrayList;

/**
 * Holds a type and a pattern plus a list of reaction actions. The reactions are run through their
 * own execute, because this one always throws.
 */
public final class TriggerAction implements Action {
	private String type;
	private ArrayList reactions;
	private String pattern;

	public TriggerAction(Context context, ServiceDetails service, Bundle bundle) {
		this(bundle.getString("com.obbelia.android.bundle.TRIGGER_TYPE"), bundle.getString("com.obbelia.android.bundle.TRIGGER_PATTERN"));
		int reactionCount = bundle.getInt("com.obbelia.android.bundle.TRIGGER_REACTION_COUNT");

		for (int i = 0; i < reactionCount; i++) {
			// Reactions are stored as TRIGGER_REACTION0 to TRIGGER_REACTIONn-1, with n under
			// TRIGGER_REACTION_COUNT. A missing entry is skipped, so fewer reactions can come back
			// than the count says.
			Bundle reactionBundle = bundle.getBundle("com.obbelia.android.bundle.TRIGGER_REACTION" + i);
			if (reactionBundle != null)
				reactions.add(SmsAction.fromBundle(context, service, reactionBundle));
		}
	}

	public TriggerAction(String type, String pattern) {
		reactions = new ArrayList();
		this.type = type;
		this.pattern = pattern;
	}

	@Override
	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.TYPE", "trigger");
		bundle.putString("com.obbelia.android.bundle.TRIGGER_TYPE", type);
		bundle.putString("com.obbelia.android.bundle.TRIGGER_PATTERN", pattern);
		bundle.putInt("com.obbelia.android.bundle.TRIGGER_REACTION_COUNT", reactions.size());
		for (int i = 0; i < reactions.size(); i++)
			bundle.putBundle("com.obbelia.android.bundle.TRIGGER_REACTION" + i, ((Action) reactions.get(i)).toBundle());

		return bundle;
	}

	public final Action getReaction(int index) {
		return (Action) reactions.get(index);
	}

	public final void addReaction(Action action) {
		String.format("Added reaction: %s.", action.getName());
		reactions.add(action);
	}

	@Override
	public final void addParam(Param param) {
		// Names are matched without regard to case, and params other than type and pattern are
		// ignored.
		if (param.getName().equalsIgnoreCase("type"))
			type = param.getValue();
		else if (param.getName().equalsIgnoreCase("pattern"))
			pattern = param.getValue();
	}

	@Override
	public final void execute(ServiceDetails service, BillingMessage message, DialogListener actionHandler) {
		throw new RuntimeException();
	}

	@Override
	public final String getName() {
		return type;
	}

	public final int getReactionCount() {
		return reactions.size();
	}

	public final String getType() {
		return type;
	}

	public final String getPattern() {
		return pattern;
	}
}
