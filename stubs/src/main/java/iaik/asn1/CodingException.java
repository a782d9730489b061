// Stand-in for the IAIK-JCE toolkit: checked exception for ASN.1 decoding/encoding errors.
package iaik.asn1;

public class CodingException extends Exception {
    private static final long serialVersionUID = 1L;

    public CodingException(String message) {
        super(message);
    }

    public CodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
