/*
 * Drives whole purchases. ExamplePaymentActivity.buy starts ObbeliaActivity for a result; open
 * builds that activity from the started intent and waits for it to bind, and the test clicks
 * through dialogs named by DialogFactory ids. ObbeliaService is created once in setUp and
 * registered as the answer to bindService. Start intents are handed to that same instance by hand,
 * so the activity and the test share one service. deliverResult passes the finished activity's
 * result code and intent to the example's onActivityResult, whose callbacks fill outcomes and
 * last. The operator and item given to open pick the flow a test sees.
 */
package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbelia.stub.BillingServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The purchase flow: an app's PaymentActivity pays through ObbeliaActivity and ObbeliaService
 * against the billing stand-in, and gets the outcome. Screenshots of the dialogs go to
 * target/obbelia-dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseFlowTest {
	private Application app;
	private BillingServer server;
	private ExamplePaymentActivity example;
	private ObbeliaService service;
	private ObbeliaActivity activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = StandIn.start();
		example = Robolectric.buildActivity(ExamplePaymentActivity.class).setup().get();
		service = Robolectric.buildService(ObbeliaService.class).create().get();
		// Without this registration Robolectric has no service to connect; onBind(null) gives the
		// binder of the service created above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObbeliaService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		StandIn.stop(server);
	}

	/** The app asks to pay; the payment screen opens with the request. */
	private void open(String operator, String item) throws Exception {
		StandIn.setOperator(app, operator);
		example.buy(item);
		// This is the intent example started for a result, which carries the payment request.
		Intent request = shadowOf(example).getNextStartedActivityForResult().intent;
		activity = Robolectric.buildActivity(ObbeliaActivity.class, request).setup().get();
		// A failed fetch can finish the activity before any service is set, so either condition
		// ends the wait.
		StandIn.waitFor(() -> activity.service != null || activity.isFinishing());
		// the started service is the bound one
		for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService())
			if (start.hasExtra("com.obbelia.android.extra.SERVICE"))
				service.onStartCommand(start, 0, 1);
	}

	/** The payment screen's result goes back to the app. */
	private void deliverResult() {
		assertTrue(activity.isFinishing());
		// The result goes back under request code 234567, with the result code and intent the
		// finished activity set.
		example.onActivityResult(234567, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void click(int id) {
		dialog().findViewById(id).performClick();
		// Idling runs the work the click posted to the main looper before the test looks at the
		// next dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void shot(String name) throws Exception {
		View v = dialog().getWindow().getDecorView();
		// The width is fixed at 480 px and the height may grow up to 800 px; the view is laid out
		// at that size before drawing.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		// The bitmap is at least 1 px high, since createBitmap rejects a height of zero.
		Bitmap b = Bitmap.createBitmap(v.getMeasuredWidth(), Math.max(1, v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File dir = new File("target/obbelia-dialogs");
		// mkdirs creates the directory when it is missing, and an existing directory is left as it
		// is.
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void smsPaymentIsSentAndPending() throws Exception {
		open("262001", "vitamins");
		TextView price = (TextView) dialog().findViewById(DialogFactory.PRICE_TEXT);
		assertEquals("Pay 0.99 EUR", price.getText().toString());
		shot("payment");
		// Positive on the payment dialog leads to the terms dialog, whose neutral button holds the
		// terms text; positive there sends the SMS.
		click(DialogFactory.BUTTON_POSITIVE);
		assertEquals("Terms and conditions", ((TextView) dialog().findViewById(DialogFactory.BUTTON_NEUTRAL)).getText().toString());
		shot("terms");
		click(DialogFactory.BUTTON_POSITIVE);
		// The SMS text is BUY followed by the item.
		assertEquals("BUY vitamins", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals("8844", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		shadowOf(Looper.getMainLooper()).idle();
		shot("pending");
		// Closing the pending dialog finishes the activity, which deliverResult asserts.
		click(DialogFactory.BUTTON_POSITIVE);
		deliverResult();
		assertEquals("[pending]", example.outcomes.toString());
		assertEquals("vitamins", example.last.getProductName());
		assertEquals("0.99", example.last.getPriceAmount());
		// The pending payment is also stored locally as PENDING.
		assertEquals(Obbelia.MESSAGE_STATUS_PENDING, Obbelia.getLocalNonConsumablePaymentStatus(app, "vitamins"));
	}

	@Test
	public void cancelGivesCanceled() throws Exception {
		open("262001", "vitamins");
		click(DialogFactory.BUTTON_NEGATIVE);
		deliverResult();
		// Negative on the first dialog gives RESULT_CANCELED and the onPaymentCanceled callback.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals("[canceled]", example.outcomes.toString());
	}

	@Test
	public void fetchFailureShowsItsTextAndFails() throws Exception {
		// With no SIM the fetch fails, its text is shown as a toast and the outcome is failed.
		shadowOf((TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		open("262001", "vitamins");
		assertEquals("No SIM card. Insert a SIM card to pay.", ShadowToast.getTextOfLatestToast());
		deliverResult();
		assertEquals("[failed]", example.outcomes.toString());
	}

	@Test
	public void carrierBillingAsksForTheNumberAndShowsTheHistory() throws Exception {
		// Billing "vitamins" on the server first gives the history list its single entry.
		server.markBilled("vitamins");
		open("310004", "vitamins");
		// This moves the main looper clock 600 ms ahead so that delayed posts run, then waits for
		// the carrier billing dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		StandIn.waitFor(() -> activity.dcbDialog != null);
		shot("carrier-billing");
		EditText number = null;
		// The number field is the last EditText among the dialog's touchable views.
		for (View v : dialog().getWindow().getDecorView().getTouchables())
			if (v instanceof EditText)
				number = (EditText) v;
		number.setText("15551234567");
		click(DialogFactory.BUTTON_POSITIVE);
		// The test takes the view with id 301 as the success dialog; the second child of its
		// parent is the link that opens the history.
		StandIn.waitFor(() -> dialog().findViewById(301) != null);
		shot("success");
		View link = ((android.view.ViewGroup) dialog().findViewById(301).getParent()).getChildAt(1);
		link.performClick();
		StandIn.waitFor(() -> findList() != null);
		assertEquals(1, findList().getAdapter().getCount());
		shot("history");
		click(DialogFactory.BUTTON_POSITIVE);
		deliverResult();
		assertEquals("[success]", example.outcomes.toString());
		assertEquals("15551234567", example.last.getUserId());
	}

	@Test
	public void carrierBillingCancelledAtTheNumberGivesCanceled() throws Exception {
		open("310004", "vitamins");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		StandIn.waitFor(() -> activity.dcbDialog != null);
		click(DialogFactory.BUTTON_NEGATIVE);
		deliverResult();
		assertEquals("[canceled]", example.outcomes.toString());
		// After cancelling at the number, 200 ms pass and no dcb/charge request may appear in the
		// log.
		Thread.sleep(200);
		for (String r : server.getRequests())
			assertTrue(r, !r.startsWith("dcb/charge"));
	}

	@Test
	public void creditsPriceIsChosenAndCancelOffersAppsToEarnThem() throws Exception {
		// The credits item opens with a price chooser at 2.99 EUR, and item 2 of its list sets the
		// price to 4.99 EUR.
		open("262001", "credits");
		Button chooser = (Button) dialog().findViewById(DialogFactory.PRICE_CHOOSER);
		assertEquals("2.99 EUR", chooser.getText().toString());
		chooser.performClick();
		shadowOf((AlertDialog) dialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Pay 4.99 EUR", ((TextView) dialog().findViewById(DialogFactory.PRICE_TEXT)).getText().toString());
		// Negative here does not cancel; it opens a list of three apps to earn credits.
		click(DialogFactory.BUTTON_NEGATIVE);
		StandIn.waitFor(() -> findList() != null && findList().getAdapter().getCount() == 3);
		shot("offers");
		ListView offers = findList();
		// Clicking position 1 must send a purchase request with app_id=farm, close the list and
		// leave a pending outcome with sku OFFER1.
		offers.performItemClick(null, 1, 1);
		StandIn.waitFor(() -> dialog().findViewById(DialogFactory.BUTTON_POSITIVE) != null && findList() == null);
		click(DialogFactory.BUTTON_POSITIVE);
		deliverResult();
		assertEquals("[pending]", example.outcomes.toString());
		assertEquals("OFFER1", example.last.getSku());
		boolean purchase = false;
		for (String r : server.getRequests())
			purchase |= r.startsWith("getjar/purchase?") && r.contains("app_id=farm");
		assertTrue(purchase);
	}

	private static ListView findList() {
		return find(dialog().getWindow().getDecorView());
	}

	/**
	 * A depth-first search returns the first ListView in pre-order, or null when the dialog shows
	 * none; the waits rely on that null to tell when a list appears or goes away.
	 */
	private static ListView find(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = find(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}
}
