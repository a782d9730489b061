// Stand-in for the IAIK-JCE toolkit: an ASN.1 value, held as a BouncyCastle ASN1Primitive.
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

public class ASN1Object {
    private ASN1Primitive primitive;

    // helper: wraps a BouncyCastle value
    public ASN1Object(ASN1Encodable value) {
        setValue(value);
    }

    // helper: wraps a BouncyCastle value, as an ObjectID when it is an OID
    public static ASN1Object of(ASN1Encodable value) {
        ASN1Primitive p = value.toASN1Primitive();
        return (p instanceof ASN1ObjectIdentifier) ? new ObjectID(((ASN1ObjectIdentifier) p).getId()) : new ASN1Object(p);
    }

    // helper: the BouncyCastle primitive
    public ASN1Primitive toASN1Primitive() {
        return primitive;
    }

    // an OCTET STRING gives its bytes, anything else the primitive
    public Object getValue() {
        return (primitive instanceof ASN1OctetString) ? ((ASN1OctetString) primitive).getOctets() : primitive;
    }

    // byte[] becomes an OCTET STRING; ASN.1 values are taken as they are
    public void setValue(Object value) {
        if (value instanceof byte[])
            primitive = new DEROctetString((byte[]) value);
        else if (value instanceof ASN1Object)
            primitive = ((ASN1Object) value).toASN1Primitive();
        else if (value instanceof ASN1Encodable)
            primitive = ((ASN1Encodable) value).toASN1Primitive();
        else
            throw new IllegalArgumentException("Not an ASN.1 value: " + value);
    }

    public String toString() {
        return String.valueOf(primitive);
    }
}
