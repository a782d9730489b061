package ar.org.rensatec.pki;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Utilitarios para key stores y trust stores.
 */
public class KeyStoreUtils
{
	/**
	 * Carga el key store del archivo.
	 * @param file Archivo del key store
	 * @param password Clave; null: sin control de integridad
	 * @param type Tipo; null: el tipo por defecto
	 * @param bCrearSiNoExiste true: si el archivo no existe devuelve un key store vacio
	 */
	public static KeyStore createKeyStore( String file, String password, String type, boolean bCrearSiNoExiste ) throws Exception
	{
		KeyStore ks = KeyStore.getInstance( type != null ? type : KeyStore.getDefaultType() );
		char[] aPassword = (password != null) ? password.toCharArray() : null;

		if ( bCrearSiNoExiste && ! new File( file ).exists() )
		{
			ks.load( null, aPassword );
			return ks;
		}
		FileInputStream fis = new FileInputStream( file );
		try
		{
			ks.load( fis, aPassword );
		}
		finally
		{
			fis.close();
		}
		return ks;
	}

	/**
	 * Devuelve los certificados (X509Certificate) de las entradas de certificados del trust store.
	 */
	public static List obtenerCertsDelTrustStore( KeyStore ks ) throws Exception
	{
		Vector vecCerts = new Vector();
		Enumeration e = ks.aliases();

		while ( e.hasMoreElements() )
		{
			String alias = (String)e.nextElement();
			if ( ks.isCertificateEntry( alias ) )
				vecCerts.addElement( new X509Certificate( new ByteArrayInputStream( ks.getCertificate( alias ).getEncoded() ) ) );
		}
		return vecCerts;
	}
}
