/*
 * Checks certificate chains by passing each call to the runtime's default X.509 trust manager,
 * which the constructor looks up once. Construction throws IllegalStateException when none can be
 * obtained, so every built instance has a delegate.
 */
package com.ibm.rdm.ui;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Decides whether the certificates of the repositories reached over https are trusted: with the
 * Java runtime's trust settings, as the repository client's own connections do.
 */
public class RRCTrustManager implements X509TrustManager {

	private final X509TrustManager delegate;

	public RRCTrustManager() {
		X509TrustManager found = null;
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the runtime's default trust store.
			factory.init((KeyStore) null);
			// Only the first X509TrustManager returned is kept.
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					found = (X509TrustManager) trustManager;
					break;
				}
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
		// Failing here keeps the delegate from ever being null in the check methods.
		if (found == null) {
			throw new IllegalStateException("No X.509 trust manager"); //$NON-NLS-1$
		}
		delegate = found;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Throws CertificateException for an untrusted chain; returning normally means trusted.
		delegate.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}
}
