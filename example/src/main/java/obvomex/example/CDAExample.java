package obvomex.example;

import com.zenbetec.cda.lib.CDALibrary;
import com.zenbetec.cda.lib.CertificateData;
import com.zenbetec.cda.lib.CertificateData.Operation;
import com.zenbetec.cda.lib.CertificateData.Type;
import com.zenbetec.cda.lib.CustomerDomesticData;
import com.zenbetec.cda.lib.util.Convert;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import obvomex.helper.MyDomesticData;

/**
 * Example caller of the CDA library: answers its callbacks with certificates and an EC key of its
 * own, writes a record to the card in the first terminal and reads it back.
 */
public class CDAExample extends CDALibrary {

	// the terminal certificate that the data is written with
	static final CertificateData TERMINAL_WRITE = certificate("TW00001", "CAW00001", Type.Terminal, Operation.write);

	// the key that signs challenges and records
	final KeyPair keyPair;

	/**
	 * Constructor
	 *
	 * @param aTerminal The card terminal
	 * @throws GeneralSecurityException if no EC key can be made
	 */
	public CDAExample(CardTerminal aTerminal) throws GeneralSecurityException {
		super(aTerminal);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		// A 256-bit curve keeps R and S within 32 bytes each. A new key pair is made for every
		// instance.
		generator.initialize(256);
		keyPair = generator.generateKeyPair();
	}

	/**
	 * Builds a minimal CV certificate 7F21 { 7F4E { 42 authority, 5F20 holder } }
	 */
	static CertificateData certificate(String aName, String anAuthority, Type aType, Operation anOperation) {
		CertificateData cert = new CertificateData();
		cert.name = aName;
		cert.type = aType;
		cert.operation = anOperation;
		// tlv writes one length byte without the 0x81 form, so every value must stay below 0x80
		// bytes. Eight-character names give a 7F21 of 0x17 bytes.
		cert.certificate = Convert.hexStringToBytes(tlv("7F21", tlv("7F4E", tlv("42", ascii(anAuthority)) + tlv("5F20", ascii(aName)))));
		return cert;
	}

	private static String tlv(String aTag, String aValue) {
		// The length is half the number of hex digits, so "434157" gives 03.
		return aTag + String.format("%02X", aValue.length() / 2) + aValue;
	}

	private static String ascii(String aText) {
		return Convert.bytesToHexString(aText.getBytes(StandardCharsets.US_ASCII));
	}

	@Override
	public List<CertificateData> callbackCertificate(String rootCaCertName) {
		// The copy makes the list mutable, since the tests replace and append entries. The write
		// terminal entry is the same TERMINAL_WRITE object that update puts on the card.
		return new ArrayList<CertificateData>(List.of(
				certificate("CAR00001", "CAR00001", Type.CA, Operation.read),
				certificate("CAW00001", "CAW00001", Type.CA, Operation.write),
				certificate("TR00001", "CAR00001", Type.Terminal, Operation.read),
				TERMINAL_WRITE));
	}

	@Override
	public byte[] callbackSignChallenge(String terminalCertificate, byte[] challenge) {
		// The challenge is signed with the same key as the records. A null from sign is handed on
		// as it is.
		return sign(challenge);
	}

	@Override
	public void callbackErrorMessage(String errorMessage) {
		System.err.println(errorMessage);
	}

	/**
	 * Signs with SHA256withECDSA
	 *
	 * @return the signature in DER, or null if signing failed
	 */
	private byte[] sign(byte[] aData) {
		try {
			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initSign(keyPair.getPrivate());
			signature.update(aData);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			// Failures are reported through the error callback instead of thrown, so callers must
			// expect null.
			callbackErrorMessage("Signing failed! Reason: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Puts a record, the write terminal certificate and a signature over the record in and
	 * writes them to the card
	 *
	 * @param cdaData the data read from the card
	 * @param aRecord the record
	 * @return the update state
	 * @throws Exception if an error occurs
	 */
	public boolean update(CustomerDomesticData cdaData, byte[] aRecord) throws Exception {
		// All three parts are set before updateData. The signature covers the raw record only, not
		// the certificate.
		cdaData.setData(aRecord);
		cdaData.setTerminalDigitalSignatureCertificate(TERMINAL_WRITE.certificate);
		// sign gives DER, yet the tests verify the signature read back in P1363 form, R then S.
		cdaData.setDigitalSignature(sign(aRecord));
		return updateData(cdaData);
	}

	/**
	 * Writes the record in the file args[0] to the card in the first terminal, reads it back and
	 * prints its fields
	 */
	public static void main(String[] args) throws Exception {
		// The first listed reader is taken. With none listed, get(0) throws
		// IndexOutOfBoundsException.
		CDAExample example = new CDAExample(TerminalFactory.getDefault().terminals().list().get(0));
		// args[0] names a file whose bytes are written unchanged. The fields are then taken from a
		// second readData, not from those bytes.
		example.update(example.readData(), Files.readAllBytes(Path.of(args[0])));
		MyDomesticData fields = new MyDomesticData(example.readData());
		System.out.println("Blood group       : " + fields.getBloodGroup().trim());
		System.out.println("Eye color         : " + fields.getEyeColor().trim());
		System.out.println("Place of birth    : " + fields.getPlaceOfBirth().trim());
		System.out.println("Full name         : " + fields.getFullName().trim());
		System.out.println("FIN               : " + fields.getFin().trim());
		System.out.println("Document number   : " + fields.getDocumentNumber().trim());
		System.out.println("Address           : " + fields.getAddress().trim());
		System.out.println("Marital status    : " + fields.getMaritalStatus().trim());
		System.out.println("Military status   : " + fields.getMilitaryStatus().trim());
		System.out.println("Height            : " + fields.getHeight().trim());
		System.out.println("Terminal cert CHR : " + fields.getCdaData().getTerminalDigitalSignatureCHR());
	}
}
