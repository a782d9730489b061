// Stand-in for the IAIK-JCE toolkit: signs and writes a CMS ContentInfo/SignedData as DER.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

public class ContentInfoStream {
    private final SignedDataStream signedData;

    public ContentInfoStream(SignedDataStream signedData) {
        this.signedData = signedData;
    }

    // one write of the whole DER encoding; the stream is neither flushed nor closed
    public void writeTo(OutputStream os) throws IOException {
        os.write(encode());
    }

    /**
     * Unlike IAIK's stream-based classes, which pass the content through as it is read, this stub
     * holds the whole content and the finished encoding in memory before writing.
     */
    private byte[] encode() throws IOException {
        byte[] content = signedData.getContentBytes();
        Map<String, ASN1Encodable> digestAlgs = new LinkedHashMap<>();
        List<ASN1Encodable> signers = new ArrayList<>();
        for (SignerInfo si : signedData.getSignerInfos()) {
            AlgorithmID alg = si.getDigestAlgorithm();
            digestAlgs.put(alg.getOID(), alg.toASN1Primitive());
            signers.add(sign(si, content));
        }
        List<ASN1Encodable> certs = new ArrayList<>();
        for (X509Certificate c : signedData.getCertificates()) {
            try {
                certs.add(Certificate.getInstance(c.getEncoded()));
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new IOException("Cannot encode certificate: " + e.getMessage(), e);
            }
        }
        ContentInfo encap = new ContentInfo(CMSObjectIdentifiers.data,
            signedData.getMode() == SignedDataStream.EXPLICIT ? null : new DEROctetString(content));
        SignedData sd = new SignedData(set(digestAlgs.values()), encap,
            certs.isEmpty() ? null : set(certs), null, set(signers));
        return new ContentInfo(CMSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DER);
    }

    private static ASN1Set set(java.util.Collection<ASN1Encodable> items) {
        return new DERSet(items.toArray(new ASN1Encodable[0]));
    }

    // digests the content; signs the attributes (with the messageDigest added) or else the content itself
    private org.bouncycastle.asn1.cms.SignerInfo sign(SignerInfo si, byte[] content) throws IOException {
        try {
            AlgorithmID alg = si.getDigestAlgorithm();
            byte[] digest = alg.getMessageDigestInstance().digest(content);
            signedData.setMessageDigest(alg, digest);
            ASN1Set attrSet = null;
            byte[] toSign = content;
            Attribute[] attrs = si.getAuthenticatedAttributes();
            if (attrs != null) {
                Attribute md = si.getAuthenticatedAttribute(ObjectID.messageDigest);
                if (md != null) {
                    md.getValue()[0].setValue(digest);
                } else {
                    Attribute[] all = java.util.Arrays.copyOf(attrs, attrs.length + 1);
                    all[attrs.length] = new Attribute(ObjectID.messageDigest,
                                                      new ASN1Object[] {new ASN1Object(new DEROctetString(digest))});
                    si.setAuthenticatedAttributes(all);
                    attrs = all;
                }
                attrSet = (ASN1Set) ASN.createSetOf(attrs).toASN1Primitive();
                toSign = attrSet.getEncoded(ASN1Encoding.DER);
            }
            Signature sig = Signature.getInstance(alg.getName().replace("-", "") + "withRSA");
            sig.initSign(si.getPrivateKey());
            sig.update(toSign);
            si.setEncryptedDigest(sig.sign());
            return new org.bouncycastle.asn1.cms.SignerInfo(
                new SignerIdentifier(si.getIssuerAndSerialNumber().toASN1()),
                AlgorithmIdentifier.getInstance(alg.toASN1Primitive()), attrSet,
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                new DEROctetString(si.getEncryptedDigest()), null);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot sign: " + e.getMessage(), e);
        }
    }
}
