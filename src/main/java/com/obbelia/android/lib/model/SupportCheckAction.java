/*
 * Runs the operator check on a new named thread. It reads mcc and mnc from the SIM, fetches a
 * signed request built from them and the service id, and parses the first element of the XML
 * reply. The callback field is read and invoked on that worker thread, so it must be set before
 * execute, and it must hand any UI work to the main thread itself.
 */
package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.BaseAction;
import com.obbelia.android.DebugLog;
import com.obbelia.android.DeviceUtils;
import com.obbelia.android.EditorCompat;
import com.obbelia.android.OperatorInfo;
import com.obbelia.android.ResultCallback;
import com.obbelia.android.StringUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The full operator check: asks the server, on its own thread, whether the SIM's operator is
 * supported for the service (&lt;operator supported="true|false" name=".."/>), remembers a
 * supported one for OperatorChecker and hands the answer to the callback. When the server cannot
 * be asked, the callback is not called.
 */
public class SupportCheckAction {
	private ResultCallback callback;

	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}

	public void execute(final Context context, final String serviceId, final String appSecret) {
		new Thread("obbelia-operator") {
			@Override
			public void run() {
				OperatorInfo op = DeviceUtils.getOperatorInfo(context);
				try {
					XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
					p.setInput(new BaseAction(context).fetch(StringUtils.signedUri("operator", appSecret, "service_id", serviceId,
							"mcc", Integer.toString(op.mcc), "mnc", Integer.toString(op.mnc))), null);
					// Skips the prolog, comments and text up to the first start tag, the only
					// element read.
					while (p.next() != XmlPullParser.START_TAG) {
					}
					// Anything but an operator element, or a missing supported attribute, counts
					// as unsupported.
					boolean supported = "operator".equals(p.getName()) && StringUtils.readBoolean(p, "supported", false);
					if (supported)
						EditorCompat.applyEditor(context.getSharedPreferences("com.obbelia.android.PREFS", 0).edit()
								.putString(OperatorChecker.key(serviceId, op.mcc, op.mnc), p.getAttributeValue(null, "name")));
					if (callback != null)
						callback.onResult(supported);
				} catch (Exception e) {
					DebugLog.logError("Operator check failed", e);
				}
			}
		}.start();
	}
}
