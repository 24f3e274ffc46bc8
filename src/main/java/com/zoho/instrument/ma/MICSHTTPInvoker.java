/*
 * Performs one remote call for a proxied interface method. invoke() packs the Method and arguments
 * with PayloadFormatter, posts them over HTTPS to MICSServlet on the static domain, and unpacks
 * the reply into the method's return type. Service ID, scope ordinal and group ID travel as
 * request headers. If setMicsDomain was never called, the URL's host becomes "null".
 */
package com.zoho.instrument.ma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Logger;

/**
 * The class that invokes HTTP calls internally.
 *
 */
public class MICSHTTPInvoker {

	private Method method;
	private Object[] args;
	private long serviceID;
	private Scope scope;
	private long groupID;
	private static int connect_timeout = 6000;
	private static final String HTTPS = "https://";
	private static final String SERVICEIDHEADER = "sid";
	private static String micsDomain;
	private static final String SCOPE = "scope";
	private static final String GROUPID = "groupID";
	private static Logger logger = Logger.getLogger(MICSHTTPInvoker.class.getName());

	public MICSHTTPInvoker(Method method, long serviceID, long groupID, Scope scope, Object[] args) {
		this.method = method;
		this.serviceID = serviceID;
		this.groupID = groupID;
		this.scope = scope;
		this.args = args;
	}

	static void setMicsDomain(String micsDomain)
	{
   		MICSHTTPInvoker.micsDomain = micsDomain;
	}

	static String getMicsDomain()
	{
   		return MICSHTTPInvoker.micsDomain;
	}

	private byte[] invoke(byte[] requestBytes) throws Exception {
		HttpURLConnection con = getConnection("MICSServlet");
		InputStream in = null;
		OutputStream out = null;
		try {
			con.setRequestProperty(SERVICEIDHEADER, this.serviceID+ "");
			// Scope goes out as its ordinal, so reordering the Scope constants changes what the
			// server receives.
			con.setRequestProperty(SCOPE, this.scope.ordinal()+ "");
			con.setRequestProperty(GROUPID, this.groupID + "");
			// The body must be exactly requestBytes.length bytes, as fixed-length streaming
			// announces that length up front.
			con.setFixedLengthStreamingMode(requestBytes.length);
			con.setRequestProperty("Content-Type", "application/json");

			out = con.getOutputStream();
			out.write(requestBytes);
			out.flush();
			in = con.getInputStream();

			// The server reports failure in headers: excp together with code becomes a plain
			// Exception, excp alone an IllegalArgumentException. The body is returned only when
			// excp is absent.
			String exception = con.getHeaderField("excp"); //NO I18N
			String err_code = con.getHeaderField("code"); //NO I18N

			if (exception != null) {
				if(err_code != null) {
					throw new Exception(exception);
				}
				throw new IllegalArgumentException(exception);
			}

			return getAsBytes(in);
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}


	public Object invoke() throws Exception {
		byte [] reqBytes = PayloadFormatter.compress(this.method, this.args);

		byte [] resBytes = null;
		try {
			resBytes = invoke(reqBytes);
		} catch (IllegalArgumentException excp) {
			throw excp;
		} catch (Exception excp) {
			throw excp;
		} 

		// The reflected Method's return type tells PayloadFormatter what to build from the reply
		// bytes.
		Class returnType = this.method.getReturnType();
		return PayloadFormatter.deCompress(returnType, resBytes);
	}

	public static HttpURLConnection getConnection(String servletName) throws Exception {
		String urlName =  HTTPS+ MICSHTTPInvoker.micsDomain + "/"+ servletName; // NO OUTPUTSTRING
		URL url = new URL(urlName);
		return getConnection(url);
	}
	/**
	 * Bypasses any system proxy; connects time out after 6 s and reads after 30 s. Output is
	 * enabled so the body can be written.
	 */
	private static HttpURLConnection getConnection(URL url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
		con.setConnectTimeout(connect_timeout);
		con.setReadTimeout(30000);
		con.setDoInput(true);
		con.setDoOutput(true);
		return con;
	}

	/**
	 * Copies in 64 KiB chunks until read returns -1, so the whole reply is read.
	 */
	private static void write(InputStream in, OutputStream out) throws IOException {
		int SIZE = 65536;
		byte[] array = new byte[SIZE];
		for (int bytesRead = in.read(array); bytesRead != -1; bytesRead = in.read(array)) {
			out.write(array, 0, bytesRead);
		}
		out.flush();
	}
	
	private static byte[] getAsBytes(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			write(in, bout);
			return bout.toByteArray();
		} finally {
			bout.close();
		}
	}

}
