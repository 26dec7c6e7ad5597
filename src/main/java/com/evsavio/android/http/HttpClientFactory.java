package com.evsavio.android.http;

import org.apache.http.client.HttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

    /**
     * A keep-alive client (30 s to connect, 60 s waiting for data); the caller shuts its
     * connection manager down when done.
     */
    public static HttpClient createMultiConnectionClient() {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        return new HttpClientFactory$KeepAliveHttpClient(params);
    }
}
