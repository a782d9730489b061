package ar.org.rensatec.pki;

import ar.org.rensatec.util.CipherUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs7.DigestInfo;
import iaik.security.provider.IAIK;
import iaik.x509.ChainVerifier;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.crypto.Cipher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clase abstracta con los behaviors comunes para la verificación de firmas.
 */
public abstract class MyAbstractVerifySignature extends ChainVerifier {
	private static final Log log = LogFactory.getLog(MyAbstractVerifySignature.class);

	private ResourceBundle oMessages = null; // Objeto con mensajes en varios idiomas
	private Properties oProps = null;					// Archivo de propiedades
	private String szLdapPrefixProps = null;	// prefijo para el acceso al archivo de propiedades
	private String szDiskCertsPath = null; // path a donde se encuentran los certificados sobre el disco duro
	private int nPrimaryErrorMessage = -1;
	private String szPrimaryErrorMessage = "";
	private String szSecondaryErrorMessage = "";
	private Object []arguments = null; // para formatear mensaje primario
	private boolean bErrorPorVencidoRevocado = true; // true= considerar error validez/expiracion, false= ignorarlas (digest solamente)
	private Date dateForSignature = null;
	private MyCertifSecurityBaseInterface oMCSB = null;

	public MyAbstractVerifySignature(ResourceBundle messages, Properties properties, String szLdapPrefix,	String szDiskCertsPathParam) {

		// messages= Objeto con mensajes en varios idiomas
		oMessages = messages;
		// szLdapPrefix= prefijo para el acceso al archivo de propiedades para JNDI
		szLdapPrefixProps = szLdapPrefix;
		// szDiskCertsPathParam= path a donde se encuentran los certificados sobre el disco duro
		szDiskCertsPath = szDiskCertsPathParam;
		oProps = properties;

	    // imprimir info de la versión
		Package myPackage = this.getClass().getPackage();
		if (myPackage != null) {
		    log.info("MyAbstractVerifySignature: VERSION INFO: SpecificationVendor: " + myPackage.getSpecificationVendor());
		    log.info("MyAbstractVerifySignature: VERSION INFO: SpecificationTitle: "  + myPackage.getSpecificationTitle());
		    log.info("MyAbstractVerifySignature: VERSION INFO: SpecificationVersion: "+ myPackage.getSpecificationVersion());
		    log.info("MyAbstractVerifySignature: VERSION INFO: ImplementationVendor: "+ myPackage.getImplementationVendor());
		    log.info("MyAbstractVerifySignature: VERSION INFO: ImplementationTitle: " + myPackage.getImplementationTitle());
		    log.info("MyAbstractVerifySignature: VERSION INFO: ImplementationVersion: "+myPackage.getImplementationVersion());
		}
		// agrega el proveedor del security base si es necesario
		CipherUtils.addSecurityProvider();
	}

	protected void clear() { // reset de campos
		clearErrorMessage();
	}

	protected void clearErrorMessage() {
		nPrimaryErrorMessage = -1;
		szPrimaryErrorMessage = "";
		szSecondaryErrorMessage = "";
		arguments=null;
	}

	protected void setErrorMessage(String szMsg) {
		szSecondaryErrorMessage +=(szSecondaryErrorMessage==""?" ":"; ")+szMsg;
	}

	// el primer mensaje primario (la causa del error) se conserva hasta el clear()
	protected void setPrimaryErrorMessage(String szMsg) {
	    	if (szPrimaryErrorMessage.equals("")) szPrimaryErrorMessage=szMsg;
	}

	protected void setErrorMessage(String szPrimaryMsg, String szSecondaryMsg) {
	    setPrimaryErrorMessage(szPrimaryMsg);
		setErrorMessage(szSecondaryMsg);
	}

	protected void setErrorMessage(String szPrimaryMsg, String szSecondaryMsg, String szArgumento) {
		setErrorMessage(szPrimaryMsg, szSecondaryMsg);
		arguments = new Object[1];
		arguments[0] = new String(szArgumento);
	}

	public String getErrorMessage() {
	  return szPrimaryErrorMessage + "|" +szSecondaryErrorMessage;
	}

	public String getClientErrorMessage() {
		String szMsg="";
		
		if (arguments==null)
		  arguments = new Object[0];
		if ((szPrimaryErrorMessage==null)||(szPrimaryErrorMessage.equals(""))) {
		   setPrimaryErrorMessage("ERROR EN LA VERIFICACION DE LA FIRMA");
		}
		String szMsg_aux = szPrimaryErrorMessage;
		try {
		  if (oMessages!=null) 
			szMsg_aux = oMessages.getString(szPrimaryErrorMessage);
		} catch (Exception e) {};
		szMsg=MessageFormat.format(szMsg_aux,arguments);
		return szMsg;
	}

	public boolean getErrorPorVencidoRevocado() {
		return bErrorPorVencidoRevocado;
	}

	public void setErrorPorVencidoRevocado(boolean bErrorPorVencRevoc) {
		this.bErrorPorVencidoRevocado = bErrorPorVencRevoc;
	}

	public Date getDateForSignature() {
	  return dateForSignature;
	}

	public void setDateForSignature(Date dateForSignatureParam) {
	  this.dateForSignature = dateForSignatureParam;
	}

	public void debugParams() {
	  log.debug("MyAbstractVerifySignature: dateForSignature: " + (getDateForSignature()!=null? getDateForSignature().toString(): "HOY") + "\n");
	  log.debug("MyAbstractVerifySignature: bErrorPorVencidoRevocado: " + (getErrorPorVencidoRevocado()? "SI":"NO") + "\n");
	}

	public abstract boolean verifySignature(String szFirma, String szDatos);

	// Convierte bytes a hexstring
	public static String byte2String(byte[] bytes) {
		StringBuffer buf=new StringBuffer();
		int i;
		String szAux;

		for(i=0; i<bytes.length; i++){
			szAux =Integer.toHexString(0xff & bytes[i] );
			if (szAux.length()==1) buf.append("0");
			buf.append(szAux);
		}
		return buf.toString();
	}

	// extrae el digest de un par clave publica/encData
	public byte[] myGetDigest(PublicKey pk, byte[] encryptedDigest, String szTransformation) {
		byte[] digest = null;
		byte[] dec_dig = null;
		Cipher cipher = null;
		ASN1Object asn1obj = null;

		// transformación por defecto: "RSA/ECB/PKCS1Padding"
		if (szTransformation==null) szTransformation = "RSA/ECB/PKCS1Padding";

		try {
			// se obtiene la instancia para desencriptar
			try {
				log.debug("myGetDigest(): se busca la instancia del proveedor " + IAIK.getInstance().getName() + " " + szTransformation); 
				cipher = Cipher.getInstance(szTransformation, IAIK.getInstance().getName());
			} catch (Throwable e2) {
				log.warn("myGetDigest() Throwable II: ",e2);
				cipher = Cipher.getInstance(szTransformation);
			}
			cipher.init(Cipher.DECRYPT_MODE, pk); // se setea la Public key
			
			// se decodifica a bytes: dec_dig -> uso interno
			dec_dig = cipher.doFinal(encryptedDigest);
			DigestInfo di = new DigestInfo(DerCoder.decode(dec_dig));
			log.debug("Digest Info="+di);
			digest = di.getDigest();
		} catch (Throwable e) {
			setErrorMessage("myGetDigest() Throwable:"+e.getMessage());
			log.warn("myGetDigest() Throwable: ", e); 
		}
		return digest;
	}

	// calcula message digest a partir del bloque de datos y el MessageDigest de Java
	public byte[] calcDigest(byte[] texto, MessageDigest md) {
		byte[] calcmd = null;

		log.debug("calcDigest(): "+md.getAlgorithm()+" - Provider="+md.getProvider());
		md.reset();
		md.update(texto);
		calcmd = md.digest();

		log.debug("calcDigest(): Message Digest Calculado = "+byte2String(calcmd));
		return calcmd;
	}

	// calcula message digest a partir del bloque de datos y el AlgorithmID que puede ser null
	public byte[] calcDigest(byte[] texto, Object oAlgID) throws NoSuchAlgorithmException {
		byte[] abyte = null; 
		
		if ( oAlgID instanceof AlgorithmID) 
			abyte = calcDigest(texto, ( (AlgorithmID) oAlgID).getMessageDigestInstance());
		else if ( oAlgID instanceof String) { 
			abyte = calcDigest(texto, 
			   MessageDigest.getInstance( (String) oAlgID));
		}
		return abyte;
	}

	// devuelve true/false comparando ambos digest
	public boolean comparaDigest(byte[] abyte1, byte[] abyte2) {
		boolean ret = false;
		BigInteger bigInt1, bigInt2;

		if (abyte1 != null && abyte2!= null) {
			log.debug("comparaDigest(): abyte1 = "+byte2String(abyte1));
			log.debug("comparaDigest(): abyte2 = "+byte2String(abyte2));
			// transformo los byte arrays a BigInteger y comparo ambos
			bigInt1 = new BigInteger(abyte1);
			bigInt2 = new BigInteger(abyte2);
			ret = (bigInt1.compareTo(bigInt2) == 0);
			if (!ret) {
				setErrorMessage("FIRMA INVALIDA", "Datos o Firma alterados");
			}
		}
		return ret;
	}

	// devuelve true/false comparando el digest desencriptado y calculado
	public boolean comparaDigest(byte[] texto, byte[] firma, PublicKey pk, Object oAlgorithm) throws NoSuchAlgorithmException
	{
		byte[] abyte1 = null;
		byte[] abyte2 = null;

		// extraigo el message Digest firmado
		abyte1 = myGetDigest(pk, firma, null);
   		// calculo el digest del archivo
		abyte2 = calcDigest(texto, oAlgorithm);

		// comparo ambos
		return comparaDigest(abyte1, abyte2);
	}

	private MyCertifSecurityBaseInterface getMyIBMJndiClient() {
	    try {
		  oMCSB = new MyIBMJndiClient(oProps, szLdapPrefixProps);
		  } catch (Exception e) {
		    setErrorMessage("ERROR EN LA VERIFICACION DE LA FIRMA","Sin cliente JNDI: " + e.getMessage());
		  }
		return oMCSB;
	}

	private MyCertifSecurityBaseInterface getMyCertifSecurityBaseFromDisk() {
		try {
			oMCSB = new MyCertifSecurityBaseFromDisk(szDiskCertsPath);
		} catch (Exception e) {
		    setErrorMessage("ERROR EN LA VERIFICACION DE LA FIRMA","CertifSecurityBaseFromDisk: " + e.getMessage());
		}
		return oMCSB;
	}

	protected MyCertifSecurityBaseInterface getMyCertifSecurityBase() {
		// si ya se obtuvo previamente devolver esta instancia
		if (oMCSB==null) {
			// llamar según el source para el security base
			if (szLdapPrefixProps!=null) // hay prefijo de ldap para consultar a MyIBMJndiClient
				oMCSB = this.getMyIBMJndiClient();
			else if (szDiskCertsPath!=null) // si no, lee del disco en el path pasado
				oMCSB = this.getMyCertifSecurityBaseFromDisk();
		}
		return oMCSB;
	}

	// devuelve true/false si el certificado pasado es valido en fecha (por ejemplo en esta fecha se firmo algo:
	// sin tomar en cuenta si fue revocado o no !)
	public boolean myCheckValidity(X509Certificate signer_cert) {
		String szFechaVencimiento = null;
		boolean bValido = true;
		Date dateForSignature_local = getDateForSignature();

		try {
			if (dateForSignature_local!=null) signer_cert.checkValidity(dateForSignature_local);
			else signer_cert.checkValidity();
		} catch (CertificateException e) {
			szFechaVencimiento = signer_cert.getNotBefore().toString()+" - "+
								 signer_cert.getNotAfter().toString();
			setErrorMessage("CERTIFICADO VENCIDO",
							" DN:"+signer_cert.getSubjectDN()+
							" Nro.Serie:"+signer_cert.getSerialNumber()+
							" Fecha:" + szFechaVencimiento,
							szFechaVencimiento);
			bValido = false;
		}
		return bValido;
	}

	/* Verifica validez (vigencia y revocacion) contra el securityBase que se le pasa
		y el certificado pasado como parametro */
	public X509Certificate verifCertifFromSecurityBase(MyCertifSecurityBaseInterface sch,
						 String signer_DN,
						 BigInteger signer_serial) {
		String szFechaRevocacion = null;
		boolean bFechasOK = true;
		X509Certificate signer_cert = null;
		X509Certificate ret = null;
		boolean bValido = false;

		// obtengo el certificado
		signer_cert = sch.searchCertificate(signer_DN, signer_serial);
		if (signer_cert != null) { // si lo encontro en el security base entonces

				if (getErrorPorVencidoRevocado()) { // si hay que validar por expiracion y revocación
					bFechasOK = myCheckValidity(signer_cert);
					if (bFechasOK) {
						// verifica si esta REVOCADO
						szFechaRevocacion = sch.isCertificateRevoked(signer_cert.getSerialNumber()); // null si no revocado
						if (szFechaRevocacion != null) {
							bFechasOK = false; // negar el test de validez si esta revocado
							setErrorMessage("CERTIFICADO REVOCADO",
											" DN:"+signer_DN+
											" Nro.Serie:"+signer_serial+
											" REVOCADO el:"+ szFechaRevocacion +" "+sch.getErrorMessage(),
											szFechaRevocacion);
						}
					}
					bValido = bFechasOK;
				} else { // no hay que validar: ni vigencia ni revocación
					bValido = true; // indica que se validó el certificado
				}
		} else { // Si no encontró el certificado: guardar el mensaje de error tal cual viene del security base
				setErrorMessage("CERTIFICADO INEXISTENTE", 
								" DN:"+signer_DN+
								" Nro.Serie:"+signer_serial+
								" "+sch.getErrorMessage());
		}

		if (bValido) ret = signer_cert; 
		return ret;
	}

  	public boolean isTrustedCertificate(java.security.cert.X509Certificate cert) throws CertificateException
	{
	    X509Certificate ret = null;
  	    boolean bValido = false;

    	if (cert==null)
    	  throw new CertificateException("Certificado a testear es nulo");
    	
    	log.debug("isTrustedCertificate: " + cert.getSubjectDN().getName()); 
  	    ret = this.verifCertifFromSecurityBase(getMyCertifSecurityBase(), 
  	    									   cert.getSubjectDN().getName(),
  	    									   cert.getSerialNumber()
  									 );
  	    // el certificado guardado debe ser el presentado, no solo coincidir en DN y numero de serie
  	    bValido = (ret!=null) && ret.equals(cert);
  	    
    	log.info("isTrustedCertificate: " + cert.getSubjectDN().getName() + "es: " + bValido);
	    return bValido;
  	}

	/** Verifica la vigencia (opcional) del certificado pasado como parametro
	 * y devuelve su clave publica, o null si no es valido */
	public PublicKey verifEsteCertif(X509Certificate signer_cert) {
		PublicKey pk = null;
		boolean bValido;

			if (getErrorPorVencidoRevocado()) {
				bValido = myCheckValidity(signer_cert);
			} else { // no hay que validar la vigencia
				bValido = true; // indica que se validó el certificado
			}

		if (bValido) { // si esta vigente o se ignora el estado: obtener la public key!
			pk = signer_cert.getPublicKey(); 
			log.debug("verifEsteCertif: signer_cert PK: " + pk.toString()); 
		}
		return pk;
	}

}
