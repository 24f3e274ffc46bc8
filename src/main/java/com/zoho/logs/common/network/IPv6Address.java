package com.zoho.logs.common.network;

import com.zoho.logs.common.util.ByteUtil;
import com.zoho.logs.common.util.containers.Triplet;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.Arrays;

public class IPv6Address extends IPAddress {

	IPv6Address(InetAddress ip, boolean isIPv4) throws Exception {
		super(ip, isIPv4);
		ipParts = getIPv6Parts();
		// Signum 1 keeps addresses with the top bit set positive, so ordering follows the unsigned
		// value.
		ipAsBigInt = new BigInteger(1, ip.getAddress());
	}

	/**
	 * 4 + 6 + 6 bytes cover all 16 address bytes.
	 */
	private Triplet<Long, Long, Long> getIPv6Parts() throws Exception {
		byte[] ipNumberByteArr = ip.getAddress();
		byte[] first4Bytes = Arrays.copyOfRange(ipNumberByteArr, 0, 4);
		byte[] second6Bytes = Arrays.copyOfRange(ipNumberByteArr, 4, 10);
		byte[] last6Bytes = Arrays.copyOfRange(ipNumberByteArr, 10, 16);
		return new Triplet<Long, Long, Long>(ByteUtil.getLongFromByteArray(first4Bytes), ByteUtil.getLongFromByteArray(second6Bytes), ByteUtil.getLongFromByteArray(last6Bytes));
	}

	private BigInteger getIPv6AsBigInt() throws Exception {
		if (ipAsBigInt != null) {
			return ipAsBigInt;
		}
		return ipAsBigInt;
	}

	public IPAddress getIPAddressInstance(Triplet<Long, Long, Long> ipNumber) throws Exception {
		// the address bytes are unsigned, so the number must not turn negative
		return getIPAddressInstance(new BigInteger(1, getByteArrayFromIPNumber(ipNumber)));
	}

	public static IPAddress getIPAddressInstance(BigInteger ipNumber) throws Exception {
		// HEX has 16 different characters
		// total number of bits 128
		// each character represents 4 bits in binary
		// In string format, each set of four hexadecimal digits are separated by a colon (:)
		String ipStr = ipNumber.toString(16);
		// ipNumber must be non-negative and fit in 128 bits. A longer hex string makes the array
		// size negative.
		String padding = new String(new char[32 - ipStr.length()]).replace("\0", "0");
		String retVal = padding + ipStr;
		// A colon after every 4 digits yields 40 chars, and substring drops the trailing colon.
		// Example: 1 becomes 0000:0000:0000:0000:0000:0000:0000:0001.
		retVal = retVal.replaceAll("(.{4})", "$1:").substring(0, 39);

		IPv6Address ipInstance = (IPv6Address) IPAddress.getInstance(retVal);
		ipInstance.ipAsBigInt = ipNumber;
		return ipInstance;
	}

	private byte[] getByteArrayFromIPNumber(Triplet<Long, Long, Long> ipNumber) {
		byte[] result = new byte[16];
		byte[] firstArray = ByteUtil.longToBytes(ipNumber.t1());
		byte[] secondArray = ByteUtil.longToBytes(ipNumber.t2());
		byte[] lastArray = ByteUtil.longToBytes(ipNumber.t3());

		// Offsets 0, 4 and 10 mirror the split in getIPv6Parts. Each part sits in the low bytes of
		// its 8-byte long.
		System.arraycopy(firstArray, 4, result, 0, 4);
		System.arraycopy(secondArray, 2, result, 4, 6);
		System.arraycopy(lastArray, 2, result, 10, 6);
		return result;
	}
}
