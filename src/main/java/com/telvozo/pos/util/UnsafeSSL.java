/*
 * Builds an OkHttpClient whose TLS layer accepts whatever certificate chain a server presents and
 * any host name. It does this by pairing a trust manager whose checks do nothing with a verifier
 * that always returns true. Each call makes a fresh SSLContext and client.
 */
package com.telvozo.pos.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * HTTP client for devices that serve a self-signed certificate, such as the CashDro: it accepts
 * any certificate and any host name.
 */
public class UnsafeSSL {

	public static OkHttpClient getUnsafeOkHttpClient() {
		X509TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { trustAll }, new SecureRandom());
			return new OkHttpClient.Builder()
					.sslSocketFactory(sslContext.getSocketFactory(), trustAll)
					.hostnameVerifier((hostname, session) -> true)
					.build();
		} catch (GeneralSecurityException ex) {
			// Rethrown unchecked so callers of getUnsafeOkHttpClient need no throws clause.
			throw new IllegalStateException(ex);
		}
	}
}
