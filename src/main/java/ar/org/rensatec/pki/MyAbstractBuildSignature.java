package ar.org.rensatec.pki;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clase abstracta con los behaviors comunes para la generación de firmas:
 * obtiene la clave privada y los certificados del firmante del key store de la JVM
 * (javax.net.ssl.keyStore, javax.net.ssl.keyStorePassword, javax.net.ssl.keyStoreType).
 */
public abstract class MyAbstractBuildSignature
{
	private static final Log log = LogFactory.getLog(MyAbstractBuildSignature.class);

	public abstract String generateSignature(String szSignerName, String szDatos);

	// busca la clave privada y la cadena de certificados del alias szSignerName; null si no los encuentra
	protected MyKeyAndCertificate getMyKeyAndCertificate(String szSignerName)
	{
		String rutina = "getMyKeyAndCertificate(): ";
		String szKeyStore = System.getProperty("javax.net.ssl.keyStore");
		String szPassword = System.getProperty("javax.net.ssl.keyStorePassword");

		if (szKeyStore == null) {
			log.error(rutina + "No se definio javax.net.ssl.keyStore");
			return null;
		}
		try {
			KeyStore ks = KeyStoreUtils.createKeyStore(szKeyStore, szPassword,
										System.getProperty("javax.net.ssl.keyStoreType"), false);
			Key key = ks.getKey(szSignerName, (szPassword != null) ? szPassword.toCharArray() : null);
			Certificate[] aChain = ks.getCertificateChain(szSignerName);
			if (!(key instanceof PrivateKey) || aChain == null) {
				log.error(rutina + "No hay clave privada ni certificados para el alias " + szSignerName);
				return null;
			}
			X509Certificate[] aCerts = new X509Certificate[aChain.length];
			for (int i = 0; i < aChain.length; i++)
				aCerts[i] = new X509Certificate(new ByteArrayInputStream(aChain[i].getEncoded()));
			return new MyKeyAndCertificate((PrivateKey) key, aCerts);
		} catch (Exception e) {
			log.error(rutina + "No se pudo leer el key store " + szKeyStore + ": " + e.getMessage(), e);
			return null;
		}
	}
}
