// Stand-in for the IAIK-JCE toolkit: ASN.1 helpers, handing on to BouncyCastle.
package iaik.asn1;

import iaik.asn1.structures.Attribute;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;

public class ASN {
    // DER SET OF the attributes (DERSet sorts them into DER order)
    public static ASN1Object createSetOf(Attribute[] attributes) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (Attribute a : attributes)
            v.add(a.toASN1Primitive());
        return new ASN1Object(new DERSet(v));
    }
}
