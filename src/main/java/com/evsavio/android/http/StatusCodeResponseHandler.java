/*
 * Response handler for requests where only the HTTP status code matters, for use with
 * HttpClient.execute.
 */
package com.evsavio.android.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Answers the response's status code, after consuming its body so the connection can be reused.
 */
public class StatusCodeResponseHandler implements ResponseHandler<Integer> {

    @Override
    public Integer handleResponse(final HttpResponse response) throws IOException {
        EntityUtils.consume(response.getEntity());
        return response.getStatusLine().getStatusCode();
    }
}
