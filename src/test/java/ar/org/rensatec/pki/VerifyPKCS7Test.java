/*
 * Runs MyVerifyPKCS7Signature directly on signatures made by Pki.pkcs7, with trusted certificates
 * taken from Pki's one-file folders. Cases cover chain checking on and off, expiry and revocation,
 * the signer data available after a successful check, and how messages differ with and without the
 * Pki.MENSAJES bundle.
 */
package ar.org.rensatec.pki;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

/** Jobs 7 to 10: verification options, what was verified, the signer's document, and error messages. */
public class VerifyPKCS7Test {
	private static final String TEXTO = "Orden de pago 55";

	private static MyVerifyPKCS7Signature disco(String path) {
		return new MyVerifyPKCS7Signature(Pki.MENSAJES, null, null, path);
	}

	@Test
	public void opcionesDeVerificacion() {
		String firma = Pki.pkcs7("firmante", TEXTO, true);
		MyVerifyPKCS7Signature v = new MyVerifyPKCS7Signature();
		// With the security base switched off, the no-argument verifier must accept the signature
		// without any configured source.
		v.setCertificatesFromSecurityBase(false);
		assertTrue(v.getErrorMessage(), v.verifySignature(firma, null));

		v = disco(Pki.DIR_FIRMANTE);
		// With chain checking off, the folder holding only Firmante's certificate rejects HOMONIMO
		// (same DN and serial, other CA), and the CA folder alone rejects Firmante.
		v.setVerifyChain(false);
		assertTrue(v.getErrorMessage(), v.verifySignature(firma, null));
		assertFalse(v.verifySignature(Pki.pkcs7("homonimo", TEXTO, true), null));
		v = disco(Pki.DIR_CA);
		v.setVerifyChain(false);
		assertFalse(v.verifySignature(firma, null));

		// With chain checking left on, the CA folder is enough for Firmante but not for INTRUSO,
		// whose issuer is the other CA.
		assertTrue(disco(Pki.DIR_CA).verifySignature(firma, null));
		v = disco(Pki.DIR_CA);
		assertFalse(v.verifySignature(Pki.pkcs7("intruso", TEXTO, true), null));
		assertTrue(v.getErrorMessage(), v.getErrorMessage().startsWith("CERTIFICADO INEXISTENTE"));
	}

	@Test
	public void vencidoYRevocado() {
		String firma = Pki.pkcs7("vencido", TEXTO, false);
		MyVerifyPKCS7Signature v = disco(Pki.DIR_VENCIDO);
		// VENCIDO's validity ended about 35 days ago; with the bundle, {0} becomes "notBefore -
		// notAfter".
		assertFalse(v.verifySignature(firma, TEXTO));
		assertTrue(v.getErrorMessage(), v.getErrorMessage().startsWith("CERTIFICADO VENCIDO"));
		assertEquals("Certificado vencido, vigencia: " + Pki.VENCIDO.getNotBefore() + " - " + Pki.VENCIDO.getNotAfter(),
				v.getClientErrorMessage());
		v = new MyVerifyPKCS7Signature(null, null, null, Pki.DIR_VENCIDO);
		assertFalse(v.verifySignature(firma, TEXTO));
		// Without a bundle the client message is just the key.
		assertEquals("CERTIFICADO VENCIDO", v.getClientErrorMessage());

		// Disabling the expiry error, or dating the signature 100 days before notAfter (inside the
		// validity period), lets the same signature pass.
		v.setErrorPorVencidoRevocado(false);
		assertTrue(v.getErrorMessage(), v.verifySignature(firma, TEXTO));
		v.setErrorPorVencidoRevocado(true);
		v.setDateForSignature(new Date(Pki.VENCIDO.getNotAfter().getTime() - 100 * Pki.DAY));
		assertTrue(v.getErrorMessage(), v.verifySignature(firma, TEXTO));

		v = disco(Pki.DIR_REVOCADO);
		// The CRL next to REVOCADO's certificate in that folder lists its serial.
		assertFalse(v.verifySignature(Pki.pkcs7("revocado", TEXTO, true), null));
		assertTrue(v.getErrorMessage(), v.getErrorMessage().startsWith("CERTIFICADO REVOCADO"));
	}

	@Test
	public void firmantesYDocumento() {
		MyVerifyPKCS7Signature v = disco(Pki.DIR_FIRMANTE);
		assertTrue(v.verifySignature(Pki.pkcs7("firmante", TEXTO, true), null));
		assertEquals(TEXTO, v.getSignedDataFromSignature());
		assertArrayEquals(new String[] { "CN=Firmante,O=Rensatec,C=AR" }, v.getSignerDNs());
		assertEquals(Pki.FIRMANTE.getSerialNumber(), v.getSignerSerials()[0]);
		assertArrayEquals(new String[] { "CN=CA Rensatec,O=Rensatec,C=AR" }, v.getIssuerDNs());
		assertNotNull(v.getTimestamps()[0]);
		// The summary starts with issuer|subject|serial| and ends with "!".
		assertTrue(v.getSignersAndFirmas(), v.getSignersAndFirmas().startsWith(
				"CN=CA Rensatec,O=Rensatec,C=AR|CN=Firmante,O=Rensatec,C=AR|" + Pki.FIRMANTE.getSerialNumber() + "|"));
		assertTrue(v.getSignersAndFirmas().endsWith("!"));

		// The type and number are matched against the URI alternative names put into Firmante's
		// certificate.
		assertTrue(v.verificarFirmante(null, "DNI", "20123456"));
		assertFalse(v.verificarFirmante(null, "DNI", "99999999"));
		assertTrue(v.getErrorMessage(), v.getErrorMessage().startsWith("CERTIFICADO CON DOCUMENTO INVALIDO O INEXISTENTE"));
	}
}
