package com.motorola.android.locationproxy;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client of the post: HTTPS goes to the port that the URL names.
 */
public class SuplHttpClient extends DefaultHttpClient {
    public void setHttpsPort(int port) {
        getConnectionManager().getSchemeRegistry().register(
                new Scheme("https", SSLSocketFactory.getSocketFactory(), port));
    }
}
