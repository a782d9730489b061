/*
 * Checks a Base64-encoded signature over a string against the public key of a signer certificate.
 * The constructors look the certificate up through the inherited security-base lookup by DN and/or
 * serial. verifySignature then decodes the signature and builds a java.security.Signature from the
 * configured algorithm (SHA1withRSA when none is set) and optional provider. Failures are reported
 * through the inherited error message rather than thrown, so a certificate must be loaded before
 * verifySignature or it returns false.
 */
package ar.org.rensatec.pki;

import iaik.utils.Base64InputStream;
import iaik.x509.X509Certificate;

import java.io.StringBufferInputStream;
import java.math.BigInteger;
import java.security.Signature;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyVerifySignature extends MyAbstractVerifySignature {
	private static final Log log = LogFactory.getLog( MyVerifySignature.class );
	private static final String DFLT_ALGORITHM_NAME = "SHA1withRSA";
	private X509Certificate x509Certificate = null;
	/**
	 * Null means getAlgorithmName falls back to DFLT_ALGORITHM_NAME.
	 */
	private String	szAlgorithmName = null;
	/**
	 * Null selects Signature.getInstance without a provider name, so the platform picks the first
	 * provider supporting the algorithm.
	 */
	private String	szProviderName = null;


	public MyVerifySignature(ResourceBundle messages, 
							Properties properties,
							String	szLdapPrefix,
							String	szDiskCertsPath,
							String	szSerial_DN,  
							BigInteger signer_serial) {
		super(messages, properties, szLdapPrefix, szDiskCertsPath);
		// Runs even when DN and serial are both null, as the four-argument constructor passes
		// them; a failed lookup is only logged, never thrown.
		loadCertificateFromDNSerial( szSerial_DN, signer_serial);
	}

	public MyVerifySignature(ResourceBundle messages, 
							Properties properties,
							String	szLdapPrefix,
							String	szDiskCertsPath) {
		this( messages, properties, szLdapPrefix, szDiskCertsPath, 
				null, null);
	}

	public MyVerifySignature() {
		this(null, null, null, null, null, null);
	}

	/* Setters y getters */
	public String getAlgorithmName() {
		return (this.szAlgorithmName != null) ? 
					this.szAlgorithmName :
					DFLT_ALGORITHM_NAME;
	}
	public void setAlgorithmName(String szAlgorithmNameParam) {
		this.szAlgorithmName = szAlgorithmNameParam;
	}

	/** getProviderName */
	public String getProviderName() {
		return szProviderName; 
	} 

	/** setProviderName */
	public void setProviderName(String szProviderNameParam) { 
		szProviderName = szProviderNameParam; 
	} 

	public X509Certificate getCertificate() {
		return x509Certificate;
	}

	public void loadCertificateFromDNSerial(String signer_DN, BigInteger signer_serial) 
	{
		String	rutina="MyVerifySignature.loadCertificateFromDNSerial(): ";

		// Overwrites any earlier certificate, so a failed lookup leaves the field null and later
		// verifySignature calls fail.
		x509Certificate = verifCertifFromSecurityBase(getMyCertifSecurityBase(),
												signer_DN,
												signer_serial);
		if( x509Certificate == null )
		{
			log.error(rutina + getErrorMessage());
		}
	}  //loadCertificateFromDNSerial

	public void loadCertificateFromDN(String signer_DN) 
	{
		loadCertificateFromDNSerial(signer_DN, null);
	}

	public void loadCertificateFromSerial(BigInteger signer_serial) 
	{
		loadCertificateFromDNSerial(null, signer_serial);
	}

	public void debugParams()
	{
		super.debugParams();
		log.debug("MyVerifySignature: AlgorithmName: " + getAlgorithmName() + "\n");
		log.debug("MyVerifySignature: ProviderName: " + getProviderName() + "\n");
	} // debugParams

	public boolean verifySignature(String szFirma, String szDatos) 
	{
		boolean bRes = false;
		X509Certificate x509Cert = getCertificate();
		String szProv = getProviderName();
		Signature oSignature = null;
		byte	aFirma[] = null;		
		byte	aFirma_aux[] = null;		
		StringBufferInputStream sbis = null;
		int nLeidos = 0;
		Base64InputStream base64is = null;

		String	rutina="MyVerifySignature.verifySignature(): ";

		// Without a certificate the message of its load stays; otherwise cleared so the error
		// message reflects only this call.
		if( x509Cert == null )
		{
			log.error(rutina + "No se cargo el certificado del firmante");
			setErrorMessage("ERROR EN LA VERIFICACION DE LA FIRMA",
					"No se cargo el certificado del firmante");
			return false;
		}
		clear();		/* Limpia los atributos de la clase ancestro */
		debugParams();

		// A null szFirma throws here, outside the try, so it propagates instead of becoming an
		// error message.
		log.info(rutina + "Longitud firma: " + 
				Integer.toString(szFirma.length()) + "\n");
		log.info(rutina + "Firma: [" + 
					szFirma + "]\n" 
				);
		try {
			// Debo convertir FROM BASE64 ---------------------
			// No puedo recibir en el parámetro aFirma del verify
			// directamente szFirma.getBytes() xq la firma está en BASE64.
			aFirma_aux = new byte[szFirma.length()];
			sbis = new StringBufferInputStream(szFirma);
			base64is = new Base64InputStream(sbis);
			// readNBytes keeps reading until the buffer is full or the stream ends, so nLeidos is
			// the whole decoded length.
			nLeidos = base64is.readNBytes(aFirma_aux, 0, aFirma_aux.length);

			log.debug(rutina + "Long. en base64: " + szFirma.length() + 
					" Long. decodificado: " + nLeidos );
			// Adecua la longitud del array de bytes:
			aFirma = new byte[nLeidos];
			for( int i=0; i<nLeidos; i++) {
				aFirma[i] = aFirma_aux[i];
			}

			if( szProv != null)
			{
				oSignature = Signature.getInstance(getAlgorithmName(), szProv);
			}
			else
			{
				oSignature = Signature.getInstance(getAlgorithmName());
			}

			log.debug(rutina + "Proveedor utilizado: " +
					oSignature.getProvider().getName());

			oSignature.initVerify(x509Cert.getPublicKey());
			// getBytes uses the platform default charset, so the signer must have encoded szDatos
			// the same way for the bytes to match.
			oSignature.update( szDatos.getBytes() );

			try
			{
				// This inner catch reports a malformed signature as FIRMA INVALIDA, unlike setup
				// errors caught below.
				bRes = oSignature.verify(aFirma);
				if( bRes == false )
				{
					setErrorMessage("FIRMA INVALIDA",
							"Error en Signature.verify()");
				}
			}
			catch( Exception e2)
			{
				setErrorMessage("FIRMA INVALIDA", e2.getMessage());
				log.error(rutina + "(2): ", e2);
			}
		}
		catch( Throwable e) 
		{
			setErrorMessage("ERROR EN LA VERIFICACION DE LA FIRMA",
					e.getMessage());
			log.error(rutina + "(1): ", e);
		}

		return bRes;
	}  // verifySignature

} // class MyVerifySignature
