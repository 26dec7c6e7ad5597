/*
 * Creates Apache HttpClient instances meant for many requests over reused connections. The factory
 * sets the timeouts and stale-connection checking, and the client subclass installs a keep-alive
 * strategy. That strategy reads each response's Keep-Alive header to decide how long the idle
 * connection may stay pooled, and never allows longer than three minutes.
 */
package com.evsavio.android.http;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpClientFactory {

    /**
     * A keep-alive client (30 s to connect, 60 s waiting for data); the caller shuts its
     * connection manager down when done.
     */
    public static HttpClient createMultiConnectionClient() {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        // Checks a pooled connection before reusing it, at a small cost per request, so a
        // connection the server has already dropped is not used.
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        return new KeepAliveHttpClient(params);
    }

    // Client that uses a keep-alive strategy to keep the connection re-usable for an arbitrary
    // number of requests.
    static class KeepAliveHttpClient extends DefaultHttpClient {

        /** Shouldn't use this. */
        private KeepAliveHttpClient(ClientConnectionManager conman, HttpParams params) {
            super(conman, params);
            // 3 minutes
            setKeepAliveStrategy(new KeepAliveStrategy(180000L));
        }

        /** Creates a client using explicitly given HTTP parameters. */
        /* package */ KeepAliveHttpClient(HttpParams params) {
            super(params);
            // 3 minutes
            setKeepAliveStrategy(new KeepAliveStrategy(180000L));
        }
    
        /**
         * Uses the server's Keep-Alive timeout, capped at timeoutMillis.
         */
        static class KeepAliveStrategy implements ConnectionKeepAliveStrategy {

            /**
             * Upper bound in milliseconds, also used when the server names no timeout.
             */
            private final long timeoutMillis;
        
            KeepAliveStrategy(long timeoutMillis) {
                this.timeoutMillis = timeoutMillis;
            }
        
            @Override
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                // -1 marks that no usable timeout has been found yet.
                long keepAlive = -1;
                // A header such as "Keep-Alive: timeout=5, max=100" yields one element per
                // name=value pair.
                HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
                while (it.hasNext()) {
                    HeaderElement he = it.nextElement();
                    String param = he.getName();
                    String value = he.getValue();
                    // Elements without a value, and other names such as max, are skipped.
                    if (value != null && param.equalsIgnoreCase("timeout")) {
                        try {
                            // The header value is in seconds. For example, "timeout=5" gives 5000 ms.
                            // If several valid timeouts appear, the last one wins.
                            keepAlive = Long.parseLong(value) * 1000;
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }
                // A missing, unparsable or negative timeout gives timeoutMillis. For example,
                // "timeout=600" gives 600000 ms, which is capped to 180000.
                keepAlive = keepAlive < 0 ? timeoutMillis : Math.min(timeoutMillis, keepAlive);
                return keepAlive;
            }
        
        }
    
    }
}
