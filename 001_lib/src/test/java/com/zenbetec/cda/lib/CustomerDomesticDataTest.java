/*
 * Checks that setTerminalDigitalSignatureCertificate takes a CV certificate either bare or already
 * inside tag E3, keeps it wrapped in E3 exactly once, and reads the holder reference from 5F20,
 * while data of any other tag is expected to throw.
 */
package com.zenbetec.cda.lib;

import static org.junit.Assert.assertEquals;

import com.zenbetec.cda.lib.util.Convert;

import org.junit.Test;

public class CustomerDomesticDataTest {

	// CV certificate 7F21 { 7F4E { 42 "CAW00001", 5F20 "TW00001" } }
	private static final String CERTIFICATE = "7F21177F4E14420843415730303030315F200754573030303031";

	@Test
	public void terminalCertificateIsKeptWrappedInE3WithItsHolderReference() throws Exception {
		// E3 1A wraps all 26 bytes of the certificate: 7F21 and its length byte 17, then 0x17 = 23
		// bytes of content.
		for (String given : new String[] { CERTIFICATE, "E31A" + CERTIFICATE }) {
			CustomerDomesticData cdaData = new CustomerDomesticData();
			cdaData.setTerminalDigitalSignatureCertificate(Convert.hexStringToBytes(given));
			assertEquals("E31A" + CERTIFICATE, Convert.bytesToHexString(cdaData.getTerminalDigitalSignatureCertificate()));
			assertEquals("TW00001", cdaData.getTerminalDigitalSignatureCHR());
		}
	}

	@Test(expected = Exception.class)
	public void dataThatIsNoCertificateIsRejected() throws Exception {
		// A C1 object of three bytes carries no 7F21, so the setter must fail on it.
		new CustomerDomesticData().setTerminalDigitalSignatureCertificate(Convert.hexStringToBytes("C103313233"));
	}
}
