/*
 * Starts a BillingServer with the credentials from ServiceConfig.load and sets the obbelia.server
 * property to its URL until stop clears it. It also sets the shadow SIM operator and polls
 * conditions.
 */
package com.obbelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obbelia.stub.BillingServer;

import java.util.concurrent.Callable;

/** Test helper: the billing stand-in with the bundled credentials, and waiting on the library's threads. */
final class StandIn {
	static BillingServer start() throws Exception {
		ServiceConfig conf = ServiceConfig.load();
		BillingServer server = new BillingServer(conf.serviceId, conf.appSecret).start();
		System.setProperty("obbelia.server", server.getUrl());
		return server;
	}

	static void stop(BillingServer server) {
		System.clearProperty("obbelia.server");
		server.stop();
	}

	static void setOperator(Context context, String mccmnc) {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(mccmnc);
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked first, so one that already holds never idles. Each pass idles
		// the main looper and sleeps 20 ms, and after 10 s the loop throws AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
