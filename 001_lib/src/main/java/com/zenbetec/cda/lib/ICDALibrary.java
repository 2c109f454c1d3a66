package com.zenbetec.cda.lib;

import java.util.List;

/**
 * ICDALibrary
 *
 * Defines callback methods
 */
public interface ICDALibrary {
	
	/**
	 * Callback-method to transfer the {@link List<CertificateData>} to the client
	 * 
	 * @param rootCaCertName The name of the root CA certificate
	 * @return certList The {@link List<CertificateData>} which includes all certificates
	 */
	List<CertificateData> callbackCertificate(String rootCaCertName);

	/**
	 * Callback-method to let the client sign the challenge
	 * 
	 * @param terminalCertificate The name of the terminal certificate
	 * @param challenge to sign
	 * @return the signed challenge
	 */
	byte[] callbackSignChallenge(String terminalCertificate, byte[] challenge);
	
	/**
	 * Callback-method to transfer an error message to the client
	 * 
	 * @param errorMessage to send to client
	 */
	void callbackErrorMessage(String errorMessage);
	
}
