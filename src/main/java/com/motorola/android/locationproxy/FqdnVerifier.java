package com.motorola.android.locationproxy;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * Checks the CN and SAN names of the server certificate against the FQDN.
 */
public class FqdnVerifier implements HostnameVerifier {
    private final HostnameVerifier mVerifier = new StrictHostnameVerifier();

    public boolean verify(String fqdn, SSLSession session) {
        return mVerifier.verify(fqdn, session);
    }
}
