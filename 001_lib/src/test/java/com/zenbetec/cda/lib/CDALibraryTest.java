/*
 * Checks how formatSignChallenge turns a DER-encoded ECDSA signature into R and S of fixed length,
 * on an anonymous CDALibrary built with a null terminal whose callbacks do nothing.
 */
package com.zenbetec.cda.lib;

import static org.junit.Assert.assertEquals;

import com.zenbetec.cda.lib.util.Convert;

import java.util.List;

import org.junit.Test;

public class CDALibraryTest {

	private final CDALibrary library = new CDALibrary(null) {
		@Override
		public List<CertificateData> callbackCertificate(String rootCaCertName) {
			return null;
		}

		@Override
		public byte[] callbackSignChallenge(String terminalCertificate, byte[] challenge) {
			return null;
		}

		@Override
		public void callbackErrorMessage(String errorMessage) {
		}
	};

	@Test
	public void derSignatureIsFormattedToRAndSOf32BytesEach() throws Exception {
		// R with a leading zero byte, S one byte short
		String r = "81".repeat(32);
		String s = "11".repeat(31);
		// Traced: 30 44 is a sequence of 68 bytes. 02 21 holds R as 33 bytes, a 00 sign byte
		// before 32 bytes of 81, since 0x81 has its top bit set. 02 1F holds S as 31 bytes.
		// 2+33+2+31 = 68. The expected 64 bytes drop R's 00 and pad S on the left with one 00.
		byte[] der = Convert.hexStringToBytes("3044022100" + r + "021F" + s);
		assertEquals(r + "00" + s, Convert.bytesToHexString(library.formatSignChallenge(der)));
	}
}
