// Stand-in for the IAIK-JCE toolkit: DER decoding/encoding, handing on to BouncyCastle.
package iaik.asn1;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerCoder {
    public static ASN1Object decode(byte[] encoded) throws CodingException {
        if (encoded == null)
            throw new CodingException("Nothing to decode");
        try (ASN1InputStream in = new ASN1InputStream(encoded)) {
            ASN1Primitive p = in.readObject();
            if (p == null)
                throw new CodingException("No ASN.1 object in the data");
            return ASN1Object.of(p);
        } catch (IOException | RuntimeException e) {
            throw new CodingException("ASN.1 decoding error: " + e.getMessage(), e);
        }
    }

    public static byte[] encode(ASN1Object obj) {
        try {
            return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
