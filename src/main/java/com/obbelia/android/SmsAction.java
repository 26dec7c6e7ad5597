package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.obbelia.android.lib.model.DialogListener;
import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.ServiceDetails;

import org.xmlpull.v1.XmlPullParser;

public final class SmsAction implements Action {
	private final String name;
	private final String shortcode;
	private final String content;

	private SmsAction(String name, String shortcode, String content) {
		this.name = name;
		this.shortcode = shortcode;
		this.content = content;
	}

	private SmsAction(Bundle bundle) {
		this(bundle.getString("com.obbelia.android.bundle.NAME"), bundle.getString("com.obbelia.android.bundle.SHORTCODE"), bundle
				.getString("com.obbelia.android.bundle.CONTENT"));
	}

	/**
	 * Rebuilds an action from a Bundle by its TYPE value, matched without regard to case. A
	 * missing or unknown TYPE throws IllegalArgumentException.
	 */
	public static Action fromBundle(Context context, ServiceDetails service, Bundle bundle) {
		final Action action;
		String actionType = bundle.getString("com.obbelia.android.bundle.TYPE");

		if ("http_request".equalsIgnoreCase(actionType)) {
			action = new HttpAction(context, bundle);
		} else if ("payment".equalsIgnoreCase(actionType)) {
			action = new PaymentAction(bundle);
		} else if ("trigger".equalsIgnoreCase(actionType)) {
			action = new TriggerAction(context, service, bundle);
		} else if ("mo".equalsIgnoreCase(actionType)) {
			action = new SmsAction(bundle);
		} else if ("ui_prompt".equalsIgnoreCase(actionType)) {
			action = new PromptAction(bundle);
		} else if ("ui_dialog".equalsIgnoreCase(actionType)) {
			action = new DialogAction(bundle);
		} else {
			throw new IllegalArgumentException("xpp contains an unknown action");
		}

		return action;
	}

	/**
	 * "trigger" is not handled here, so it throws like any unknown or missing type. Triggers are
	 * read through parseTrigger. A ui_dialog that fails to parse is logged and null is returned,
	 * so callers must allow null.
	 */
	public static Action fromXml(Context context, XmlPullParser xpp) {
		Action act = null;

		String actionType = xpp.getAttributeValue(null, "type");

		if ("http_request".equalsIgnoreCase(actionType)) {
			String url = xpp.getAttributeValue(null, "url");
			String method = xpp.getAttributeValue(null, "method");
			String name = xpp.getAttributeValue(null, "name");
			String responseType = xpp.getAttributeValue(null, "response");
			int responseId = 0;

			// Only a response of "UNKNOWN" leaves responseId at 0. "DCB_XML", any other value, or
			// a missing attribute gives 1, which makes execute parse the reply.
			if (!"DCB_XML".equalsIgnoreCase(responseType) && "UNKNOWN".equalsIgnoreCase(responseType)) {
			} else {
				responseId = 1;
			}

			act = new HttpAction(context, url, method, name, responseId);
		} else if ("payment".equalsIgnoreCase(actionType)) {
			String name = xpp.getAttributeValue(null, "name");
			String status = xpp.getAttributeValue(null, "status");

			act = new PaymentAction(name, status);
		} else if ("mo".equalsIgnoreCase(actionType)) {
			String name = xpp.getAttributeValue(null, "name");
			String shortcode = xpp.getAttributeValue(null, "shortcode");
			String content = xpp.getAttributeValue(null, "content");

			act = new SmsAction(name, shortcode, content);
		} else if ("ui_prompt".equalsIgnoreCase(actionType)) {
			final String inputTypeStr;
			final String remember;
			String name = xpp.getAttributeValue(null, "name");
			String param = xpp.getAttributeValue(null, "param");
			String pattern = xpp.getAttributeValue(null, "pattern");
			String label = xpp.getAttributeValue(null, "label");
			String errorLabel = xpp.getAttributeValue(null, "error_label");
			String displayError = xpp.getAttributeValue(null, "display_error");
			boolean boolRemember = true;

			remember = xpp.getAttributeValue(null, "remember");
			
			// A missing or empty remember keeps the default true. Any other value than "true" in
			// any case gives false, so "yes" gives false.
			if (!TextUtils.isEmpty(remember))
				boolRemember = Boolean.parseBoolean(remember);

			int inputType = 1;
			inputTypeStr = xpp.getAttributeValue(null, "input_type");
			// An input_type that is not a number is logged and the default 1 is kept.
			if (!TextUtils.isEmpty(inputTypeStr)) {
				try {
					inputType = Integer.parseInt(inputTypeStr);
				} catch (NumberFormatException e) {
					String.format("invalid inputType:%s", inputTypeStr);
				}
			}

			act = new PromptAction(name, param, pattern, label, errorLabel, displayError, boolRemember, inputType);
		} else if ("ui_dialog".equalsIgnoreCase(actionType)) {
			try {
				act = new DialogAction(xpp);
			} catch (Exception dialogActionEx) {
				DebugLog.logException(dialogActionEx);
			}
		} else {
			throw new IllegalArgumentException("xpp contains an unknown action " + actionType);
		}

		return act;
	}

	public static TriggerAction parseTrigger(XmlPullParser xpp) {
		String type = xpp.getAttributeValue(null, "type");
		String pattern = xpp.getAttributeValue(null, "pattern");

		return new TriggerAction(type, pattern);
	}

	@Override
	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.NAME", name);
		bundle.putString("com.obbelia.android.bundle.SHORTCODE", shortcode);
		bundle.putString("com.obbelia.android.bundle.CONTENT", content);
		bundle.putString("com.obbelia.android.bundle.TYPE", "mo");

		return bundle;
	}

	@Override
	public final void addParam(Param param) {
	}

	@Override
	public final void execute(final ServiceDetails service, BillingMessage message, DialogListener actionHandler) {
		String.format("Sending message to number: %s with content: %s", shortcode, content);
		StringUtils.sendSms(shortcode, content, null);
	}

	@Override
	public final String getName() {
		return name;
	}
}
