/*
 * Builds a small PKI once per JVM in a static block. It makes a CA and signer certificates in
 * several states (valid, expired, revoked, issued by another CA, same name and serial from another
 * CA), plus a CRL. It writes a JKS key store and publishes it through the javax.net.ssl.keyStore
 * properties that MyAbstractBuildSignature.getMyKeyAndCertificate reads, so signing works only
 * after this class has been initialized. It also creates folders, each with one .cer file, that
 * tests use as trusted paths, and a trust store. Any failure during setup is rethrown as
 * ExceptionInInitializerError.
 */
package ar.org.rensatec.pki;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.ListResourceBundle;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test fixture: keys, certificates, the signing key store (javax.net.ssl.keyStore) and trusted folders, made once per JVM. */
public class Pki {
	static final String PASS = "secreto";
	/**
	 * Milliseconds in one day: 24 * 60 * 60 * 1000.
	 */
	static final long DAY = 86400000L;
	static final File DIR;
	/**
	 * Static initializers run in source order, so these key pairs exist before the static block
	 * uses them.
	 */
	static final KeyPair CA_KEY = keyPair(), FIRMANTE_KEY = keyPair(), OTRO_KEY = keyPair();
	static final X509Certificate CA, FIRMANTE, OTRO, VENCIDO, REVOCADO, INTRUSO, CA_AJENA, HOMONIMO;
	static final X509CRL CRL;
	/** Folders (and a trust store) of trusted certificates */
	static final String DIR_FIRMANTE, DIR_CA, DIR_VENCIDO, DIR_REVOCADO, TRUST_JKS;

	static {
		try {
			DIR = Files.createTempDirectory("pki").toFile();
			Date now = new Date();
			// Self-signed: with a null issuer, cert uses the subject as issuer name and signs with
			// the certificate's own key.
			CA = cert("CN=CA Rensatec,O=Rensatec,C=AR", CA_KEY, null, null, now, true, null, null);
			// The two URI alternative names hold a document type and number, which VerifyPKCS7Test
			// matches with verificarFirmante.
			FIRMANTE = cert("CN=Firmante,O=Rensatec,C=AR", FIRMANTE_KEY, CA, CA_KEY, now, false,
					new GeneralNames(new GeneralName[] {
						new GeneralName(GeneralName.uniformResourceIdentifier, "tipo_documento:DNI"),
						new GeneralName(GeneralName.uniformResourceIdentifier, "nro_documento:20123456") }), null);
			OTRO = cert("CN=Otro,O=Rensatec,C=AR", OTRO_KEY, CA, CA_KEY, now, false, null, null);
			KeyPair kpVencido = keyPair(), kpRevocado = keyPair(), kpIntruso = keyPair(), kpAjena = keyPair(), kpHomonimo = keyPair();
			// Validity runs from one day before the start date to 365 days after it; starting 400
			// days back, it ended about 35 days ago (365 - 400 = -35).
			VENCIDO = cert("CN=Vencido,O=Rensatec,C=AR", kpVencido, CA, CA_KEY, new Date(now.getTime() - 400 * DAY), false, null, null);
			REVOCADO = cert("CN=Revocado,O=Rensatec,C=AR", kpRevocado, CA, CA_KEY, now, false, null, null);
			// A second, unrelated root that signs certificates the first CA did not issue.
			CA_AJENA = cert("CN=CA Ajena,C=AR", kpAjena, null, null, now, true, null, null);
			INTRUSO = cert("CN=Intruso,C=AR", kpIntruso, CA_AJENA, kpAjena, now, false, null, null);
			// another CA's certificate with Firmante's name and serial
			HOMONIMO = cert("CN=Firmante,O=Rensatec,C=AR", kpHomonimo, CA_AJENA, kpAjena, now, false, null, FIRMANTE.getSerialNumber());
			JcaX509v2CRLBuilder crl = new JcaX509v2CRLBuilder(CA, now);
			// Only REVOCADO's serial is listed, with a revocation date one day before now.
			crl.addCRLEntry(REVOCADO.getSerialNumber(), new Date(now.getTime() - DAY), 1);
			CRL = new JcaX509CRLConverter().getCRL(crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEY.getPrivate())));

			// Each key entry stores the leaf and then its issuer, and protects the key with the
			// store's own password; this is why getMyKeyAndCertificate can pass
			// javax.net.ssl.keyStorePassword to getKey.
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(null, null);
			entry(ks, "firmante", FIRMANTE_KEY.getPrivate(), FIRMANTE, CA);
			entry(ks, "otro", OTRO_KEY.getPrivate(), OTRO, CA);
			entry(ks, "vencido", kpVencido.getPrivate(), VENCIDO, CA);
			entry(ks, "revocado", kpRevocado.getPrivate(), REVOCADO, CA);
			entry(ks, "intruso", kpIntruso.getPrivate(), INTRUSO, CA_AJENA);
			entry(ks, "homonimo", kpHomonimo.getPrivate(), HOMONIMO, CA_AJENA);
			File fks = new File(DIR, "firmas.jks");
			store(ks, fks);
			// These properties are JVM-wide, so every test in the same JVM signs from this file.
			System.setProperty("javax.net.ssl.keyStore", fks.getPath());
			System.setProperty("javax.net.ssl.keyStorePassword", PASS);
			System.setProperty("javax.net.ssl.keyStoreType", "JKS");

			DIR_FIRMANTE = cer("firmante", FIRMANTE);
			DIR_CA = cer("ca", CA);
			DIR_VENCIDO = cer("vencido", VENCIDO);
			DIR_REVOCADO = cer("revocado", REVOCADO);
			// The CRL file is written only into the DIR_REVOCADO folder, so only that path can see
			// the revocation on disk.
			Files.write(new File(DIR_REVOCADO, "ca.crl").toPath(), CRL.getEncoded());
			KeyStore ts = KeyStore.getInstance("JKS");
			ts.load(null, null);
			// A certificate entry rather than a key entry; obtenerCertsDelTrustStore keeps only
			// aliases for which isCertificateEntry is true.
			ts.setCertificateEntry("otro", OTRO);
			TRUST_JKS = new File(DIR, "trust.jks").getPath();
			store(ts, new File(TRUST_JKS));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static KeyPair keyPair() {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			return kpg.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static X509Certificate cert(String dn, KeyPair kp, X509Certificate issuer, KeyPair issuerKp, Date from,
			boolean ca, GeneralNames san, BigInteger serial) throws Exception {
		X500Name subject = X500Name.getInstance(new X500Principal(dn).getEncoded());
		// Without an explicit serial, System.nanoTime gives each certificate its own serial;
		// HOMONIMO passes FIRMANTE's serial so the two collide.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
				issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
				serial != null ? serial : BigInteger.valueOf(System.nanoTime()), new Date(from.getTime() - DAY), new Date(from.getTime() + 365 * DAY),
				subject, kp.getPublic());
		// Marked critical; the ca flag decides whether the certificate may act as an issuer.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		if (san != null)
			b.addExtension(Extension.subjectAlternativeName, false, san);
		// With no issuer key pair, the certificate signs itself with its own private key.
		PrivateKey signer = (issuerKp == null ? kp : issuerKp).getPrivate();
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
	}

	private static void entry(KeyStore ks, String alias, PrivateKey k, X509Certificate cert, X509Certificate ca) throws Exception {
		// A private key entry needs a chain: here the leaf first and its issuer second.
		ks.setKeyEntry(alias, k, PASS.toCharArray(), new X509Certificate[] { cert, ca });
	}

	private static void store(KeyStore ks, File f) throws Exception {
		try (FileOutputStream fos = new FileOutputStream(f)) {
			ks.store(fos, PASS.toCharArray());
		}
	}

	/** A folder holding one .cer file */
	private static String cer(String name, X509Certificate c) throws Exception {
		// Each folder is named after its certificate and receives a single name.cer file with the
		// DER bytes.
		File d = new File(DIR, name);
		d.mkdir();
		Files.write(new File(d, name + ".cer").toPath(), c.getEncoded());
		return d.getPath();
	}

	/** Facade properties: signer alias and trusted certificates path */
	static Properties props(String alias, String path) {
		Properties p = new Properties();
		// The alias goes under the facade's PROP_BANCO_PKCERT key; TrustedCerts1.certs.path may
		// list several sources separated by ";", as FirmasDiscoTest shows.
		p.setProperty(MyEasyFirmasDigitales.PROP_BANCO_PKCERT, alias);
		if (path != null)
			p.setProperty("TrustedCerts1.certs.path", path);
		return p;
	}

	/**
	 * When implicit is true the default mode is kept; when false the builder is switched to
	 * explicit mode before signing.
	 */
	static String pkcs7(String alias, String text, boolean implicit) {
		MyBuildPKCS7Signature b = new MyBuildPKCS7Signature();
		if (!implicit)
			b.setModeSignatureExplicit();
		return b.generateSignature(alias, text);
	}

	/**
	 * Two keys, each a pattern with {0}. Tests compare the client messages formatted from them,
	 * while a verifier built without the bundle returns the bare key.
	 */
	static final ResourceBundle MENSAJES = new ListResourceBundle() {
		protected Object[][] getContents() {
			return new Object[][] {
				{ "CERTIFICADO VENCIDO", "Certificado vencido, vigencia: {0}" },
				{ "CERTIFICADO REVOCADO", "Certificado revocado el {0}" } };
		}
	};
}
