package com.zenbetec.cda.lib.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A BER-TLV data object of a one byte tag
 */
public class Asn1TLV {

	private final byte tag;
	private final byte[] value;

	/**
	 * Constructor
	 *
	 * @param aTag the tag
	 * @param aValue the value
	 */
	public Asn1TLV(byte aTag, byte[] aValue) {
		// The array is kept, not copied, so later changes to it show in getBytes and getValue.
		tag = aTag;
		value = aValue;
	}

	/**
	 * Encodes the data object: tag, length and value. The length takes one byte below 0x80,
	 * else 0x81 and one byte, or 0x82 and two bytes.
	 *
	 * @return the encoded data object
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		// Example: 300 bytes (0x12C) give 82 01 2C, 200 bytes give 81 C8, and 5 bytes give 05.
		if (value.length >= 0x100) {
			out.write(0x82);
			out.write(value.length >> 8);
		} else if (value.length >= 0x80) {
			out.write(0x81);
		}
		// write keeps only the low eight bits of the int, which is the last length byte in every
		// form.
		out.write(value.length);
		out.writeBytes(value);
		return out.toByteArray();
	}

	/**
	 * Follows a path of tags into the value of this data object
	 *
	 * @param aTagPath the tags as hex strings (such as "E3" or "7F21"), the first one inside this value
	 * @return the value of the last tag of the path, or null if a tag on the path is missing
	 */
	public byte[] getValue(String[] aTagPath) {
		// An empty path returns this object's own value array, not a copy.
		byte[] curValue = value;
		for (String curTag : aTagPath) {
			curValue = findValue(curValue, curTag);
			if (curValue == null) {
				return null;
			}
		}
		return curValue;
	}

	/**
	 * Looks for a tag among the data objects that follow one another in aData
	 *
	 * @return the value of the first data object with that tag, or null if there is none
	 */
	private static byte[] findValue(byte[] aData, String aTag) {
		int pos = 0;
		while (pos < aData.length) {
			// tag: a first byte with all of its low five bits set is followed by more tag bytes,
			// each but the last with the top bit set
			int tagStart = pos;
			if ((aData[pos++] & 0x1F) == 0x1F) {
				while (pos < aData.length && (aData[pos] & 0x80) == 0x80) {
					pos++;
				}
				// Steps past the last tag byte, the one whose top bit is clear.
				pos++;
			}
			// A tag with no length byte after it ends the search with null.
			if (pos >= aData.length) {
				return null;
			}
			String curTag = Convert.bytesToHexString(Arrays.copyOfRange(aData, tagStart, pos));
			// length: short form below 0x80, else the number of length bytes that follow
			int length = aData[pos++] & 0xFF;
			if (length > 0x80) {
				int lengthBytes = length & 0x7F;
				length = 0;
				for (int i = 0; i < lengthBytes && pos < aData.length; i++) {
					length = (length << 8) | (aData[pos++] & 0xFF);
				}
			}
			// Four length bytes with the top bit set overflow to a negative length. That, or a
			// value running past the end, gives null.
			if (length < 0 || pos + length > aData.length) {
				return null;
			}
			if (curTag.equalsIgnoreCase(aTag)) {
				// A copy, so the caller may change it freely.
				return Arrays.copyOfRange(aData, pos, pos + length);
			}
			pos += length;
		}
		return null;
	}
}
