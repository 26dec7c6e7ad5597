/*
 * Queues outgoing HTTP requests in a SQLite table and sends them later on a background thread, so
 * they survive process death and go out when the network is available. A caller builds an Intent
 * with createIntentForRequest, which flattens the host, request line, headers and body into
 * extras. handleCommand routes that Intent to queueRequest, which stores a row and makes sure a
 * repeating alarm exists. When the alarm fires, startProcessing launches a RequestProcessor
 * thread. That thread pages through the rows, rebuilds and executes each request, and deletes a
 * row once it succeeds or has failed three times. The scheduling state is a shared-preferences
 * timestamp; the running thread is tracked in a field guarded by the service's monitor.
 */
package com.evsavio.android.http;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.evsavio.android.app.PersistentIntentService;
import com.evsavio.android.content.ContentUtils;
import com.evsavio.android.content.ContextUtils;
import com.evsavio.android.sqlite.SQLiteConnectionHelper;
import com.evsavio.android.sqlite.SQLiteConnectionHelper.StatementBlock;
import com.evsavio.android.util.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicRequestLine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpRequestService extends PersistentIntentService {
    private static final String TAG = "AsyncHttpRequestService";
    // 15 minutes
    private static final long QUEUE_PROCESSING_PERIOD = 1000 * 60 * 15;
    private static final String PREFERENCES_NAME = "com.evsavio.android.http.AsyncHttpRequestExecutor";
    /**
     * Holds the time at which the next queue run is expected. scheduleAlarm reads it to decide
     * whether an alarm is still live, and both scheduleAlarm and startProcessing write it.
     */
    private static final String PREF_QUEUE_PROCESSING_LAST_SCHEDULED_TIME = "queueProcessingLastScheduledTime";

    /**
     * The four extras carry one serialized request from createIntentForRequest to queueRequest.
     * The body extra is present only when the request had a non-null entity.
     */
    private static final String REQUEST_HOST_JSON_EXTRA = "requestHostJson";
    private static final String REQUEST_LINE_JSON_EXTRA = "requestLineJson";
    private static final String REQUEST_HEADERS_JSON_EXTRA = "requestHeadersJson";
    private static final String REQUEST_BODY_EXTRA = "requestBody";
    
    /**
     * The only two actions handleCommand acts on; any other action is logged and ignored.
     */
    public static final String ACTION_PROCESS_REQUEST_QUEUE = AsyncHttpRequestService.class.getName() + "$ProcessRequestQueue";
    public static final String ACTION_QUEUE_REQUEST = AsyncHttpRequestService.class.getName() + "$SendRequest";
    
    /**
     * Created in onCreate and then read both by command handling and by the RequestProcessor
     * thread, hence volatile. requestProcessor is read and written only inside the synchronized
     * methods.
     */
    private volatile RequestManager requestManager;
    private RequestProcessor requestProcessor;

    /**
     * With a sticky start mode the system may restart the service with a null Intent;
     * handleCommand treats that case as a request to reschedule.
     */
    public AsyncHttpRequestService() {
        super(TAG);
        setStartMode(START_STICKY);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        requestManager = new RequestManager(this);
    }
    
    @Override
    protected boolean shutdownEnabled() {
        // Reports shutdown as allowed only while no unfinished processor thread exists, so a queue
        // run in progress keeps the service alive.
        return !isProcessorRunning();
    }
    
    /**
     * Each extra is parsed and then re-serialized, so malformed JSON throws JSONException before
     * anything reaches the database. The row is inserted first and the alarm is ensured second, so
     * a stored request always has a scheduled run.
     */
    private void queueRequest(Intent intent) throws JSONException {
        JSONObject json = new JSONObject(intent.getStringExtra(REQUEST_HOST_JSON_EXTRA));
        String requestHostJson = json.toString();
        
        json = new JSONObject(intent.getStringExtra(REQUEST_LINE_JSON_EXTRA));
        String requestLineJson = json.toString();
        
        JSONArray array = new JSONArray(intent.getStringExtra(REQUEST_HEADERS_JSON_EXTRA));
        String requestHeadersJson = array.toString();
        
        byte[] requestBody = intent.getByteArrayExtra(REQUEST_BODY_EXTRA);
        requestManager.insertRequest(requestHostJson, requestLineJson, requestHeadersJson, requestBody);
        scheduleQueueProcessing();
    }
    
    /**
     * Pushes the expected time one period ahead, so scheduleAlarm treats the repeating alarm as
     * current. Because this method is synchronized together with isProcessorRunning, two process
     * actions arriving at once cannot start two threads.
     */
    synchronized
    private void startProcessing() {
        // Note when we're actually processing the requests, so that we wait another period 
        // before trying to process the queue again.
        setLastScheduledTime(System.currentTimeMillis() + QUEUE_PROCESSING_PERIOD);
        if (!isProcessorRunning()) {
            requestProcessor = new RequestProcessor(this, requestManager);
            requestProcessor.start();
        }
    }
    
    synchronized
    private boolean isProcessorRunning() {
        // A finished processor stays in the field but counts as not running, so the next
        // startProcessing replaces it with a new thread.
        return requestProcessor != null && !requestProcessor.isFinished();
    }
    
    /**
     * Uses the fixed 15-minute period; this is the single path by which the alarm gets created.
     */
    private void scheduleQueueProcessing() {
        SharedPreferences preferences = getPreferences();
        scheduleAlarm(preferences, QUEUE_PROCESSING_PERIOD);
    }
    
    /**
     * Creates the repeating alarm only when the stored timestamp suggests none is pending.
     * Otherwise it leaves the existing alarm alone, so repeated queueing does not keep pushing the
     * first run further away.
     */
    void scheduleAlarm(SharedPreferences preferences, long period) {
        long lastTime = preferences.getLong(PREF_QUEUE_PROCESSING_LAST_SCHEDULED_TIME, -1);
        long now = System.currentTimeMillis();
        
        // If we have never scheduled, or if the last scheduled time lies more than a period ahead
        // or more than a period plus 1 minute behind, we need to schedule the service again.
        if ((lastTime == -1) || (lastTime - now > period) || now - lastTime > period + (1000 * 60)) {
            long scheduleTime = now + period;
            setLastScheduledTime(scheduleTime);
            Intent intent = new Intent(this, AsyncHttpRequestService.class);
            intent.setAction(ACTION_PROCESS_REQUEST_QUEUE);
            
            AlarmManager alarmManager = ContextUtils.getAlarmManager(this);
            // The PendingIntent uses a fixed request code and an Intent with the same component
            // and action every time. AlarmManager therefore replaces the earlier alarm instead of
            // adding a second one.
            alarmManager.setInexactRepeating(AlarmManager.RTC, scheduleTime, period, PendingIntent.getService(this, 0, intent, 0));
        }
    }
    
    private void setLastScheduledTime(long time) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_QUEUE_PROCESSING_LAST_SCHEDULED_TIME, time);
        ContentUtils.writeSharedPreferences(editor);
    }
    
    private final SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }
    
    @Override
    protected void handleCommand(Intent intent) throws JSONException {
        // A sticky restart delivers a null Intent; only the alarm is restored here, and the stored
        // rows wait for the next run.
        if (intent == null) {
            scheduleQueueProcessing();
            return;
        }
        
        String action = intent.getAction();
        // With no action there is nothing to queue or process, so the only thing done is to check
        // that the alarm exists.
        if (action == null) {
            scheduleQueueProcessing();
            return;
        }
        
        if (action.equals(ACTION_QUEUE_REQUEST)) {
            queueRequest(intent);
            return;
        }
        
        if (action.equals(ACTION_PROCESS_REQUEST_QUEUE)) {
            startProcessing();
            return;
        }
        
        Log.w(TAG, "Received command with unrecognized action [" + action + "]: " + intent);
    }
    
    /**
     * Side effect: the entity's Content-Encoding and Content-Type headers are written into the
     * caller's request object. The body is fully read into memory, so an entity that cannot be
     * repeated is consumed.
     */
    public static Intent createIntentForRequest(Context context, HttpUriRequest request) {
        Intent sendIntent = new Intent(context, AsyncHttpRequestService.class);
        sendIntent.setAction(ACTION_QUEUE_REQUEST);
        URI requestURI = request.getURI();
        // The host is rebuilt from the URI's host, port and scheme, because the request itself
        // only carries the request line.
        HttpHost host = new HttpHost(requestURI.getHost(), requestURI.getPort(), requestURI.getScheme());
        JSONObject json = hostToJson(host);
        sendIntent.putExtra(REQUEST_HOST_JSON_EXTRA, json.toString());
        json = requestLineToJson(request.getRequestLine());
        sendIntent.putExtra(REQUEST_LINE_JSON_EXTRA, json.toString());

        // Because we don't actually know what might happen to the Intent (may be sent across
        // processes and JVMs) we need to serialize the HttpRequest entity, store it, and re-inflate
        // it at processing time.
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest) request;
            HttpEntity entity = enclosingRequest.getEntity();
            if (entity != null) {
                // The body is stored as raw bytes and replayed through a ByteArrayEntity, so its
                // content type and encoding must travel as ordinary request headers or they would
                // be lost.
                Header contentEncodingHeader = entity.getContentEncoding();
                if (contentEncodingHeader != null) {
                    request.setHeader(contentEncodingHeader);
                }
                Header contentTypeHeader = entity.getContentType();
                if (contentTypeHeader != null) {
                    request.setHeader(contentTypeHeader);
                }
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try {
                    entity.writeTo(outputStream);
                } catch (IOException e) {
                    // An IOException while buffering the body becomes unchecked, so no Intent is
                    // returned for a body that could not be read.
                    throw new RuntimeException(e);
                }
                sendIntent.putExtra(REQUEST_BODY_EXTRA, outputStream.toByteArray());
            }
        }
        // Headers are collected after the entity headers were copied in, so the two content
        // headers are included in the stored list.
        Header[] allHeaders = request.getAllHeaders();
        JSONArray jsonArray = headersToJson(allHeaders);
        sendIntent.putExtra(REQUEST_HEADERS_JSON_EXTRA, jsonArray.toString());
        
        return sendIntent;
    }

    /**
     * Reads back the keys written by hostToJson; a missing key or a non-integer port throws
     * JSONException.
     */
    static HttpHost parseHost(JSONObject json) throws JSONException {
        String scheme = json.getString("scheme");
        String hostname = json.getString("hostname");
        int port = json.getInt("port");
        return new HttpHost(hostname, port, scheme);
    }
    
    static JSONObject hostToJson(HttpHost host) {
        JSONObject json = new JSONObject();
        try {
            json.put("scheme", host.getSchemeName());
            json.put("hostname", host.getHostName());
            json.put("port", host.getPort());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    /**
     * Rebuilds a request line from the object written by requestLineToJson; the protocol version
     * is nested under its own key and is parsed by parseProtocolVersion.
     */
    static RequestLine parseRequestLine(JSONObject json) throws JSONException {
        String method = json.getString("method");
        String uri = json.getString("uri");
        ProtocolVersion protocolVersion = parseProtocolVersion(json.getJSONObject("protocolVersion"));
        return new BasicRequestLine(method, uri, protocolVersion);
    }

    static JSONObject requestLineToJson(RequestLine requestLine) {
        JSONObject json = new JSONObject();
        try {
            json.put("method", requestLine.getMethod());
            json.put("uri", requestLine.getUri());
            json.put("protocolVersion", protocolVersionToJson(requestLine.getProtocolVersion()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }
    
    static ProtocolVersion parseProtocolVersion(JSONObject json) throws JSONException {
        String protocol = json.getString("protocol");
        int major = json.getInt("major");
        int minor = json.getInt("minor");
        return new ProtocolVersion(protocol, major, minor);
    }
    
    static JSONObject protocolVersionToJson(ProtocolVersion protocolVersion) {
        JSONObject json = new JSONObject();
        try {
            json.put("protocol", protocolVersion.getProtocol());
            json.put("major", protocolVersion.getMajor());
            json.put("minor", protocolVersion.getMinor());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }
    
    /**
     * Each header becomes a two-element array of name and value, and the order is kept, so
     * repeated header names survive the round trip.
     */
    static <T extends Header> JSONArray headersToJson(T[] headers) {
        JSONArray jsonHeaders = new JSONArray();
        for (Header h : headers) {
            JSONArray jsonHeader = new JSONArray();
            jsonHeader.put(h.getName());
            jsonHeader.put(h.getValue());
            jsonHeaders.put(jsonHeader);
        }
        return jsonHeaders;
    }

    static Header[] parseHeaders(JSONArray jsonHeaders) throws JSONException {
        int length = jsonHeaders.length();
        Header[] headers = new Header[length];
        for (int i = 0; i < length; i++) {
            JSONArray jsonHeader = jsonHeaders.getJSONArray(i);
            // A JSON null in the value slot becomes a null header value instead of a string value.
            headers[i] = new BasicHeader(jsonHeader.getString(0), jsonHeader.isNull(1) ? null : jsonHeader.getString(1));
        }
        return headers;
    }
    
    private static class RequestManager {

        /**
         * Owns the single request table. The schema is fixed at version 1.
         */
        private static class DatabaseHelper extends SQLiteOpenHelper {

            private static final String DATABASE_NAME = RequestManager.class.getName() + ".db";
            private static final int DATABASE_VERSION = 1;
            
            DatabaseHelper(Context context) {
                super(context, DATABASE_NAME, null, DATABASE_VERSION);
            }
            
            @Override
            public void onCreate(SQLiteDatabase db) {
                String createSql = "create table " + RequestTable.NAME + " (" + 
                    RequestTable.Columns._ID + " integer primary key autoincrement, " +
                    RequestTable.Columns.HOST_JSON + " text not null, " +
                    RequestTable.Columns.REQUEST_LINE_JSON + " text not null, " +
                    RequestTable.Columns.HEADERS_JSON + " text not null, " +
                    RequestTable.Columns.BODY + " blob, " +
                    RequestTable.Columns.FAILURE_COUNT + " integer not null" +
                ")";
                db.execSQL(createSql);
            }
            
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // No migration exists, so raising DATABASE_VERSION without replacing this method
                // makes opening the database throw.
                throw new UnsupportedOperationException("Cannot upgrade from version [" + oldVersion + "] to version [" + newVersion + "]");
            }
            
        }
        
        public static class RequestTable {

            public static final String NAME = "request";
            
            public static class Columns implements BaseColumns {

                public static final String HOST_JSON = "host_json";
                public static final String REQUEST_LINE_JSON = "request_line_json";
                public static final String HEADERS_JSON = "headers_json";
                public static final String BODY = "body";
                public static final String FAILURE_COUNT = "failure_count";
                
            }
            
            /**
             * Converts the current cursor row into typed ContentValues, choosing the getter from
             * the column name. Queries pass a null projection, so every table column arrives here.
             */
            public static ContentValues readRow(Cursor cursor) {
                ContentValues values = new ContentValues();
                int columnCount = cursor.getColumnCount();
                for (int i = 0; i < columnCount; i++) {
                    String columnName = cursor.getColumnName(i);
                    if (columnName.equals(Columns._ID)) {
                        values.put(columnName, cursor.getLong(i));
                        continue;
                    }
                    if (columnName.equals(Columns.REQUEST_LINE_JSON) || columnName.equals(Columns.HOST_JSON) || columnName.equals(Columns.HEADERS_JSON)) {
                        values.put(columnName, cursor.getString(i));
                        continue;
                    }
                    if (columnName.equals(Columns.BODY)) {
                        values.put(columnName, cursor.getBlob(i));
                        continue;
                    }
                    if (columnName.equals(Columns.FAILURE_COUNT)) {
                        values.put(columnName, cursor.getInt(i));
                        continue;
                    }
                    // Any column without a branch above aborts the read, so a new table column
                    // also needs a case in this method.
                    throw new SQLException("Unrecognized column [" + columnName + "]");
                }
                return values;
            }
            
        }
        
        private final SQLiteConnectionHelper database;

        RequestManager(Context context) {
            database = new SQLiteConnectionHelper(new DatabaseHelper(context));
        }
        
        /**
         * Returns the new row id. A new row starts with a failure count of 0, and insertOrThrow
         * raises SQLException instead of returning -1.
         */
        public long insertRequest(final String requestHostJson, final String requestLineJson, final String requestHeadersJson, final byte[] requestBody) {
           return database.execute(new StatementBlock<Long>() {
                
                @Override
                public Long withDatabase(SQLiteDatabase db) {
                    ContentValues values = new ContentValues();
                    values.put(RequestTable.Columns.HOST_JSON, requestHostJson);
                    values.put(RequestTable.Columns.REQUEST_LINE_JSON, requestLineJson);
                    values.put(RequestTable.Columns.HEADERS_JSON, requestHeadersJson);
                    values.put(RequestTable.Columns.FAILURE_COUNT, 0);
                    // Leaving the body out stores NULL, which the processor uses to decide whether
                    // to build a request without an entity.
                    if (requestBody != null) {
                        values.put(RequestTable.Columns.BODY, requestBody);
                    }
                    return db.insertOrThrow(RequestTable.NAME, null, values);
                }
                
            });
        }
        
        /**
         * Returns rows with an id at or above startId, in ascending id order. The caller pages
         * forward by passing the last id it saw plus one.
         */
        public List<ContentValues> queryRequests(final long startId, final int limit) {
            final List<ContentValues> results = new LinkedList<ContentValues>();
            database.execute(new StatementBlock<Void>() {
                
                @Override
                public Void withDatabase(SQLiteDatabase db) {
                    String selection = RequestTable.Columns._ID + " >= ?";
                    String[] selectionArgs = { Long.toString(startId) };
                    String orderBy = RequestTable.Columns._ID;
                    // A limit of zero or less turns into a null limit, which means all matching
                    // rows.
                    String limitString = (limit > 0) ? Integer.toString(limit) : null;
                    Cursor cursor = db.query(RequestTable.NAME, null, selection, selectionArgs, null, null, orderBy, limitString);
                    try {
                        while (cursor.moveToNext()) {
                            ContentValues values = RequestTable.readRow(cursor);
                            results.add(values);
                        }
                    } finally {
                        cursor.close();
                    }
                    return null;
                }

            });
            return results;
        }
        
        public void incrementFailureCount(final long requestId) {
            database.execute(new StatementBlock<Void>() {

                @Override
                public Void withDatabase(SQLiteDatabase db) {
                    // The increment happens inside the UPDATE statement itself, so it does not
                    // depend on the possibly stale count held in the caller's row.
                    String sql = "update " + RequestTable.NAME + " set " + RequestTable.Columns.FAILURE_COUNT + " = " + RequestTable.Columns.FAILURE_COUNT + "+1 where " + RequestTable.Columns._ID + " = ?";
                    db.execSQL(sql, new Object[] { requestId });
                    return null;
                }
                
            });
        }
        
        /**
         * Returns true only if a row with that id existed and was removed.
         */
        public boolean deleteRequest(final long id) {
            return database.execute(new StatementBlock<Boolean>() {
                
                @Override
                public Boolean withDatabase(SQLiteDatabase db) {
                    String whereClause = RequestTable.Columns._ID + " = ?";
                    String[] whereArgs = { Long.toString(id) };
                    int rowsDeleted = db.delete(RequestTable.NAME, whereClause, whereArgs);
                    return rowsDeleted > 0;
                }
                
            });
        }
        
    }
    
    /**
     * Runs one pass over the queue and then marks itself finished. Each pass is a new thread,
     * because a Thread can only be started once.
     */
    private static class RequestProcessor extends Thread {
        
        private final RequestManager requestManager;
        private final AsyncHttpRequestService service;
        /**
         * Written by this thread and read by the service's synchronized isProcessorRunning on
         * other threads, hence volatile.
         */
        private volatile boolean finished;
        
        public RequestProcessor(AsyncHttpRequestService service, RequestManager requestManager) {
            setName("AsyncHttpRequestService.RequestProcessor");
            this.service = service;
            this.requestManager = requestManager;
        }
        
        public boolean isFinished() {
            return finished;
        }
        
        @Override
        public void run() {
            try {
                // With no network the pass ends at once, and every row stays untouched until a
                // later alarm.
                if (!NetUtils.isConnectedToNetwork(service)) {
                    return;
                }
                // Paging by the last seen id means rows kept after a failure are not fetched again
                // in the same pass. Rows inserted during the pass have higher ids, so they are
                // still picked up. The first query starts from id 0.
                long previousMaxId = -1;
                HttpClient client = HttpClientFactory.createMultiConnectionClient();
                try {
                    while (true) {
                        // Rows are fetched five at a time, and the loop ends only when a query
                        // comes back empty.
                        List<ContentValues> requests = requestManager.queryRequests(previousMaxId + 1, 5);
                        if (requests.isEmpty()) {
                            break;
                        }
                        for (ContentValues row : requests) {
                            long requestId = row.getAsLong(RequestManager.RequestTable.Columns._ID);
                            previousMaxId = requestId;
                            HttpHost host;
                            RequestLine requestLine;
                            Header[] headers;
                            byte[] body;
                            try {
                                JSONObject requestHostJson = new JSONObject(row.getAsString(RequestManager.RequestTable.Columns.HOST_JSON));
                                host = parseHost(requestHostJson);
                                JSONObject requestLineJson = new JSONObject(row.getAsString(RequestManager.RequestTable.Columns.REQUEST_LINE_JSON));
                                requestLine = parseRequestLine(requestLineJson);
                                JSONArray headersJson = new JSONArray(row.getAsString(RequestManager.RequestTable.Columns.HEADERS_JSON));
                                headers = parseHeaders(headersJson);
                                body = row.getAsByteArray(RequestManager.RequestTable.Columns.BODY);
                            } catch (JSONException e) {
                                Log.e(TAG, "Error parsing JSON for request [" + requestId + "]", null);
                                requestManager.deleteRequest(requestId);
                                continue;
                            }
                            
                            HttpRequest request = null;
                            // A NULL body column gives a request without an entity; any stored
                            // bytes, even an empty array, give an entity-enclosing request.
                            if (body == null) {
                                request = new BasicHttpRequest(requestLine);
                            } else {
                                HttpEntityEnclosingRequest enclosingRequest = new BasicHttpEntityEnclosingRequest(requestLine);
                                HttpEntity entity = new ByteArrayEntity(body);
                                enclosingRequest.setEntity(entity);
                                request = enclosingRequest;
                            }
                            request.setHeaders(headers);
                            StatusCodeResponseHandler responseHandler = new StatusCodeResponseHandler();
                            boolean successful = false;
                            try {
                                int statusCode = client.execute(host, request, responseHandler);
                                // Any status of 300 or higher, redirects included, counts as a
                                // failure and is retried under the same limit as an IOException.
                                successful = statusCode < 300;
                            } catch (IOException e) {
                                Log.i(TAG, "Error executing request [" + requestId + "]", e);
                                // If the failure came from losing the network, the pass stops
                                // without charging this row a failure, so it keeps its full retry
                                // count.
                                if (!NetUtils.isConnectedToNetwork(service)) {
                                    return;
                                }
                            }
                            if (successful) {
                                requestManager.deleteRequest(requestId);
                            } else {
                                Integer failureCount = row.getAsInteger(RequestManager.RequestTable.Columns.FAILURE_COUNT);
                                // The count comes from the row as it was queried. Counts 0 and 1
                                // are incremented, and a row that fails with count 2 is deleted,
                                // so a request gets three failed passes at most.
                                if (failureCount < 2) {
                                    requestManager.incrementFailureCount(requestId);
                                } else {
                                    requestManager.deleteRequest(requestId);
                                }
                            }
                        }
                    }
                } finally {
                    // The client's connections are released on every exit path, including the
                    // early return when the network is lost.
                    client.getConnectionManager().shutdown();
                }
            } finally {
                // finished must be set before shutdownIfIdle, so that when the service checks
                // isProcessorRunning it sees this thread as done and may stop.
                finished = true;
                service.shutdownIfIdle();
            }
        }
        
    }
    
}
