/*
 * Builds and runs outbound HTTP(S) requests for the community client and returns response bodies
 * as strings. Most request paths go through openURLConnectionWithProxy, which applies the proxy
 * from ProxyHandler. Next is openCSURLConnection, which sets timeouts and Connection: close. Last
 * is setCommunityRequestHeader, which adds version and product headers only for URLs under the
 * community API base. The getConnectionResult overloads differ in how params travel (query string,
 * multipart body or JSON body) and in how failures surface; a refused connection becomes a fixed
 * JSON error string instead of an exception. openURLConnection instead opens a direct connection
 * without the proxy.
 */
package com.zoho.za.communityclient.connection;

import com.manageengine.ads.fw.proxy.ProxyHandler;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.ProductClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSURLConnection {

	private static final Logger LOGGER = Logger.getLogger("CSSLogger");
	
	/**
	 * Returns a single trust manager whose server check delegates to the default trust manager
	 * from CSTrustStoreUtil, built on each call. Any failure to obtain that manager is wrapped in
	 * a CertificateException, so the handshake fails rather than proceeding unchecked.
	 */
	public static TrustManager[] getADSTrustManager() {
		TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
	        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
	            return null;
	        }
	        public void checkClientTrusted(X509Certificate[] certs, String authType) {
	        }
	        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
	            X509TrustManager defaultTrustManager;
	            try {
	                defaultTrustManager = CSTrustStoreUtil.getDefaultTrustManager(null);
	            } catch (Exception e) {
	                throw new CertificateException(e);
	            }
	            defaultTrustManager.checkServerTrusted(certs, authType);
	        }
	    } };
	    return trustManagers;
	}
	
	public static void trustAllCertificates(){
		try{
			// Use the platform's default trust managers to validate certificate chains
			final SSLContext sc = SSLContext.getInstance("SSL");
			// Passing null key and trust managers makes the context fall back to the JVM defaults.
			// The resulting factory becomes the process-wide default for every HttpsURLConnection
			// created afterwards; failures are only logged.
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception in trustAllCertificates "+e.getMessage());
		}


	}
	
	public static URLConnection openURLConnection(String url) throws Exception
	{
		URL connectionURL = new URL(url);
		// DEFAULT means HTTPS connections get only the custom host verifier and keep the default
		// socket factory; no proxy is applied on this path.
		return getURLConnection(connectionURL, DEFAULT);
	}
	
	/**
	 * Returns null only when both the proxied attempt and the direct fallback fail, which
	 * openCSURLConnection and openCSURLGetConnection turn into an exception.
	 */
	public static HttpURLConnection openURLConnectionWithProxy(URL connectionURL) {
	
		HttpURLConnection urlConnection = null;
		try {
			JSONObject proxySettings = ProxyHandler.getProxySettings();
			// An empty settings object means no proxy is configured, so the connection goes
			// direct.
			if(proxySettings.length()!=0) {
				
				// PORT is stored as a string and parsed here. A missing key, a non-numeric port or
				// a wrong type throws and drops into the direct-connection fallback below.
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new  InetSocketAddress((String)proxySettings.get("SERVER_NAME"), Integer.parseInt((String)proxySettings.get("PORT"))));
				urlConnection = (HttpURLConnection)connectionURL.openConnection(proxy);
				if(proxySettings.has("USER_NAME")) {
					// Preemptive Basic credentials for the proxy. For example, USER_NAME "u" and
					// PASSWORD "p" are joined as "u:p" and then Base64-encoded.
					String encodedUserPwd = Base64.getEncoder().encodeToString(((String)proxySettings.get("USER_NAME") + ":" + (String)proxySettings.get("PASSWORD")).getBytes(StandardCharsets.UTF_8));
					urlConnection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
				}
		}
			else {
				urlConnection = (HttpURLConnection)connectionURL.openConnection(); 
			}
	
		}
		catch (Exception e) {
			try {
				// Any proxy setup failure silently degrades to a direct connection.
				urlConnection = (HttpURLConnection)connectionURL.openConnection();
			}
			catch(Exception e1) {
				LOGGER.log(Level.INFO, "Exception in Creating URL Connections "+e1.getMessage());
			}
		}
		return urlConnection;
	}
	
	public static HttpURLConnection openCSURLConnection(String url) throws Exception {
		HttpURLConnection urlConnection = openURLConnectionWithProxy(new URL(url));
		if (urlConnection == null) {
			throw new Exception("Unable to open URL connection to: " + url);
		}
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setUseCaches(false);
		// Read timeout of 90 seconds, longer than the 60 seconds used by the direct
		// getURLConnection path.
		urlConnection.setReadTimeout(90000);
		urlConnection.setConnectTimeout(10000);
		urlConnection.setRequestProperty("Connection", "close");
		return urlConnection;
	}

	public static HttpURLConnection openCSURLGetConnection(URL connectionURL) throws Exception {
		HttpURLConnection urlConnection = openURLConnectionWithProxy(connectionURL);
		if (urlConnection == null) {
			throw new Exception("Unable to open URL connection to: " + connectionURL);
		}
		// Timeouts and Connection: close are not set here, unlike openCSURLConnection, so JDK
		// defaults apply.
		urlConnection.setRequestMethod("GET");
		return urlConnection;
	}

	private static URLConnection getURLConnection(URL url, int type) throws Exception
	{
		URLConnection urlConnection = url.openConnection();
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setReadTimeout(60000);  // Time out of 60 Seconds
		urlConnection.setConnectTimeout(10000); //10Seconds
		urlConnection.setRequestProperty("Connection", "close");
		if(url.getProtocol().equalsIgnoreCase("HTTPS"))  //NO I18N
		{
			((HttpsURLConnection)urlConnection).setHostnameVerifier(new CSHostVerifier());
			// OVERRIDE replaces the socket factory with the one from CSTrustStoreUtil; DEFAULT
			// keeps the JVM default.
			if(type  == OVERRIDE)
			{
				((HttpsURLConnection)urlConnection).setSSLSocketFactory(CSTrustStoreUtil.getADSSSLSocketFactory());
			}
		}
		return urlConnection;
	}

	public static String getConnectionResult(String url) throws Exception {
		return getConnectionResult(url, null);
	}

	public static String getConnectionResult(String url, JSONObject params) throws Exception {
		return getConnectionResult(url, params,"GET");
	}
	
	public static String getConnectionResult(String url, JSONObject params, String requestType) throws Exception {
		return getConnectionResult(url, params,requestType,false);
	}

	public static String getConnectionResult(String url, JSONObject params,Boolean addNewLine) throws Exception {
		return getConnectionResult(url, params,"GET",addNewLine);
	}
	
	/**
	 * Params are sent only as a URL-encoded JSON value of the query parameter "params", even for
	 * non-GET methods. addNewLine must be non-null because it is unboxed.
	 */
	public static String getConnectionResult(String url, JSONObject params, String requestType,Boolean addNewLine) throws Exception {
		if (params != null) {
			url = url + "?params=" + URLEncoder.encode(params.toString(), StandardCharsets.UTF_8.toString());
		}
		StringBuilder resultBuilder = new StringBuilder();
		BufferedReader reader = null;
		try {

			HttpURLConnection conn = openCSURLConnection(url);
			// Headers and method must be set before getInputStream, which connects; setting them
			// afterwards throws.
			setCommunityRequestHeader(conn);
			conn.setRequestMethod(requestType);
			// HttpURLConnection throws here for 4xx and 5xx responses, so the code check below
			// only catches other non-200 codes such as 204 or 3xx.
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
			
			int code = conn.getResponseCode();
			if (code != 200) {
				throw new Exception();
			}
			// Without addNewLine, lines are concatenated with their terminators stripped, which
			// suits single-line JSON but merges multi-line text.
			String lineEnding = addNewLine ? "\n" : "";
			for (String line; (line = reader.readLine()) != null;) {
				resultBuilder.append(line).append(lineEnding);
			}
		}
		catch(ConnectException ie) {
			// Only a refused connection is turned into a result; timeouts and other I/O errors
			// propagate to the caller.
			resultBuilder = new StringBuilder("{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}");
		}
		 catch (Exception e) {
			throw e;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
					LOGGER.log(Level.INFO, "Exception in getConnectionResult: close reader");
				}
			}
		}
		return resultBuilder.toString();
	}
	
	/**
	 * Sends params both in the query string and as a multipart "params" part, plus at most one
	 * file taken from the first element of filesObject. filesObject must be non-null. Since no
	 * method is set, the JDK switches the request to POST when getOutputStream is called.
	 */
	public static String getConnectionResult(String url, JSONObject params, JSONArray filesObject) throws Exception {
		if (params != null) {
			url = url + "?params=" + URLEncoder.encode(params.toString(), StandardCharsets.UTF_8.toString());
		}
		StringBuilder resultBuilder = new StringBuilder();
		BufferedReader reader = null;
		// The boundary is the current time in hex, which is assumed not to occur inside the params
		// text or the file bytes.
		String boundary = Long.toHexString(System.currentTimeMillis());
		String CRLF = "\r\n";
		
		String charset = StandardCharsets.UTF_8.name();
		
		try {
			JSONObject fileObject = filesObject.optJSONObject(0);
			File attachment = null;
			String filename = null;
			if(fileObject != null) {
				attachment = (File)fileObject.opt("FILE");
				filename = fileObject.optString("FILE_NAME");
			}

			HttpURLConnection conn = openCSURLConnection(url);
			setCommunityRequestHeader(conn);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream output = conn.getOutputStream();
			// The writer autoflushes only on println, so each text section ends with an explicit
			// flush to keep it ahead of the raw file bytes written to the same stream.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true);
			
			//params field 
			
			if(params != null) {
			
				writer.append("--").append(boundary).append(CRLF);
				writer.append("Content-Disposition: form-data; name=\"params\"").append(CRLF);
				writer.append("Content-Type: text/plain; charset=").append(charset).append(CRLF);
				writer.append(CRLF).append(params.toString()).append(CRLF).flush();
			}
			
			//file field
			
			if(!StringUtil.isNullorEmpty(filename) && attachment != null) {
	
				writer.append("--").append(boundary).append(CRLF);
				writer.append("Content-Disposition: form-data; name=\"ticket-attachment\"; filename=\"").append(filename).append("\"").append(CRLF);
		        String contentType = URLConnection.guessContentTypeFromName(filename);
		        writer.append("Content-Type: ").append(contentType != null ? contentType : "application/octet-stream").append(CRLF);
		        writer.append(CRLF).flush();
		        // File bytes are written directly to the underlying stream, bypassing the writer
		        // and its charset.
		        Files.copy(attachment.toPath(), output);
		        output.flush(); // Important before continuing with writer!
		        writer.append(CRLF).flush(); // CRLF is important! It indicates end of boundary.
			}
			
			// End of multipart/form-data.
			
			

			writer.append("--").append(boundary).append("--").append(CRLF).flush();
			
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
			
			int code = conn.getResponseCode();
			if (code != 200) {
				throw new Exception();
			}
			for (String line; (line = reader.readLine()) != null;) {
				resultBuilder.append(line);
			}
		}
		catch(ConnectException ie) {
			resultBuilder = new StringBuilder("{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}");
		}
		 finally {
			if (reader != null) {
				// Unlike the other overloads, a close failure here is not caught and replaces any
				// result or earlier exception.
				reader.close();
			}
		}
		return resultBuilder.toString();
	}
	
	/**
	 * For a non-null params, the JSON goes both in the query string and as the request body; with
	 * null params, no body is written.
	 */
	public static String getConnectionResult(String baseUrl, String method, JSONObject params) throws Exception {
		StringBuilder result = new StringBuilder();
		BufferedReader reader =  null;
		
		String url = baseUrl;
		try
		{
			if(params != null) {
				url = url + "?params=" + URLEncoder.encode(params.toString(), StandardCharsets.UTF_8.toString());
			}
			HttpURLConnection connection = openCSURLConnection(url);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Content-Type", "application/json; utf-8");
			connection.setRequestProperty("Accept", "application/json");
			setCommunityRequestHeader(connection);
			if(params!=null) {
				try(OutputStream os = connection.getOutputStream()) {
				    byte[] input = params.toString().getBytes(StandardCharsets.UTF_8);
				    os.write(input, 0, input.length);			
				}
			}

			int responseCode =connection.getResponseCode();
			

			// Responses of 400 and above are read from the error stream, which can be null, in
			// which case an empty string is returned. No charset is given, so the platform default
			// decodes the body.
			InputStream conStream = responseCode < 400 ? connection.getInputStream():connection.getErrorStream();
			reader = conStream != null ? new BufferedReader(new InputStreamReader(conStream)) : null;
			
			String output;
			while (reader != null && (output = reader.readLine()) != null) {
				result.append(output);
			}
			
			LOGGER.log(Level.INFO,"Response received for url :: "+baseUrl);
			
            // Normal results return here. Only the ConnectException path reaches the return at the
            // end of the method, carrying the fixed error JSON.
            return result.toString();
		}
		catch(ConnectException ie) {
			result = new StringBuilder("{\"STATUS\":\"error\",\"STATUS_MESSAGE\":\"Connection refused\"}");
		}
		catch(Exception e)
		{
			throw e;

		}
		finally
		{
			if(reader!=null)
			{
				try
				{
					reader.close();
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.INFO,"Exception in getConnectionResult: close reader");
				}
			}


		}



		return result.toString();
	}

	public static String postConnectionResult(String baseUrl,JSONObject params) throws Exception
	{
		return getConnectionResult(baseUrl, "POST", params);
	}

	public static final int DEFAULT = 0;

	public static final int OVERRIDE = 1;

	/**
	 * Plain prefix match against the community API base URL.
	 */
	private static boolean isCommunityAPIURL(String url)
	{
		return url.startsWith(CommunityUtil.getCommunityAPIUrl());
	}

	/**
	 * Must run before the connection connects, because request properties cannot be changed
	 * afterwards.
	 */
	public static void setCommunityRequestHeader(HttpURLConnection connection)
	{
		if(isCommunityAPIURL(connection.getURL().toString()))
		{
			connection.setRequestProperty("community-version-number", CommunityUtil.VERSION_NUMBER);
			connection.setRequestProperty("community-build-number", CommunityUtil.BUILD_NUMBER);
			connection.setRequestProperty("client-product-name",ProductClientUtil.getProductName());
		}
	}

	/**
	 * Returns an unconnected GET connection with community headers. The caller performs the
	 * request and reads the response.
	 */
	public static HttpURLConnection getURLConnection(String url, JSONObject params) throws Exception
	{
		if(params != null) {
			url = url + "?params=" + URLEncoder.encode(params.toString(), StandardCharsets.UTF_8.toString());
		}

		HttpURLConnection conn = openCSURLConnection(url);

		setCommunityRequestHeader(conn);

		conn.setRequestMethod("GET");

		return conn;
	}
}
