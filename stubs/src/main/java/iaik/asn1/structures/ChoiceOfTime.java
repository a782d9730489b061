// Stand-in for the IAIK-JCE toolkit: UTCTime/GeneralizedTime value, handing on to BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERUTCTime;

public class ChoiceOfTime {
    private final Date date;

    public ChoiceOfTime() {
        date = new Date(System.currentTimeMillis() / 1000 * 1000); // UTCTime keeps whole seconds
    }

    public ChoiceOfTime(ASN1Object obj) throws CodingException {
        ASN1Primitive p = obj.toASN1Primitive();
        try {
            if (p instanceof ASN1UTCTime)
                date = ((ASN1UTCTime) p).getAdjustedDate();
            else if (p instanceof ASN1GeneralizedTime)
                date = ((ASN1GeneralizedTime) p).getDate();
            else
                throw new CodingException("Neither UTCTime nor GeneralizedTime: " + p);
        } catch (java.text.ParseException e) {
            throw new CodingException("Bad time value: " + e.getMessage(), e);
        }
    }

    /**
     * Always UTCTime in this stub, whereas IAIK's ChoiceOfTime uses GeneralizedTime for dates from
     * 2050 on.
     */
    public ASN1Object toASN1Object() {
        return new ASN1Object(new DERUTCTime(date));
    }

    public Date getDate() {
        return date;
    }
}
