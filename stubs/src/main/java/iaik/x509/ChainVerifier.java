// Stand-in for the IAIK-JCE toolkit: verifies a certificate chain up to a trusted certificate.
package iaik.x509;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class ChainVerifier {
    // each certificate must be signed by the next one, and the last one be trusted
    public boolean verifyChain(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0)
            return false;
        for (int i = 0; i + 1 < chain.length; i++) {
            try {
                chain[i].verify(chain[i + 1].getPublicKey());
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
        return isTrustedCertificate(chain[chain.length - 1]);
    }

    // overridden by the users of this class
    public boolean isTrustedCertificate(X509Certificate cert) throws CertificateException {
        return false;
    }
}
