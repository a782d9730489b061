// Stand-in for the IAIK-JCE toolkit: parses a CMS ContentInfo (SignedData), handing on to BouncyCastle.
package iaik.pkcs.pkcs7;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.cms.SignedData;

public class ContentInfo {
    private final ObjectID contentType;
    private final boolean hasContent;
    private final SignedDataStream signedData;

    public ContentInfo(ASN1Object obj) throws CodingException {
        try {
            org.bouncycastle.asn1.cms.ContentInfo ci =
                org.bouncycastle.asn1.cms.ContentInfo.getInstance(obj.toASN1Primitive());
            contentType = new ObjectID(ci.getContentType().getId());
            hasContent = ci.getContent() != null;
            signedData = (hasContent && contentType.equals(ObjectID.pkcs7_signedData))
                ? new SignedDataStream(SignedData.getInstance(ci.getContent())) : null;
        } catch (Exception e) {
            throw new CodingException("Not a ContentInfo: " + e.getMessage(), e);
        }
    }

    public ObjectID getContentType() {
        return contentType;
    }

    public boolean hasContent() {
        return hasContent;
    }

    // the parsed SignedDataStream, null for other content types
    public Object getContent() {
        return signedData;
    }

    public String toString(boolean detailed) {
        StringBuilder sb = new StringBuilder("ContentInfo: type ").append(contentType);
        if (detailed && signedData != null)
            sb.append(", SignedData ").append(signedData.getMode() == SignedDataStream.IMPLICIT ? "IMPLICIT" : "EXPLICIT")
              .append(", ").append(signedData.getSignerInfos().length).append(" signer(s), ")
              .append(signedData.getCertificates().length).append(" certificate(s)");
        return sb.toString();
    }
}
