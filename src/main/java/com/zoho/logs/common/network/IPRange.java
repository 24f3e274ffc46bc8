/*
 * Turns an address plus prefix length into an inclusive numeric block of addresses. A factory
 * validates the prefix, and the constructor then runs the matching version's calculation. That
 * calculation fills startIP, endIP, their BigInteger forms and the address count, and every query
 * method reads them afterwards. Containment and overlap checks compare BigInteger bounds only. So
 * ranges of different versions are compared by raw number, and no version check is made.
 */
package com.zoho.logs.common.network;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.containers.Triplet;
import com.zoho.logs.common.util.containers.Tuple;

import java.math.BigInteger;
import java.util.logging.Logger;

public class IPRange {
	private static final Logger LOGGER = Logger.getLogger(IPRange.class.getName());
	protected static final String IPV4_MAX_VALUE = "FFFFFFFF";
	protected static final String IPV6_MAX_VALUE = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
	protected IPAddress ipInstance = null;
	/**
	 * Valid only from 1 to 32 for IPv4 and 1 to 128 for IPv6; getInstance enforces this before the
	 * constructor runs.
	 */
	protected int netMask = -1; // netMask is number of network bits

	private String ipRangeUsedInInstance = null;
	private String ipAddressUsedInInstance = null;

	protected IPAddress startIP = null;
	protected IPAddress endIP = null;

	BigInteger subNetmask = null;
	BigInteger startIPBigInt = null;
	BigInteger endIPBigInt = null;

	String countBtnStartAndEndIP = null;

	/**
	 * Package-private so that callers go through getInstance, which rejects out-of-range prefixes
	 * before any shift is computed.
	 */
	IPRange(IPAddress ipInstance, int netMask) throws Exception {
		this.ipInstance = ipInstance;
		this.netMask = netMask;

		// calculate the range
		if (ipInstance.isIPv4()) {
			calculateIPv4Range();
		} else {
			calculateIPv6Range();
		}
	}

	public static IPRange getInstance(IPAddress ipInstance, int netMask) throws Exception {
		// && binds tighter than ||, so each version is checked against its own limit; a prefix of
		// 0 is rejected for both.
		if (ipInstance.isIPv4() && (netMask > 32 || netMask < 1) || ipInstance.isIPv6() && (netMask > 128 || netMask < 1)) {
			throw new LogException(LogException.LogErrorCodes.INVALID_SUBNET, "Invalid Net Mask " + netMask);
		}
		return new IPRange(ipInstance, netMask);
	}

	public static IPRange getInstance(String ip, int netMask) throws Exception {
		// Calling getInstance will do ip format validation
		IPAddress ipObj = null;
		try {
			ipObj = IPAddress.getInstance(ip);
		} catch (Exception e) {
			throw new LogException(LogException.LogErrorCodes.INVALID_SUBNET, "Invalid Subnet" + ip + "/" + netMask, e);
		}
		IPRange ipSubnetRangeObj = getInstance(ipObj, netMask);
		ipSubnetRangeObj.ipAddressUsedInInstance = ip;
		ipSubnetRangeObj.ipRangeUsedInInstance = ip + "/" + netMask;
		return ipSubnetRangeObj;
	}

	/**
	 * Text without a slash becomes a single-address range: /32 for IPv4, /128 for IPv6.
	 */
	public static IPRange getInstance(String ipSubnetMask) throws NumberFormatException, Exception {
		int netMask = -1;
		IPAddress ipObj = null;
		String ip = null;

		if (!ipSubnetMask.contains("/")) {
			try {
				ip = ipSubnetMask;
				// Calling getInstance will do ip format validation
				ipObj = IPAddress.getInstance(ipSubnetMask);
				if (ipObj.isIPv4()) {
					netMask = 32;
				} else {
					netMask = 128;
				}
			} catch (Exception e) {
				throw new LogException(LogException.LogErrorCodes.INVALID_SUBNET, "Invalid Subnet" + ipSubnetMask, e);
			}
		} else {
			String[] ipSubnetArr = ipSubnetMask.split("/");
			ip = ipSubnetArr[0];
			// Calling getInstance will do ip format validation
			ipObj = IPAddress.getInstance(ip);
			try {
				netMask = Integer.parseInt(ipSubnetArr[1]);
			} catch (Exception e) {
				throw new LogException(LogException.LogErrorCodes.INVALID_SUBNET, "Invalid Subnet" + ipSubnetMask, e);
			}
		}
		IPRange ipSubnetRangeObj = getInstance(ipObj, netMask);
		ipSubnetRangeObj.ipAddressUsedInInstance = ip;
		ipSubnetRangeObj.ipRangeUsedInInstance = ip + "/" + netMask;
		return ipSubnetRangeObj;
	}

	public IPAddress getIP() {
		return ipInstance;
	}

	public int getNetMask() {
		return netMask;
	}

	public boolean isIPv4() {
		return startIP.isIPv4();
	}

	public boolean isIPv6() {
		return startIP.isIPv6();
	}

	public String getIPVersion() {
		return startIP.getIPVersion();
	}

	public String getIPRangeUsedInInstance() {
		if (ipRangeUsedInInstance == null) {
			ipRangeUsedInInstance = getSubnetRange();
		}
		return ipRangeUsedInInstance;
	}

	public String getIPUsedInInstance() {
		if (ipAddressUsedInInstance == null) {
			ipAddressUsedInInstance = ipInstance.toString();
		}
		return ipAddressUsedInInstance;
	}

	public IPAddress getStartIP() {
		return startIP;
	}

	public IPAddress getEndIP() {
		return endIP;
	}

	public String getSubnetRange() {
		return ipInstance.toString() + "/" + netMask;
	}

	public String getCount() {
		return countBtnStartAndEndIP;
	}

	public Triplet<Long, Long, Long> getStartIPParts() throws Exception {
		return startIP.getIPParts();
	}

	public Triplet<Long, Long, Long> getEndIPParts() throws Exception {
		return endIP.getIPParts();
	}

	public Tuple<Triplet<Long, Long, Long>, Triplet<Long, Long, Long>> getSubnetRangeNumber() throws Exception {
		return new Tuple<>(startIP.getIPParts(), endIP.getIPParts());
	}

	// startIP should be <= given IP && endIP should be >= given IP
	public boolean isIpInSubnetRange(String ip) throws Exception {
		return isIpInSubnetRange(IPAddress.getInstance(ip));
	}
	
	public boolean isIpInSubnetRange(IPAddress ip) throws Exception {
		BigInteger ipBigInt = ip.getIPasBigInt();
		// Both bounds are inclusive, so the network and broadcast addresses themselves count as
		// inside.
		return (startIPBigInt.compareTo(ipBigInt) <= 0) && (endIPBigInt.compareTo(ipBigInt) >= 0);
	}

	public boolean isSuperNetOf(IPRange subnetRange) {
		// Inclusive containment: a range is a supernet of an identical range.
		return (startIPBigInt.compareTo(subnetRange.startIPBigInt) <= 0) && (endIPBigInt.compareTo(subnetRange.endIPBigInt) >= 0);
	}

	public boolean isConflictWithSubnetRange(IPRange subnetRange) {
		// Standard interval-overlap test; ranges that share even one end address conflict.
		return (this.endIPBigInt.compareTo(subnetRange.startIPBigInt) >= 0) && (this.startIPBigInt.compareTo(subnetRange.endIPBigInt) <= 0);
	}
	
	public BigInteger getStartIPAsBigInt() {
		return startIPBigInt;
	}
	
	public BigInteger getEndIPAsBigInt() {
		return endIPBigInt;
	}

	private void calculateIPv6Range() throws Exception {
		int trailingZeroes = 128 - netMask;

		// Shifting 128 one-bits left leaves ones only in the prefix positions. For /64, the low 64
		// bits of the mask become zero.
		subNetmask = new BigInteger(IPV6_MAX_VALUE, 16);
		subNetmask = subNetmask.shiftLeft(trailingZeroes);

		startIPBigInt = ipInstance.getIPasBigInt().and(subNetmask); // calculate IPv6 minimum address
		// max >> netMask sets exactly the host bits. ORing them onto the network start yields the
		// last address, e.g. start plus 2^64 - 1 for /64.
		endIPBigInt = startIPBigInt.or(new BigInteger(IPV6_MAX_VALUE, 16).shiftRight(netMask)); // calculate IPv6 maximum address

		// Rebuilding the addresses from numbers also produces their normalised text forms.
		startIP = IPv6Address.getIPAddressInstance(startIPBigInt);
		endIP = IPv6Address.getIPAddressInstance(endIPBigInt);

		countBtnStartAndEndIP = startIP.getCountBetween(endIP);
	}

	private void calculateIPv4Range() throws Exception {
		int trailingZeroes = 32 - netMask;

		Long subNetmask = Long.parseLong(IPV4_MAX_VALUE, 16);
		subNetmask = subNetmask << trailingZeroes;

		Long startIPLong = ((IPv4Address) ipInstance).getIPv4asLong();
		startIPLong = startIPLong & subNetmask; // calculate IPv4 minimum address
		Long endIPLong = startIPLong | (Long.parseLong(IPV4_MAX_VALUE, 16) >> netMask); // calculate IPv4 maximum address

		startIP = IPv4Address.getInstance(startIPLong.longValue());
		endIP = IPv4Address.getInstance(endIPLong.longValue());

		// Taken from the built addresses, unlike the IPv6 path, which keeps its own computed
		// values.
		startIPBigInt = startIP.getIPasBigInt();
		endIPBigInt = endIP.getIPasBigInt();
		countBtnStartAndEndIP = startIP.getCountBetween(endIP);
	}
}
