/*
 * fetch starts a thread that runs load and posts the outcome to the main looper. load checks the
 * device, requests the signed service URI and hands the reply to parse, which builds the
 * ServiceDetails and reads each action through readAction. setSku must come before fetch for the
 * sku to be sent; the listener is read only when the result arrives.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obbelia.android.Action;
import com.obbelia.android.ActionException;
import com.obbelia.android.BaseAction;
import com.obbelia.android.DeviceUtils;
import com.obbelia.android.DialogAction;
import com.obbelia.android.OperatorInfo;
import com.obbelia.android.Param;
import com.obbelia.android.SmsAction;
import com.obbelia.android.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fetches, on its own thread, the service to pay with for the SIM's operator and hands it to the
 * listener on the main thread. The server answers
 * <pre>
 * &lt;service type= billing= name= title= currency= virtual_credits= restore= server_url= sms_success= sms_stop= ...>
 *   &lt;text name="terms">..&lt;/text>  (any text ServiceDetails reads, by its name)
 *   &lt;price amount= currency= text= code= shortcode= credit_amount= credit_name= vat_included= sku=/>
 *   &lt;action type=..>&lt;params>&lt;param name= value= required=/>&lt;/params>&lt;/action>  (carrier billing)
 * &lt;/service>
 * </pre>
 * or &lt;error code="n">text&lt;/error>. Device states fail first: no SIM -71, airplane mode -72,
 * offline -73, unknown operator -7.
 */
public class ServiceFetcher {
	/**
	 * Bound to the main looper whatever thread made the fetcher, so listener calls always run on
	 * the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile and read at delivery: clearing it before the result arrives drops that result.
	 */
	private volatile ServiceFetchListener listener;
	private String sku;

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setListener(ServiceFetchListener listener) {
		this.listener = listener;
	}

	public void fetch(final Context context, final String serviceId, final String appSecret) {
		new Thread("obbelia-fetch") {
			@Override
			public void run() {
				ServiceDetails service = null;
				IOException error = null;
				try {
					service = load(context, serviceId, appSecret);
				} catch (IOException e) {
					error = e;
				}
				final ServiceDetails s = service;
				final IOException e = error;
				handler.post(new Runnable() {
					public void run() {
						ServiceFetchListener l = listener;
						if (l == null)
							return;
						if (s != null)
							l.onServiceReady(s);
						else
							l.onFetchFailed(e);
					}
				});
			}
		}.start();
	}

	ServiceDetails load(Context context, String serviceId, String appSecret) throws IOException {
		// Checked in this order, so with no SIM and no network the error is -71, not -73.
		if (!DeviceUtils.hasSim(context))
			throw new ActionException(false, -71, "No SIM");
		if (DeviceUtils.isAirplaneModeOn(context))
			throw new ActionException(false, -72, "Airplane mode");
		if (!DeviceUtils.isOnline(context))
			throw new ActionException(false, -73, "No connectivity");
		OperatorInfo op = DeviceUtils.getOperatorInfo(context);
		// An MCC of 0 means the operator is unknown; this is the same rule and code, -7, as
		// OperatorChecker uses.
		if (op.mcc == 0)
			throw new ActionException(false, -7, "MCC and MNC unknown");
		// The sku, MCC, MNC and network type go into the signed request, so the server can choose
		// the service for this operator and network.
		InputStream in = new BaseAction(context).fetch(StringUtils.signedUri("service", appSecret, "service_id", serviceId, "sku",
				sku, "mcc", Integer.toString(op.mcc), "mnc", Integer.toString(op.mnc), "network_type",
				DeviceUtils.getNetworkType(context)));
		try {
			return parse(context, in, serviceId, appSecret);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Other parse failures, such as malformed XML, become code -5 carrying their message.
			throw new ActionException(false, -5, "reason: " + e.getMessage());
		}
	}

	static ServiceDetails parse(Context context, InputStream in, String serviceId, String appSecret) throws Exception {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setInput(in, null);
		// Skips the prolog, whitespace and comments up to the root element.
		while (p.next() != XmlPullParser.START_TAG) {
		}
		// An error root ends the parse: its code attribute (-1 when absent) and its text become
		// the exception.
		if ("error".equalsIgnoreCase(p.getName())) {
			int code = StringUtils.readInt(p, "code", -1);
			throw new ActionException(false, code, p.nextText());
		}
		Bundle data = new Bundle();
		for (int i = 0; i < p.getAttributeCount(); i++)
			data.putString(p.getAttributeName(i), p.getAttributeValue(i));
		// Put after the server's attributes, so they override any attribute of the same name.
		data.putString("id", serviceId);
		data.putString("secret", appSecret);
		ServiceDetails service = new ServiceDetails(data);
		// Stops at the root's end tag. Each child is consumed to its own end by nextText, skipTag
		// or readAction, so the first END_TAG seen here belongs to the root.
		for (int e = p.next(); e != XmlPullParser.END_DOCUMENT && e != XmlPullParser.END_TAG; e = p.next()) {
			if (e != XmlPullParser.START_TAG)
				continue;
			String tag = p.getName();
			if ("text".equalsIgnoreCase(tag)) {
				// Texts share data with the root's attributes, so a text named like an attribute
				// replaces it.
				data.putString(p.getAttributeValue(null, "name"), p.nextText());
			} else if ("price".equalsIgnoreCase(tag)) {
				Bundle b = new Bundle();
				for (int i = 0; i < p.getAttributeCount(); i++)
					b.putString(p.getAttributeName(i), p.getAttributeValue(i));
				service.addPrice(new PriceInfo(b));
				StringUtils.skipTag(p);
			} else if ("action".equalsIgnoreCase(tag)) {
				Action a = readAction(context, p);
				if (a != null)
					service.getActions().add(a);
			} else {
				StringUtils.skipTag(p);
			}
		}
		return service;
	}

	/** Reads an &lt;action> with its params, up to its end tag. */
	public static Action readAction(Context context, XmlPullParser p) throws Exception {
		// SmsAction.fromXml builds the action from the current start tag. A DialogAction is
		// returned as it comes, without the child loop below.
		Action a = SmsAction.fromXml(context, p);
		if (a instanceof DialogAction)
			return a;
		for (int e = p.next(); e != XmlPullParser.END_DOCUMENT && e != XmlPullParser.END_TAG; e = p.next()) {
			if (e != XmlPullParser.START_TAG)
				continue;
			if ("params".equalsIgnoreCase(p.getName())) {
				// Each child element of params becomes one Param, with required false when that
				// attribute is absent. The loop ends at the params end tag, and the outer loop
				// then goes on to the action's end.
				for (int paramEvent = p.next(); paramEvent != XmlPullParser.END_DOCUMENT && paramEvent != XmlPullParser.END_TAG; paramEvent = p.next())
					if (paramEvent == XmlPullParser.START_TAG) {
						a.addParam(new Param(p.getAttributeValue(null, "name"), p.getAttributeValue(null, "value"),
								StringUtils.readBoolean(p, "required", false)));
						// Consumes the param element to its end, so nested content is not taken
						// for the next param.
						StringUtils.skipTag(p);
					}
			} else {
				StringUtils.skipTag(p);
			}
		}
		return a;
	}
}
