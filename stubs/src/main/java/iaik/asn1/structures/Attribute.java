// Stand-in for the IAIK-JCE toolkit: a PKCS#9/CMS attribute (type and live array of values).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;

public class Attribute {
    private final ObjectID type;
    private final ASN1Object[] values;

    public Attribute(ObjectID type, ASN1Object[] values) {
        this.type = type;
        this.values = values;
    }

    // helper: parses a BouncyCastle Attribute SEQUENCE, keeping the original value primitives
    public static Attribute fromASN1(ASN1Encodable encodable) {
        org.bouncycastle.asn1.cms.Attribute a = org.bouncycastle.asn1.cms.Attribute.getInstance(encodable);
        ASN1Encodable[] vals = a.getAttributeValues();
        ASN1Object[] values = new ASN1Object[vals.length];
        for (int i = 0; i < vals.length; i++)
            values[i] = ASN1Object.of(vals[i]);
        return new Attribute(new ObjectID(a.getAttrType().getId()), values);
    }

    // helper: SEQUENCE { type, SET OF values }, built from the current values
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ASN1Object o : values)
            v.add(o.toASN1Primitive());
        return new DERSequence(new ASN1Encodable[] {type.toASN1Primitive(), new DERSet(v)});
    }

    public ObjectID getType() {
        return type;
    }

    // the same array the attribute holds: changes to its elements show when re-encoded
    public ASN1Object[] getValue() {
        return values;
    }

    public String toString() {
        return "Attribute " + type + ": " + Arrays.toString(values);
    }
}
