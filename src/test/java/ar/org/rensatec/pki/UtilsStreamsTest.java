/*
 * Checks helper streams and utilities against the JDK. MyBase64OutputStream output is compared
 * with java.util.Base64 encoders, and the DER bytes from the PEM reader with a MIME decode of the
 * PEM body. Other cases test property lookup with prefix fallback, an LDAP attribute set built
 * from a properties file, and the console prompt for referrals driven by a replaced System.in. The
 * last case signs with SHA256withRSA and verifies after loading the certificate by serial.
 */
package ar.org.rensatec.pki;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import javax.naming.ReferralException;
import javax.naming.directory.Attributes;

import org.junit.Test;

/** Jobs 12 to 14, and jobs 4 and 5 with another algorithm. */
public class UtilsStreamsTest {

	/**
	 * The buffer is read only after close, so the result includes everything the stream writes on
	 * closing.
	 */
	private static String base64(byte[] datos, byte[] finDeLinea) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		MyBase64OutputStream os = new MyBase64OutputStream(baos);
		if (finDeLinea != null)
			os.setFindeLinea(finDeLinea);
		os.write(datos, 0, datos.length);
		os.close();
		return baos.toString();
	}

	@Test
	public void base64ComoMime() throws Exception {
		// 48 bytes encode to exactly 64 characters, one full line, and 47 bytes also give 64 with
		// padding. 49 and 50 spill onto a second line with "==" and "=" padding, and 0 checks
		// empty input.
		for (int n : new int[] { 0, 47, 48, 49, 50, 1000 }) {
			byte[] datos = new byte[n];
			// Seeding the generator with n makes each byte array the same on every run.
			new java.util.Random(n).nextBytes(datos);
			// With no line ending set, the expected output has CRLF after every 64 characters; an
			// empty line ending must match the basic encoder with no breaks at all.
			assertEquals("n=" + n, Base64.getMimeEncoder(64, "\r\n".getBytes()).encodeToString(datos), base64(datos, null));
			assertEquals(Base64.getEncoder().encodeToString(datos), base64(datos, new byte[0]));
			assertEquals(Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(datos), base64(datos, "\n".getBytes()));
		}
	}

	@Test
	public void pemPKCS7() throws Exception {
		MyBuildPKCS7Signature b = new MyBuildPKCS7Signature();
		b.setPemOutput(true);
		String pem = b.generateSignature("firmante", "texto");
		// Stripping the BEGIN/END markers leaves the Base64 body; the MIME decoder skips its line
		// breaks.
		String cuerpo = pem.replaceAll("-----[A-Z0-9 ]+-----", "");
		MyPemAsn1InputStream is = new MyPemAsn1InputStream(new ByteArrayInputStream(pem.getBytes()));
		// The header is checked only after the first read, and that first byte is kept so the DER
		// comparison sees every byte.
		int primero = is.read();
		assertTrue(is.getPEMHeader(), is.getPEMHeader().startsWith("-----BEGIN PKCS7-----"));
		ByteArrayOutputStream der = new ByteArrayOutputStream();
		der.write(primero);
		is.transferTo(der);
		assertArrayEquals(Base64.getMimeDecoder().decode(cuerpo), der.toByteArray());
		// Once the stream has been read to the end, no header is reported any more.
		assertNull(is.getPEMHeader());
	}

	@Test
	public void propiedades() throws Exception {
		Properties p = new Properties();
		p.setProperty("ldap.host", "a");
		p.setProperty("port", "389");
		// "ldap.host" exists, so the prefixed key wins; "port" has no prefixed form, so the bare
		// key is used; "user" has neither, so the default comes back, as it also does for null
		// properties.
		assertEquals("a", utils.myGetProperty(p, "ldap.", "host", "x"));
		assertEquals("389", utils.myGetProperty(p, "ldap.", "port", "x"));
		assertEquals("x", utils.myGetProperty(p, "ldap.", "user", "x"));
		assertEquals("x", utils.myGetProperty(null, null, "host", "x"));

		File f = new File(Pki.DIR, "app.properties");
		// One name/value pair plus a space-separated objectclass list, which getAttrSet turns into
		// two objectclass values.
		Files.write(f.toPath(), ("example.add.attr.count=1\nexample.add.objectclasses=top person\n"
				+ "example.add.name.0=cn\nexample.add.value.0=Juan Perez\n").getBytes());
		Attributes as = utils.getAttrSet(utils.getProps(f.getPath()));
		assertEquals(2, as.get("objectclass").size());
		assertEquals("Juan Perez", as.get("cn").get());

		// followReferral reads a y/n answer from System.in, so the stream is replaced for each
		// answer and restored in finally.
		InputStream in = System.in;
		try {
			System.setIn(new ByteArrayInputStream("n\n".getBytes()));
			assertFalse(utils.followReferral(new Referral()));
			System.setIn(new ByteArrayInputStream("y\n".getBytes()));
			assertTrue(utils.followReferral(new Referral()));
		} finally {
			System.setIn(in);
		}
	}

	@Test
	public void sha256withRSAYCargaPorSerie() {
		MyBuildSignature b = new MyBuildSignature();
		b.setAlgorithmName("SHA256withRSA");
		String firma = b.generateSignature("firmante", "datos");
		// No certificate is given up front; loadCertificateFromSerial has to pick Firmante's
		// certificate out of its folder by serial.
		MyVerifySignature v = new MyVerifySignature(null, null, null, Pki.DIR_FIRMANTE);
		v.loadCertificateFromSerial(Pki.FIRMANTE.getSerialNumber());
		v.setAlgorithmName("SHA256withRSA");
		assertTrue(v.getErrorMessage(), v.verifySignature(firma, "datos"));
		// With the algorithm set back to null, the same SHA256withRSA signature must no longer
		// verify.
		v.setAlgorithmName(null);
		assertFalse(v.verifySignature(firma, "datos"));
	}

	/**
	 * Stub referral: only getReferralInfo returns a value; the other methods return null, false or
	 * nothing.
	 */
	private static class Referral extends ReferralException {
		public Object getReferralInfo() { return "ldap://otro"; }
		public javax.naming.Context getReferralContext() { return null; }
		public javax.naming.Context getReferralContext(java.util.Hashtable env) { return null; }
		public boolean skipReferral() { return false; }
		public void retryReferral() {}
	}
}
