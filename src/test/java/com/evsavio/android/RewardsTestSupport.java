/*
 * Gives the tests a context whose raw pc_settings resource has productionApiUrl replaced, a
 * reflective reset of the PCSingleton, a polling wait that pumps the main looper, filtering of the
 * server's received requests, and a way to drive AsyncHttpRequestService by hand. The queue
 * helpers run in a fixed order: deliverStarted hands the queued intents to the service and waits
 * for the alarm it sets, then processQueue replays that alarm's intent and waits until the service
 * stops itself with that start id. The start-id counter is static and shared by every test in the
 * JVM.
 */
package com.evsavio.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.evsavio.android.http.AsyncHttpRequestService;
import com.evsavio.stub.RewardsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Helpers for the rewards tests: the settings pointed at the stand-in, waits, the queue service run as Android would. */
public final class RewardsTestSupport {

    private RewardsTestSupport() {
    }

    /**
     * The app's context, whose res/raw/pc_settings reads with productionApiUrl set to apiUrl:
     * the setting is changed at run time where the library reads it.
     */
    public static Context withApiUrl(final Application app, final String apiUrl) {
        final Resources base = app.getResources();
        final int settingsId = base.getIdentifier("pc_settings", "raw", app.getPackageName());
        // Built over the app's own assets, metrics and configuration, so every other resource
        // reads exactly as before.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                InputStream in = super.openRawResource(id);
                // Only the settings resource is rewritten; any other id gets the original stream.
                if (id != settingsId) {
                    return in;
                }
                try {
                    Properties settings = new Properties();
                    settings.load(in);
                    settings.setProperty("productionApiUrl", apiUrl);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The properties are written back in Properties format, so the library reads
                    // the same keys with only productionApiUrl changed.
                    settings.store(out, null);
                    return new ByteArrayInputStream(out.toByteArray());
                } catch (IOException e) {
                    // openRawResource declares no checked exception, so a read failure is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }
        };
        // Only getResources is overridden; every other call goes to the app itself.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** Points the library at the stand-in where it reads its settings: the resources of the game's Activity. */
    public static void useApiUrl(Activity activity, String apiUrl) throws Exception {
        // Sets the activity's private mResources field by reflection, so its getResources returns
        // the rewritten resources; this depends on ContextThemeWrapper keeping that field.
        Field resources = ContextThemeWrapper.class.getDeclaredField("mResources");
        resources.setAccessible(true);
        resources.set(activity, withApiUrl(activity.getApplication(), apiUrl).getResources());
    }

    /** The singleton outlives a test in the JVM; each test starts the library afresh. */
    public static void resetSingleton() throws Exception {
        Field instance = PCSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance field makes the next initialize create a new singleton.
        instance.set(null, null);
    }

    /** Waits up to 30 s for the condition, running the main looper's posted work meanwhile. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 30000 ms of wall time; the condition is checked first, so one that
        // already holds returns without waiting.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // Idling the main looper runs callbacks the library posted there; without it, a
            // condition that depends on posted work would never become true.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the library's background threads time to progress between
            // checks.
            Thread.sleep(20);
        }
    }

    /**
     * Returns matches in the server's order, or an empty list if there are none.
     */
    public static List<RewardsServer.Received> received(RewardsServer server, String method, String path) {
        List<RewardsServer.Received> found = new ArrayList<RewardsServer.Received>();
        for (RewardsServer.Received r : server.received()) {
            if (r.method.equals(method) && r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    /**
     * Runs the request queue as Android would: hands the started service intents to
     * AsyncHttpRequestService, then fires the alarm it set and waits for that pass to end.
     */
    public static void runQueue(Application app, ServiceController<AsyncHttpRequestService> service) throws Exception {
        deliverStarted(app, service);
        processQueue(app, service);
    }

    /** Hands the started service intents to the service and waits for its queue alarm. */
    public static void deliverStarted(Application app, ServiceController<AsyncHttpRequestService> service) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Start ids are pre-incremented from the shared counter, so each call gets a new id.
            service.get().onStartCommand(intent, 0, ++startIds);
        }
        final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Once the alarm is scheduled, the intents have been taken in, and processQueue has an
        // alarm to read.
        await("the queue alarm", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(alarms).peekNextScheduledAlarm() != null;
            }
        });
    }

    /** Fires the queue alarm and waits for the pass over the queue to end. */
    public static void processQueue(Application app, ServiceController<AsyncHttpRequestService> service) throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The intent saved in the alarm's PendingIntent is replayed at once instead of waiting for
        // the alarm time.
        Intent process = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        final int processId = ++startIds;
        final AsyncHttpRequestService s = service.get();
        s.onStartCommand(process, 0, processId);
        await("the queue pass", new Callable<Boolean>() {
            public Boolean call() {
                // Compared against this pass's own id, so a stopSelf from an earlier start does
                // not end the wait.
                return shadowOf(s).getStopSelfId() == processId;
            }
        });
    }

    /**
     * Never reset, so ids keep rising across tests.
     */
    private static int startIds;

    public static ServiceController<AsyncHttpRequestService> queueService() {
        // Created but not started; every onStartCommand call comes from the helpers above.
        return Robolectric.buildService(AsyncHttpRequestService.class).create();
    }
}
