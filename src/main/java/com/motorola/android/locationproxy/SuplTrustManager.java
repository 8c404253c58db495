/*
 * Combines the X509 trust managers of several key stores into one, which accepts a chain as soon
 * as any of them accepts it. The constructor builds a TrustManagerFactory for each store and keeps
 * the X509 managers in store order. Both check methods try those managers in that order and throw
 * CertificateException only after every one has refused. getAcceptedIssuers joins the issuer lists
 * of all of them.
 */
package com.motorola.android.locationproxy;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a chain when the trust manager of any one of the given key stores trusts it.
 */
public class SuplTrustManager implements X509TrustManager {
    private final List<X509TrustManager> mTrustManagers = new ArrayList<X509TrustManager>();

    public SuplTrustManager(KeyStore[] keyStores) {
        for (KeyStore ks : keyStores) {
            try {
                TrustManagerFactory tmf =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null entry in keyStores makes the factory fall back to the platform's default
                // trust material, as TrustManagerFactory does for a null store.
                tmf.init(ks);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        mTrustManagers.add((X509TrustManager) tm);
                    }
                }
            } catch (Exception e) {
                // a store that can't give a trust manager trusts nothing
            }
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // The first manager that returns without throwing ends the check. The order of keyStores
        // therefore only affects which store is asked first, not the result.
        for (X509TrustManager tm : mTrustManagers) {
            try {
                tm.checkClientTrusted(chain, authType);
                return;
            } catch (Exception e) {
                // try the next store
            }
        }
        // With an empty list, for example when every store failed in the constructor, no chain is
        // trusted and this throws at once.
        throw new CertificateException("Client certificate not trusted");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        for (X509TrustManager tm : mTrustManagers) {
            try {
                tm.checkServerTrusted(chain, authType);
                return;
            } catch (Exception e) {
                // try the next store
            }
        }
        throw new CertificateException("Server certificate not trusted");
    }

    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<X509Certificate>();
        for (X509TrustManager tm : mTrustManagers) {
            // Issuers that appear in several stores are added once for each store.
            issuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
