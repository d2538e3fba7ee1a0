/*
 * Performs a blocking HTTP GET with the Apache DefaultHttpClient through a lazily created shared
 * instance and hands back the response body as a stream, or null when the request fails or the
 * status is not 200.
 */
package com.fenverio.endoscope.utils;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpFetcher {

    private static final String tag = "j";

    private static HttpFetcher instance;

    private HttpFetcher() {
        super();
    }

    public static HttpFetcher getInstance() {

        if (instance == null) {

            instance = new HttpFetcher();

        }

        return instance;

    }

    public InputStream fetch(String url) {

        HttpParams httpParams = new BasicHttpParams();

        // Only connecting is limited to 30 seconds; no read timeout is set here.
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);

        HttpClient httpClient = new DefaultHttpClient(httpParams);

        HttpGet httpGet = new HttpGet(url);

        InputStream content = null;

        try {

            HttpResponse httpResponse = httpClient.execute(httpGet);

            // On 200 the open content stream is returned and the caller must close it; any other
            // status shuts down the client's connection manager and leaves the result null.
            if (HttpURLConnection.HTTP_OK == httpResponse.getStatusLine().getStatusCode()) {

                HttpEntity httpEntity = httpResponse.getEntity();

                content = httpEntity.getContent();

            } else {

                httpClient.getConnectionManager().shutdown();

            }

        } catch (Exception e) {

            // Any exception is logged and the method returns null.
            Log.i(tag, e.getMessage());

        }

        return content;

    }

}
