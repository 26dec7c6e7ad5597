/*
 * Tests the shop, the minigame lock, the banner and the free-vitamin rewards by starting the real
 * activity, switching screens with GameController.setState, and tapping or calling their handlers.
 * A purchase is answered unpaid unless ef.reportPaid was called for that item first. Results are
 * checked in ProfileStore.instance and again after reloaded(), so the saved profile is checked as
 * well. GameController's statics persist between tests, so closeBoxes runs at the start of setup
 * and again after each test. Two tests start local HTTP servers for the banner and the rewards
 * API, and always stop them in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.RewardsTestSupport;
import com.evsavio.stub.RewardsServer;
import com.miterix.api.ads.MiterixAdView;
import com.miterix.stub.AdServer;

import com.herocraft.sdk.android.AppCtrl;
import com.herocraft.sdk.android.ef;
import com.herocraft.sdk.android.fr;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** Purchases through the SDK billing stand-in: it answers unpaid unless the test reports the purchase. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ShopTest {

    @Before
    public void startWithAProfile() throws Exception {
        // Clears whatever the previous test left, so no open box swallows the first taps.
        closeBoxes();
        Robolectric.buildActivity(AppCtrl.class).setup();
        fr.a("Buyer");
        GameController.resetProfile();
        ProfileStore.instance.g();
        MinigameTestSupport.frames(10);
        // Ends loading at once, so the menu is reached without waiting for it.
        GameController.endLoading();
        GameController.setState(GameController.STATE_MAIN_MENU);
        MinigameTestSupport.frames(3);
    }

    // the game's statics outlive a test: no box is left open, ads are on again
    @After
    public void closeBoxes() throws Exception {
        Field box = GameController.class.getDeclaredField("boxText");
        box.setAccessible(true);
        box.set(null, null);
        ((java.util.Vector) field(GameController.class, "messages")).clear();
        // Restored because the full-version test turns ads off, and that flag is static.
        Main.showAds = true;
    }

    @Test
    public void unpaidPackCreditsNothingAndSaysSo() throws Exception {
        GameController.setState(GameController.STATE_SHOP);
        MinigameTestSupport.frames(3);
        // With no paid report, the pack on row 1 credits nothing, either in memory or in the saved
        // profile.
        tapRow(1);
        MinigameTestSupport.frames(3);
        assertEquals(0, ProfileStore.instance.vitaminCount);
        assertEquals(CommonUtils.getStringFromProperties("notPaid"), field(GameController.class, "boxText"));
        assertEquals(0, reloaded().vitaminCount);
    }

    @Test
    public void reportedPurchaseCreditsTheSelectedPackAndSaves() throws Exception {
        GameController.setState(GameController.STATE_SHOP);
        MinigameTestSupport.frames(3);
        // Row 1's purchase checks the report for item 2, as the 30 vitamins credited show.
        ef.reportPaid(2);
        tapRow(1);
        MinigameTestSupport.frames(3);
        assertEquals(30, ProfileStore.instance.vitaminCount);
        assertEquals(CommonUtils.getStringFromProperties("paid"), field(GameController.class, "boxText"));
        assertEquals(30, reloaded().vitaminCount);
    }

    @Test
    public void lockedMinigameBuysTheFullVersionWhichHidesAdsAndARefundRelocks() throws Exception {
        GameController.setState(GameController.STATE_MINIGAMES);
        MinigameTestSupport.frames(3);
        assertEquals(View.VISIBLE, Main.adLayout.getVisibility());

        // unpaid: nothing changes
        chooseLockedGameAndConfirm();
        assertEquals(GameController.STATE_MINIGAMES, GameController.currentState);
        assertEquals(0, MiniGameMenu.completedMask);
        assertTrue(Main.showAds);
        assertEquals(CommonUtils.getStringFromProperties("notPaid"), field(GameController.class, "boxText"));
        // The same action the purchase confirmation uses is sent again, and two frames handle it
        // so the notPaid box is gone before the paid attempt.
        GameController.pendingAction = 32;
        MinigameTestSupport.frames(2);

        ef.reportPaid(0);
        chooseLockedGameAndConfirm();
        assertEquals(GameController.STATE_STORY, GameController.currentState);
        // After the paid purchase the game moves to the story screen, and completedMask has its
        // low six bits set.
        assertEquals(0x3F, MiniGameMenu.completedMask);
        assertEquals(false, Main.showAds);
        assertEquals(View.INVISIBLE, Main.adLayout.getVisibility());
        reloaded();
        assertEquals(0x3F, MiniGameMenu.completedMask);
        assertEquals(false, Main.showAds);

        // A refund of item 0 clears the mask again once the profile is reloaded.
        ProfileStore.instance.reportRefund(0);
        reloaded();
        assertEquals(0, MiniGameMenu.completedMask);
    }

    @Test
    public void theBannerComesFromTheAdStandInAndTheFullVersionHidesIt() throws Exception {
        AdServer server = new AdServer(600);
        // Points banner requests at the local server; the property is cleared in finally so other
        // tests are unaffected.
        System.setProperty("miterix.host", server.hostUrl());
        try {
            // The permissions must be in place before the activity is built again, or it makes no
            // banner request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
            // the game once more, now allowed to ask for its banner
            Robolectric.buildActivity(AppCtrl.class).setup();
            MinigameTestSupport.frames(10);
            GameController.endLoading();
            GameController.setState(GameController.STATE_MAIN_MENU);
            MinigameTestSupport.frames(3);
            assertEquals(View.VISIBLE, Main.adLayout.getVisibility());
            MiterixAdView ad = (MiterixAdView) ((ViewGroup) Main.adLayout.getChildAt(0)).getChildAt(0);
            // Polls up to 100 times, 50 ms apart (about 5 seconds), idling the main looper each
            // time so the web view's load callbacks run.
            for (int i = 0; i < 100 && !page(ad).contains("Ad #1 for YOUR_MITERIX_APP_ID"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(page(ad).contains("Ad #1 for YOUR_MITERIX_APP_ID"));

            ef.reportPaid(0);
            // Paying for item 0 hides the banner within a few frames.
            ProfileStore.instance.b(0);
            MinigameTestSupport.frames(3);
            assertEquals(View.INVISIBLE, Main.adLayout.getVisibility());
        } finally {
            System.clearProperty("miterix.host");
            server.stop();
        }
    }

    private static String page(MiterixAdView ad) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(ad).getLastLoadDataWithBaseURL();
        // An empty string when nothing has loaded yet, so contains() returns false instead of
        // failing on null.
        return data == null ? "" : data.data;
    }

    @Test
    public void freeVitaminsOpenTheRewardsAgainstTheRewardsStandIn() throws Exception {
        RewardsServer server = RewardsServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The rewards singleton is reset both before and after, so the API URL set here does
            // not carry into other tests.
            RewardsTestSupport.resetSingleton();
            RewardsTestSupport.useApiUrl(AppCtrl.context, server.getUrl());
            GameController.setState(GameController.STATE_SHOP);
            MinigameTestSupport.frames(3);
            // Row 3 opens the rewards, configured against the test server's /v1 path.
            tapRow(3);
            MinigameTestSupport.frames(2);
            assertEquals(server.getUrl() + "/v1", PCSingleton.getInstance().getConfiguration().getVersionedAPIURL());
            // Running the queued work sends exactly one session POST, and no vitamins are
            // credited.
            RewardsTestSupport.runQueue(app, RewardsTestSupport.queueService());
            assertEquals(1, RewardsTestSupport.received(server, "POST", "/v1/sessions").size());
            assertEquals(0, ProfileStore.instance.vitaminCount);
        } finally {
            server.stop();
            RewardsTestSupport.resetSingleton();
        }
    }

    private static void chooseLockedGameAndConfirm() throws Exception {
        Method choose = MiniGameMenu.class.getDeclaredMethod("chooseGame", int.class);
        choose.setAccessible(true);
        // chooseGame is private, so it is called by reflection on the menu instance with game
        // index 2, which is locked at the start.
        choose.invoke(field(GameController.class, "miniGameMenu"), 2);
        assertEquals(CommonUtils.getStringFromProperties("buyMinigames"), field(GameController.class, "boxText"));
        // Pending action 32 answers the buy box, and three frames let the purchase result arrive.
        GameController.pendingAction = 32;
        MinigameTestSupport.frames(3);
    }

    // the saved store, loaded again
    private static ProfileStore reloaded() {
        new ProfileStore().e();
        return ProfileStore.instance;
    }

    // a tap on the shop's row i, as ShopScreen lays the rows out
    private static void tapRow(int i) {
        int lh = GameController.fontMain.getLineHeight();
        int h = lh * 2;
        // Rows are two lines high, spaced by a quarter of that, and start four lines down. With a
        // line height of 20, h = 40 and the step is 50, so row 1's centre is 80 + 50 + 20 = 150.
        tap(GameController.centerX, lh * 4 + i * (h + (h >> 2)) + (h >> 1));
    }

    private static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Only static fields can be read this way, since get is passed null.
        return f.get(null);
    }

    private static void tap(int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Holds the touch for one frame and lifts it 40 ms later, with a frame after each event so
        // the game handles it.
        Main.canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        MinigameTestSupport.frames(1);
        Main.canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        MinigameTestSupport.frames(1);
    }
}
