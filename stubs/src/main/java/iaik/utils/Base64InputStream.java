// Stand-in for the IAIK-JCE toolkit: decodes Base64 read one character at a time from the stream below.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Base64InputStream extends FilterInputStream {
    // codes by character: 0..63 value, -1 invalid, -2 white space, -3 notify, -4 padding
    protected byte[] decoding = new byte[256];

    private final boolean skipInvalid;
    private int quantum;   // bits gathered so far
    private int count;     // characters in the current quantum
    private final byte[] out = new byte[3];
    private int outPos;
    private int outLen;
    private boolean eof;

    public Base64InputStream(InputStream in) {
        this(in, false);
    }

    public Base64InputStream(InputStream in, boolean skipInvalid) {
        super(in);
        this.skipInvalid = skipInvalid;
        java.util.Arrays.fill(decoding, (byte) -1);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < 64; i++)
            decoding[alphabet.charAt(i)] = (byte) i;
        for (char c : " \t\r\n\f".toCharArray())
            decoding[c] = -2;
        decoding['='] = -4;
    }

    // called with a character coded -3; a subclass may read more from in
    protected void notify(byte[] data) throws IOException {
    }

    // turns the characters gathered so far into bytes (1 to 3)
    private void endQuantum() {
        int n = count - 1; // bytes that count characters carry
        if (n > 0) {
            int bits = quantum << (6 * (4 - count));
            for (int i = 0; i < n; i++)
                out[i] = (byte) (bits >> (16 - 8 * i));
            outPos = 0;
            outLen = n;
        }
        quantum = 0;
        count = 0;
    }

    public int read() throws IOException {
        while (outPos >= outLen) {
            if (eof)
                return -1;
            int c = in.read();
            if (c < 0) {
                eof = true;
                endQuantum();
                continue;
            }
            int code = decoding[c & 0xff];
            if (code >= 0) {
                quantum = (quantum << 6) | code;
                if (++count == 4)
                    endQuantum();
            } else if (code == -4) {
                endQuantum();
            } else if (code == -3) {
                notify(new byte[] {(byte) c});
            } else if (code == -1 && !skipInvalid) {
                throw new IOException("Invalid Base64 character: 0x" + Integer.toHexString(c));
            } // -2 and skipped invalid characters: nothing
        }
        return out[outPos++] & 0xff;
    }

    // fills up to len bytes, stopping only at the end of the stream
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        int n = 0;
        while (n < len) {
            int c = read();
            if (c < 0)
                break;
            b[off + n++] = (byte) c;
        }
        return (n == 0) ? -1 : n;
    }
}
