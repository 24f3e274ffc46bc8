/*
 * Produces and checks service-to-service signatures of the form serviceName-timestamp-hex, where
 * the hex part is an MD5withRSA signature over the decimal millisecond timestamp. getSignature
 * signs with the configured private key. verifySignature splits the string and requires the name
 * to equal this service's lowercased name. It then rejects timestamps outside the configured
 * expiry window and checks the signature against the configured public key. verify reads the
 * public key from the properties on each call, and updatePublicKey writes that property.
 */
package com.zoho.log360.casb.crps.auth;

import com.zoho.log360.casb.crps.config.props.L3CProps;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Hex;

public class ISCManager {
	
	private static final Hex HEX_CODEC = new Hex();
	private static final char [] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	private static final String SIGN_ALG = "MD5withRSA";
	
	/**
	 * This is read once when the class loads. Both signing and the scope checks use this
	 * lowercased form.
	 */
	private static final String SERVICE_NAME_LC = L3CProps.props().serviceName().toLowerCase();
	
	public static String getSignature() {
		PrivateKey privateKey =  getPrivateKeyInstance(L3CProps.props().privateKey());
		// The same timestamp string is both the signed bytes and the middle field, so a verifier
		// can recheck the signature over exactly these bytes.
		String currentTimeStr = String.valueOf(System.currentTimeMillis());
		try {
			Signature signature = Signature.getInstance(SIGN_ALG);
			signature.initSign(privateKey);
			signature.update(currentTimeStr.getBytes());
			byte[] realSig = signature.sign();
			String sStr = BASE16_ENCODE(realSig);
			return getSignatureHash(SERVICE_NAME_LC, currentTimeStr, sStr);
			 
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@SneakyThrows
	public static boolean verifySignature(String iscsignature) {
		isValid(iscsignature);
		// Expected format: serviceName-timestamp-hexSignature
		String[] sigparams = iscsignature.split("-");
		if(sigparams.length != 3) {
			throw new Exception("ISC_INVALID_SIGNATURE");
		}
		String reqServiceName = sigparams[0].trim();
		String reqTimeStr = sigparams[1].trim();
		String encodedSignature = sigparams[2].trim();
		return verify(reqServiceName, reqTimeStr, encodedSignature);
	}

	@SneakyThrows
	private static boolean verify(String reqServiceName, String reqTimeStr, String encodedSignature) {
		// A blank or different service name throws ISC_UNSCOPED_SERVICE, while a blank timestamp
		// only returns false.
		boolean isAllowedService = isValid(reqServiceName) && reqServiceName.equals(SERVICE_NAME_LC);
		if(!isAllowedService) {
			throw new Exception("ISC_UNSCOPED_SERVICE");
		}
		if(!isValid(reqTimeStr)) {
			return false;
		}
		
		long signGeneratedTime = -1;
		try {
			signGeneratedTime = Long.parseLong(reqTimeStr);
		}catch (Exception e) {
			throw new Exception("ISC_INVALID_SIGNATURE");
		}
		// abs accepts skew in either direction. With an expiry of 300 seconds, a timestamp 299000
		// ms ahead or behind passes, but 300001 ms throws ISC_SIGNATURE_EXPIRED.
		long diffTime = Math.abs(System.currentTimeMillis() - signGeneratedTime);
		long signatureExpiryTime = TimeUnit.SECONDS.toMillis(L3CProps.props().iscExpiryTime());
		if(diffTime > signatureExpiryTime) {
			throw new Exception("ISC_SIGNATURE_EXPIRED");
		}
		
		try {
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec((byte[]) HEX_CODEC.decode(L3CProps.props().publicKey())));
			Signature signature = Signature.getInstance(SIGN_ALG);
			signature.initVerify(publicKey);
			signature.update(reqTimeStr.getBytes());
			// A non-hex digit or odd-length hex throws while decoding, and so does a bad key; all
			// of these become ISC_SIGNATURE_VERIFICATION_FAILED. A well-formed signature that
			// doesn't match returns false.
			return signature.verify(BASE16_DECODE(encodedSignature));
		} catch (Exception e1) {
			throw new Exception("ISC_SIGNATURE_VERIFICATION_FAILED");
		}
	
	}
	
	private static String getSignatureHash(String serviceName, String currentTimeStr, String sStr) {
		return serviceName+"-"+currentTimeStr+"-"+sStr;
	}
	
	private static String BASE16_ENCODE(byte[] input) {
		// Each byte becomes two lowercase digits, high nibble first, so the byte 0xA7 yields "a7".
		char b16[] = new char[input.length * 2];
		int i=0;
		for (byte c : input) {
			int low = (c & 0x0f);
			int high = (c & 0xf0) >> 4;
			b16[i++] = HEX[high];
			b16[i++] = HEX[low];
		}
		return new String(b16);
	}

	private static byte[] BASE16_DECODE(String b16str) {
		int len = b16str.length();
		byte[] out = new byte[len / 2];
		int j = 0;
		for (int i = 0; i < len; i += 2) {
			int c1 = INT(b16str.charAt(i));
			int c2 = INT(b16str.charAt(i + 1));
			// Rebuilds each byte from a digit pair. "a7" gives 10<<4 | 7 = 167, which casts to the
			// byte -89.
			int bt = (c1 << 4 | c2);				
			out[j++] = (byte) bt;
		}
		return out;
	}
	
	private static int INT(char c) {
		// Integer.decode accepts either letter case here and throws NumberFormatException for a
		// character that is not a hex digit.
		return Integer.decode("0x" + c);
	}
	
	
	@SneakyThrows
	private static PrivateKey getPrivateKeyInstance(@NonNull String privateKeyStr) {
		// The private key property holds hex-encoded PKCS#8 bytes, and the public key property
		// holds hex-encoded X.509 bytes.
		byte[] privateKeyBytes = (byte[]) HEX_CODEC.decode(privateKeyStr);
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
	}
	
	private static boolean isValid(Object value) {
		// Rejects null, the empty string and the literal text "null".
		return Objects.nonNull(value) && !value.equals("null") && !value.equals("");
	}
	
	@SneakyThrows
	public static void updatePublicKey(L3CPublicKey l3CPublicKey) {
		// A key sent for any other service is refused with ISC_UNSCOPED_SERVICE. A null
		// serviceName throws NullPointerException here.
		if(!l3CPublicKey.serviceName().equals(SERVICE_NAME_LC)) {
			throw new Exception("ISC_UNSCOPED_SERVICE");
		}
		L3CProps.updateProperty("com.zoho.log360.l3c.publicKey", l3CPublicKey.publicKey());
	}

}
