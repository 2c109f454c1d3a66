package com.zenbetec.cda.lib;

import com.zenbetec.cda.lib.util.ApduUtil;
import com.zenbetec.cda.lib.util.Asn1TLV;
import com.zenbetec.cda.lib.util.Convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Implements the communication between terminal and card
 * and offers public methods to read whole data into {@link CustomerDomesticData} object
 * or write data from {@link CustomerDomesticData} object to card
 */
public abstract class CDALibrary implements ICDALibrary {

	// logging properties
	private static final Logger logger = LogManager.getLogger(CDALibrary.class.getName());

    // CDA parameters
    static final byte CDA_DATA_TAG = (byte) 0xC1;
    static final byte CDA_SIGN_TAG = (byte) 0x9E;

    // APDU commands
    static int MAX_DATA_CMD_LENGTH = 0xff;
    static String APDU_CMD_SELECT_CDA = "00A404000BD031415A4543444101000100";
    static String APDU_CMD_REQUEST_ACCESS_READ = "8002060000";
    static String APDU_CMD_REQUEST_ACCESS_WRITE = "8002090000";
    static String APDU_CMD_GET_CHALLENGE = "0084000000";
    static String APDU_CMD_PSO_VERIFY_CERTIFICATE = "%s2A00BE";
    static String APDU_CMD_READ_TERMINAL_DS_CERT = "00B0000000";
    static String APDU_CMD_READ_DS_OVER_CITIZEN_DATA = "00B0000000";
    static String APDU_CMD_READ_BINARY = "%sB0" + "%offSet" + "00";
    static String APDU_CMD_WRITE_BINARY = "%sD0" + "%offSet";
    static String APDU_CMD_EXTERNAL_AUTHENTICATE = "00820000";
    static String APDU_CMD_PSO_VERIFY_DIGITAL_SIGNATURE = "002A00A8";

    // Card variables
    private CardChannel cardChannel;
    private CardTerminal curTerminal;

	/**
	 * Constructor
	 * 
	 * @param aTerminal The card terminal
	 */
	public CDALibrary(CardTerminal aTerminal) {
		logger.debug("CDA-Library constructor called");
        curTerminal = aTerminal;
	}

	/**
	 * Read CDA data from e-card
	 *
	 * @return object of type {@link CustomerDomesticData}
	 * @throws Exception thrown if an error occurs
	 */
	public CustomerDomesticData readData() throws Exception {
		Card card = null;
		CustomerDomesticData cdaData = new CustomerDomesticData();

		// check for a card
		if (curTerminal.isCardPresent()) {
			card = curTerminal.connect("*");
			logger.info("Card is present in terminal   : " + card);
		} else {
			String message = "No card in terminal available! Selected terminal : " + curTerminal;
			callbackErrorMessage(message);
	        throw new CardException(message);
		}
		// The channel is kept for later sendApdu calls, so readData must connect before updateData
		// or any direct send.
		cardChannel = card.getBasicChannel();

		// select CDA Application
		logger.info("Select CDA Applet");
        byte[] rsp = sendApdu(APDU_CMD_SELECT_CDA);
        logger.debug("FCI                           : " + Convert.bytesToHexString(rsp));

		// authentication
        try {
        	authenticate(cdaData, CertificateData.Operation.read);
        } catch (Exception e){
        	String message = "Authentication failed!";
        	if(e.getMessage() != null){
        		message += " Reason: "+e.getMessage();
        	}
        	callbackErrorMessage(message);
			logger.warn(message);
        }

        // read CDA data
        try {
            cdaData = readCitizenData(cdaData);
        } catch (CardException ce) {
        	String message = "Citizen data could not read! Reason: " + ce.getMessage();
			callbackErrorMessage(message);
			logger.error(message);
        }

		return cdaData;
	}

	/*
	 * Update CDA data on the e-card
	 * 
	 * @param cdaData {@link CustomerDomesticData} object which including the update CDA data
	 * @return boolean which return the update state
	 */
	public boolean updateData(CustomerDomesticData cdaData) throws Exception {
		logger.info("Update citizen data ...");

		// authenticate with the privileges to write
		authenticate(cdaData, CertificateData.Operation.write);

		// write data
		writeCitizenData(cdaData);

		// Send CDA signature
        verifyDigitalSignature(cdaData);

		logger.info("Update citizen data done");
		return true;
	}

	/**
	 * Read CDA data from card
	 * First read the Citizen Domestic Data Digital Signature Certificate,
	 * then the Digital Signature over Citizen Domestic Data and as last
	 * the Citizen Domestic Data as itself.
	 * 
	 * @param cdaData Object of type {@link CustomerDomesticData}
	 * @return readed CDA data as {@link CustomerDomesticData}
	 * @throws Exception if an error occurs
	 */
	protected CustomerDomesticData readCitizenData(CustomerDomesticData cdaData) throws Exception {
		byte[] rsp = null;

		// terminal digital signature certificate
		logger.info("Read terminal digital signature certificate");
		rsp = sendApdu(APDU_CMD_READ_TERMINAL_DS_CERT);
		logger.debug("Terminal digital sign. cert.  : " + Convert.bytesToHexString(rsp));
        cdaData.setTerminalDigitalSignatureCertificate(rsp);

		// digital signature over citizen data
		logger.info("Read digital signature over citizen data");
		rsp = sendApdu(APDU_CMD_READ_DS_OVER_CITIZEN_DATA);
        logger.debug("Digital signature over data   : " + Convert.bytesToHexString(rsp));
        cdaData.setDigitalSignature(rsp);

        logger.info("Read citizen data ...");
        cdaData.setData(readBinaryData(APDU_CMD_READ_BINARY));
        logger.info("Read citizen data done");

        return cdaData;
	}

	/**
	 * Write CDA data to the card
	 * First write the Citizen Domestic Data Digital Signature Certificate,
	 * then write the Citizen Domestic Data as itself.
	 * 
	 * @param citizenData Object of type {@link CustomerDomesticData}
	 * @throws Exception if an error occurs
	 */
	protected void writeCitizenData(CustomerDomesticData citizenData) throws Exception {

		// write digital signature certificate
        logger.info("Write terminal digital signature certificate ...");
        sendBinaryData(APDU_CMD_WRITE_BINARY, citizenData.getTerminalDigitalSignatureCertificate(), "Write terminal digital signature certificate failed!");
        logger.info("Write terminal digital signature certificate done");

        // write citizen data
        logger.info("Write citizen data ...");
        // Citizen data is wrapped in tag C1 before being written; the certificate above is written
        // as stored.
        Asn1TLV tempCitizenData = new Asn1TLV(CDA_DATA_TAG, citizenData.getData());
        sendBinaryData(APDU_CMD_WRITE_BINARY, tempCitizenData.getBytes(),"Write citizen data failed!");
        logger.info("Write citizen data done");

	}

	/**
	 * Does the complete authentication process to either read or write citizen data
	 * 
	 * @param cdaData Object of type {@link CustomerDomesticData}
	 * @param anOperation Operation to execute, either
	 * {@link Operation#read} or {@link Operation#write}
	 * @throws Exception if an error occurs
	 */
	protected void authenticate(CustomerDomesticData cdaData, CertificateData.Operation anOperation) throws Exception {
		byte[] rsp = null;

		// request access
		logger.info("Request access to " + anOperation);
		String curApdu;
        if (anOperation.equals(CertificateData.Operation.read)) {
        	curApdu = APDU_CMD_REQUEST_ACCESS_READ;
        } else {
        	curApdu = APDU_CMD_REQUEST_ACCESS_WRITE;
        }
        rsp = sendApdu(curApdu);
        String rootCaCertName = Convert.bytesToAsciiString(rsp);
        logger.info("Current root CA cert on card  : " + rootCaCertName);
        cdaData.setRootCaCert(rootCaCertName);

        //### BEGIN: get and verify root CA certificate
        // get all certificates from the concrete application
        logger.info("Get and verify root CA " + anOperation + " certificate");
        List<CertificateData> certList = callbackCertificate(rootCaCertName);

        // check certificate chain
        CertificateData curCert = null;
        CertificateData newCert = null;

        // get and verify all renewal certificates for the CA from card
        curCert = renewalCertificate(certList, CertificateData.Type.CA, anOperation, rootCaCertName);
        // psoVerifyCertificate therefore curCertificate
		psoVerifyCertificate(curCert);
        //### END: get and verify root CA certificate

        //### BEGIN: get and verify terminal certificate
        // get and verify actual terminal certificate
        curCert = getTerminalCert(certList, CertificateData.Type.Terminal, anOperation);
        try {
        	psoVerifyCertificate(curCert);
        } catch (CardException ce){
        	// Only a 6B02 rejection triggers the renewal attempt; if renewal yields the same
        	// certificate, the failure is rethrown.
        	if(ce.getMessage().toLowerCase().contains("0x6b02")){
	        	// try to get and verify renewal terminal certificate from card
        		newCert = renewalCertificate(certList, CertificateData.Type.Terminal, anOperation, curCert.name);
	        	if(curCert.equals(newCert)){
	        		throw new CardException("PSO Verify Certificate with "+curCert.name+" faild! "+ce.getMessage(), ce);
	        	} else {
		        	// set the terminal certificate; the accepted one signs the challenge
		        	cdaData.setTerminalDigitalSignatureCertificate(newCert.certificate);
		        	curCert = newCert;
	        	}
	        } else {
	        	throw ce;
	        }
        }
        //### END: get and verify terminal certificate

        // get challenge
        rsp = sendApdu(APDU_CMD_GET_CHALLENGE);

        // sign challenge
        byte[] signedChallenge = callbackSignChallenge(curCert.name, rsp);
		if(signedChallenge == null){
			String message = "Challenge NOT signed!";
			callbackErrorMessage(message);
			throw new Exception(message);
		}
        logger.debug("Signed Challenge              : " + Convert.bytesToHexString(signedChallenge));

        // format signature
        byte[] formatedSignedChallenge = formatSignChallenge(signedChallenge);
        // external authenticate, send signature
        externalAuthenticate(formatedSignedChallenge);
	}

	/**
	 * Checks if the current certificate is the newest of the respectively certificate list.
	 * If it is not so the newest certificate will be identified, verified on the card and returned.
	 * 
	 * @param aCertList Object of type {@link List<CertificateData>}
	 * includes all trusted certificates who are subsequently verified 
	 * @param aCertType represents the certificate type which will be checked, 
	 * either {@link Type#CA} or {@link Type#Terminal}
	 * @param anOperation Operation to execute, either
	 * {@link Operation#read} or {@link Operation#write}
	 * @param currentCertName represents the current certificate name of chip 
	 * @return the newest {@link CertificateData} which was identified
	 * @throws Exception if an error occurs
	 */
	private CertificateData renewalCertificate(List<CertificateData> aCertList, CertificateData.Type aCertType, 
			CertificateData.Operation anOperation, String currentCertName) throws Exception {
		if(aCertList.size() <= 0){
			String message = "No certificate available!";
			callbackErrorMessage(message);
			throw new Exception(message);
		}
		CertificateData curChipCert = null; // certificate which is on the chip

		// list of all renewal certificates of one certificate type
		List<CertificateData> renewalCertList = new ArrayList<CertificateData>();
		for(CertificateData tempCert : aCertList){
			if( tempCert.type.equals(aCertType) && 
				tempCert.operation.equals(anOperation) &&
				!tempCert.name.equals(currentCertName)){
				
				renewalCertList.add(tempCert);
			}
			if (tempCert.name.equals(currentCertName)){
				curChipCert = tempCert;
			}
		}

		// if no certificate is available
		if(renewalCertList.size() <= 0){
			logger.debug("No new " +aCertType+" "+anOperation+ " certificate available");
			return curChipCert;
		}

		// get the newest certificates
		renewalCertList = getNewestCerts(renewalCertList, anOperation);

		// check all renewal certificates
		for(CertificateData renewalCert : renewalCertList){
			// Terminal renewals are always tried; a CA renewal is tried only when it links back to
			// the certificate currently on the chip.
			if( aCertType.equals(CertificateData.Type.Terminal) || // certificate type is Terminal
				( renewalCert.linkRef != null && renewalCert.linkRef.name.equals(currentCertName) ) ){ // certificate type is CA
				logger.info("Renewal of " +aCertType+" "+anOperation+ " certificate "+renewalCert.name);
				// verify renewal certificate on e-card
		        try {
		        	psoVerifyCertificate(renewalCert);
		        	curChipCert = renewalCert;
		        } catch (CardException ce){
		        	// Status 6B02 means the card rejected this certificate. The current one is
		        	// kept and the loop continues, so a later accepted certificate replaces it.
		        	if(ce.getMessage().toLowerCase().contains("0x6b02")){
		        		// certificate not accepted, keep the current one
		        	} else {
		        		throw ce;
		        	}
		        }
			}
		}
		return curChipCert;
	}

	/**
	 * Returns only the latest certificates of a certificate list
	 * 
	 * @param aCertList Object of type {@link List<CertificateData>}
	 * includes all trusted certificates who are subsequently verified 
	 * @param anOperation Operation to execute, either
	 * {@link Operation#read} or {@link Operation#write}
	 * @return the newest certificate list
	 */
	private List<CertificateData> getNewestCerts(List<CertificateData> aCertList, CertificateData.Operation anOperation) {
		List<CertificateData> certList = new ArrayList<CertificateData>();
		main:
		for(CertificateData tempCert : aCertList){
			// Only names carrying the operation letter, R for read or W for write, are kept.
			if( (anOperation.equals(CertificateData.Operation.read) && !tempCert.name.contains("R")) ||
			    (anOperation.equals(CertificateData.Operation.write) && !tempCert.name.contains("W")) ) {
				continue;
			}
			if(!certList.contains(tempCert)) {
				certList.add(tempCert);
			}
			for(CertificateData tempCert2 : aCertList){
				// The last five characters of every name must be decimal digits, or parseInt
				// throws; the prefix before them groups the versions of one certificate.
				String CertName = tempCert2.name.substring(0,tempCert2.name.length()-5);
				int CertNumber2 = Integer.parseInt(tempCert2.name.substring(tempCert2.name.length()-5, tempCert2.name.length()));
				if(tempCert.name.contains(CertName)){
					int CertNumber1 = Integer.parseInt(tempCert.name.substring(tempCert.name.length()-5, tempCert.name.length()));
					// A name is replaced by a higher numbered one with the same prefix, and the
					// outer loop continues with the next name. Example: "XR00002" replaces
					// "XR00001".
					if(CertNumber2 > CertNumber1 && !certList.contains(tempCert2)) {
						certList.remove(tempCert);
						certList.add(tempCert2);
						continue main;
					}
				}
			}
		}

		return certList;
	}

	/**
	 * Returns the Terminal certificate with the lowest number of a certificate list
	 * 
	 * @param aCertList Object of type {@link List<CertificateData>}
	 * includes all trusted certificates who are subsequently verified 
	 * @param aCertType the certificate type to look for
	 * @param anOperation Operation to execute, either
	 * {@link Operation#read} or {@link Operation#write}
	 * @return {@link CertificateData} which includes the selected Terminal certificate
	 * @throws Exception if an error occurs
	 */
	private CertificateData getTerminalCert(List<CertificateData> aCertList, CertificateData.Type aCertType,
			CertificateData.Operation anOperation) throws Exception {
		CertificateData curCert = null;
		String letterOfOperation;
		// This compares references; it works because Enum.name() returns the constant's interned
		// literal.
		if(anOperation.name() == "read")
		{
			letterOfOperation = "R";
		}
		else
		{
			letterOfOperation = "W";
		}
		for(CertificateData tempCert : aCertList){
			if( tempCert.type.equals(aCertType) && tempCert.name.contains("T"+letterOfOperation)){
				int CertNumber1,CertNumber2;
				if (curCert == null){
					curCert = tempCert;
				}
				else{
					CertNumber1 = Integer.parseInt(tempCert.name.substring(tempCert.name.length()-5, tempCert.name.length()));
					CertNumber2 = Integer.parseInt(curCert.name.substring(curCert.name.length()-5, curCert.name.length()));
					// Ties go to the later entry, so the last certificate with the lowest number
					// wins. The result is null if no name contains T plus the operation letter.
					if(CertNumber1<=CertNumber2){
						curCert = tempCert;
					}
				}
			}
		}
		return curCert;
	}

	/**
	 * Formats the sign challenge, identifies the R and S-value and returns it
	 * 
	 * @param signedChallenge
	 * @return signedChallenge formatted
	 * @throws Exception if an error occurs
	 */
	protected byte[] formatSignChallenge(byte[]signedChallenge) throws Exception{
		// A 64 byte input is taken as R and S concatenated, 32 bytes each, and is passed on
		// unchanged.
		if(signedChallenge.length == 64){ // signature is already correct formatted
			return signedChallenge;
		}
		if(signedChallenge[0] != (byte)0x30){
			String message = "Signature has an unexpected format!";
			callbackErrorMessage(message);
			throw new Exception(message);
		}
		byte[] result = new byte[64];
		// R, then S, each behind its integer header: leading zero bytes beyond 0x20 are skipped,
		// and a shorter value is padded with leading zero bytes to 0x20
		int offset = 2;
		for (int i = 0; i < 2; i++) {
			int length = signedChallenge[offset + 1];
			System.arraycopy(signedChallenge, offset + 2 + Math.max(length - 0x20, 0), result,
					0x20 * i + Math.max(0x20 - length, 0), Math.min(length, 0x20));
			offset += 2 + length;
		}

		return result;
	}

	/*
	 * Pso verify certificate
	 * @param aCertificate the certificate data
	 * @throws Exception
	 */
	protected void psoVerifyCertificate(CertificateData aCertificate) throws Exception{
		logger.debug("PSO Verify Certificate with "+aCertificate.name+"...");
		sendBinaryData(APDU_CMD_PSO_VERIFY_CERTIFICATE, aCertificate.certificate, "PSO Verify Certificate failed!");
		logger.debug("PSO Verify Certificate done");
	}

	/**
	 * Verify the digital signature over the citizen data
	 * @param citizenData Object of type {@link CustomerDomesticData}
	 * @throws Exception if an error occurs
	 */
	private void verifyDigitalSignature(CustomerDomesticData citizenData) throws Exception {
		byte[] digitalSignature = citizenData.getDigitalSignature();
		if(digitalSignature == null){
			String message = "No digital signature received!";
			callbackErrorMessage(message);
			throw new Exception(message);
		}
		logger.debug("Digital Signature             : " + Convert.bytesToHexString(digitalSignature));

		// format signature
		digitalSignature = formatSignChallenge(digitalSignature);

        Asn1TLV formatedSignature  = new Asn1TLV(CDA_SIGN_TAG, digitalSignature);
        logger.debug("Formatted digital signature   : " + Convert.bytesToHexString(formatedSignature.getBytes()));

        logger.info("Verify Digital Signature ...");
        String curApdu = ApduUtil.insertLcByteOnApdu(APDU_CMD_PSO_VERIFY_DIGITAL_SIGNATURE, formatedSignature.getBytes());
        sendApdu(curApdu);
        logger.info("Verify Digital Signature done");
	}

	/**
	 * Does external authentication
	 * 
	 * @param signedChallenge signed challenge to send to the smartcard
	 * @throws Exception if an error occurs
	 */
	private void externalAuthenticate(byte[] signedChallenge) throws Exception {
		logger.info("External Authenticate ...");
		String curApdu = ApduUtil.insertLcByteOnApdu(APDU_CMD_EXTERNAL_AUTHENTICATE, signedChallenge);
		sendApdu(curApdu);
		logger.info("External Authenticate done");
	}

	/**
	 * Builds a byte-array from the provided APDU (String) and sends it to the card.
	 * 
	 * @param anApdu APDU as string
     * @return Response-APDU-Data
	 * @throws CardException Thrown if the data could not send
	 */
	public byte[] sendApdu(String anApdu) throws CardException {
        logger.debug("Send APDU                     : " + anApdu);
        byte[] apdu = Convert.hexStringToBytes(anApdu);
        ResponseAPDU rapdu = cardChannel.transmit(new CommandAPDU(apdu));
        logger.debug("R-APDU                        : " + Convert.bytesToHexString(rapdu.getBytes()));
        // checkSW is expected to throw on an error status; the 6B02 checks elsewhere match on its
        // message text.
        ApduUtil.checkSW(rapdu);
	    return rapdu.getData();
	}

	/**
	 * Read binary data block(s) from selected application
	 * @param anApduHeader APDU header with information for reading binary data
	 * @return citizen data
	 * @throws CardException Thrown if the data could not read
	 */
	private byte[] readBinaryData(String anApduHeader) throws CardException {
        byte[] data = null;
        byte[] rsp = null;

        // start offset for APDU
        int offset = 0;
        int expectedLength = 0;
        int dataStartPos = 0;

        String curApdu = "";
        do {
            // Every block but the last goes out with class byte 10 and the last with 00; the first
            // read always uses 10 because the length is not known yet.
            if (offset != 0 && offset + MAX_DATA_CMD_LENGTH >= expectedLength) {
                // read last block
                curApdu = anApduHeader.replace("%s", "00");
            } else {
                curApdu = anApduHeader.replace("%s", "10");
            }
            // The offset fills P1 and P2 as four hex digits, so only offsets up to 0xFFFF are
            // encoded.
            curApdu = curApdu.replace("%offSet", String.format("%04x", offset & 0xffff));
            rsp = sendApdu(curApdu);

            if (offset == 0) {
                // first read, get the expected length
                expectedLength = getTlvLength(rsp);
                dataStartPos = getTlvDataPos(rsp);
                if (expectedLength < 0 || expectedLength > 0xffff || dataStartPos < 0
                        || rsp.length - dataStartPos > expectedLength) {
                    throw new CardException("Citizen data has an invalid length!");
                }
                data = new byte[expectedLength];

                System.arraycopy(rsp, dataStartPos, data, offset, rsp.length - dataStartPos);
            }
            else
            {
                // An empty response after the first would leave offset unchanged and loop forever,
                // so it is rejected here.
                if (rsp.length == 0 || offset - dataStartPos + rsp.length > expectedLength) {
                    throw new CardException("Citizen data exceeds the announced length!");
                }
                System.arraycopy(rsp, 0, data, offset - dataStartPos, rsp.length);
            }
            // Offset counts response bytes including the header, so the read goes on until the
            // expected data bytes after the header are in.
            offset += rsp.length & 0xffff;
          } while (offset - dataStartPos < expectedLength);
        logger.info("Citizen Data                  : " + Convert.bytesToHexString(data));
        return data;
	}

	/**
	 * Identify the position of the data value
	 * @param rsp represents the data information from card
	 * @return identified position of the data value, or -1 if the header is incomplete
	 */
	private int getTlvDataPos(byte[] rsp) {
		int pos = 0;
		int lengthBytes = 0;
		if(pos >= rsp.length){
			return -1;
		}
		// Tag parsing handles at most three tag bytes: the first byte, plus up to two more when
		// the second has its top bit set.
		if((rsp[pos] & 0x1F) == 0x1F){
			// long tag
			pos++;
			if(pos >= rsp.length){
				return -1;
			}
			if((rsp[pos] & 0x80) == 0x80){
				// another tag byte follows
				pos++;
			}
		}
		// short tag
		pos++;
		if(pos >= rsp.length){
			return -1;
		}
		if((rsp[pos] & 0x80) == 0x80){
			// length information in following bytes
			lengthBytes = rsp[pos] & 0x7F;
			// The long length bytes are skipped without checking them; the final bounds test only
			// catches a position past the end of the response.
			pos = pos + lengthBytes;
		}
		//short length
		pos++;
		if(pos > rsp.length){
			return -1;
		}
		return pos;
	}

	/**
	 * Identify the length of the data without the information of tag and length 
	 * @param rsp represents the data information from card
	 * @return identified length of the data value, or -1 if the header is invalid
	 */
	private int getTlvLength(byte[] rsp) {
		int pos = 0;
		int length = 0;
		int lengthBytes = 0;
		if(pos >= rsp.length){
			return -1;
		}
		if((rsp[pos] & 0x1F) == 0x1F){
			// long tag
			pos++;
			if(pos >= rsp.length){
				return -1;
			}
			if((rsp[pos] & 0x80) == 0x80){
				// another tag byte follows
				pos++;
			}
		}
		// short tag
		pos++;
		if(pos >= rsp.length){
			return -1;
		}
		if((rsp[pos] & 0x80) == 0x80){
			// length information in following bytes
			lengthBytes = rsp[pos] & 0x7F;
			pos++;
			// Length fields of more than four bytes, or ones running past the response, give -1,
			// which readBinaryData rejects.
			if(lengthBytes == 0 || lengthBytes > 4 || pos + lengthBytes > rsp.length){
				return -1;
			}
			long tempLength = 0;
			for(int i = 0; i < lengthBytes; i++){
				tempLength = (tempLength << 8) | (rsp[pos + i] & 0xFF);
			}
			if(tempLength > Integer.MAX_VALUE){
				return -1;
			}
			length = (int) tempLength;
		}	else {
		//short length
			length = rsp[pos];
		}
		return length;
	}

	/**
	 * Writes binary data to selected application
	 * 
	 * @param anApduHeader APDU Header with information for writing binary data
	 * @param aData the data which was wrote to card
	 * @param anErrorText
	 * @throws Exception if an error occurs
	 */
	private void sendBinaryData(String anApduHeader, byte[] aData, String anErrorText) throws Exception {
		if(aData == null){
			String message = "No data to write";
			callbackErrorMessage(message);
			throw new Exception(message);
		}

		String clearApdu = "";
		// current length
		int apduLc = 0;
		// max length for APDU
		int MAX_DATA_LENGTH = MAX_DATA_CMD_LENGTH;
		// length of data
		int dataToSendLength = aData.length;
		// current offset for APDU
		int curOffset = 0;

		logger.debug("Write data in pieces of MAX_DATA_LENGTH blocks ...");
		// when we get more than one data block then we have to send it
		// in multiple parts if MAX_DATA_LENGTH

		do {
			// if dataToSendLength > MAX_DATA_LENGTH, the CurData must wrote in multiple APDU's
			if (dataToSendLength > MAX_DATA_LENGTH) {
				apduLc = MAX_DATA_LENGTH;
			} else {
				apduLc = dataToSendLength;
			}

			clearApdu = buildApdu(anApduHeader, aData, curOffset, apduLc);

            sendApdu(clearApdu);

            // Offset and remaining length move by the full block size; this ends the loop because
            // at most one block is shorter than that.
            curOffset += MAX_DATA_LENGTH;
            dataToSendLength -= MAX_DATA_LENGTH;

		} while (dataToSendLength > 0);

		logger.debug("Write data in pieces of MAX_DATA_LENGTH blocks done");
	}

	/**
	 * Insert bytes to orignial APDU and set the class byte to "00" for the last block or "10" otherwise.
	 * Convert the ByteArray to HEX-String and return this as String.
	 *
	 * @return the built APDU
	 * @throws Exception if an error occurs
	 */
	private String buildApdu(String apduHeader, byte[] aData, int curOffset, int apduLc) throws Exception{
		String apdu;

		// get (a part of) the CurData and build APDU with CurData
		byte[] dataPart = Arrays.copyOfRange(aData, curOffset, curOffset + apduLc);
		apdu = ApduUtil.insertLcByteOnApdu(apduHeader, dataPart);
		// The last block gets class byte 00 and every earlier one 10, marking the chain of
		// commands.
		if(curOffset + apduLc >= aData.length){
			// last block
			apdu = apdu.replace("%s", "00");
		} else {
			apdu = apdu.replace("%s", "10");
		}
		apdu = apdu.replace("%offSet", String.format("%04x", curOffset & 0xffff));

		return apdu;
	}

}
