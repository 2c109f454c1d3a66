package com.zenbetec.cda.lib;

import com.zenbetec.cda.lib.util.Asn1TLV;
import com.zenbetec.cda.lib.util.Convert;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This class is used to read/write whole CDA data or parts of it.
 */
public class CustomerDomesticData {
    private byte[] cdaData = null;

    // certificate related data
    private byte[] termDigiSignCert = null;
    private String termDigiSignCHR = "";
    
    // digital signature over data
    private byte[] cddDigitalSignature = null;
    
    // CA certificate related data
    private String rootCaCertName = "";

    static final byte TAG_CERT_TERMINAL = (byte)0xE3;

    static final int TAG_CERT_BODY = 0x7F21; 
    static final String[] TAG_CERT_CARDHOLDER_REF = { "E3", "7F21", "7F4E", "5F20" };

	// logging properties
	private static final Logger logger = LogManager.getLogger(CustomerDomesticData.class.getName());

    /**
     * Set the Terminal Digital Signature.
     *
     * @param aTermDigiSignCert The Certificate in byte-array format.
     * @throws Exception if the given certificate data are not a certificate
     */
    public void setTerminalDigitalSignatureCertificate(byte[] aTermDigiSignCert) throws Exception {
        logger.debug("Set the Terminal Digital Signature Certificate");

        // Data already wrapped in tag E3 is copied as is; a bare 7F21 certificate body is wrapped
        // in E3 first. Anything else is rejected. An array shorter than two bytes that does not
        // start with E3 throws an index exception.
        if(aTermDigiSignCert[0] == TAG_CERT_TERMINAL) {
            this.termDigiSignCert = new byte[aTermDigiSignCert.length];
            System.arraycopy(aTermDigiSignCert, 0, this.termDigiSignCert, 0, aTermDigiSignCert.length);
        } else if(aTermDigiSignCert[0] == (byte)0x7F && aTermDigiSignCert[1] == (byte)0x21) {
            Asn1TLV terminalCert = new Asn1TLV(TAG_CERT_TERMINAL, aTermDigiSignCert);
            this.termDigiSignCert = new byte[terminalCert.getBytes().length];
            System.arraycopy(terminalCert.getBytes(), 0, this.termDigiSignCert, 0, terminalCert.getBytes().length);
        } else {
            throw new Exception("Terminal digital signatur certificate data are not valid! Data: "+Convert.bytesToHexString(aTermDigiSignCert));
        }

        Asn1TLV terminalCert = new Asn1TLV(TAG_CERT_TERMINAL, this.termDigiSignCert);
        // The holder reference is found by following the tag path E3, 7F21, 7F4E, 5F20 and is kept
        // as ASCII text.
        byte[] certHolderRef = terminalCert.getValue(TAG_CERT_CARDHOLDER_REF);
        termDigiSignCHR = Convert.bytesToAsciiString(certHolderRef);
        logger.info("Terminal digital sign. CHR    : " + termDigiSignCHR);
    }

    /**
     * Get the Terminal Digital Signature Certificate.
     *
     * @return The Certificate in byte-array format.
     */
    public byte[] getTerminalDigitalSignatureCertificate() {
        logger.debug("Get the Terminal Digital Signature Certificate");
        return this.termDigiSignCert;
    }

    /**
     * Get the actual Terminal Digital Signature Certificate Holder Reference.
     *
     * @return The Certificate Holder Reference as string.
     */
    public String getTerminalDigitalSignatureCHR() {
        return this.termDigiSignCHR;
    }

    /**
     * Set the Digital Signature over citizen data.
     *
     * @param aCddDigitalSignature The Signature in byte-array format.
     */
    public void setDigitalSignature(byte[] aCddDigitalSignature) {
        logger.debug("Set the digital signature over the citizen data");
        // Setters copy their input, so callers may reuse their arrays; getters return the stored
        // arrays themselves.
        this.cddDigitalSignature = new byte[aCddDigitalSignature.length];
        System.arraycopy(aCddDigitalSignature, 0, this.cddDigitalSignature, 0, aCddDigitalSignature.length);
    }

    /**
     * Get the Digital Signature over the citizen data.
     *
     * @return cddDigitalSignature The digital signature over the citizen data in byte array format.
     */
    public byte[] getDigitalSignature() {
        logger.debug("Get the digital signature over the citizen data");
        return this.cddDigitalSignature;
    }

    /**
     * Set the whole data as one data block.
     * 
     * @param aCdaData The whole data in byte-array format.
     */
    public void setData(byte[] aCdaData) {
        logger.debug("Set the whole data set in one block");
        // A null argument throws here, and cdaData keeps its old value.
        this.cdaData = new byte[aCdaData.length];
        System.arraycopy(aCdaData, 0, this.cdaData, 0, aCdaData.length);
    }

    /**
     * Get the complete CDA data as one data block.
     *
     * @return The whole CDA data as byte-array.
     */
    public byte[] getData() {
        logger.debug("Get the whole CDA data as one data block");
        return this.cdaData;
    }

    /**
     * Set the current root CA certificate.
     *
     * @param aRootCaCertName The name of the actual root CA certificate
     */
    public void setRootCaCert(String aRootCaCertName) {
        logger.debug("Set the root CA certificate name");
        this.rootCaCertName = aRootCaCertName;
    }

    /**
     * Get the current root CA certificate name.
     *
     * @return The current root CA certificate name as string
     */
    public String getRootCaCertName() {
        logger.debug("Get the Root CA certificate name");
        return this.rootCaCertName;
    }
}
