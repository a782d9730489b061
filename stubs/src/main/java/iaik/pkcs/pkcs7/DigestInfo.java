// Stand-in for the IAIK-JCE toolkit: the PKCS#1 DigestInfo, handing on to BouncyCastle.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;

import org.bouncycastle.util.encoders.Hex;

public class DigestInfo {
    private final AlgorithmID algorithm;
    private final byte[] digest;

    // SEQUENCE { AlgorithmIdentifier, OCTET STRING }
    public DigestInfo(ASN1Object obj) throws CodingException {
        try {
            org.bouncycastle.asn1.x509.DigestInfo di =
                org.bouncycastle.asn1.x509.DigestInfo.getInstance(obj.toASN1Primitive());
            algorithm = new AlgorithmID(di.getAlgorithmId());
            digest = di.getDigest();
        } catch (RuntimeException e) {
            throw new CodingException("Not a DigestInfo: " + e.getMessage(), e);
        }
    }

    public byte[] getDigest() {
        return digest;
    }

    public String toString() {
        return "DigestInfo: algorithm " + algorithm + ", digest " + Hex.toHexString(digest);
    }
}
