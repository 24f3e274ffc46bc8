/*
 * Manages the JVM trust store file and an SSL socket factory built on it. The file path and
 * password come from system properties, with fixed defaults. getADSSSLSocketFactory wraps the
 * store's default X509 trust manager in a CSTrustManager and caches both in static fields on first
 * use. installCertificateToTrustStore captures a server's chain during a handshake and writes it
 * back to the store file, and trustProductURL runs that for an HTTPS URL. getCertificateDetails
 * reports the leaf certificate of a URL as JSON.
 */
package com.zoho.za.communityclient.connection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class CSTrustStoreUtil {

	/**
	 * Both fields are filled lazily on first use and kept for the life of the class.
	 */
	private static CSTrustManager adsTrustManager = null;
	private static SSLSocketFactory adsSSLSocketFactory = null;
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private static File getTrustStore(){
		// A relative default resolves against the process working directory.
		String trustStore = "../jre/lib/security/cacerts";
		if (System.getProperty("javax.net.ssl.trustStore") != null) {
			trustStore = System.getProperty("javax.net.ssl.trustStore");
		}
		return new File(trustStore);
	}

	private static String getTrustStorePwd(){
		String trustStoreSecret = "changeit";
		if (System.getProperty("javax.net.ssl.trustStorePassword") != null) {
			trustStoreSecret = System.getProperty("javax.net.ssl.trustStorePassword");
		}
		return trustStoreSecret;
	}

	public static KeyStore getKeyStore() throws Exception {
		File trustStore = CSTrustStoreUtil.getTrustStore();
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try(InputStream in = new FileInputStream(trustStore)) {
			keyStore.load(in, getTrustStorePwd().toCharArray());
		}
		return keyStore;
	}

	public static X509TrustManager getDefaultTrustManager(KeyStore keyStore) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		// Only the first manager is taken; for the default algorithm that is the X509 one, so the
		// cast holds.
		X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
		return defaultTrustManager;
	}

	/**
	 * Once created, the manager is reused, so the keyStore argument only matters on the first
	 * call.
	 */
	public static CSTrustManager getCSTrustManager(KeyStore keyStore) throws Exception {
		if(adsTrustManager == null){
			adsTrustManager = new CSTrustManager(getDefaultTrustManager(keyStore));
		}
		return adsTrustManager;
	}

	public static SSLSocketFactory getSSLSocketFactory(String type, TrustManager tm) throws Exception {
		SSLContext context = SSLContext.getInstance(type);
		context.init(null, new TrustManager[]{tm}, null);
		return context.getSocketFactory();
	}
	
	/**
	 * On failure the platform default factory is returned without being cached, so the next call
	 * tries again.
	 */
	public static SSLSocketFactory getADSSSLSocketFactory() {
		if(adsSSLSocketFactory == null){
			try {
				CSTrustManager adsTrustManager = CSTrustStoreUtil.getCSTrustManager(getKeyStore());
				adsSSLSocketFactory = CSTrustStoreUtil.getSSLSocketFactory("SSL",adsTrustManager);
			} catch (Exception e) {
				LOGGER.log(Level.FINE,"Exception while getting ADS SSL SocketFactory : "+e.getMessage());
				return HttpsURLConnection.getDefaultSSLSocketFactory();
			}
		}
		return adsSSLSocketFactory;
	}

	/**
	 * The saving trust manager records the chain before delegating. That means the chain is
	 * captured even when the default check rejects it, which is why a failed handshake is only
	 * logged and processing continues.
	 */
	public static void installCertificateToTrustStore(String hostname, int port) {
		OutputStream out = null;
		try {

			File trustStore = CSTrustStoreUtil.getTrustStore();
			KeyStore keyStore = CSTrustStoreUtil.getKeyStore();

			X509TrustManager defaultTrustManager = getDefaultTrustManager(keyStore);
			final X509Certificate[][] serverChain = new X509Certificate[1][];
			X509TrustManager savingTrustManager = new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return defaultTrustManager.getAcceptedIssuers();
				}
				public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
					defaultTrustManager.checkClientTrusted(certs, authType);
				}
				public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
					serverChain[0] = certs;
					defaultTrustManager.checkServerTrusted(certs, authType);
				}
			};
			SSLSocketFactory factory = getSSLSocketFactory("TLS",savingTrustManager);
			try (SSLSocket socket = (SSLSocket) factory.createSocket(hostname, port)) {
				LOGGER.log(Level.FINE,"Trying to Connect to Server");
				// A ten-second read timeout stops the handshake from blocking indefinitely on a
				// silent server.
				socket.setSoTimeout(10000);
				socket.startHandshake();
				LOGGER.log(Level.FINE,"No Error Server Already Trusted");
			}
			catch (Exception e) {
				LOGGER.log(Level.FINE,"SSL Handshake Failed :"+e.getMessage());
			}

			X509Certificate[] chain = serverChain[0]; 
			// The chain stays null only if the handshake never reached the server certificate
			// check, for example on a refused connection or a timeout.
			if(chain == null) {
				LOGGER.log(Level.FINE,"Unable to obtain Certificate Chain");
				throw new Exception("no_certificate_installed");
			}
			LOGGER.log(Level.FINE,"Server sent " + chain.length + " certificate(s)");

			for (int i=0; i < chain.length; i++) {
				X509Certificate cert = chain[i];
				// Host "h" on port 443 with two certificates gives aliases "h-443-1" and
				// "h-443-2"; re-running overwrites entries with the same alias.
				String alias = hostname + "-" + port + "-" + (i+1);
				keyStore.setCertificateEntry(alias, cert);

				LOGGER.log(Level.FINE,"Added certificate to keystore "+trustStore.getPath()+" using alias '"+alias+"'");

			}
			// The whole key store, old entries plus new, is rewritten to the same file, and errors
			// are logged rather than thrown.
			out = new FileOutputStream(trustStore.getPath());
			keyStore.store(out, getTrustStorePwd().toCharArray());
		} catch (Exception e) {
			LOGGER.log(Level.FINE,"Error while installing certificate : "+e);
		}
		finally{
			try {
				if(out!=null){
					out.close();
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,e.getMessage(),e);
			}
		}
	}

	/**
	 * Rejects non-HTTPS URLs before connecting. Connection failures propagate to the caller.
	 */
	public static JSONObject getCertificateDetails(String urlString) throws Exception{
		JSONObject certDetails = new JSONObject();
		URLConnection connection = CSURLConnection.openCSURLConnection(urlString);
		if(!connection.getURL().getProtocol().equalsIgnoreCase("HTTPS")){
			throw new Exception("Not a valid HTTPS Connection. Trying to access a HTTP connection");
		}
		connection.connect();
		Certificate[] certs = ((HttpsURLConnection)connection).getServerCertificates();
		if(certs[0] instanceof X509Certificate) {
			certDetails.put("DN",((X509Certificate) certs[0]).getSubjectDN().getName());
			LdapName ldapName = new LdapName(((X509Certificate) certs[0]).getSubjectDN().getName());
			// Each subject RDN is stored under its type, so a repeated type keeps only the last
			// value.
			for(Rdn rdn: ldapName.getRdns()) {
				certDetails.put(rdn.getType(),(String)rdn.getValue());
			}
			certDetails.put("VALID_FROM", ((X509Certificate) certs[0]).getNotBefore().toString());
			certDetails.put("VALID_TO", ((X509Certificate) certs[0]).getNotAfter().toString());
			certDetails.put("TYPE", ((X509Certificate) certs[0]).getType());
			certDetails.put("VERSION", ((X509Certificate) certs[0]).getVersion()+"");
			certDetails.put("ISSUER", ((X509Certificate) certs[0]).getIssuerDN());
			try {
				((X509Certificate) certs[0]).checkValidity();
			} catch(CertificateExpiredException e) {
				// EXCEPTION holds a message key rather than text, and is absent when the
				// certificate is currently valid.
				certDetails.put("EXCEPTION", "ads.admin.integration_settings.message.certificate_got_expired");
			} catch(CertificateNotYetValidException e) {
				certDetails.put("EXCEPTION", "ads.admin.integration_settings.message.certificate_not_yet_valid");
			}
		}
		return certDetails;
	}

	public static void trustProductURL(String urlString) {
		try {
			URL url = new URL(urlString);
			if(url.getProtocol().equalsIgnoreCase("HTTPS")) {	
				// A URL without an explicit port uses the scheme default, 443 for HTTPS. Non-HTTPS
				// URLs are ignored.
				int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
				CSTrustStoreUtil.installCertificateToTrustStore(url.getHost(),port);
			}
		} catch(Exception e) {
			LOGGER.log(java.util.logging.Level.INFO,"Unable to trust the cerificate. Exception has occured : " + e);
		}
	}

}
