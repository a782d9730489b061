// Stand-in for the IAIK-JCE toolkit: a certificate's issuer DN and serial number.
package iaik.pkcs.pkcs7;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;

public class IssuerAndSerialNumber {
    private final X500Principal issuer;
    private final BigInteger serialNumber;

    public IssuerAndSerialNumber(X509Certificate cert) {
        issuer = cert.getIssuerX500Principal();
        serialNumber = cert.getSerialNumber();
    }

    // from a parsed SignerInfo
    IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber isn) throws IOException {
        issuer = new X500Principal(isn.getName().getEncoded(ASN1Encoding.DER));
        serialNumber = isn.getSerialNumber().getValue();
    }

    // keeps the issuer's encoding as it is in the certificate
    org.bouncycastle.asn1.cms.IssuerAndSerialNumber toASN1() {
        return new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
            X500Name.getInstance(issuer.getEncoded()), serialNumber);
    }

    public X500Principal getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    // same issuer (X500Principal equality) and serial
    boolean isIssuerAndSerialNumberOf(X509Certificate cert) {
        return serialNumber.equals(cert.getSerialNumber()) && issuer.equals(cert.getIssuerX500Principal());
    }
}
