/*
 * IPv4 specialisation that converts between dotted-quad text and a 32-bit value held in a long.
 * The numeric form is cached and also stored as the first Triplet part, with the other two parts
 * left null.
 */
package com.zoho.logs.common.network;

import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.containers.Triplet;

import java.math.BigInteger;
import java.net.InetAddress;

public class IPv4Address extends IPAddress {
	private static final int TWO_FIFTY_SIX_POW_THREE = 16777216;
	private static final int TWO_FIFTY_SIX_POW_TWO = 65536;
	private static final int TWO_FIFTY_SIX = 256;
	private Long ipLong = null;

	IPv4Address(InetAddress ip, boolean isIPv4) {
		super(ip, isIPv4);
		ipParts = new Triplet<Long, Long, Long>(getIPv4asLong(), null, null);
		byte[] ipNumberByteArr = ByteUtil.getByteArrayFromLong(ipParts.t1());
		ipAsBigInt = new BigInteger(ipNumberByteArr);
	}

	public static IPAddress getInstance(long address) throws Exception {
		String result = "";
		result += (address / TWO_FIFTY_SIX_POW_THREE) % 0x100L + ".";
		result += (address / TWO_FIFTY_SIX_POW_TWO) % 0x100L + ".";
		result += (address / TWO_FIFTY_SIX) % 0x100L + ".";
		result += address % 0x100L;
		return (IPv4Address) IPAddress.getInstance(result);
	}

	public long getIPv4asLong() {
		if (ipLong != null) {
			return ipLong;
		}
		// Sums octet × 256^(3 - index) over the four dotted parts. The result is cached in ipLong,
		// so the text is split only once.
		String ipClasses[] = ip.getHostAddress().split("\\.");
		double addr = 0;
		for (int i = 0, j = 3; i < 4; i++, j--) {
			int n = Integer.parseInt(ipClasses[i]);
			addr += (n * 1.0) * Math.pow(TWO_FIFTY_SIX, j * 1.0);
		}
		ipLong = (long) addr;
		return ipLong;
	}

}
