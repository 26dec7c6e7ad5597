/*
 * Checks ResourceManager's string and drawable lookups, the resource path set through
 * Obbelia.setResourcePath, and downloading a translation from the BillingServer started for each
 * test. tearDown restores four static fields by reflection, so a path or translation set by one
 * test does not reach the next.
 */
package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obbelia.stub.BillingServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Strings, drawables, resource path and translation download. */
@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
	private Context context;
	private BillingServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = StandIn.start();
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(server);
		// ResourceManager keeps its state in statics: back to the bundled resources
		set("resourcePath", "/obbelia_res/");
		set("translationZip", null);
		set("translationVersion", 120413);
		set("currentLocale", null);
	}

	/**
	 * Static fields take a null receiver, and setAccessible lets private ones be written; a
	 * renamed field fails here with NoSuchFieldException.
	 */
	private static void set(String name, Object value) throws Exception {
		Field f = ResourceManager.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	@Test
	public void stringsTakeTheirParams() {
		// Parameters fill the text's placeholders in order: a price here, then product, price and
		// receipt number.
		assertEquals("Pay 0.99 EUR on your phone bill", ResourceManager.getString(context, "pay_verizon", "0.99 EUR"));
		assertEquals("Gold: 0.99 EUR was charged to your phone bill. Receipt number 7.",
				ResourceManager.getString(context, "verizon_success", "Gold", "0.99 EUR", "7"));
		// An unknown key gives the text NULL rather than an exception.
		assertEquals("NULL", ResourceManager.getString(context, "no_such_text"));
		assertNotNull(ResourceManager.getDrawable(context, "cart"));
	}

	@Test
	public void drawableWithNoImageIsNull() {
		assertNull(ResourceManager.getDrawable(context, "no_such_image"));
	}

	@Test
	public void resourcePathSwitchesTheStrings() {
		Obbelia.setResourcePath(context, "/custom_res");
		// A trailing slash is added to the path, and strings are then read from under it.
		assertEquals("/custom_res/", ResourceManager.getResourcePath());
		assertEquals("Custom loading", ResourceManager.getString(context, "loading"));
	}

	@Test
	public void translationIsDownloadedAndUsed() throws Exception {
		// The download does not block, so the test waits for the translated text. After that the
		// zip exists, the version is stored under translate_ver, and a translations/130101.zip
		// request was logged.
		ResourceManager.switchToVersion(context, 130101);
		StandIn.waitFor(() -> ResourceManager.getString(context, "loading").equals("Loading (translation 130101)"));
		assertTrue(ResourceManager.getTranslationFile(context, 130101).exists());
		assertEquals(130101, context.getSharedPreferences("com.obbelia.android.PREFS", 0).getInt("translate_ver", 0));
		assertEquals("Charge 1 EUR to your bill (130101)", ResourceManager.getString(context, "pay_verizon", "1 EUR"));
		assertTrue(server.getRequests().contains("translations/130101.zip?"));
	}
}
