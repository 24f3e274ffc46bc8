/*
 * Turns a request's byte counts on one remote ip and port into a map under Integer keys 1 to 5.
 * Static getters read each field back from such a map.
 */
package com.zoho.instrument;

import java.net.MIIOAnalytics;
import java.util.HashMap;
import java.util.Map;

/** A request's bytes on one remote ip and port, as a marshalled map. */
public class IOBytesMarshaller {

	private static final Integer DESTINATION = 1;
	private static final Integer PORT = 2;
	private static final Integer RX = 3;
	private static final Integer TX = 4;
	private static final Integer IS_RUM_ENABLED = 5;

	public static Map<Object, Object> asMap(MIIOAnalytics.IPPort ipPort, IOBytesVO vo) {
		Map<Object, Object> map = new HashMap<>();
		map.put(DESTINATION, ipPort.getIp());
		map.put(PORT, ipPort.getPort());
		map.put(RX, vo.getRx());
		map.put(TX, vo.getTx());
		map.put(IS_RUM_ENABLED, vo.isRUMEnabled());
		return map;
	}

	public static String getDestination(Map map) {
		return (String) map.get(DESTINATION);
	}

	public static Integer getPort(Map map) {
		// An absent port comes back as null, not 0. The other numeric getters pass a default of 0
		// instead.
		return map.get(PORT) == null ? null : Call.getAsInt(map, PORT, 0);
	}

	public static Long getRx(Map map) {
		return Call.getAsLong(map, RX, 0L);
	}

	public static Long getTx(Map map) {
		return Call.getAsLong(map, TX, 0L);
	}

	/**
	 * Passes false as the default when the RUM flag is missing.
	 */
	public static Boolean getISRUMEnabled(Map map) {
		return Call.getAsBoolean(map, IS_RUM_ENABLED, false);
	}
}
