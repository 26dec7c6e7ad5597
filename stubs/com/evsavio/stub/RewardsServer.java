// Stand-in for the rewards server (com.evsavio.android): a small HTTP server on 127.0.0.1 for tests and runs.
package com.evsavio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the rewards server that com.evsavio.android talks to (the real service cannot be
 * had). A small HTTP server on 127.0.0.1 serving the API the library calls under /v1, keeping
 * per app and device (Authorization app id + android_id) a token balance, events, sessions,
 * log messages and vouchers, and answering in the shapes the library's handlers read:
 * <ul>
 * <li>POST sessions (timestamp), POST log (message, data), POST events (events = JSON array);</li>
 * <li>POST rewards (amount and/or rewards = {source: n}): adds the tokens, answers "ok" per entry
 * sent ("fail" for an amount that is not a positive number) and a dialog_url page;</li>
 * <li>POST apps (apps = JSON array, source): answers the url of a shop page for this account;
 * the page lists the balance and buys a sku for a price in tokens (GET shop/buy), which creates
 * a voucher;</li>
 * <li>GET vouchers (acknowledged=all lists acknowledged ones too): signed_data and signature;
 * PUT vouchers (transaction_id = JSON array) acknowledges them.</li>
 * </ul>
 * Without Authorization it answers 401, without a required parameter 400, with a message.
 * The library is pointed at it through its productionApiUrl setting (res/raw/pc_settings).
 */
public class RewardsServer {

    /** One request as received: method, path and its query and form parameters. */
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Received(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    static class Account {
        int tokens;
        int sessions;
        final List<String> events = new ArrayList<String>();
        final List<String> log = new ArrayList<String>();
        final List<JSONObject> vouchers = new ArrayList<JSONObject>();
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final String url;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, String> shopSessions = new HashMap<String, String>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private int nextId = 1;

    private RewardsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at the given port, 0 for a free one. */
    public static RewardsServer start(int port) throws IOException {
        return new RewardsServer(port);
    }

    /** The base address, the value for productionApiUrl. */
    public String getUrl() {
        return url;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A copy of the requests received so far, in order. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<Received>(received);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(uri.getRawQuery(), params);
        parseForm(new String(readBody(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        String path = uri.getPath();
        received.add(new Received(method, path, params));
        int status = 200;
        String body;
        String type = "application/json";
        try {
            synchronized (this) {
                if (path.startsWith("/v1/shop") || path.equals("/v1/dialog")) {
                    type = "text/html; charset=utf-8";
                    Account account = shopSessions.containsKey(params.get("session")) ? accounts.get(shopSessions.get(params.get("session"))) : null;
                    if (path.equals("/v1/dialog")) {
                        body = page("Reward", "You earned " + params.get("tokens") + " tokens. Balance: " + params.get("balance") + ".");
                    } else if (account == null) {
                        status = 404;
                        body = page("Shop", "Unknown shop session.");
                    } else if (path.equals("/v1/shop")) {
                        body = page("Shop", "Balance: " + account.tokens + " tokens."
                                + "<form action=\"/v1/shop/buy\"><input type=\"hidden\" name=\"session\" value=\"" + params.get("session") + "\">"
                                + "SKU <input name=\"sku\"> Price <input name=\"price\"> <input type=\"submit\" value=\"Buy\"></form>");
                    } else if (path.equals("/v1/shop/buy")) {
                        int price = parseInt(params.get("price"));
                        String sku = params.get("sku");
                        if (sku == null || sku.length() == 0 || price < 0) {
                            status = 400;
                            body = page("Shop", "A sku and a price are needed.");
                        } else if (price > account.tokens) {
                            status = 402;
                            body = page("Shop", "Not enough tokens: " + account.tokens + " of " + price + ".");
                        } else {
                            account.tokens -= price;
                            JSONObject voucher = new JSONObject();
                            voucher.put("transaction_id", "txn-" + nextId++);
                            voucher.put("sku", sku);
                            voucher.put("acknowledged", false);
                            account.vouchers.add(voucher);
                            body = page("Shop", "Bought " + sku + " (" + voucher.getString("transaction_id") + "). Balance: " + account.tokens + " tokens.");
                        }
                    } else {
                        status = 404;
                        body = page("Shop", "Not found.");
                    }
                } else {
                    JSONObject json = new JSONObject();
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    if (auth == null || !auth.startsWith("Basic ")) {
                        status = 401;
                        json.put("message", "Missing app id");
                    } else {
                        String appId = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                        String key = appId + "/" + params.get("android_id");
                        Account account = accounts.get(key);
                        if (account == null) {
                            account = new Account();
                            accounts.put(key, account);
                        }
                        status = api(method, path, params, account, key, appId, json);
                    }
                    body = json.toString();
                }
            }
        } catch (JSONException e) {
            status = 400;
            body = "{\"message\":" + JSONObject.quote("Malformed JSON parameter: " + e.getMessage()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private int api(String method, String path, Map<String, String> params, Account account, String key, String appId,
            JSONObject json) throws JSONException {
        String endpoint = method + " " + path;
        if (endpoint.equals("POST /v1/sessions")) {
            if (params.get("timestamp") == null) return missing(json, "timestamp");
            json.put("sessions", ++account.sessions);
        } else if (endpoint.equals("POST /v1/log")) {
            if (params.get("message") == null) return missing(json, "message");
            account.log.add(params.get("message"));
            json.put("logged", params.get("message"));
        } else if (endpoint.equals("POST /v1/events")) {
            if (params.get("events") == null) return missing(json, "events");
            JSONArray events = new JSONArray(params.get("events"));
            for (int i = 0; i < events.length(); i++) {
                account.events.add(events.getString(i));
            }
            json.put("events", events.length());
        } else if (endpoint.equals("POST /v1/rewards")) {
            if (params.get("amount") == null && params.get("rewards") == null) return missing(json, "amount");
            int granted = 0;
            if (params.get("amount") != null) {
                int amount = parseInt(params.get("amount"));
                json.put("amount", amount > 0 ? "ok" : "fail");
                granted += Math.max(amount, 0);
            }
            if (params.get("rewards") != null) {
                JSONObject rewards = new JSONObject(params.get("rewards"));
                JSONObject acks = new JSONObject();
                for (Iterator<String> it = rewards.keys(); it.hasNext();) {
                    String source = it.next();
                    int amount = rewards.optInt(source, -1);
                    acks.put(source, amount > 0 ? "ok" : "fail");
                    granted += Math.max(amount, 0);
                }
                json.put("rewards", acks);
            }
            account.tokens += granted;
            json.put("dialog_url", url + "/v1/dialog?tokens=" + granted + "&balance=" + account.tokens);
        } else if (endpoint.equals("POST /v1/apps")) {
            if (params.get("apps") == null) return missing(json, "apps");
            new JSONArray(params.get("apps"));
            String session = UUID.randomUUID().toString();
            shopSessions.put(session, key);
            String source = params.get("source");
            json.put("url", url + "/v1/shop?session=" + session + (source == null ? "" : "&source=" + encode(source)));
        } else if (endpoint.equals("GET /v1/vouchers")) {
            boolean all = "all".equals(params.get("acknowledged"));
            JSONArray rewards = new JSONArray();
            for (JSONObject voucher : account.vouchers) {
                if (all || !voucher.getBoolean("acknowledged")) {
                    rewards.put(new JSONObject().put("transaction_id", voucher.get("transaction_id")).put("sku", voucher.get("sku")));
                }
            }
            String data = new JSONObject().put("rewards", rewards).toString();
            json.put("signed_data", data);
            json.put("signature", sign(appId, data));
        } else if (endpoint.equals("PUT /v1/vouchers")) {
            if (params.get("transaction_id") == null) return missing(json, "transaction_id");
            JSONArray ids = new JSONArray(params.get("transaction_id"));
            JSONArray acknowledged = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                for (JSONObject voucher : account.vouchers) {
                    if (voucher.getString("transaction_id").equals(ids.getString(i))) {
                        voucher.put("acknowledged", true);
                        acknowledged.put(ids.getString(i));
                    }
                }
            }
            json.put("acknowledged", acknowledged);
        } else {
            json.put("message", "No endpoint " + endpoint);
            return 404;
        }
        return 200;
    }

    /** Whether the voucher of this transaction id has been acknowledged (false when none). */
    public synchronized boolean isAcknowledged(String transactionId) throws JSONException {
        for (Account account : accounts.values()) {
            for (JSONObject voucher : account.vouchers) {
                if (voucher.getString("transaction_id").equals(transactionId)) {
                    return voucher.getBoolean("acknowledged");
                }
            }
        }
        return false;
    }

    private static int missing(JSONObject json, String param) throws JSONException {
        json.put("message", "Missing required param " + param);
        return 400;
    }

    private static String sign(String appId, String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((appId + "\n" + data).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String page(String title, String text) {
        return "<html><head><title>" + title + "</title></head><body><p>" + text + "</p></body></html>";
    }

    private static int parseInt(String s) {
        try {
            return s == null ? -1 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.length() == 0) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
