/*
 * Runs the example's write and read jobs on the readers listed by the default TerminalFactory.
 * Index 0 holds the card that all tests share, so each test writes before it reads. Index 1 holds
 * no card. Recorder keeps every certificate name the library asks to sign for and every error
 * message. updateAndRead checks that the record comes back byte for byte with a signature that
 * verifies under the example's key.
 */
package obvomex.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zenbetec.cda.lib.CertificateData;
import com.zenbetec.cda.lib.CertificateData.Operation;
import com.zenbetec.cda.lib.CertificateData.Type;
import com.zenbetec.cda.lib.CustomerDomesticData;
import com.zenbetec.cda.lib.util.Convert;

import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.smartcardio.CardException;
import javax.smartcardio.TerminalFactory;

import org.junit.Test;

/**
 * The jobs of the library as the example calls them, on the stand-in's readers (the first with
 * the card, which all tests share, the second without a card)
 */
public class CDAExampleTest {

	/**
	 * The example, recording the certificate names it signs for and the error messages it gets
	 */
	static class Recorder extends CDAExample {
		/**
		 * Kept in call order, so tests can compare the whole sequence of signing requests.
		 */
		final List<String> signedFor = new ArrayList<String>();
		final List<String> errors = new ArrayList<String>();

		Recorder(int aTerminal) throws Exception {
			super(TerminalFactory.getDefault().terminals().list().get(aTerminal));
		}

		@Override
		public byte[] callbackSignChallenge(String terminalCertificate, byte[] challenge) {
			signedFor.add(terminalCertificate);
			return super.callbackSignChallenge(terminalCertificate, challenge);
		}

		@Override
		public void callbackErrorMessage(String errorMessage) {
			errors.add(errorMessage);
			super.callbackErrorMessage(errorMessage);
		}
	}

	private static byte[] record(int aLength) {
		byte[] record = new byte[aLength];
		// Seeding with the length makes the bytes repeatable: the same length always gives the
		// same record.
		new Random(aLength).nextBytes(record);
		return record;
	}

	/**
	 * Writes the record with the example, reads it back and checks it and its signature
	 */
	private static CustomerDomesticData updateAndRead(CDAExample example, byte[] aRecord) throws Exception {
		// readData supplies the CustomerDomesticData that update fills, and update returns the
		// result of updateData.
		assertTrue(example.update(example.readData(), aRecord));
		CustomerDomesticData cdaData = example.readData();
		assertArrayEquals(aRecord, cdaData.getData());
		// sign produces DER, but the stored signature is expected as R and S of fixed length, so
		// the check uses the P1363 form of the algorithm.
		Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
		signature.initVerify(example.keyPair.getPublic());
		signature.update(aRecord);
		assertTrue(signature.verify(cdaData.getDigitalSignature()));
		return cdaData;
	}

	@Test
	public void readReturnsTerminalCertificateSignatureAndData() throws Exception {
		CustomerDomesticData cdaData = updateAndRead(new Recorder(0), record(100));
		assertEquals("TW00001", cdaData.getTerminalDigitalSignatureCHR());
		// The last access was a read, so the expected root is the read CA rather than CAW00001.
		assertEquals("CAR00001", cdaData.getRootCaCertName());
	}

	@Test
	public void updateWritesAndReadsDataLongerThanOneBlock() throws Exception {
		// Lc takes a single byte, so 1024 bytes cannot go in one block and must be split into
		// several.
		updateAndRead(new Recorder(0), record(1024));
	}

	@Test
	public void rejectedTerminalCertificateIsRenewed() throws Exception {
		Recorder example = new Recorder(0) {
			@Override
			public List<CertificateData> callbackCertificate(String rootCaCertName) {
				List<CertificateData> certificates = super.callbackCertificate(rootCaCertName);
				// TW00001 of an authority the card does not trust, TW00002 of a CA linked to the card's root
				CertificateData linkedCa = CDAExample.certificate("CAW00002", "CAW00001", Type.CA, Operation.write);
				// In callbackCertificate's list, index 1 is CAW00001 and index 3 is
				// TERMINAL_WRITE.
				linkedCa.linkRef = certificates.get(1);
				// CAX00001 is never among the names the card trusts, so this TW00001 fails
				// verification.
				certificates.set(3, CDAExample.certificate("TW00001", "CAX00001", Type.Terminal, Operation.write));
				certificates.add(linkedCa);
				certificates.add(CDAExample.certificate("TW00002", "CAW00002", Type.Terminal, Operation.write));
				return certificates;
			}
		};
		assertEquals("TW00002", updateAndRead(example, record(100)).getTerminalDigitalSignatureCHR());
		// No signature is expected for the rejected TW00001. The expected order is the read before
		// the update, the write with TW00002, then the read back.
		assertEquals(List.of("TR00001", "TW00002", "TR00001"), example.signedFor);
	}

	@Test
	public void readWithoutCardFails() throws Exception {
		Recorder example = new Recorder(1);
		// The error callback must receive exactly one message, the same text as the exception's.
		CardException e = assertThrows(CardException.class, example::readData);
		assertEquals(List.of(e.getMessage()), example.errors);
	}

	@Test
	public void sendApduReturnsTheAnswerOfTheCard() throws Exception {
		Recorder example = new Recorder(0);
		example.readData();
		// 80 02 09 00 00 is REQUEST ACCESS for write with Le 00. The card answers its write root
		// name, and sendApdu is expected to return only the data, without the status word.
		assertEquals("CAW00001", Convert.bytesToAsciiString(example.sendApdu("8002090000")));
	}

	@Test
	public void updateWithoutDigitalSignatureFails() throws Exception {
		Recorder example = new Recorder(0);
		example.readData();
		CustomerDomesticData cdaData = new CustomerDomesticData();
		cdaData.setData(record(100));
		// The certificate is set but setDigitalSignature is never called, so updateData has no
		// signature to send.
		cdaData.setTerminalDigitalSignatureCertificate(CDAExample.TERMINAL_WRITE.certificate);
		Exception e = assertThrows(Exception.class, () -> example.updateData(cdaData));
		assertEquals("No digital signature received!", e.getMessage());
		// The failure must also have reached callbackErrorMessage.
		assertTrue(example.errors.contains(e.getMessage()));
	}
}
