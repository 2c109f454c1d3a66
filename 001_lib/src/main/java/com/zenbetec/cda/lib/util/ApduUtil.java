package com.zenbetec.cda.lib.util;

import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

/**
 * Helpers to build command APDUs and check response APDUs
 */
public class ApduUtil {

	private static final int SW_OK = 0x9000;

	/**
	 * Appends Lc and the data to an APDU header. Placeholders in the header are kept.
	 *
	 * @param anApduHeader APDU header as hex string
	 * @param aData the command data, 255 bytes at most
	 * @return header, Lc (one byte) and data as hex string
	 */
	public static String insertLcByteOnApdu(String anApduHeader, byte[] aData) {
		// Lc is one byte: 255 data bytes give FF, but 256 give "100", three hex digits, so the
		// APDU no longer parses. An empty array gives Lc 00.
		return anApduHeader + String.format("%02X", aData.length) + Convert.bytesToHexString(aData);
	}

	/**
	 * Checks the status word of a response APDU
	 *
	 * @param aResponse the response APDU
	 * @throws CardException if the status word is not 9000; the message names it as 0x and four hex digits
	 */
	public static void checkSW(ResponseAPDU aResponse) throws CardException {
		if (aResponse.getSW() != SW_OK) {
			throw new CardException(String.format("Card answered with status word 0x%04X", aResponse.getSW()));
		}
	}
}
