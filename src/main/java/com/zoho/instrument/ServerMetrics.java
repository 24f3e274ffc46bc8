package com.zoho.instrument;

import java.util.Objects;

/** The server's per-URL metrics (URLMetrics), each kept under its UrlKey. */
public class ServerMetrics {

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
