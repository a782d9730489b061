/*
 * Round-trip tests: each case signs a text through the facade, using the key store alias given to
 * Pki.props, then verifies it against trusted certificates read from disk. It checks the returned
 * text or boolean and the error message left behind. Failure cases expect null or false plus a
 * getErrorMessage text, not an exception.
 */
package ar.org.rensatec.pki;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

/** Jobs 1, 2, 4, 5 and 11: signing with the key store and verifying against certificates on disk. */
public class FirmasDiscoTest {
	private static final String TEXTO = "Pago 123 por $ 45,60";

	@Test
	public void pkcs7FirmaYVerifica() {
		// Only the signer alias and the folder holding Firmante's .cer are set; null stands where
		// FirmasLdapTest passes the Pki.MENSAJES bundle.
		MyEasyFirmasDigitales f = new MyEasyFirmasDigitales(null, Pki.props("firmante", Pki.DIR_FIRMANTE));
		String pem = f.firmarBuffer_PKCS7(TEXTO);
		assertTrue(pem, pem.startsWith("-----BEGIN PKCS7-----"));
		assertEquals(TEXTO, f.verificarFirmaDigitalCertifFromDisk_PKCS7(pem, null));

		// As the asserts show, this flag combination gives a single-line signature that does not
		// carry the text, so verifying it needs the original text as the second argument.
		String explicita = f.firmarBufferGral_PKCS7(TEXTO, false, false, true);
		assertFalse(explicita.contains("\n"));
		assertEquals(TEXTO, f.verificarFirmaDigitalCertifFromDisk_PKCS7(explicita, TEXTO));
		// This other combination verifies with a null second argument, so that signature carries
		// the text.
		assertEquals(TEXTO, f.verificarFirmaDigitalCertifFromDisk_PKCS7(f.firmarBufferGral_PKCS7(TEXTO, true, false, false), null));

		// A detached signature without its text gives null and a "Falta el buffer firmado"
		// message; adding a single "!" to the text gives FIRMA INVALIDA.
		assertNull(f.verificarFirmaDigitalCertifFromDisk_PKCS7(explicita, null));
		assertTrue(f.getErrorMessage(), f.getErrorMessage().contains("Falta el buffer firmado"));
		assertNull(f.verificarFirmaDigitalCertifFromDisk_PKCS7(explicita, TEXTO + "!"));
		assertTrue(f.getErrorMessage(), f.getErrorMessage().startsWith("FIRMA INVALIDA"));

		// Non-ASCII characters must come back unchanged in both the embedded and the detached
		// form, so signing and verifying must use the same charset.
		String acentos = "Se\u00f1or N\u00fa\u00f1ez: \u20ac 1.234,56";
		assertEquals(acentos, f.verificarFirmaDigitalCertifFromDisk_PKCS7(f.firmarBuffer_PKCS7(acentos), null));
		assertEquals(acentos, f.verificarFirmaDigitalCertifFromDisk_PKCS7(f.firmarBufferGral_PKCS7(acentos, false, false, true), acentos));
	}

	@Test
	public void sha1withRSAPorDNYPorAlias() {
		Properties p = Pki.props("firmante", Pki.DIR_FIRMANTE);
		// Maps the key "banco" to Firmante's DN, so the third argument can be either the literal
		// DN or this alias and must resolve to the same certificate.
		p.setProperty("Certs.DN.banco", "CN=Firmante,O=Rensatec,C=AR");
		MyEasyFirmasDigitales f = new MyEasyFirmasDigitales(null, p);
		String firma = f.firmarBuffer_SHA1withRSA(TEXTO);
		assertTrue(f.verificarFirmaDigitalCertifFromDisk_SHA1withRSA(firma, TEXTO, "CN=Firmante,O=Rensatec,C=AR"));
		assertTrue(f.verificarFirmaDigitalCertifFromDisk_SHA1withRSA(firma, TEXTO, "banco"));
		assertFalse(f.verificarFirmaDigitalCertifFromDisk_SHA1withRSA(firma, TEXTO + "!", "banco"));
		assertTrue(f.getErrorMessage(), f.getErrorMessage().startsWith("FIRMA INVALIDA"));
		// A signature made only of a line break must yield false and FIRMA INVALIDA, not an
		// exception.
		assertFalse(f.verificarFirmaDigitalCertifFromDisk_SHA1withRSA("\r\n", TEXTO, "banco"));
		assertTrue(f.getErrorMessage(), f.getErrorMessage().startsWith("FIRMA INVALIDA"));

		// An alias missing from the key store makes signing return null.
		assertNull(new MyEasyFirmasDigitales(null, Pki.props("inexistente", null)).firmarBuffer_SHA1withRSA(TEXTO));
	}

	@Test
	public void carpetaDeCerYTrustStore() {
		// Two sources joined by ";": the folder with Firmante's .cer and a JKS trust store holding
		// only Otro's certificate, so each signer is found in a different source.
		String path = Pki.DIR_FIRMANTE + ";" + Pki.TRUST_JKS;
		MyEasyFirmasDigitales f = new MyEasyFirmasDigitales(null, Pki.props("firmante", path));
		assertEquals(TEXTO, f.verificarFirmaDigitalCertifFromDisk_PKCS7(f.firmarBuffer_PKCS7(TEXTO), null));
		MyEasyFirmasDigitales otro = new MyEasyFirmasDigitales(null, Pki.props("otro", path));
		assertTrue(otro.verificarFirmaDigitalCertifFromDisk_SHA1withRSA(otro.firmarBuffer_SHA1withRSA(TEXTO), TEXTO, "CN=Otro,O=Rensatec,C=AR"));
		assertEquals(TEXTO, otro.verificarFirmaDigitalCertifFromDisk_PKCS7(otro.firmarBuffer_PKCS7(TEXTO), null));
	}
}
