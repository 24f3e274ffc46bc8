/*
 * Wraps a parsed InetAddress as an IPv4Address or IPv6Address, chosen by the runtime type that
 * InetAddress.getByName returns, and lets addresses be ordered and counted by numeric value.
 * Subclass constructors must fill ipParts and ipAsBigInt, because compareTo, getCountBetween and
 * the range code read them directly. Equality and hashing use the normalised host-address text,
 * not the raw input kept in creationIP.
 */
package com.zoho.logs.common.network;

import com.zoho.logs.common.exception.LogException;
import com.zoho.logs.common.util.containers.Triplet;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class IPAddress implements Comparable<IPAddress> {
	private static final Logger LOGGER = Logger.getLogger(IPAddress.class.getName());
	protected InetAddress ip = null;
	protected boolean isIPv4 = false;
	/**
	 * Raw text passed to getInstance, untrimmed; it stays null for instances built straight from
	 * an InetAddress.
	 */
	protected String creationIP = null;
	protected Triplet<Long, Long, Long> ipParts = null;
	protected BigInteger ipAsBigInt = null;
	protected String ipVersion = null;
	
	IPAddress(InetAddress ip, boolean isIPv4) {
		this.ip = ip;
		this.isIPv4 = isIPv4;
		String version = isIPv4?"4":"6";
		this.ipVersion = "IPv" + version;
	}
	
	public static IPAddress getInstance(String ipStr) throws Exception {
		IPAddress ipObject = null;
		try {
			// The trim affects only parsing. getByName also accepts host names and may resolve
			// them, which is where UnknownHostException comes from.
			InetAddress ip = InetAddress.getByName(ipStr.trim());
			ipObject =  getIPAddressInstanceFromInetAddress(ip);
			ipObject.creationIP = ipStr;
			return ipObject;
		} catch(UnknownHostException e) {
			LOGGER.log(Level.FINE, "Unknown host exception for {0}", new Object[]{ipStr});
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error while creating IPAddress Instance", e);
		}
		// Every failure ends here as one INVALID_IP_ADDRESS error, including an UNKNOWN_IP_TYPE
		// thrown by the factory below, since the generic catch swallows it.
		throw new LogException(LogException.LogErrorCodes.INVALID_IP_ADDRESS, "Invalid IP address " + ipStr);
	}
	
	public static IPAddress getIPAddressInstanceFromInetAddress(InetAddress ip) throws Exception {
		if(ip instanceof Inet4Address) {
			return new IPv4Address(ip, true);
		} else if(ip instanceof Inet6Address) {
			return new IPv6Address(ip, false);
		}
		throw new LogException(LogException.LogErrorCodes.UNKNOWN_IP_TYPE, "Unknown ip type " + ip.toString());
	}

	public boolean isIPv4() {
		return this.isIPv4;
	}

	public boolean isIPv6() {
		return !this.isIPv4;
	}
	
	public String getIPVersion() {
		return ipVersion;
	}
	
	public BigInteger getIPasBigInt() {
		return this.ipAsBigInt;
	}
	
	public String getCountBetween(IPAddress endIP) throws Exception {
		BigInteger endIPBigInt = endIP.getIPasBigInt();
		BigInteger fromIPBigInt = this.getIPasBigInt();
		return endIPBigInt.subtract(fromIPBigInt).add(BigInteger.ONE).abs().toString();
	}
	
	public Triplet<Long, Long, Long> getIPParts() throws Exception {
		return ipParts;
	}
	
	public boolean isPublicIP() throws Exception {
		return !isPrivateIP();
	}
	
	public boolean isPrivateIP() throws Exception {
		// Only site-local, link-local and loopback count as private; any other address, such as
		// multicast, is reported as public.
		return ip.isSiteLocalAddress() || ip.isLinkLocalAddress() || ip.isLoopbackAddress();
	}
	
	@Override
	public int compareTo(IPAddress compareIP) {
		// Orders purely by number, so an IPv4 value can compare against an IPv6 value without a
		// version check.
		return this.getIPasBigInt().compareTo(compareIP.getIPasBigInt());
	}

	@Override
	public int hashCode() {
		// Hashes the same host-address text that equals compares via toString, keeping the two
		// consistent.
		return Objects.hash(this.ip.getHostAddress());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IPAddress)) {
			return false;
		}
		IPAddress other = (IPAddress) obj;
		return Objects.equals(this.toString(), other.toString());
	}

	@Override
	public String toString() {
		return ip.getHostAddress();
	}
}
