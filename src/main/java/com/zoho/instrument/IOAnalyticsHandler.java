package com.zoho.instrument;

import java.util.Set;

/** The process's socket bytes per remote ip and port (java.net.MIIOAnalytics), as sent. */
public class IOAnalyticsHandler {

	/** The bytes per ip and port: marshalled maps on the way out, MIIOAnalytics once read back. */
	public static class SocketData {
		private final Set set;

		public SocketData(Set set) {
			this.set = set;
		}

		public Set getSet() {
			return set;
		}
	}

	/** Analytics maps as read back from the collector's format. */
	public static class AnalyticsData {
		private final Set set;

		public AnalyticsData(Set set) {
			this.set = set;
		}

		public Set getSet() {
			return set;
		}
	}
}
