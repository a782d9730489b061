// Stand-in for the IAIK-JCE toolkit: a (digest) algorithm identifier, named by its JCA name.
package iaik.asn1.structures;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class AlgorithmID {
    public static final AlgorithmID sha =
        new AlgorithmID(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26")));

    private final AlgorithmIdentifier algId;
    private String name;

    // helper: from a BouncyCastle AlgorithmIdentifier
    public AlgorithmID(ASN1Encodable algorithmIdentifier) {
        algId = AlgorithmIdentifier.getInstance(algorithmIdentifier);
    }

    // helper: to a BouncyCastle AlgorithmIdentifier
    public ASN1Primitive toASN1Primitive() {
        return algId.toASN1Primitive();
    }

    // helper: the algorithm OID
    public String getOID() {
        return algId.getAlgorithm().getId();
    }

    // JCA name from the OID: a MessageDigest service (SUN first), else a Signature service, else the OID
    public synchronized String getName() {
        if (name == null) {
            String oid = getOID();
            Provider.Service s = null;
            Provider sun = Security.getProvider("SUN");
            if (sun != null)
                s = sun.getService("MessageDigest", oid);
            for (String type : new String[] {"MessageDigest", "Signature"})
                for (Provider p : Security.getProviders())
                    if (s == null)
                        s = p.getService(type, oid);
            name = (s != null) ? s.getAlgorithm() : oid;
        }
        return name;
    }

    public String getImplementationName() {
        return getName();
    }

    public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
        String n = getName();
        int idx = n.toLowerCase().indexOf("with"); // a signature OID names its digest before "with"
        return MessageDigest.getInstance(idx > 0 ? n.substring(0, idx) : n);
    }

    public String toString() {
        return getName();
    }
}
