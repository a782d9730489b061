// Stand-in for the IAIK-JCE toolkit: an ASN.1 OBJECT IDENTIFIER, handing on to BouncyCastle.
package iaik.asn1;

import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ObjectID extends ASN1Object {
    /**
     * Only these five OIDs get a name in toString here, whereas IAIK's ObjectID keeps a registry
     * naming many more; any other OID prints as its bare dotted number.
     */
    private static final Map<String, String> NAMES = Map.of(
        "1.2.840.113549.1.9.3", "contentType",
        "1.2.840.113549.1.9.4", "messageDigest",
        "1.2.840.113549.1.9.5", "signingTime",
        "1.2.840.113549.1.7.1", "data",
        "1.2.840.113549.1.7.2", "signedData");

    public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3");
    public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4");
    public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5");
    public static final ObjectID pkcs7_data = new ObjectID("1.2.840.113549.1.7.1");
    public static final ObjectID pkcs7_signedData = new ObjectID("1.2.840.113549.1.7.2");

    private final String id;

    public ObjectID(String id) {
        super(new ASN1ObjectIdentifier(id));
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public boolean equals(Object o) {
        return (o instanceof ObjectID) && id.equals(((ObjectID) o).id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        String name = NAMES.get(id);
        return (name != null) ? name + " (" + id + ")" : id;
    }
}
