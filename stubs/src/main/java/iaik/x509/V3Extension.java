// Stand-in for the IAIK-JCE toolkit: one X.509 v3 extension, parsed with BouncyCastle.
package iaik.x509;

import iaik.asn1.ObjectID;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class V3Extension {
    private final Extension extension;

    V3Extension(Extension extension) {
        this.extension = extension;
    }

    /**
     * Only SubjectAltName gets a readable name in this stub and every other extension gives its
     * dotted OID string, whereas IAIK's extension classes each return their own name.
     */
    public String getName() {
        return Extension.subjectAlternativeName.equals(extension.getExtnId()) ? "SubjectAltName" : extension.getExtnId().getId();
    }

    public ObjectID getObjectID() {
        return new ObjectID(extension.getExtnId().getId());
    }

    // SubjectAltName: each GeneralName's value joined by ";"; others: the parsed value
    public String toString() {
        if (!Extension.subjectAlternativeName.equals(extension.getExtnId()))
            return String.valueOf(extension.getParsedValue());
        StringBuilder sb = new StringBuilder();
        for (GeneralName gn : GeneralNames.getInstance(extension.getParsedValue()).getNames()) {
            if (sb.length() > 0)
                sb.append(';');
            sb.append(valueOf(gn));
        }
        return sb.toString();
    }

    private static String valueOf(GeneralName gn) {
        if (gn.getName() instanceof ASN1String)
            return ((ASN1String) gn.getName()).getString();
        if (gn.getTagNo() == GeneralName.directoryName) {
            try {
                return new X500Principal(X500Name.getInstance(gn.getName()).getEncoded(ASN1Encoding.DER)).getName();
            } catch (IOException e) {
                return String.valueOf(gn.getName());
            }
        }
        return String.valueOf(gn.getName());
    }
}
