// Stand-in for the IAIK-JCE toolkit: an X.509 certificate wrapping the JDK's, with extension access.
package iaik.x509;

import iaik.asn1.ObjectID;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extensions;

public class X509Certificate extends java.security.cert.X509Certificate {
    private static final long serialVersionUID = 1L;
    private final java.security.cert.X509Certificate cert;
    private transient List<V3Extension> extensions;

    // DER or PEM
    public X509Certificate(InputStream is) throws CertificateException {
        cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
    }

    // the extensions in certificate order, parsed with BouncyCastle
    private synchronized List<V3Extension> extensions() {
        if (extensions == null) {
            List<V3Extension> list = new ArrayList<>();
            try {
                Extensions exts = Certificate.getInstance(cert.getEncoded()).getTBSCertificate().getExtensions();
                if (exts != null)
                    for (ASN1ObjectIdentifier oid : exts.getExtensionOIDs())
                        list.add(new V3Extension(exts.getExtension(oid)));
            } catch (CertificateEncodingException e) {
                throw new IllegalStateException(e);
            }
            extensions = list;
        }
        return extensions;
    }

    public int countExtensions() {
        return extensions().size();
    }

    public Enumeration<V3Extension> listExtensions() {
        return Collections.enumeration(extensions());
    }

    /**
     * This stub returns a plain V3Extension for every OID, whereas IAIK returns an instance of the
     * matching extension class, such as SubjectAltName.
     */
    public V3Extension getExtension(ObjectID oid) {
        for (V3Extension e : extensions())
            if (e.getObjectID().equals(oid))
                return e;
        return null;
    }

    // distinguished names as X500Principal (RFC 2253 by getName())
    public Principal getSubjectDN() {
        // This stub gives the JDK's X500Principal for both names, whereas IAIK returns its own
        // iaik.asn1.structures.Name.
        return cert.getSubjectX500Principal();
    }

    public Principal getIssuerDN() {
        return cert.getIssuerX500Principal();
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    public int getVersion() {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature() {
        return cert.getSignature();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    public String toString() {
        return cert.toString();
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }
}
