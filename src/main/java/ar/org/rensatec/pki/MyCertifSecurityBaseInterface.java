/*
 * Contract for finding trusted X.509 certificates by subject DN, serial and issuer DN, and for
 * checking serials against CRLs; MyCertifSecurityBaseFromDisk implements it.
 */
package ar.org.rensatec.pki;

import iaik.x509.X509Certificate;

import java.math.BigInteger;

public interface MyCertifSecurityBaseInterface
{
	public X509Certificate	searchCertificate( String szDN, 
											   BigInteger signer_serial );
	public X509Certificate	searchCertificate( String szDN, 
											   BigInteger signer_serial, 
											   String szIssuerDN);
	public String			getErrorMessage();
	/**
	 * Returns the revocation date as text, or null when no loaded CRL lists the serial.
	 */
	public String			isCertificateRevoked( BigInteger signer_serial);
}
