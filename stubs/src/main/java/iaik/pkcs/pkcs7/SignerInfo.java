// Stand-in for the IAIK-JCE toolkit: a CMS SignerInfo (RSA, PKCS#1 v1.5), built or parsed.
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.security.PrivateKey;

import org.bouncycastle.asn1.ASN1Set;

public class SignerInfo {
    private final IssuerAndSerialNumber issuerAndSerialNumber;
    private final AlgorithmID digestAlgorithm;
    private final PrivateKey privateKey;
    private Attribute[] authenticatedAttributes;
    private byte[] encryptedDigest;

    public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
        this.issuerAndSerialNumber = issuerAndSerialNumber;
        this.digestAlgorithm = digestAlgorithm;
        this.privateKey = privateKey;
    }

    // from a parsed SignerInfo; the attributes keep their original primitives
    SignerInfo(org.bouncycastle.asn1.cms.SignerInfo si) throws IOException {
        issuerAndSerialNumber = si.getSID().isTagged() ? null // a subjectKeyIdentifier: no issuer and serial
            : new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(si.getSID().getId()));
        digestAlgorithm = new AlgorithmID(si.getDigestAlgorithm());
        privateKey = null;
        ASN1Set attrs = si.getAuthenticatedAttributes();
        if (attrs != null) {
            authenticatedAttributes = new Attribute[attrs.size()];
            for (int i = 0; i < attrs.size(); i++)
                authenticatedAttributes[i] = Attribute.fromASN1(attrs.getObjectAt(i));
        }
        encryptedDigest = si.getEncryptedDigest().getOctets();
    }

    public void setAuthenticatedAttributes(Attribute[] attributes) {
        authenticatedAttributes = attributes;
    }

    public Attribute[] getAuthenticatedAttributes() {
        return (authenticatedAttributes == null || authenticatedAttributes.length == 0) ? null : authenticatedAttributes;
    }

    public Attribute getAuthenticatedAttribute(ObjectID type) {
        if (authenticatedAttributes != null)
            for (Attribute a : authenticatedAttributes)
                if (a.getType().equals(type))
                    return a;
        return null;
    }

    public AlgorithmID getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    public byte[] getEncryptedDigest() {
        return encryptedDigest;
    }

    PrivateKey getPrivateKey() {
        return privateKey;
    }

    void setEncryptedDigest(byte[] signature) {
        encryptedDigest = signature;
    }
}
