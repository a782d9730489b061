package ar.org.rensatec.pki;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.utils.PemOutputStream;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 <h3>Description</h3>
    Clase que genera firmas digitales en formato PKCS7(CMS).
*/
public class MyBuildPKCS7Signature extends MyAbstractBuildSignature {
	private static final Log log = LogFactory.getLog(MyBuildPKCS7Signature.class);
	private static final String PEM_START_LINE = "-----BEGIN PKCS7-----";
	private static final String PEM_END_LINE = "-----END PKCS7-----";

	private int nModeSignature = SignedDataStream.IMPLICIT; // Default: la firma encapsula el contenido (incluido)
	private boolean bPemOutput = false; // Default: salida Base64 sin encabezados PEM
	private boolean bIncludeCerts = true; // Default: incluir los certificados en el output

	// devuelve current mode: implicit/explicit
	public int getModeSignature() {
		return nModeSignature;
	}

	// setea IMPLICITO
	public void setModeSignatureImplicit() {
		nModeSignature = SignedDataStream.IMPLICIT;
	}

	// setea EXPLICITO
	public void setModeSignatureExplicit() {
		nModeSignature = SignedDataStream.EXPLICIT;
	}

	// devuelve secuencias PEM
	public boolean getPemOutput() {
		return bPemOutput;
	}

	// setea para devolución de secuencias PEM
	public void setPemOutput(boolean bPemOutputParam) {
		bPemOutput = bPemOutputParam;
	}

	// devuelve con certificados
	public boolean getIncludeCerts() {
		return bIncludeCerts;
	}

	// determina si devolver o no los certificados
	public void setIncludeCerts(boolean bIncludeCertsParam) {
		bIncludeCerts = bIncludeCertsParam;
	}

	// Genera la firma digital de los datos pasados, usando la clave y el certificado
	// del firmante indicado
	public String generateSignature(String szSignerName, String szDatos) {
		String szFirma = null;
		ByteArrayOutputStream baos = null;
		OutputStream os = null;
		X509Certificate []aCerts = null;
		SignedDataStream signed_data_str = null;
		ByteArrayInputStream bais = null;
		InputStream is = null;
		SignerInfo si = null;
		PrivateKey pk = null;
		ContentInfoStream cis = null;
		MyKeyAndCertificate mkac = null;
		// para los atributos
		Attribute[] attributes = null;
		String rutina = "MyBuildPKCS7Signature.generateSignature(): ";

		log.info(rutina+"Signer Name: "+szSignerName+" Datos: ["+szDatos+"]");

		// busca la privkey segun la estrategia de la clase base
		mkac = super.getMyKeyAndCertificate(szSignerName);
		if (mkac==null) return null;

		pk = mkac.getPrivateKey();
		aCerts = mkac.getCertificateChain();

		try {
			IssuerAndSerialNumber issuer_and_serialNr = 
					new IssuerAndSerialNumber(aCerts[0]);

			si = new SignerInfo(issuer_and_serialNr,
								AlgorithmID.sha, pk);

			// Generate authenticated attributes
			attributes = new Attribute[2];
			attributes[0] = new Attribute(ObjectID.contentType,
							 new ASN1Object[] {
								 ObjectID.pkcs7_data
								 });
			attributes[1] = new Attribute(ObjectID.signingTime,
							 new ASN1Object[] {
								 (new ChoiceOfTime()).toASN1Object()
								 });
			// set authenticated attributes
			si.setAuthenticatedAttributes(attributes);

			// Add the data.
			bais = new ByteArrayInputStream(szDatos.getBytes());

			// The default mode is IMPLICIT.
			signed_data_str = new SignedDataStream(bais,nModeSignature);

			// Add the signer certificate chain, if flag is set
			if (getIncludeCerts())
				signed_data_str.setCertificates(aCerts);

			// Add the signer's signature.
			signed_data_str.addSignerInfo(si);

			// get the stream to process
			// si se esta en modo EXPLICIT: hay que leer todo el contenido para que se calcule el digest
			if (nModeSignature==SignedDataStream.EXPLICIT) {
				is = signed_data_str.getInputStream();
				// recorrer hasta leer todo
				byte buf[] = new byte [1024];
	
				while (is.read(buf)>0) {
				}
			}

			// Generate the signed data and encode it.
			cis = new ContentInfoStream(signed_data_str);
			baos = new ByteArrayOutputStream();

			// selecciona el formato de salida
			if (getPemOutput()) {
				// Generar secuencias PEM
				os = new PemOutputStream(baos,PEM_START_LINE, PEM_END_LINE);
			} else { 
				// Generar secuencias Base64 sin saltos de linea
				os = new MyBase64OutputStream(baos);
				((MyBase64OutputStream)os).setWithoutCRLF(); // remove CRLF
			}

			cis.writeTo(os);
			os.flush();
			os.close();
			szFirma = baos.toString();
			baos.close();

		} catch (Exception e) {
			log.error(rutina+e.getMessage(),e);
		}

		return szFirma;
	}

}
