/*
 * Helpers for reading and writing primitives, strings and length-prefixed byte arrays in
 * big-endian byte order, plus named size constants. The put methods write at a position and return
 * the position just past what they wrote, so calls can be chained to fill one buffer; the get
 * methods read from an index without tracking any position. A length prefix is always a 4-byte
 * int, written by putInt and read by getInt. String conversions use the platform default charset.
 */
package com.zoho.logs.common.util;

import com.zoho.logs.common.exception.LogException;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ByteUtil {
	
	private static final Logger LOGGER = Logger.getLogger(ByteUtil.class.getName());
	
	public static final int BYTES_256 = 256;
	public static final int ONE_KB = 1024;
	public static final int ONE_MB = 1048576;
	public static final long ONE_GB = 1073741824L;
	public static final int TWO_KB = 2048;
	public static final int EIGHT_KB = 8192;
	public static final int SIXTY_FOUR_KB = 65536;
	public static final int ONE_HUNDRED_KB = 102400;
	public static final int FIVE_ONE_TWO_KB = 524288;
	public static final int TWO_FIFTY_SIX_KB = 262144;
	public static final int ONE_TWENTY_EIGHT_KB = 131072;
	public static final int ONE_AND_HALF_MB = 1572864;
	public static final int TWO_MB = 2097152;
	public static final int FIVE_MB = 5242880;
	public static final int TEN_MB = 10485760;
	public static final int TWENTY_MB = 20971520;
	public static final int TWENTY_FIVE_MB = 26214400;
	public static final int THIRTY_MB = 31457280;
	public static final int THIRTY_TWO_MB = 33554432;
	public static final int FIFTY_MB = 52428800;
	public static final int FIVE_TWELVE_MB = 536870912;
	public static final long TWO_GB_IN_BYTES = 2147483648L;
	public static final long ONE_TB_IN_BYTES = 1099511627776L;
	public static final int SIZE_OF_BYTE = 1;
	public static final int SIZE_OF_SHORT = 2;
	public static final int SIZE_OF_INT = 4;
	public static final int SIZE_OF_LONG = 8;
	public static final byte[] DUMMY_BYTE = new byte[0];
	
	private ByteUtil() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
	
	public static byte[] booleanToByteArr(boolean b) {
		return b ? new byte[] {1}: new byte[] {0}; 
	}
	
	/**
	 * Parses the bytes as text, not as the single byte booleanToByteArr writes; only the text
	 * true, in any case, gives true.
	 */
	public static boolean byteArrayToBoolean(byte[] bytes) {
		String str= new String(bytes);
		return Boolean.parseBoolean(str);
	}
	
	/**
	 * Reads decimal text, not a binary int: the bytes of "42" give 42, and anything that is not a
	 * decimal number throws NumberFormatException.
	 */
	public static int byteArrayToInteger(byte[] bytes) {
		String str=new String(bytes);
		return Integer.parseInt(str);
	}
	
	
	public static long byteArrayToLong(byte[] bytes) {
		String str=new String(bytes);
		return Long.parseLong(str);
	}
	
	/**
	 * Raw arrays are returned as they are, ByteArrayProvider objects supply their own bytes, and
	 * anything else is encoded from toString(); value must not be null.
	 */
	public static byte[] getAsByteArr(Object value) throws Exception {
		if (value instanceof byte[]) {
			return (byte[]) value;
		}
		else if (value instanceof ByteArrayProvider) {
			return ((ByteArrayProvider) value).toByteArray();
		}
		return value.toString().getBytes();
	}
	
	/**
	 * Any non-zero byte is true, so byte 2 gives true here while isTrue gives false.
	 */
	public static boolean getBoolean(byte b) {
		return b != 0; 
	}
	
	public static byte getByte(byte[] b) {
		return getByte(b, 0);
	}
	
	public static byte getByte(byte[] b, int index) {
		return b[index];
	}
	
	public static byte[] getByteArray(byte[] b, int index, int len) {
		byte[] newB = new byte[len];
		System.arraycopy(b, index, newB, 0, len);
		return newB;
	}
	
	/**
	 * Reads a 4-byte big-endian length, then that many bytes. A length above 1572864 (1.5 MB),
	 * such as 2000000, is skipped in the stream and null is returned, so callers must handle null.
	 * A negative length makes the array allocation throw.
	 */
	public static byte[] getByteArray(DataInputStream dis) throws IOException {
		int msgLength = dis.readInt();
		if (msgLength > ONE_AND_HALF_MB) {
			LOGGER.log(Level.WARNING, "message size {0} is more than {1}, so skipping it.", new Object[] {msgLength, ONE_AND_HALF_MB});
			dis.skipNBytes(msgLength);
			return null;
		}
		byte[] msgInBytes = new byte[msgLength];
		dis.readFully(msgInBytes);
		return msgInBytes;
	}
	
	public static byte[] getByteArrayStartingWithLength(byte[] b) {
		return getByteArrayStartingWithLength(b, 0);
	}
	
	public static byte[] getByteArrayStartingWithLength(byte[] b, int index) {
		// Reads the 4-byte length at index, then that many bytes after it; for bytes 00 00 00 02
		// 41 42 the result is 41 42.
		return getByteArray(b, index + SIZE_OF_INT, getInt(b, index));
	}
	
	public static byte[] getByteArrayFromLong(Long value) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.putLong(value);
		return buffer.array();
	}
	
	public static int getInt(byte[] b) throws LogException {
		if (b.length < SIZE_OF_INT) {
			throw new LogException(LogException.LogErrorCodes.ERROR, "Array less than size of int(" + SIZE_OF_INT + ")");
		}
		return getInt(b, 0);
	}
	
	public static int getInt(byte[] b, int index) {
		// Masking with 0xFF stops sign extension: bytes 00 00 01 02 give 258 and FF FF FF FE give
		// -2.
		return ((b[index] & 0xFF) << 24) | ((b[index + 1] & 0xFF) << 16) | ((b[index + 2] & 0xFF) << 8) | ((b[index + 3] & 0xFF) << 0);
	}

	public static byte[] getIntAsByteArray(int value) {
		byte[] b = new byte[SIZE_OF_INT];
		putInt(b, 0, value);
		return b;
	}
	
	public static long getLong(byte[] b) {
		return getLong(b, 0);
	}
	
	public static long getLongFromByteArray(byte[] bytes) {
		long val = 0;
		// Folds any number of bytes, most significant first, so {0x01, 0x00} gives 256. Past 8
		// bytes the leading ones shift out.
		for (byte b : bytes) {
		    val = (val << 8) + (b & 0xff);
		}
		return val;
	}

	
	public static long getLong(byte[] b, int index) {
		// The first byte needs no mask because shifting it by 56 pushes any sign-extended bits out
		// of the long.
		return (((long)b[index] << 56) | ((b[index + 1] & 0xFFL) << 48) | ((b[index + 2] & 0xFFL) << 40) | ((b[index + 3] & 0xFFL) << 32) | ((b[index + 4] & 0xFFL) << 24) | ((b[index + 5] & 0xFFL) << 16) | ((b[index + 6] & 0xFFL) << 8) | ((b[index + 7] & 0xFFL) << 0));
	}
	
	public static short getShort(byte[] b) {
		return getShort(b, 0);
	}
	
	public static short getShort(byte[] b, int index) {
		// The high byte is not masked, but the cast to short drops its sign-extended bits; bytes
		// FF FE give -2.
		return (short) ((b[index] << 8) | (b[index + 1] & 0xFF));
	}
	
	public static String getString(byte[] b, int index, int len) {
		return new String(b, index, len);
	}
	
	public static String getStringStartingWithLength(byte[] b) {
		return getStringStartingWithLength(b, 0);
	}
	
	public static String getStringStartingWithLength(byte[] b, int index) {
		return getString(b, index + SIZE_OF_INT, getInt(b, index));
	}
	
	public static boolean isEmpty(byte[] bytes) {
		return bytes == null || bytes.length == 0;
	}
	
	public static boolean isJSON(byte[] msg) {
		if(msg != null && msg.length > 0) {
			return isJSONByte(msg[0]);
		}
		return false;
	}
	
	public static boolean isJSONByte(byte value) {
		return value == '{';
	}
	
	public static boolean isTrue(byte b) {
		return b == 1; 
	}
	
	public static int putByte(byte[] b, int position, byte value) {
		b[position] = value;
		position += 1;
		return position;
	}
	
	public static int putByteArray(byte[] dest, int position, byte[] src) {
		System.arraycopy(src, 0, dest, position, src.length);
		position += src.length;
		return position;
	}
	
	public static int putByteArrayWithLength(byte[] dest, int position, byte[] src) {
		// dest needs room for 4 + src.length bytes from position. The length goes before the data
		// so getByteArrayStartingWithLength can read it back.
		position = putInt(dest, position, src.length);
		System.arraycopy(src, 0, dest, position, src.length);
		position += src.length;
		return position;
	}
	
	public static int putInt(byte[] b, int position, int value) {
		// Shifts of 24, 16, 8 and 0 write four bytes, high byte first; putInt(b, 0, 258) writes 00
		// 00 01 02 and returns 4.
		for (int i = 24; i >= 0; i -= 8) {
			b[position] = (byte) (value >> i);
			position += 1;
		}
		return position;
	}
	
	public static int putLong(byte[] b, int position, long value) {
		for (int i = 56; i >= 0; i -= 8) {
			b[position] = (byte) (value >> i);
			position += 1;
		}
		return position;
	}
	
	public static int putShort(byte[] b, int position, int value) {
		for (int i = 8; i >= 0; i -= 8) {
			b[position] = (byte) (value >> i);
			position += 1;
		}
		return position;
	}
	
	public static int putString(byte[] b, int position, String value) {
		return putByteArray(b, position, value.getBytes());
	}
	
	public static int putStringWithLength(byte[] b, int position, String value) {
		byte[] valueBytes = value.getBytes();
		position = putInt(b, position, valueBytes.length);
		position = putByteArray(b, position, valueBytes);
		return position;
	}
	
	/**
	 * Gives the same 8-byte big-endian result as getByteArrayFromLong; a null Long throws when
	 * unboxed.
	 */
	public static byte[] longToBytes(Long longValue) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.putLong(longValue);
		return buffer.array();
	}
	
	public static byte[] stringToBytesWithLength(String value) {
		byte[] valueBytes = value.getBytes();
		// The buffer is sized exactly for the 4-byte prefix plus the encoded bytes, so the
		// position returned by putByteArray is not needed.
		byte[] result = new byte[SIZE_OF_INT + valueBytes.length];
		int pos = putInt(result, 0, valueBytes.length);
		putByteArray(result, pos, valueBytes);
		return result;
	}
	
	public static byte[] prependString(byte[] b, String prefix) {
		byte[] prefixBytes = prefix.getBytes();
		byte[] result = new byte[prefixBytes.length + b.length];
		int nextPos = putByteArray(result, 0, prefixBytes);
		putByteArray(result, nextPos, b);
		return result;
	}
	
	/****
	 * Converts a string of comma separated byte values, wrapped in one enclosing
	 * character on each side (e.g. "[91, 82, 101]"), into a byte array.
	 * @param byteArrayAsString
	 * @return byte[]
	 */
	public static byte[] convertByteArrayStringToByteArray(String byteArrayAsString) {		
		// Drops the first and last characters whatever they are, then splits on a comma and any
		// whitespace after it. The input "[]" leaves one empty value, which makes parseByte throw,
		// and so does any value outside -128 to 127.
		String[] byteValues = byteArrayAsString.substring(1, byteArrayAsString.length() - 1).split(",\\s*");
	    byte[] byteArray = new byte[byteValues.length];
	    for (int i = 0, len = byteArray.length; i < len; i++) {
	        byteArray[i] = Byte.parseByte(byteValues[i]);
	    }
		return byteArray;
		
	}

}
