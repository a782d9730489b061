// Stand-in for the IAIK-JCE toolkit: buffers the data and writes it as one PEM block on close().
package iaik.utils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PemOutputStream extends FilterOutputStream {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final String begin;
    private final String end;
    private boolean closed;

    public PemOutputStream(OutputStream out, String begin, String end) {
        super(out);
        this.begin = begin;
        this.end = end;
    }

    public void write(int b) throws IOException {
        buffer.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        buffer.write(b, off, len);
    }

    // nothing is written before close()
    public void flush() throws IOException {
    }

    public void close() throws IOException {
        if (closed)
            return;
        closed = true;
        StringBuilder sb = new StringBuilder(begin).append('\n');
        String b64 = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(buffer.toByteArray());
        if (!b64.isEmpty())
            sb.append(b64).append('\n');
        sb.append(end).append('\n');
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
        out.close();
    }
}
