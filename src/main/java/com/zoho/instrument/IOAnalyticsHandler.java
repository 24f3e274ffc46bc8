package com.zoho.instrument;

import java.net.MIIOAnalytics;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends the process's socket bytes per remote ip and port (java.net.MIIOAnalytics) every
 * IO_DATA_INTERVAL ms (60000 by default), as SocketData.
 */
public class IOAnalyticsHandler {

	private static final MetricHolder holder = new MetricHolder(MetricHolder.MetricHolderType.IO_ANALYTICS);

	static void initialize() {
		long interval = Configuration.getFromConstantMap(Configuration.Constants.IO_DATA_INTERVAL) == 0 ? 60000
				: Configuration.getFromConstantMap(Configuration.Constants.IO_DATA_INTERVAL);
		TSHandler.getTimer().schedule(new TimerTask() {
			@Override
			public void run() {
				ConcurrentHashMap<MIIOAnalytics.IPPort, MIIOAnalytics> analytics = MIIOAnalytics.takeAnalytics();
				if (!analytics.isEmpty()) {
					holder.addMetrics(new SocketData(MarshallerV1.compressMap(analytics)));
				}
			}
		}, interval, interval);
	}

	/** The bytes per ip and port: marshalled maps on the way out, MIIOAnalytics once read back. */
	public static class SocketData {
		private final Set set;

		public SocketData(Set set) {
			this.set = set;
		}

		public Set getSet() {
			return set;
		}

		@Override
		public String toString() {
			return String.valueOf(set);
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
