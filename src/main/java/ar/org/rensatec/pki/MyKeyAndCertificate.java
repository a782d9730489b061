package ar.org.rensatec.pki;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * Clave privada y cadena de certificados (el del firmante primero) de un alias del key store.
 */
public class MyKeyAndCertificate
{
	private PrivateKey			privateKey			= null;
	private X509Certificate[]	aCertificateChain	= null;

	public MyKeyAndCertificate( PrivateKey privateKeyParam, X509Certificate[] aCertificateChainParam )
	{
		privateKey = privateKeyParam;
		aCertificateChain = aCertificateChainParam;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public X509Certificate[] getCertificateChain()
	{
		return aCertificateChain;
	}
}
