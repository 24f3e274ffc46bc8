/*
 * Wraps an existing HttpURLConnection and forwards every overridden method to it, while copying
 * request details into an HTTPCall metric. The first successful connect() is timed with an
 * HTTPConnectionCall. Only then is the metric started and given that connect duration. Input,
 * output and error streams are handed back wrapped together with the metric and this connection.
 * Timeout, streaming-mode and Content-Length settings are mirrored into the metric. An IOException
 * raised while fetching content or streams completes the metric with that failure, after the
 * response status is recorded where possible.
 */
package com.zoho.instrument.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

public class ExtendedURLConnection extends HttpURLConnection {
	/**
	 * The wrapped connection that every overridden method delegates to.
	 */
	private HttpURLConnection connection;

	/**
	 * Per-call record that collects timing, status, timeouts and sizes for this connection.
	 */
	private HTTPCall metric;
	/**
	 * Becomes true only after a timed connect succeeds, and disconnect() resets it. Once true,
	 * later connect() calls go straight to the wrapped connection without being timed again. The
	 * stream getters also check it to decide whether a failure should complete the metric.
	 */
	boolean connected = false;
	
	/**
	 * HttpURLConnection's only constructor takes a URL, so super(url) is required; the state this
	 * class uses lives in connection and metric.
	 */
	public ExtendedURLConnection(URL url, HttpURLConnection connection, HTTPCall metric) {
		super(url);
		this.connection=connection;
		this.metric=metric;
	}
	
	@Override
	public void addRequestProperty(String field, String newValue) {
		// The Content-Length value is captured before the header is forwarded. checkForIAMCall
		// then counts the call when the header is "mi.invoke.domain" and its value contains
		// "accounts".
		checkAndSetContentLength(field,newValue);
		connection.addRequestProperty(field, newValue);
		metric.checkForIAMCall(field,newValue);
	}
	
	@Override
	public void connect() throws IOException {
		if (connected) {
			connection.connect();
			return;
		}
		// The connection timing is keyed on the metric's URL object, so both records describe the
		// same endpoint.
		HTTPConnectionCall call = HTTPConnectionCall.newInstance(metric.getURLObject());
		try {
			call.start();
			connection.connect();
			call.complete();
			connected = true;
		} catch (IOException exc) {
			connected = false;
			call.complete(exc);
			throw  exc;
		} finally {
			// Runs on both paths, but the metric starts only after a successful connect. Its start
			// time therefore follows connection setup, and connect time equals call.getDuration().
			if (connected) {
				metric.start();
				metric.setConnectTime(call.getDuration());
			}
		}
	}

	@Override
	public void disconnect() {
		connection.disconnect();
		connected = false;

	}

	@Override
	public boolean equals(Object obj) {
		// True for this wrapper itself or for anything the wrapped connection considers equal;
		// hashCode() likewise delegates.
		return obj == this || connection.equals(obj);
	}

	@Override
	public boolean getAllowUserInteraction() {
		return connection.getAllowUserInteraction();
	}


	@Override
	public int getConnectTimeout() {
		return connection.getConnectTimeout();
	}
	

	@Override
	public Object getContent() throws IOException {
		try{
			return connection.getContent();
		}catch(IOException exc){
			// Records the failure on the metric before rethrowing, so a failed content fetch still
			// completes the call.
			metric.complete(exc);
			throw exc;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getContent(Class[] classes) throws IOException {
		try{
			return connection.getContent(classes);
		}catch(IOException exc){
			metric.complete(exc);
			throw exc;
		}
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
		// The wrapped connection may return null here, so only a non-null stream is wrapped; null
		// is passed through unchanged.
		InputStream in=connection.getErrorStream();
		if (in!=null) {
			in=new InputStreamWrapper(in,metric,this);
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
	public long getHeaderFieldDate(String name, long Default) {
		return connection.getHeaderFieldDate(name, Default);
	}

	@Override
	public int getHeaderFieldInt(String name, int Default) {
		return connection.getHeaderFieldInt(name, Default);
	}

	@Override
	public String getHeaderFieldKey(int posn) {
		return connection.getHeaderFieldKey(posn);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		return connection.getHeaderFields();
	}

	@Override
	public long getIfModifiedSince() {
		return connection.getIfModifiedSince();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		try {
			// Connecting first means the connection is timed and the metric started even when the
			// caller never called connect() explicitly.
			connect();
			InputStream in = connection.getInputStream();
			return new InputStreamWrapper(in, metric, this);
		} catch (IOException excp) {
			// When connect() itself failed, connected is false and the metric was never started,
			// so it is left alone. Otherwise the status is stored first, so that
			// HTTPCall.complete(Throwable) can check it against the ignore rules.
			if (connected) {
				checkAndSetResponse();
				metric.complete(excp);
			}
			throw excp;
		}
	}
	
	/**
	 * Copies the response code into the metric. An IOException while reading it is swallowed, so
	 * the caller still receives the original exception.
	 */
	private void checkAndSetResponse() {
		try {
			if (connection == null) {
				return;
			}
			int status = connection.getResponseCode();
			metric.setStatus(status);
		} catch (IOException e) {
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
	public OutputStream getOutputStream() throws IOException {
		try {
			connect();
			OutputStream out = connection.getOutputStream();
			return new OutputStreamWrapper(out, metric, this);
		} catch (IOException excp) {
			if (connected) {
				checkAndSetResponse();
				metric.complete(excp);
			}
			throw excp;
		}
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
	public String getRequestProperty(String field) {
		return connection.getRequestProperty(field);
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
	public void setAllowUserInteraction(boolean newValue) {
		connection.setAllowUserInteraction(newValue);

	}

	@Override
	public void setChunkedStreamingMode(int chunkLength) {
		connection.setChunkedStreamingMode(chunkLength);
		// The metric is marked chunked with the chunk length, which keeps it out of the
		// unsized-payload count in HTTPCall's statistics.
		metric.setChunked(true);
		metric.setChunkSize(chunkLength);

	}

	@Override
	public void setConnectTimeout(int timeoutMillis) {
			// The timeout is stored on the metric before it is forwarded, so it is recorded even
			// if the wrapped call rejects it.
			metric.setConnectionTimeout(timeoutMillis);
			connection.setConnectTimeout(timeoutMillis);

	}

	@Override
	public void setDefaultUseCaches(boolean newValue) {
		connection.setDefaultUseCaches(newValue);

	}

	@Override
	public void setDoInput(boolean newValue) {
		connection.setDoInput(newValue);

	}

	@Override
	public void setDoOutput(boolean newValue) {
		connection.setDoOutput(newValue);

	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		connection.setFixedLengthStreamingMode(contentLength);
		metric.setContentLength(contentLength);

	}

	@Override
	public void setFixedLengthStreamingMode(long contentLength) {
		connection.setFixedLengthStreamingMode(contentLength);
		// The long length goes through a String and Integer.valueOf, so values beyond the int
		// range are stored as -1; for example, 3000000000 becomes -1.
		metric.setContentLength(convertToInt(String.valueOf(contentLength)));

	}

	@Override
	public void setIfModifiedSince(long newValue) {
		connection.setIfModifiedSince(newValue);

	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		connection.setInstanceFollowRedirects(followRedirects);

	}

	@Override
	public void setReadTimeout(int timeoutMillis) {
		metric.setReadTimeout(timeoutMillis);
		connection.setReadTimeout(timeoutMillis);

	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		connection.setRequestMethod(method);

	}
	
	@Override
	public void setRequestProperty(String field, String newValue) {
		checkAndSetContentLength(field,newValue);
		connection.setRequestProperty(field, newValue);
		metric.checkForIAMCall(field,newValue);
	}

	@Override
	public void setUseCaches(boolean newValue) {
		connection.setUseCaches(newValue);

	}

	@Override
	public String toString() {
		return connection.toString();
	}

	@Override
	public boolean usingProxy() {
		return connection.usingProxy();
	}
	
	/**
	 * The header name is lowercased, so "Content-Length" and "CONTENT-LENGTH" both match. A
	 * non-numeric value is stored as -1.
	 */
	private void checkAndSetContentLength(String headerName,String value) {
		if(headerName.toLowerCase().equals("content-length")){
			metric.setContentLength(convertToInt(value));
		}
	}
	/**
	 * Catches every Throwable, so null, "", "abc" and out-of-range text all yield -1. This matches
	 * the unknown-length default in HTTPCall.
	 */
	private int convertToInt(String val){
		int returnValue;
		try{
			returnValue = Integer.valueOf(val);
		}catch (Throwable th){
			returnValue = -1;
		}
		return returnValue;
	}
}
