/*
 * Starts one in-memory LDAP server on a loopback port for the whole class. It loads the CA entry
 * with its certificate and CRL plus one entry per signer certificate, then points the facade's
 * LDAP properties at it. The tests check that verification finds the signer in the directory,
 * detects the revoked serial through the CRL, and reports an unknown DN. A closed port checks that
 * a failed connection ends in null or false.
 */
package ar.org.rensatec.pki;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/** Jobs 3 and 6: verification against certificates and a CRL in an LDAP directory (in-memory server on 127.0.0.1). */
public class FirmasLdapTest {
	private static final String TEXTO = "Transferencia 987";
	private static final String BASE = "dc=rensatec,dc=ar";
	private static InMemoryDirectoryServer ds;
	private static String url;

	@BeforeClass
	public static void iniciar() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
		// With no schema the server does no schema checking, so the ";binary" attribute names and
		// these object classes are accepted as they are.
		cfg.setSchema(null);
		// Port 0 lets the system pick a free port; the real one is read back with getListenPort
		// when the URL is built.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		ds = new InMemoryDirectoryServer(cfg);
		ds.startListening();
		// The base entry has to exist before the entries below it can be added.
		ds.add(new Entry(BASE, new Attribute("objectClass", "top", "domain"), new Attribute("dc", "rensatec")));
		// The CRL is stored only on the CA entry; isCertificateRevoked finds it by searching the
		// subtree for entries that have certificateRevocationList;binary.
		ds.add(new Entry("cn=CA," + BASE, new Attribute("objectClass", "certificationAuthority"),
				new Attribute("userCertificate;binary", Pki.CA.getEncoded()),
				new Attribute("certificateRevocationList;binary", Pki.CRL.getEncoded())));
		agregar("Firmante", Pki.FIRMANTE.getEncoded());
		agregar("Revocado", Pki.REVOCADO.getEncoded());
		// The base DN in the URL path becomes the context that MyIBMJndiClient searches from with
		// an empty name.
		url = "ldap://127.0.0.1:" + ds.getListenPort() + "/" + BASE;
	}

	private static void agregar(String cn, byte[] cert) throws Exception {
		ds.add(new Entry("cn=" + cn + "," + BASE, new Attribute("objectClass", "inetOrgPerson"),
				new Attribute("userCertificate;binary", cert)));
	}

	@AfterClass
	public static void detener() {
		ds.shutDown(true);
	}

	/**
	 * With a null path, Pki.props sets no disk folder. The URL is set under both the LdapAlt1. and
	 * FDig. prefixes, while the verifier built below gets only the FDig. one.
	 */
	private static MyEasyFirmasDigitales fachada(String alias, String ldapUrl) {
		Properties p = Pki.props(alias, null);
		p.setProperty("LdapAlt1.java.naming.provider.url", ldapUrl);
		p.setProperty("FDig.java.naming.provider.url", ldapUrl);
		return new MyEasyFirmasDigitales(Pki.MENSAJES, p);
	}

	@Test
	public void verificaContraElDirectorio() {
		MyEasyFirmasDigitales f = fachada("firmante", url);
		String pem = f.firmarBuffer_PKCS7(TEXTO);
		assertEquals(TEXTO, f.verificarFirmaDigital_PKCS7(pem, null));
		assertTrue(f.verificarFirmaDigital_SHA1withRSA(f.firmarBuffer_SHA1withRSA(TEXTO), TEXTO, "CN=Firmante,O=Rensatec,C=AR"));

		// A verifier built with nothing but the FDig. URL must still find the signer's
		// certificate.
		Properties fdig = new Properties();
		fdig.setProperty("FDig.java.naming.provider.url", url);
		MyVerifyPKCS7Signature v = new MyVerifyPKCS7Signature(null, fdig);
		assertTrue(v.getErrorMessage(), v.verifySignature(pem, null));
	}

	@Test
	public void revocadoEInexistente() {
		MyEasyFirmasDigitales f = fachada("revocado", url);
		// The expected date is the CRL entry's revocation date as Date.toString, the same form
		// isCertificateRevoked returns; the bundle's "{0}" pattern turns it into the client
		// message.
		String fecha = Pki.CRL.getRevokedCertificate(Pki.REVOCADO.getSerialNumber()).getRevocationDate().toString();
		assertNull(f.verificarFirmaDigital_PKCS7(f.firmarBuffer_PKCS7(TEXTO), null));
		assertTrue(f.getErrorMessage(), f.getErrorMessage().startsWith("CERTIFICADO REVOCADO"));
		assertEquals("Certificado revocado el " + fecha, f.getClientErrorMessage());
		assertFalse(f.verificarFirmaDigital_SHA1withRSA(f.firmarBuffer_SHA1withRSA(TEXTO), TEXTO, "CN=Revocado,O=Rensatec,C=AR"));
		assertEquals("Certificado revocado el " + fecha, f.getClientErrorMessage());

		// No entry has this DN, so the lookup fails with CERTIFICADO INEXISTENTE.
		assertFalse(f.verificarFirmaDigital_SHA1withRSA(f.firmarBuffer_SHA1withRSA(TEXTO), TEXTO, "CN=Nadie,O=Rensatec,C=AR"));
		assertTrue(f.getErrorMessage(), f.getErrorMessage().startsWith("CERTIFICADO INEXISTENTE"));
	}

	@Test
	public void sinServidor() {
		// Port 1 on loopback is expected to have no listener; both verifications must then give
		// null or false instead of throwing.
		MyEasyFirmasDigitales f = fachada("firmante", "ldap://127.0.0.1:1/" + BASE);
		assertNull(f.verificarFirmaDigital_PKCS7(f.firmarBuffer_PKCS7(TEXTO), null));
		assertFalse(f.verificarFirmaDigital_SHA1withRSA(f.firmarBuffer_SHA1withRSA(TEXTO), TEXTO, "CN=Firmante,O=Rensatec,C=AR"));
	}
}
