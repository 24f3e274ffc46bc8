package com.zoho.instrument.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The response body of a recorded HTTP call: the bytes read are added to the call, which completes,
 * with the response status, at the end of the body or when the stream is closed.
 */
public class InputStreamWrapper extends FilterInputStream {

	private final HTTPCall metric;
	private final HttpURLConnection connection;
	private boolean completed;

	public InputStreamWrapper(InputStream in, HTTPCall metric, HttpURLConnection connection) {
		super(in);
		this.metric = metric;
		this.connection = connection;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b < 0) {
			complete();
		} else {
			metric.addRX(1);
		}
		return b;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		int n = super.read(buf, off, len);
		if (n < 0) {
			complete();
		} else {
			metric.addRX(n);
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			complete();
		}
	}

	private void complete() {
		if (completed) {
			return;
		}
		completed = true;
		try {
			metric.setStatus(connection.getResponseCode());
		} catch (IOException e) {
			// the status stays as it was
		}
		metric.complete();
	}
}
