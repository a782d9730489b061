// Stand-in for the IAIK-JCE toolkit: reads one ASN.1 object given as DER or as Base64/PEM text.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ASN1 {
    private final ASN1Object object;

    public ASN1(InputStream is) throws IOException, CodingException {
        byte[] data = is.readAllBytes();
        if (data.length > 0 && data[0] != 0x30)
            data = fromBase64(data);
        object = DerCoder.decode(data);
    }

    // drops "-----" lines and decodes the rest, ignoring white space and line ends
    private static byte[] fromBase64(byte[] text) throws CodingException {
        ByteArrayOutputStream b64 = new ByteArrayOutputStream();
        for (String line : new String(text, StandardCharsets.ISO_8859_1).split("\r\n|\r|\n")) {
            if (!line.trim().startsWith("-----"))
                b64.writeBytes(line.getBytes(StandardCharsets.ISO_8859_1));
        }
        try {
            return Base64.getMimeDecoder().decode(b64.toByteArray());
        } catch (IllegalArgumentException e) {
            throw new CodingException("Neither DER nor Base64: " + e.getMessage(), e);
        }
    }

    public ASN1Object toASN1Object() {
        return object;
    }
}
