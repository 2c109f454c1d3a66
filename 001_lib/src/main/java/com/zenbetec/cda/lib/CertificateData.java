package com.zenbetec.cda.lib;

/**
 *
 * Represent the whole information of a certificate
 */
public class CertificateData {

	public enum Type {
		CA,
		Link,
		Terminal
	}

	public enum Operation {
		read,
		write
	}

	public String name;
	public Type type;
	public Operation operation;
	public byte[] certificate;
	/**
	 * Checked only when renewing a CA certificate; it must name the certificate being replaced.
	 */
	public CertificateData linkRef;
}
