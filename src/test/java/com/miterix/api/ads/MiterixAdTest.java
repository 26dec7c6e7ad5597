/*
 * Shows ads through MiterixAd.displayAd against a local AdServer, whose URL the library gets from
 * the miterix.host system property, and checks what ends up in the views. A banner is added to the
 * given layout inside a RelativeLayout and reloaded when the server asks for a refresh. An
 * interstitial starts MiterixFullScreenView, and the page's JavaScript bridge is called directly
 * to close or resize. Without READ_PHONE_STATE or an active network, displayAd returns false and
 * leaves the layout empty. The waits sleep and idle the main looper, because pages load off the
 * test thread.
 */
package com.miterix.api.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.miterix.stub.AdServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MiterixAdTest {
    private AdServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new AdServer(1);
        // Set before any display call so the library reaches this server; tearDown clears it so it
        // does not carry into other tests.
        System.setProperty("miterix.host", server.hostUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The scheduler is a shared instance that outlives the test; it is given a null task
        // before the server it would call is stopped.
        MiterixAdViewScheduler.getInstance().scheduleTask(null, 0);
        System.clearProperty("miterix.host");
        server.stop();
    }

    @Test
    public void bannerIsLoadedFromTheAdServerIntoTheLayoutAndRefreshed() {
        grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        LinearLayout layout = new LinearLayout(app);

        // A true result means the ad view was added; the 90 comes back in the loaded page as
        // shape=90.
        assertTrue(MiterixAd.displayAd(app, layout, "APP-1", MiterixAd.IaAdType.Banner, 90));

        // The layout's first child is a RelativeLayout, and the ad view is that wrapper's first
        // child.
        MiterixAdView ad = (MiterixAdView) ((RelativeLayout) layout.getChildAt(0)).getChildAt(0);
        waitForPage(ad, "Ad #1 for APP-1 (Banner)");
        assertTrue(page(ad).contains("shape=90"));
        // the stand-in asks for a refresh after 1 s
        waitForPage(ad, "Ad #2 for APP-1");
    }

    @Test
    public void interstitialOpensFullScreenAndClosesFromThePage() {
        grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);

        // An interstitial takes no layout; it starts its own activity instead.
        assertTrue(MiterixAd.displayAd(app, null, "APP-2", MiterixAd.IaAdType.Interstitial, 0));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MiterixFullScreenView.class.getName(), started.getComponent().getClassName());
        MiterixFullScreenView screen = Robolectric.buildActivity(MiterixFullScreenView.class, started).setup().get();
        // The full-screen activity's content holds a frame, and the ad view is the frame's first
        // child.
        ViewGroup frame = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        MiterixAdView ad = (MiterixAdView) frame.getChildAt(0);
        waitForPage(ad, "for APP-2 (Interstitial)");
        assertFalse(screen.isFinishing());

        // Calls the bridge as the page's script would; the idle then runs the work posted to the
        // main thread before isFinishing is checked.
        bridge(ad).close();
        idle();

        assertTrue(screen.isFinishing());
    }

    @Test
    public void tooLargeResizeIsRefusedWithTheBridgeError() {
        grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        LinearLayout layout = new LinearLayout(app);
        MiterixAd.displayAd(app, layout, "APP-3", MiterixAd.IaAdType.Banner, 90);
        MiterixAdView ad = (MiterixAdView) ((RelativeLayout) layout.getChildAt(0)).getChildAt(0);
        waitForPage(ad, "APP-3");

        // A width of 100000 is past the allowed maximum, so the refusal is reported to the page as
        // a javascript: URL and the layout width stays WRAP_CONTENT.
        bridge(ad).resize(100000, 50);
        idle();

        assertEquals("javascript:if(window.miterixError)miterixError('Maximum size exceeded','resize')",
                shadowOf(ad).getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, ad.getLayoutParams().width);
    }

    @Test
    public void displayAdRefusesWithoutReadPhoneState() {
        grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        LinearLayout layout = new LinearLayout(app);

        assertFalse(MiterixAd.displayAd(app, layout, "APP-4", MiterixAd.IaAdType.Banner, 90));
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void displayAdRefusesOffline() {
        grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        // With no active network info, the device counts as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LinearLayout layout = new LinearLayout(app);

        assertFalse(MiterixAd.displayAd(app, layout, "APP-5", MiterixAd.IaAdType.Banner, 90));
        assertEquals(0, layout.getChildCount());
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private static IaJavascriptBridge bridge(MiterixAdView ad) {
        // Returns the object the view registered as its JavaScript interface under BRIDGE_NAME.
        return (IaJavascriptBridge) shadowOf(ad).getJavascriptInterface(MiterixAdView.BRIDGE_NAME);
    }

    private static String page(MiterixAdView ad) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(ad).getLastLoadDataWithBaseURL();
        // Returns an empty string before any page has loaded, so contains checks simply keep
        // failing until one arrives.
        return data == null ? "" : data.data;
    }

    private static void waitForPage(MiterixAdView ad, String text) {
        waitFor(() -> page(ad).contains(text));
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 100 rounds of 50 ms, about 5 s in all; the final assert turns a timeout into a
        // test failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
