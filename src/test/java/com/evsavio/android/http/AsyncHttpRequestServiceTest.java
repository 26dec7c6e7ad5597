/*
 * Queues requests to AsyncHttpRequestService the way the library does, runs the queue through
 * RewardsTestSupport, and reads the service's SQLite request table to see what is kept. A sent
 * request is removed, and a failing one stays with its failure_count raised by one per pass. After
 * the third failed send the row is removed, and a row whose stored JSON cannot be read is removed
 * without any send.
 */
package com.evsavio.android.http;

import static com.evsavio.android.RewardsTestSupport.deliverStarted;
import static com.evsavio.android.RewardsTestSupport.processQueue;
import static com.evsavio.android.RewardsTestSupport.received;
import static com.evsavio.android.RewardsTestSupport.runQueue;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsavio.android.RewardsTestSupport;
import com.evsavio.android.api.APIRequestExecutor;
import com.evsavio.stub.RewardsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The request queue's send, retry and delete rules, against the rewards-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AsyncHttpRequestServiceTest {

    private RewardsServer server;
    private Application app;
    private ServiceController<AsyncHttpRequestService> service;

    @Before
    public void setUp() throws Exception {
        server = RewardsServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // One service per test, shared by runQueue and the later processQueue calls, so each retry
        // pass runs on the same instance.
        service = RewardsTestSupport.queueService();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Queues a request as the library does: an intent started to the service. */
    private void queue(String path) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("message", "queued"));
        // The single message parameter identifies this request at the server; the full URL goes
        // into the intent, so a path the server does not serve makes the send fail.
        app.startService(AsyncHttpRequestService.createIntentForRequest(app,
                APIRequestExecutor.constructAPIRequest(null, "app-key", server.getUrl() + path, params)));
    }

    private SQLiteDatabase database() {
        // The database file is named after the RequestManager class; it is opened read-write
        // because one test edits a row.
        return SQLiteDatabase.openDatabase(app.getDatabasePath(
                "com.evsavio.android.http.AsyncHttpRequestService$RequestManager.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private List<Integer> failureCounts() {
        SQLiteDatabase db = database();
        List<Integer> counts = new ArrayList<Integer>();
        // Failure counts are listed in row order; an empty list means no request rows remain.
        Cursor cursor = db.rawQuery("select failure_count from request order by _id", null);
        while (cursor.moveToNext()) {
            counts.add(cursor.getInt(0));
        }
        cursor.close();
        db.close();
        return counts;
    }

    @Test
    public void sentRequestIsDeleted() throws Exception {
        queue("/v1/log");
        runQueue(app, service);
        List<RewardsServer.Received> log = received(server, "POST", "/v1/log");
        assertEquals(1, log.size());
        assertEquals("queued", log.get(0).params.get("message"));
        assertEquals(Collections.emptyList(), failureCounts());
    }

    @Test
    public void requestStaysQueuedWhileServerIsDownAndIsSentWhenBack() throws Exception {
        // The port is kept so that a server restarted on it receives the request still addressed
        // to the old URL.
        int port = server.getPort();
        queue("/v1/log");
        server.stop();
        runQueue(app, service);
        // The first failed pass leaves the row in place with a count of 1, and the second raises
        // it to 2.
        assertEquals(Arrays.asList(1), failureCounts());
        processQueue(app, service);
        assertEquals(Arrays.asList(2), failureCounts());
        server = RewardsServer.start(port);
        // With the server back, the third pass sends the request, and the sent row is deleted.
        processQueue(app, service);
        assertEquals(1, received(server, "POST", "/v1/log").size());
        assertEquals(Collections.emptyList(), failureCounts());
    }

    @Test
    public void requestFailingThreeTimesIsDeleted() throws Exception {
        // The server records each try at this path, yet the send counts as failed.
        queue("/v1/nowhere");
        runQueue(app, service);
        processQueue(app, service);
        assertEquals(Arrays.asList(2), failureCounts());
        processQueue(app, service);
        // Three tries reached the server and the row is gone: the third failure deletes the row
        // instead of keeping it with a count of 3.
        assertEquals(3, received(server, "POST", "/v1/nowhere").size());
        assertEquals(Collections.emptyList(), failureCounts());
    }

    @Test
    public void rowWithBadJsonIsDeleted() throws Exception {
        queue("/v1/log");
        // deliverStarted stores the row without sending it, which leaves a window to overwrite
        // host_json before the pass runs.
        deliverStarted(app, service);
        SQLiteDatabase db = database();
        db.execSQL("update request set host_json = ?", new Object[] {"{not json"});
        db.close();
        processQueue(app, service);
        // The unreadable row is dropped without any request reaching the server.
        assertEquals(0, server.received().size());
        assertEquals(Collections.emptyList(), failureCounts());
    }
}
