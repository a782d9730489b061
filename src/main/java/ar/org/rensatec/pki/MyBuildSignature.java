package ar.org.rensatec.pki;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.Signature;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyBuildSignature extends MyAbstractBuildSignature 
{
	/** Log de la clase */
	private static final Log	log	= LogFactory.getLog(MyBuildSignature.class);

	private static final String DFLT_ALGORITHM_NAME = "SHA1withRSA";
	
	// ======================== Atributos ============================
	private String szAlgorithmName = null;
	private String szProviderName = null;

	// ========================= Metodos =============================
	/**
	 * Nombre del algoritmo a utilizar
	 */
	public String getAlgorithmName()
	{
		return (szAlgorithmName != null ? szAlgorithmName : DFLT_ALGORITHM_NAME);
	}
	public void setAlgorithmName( String szAlgorithmNameParam )
	{
		szAlgorithmName = szAlgorithmNameParam;
	}
	
	/**
	 * Nombre del proveedor a utilizar
	 */
	public String getProviderName()
	{
		return szProviderName;
	}
	public void setProviderName( String szProviderNameParam )
	{
		szProviderName = szProviderNameParam;
	}

	
	/**
	 * Realiza la firma de un buffer utilizando la clave privada
	 * del alias especificado en KeyAndCertificate.
	 * @param szSignerName Alas del nombre que se utilizara para firmar.
	 * @param szDatos Buffer a firmar.
	 * @return El buffer firmado en formato BASE64.
	 */
	public String generateSignature( String szSignerName, String szDatos )
	{
		String				szFirma				= null;
		PrivateKey			pk					= null;
		MyKeyAndCertificate	mkac				= null;
		String				szProv				= this.getProviderName();
		Signature			oSignature			= null;
		byte[]				aFirma				= null;
		ByteArrayOutputStream baos				= null;
		MyBase64OutputStream base64os			= null;

		final String rutina		= "generateSignature(): ";
		
		log.info( rutina + "Signer Name: " + szSignerName + " Datos: [" + szDatos + "]" );

		mkac = getMyKeyAndCertificate( szSignerName );
		if ( mkac == null )
			return null;
		
		pk = mkac.getPrivateKey();
		
		try
		{
			if ( szProv != null )
				oSignature = Signature.getInstance( this.getAlgorithmName(), szProv );
			else
				oSignature = Signature.getInstance( this.getAlgorithmName() );

log.debug( rutina + "Proveedor utilizado: " + oSignature.getProvider().getName() );			
			oSignature.initSign(pk);
			oSignature.update(szDatos.getBytes());
			aFirma = oSignature.sign();
log.debug( rutina + "Firma generada longitud = " +  aFirma.length + " bytes" );
		    // encode the bytes using base64
			baos	= new ByteArrayOutputStream();
			base64os = new MyBase64OutputStream( baos );
			base64os.setWithoutCRLF();
			base64os.write(aFirma, 0, aFirma.length);
			base64os.flush();
			base64os.close();
			szFirma = baos.toString();
			baos.close();
		} 
		catch (Exception e) 
		{
			log.error( rutina + e.getMessage(), e );
		}
		
		return szFirma;
	}
}
