/*
 * Base64-encodes every byte written through it into the wrapped stream, collecting input in a
 * 1024-byte buffer and turning each complete 3-byte group into four characters, with a line ending
 * placed after every 64 characters. One or two bytes left over after a write wait at the front of
 * the buffer for the next write. flush() encodes those leftovers with '=' padding, so it belongs
 * at the end of the data. The line ending defaults to CRLF and can be swapped or removed.
 */
package ar.org.rensatec.pki;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MyBase64OutputStream extends FilterOutputStream {
	/**
	 * Characters on the current output line. Each group adds 4 from 0, so at 64 the line ending is
	 * written first and the count restarts at 4.
	 */
	private int linePos;
	/**
	 * Bytes waiting in buffer between calls (0 to 2); inside encode it is the scan offset.
	 */
	private int bufferLen;
	private int limit;
	private byte buffer[];
	private byte singleByte[];
	private static final byte NO_LINE_BREAK[];
	private static final byte CRLF[];
	private byte lineEnding[] = CRLF;
	private static final int BUFFER_SIZE = 1024;
	static final byte ALPHABET[] = { 
		65,66,67,68,69,70,71,72,73,74,75,76,77,78,79,80,81,82,83,84,
		85,86,87,88,89,90,97,98,99,100,101,102,103,104,105,106,107,108,109,110,111,112,
		113,114,115,116,117,118,119,120,121,122,48,49,50,51,52,53,54,55,56,57,43,47,61 
	};

	public synchronized void write(byte b[], int off, int len)	throws IOException {
		encode(b, off, len);
	}

	public synchronized void write(int b) throws IOException {
		// The shared one-byte array is protected by the method's synchronized lock.
		singleByte[0] = (byte) b;
		encode(singleByte, 0, 1);
	}

	// codifica de a bloques de 3 bytes, insertando el fin de linea cada 64 caracteres
	void encode(byte b[], int off, int len) throws IOException {
		while (len > 0) {
			// Example: 2 bytes pending and 5 written gives limit 5, then 7 valid bytes. Groups
			// start at offsets 0 and 3, and 1 byte is left over.
			limit = Math.min(BUFFER_SIZE - bufferLen, len);
			System.arraycopy(b, off, buffer, bufferLen, limit);
			len -= limit;
			off += limit;
			limit += bufferLen;
			bufferLen = 0;
			do {
				if (bufferLen + 3 > limit)
					break;
				int s1 = sextet1(buffer, bufferLen);
				int s2 = sextet2(buffer, bufferLen);
				int s3 = sextet3(buffer, bufferLen);
				int s4 = sextet4(buffer, bufferLen);
				switch (linePos) {
				case 61:
					out.write(ALPHABET[s1]);
					out.write(ALPHABET[s2]);
					out.write(ALPHABET[s3]);
					out.write(lineEnding);
					out.write(ALPHABET[s4]);
					linePos = 1;
					break;

				case 62:
					out.write(ALPHABET[s1]);
					out.write(ALPHABET[s2]);
					out.write(lineEnding);
					out.write(ALPHABET[s3]);
					out.write(ALPHABET[s4]);
					linePos = 2;
					break;

				case 63:
					out.write(ALPHABET[s1]);
					out.write(lineEnding);
					out.write(ALPHABET[s2]);
					out.write(ALPHABET[s3]);
					out.write(ALPHABET[s4]);
					linePos = 3;
					break;

				case 64:
					out.write(lineEnding);
					out.write(ALPHABET[s1]);
					out.write(ALPHABET[s2]);
					out.write(ALPHABET[s3]);
					out.write(ALPHABET[s4]);
					linePos = 4;
					break;

				default:
					out.write(ALPHABET[s1]);
					out.write(ALPHABET[s2]);
					out.write(ALPHABET[s3]);
					out.write(ALPHABET[s4]);
					linePos += 4;
					break;
				}
				bufferLen += 3;
			} while (true);
			// los bytes sobrantes pasan al inicio del buffer
			for (int n = 0; n < 3; n++)
				buffer[n] = n >= limit - bufferLen ? 0 : buffer[bufferLen + n];

			bufferLen = limit - bufferLen;
		}
	}

	/**
	 * The four sextet methods split 24 bits into 6-bit alphabet indexes. For example, bytes
	 * 0xFF,0x00,0x00 give 63,48,0,0.
	 */
	private static final int sextet4(byte b[], int off) {
		return b[off + 2] & 0x3f;
	}

	private final int sextet3(byte b[], int off) {
		return (b[off + 1] & 0xf) << 2 | (b[off + 2] & 0xc0) >>> 6;
	}

	private final int sextet2(byte b[], int off) {
		return (b[off] & 3) << 4 | (b[off + 1] & 0xf0) >>> 4;
	}

	private final int sextet1(byte b[], int off) {
		return (b[off] & 0xfc) >> 2;
	}

	public synchronized void flush() throws IOException {
		// A full line gets its break before the final padded group.
		if (bufferLen > 0 && linePos == 64)
			out.write(lineEnding);
		switch (bufferLen) {
		// One leftover byte yields two characters plus "==". Two leftover bytes yield three
		// characters plus "=".
		case 1:
			out.write(ALPHABET[sextet1(buffer, 0)]);
			out.write(ALPHABET[sextet2(buffer, 0)]);
			out.write('=');
			out.write('=');
			break;

		case 2:
			out.write(ALPHABET[sextet1(buffer, 0)]);
			out.write(ALPHABET[sextet2(buffer, 0)]);
			out.write(ALPHABET[sextet3(buffer, 0)]);
			out.write('=');
			break;

		default:
			break;
		}
		bufferLen = 0;
		out.flush();
	}

	public MyBase64OutputStream(OutputStream outputstream) {
		super(outputstream);
		singleByte = new byte[1];
		buffer = new byte[BUFFER_SIZE];
		limit = -1;
		bufferLen = 0;
		linePos = 0;
	}

	public void setWithCRLF() {
		lineEnding = CRLF;
	}

	public void setWithoutCRLF() {
		// With an empty ending, the output is a single unbroken line.
		lineEnding = NO_LINE_BREAK;
	}
	
	public void setFindeLinea(byte []aFinLinea) {
		lineEnding = aFinLinea;
	}

	static {
		NO_LINE_BREAK = new byte[0];
		CRLF = (new byte[] {13, 10});
	}
}
