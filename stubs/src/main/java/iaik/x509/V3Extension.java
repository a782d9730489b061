// Stand-in for the IAIK-JCE toolkit: one X.509 v3 extension, parsed with BouncyCastle.
package iaik.x509;

import iaik.asn1.ObjectID;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class V3Extension {
    private static final Map<String, String> NAMES = Map.of(
        "2.5.29.14", "SubjectKeyIdentifier",
        "2.5.29.15", "KeyUsage",
        "2.5.29.17", "SubjectAltName",
        "2.5.29.18", "IssuerAltName",
        "2.5.29.19", "BasicConstraints",
        "2.5.29.31", "CRLDistributionPoints",
        "2.5.29.32", "CertificatePolicies",
        "2.5.29.35", "AuthorityKeyIdentifier",
        "2.5.29.37", "ExtendedKeyUsage",
        "1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");

    private final Extension extension;

    V3Extension(Extension extension) {
        this.extension = extension;
    }

    public String getName() {
        return NAMES.getOrDefault(extension.getExtnId().getId(), extension.getExtnId().getId());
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
