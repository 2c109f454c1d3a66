package com.zenbetec.cda.lib.util;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Conversions between byte arrays, hex strings and ASCII text
 */
public class Convert {

	/**
	 * HexFormat is immutable, so this one instance serves every call and thread.
	 */
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	/**
	 * Converts bytes to an upper-case hex string, two digits a byte
	 *
	 * @param aData the bytes
	 * @return the hex string
	 */
	public static String bytesToHexString(byte[] aData) {
		return HEX.formatHex(aData);
	}

	/**
	 * Converts a hex string, upper or lower case, to bytes
	 *
	 * @param aHexString the hex string, two digits a byte
	 * @return the bytes
	 */
	public static byte[] hexStringToBytes(String aHexString) {
		// parseHex throws IllegalArgumentException on an odd number of digits or a non-hex
		// character. No delimiter is allowed, so "0A 1B" fails.
		return HEX.parseHex(aHexString);
	}

	/**
	 * Converts bytes to ASCII text
	 *
	 * @param aData the bytes
	 * @return the text
	 */
	public static String bytesToAsciiString(byte[] aData) {
		return new String(aData, StandardCharsets.US_ASCII);
	}
}
