package ar.org.rensatec.pki;

import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyCertifSecurityBaseFromDisk implements MyCertifSecurityBaseInterface
{
	/** Log de la clase */
	private static final Log	log	= LogFactory.getLog(MyCertifSecurityBaseFromDisk.class);

	// ======================== Atributos ============================
	private String			szErrorMessage				= "";
	private Vector			vecTrustedCerts				= null;
	private Vector			vecCRLs						= null;

	// ======================= Constructores =========================
	/**
	 * Constructor por defecto.
	 * @param pathCertsList Paths, separados por ';', de los
	 * 							directorios o archivos donde buscar
	 * 							los certificados y las CRLs (.crl).
	 */
	public MyCertifSecurityBaseFromDisk( String pathCertsList )
	{
		int							nCertsCargados			= 0;
		File						f						= null;
		File[]						aFile					= null;
		int							i						= 0;
		FileInputStream				fis						= null;
		String						szFilename				= null;
		String						certPath				= null;
		X509Certificate				x509Cert				= null;
		KeyStore					ks						= null;
		StringTokenizer				st						= null;
				
		clearErrorMessage();
		
		if ( pathCertsList == null )
		{
			final String msg = "El path a la lista de certificados no puede ser nulo!";
			setErrorMessage( "MyCertifSecurityBaseFromDisk() Error:" + msg );
			log.error( "constructor error: " + msg );
			return;
		}
		
		try
		{
			log.info( "---------- MyCertifSecurityBaseFromDisk - Inicializacion - Comienzo -----------" );

			st = new StringTokenizer( pathCertsList, ";" );
			while ( st.hasMoreElements() )
			{
				certPath = ((String)st.nextElement()).trim();
				
				aFile = null;
				f = new File( certPath );
				if ( f.isDirectory() )
				{
					log.debug( "Revisando el directorio " + f.getAbsolutePath() );
					aFile = f.listFiles();
				}
				else if ( f.isFile() )
				{
					aFile = new File[1];
					aFile[0] = f;
				}
				else if ( ! f.exists() )
				{
					log.error( "No existe el path: " + certPath + "(" + f.getAbsolutePath() + ")" );
				}
				else
				{
					log.error( "Algo sucede con el path: " + certPath + "(" + f.getAbsolutePath() + ")" );
				}
				
				for ( i = 0; aFile != null && i < aFile.length; i++ )
				{
					szFilename = aFile[i].getAbsolutePath();
					try
					{
						if ( szFilename.endsWith( ".cer" ) )
						{
							log.info( "Cargando el certificado " + szFilename );
							fis = new FileInputStream( szFilename );
							try
							{
								x509Cert = new X509Certificate( fis );
							}
							finally
							{
								fis.close();
							}
							this.addTrustedCertificate( x509Cert );
						}
						else if ( szFilename.endsWith( ".crl" ) )
						{
							log.info( "Cargando la CRL " + szFilename );
							fis = new FileInputStream( szFilename );
							try
							{
								if ( vecCRLs == null )
									vecCRLs = new Vector();
								vecCRLs.addElement( CertificateFactory.getInstance( "X.509" ).generateCRL( fis ) );
							}
							finally
							{
								fis.close();
							}
						}
						else if ( szFilename.endsWith( ".keystore" ) || szFilename.endsWith( ".jks" ) )
						{
							ks = KeyStoreUtils.createKeyStore( szFilename, null, null, false );
							this.addTrustedCertificate( KeyStoreUtils.obtenerCertsDelTrustStore( ks ) );
						}
						else 
							log.warn( "Extension invalida. Se ignora el archivo " + szFilename );
					}
					catch ( Throwable t )
					{
						log.error( "No se pudo cargar el certificado " + szFilename + " Error:" + t.getMessage(), t );
					}
				}
				
			} // end of while mas elementos en el string tokenizer

			nCertsCargados = vecTrustedCerts == null ? 0 : vecTrustedCerts.size();
			
			log.info( "Cantidad de certificados cargados: " + nCertsCargados );
			log.info( "---------- MyCertifSecurityBaseFromDisk - Inicializacion - Fin -----------" );
		}
		catch ( Throwable e)
		{
			setErrorMessage( "MyCertifSecurityBaseFromDisk() Error:" + e.getMessage() );
			log.error( "constructor error: ", e );
		}
	}

	// ========================= Metodos =============================
	/** Agrega un certificado al repositorio de certificados */
	public int addTrustedCertificate( X509Certificate x509Cert )
	{
		if ( x509Cert == null )
			return 0;
		
		if ( vecTrustedCerts == null )
			vecTrustedCerts = new Vector();
		
		vecTrustedCerts.addElement( x509Cert );
		
		log.info( "    Nro. de serie: " + x509Cert.getSerialNumber() );
		log.info( "    DN :           " + x509Cert.getSubjectDN().getName() );

		return 1;
	}
	

	/**
	 * Agrega una lista de certificados al repositorio de certificados.
	 * @certsList Lista de certificados X509Certificates
	 */
	public int addTrustedCertificate(List certsList)
	{
		if (certsList == null)
			return 0;

		if (vecTrustedCerts == null)
			vecTrustedCerts = new Vector();

		vecTrustedCerts.addAll(certsList);

		int cant = certsList.size();
		log.info("    Cantidad de certificados agregados : " + cant);

		return cant;
	}

	
	/**
	 * Limpia el mensaje de error interno.
	 */
	private void clearErrorMessage()
	{
		szErrorMessage = "";
	}
	/**
	 * Agrega un texto al mensaje de error interno.
	 */
	private void setErrorMessage( String szMsg)
	{
		szErrorMessage += "; " + szMsg;
	}
	/**
	 * Devuelve el texto del Mensaje de error interno.
	 * @return Mensaje de error interno o la cadena vacia
	 * si no hubo ningun error. 
	 */
	public String getErrorMessage()
	{
		return szErrorMessage;
	}


	/** 
	 * Busca un certificado en el repositorio de certificados cargados.
	 * @param szDN Nombre DN del certificado a buscar
	 * @param signer_serial Numero de serie del certificado
	 * @param szIssuerDN Nombre DN del certificado issuer
	 * @return El certificado especificado o NULL si no lo encontro
	 */
	public X509Certificate searchCertificate( String szDN,
											   				   BigInteger signer_serial,
											   				   String szIssuerDN)
	{
		X509Certificate				x509Cert					= null;
		X509Certificate				x509Cert_aux				= null;
		Enumeration					e							= null;
		
		if ( vecTrustedCerts == null )
			return null;
		
		if ( szDN == null && signer_serial == null && szIssuerDN == null )
			return null;
		
		// ahora buscamos el certificado en el vector
		e = vecTrustedCerts.elements();
		while ( e.hasMoreElements() && x509Cert == null )
		{
			x509Cert_aux = (X509Certificate)e.nextElement();
			if ( signer_serial != null && ! x509Cert_aux.getSerialNumber().equals( signer_serial ) )
				continue;
			if ( szDN != null && !  x509Cert_aux.getSubjectDN().getName().equals( szDN ) )
				continue;
			if ( szIssuerDN != null && !  x509Cert_aux.getIssuerDN().getName().equals( szIssuerDN ) )
				continue;
			
			x509Cert = x509Cert_aux;
		}
		
		// traza
		if ( x509Cert != null )
		{
			log.info( "Certificado encontrado. Nro.Serie=" + x509Cert.getSerialNumber() +
					  	    " DN=" + x509Cert.getSubjectDN().getName() );
		}
		else
		{
			log.warn( "Certificado NO encontrado. Nro.Serie=" + signer_serial +
			  	    " DN=" + szDN  );
		}
				
		return x509Cert;
	}


	/** 
	 * Busca un certificado en el repositorio de certificados cargados.
	 * @param szDN Nombre DN del certificado a buscar
	 * @param signer_serial Numero de serie del certificado
	 * @return El certificado especificado o NULL si no lo encontro
	 */
	public X509Certificate searchCertificate( String szDN,
											   				   BigInteger signer_serial )
	{
		return searchCertificate( szDN, signer_serial, null );
	}



	/**
	 *  Indica si el certificado esta o no revocado en alguna de las CRLs cargadas
	 *  @param signer_serial Numero de serie del certificado a consultar
	 *  @return null si el certificado es valido, la fecha de revocacion si no lo es.
	 */
	public String isCertificateRevoked( BigInteger signer_serial)
	{
		X509CRLEntry				entry						= null;

		for ( int i = 0; vecCRLs != null && i < vecCRLs.size(); i++ )
		{
			entry = ((X509CRL)vecCRLs.elementAt( i )).getRevokedCertificate( signer_serial );
			if ( entry != null )
				return entry.getRevocationDate().toString();
		}
		return null;
	}


	/**
	 * @return Devuelve el atributo vecTrustedCerts
	 */
	public Vector getTrustedCerts()
	{
		return vecTrustedCerts;
	}

}
