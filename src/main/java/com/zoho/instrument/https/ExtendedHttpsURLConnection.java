/*
 * Wraps an HttpsURLConnection and sends every call to it, adding measurements to an HTTPCall
 * metric. connect() times the real connection with a separate HTTPConnectionCall, and only on
 * success starts the metric and stores the connect time. Input, output and error streams are
 * wrapped so the metric observes the I/O. If a stream cannot be obtained after a successful
 * connect, the response status and the exception are recorded. Timeouts and request headers are
 * also reported to the metric as they are set. Both stream getters call connect() first, so that
 * start-up order holds even if callers never call connect() themselves.
 */
package com.zoho.instrument.https;

import com.zoho.instrument.http.HTTPCall;
import com.zoho.instrument.http.HTTPConnectionCall;
import com.zoho.instrument.http.InputStreamWrapper;
import com.zoho.instrument.http.OutputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class ExtendedHttpsURLConnection extends HttpsURLConnection {

	/** The URLConnection is wrapped here. All the method calls are delegated to this object */
	private HttpsURLConnection connection;
	
	/** The metric for this call. It is used to record the performance of the HTTP Call */
	private HTTPCall metric;

	/** Whether the connection is actually established or not */
	private boolean connected = false;
	
	
	/** 
	 * Constructor that create a object of this class with HttpsURLConnection and HTTPCall (metric)
	 * 
	 * @param u 		The URL of the connection 
	 * @param connection 	The HttpsURLConnection instance
	 * @param metric 		The HTTPCall metric.
	 */
	public ExtendedHttpsURLConnection(URL u, HttpsURLConnection connection, HTTPCall metric){
		// The superclass is built only to satisfy its constructor; the overridden getters and
		// setters use the wrapped connection, not inherited state.
		super(u);
		this.connection = connection;
		this.metric = metric;
	}


	@Override
	public void addRequestProperty(String key, String value) {
		connection.addRequestProperty(key, value);
		// The header is passed to the metric after it is forwarded. setRequestProperty does the
		// same.
		metric.checkForIAMCall(key, value);
	}


	@Override
	public void connect() throws IOException {
		// After the first successful connect, later calls (including the ones made by each stream
		// getter) go straight to the delegate. This keeps the metric from being restarted or
		// re-timed.
		if(connected){
			connection.connect();
			return;
		}
		HTTPConnectionCall call = HTTPConnectionCall.newInstance(metric.getURLObject());
		try{
			call.start();
			connection.connect();
			call.complete();
			connected = true;
		} catch (IOException exc){
			// On failure the connection-call records the exception while the metric stays
			// unstarted. The finally block below then skips the metric.
			connected = false;
			call.complete(exc);
			throw exc;
		} finally {
			if(connected){
				// Runs only after a successful connect: the metric starts here and receives the
				// measured connect duration.
				metric.start();
				metric.setConnectTime(call.getDuration());
			}
		}
		
	}


	@Override
	public void disconnect() {
		connection.disconnect();
		
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is identity or the delegate's own equality, which keeps it consistent with the
		// delegating hashCode.
		return obj == this || connection.equals(obj);
	}

	@Override
	public boolean getAllowUserInteraction() {
		return connection.getAllowUserInteraction();
	}

	@Override
	public String getCipherSuite() {
		return connection.getCipherSuite();
	}

	@Override
	public int getConnectTimeout() {
		return connection.getConnectTimeout();
	}

	@Override
	public Object getContent() throws IOException {
		return connection.getContent();
	}

	@Override
	public Object getContent(Class[] classes) throws IOException {
		return connection.getContent(classes);
	}

	@Override
	public String getContentEncoding() {
		return connection.getContentEncoding();
	}

	@Override
	public int getContentLength() {
		return connection.getContentLength();
	}

	@Override
	public String getContentType() {
		return connection.getContentType();
	}

	@Override
	public long getDate() {
		return connection.getDate();
	}

	@Override
	public boolean getDefaultUseCaches() {
		return connection.getDefaultUseCaches();
	}

	@Override
	public boolean getDoInput() {
		return connection.getDoInput();
	}

	@Override
	public boolean getDoOutput() {
		return connection.getDoOutput();
	}

	@Override
	public InputStream getErrorStream() {
		InputStream in = connection.getErrorStream();
		// The error stream can be null, for example when there is no error body; only a real
		// stream is wrapped. The wrapper receives this connection as well as the metric.
		if(in != null){
			in = new InputStreamWrapper(in, metric, this);
		}
		return in;
	}

	@Override
	public long getExpiration() {
		return connection.getExpiration();
	}

	@Override
	public String getHeaderField(int index) {
		return connection.getHeaderField(index);
	}

	@Override
	public String getHeaderField(String name) {
		return connection.getHeaderField(name);
	}

	@Override
	public long getHeaderFieldDate(String field, long defaultValue) {
		return connection.getHeaderFieldDate(field, defaultValue);
	}

	@Override
	public int getHeaderFieldInt(String field, int defaultValue) {
		return connection.getHeaderFieldInt(field, defaultValue);
	}

	@Override
	public String getHeaderFieldKey(int index) {
		return connection.getHeaderFieldKey(index);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		return connection.getHeaderFields();
	}

	@Override
	public HostnameVerifier getHostnameVerifier() {
		return connection.getHostnameVerifier();
	}

	@Override
	public long getIfModifiedSince() {
		return connection.getIfModifiedSince();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		try{
			connect();
		
			InputStream in = connection.getInputStream();
			return new InputStreamWrapper(in, metric, this);
		} catch (IOException excp){
			// The metric is completed only if connect succeeded. A connect failure was already
			// recorded on the connection-call, and the metric never started.
			if(connected){
				checkAndSetResponse();
				metric.complete(excp);
			}
			throw excp;
		}
	}

	private void checkAndSetResponse() {
		try{
			if(connection == null){
				return;
			}
			// getResponseCode may itself throw IOException; that is swallowed so the original
			// stream exception is the one completed and rethrown, leaving the status unset.
			int status = connection.getResponseCode();
			metric.setStatus( status);
		} catch (IOException exc){
		}
	}


	@Override
	public boolean getInstanceFollowRedirects() {
		return connection.getInstanceFollowRedirects();
	}

	@Override
	public long getLastModified() {
		return connection.getLastModified();
	}

	@Override
	public Certificate[] getLocalCertificates() {
		return connection.getLocalCertificates();
	}

	@Override
	public Principal getLocalPrincipal() {
		return connection.getLocalPrincipal();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		try{
			connect();
			OutputStream out = connection.getOutputStream();
			// Unlike the input and error wrappers, the output wrapper gets only the metric, not
			// this connection.
			return new OutputStreamWrapper(out, metric);
		} catch (IOException excp){
			if(connected){
				checkAndSetResponse();
				metric.complete(excp);
			}
			throw excp;
		}
	}

	@Override
	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException{
		return connection.getPeerPrincipal();
	}


	@Override
	public Permission getPermission() throws IOException {
		return connection.getPermission();
	}

	@Override
	public int getReadTimeout() {
		return connection.getReadTimeout();
	}

	@Override
	public String getRequestMethod() {
		return connection.getRequestMethod();
	}

	@Override
	public Map<String, List<String>> getRequestProperties() {
		return connection.getRequestProperties();
	}

	@Override
	public String getRequestProperty(String key) {
		return connection.getRequestProperty(key);
	}

	@Override
	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}

	@Override
	public SSLSocketFactory getSSLSocketFactory() {
		return connection.getSSLSocketFactory();
	}

	@Override
	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException{
		return connection.getServerCertificates();
	}

	@Override
	public URL getURL() {
		return connection.getURL();
	}

	@Override
	public boolean getUseCaches() {
		return connection.getUseCaches();
	}

	@Override
	public int hashCode() {
		return connection.hashCode();
	}

	@Override
	public void setAllowUserInteraction(boolean allowUserInteraction) {
		connection.setAllowUserInteraction(allowUserInteraction );
	}

	@Override
	public void setChunkedStreamingMode(int chunkLength) {
		connection.setChunkedStreamingMode(chunkLength);
	}

	@Override
	public void setConnectTimeout(int timeout) {
		// The timeout is copied to the metric before it reaches the delegate, so the metric knows
		// the configured limit; setReadTimeout below follows the same order.
		metric.setConnectionTimeout(timeout);
		connection.setConnectTimeout(timeout);
	}

	@Override
	public void setDefaultUseCaches(boolean defaultUseCaches) {
		connection.setDefaultUseCaches(defaultUseCaches)  ;
	}

	@Override
	public void setDoInput(boolean doInput) {
		connection.setDoInput(doInput);
	}

	@Override
	public void setDoOutput(boolean doOutput) {
		connection.setDoOutput(doOutput );
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		connection.setFixedLengthStreamingMode(contentLength)  ;
	}

	@Override
	public void setFixedLengthStreamingMode(long contentLength) {
		connection.setFixedLengthStreamingMode(contentLength)  ;
	}

	@Override
	public void setHostnameVerifier(HostnameVerifier verifier) {
		connection.setHostnameVerifier(verifier) ;
	}

	@Override
	public void setIfModifiedSince(long ifModifiedSince) {
		connection.setIfModifiedSince(ifModifiedSince)  ;
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		connection.setInstanceFollowRedirects(followRedirects);
	}

	@Override
	public void setReadTimeout(int timeout) {
		metric.setReadTimeout(timeout);
		connection.setReadTimeout(timeout);
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		connection.setRequestMethod(method);;
	}

	@Override
	public void setRequestProperty(String key, String value) {
		connection.setRequestProperty(key, value ) ;
		metric.checkForIAMCall(key, value);
	}

	@Override
	public void setSSLSocketFactory(SSLSocketFactory sf) {
		connection.setSSLSocketFactory(sf) ;
	}

	@Override
	public void setUseCaches(boolean useCaches) {
		connection.setUseCaches(useCaches);
	}

	@Override
	public String toString() {
		return connection.toString();
	}

	@Override
	public boolean usingProxy() {
		return connection.usingProxy();
	}

}
