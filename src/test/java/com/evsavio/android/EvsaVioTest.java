/*
 * Drives the library's public static calls from the caller's side against a RewardsServer started
 * on a free port, then checks which requests that server received and what the library exposes
 * afterwards. Each test gets a freshly reset singleton, initialized with a context whose settings
 * point at this test's server, so the queue, reward, voucher and shop flows all reach it. The
 * tear-down stops the server and clears the singleton again. Most checks poll through
 * RewardsTestSupport.await, because the library sends its requests off the test thread and posts
 * work to the main looper.
 */
package com.evsavio.android;

import static com.evsavio.android.RewardsTestSupport.await;
import static com.evsavio.android.RewardsTestSupport.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evsavio.android.rewards.DisplayRewardActivity;
import com.evsavio.android.rewards.ShopActivity;
import com.evsavio.stub.RewardsServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The library's public calls, from the caller's side, against the rewards-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EvsaVioTest {

    private RewardsServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the operating system pick a free port; getUrl then reports the chosen one,
        // and every URL assertion below is built from it.
        server = RewardsServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // The reset comes before initialize, so initialize builds a new singleton rather than
        // finding one left by an earlier test in the same JVM.
        RewardsTestSupport.resetSingleton();
        // The wrapped context rewrites productionApiUrl in pc_settings, which is how every request
        // from this test reaches this server.
        EvsaVio.initialize(RewardsTestSupport.withApiUrl(app, server.getUrl()), "app-key");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        RewardsTestSupport.resetSingleton();
    }

    /**
     * Polls until the server has received a request with this method and path whose parameter
     * equals value exactly; other requests to the same path do not count, so a POST /v1/rewards
     * with amount=5 does not satisfy a wait for amount=3.
     */
    private void awaitReceived(final String method, final String path, final String param, final String value) throws Exception {
        await(method + " " + path + " " + param + "=" + value, new Callable<Boolean>() {
            public Boolean call() {
                for (RewardsServer.Received r : received(server, method, path)) {
                    if (value.equals(r.params.get(param))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Waits for the startup voucher fetch with acknowledged=all to arrive and then for
     * updatingProductTransactions to clear, so a test that counts voucher requests or starts a new
     * update does not overlap that first one.
     */
    private void awaitVouchersIdle() throws Exception {
        awaitReceived("GET", "/v1/vouchers", "acknowledged", "all");
        await("the first voucher update", new Callable<Boolean>() {
            public Boolean call() {
                return !PCSingleton.getInstance().updatingProductTransactions.get();
            }
        });
    }

    private static WebView webViewOf(Activity activity) {
        // The activity's content view holds the WebView as its first child; the casts fail if that
        // layout changes.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void initializeReportsSessionAndLogThroughTheQueue() throws Exception {
        assertTrue(EvsaVio.isInitialized());
        // The versioned URL is the overridden base URL plus /v1, which shows the rewritten setting
        // took effect.
        assertEquals(server.getUrl() + "/v1", PCSingleton.getInstance().getConfiguration().getVersionedAPIURL());
        // Initialization only queues the session and log requests as started service intents;
        // waiting for two of them ensures both are queued before runQueue hands them to the
        // service the test builds.
        await("the session and log requests queued", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).getAllStartedServices().size() >= 2;
            }
        });
        RewardsTestSupport.runQueue(app, RewardsTestSupport.queueService());
        List<RewardsServer.Received> sessions = received(server, "POST", "/v1/sessions");
        assertEquals(1, sessions.size());
        assertNotNull(sessions.get(0).params.get("timestamp"));
        assertEquals("android", sessions.get(0).params.get("device_type"));
        // The log request is polled rather than read once, because it may reach the server after
        // the session request has been checked.
        awaitReceived("POST", "/v1/log", "message", "SDK_INITIALIZED");
    }

    @Test
    public void rewardTokensIsAcknowledgedAndDisplayed() throws Exception {
        EvsaVio.rewardTokens(3);
        awaitReceived("POST", "/v1/rewards", "amount", "3");
        // The pending list empties once the server acknowledges the reward, and only then does the
        // display intent carry a url with tokens=3.
        await("the reward acknowledged and its page pending", new Callable<Boolean>() {
            public Boolean call() {
                Intent intent = EvsaVio.getDisplayRewardIntent();
                return PCSingleton.getInstance().getPendingRewards().isEmpty()
                        && intent != null && intent.getStringExtra("url").contains("tokens=3");
            }
        });
        Intent intent = EvsaVio.getDisplayRewardIntent();
        String url = intent.getStringExtra("url");
        assertTrue(url.startsWith(server.getUrl() + "/v1/dialog?"));
        // Building the activity loads the intent's url into its WebView; the intent is consumed by
        // then, so the next call returns null.
        DisplayRewardActivity activity = Robolectric.buildActivity(DisplayRewardActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(webViewOf(activity)).getLastLoadedUrl());
        assertNull(EvsaVio.getDisplayRewardIntent());
    }

    /**
     * Counts reward POSTs whose rewards JSON contains the source as a quoted key; for example,
     * {"daily":1} counts once for "daily" and not at all for "level".
     */
    private int rewardsSentFor(String source) {
        int sent = 0;
        for (RewardsServer.Received r : received(server, "POST", "/v1/rewards")) {
            String rewards = r.params.get("rewards");
            if (rewards != null && rewards.contains("\"" + source + "\"")) {
                sent++;
            }
        }
        return sent;
    }

    @Test
    public void dailyGiftIsGrantedOnceADay() throws Exception {
        // The daily gift is sent by the initialize call in setUp, so the test only waits for it.
        awaitReceived("POST", "/v1/rewards", "rewards", "{\"daily\":1}");
        // Only two hours pass before the second initialize, short of the day the gift is limited
        // to.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        EvsaVio.initialize(app, "app-key");
        EvsaVio.rewardTokens("level", 2);
        // Waiting for the level reward gives the second initialize time to act before the daily
        // gifts are counted.
        await("the level reward", new Callable<Boolean>() {
            public Boolean call() {
                return rewardsSentFor("level") > 0;
            }
        });
        assertEquals(1, rewardsSentFor("daily"));
    }

    @Test
    public void parseUrlKeepsParametersAfterOneWithoutAValue() {
        // A parameter with no '=' maps to the empty string without stopping the parse, and the
        // fragment's b=2 lands in the same Bundle as the query's parameters.
        Bundle params = Util.parseUrl("http://host/back?flag&a=1#b=2");
        assertEquals("", params.getString("flag"));
        assertEquals("1", params.getString("a"));
        assertEquals("2", params.getString("b"));
    }

    @Test
    public void appEventIsSentThenVouchersUpdated() throws Exception {
        awaitVouchersIdle();
        // Counted after the startup update has settled, so a later increase can only come from the
        // event below.
        final int vouchersBefore = received(server, "GET", "/v1/vouchers").size();
        EvsaVio.onAppEventTriggered("level_done");
        // The event name is sent as a one-element JSON array in the events parameter.
        awaitReceived("POST", "/v1/events", "events", "[\"level_done\"]");
        await("the voucher update after the events", new Callable<Boolean>() {
            public Boolean call() {
                return received(server, "GET", "/v1/vouchers").size() > vouchersBefore;
            }
        });
    }

    @Test
    public void openShopShowsTheServersShopPage() throws Exception {
        // openShop starts ShopActivity instead of showing anything; the test takes the started
        // intent and builds the activity itself.
        EvsaVio.openShop();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), intent.getComponent().getClassName());
        final WebView shop = webViewOf(Robolectric.buildActivity(ShopActivity.class, intent).setup().get());
        // The shop URL is loaded only after the library has it, so the WebView is polled until
        // something has loaded.
        await("the shop page", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(shop).getLastLoadedUrl() != null;
            }
        });
        String url = shadowOf(shop).getLastLoadedUrl();
        // The URL is the assertion message, so a mismatch reports what was actually loaded.
        assertTrue(url, url.startsWith(server.getUrl() + "/v1/shop?session=") && url.endsWith("&source=app"));
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
    }

    @Test
    public void shopPurchaseIsListedCountedAndAcknowledged() throws Exception {
        awaitVouchersIdle();
        // Gives the account 5 tokens before the purchase priced at 4.
        EvsaVio.rewardTokens("level", 5);
        awaitReceived("POST", "/v1/rewards", "rewards", "{\"level\":5}");
        final AtomicReference<String> shopUrl = new AtomicReference<String>();
        // initializeShop reports the shop URL through the handler; the error argument is ignored,
        // so a failure only shows up as the wait timing out.
        PCSingleton.getInstance().initializeShop("app", new ShopInitializationHandler() {
            public void onShopInitialized(String url, Throwable error) {
                shopUrl.set(url);
            }
        });
        await("the shop url", new Callable<Boolean>() {
            public Boolean call() {
                return shopUrl.get() != null;
            }
        });
        // The user buys in the shop page.
        HttpURLConnection buy = (HttpURLConnection) new URL(shopUrl.get().replace("/v1/shop?", "/v1/shop/buy?") + "&sku=remove_ads&price=4").openConnection();
        // The buy URL keeps the shop URL's query, session included, with the path swapped to
        // /v1/shop/buy and sku and price appended. The library does not yet list the purchase at
        // this point.
        assertEquals(200, buy.getResponseCode());
        assertFalse(EvsaVio.hasPurchasedProduct("remove_ads"));

        // The data URI names this app's package; only after this broadcast does the purchase
        // appear in the library's product list.
        app.sendBroadcast(new Intent(EvsaVio.ACTION_UPDATE_PRODUCT_TRANSACTIONS, Uri.fromParts("package", app.getPackageName(), null)));
        await("the purchase listed", new Callable<Boolean>() {
            public Boolean call() {
                return EvsaVio.hasPurchasedProduct("remove_ads");
            }
        });
        assertEquals(1, EvsaVio.getQuantityPurchasedForProduct("remove_ads"));
        // An unknown sku counts as zero rather than failing.
        assertEquals(0, EvsaVio.getQuantityPurchasedForProduct("other"));
        // The broadcast reaches ProductTransactionsReceiver, which acknowledges after 10 s.
        await("the voucher acknowledged", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return server.isAcknowledged("txn-1");
            }
        });
        // Besides the server marking txn-1 acknowledged, the PUT must have carried the id as a
        // JSON array.
        awaitReceived("PUT", "/v1/vouchers", "transaction_id", "[\"txn-1\"]");
    }
}
