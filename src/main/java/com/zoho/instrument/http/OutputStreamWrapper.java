package com.zoho.instrument.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** The request body of a recorded HTTP call: the bytes written are added to the call. */
public class OutputStreamWrapper extends FilterOutputStream {

	private final HTTPCall metric;

	public OutputStreamWrapper(OutputStream out, HTTPCall metric) {
		super(out);
		this.metric = metric;
	}

	public OutputStreamWrapper(OutputStream out, HTTPCall metric, HttpURLConnection connection) {
		this(out, metric);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		metric.addTX(1);
	}

	@Override
	public void write(byte[] buf, int off, int len) throws IOException {
		out.write(buf, off, len);
		metric.addTX(len);
	}
}
