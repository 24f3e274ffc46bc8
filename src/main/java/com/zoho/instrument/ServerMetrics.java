package com.zoho.instrument;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The URL metrics of one interval, written as one binary block: the destinations with their ids,
 * then each URL's metrics (URLMetrics.writeToStream).
 */
public class ServerMetrics {

	private final long time;
	private final Map<UrlKey, URLMetrics> urlMetrics;

	public ServerMetrics(long time, Map<UrlKey, URLMetrics> urlMetrics) {
		this.time = time;
		this.urlMetrics = urlMetrics;
	}

	public byte[] toBytes() throws IOException {
		HashMap<Destination, Short> destVsId = new HashMap<>();
		for (URLMetrics metrics : urlMetrics.values()) {
			for (Destination dest : metrics.getDestinations()) {
				destVsId.putIfAbsent(dest, (short) destVsId.size());
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bytes);
		dout.writeLong(time);
		dout.writeShort(destVsId.size());
		for (Map.Entry<Destination, Short> entry : destVsId.entrySet()) {
			dout.writeShort(entry.getValue());
			dout.writeShort(entry.getKey().getCallType() == null ? -1 : entry.getKey().getCallType());
			dout.writeUTF(String.valueOf(entry.getKey().getIp()));
		}
		dout.writeInt(urlMetrics.size());
		for (Map.Entry<UrlKey, URLMetrics> entry : urlMetrics.entrySet()) {
			entry.getValue().writeToStream(dout, destVsId, entry.getKey());
		}
		dout.flush();
		return bytes.toByteArray();
	}

	/** A URL as metrics are kept: with its group name and request type. */
	public static class UrlKey {
		private final String url;
		private final String urlGroupName;
		private final int reqType;

		public UrlKey(String url, String urlGroupName, int reqType) {
			this.url = url;
			this.urlGroupName = urlGroupName == null ? "" : urlGroupName;
			this.reqType = reqType;
		}

		public String getUrl() {
			return url;
		}

		public String getUrlGroupName() {
			return urlGroupName;
		}

		public int getReqType() {
			return reqType;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof UrlKey && reqType == ((UrlKey) o).reqType && Objects.equals(url, ((UrlKey) o).url)
					&& Objects.equals(urlGroupName, ((UrlKey) o).urlGroupName);
		}

		@Override
		public int hashCode() {
			return Objects.hash(url, urlGroupName, reqType);
		}
	}
}
