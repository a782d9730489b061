package ar.org.rensatec.pki;

import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementa una <i>fachada</i> para la firma y verificación digital de buffers.
 */
public class MyEasyFirmasDigitales
{
	/** Log de la clase */
	private static Log	log	= LogFactory.getLog(MyEasyFirmasDigitales.class);

	/** Substring que identifica a un nombre de firmador */
	public static final String	ES_DN_SUBSTR				= "CN=";

	/** Prefijo del property que tiene el DN del certificado de quien firma */
	public static final String	PREFIX_CERTS_DN_PROP		= "Certs.DN.";

	/** Key del property con el nombre con el que se quiere firmar */
	public static final String	PROP_BANCO_PKCERT		    = "PagoMisCuentas.pkcert";
	
	/** Prefijo del inicio del nombre de la propiedad que contiene el nombre del LDAP para verificar las firmas */
	public static final String PREFIX_PROP_TRUSTED_CERTS_LDAP  = "LdapAlt1.";

	/** Prefijo del inicio del nombre de la propiedad que contiene el nombre del directorio a partir del cual se pueden cargar los certificados. */
	public static final String PREFIX_PROP_TRUSTED_CERTS_DIR   = "TrustedCerts1.";
	
	/** Sufijo del nombre de la propiedad donde se lee el path a partir del cual se pueden cargar los certificados. */
	public static final String SUFIX_PROP_TRUSTED_CERTS_DIR    = "certs.path";
	
	// ======================== Atributos ============================
	/** Objeto que contiene todos los properties de la aplicacion */
	private Properties		props						= null;
	/** Objeto que contiene todos los mensajes de la aplicacion */
	private ResourceBundle  messages					= null;
	/** Objeto que contiene las operaciones comunes a todos los objetos de verificacion */
	private MyAbstractVerifySignature	mavs			= null;
	
	
	/**
	 * Constructor por defecto. Guarda los properties y los mensajes
	 * de la aplicacion.
	 * @props Properties de la aplicacion.
	 * @messages Properties de todos los String de la aplicacion.
	 */
	public MyEasyFirmasDigitales( ResourceBundle messages, Properties props )
	{
		this.props = props;
		this.messages = messages;
	}

	
	/**
	 * Firma un Buffer con el certificado configurado en
	 * <i>PROP_BANCO_PKCERT</i>, en formato PKCS7.
	 * @param buffer Buffer a firmar
	 * @return Buffer firmado
	 */
	public String firmarBufferGral_PKCS7( String buffer, boolean bEsImplicit, boolean bEsPemOutput, boolean includeCerts )
	{
		
log.debug( "firmarBufferGral_PKCS7(): [buff=" + buffer + ",bEsImplicit=" + bEsImplicit + ",bEsPemOutput=" + bEsPemOutput + "]" );
		String					bufferFirmado		= null;
		MyBuildPKCS7Signature oHBBS = null;
		
		try
		{
			log.debug( "firmarBufferGral_PKCS7(): Buffer: " + buffer );

			oHBBS	= new MyBuildPKCS7Signature();
			if ( bEsImplicit )
				oHBBS.setModeSignatureImplicit();
			else
				oHBBS.setModeSignatureExplicit();
			oHBBS.setPemOutput( bEsPemOutput );
			oHBBS.setIncludeCerts( includeCerts );
			
			String bancoPKCert = utils.myGetProperty( props, null, PROP_BANCO_PKCERT, "" );
			
			bufferFirmado = oHBBS.generateSignature( bancoPKCert, buffer );

			log.debug( "bufferFirmado: " + bufferFirmado );

		}
		catch( Exception e )
		{
			log.error( "Exception: " + e.getMessage(), e );
		}
		
		return bufferFirmado;
	}
	
	public String firmarBuffer_PKCS7( String buffer )
	{
		return firmarBufferGral_PKCS7( buffer, true, true, true );
	}

	
	
	/**
	 * Verifica una firma digital de un Buffer en formato PKCS7. 
	 * @param bufferFirmado Buffer firmado en formato PKCS7
	 * @param bufferDatos Datos orignales sin firmar. Puede ser nulo porque ya vienen
	 * en el <i>bufferFirmado</i> en formato PKCS7 (implicito)
	 * @return El buffer balanceado en formato String (<i>datos</i> del PKCS7).
	 * null si no pudo verificar la firma.
	 */
	public String verificarFirmaDigitalGral_PKCS7( String bufferFirmado, 
											 									 String bufferDatos,
											 									 String  szLdapPrefix,
											 									 String szDiskPrefix )
	{
		String			szDatos			= null;
		MyVerifyPKCS7Signature p7	= null;
		boolean				bOk				= false;
		
		try
		{
			p7 = new MyVerifyPKCS7Signature( messages, props, szLdapPrefix, szDiskPrefix );
			mavs = p7;
			
			bOk = p7.verifySignature( bufferFirmado, bufferDatos );
			if ( bOk )
			{
				szDatos = p7.getSignedDataFromSignature();
				if ( szDatos == null )
					szDatos = bufferDatos;
			}
			else
			{
				log.error( p7.getErrorMessage() + ": " + p7.getClientErrorMessage() );
			}
		}
		catch( Exception e )
		{
			log.error( "Exception: " + e.getMessage(), e );
		}
		
		return szDatos;
	}

	public String verificarFirmaDigital_PKCS7( String bufferFirmado, 
											 									 String bufferDatos )
	{
		return verificarFirmaDigitalGral_PKCS7( bufferFirmado, bufferDatos, PREFIX_PROP_TRUSTED_CERTS_LDAP, null );
	}

	public String verificarFirmaDigitalCertifFromDisk_PKCS7( String bufferFirmado, 
			 String bufferDatos )
	{
		return verificarFirmaDigitalGral_PKCS7( bufferFirmado, bufferDatos, null, utils.myGetProperty( props, PREFIX_PROP_TRUSTED_CERTS_DIR, SUFIX_PROP_TRUSTED_CERTS_DIR, null ) );
	}

	
	/**
	 * Firma un Buffer utilizando el algoritmo SHA1withRSA con el certificado
	 * configurado en <i>PROP_BANCO_PKCERT</i>.
	 * @param buffer Buffer a firmar
	 * @return Buffer firmado
	 */
	public String firmarBuffer_SHA1withRSA( String buffer )
	{
		String					bufferFirmado		= null;
		MyBuildSignature  		oMBS				= null;
		
		try
		{
			log.debug( "Buffer: " + buffer );
			
			oMBS = new MyBuildSignature();
			bufferFirmado = oMBS.generateSignature( utils.myGetProperty( props, null, PROP_BANCO_PKCERT, "" ), buffer );

		}
		catch( Exception e )
		{
			log.error( "Exception: " + e.getMessage(), e );
		}
		
		return bufferFirmado;
	}

	/**
	 * Verifica una firma digital de un Buffer utilizando el algoritmo SHA1withRSA.
	 * @param bufferFirmado Buffer firmado
	 * @param bufferDatos Datos orignales sin firmar.
	 * @param szSignerDN DN del firmador del buffer. Puede ser el DN o el nombre normal utilizado.
	 * @return true si la firma es valida, false si no pudo verificarla.
	 */
	public boolean verificarFirmaDigitalGral_SHA1withRSA( String bufferFirmado, 
											 									 String bufferDatos,
											 									 String  szLdapPrefix,
											 									 String  szDiskPrefix,
											 									 String  szSignerDN )
	{
		boolean				bOk				= false;
		MyVerifySignature oSig			= null;
		String				szSignerDN1		= null;
		
		if( bufferFirmado == null || bufferDatos == null || szSignerDN == null ||
			(szLdapPrefix == null && szDiskPrefix == null))
			return false;
		
		try
		{	
			szSignerDN1 = szSignerDN;
			if ( szSignerDN.indexOf( ES_DN_SUBSTR ) < 0 )
				szSignerDN1 = utils.myGetProperty( props, PREFIX_CERTS_DN_PROP, szSignerDN, null );

			oSig = new MyVerifySignature( messages, props, szLdapPrefix, szDiskPrefix, szSignerDN1, null );
			mavs = oSig;			
			bOk = oSig.verifySignature( bufferFirmado, bufferDatos );
			if ( !bOk )
			{
				log.error( oSig.getErrorMessage() + ": " + oSig.getClientErrorMessage() );
			}
		}
		catch( Exception e )
		{
			log.error( "Exception: " + e.getMessage(), e );
		}
		
		return bOk;
	}
	

	public boolean verificarFirmaDigital_SHA1withRSA( String bufferFirmado, 
			 																 String bufferDatos,
			 																 String szSignerDN )
	{
		return verificarFirmaDigitalGral_SHA1withRSA( bufferFirmado, bufferDatos, PREFIX_PROP_TRUSTED_CERTS_LDAP, null, szSignerDN );
	}
	public boolean verificarFirmaDigitalCertifFromDisk_SHA1withRSA( String bufferFirmado, 
																	String bufferDatos,
	 																String szSignerDN )
	{
		return verificarFirmaDigitalGral_SHA1withRSA( bufferFirmado, bufferDatos, null, utils.myGetProperty( props, PREFIX_PROP_TRUSTED_CERTS_DIR, SUFIX_PROP_TRUSTED_CERTS_DIR, null ), szSignerDN );
	}
	
	/**
	 * Devuelve el mensaje de error interno de los objetos de verificacion.
	 */
	public String getErrorMessage()
	{
		return (mavs != null ? mavs.getErrorMessage() : null );
	}
	
	/**
	 * Devuelve el mensaje de error para mostrar a los clientes.
	 */
	public String getClientErrorMessage()
	{
		return (mavs != null ? mavs.getClientErrorMessage() : null );
	}
	
}
