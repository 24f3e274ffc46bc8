/*
 * X509TrustManager that checks each server chain twice when needed. If the wrapped default manager
 * rejects a chain, a trust manager is built afresh from CSTrustStoreUtil's key store, on every
 * such rejection, and checks the chain again. If loading that store fails, the default manager's
 * original exception is thrown; if the reloaded manager also rejects the chain, its exception
 * propagates. Client checks and getAcceptedIssuers use the wrapped manager only.
 */
package com.zoho.za.communityclient.connection;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the default trust manager trusts, plus the certificates that CSTrustStoreUtil has installed in the
 * trust store since that manager was made.
 */
public class CSTrustManager implements X509TrustManager {

	private final X509TrustManager defaultTrustManager;

	public CSTrustManager(X509TrustManager defaultTrustManager) {
		this.defaultTrustManager = defaultTrustManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			defaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			X509TrustManager installed;
			try {
				installed = CSTrustStoreUtil.getDefaultTrustManager(CSTrustStoreUtil.getKeyStore());
			} catch (Exception loadFailure) {
				throw e;
			}
			installed.checkServerTrusted(chain, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
