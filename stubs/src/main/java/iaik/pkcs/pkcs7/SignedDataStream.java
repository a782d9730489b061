// Stand-in for the IAIK-JCE toolkit: CMS SignedData (content, certificates, signers) to build or as parsed.
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.SignedData;

public class SignedDataStream {
    public static final int IMPLICIT = 1;
    public static final int EXPLICIT = 2;

    private final int mode;
    private final InputStream source;           // signing: the caller's content
    private final ByteArrayOutputStream read = new ByteArrayOutputStream(); // signing: content read so far
    private InputStream tee;
    private final byte[] content;               // parsed: the encapsulated content, null when detached
    private X509Certificate[] certificates = new X509Certificate[0];
    private final List<SignerInfo> signerInfos = new ArrayList<>();
    private final Map<String, byte[]> messageDigests = new HashMap<>();

    public SignedDataStream(InputStream content, int mode) {
        this.source = content;
        this.mode = mode;
        this.content = null;
    }

    // from a parsed SignedData
    SignedDataStream(SignedData sd) throws IOException, CertificateException {
        source = null;
        ASN1Encodable eContent = sd.getEncapContentInfo().getContent();
        content = (eContent == null) ? null : ASN1OctetString.getInstance(eContent).getOctets();
        mode = (content != null) ? IMPLICIT : EXPLICIT;
        ASN1Set certs = sd.getCertificates();
        if (certs != null) {
            List<X509Certificate> list = new ArrayList<>();
            for (ASN1Encodable c : certs.toArray())
                if (c.toASN1Primitive() instanceof ASN1Sequence) // other certificate choices are tagged
                    list.add(new X509Certificate(new ByteArrayInputStream(c.toASN1Primitive().getEncoded(ASN1Encoding.DER))));
            certificates = list.toArray(new X509Certificate[0]);
        }
        for (ASN1Encodable s : sd.getSignerInfos().toArray())
            signerInfos.add(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(s)));
    }

    // the content; while signing, whatever is read from it is kept for the signature
    public InputStream getInputStream() {
        // For parsed data this stub hands back the stored bytes without digesting them, so
        // getMessageDigest stays null unless setMessageDigest was called; IAIK computes the
        // digests while this stream is read.
        if (source == null)
            return (content == null) ? null : new ByteArrayInputStream(content);
        if (tee == null) {
            tee = new FilterInputStream(source) {
                public int read() throws IOException {
                    int b = in.read();
                    if (b >= 0)
                        read.write(b);
                    return b;
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    int n = in.read(b, off, len);
                    if (n > 0)
                        read.write(b, off, n);
                    return n;
                }
            };
        }
        return tee;
    }

    // the whole content: what was not read yet is drained first
    byte[] getContentBytes() throws IOException {
        if (source == null)
            return content;
        InputStream is = getInputStream();
        byte[] buf = new byte[4096];
        while (is.read(buf, 0, buf.length) >= 0) {
        }
        return read.toByteArray();
    }

    public int getMode() {
        return mode;
    }

    public void setCertificates(X509Certificate[] certs) {
        certificates = (certs == null) ? new X509Certificate[0] : certs.clone();
    }

    // empty when the signature holds none
    public X509Certificate[] getCertificates() {
        return certificates.clone();
    }

    public X509Certificate getCertificate(IssuerAndSerialNumber isn) throws CertificateException {
        for (X509Certificate c : certificates)
            if (isn.isIssuerAndSerialNumberOf(c))
                return c;
        throw new CertificateException("No certificate of issuer " + isn.getIssuer().getName()
                                       + " and serial " + isn.getSerialNumber() + " in the signature");
    }

    public void addSignerInfo(SignerInfo si) {
        signerInfos.add(si);
    }

    public SignerInfo[] getSignerInfos() {
        return signerInfos.toArray(new SignerInfo[0]);
    }

    public void setMessageDigest(AlgorithmID alg, byte[] digest) {
        messageDigests.put(alg.getOID(), digest);
    }

    public byte[] getMessageDigest(AlgorithmID alg) {
        return messageDigests.get(alg.getOID());
    }

    // the signed messageDigest attribute of signer i, or the content digest set for its algorithm
    public byte[] getSignedDigest(int i) {
        SignerInfo si = signerInfos.get(i);
        Attribute md = si.getAuthenticatedAttribute(ObjectID.messageDigest);
        if (md != null && md.getValue().length > 0)
            return (byte[]) md.getValue()[0].getValue();
        return getMessageDigest(si.getDigestAlgorithm());
    }
}
