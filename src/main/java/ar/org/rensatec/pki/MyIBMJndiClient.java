package ar.org.rensatec.pki;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Security base sobre un directorio LDAP (JNDI): certificados en userCertificate;binary
 * y CRLs en certificateRevocationList;binary, buscados a partir del DN base del provider URL.
 */
public class MyIBMJndiClient implements MyCertifSecurityBaseInterface
{
	/** Log de la clase */
	private static final Log	log	= LogFactory.getLog(MyIBMJndiClient.class);

	private static final String	ATTR_CERTIFICADO			= "userCertificate;binary";
	private static final String	ATTR_CRL					= "certificateRevocationList;binary";

	// ======================== Atributos ============================
	private String			szErrorMessage				= "";
	private DirContext		ctx							= null;

	// ======================= Constructores =========================
	/**
	 * Abre el contexto del directorio con las propiedades JNDI (java.naming.*) del prefijo.
	 * @param props Properties de la aplicacion
	 * @param szLdapPrefix Prefijo de las propiedades
	 */
	public MyIBMJndiClient( Properties props, String szLdapPrefix ) throws Exception
	{
		Hashtable					env						= new Hashtable();
		String						szUrl					= utils.myGetProperty( props, szLdapPrefix, Context.PROVIDER_URL, null );
		String						szPrincipal				= utils.myGetProperty( props, szLdapPrefix, Context.SECURITY_PRINCIPAL, null );
		String						szCredentials			= utils.myGetProperty( props, szLdapPrefix, Context.SECURITY_CREDENTIALS, null );

		if ( szUrl == null )
			throw new Exception( "Falta la propiedad " + szLdapPrefix + Context.PROVIDER_URL );

		env.put( Context.INITIAL_CONTEXT_FACTORY,
				 utils.myGetProperty( props, szLdapPrefix, Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" ) );
		env.put( Context.PROVIDER_URL, szUrl );
		if ( szPrincipal != null )
			env.put( Context.SECURITY_PRINCIPAL, szPrincipal );
		if ( szCredentials != null )
			env.put( Context.SECURITY_CREDENTIALS, szCredentials );

		log.info( "Conectando con el directorio " + szUrl );
		ctx = new InitialDirContext( env );
	}

	// ========================= Metodos =============================
	/** Devuelve los valores binarios del atributo en todas las entradas del subarbol */
	private NamingEnumeration buscar( String szAtributo ) throws Exception
	{
		SearchControls sc = new SearchControls();
		sc.setSearchScope( SearchControls.SUBTREE_SCOPE );
		sc.setReturningAttributes( new String[] { szAtributo } );
		return ctx.search( "", "(" + szAtributo + "=*)", sc );
	}

	/**
	 * Devuelve el texto del Mensaje de error interno.
	 */
	public String getErrorMessage()
	{
		return szErrorMessage;
	}

	/** 
	 * Busca en el directorio el primer certificado que cumple los criterios no nulos.
	 * @param szDN Nombre DN del certificado a buscar
	 * @param signer_serial Numero de serie del certificado
	 * @param szIssuerDN Nombre DN del certificado issuer
	 * @return El certificado especificado o NULL si no lo encontro
	 */
	public X509Certificate searchCertificate( String szDN, BigInteger signer_serial, String szIssuerDN )
	{
		szErrorMessage = "";
		if ( szDN == null && signer_serial == null && szIssuerDN == null )
			return null;
		try
		{
			NamingEnumeration ne = buscar( ATTR_CERTIFICADO );
			while ( ne.hasMore() )
			{
				Attribute attr = ((SearchResult)ne.next()).getAttributes().get( ATTR_CERTIFICADO );
				for ( int i = 0; attr != null && i < attr.size(); i++ )
				{
					X509Certificate x509Cert = new X509Certificate( new ByteArrayInputStream( (byte[])attr.get( i ) ) );
					if ( signer_serial != null && ! x509Cert.getSerialNumber().equals( signer_serial ) )
						continue;
					if ( szDN != null && ! x509Cert.getSubjectDN().getName().equals( szDN ) )
						continue;
					if ( szIssuerDN != null && ! x509Cert.getIssuerDN().getName().equals( szIssuerDN ) )
						continue;
					log.info( "Certificado encontrado. Nro.Serie=" + x509Cert.getSerialNumber() + " DN=" + szDN );
					return x509Cert;
				}
			}
			szErrorMessage = "Certificado no encontrado en el directorio";
		}
		catch ( Exception e )
		{
			szErrorMessage = "searchCertificate() Error:" + e.getMessage();
			log.error( "searchCertificate() error: ", e );
		}
		log.warn( "Certificado NO encontrado. Nro.Serie=" + signer_serial + " DN=" + szDN );
		return null;
	}

	public X509Certificate searchCertificate( String szDN, BigInteger signer_serial )
	{
		return searchCertificate( szDN, signer_serial, null );
	}

	/**
	 *  Indica si el certificado esta revocado en alguna CRL del directorio
	 *  @param signer_serial Numero de serie del certificado a consultar
	 *  @return null si el certificado no esta revocado, la fecha de revocacion si lo esta.
	 */
	public String isCertificateRevoked( BigInteger signer_serial )
	{
		szErrorMessage = "";
		try
		{
			CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
			NamingEnumeration ne = buscar( ATTR_CRL );
			while ( ne.hasMore() )
			{
				Attribute attr = ((SearchResult)ne.next()).getAttributes().get( ATTR_CRL );
				for ( int i = 0; attr != null && i < attr.size(); i++ )
				{
					X509CRL crl = (X509CRL)cf.generateCRL( new ByteArrayInputStream( (byte[])attr.get( i ) ) );
					X509CRLEntry entry = crl.getRevokedCertificate( signer_serial );
					if ( entry != null )
						return entry.getRevocationDate().toString();
				}
			}
		}
		catch ( Exception e )
		{
			szErrorMessage = "isCertificateRevoked() Error:" + e.getMessage();
			log.error( "isCertificateRevoked() error: ", e );
		}
		return null;
	}
}
