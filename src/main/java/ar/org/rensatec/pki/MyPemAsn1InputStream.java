package ar.org.rensatec.pki;

import iaik.utils.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyPemAsn1InputStream extends  Base64InputStream {
	private static final Log log = LogFactory.getLog( MyPemAsn1InputStream.class );
	private StringBuffer sb = null;
	private String	szPEMHeader = null;
	private boolean bSkipTilPEMHeaders = false;

	/**
	* Construct a new BASE64InputStream with the specified parameter.
	*/
	public MyPemAsn1InputStream( InputStream inputStream)  throws IOException
	{
		// skipTilPEMHeaders relies on mark/reset, which BufferedInputStream supports; a stream
		// that is already buffered is used as is.
		super ((inputStream instanceof BufferedInputStream) ? inputStream :  
				new BufferedInputStream(inputStream,100) ,
				true);
		decoding[45] = -3; // skip all '-' chars

		sb = new StringBuffer();
	}

	// Aqui el comportamiento debe ser normal:
	// recibe el header (-----BEGIN PKCS ...). En 
	// s se lleva el header. Posiciona el stream al principio de la data
	// base64 (asumiendo que el header no viene desfasado por caracteres especiales)
	protected void notify(byte[] data) throws IOException
	{
		int i;	
		String s;

		// limpia sb y forma un string con data
		sb.setLength(0);
		sb.append(new String(data));
		// saca saltos de linea
		while( (sb.length() > 0) && 
			   ( (sb.charAt(0) == '\n') || (sb.charAt(0) == '\r') ) 
			 ) {
			sb.deleteCharAt(0);					
		}			

		// Reads the rest of the line one byte at a time; the CR or LF that stops the loop is
		// appended as well.
		do {
			i = in.read();
			sb.append((char) i);
		} while( ( i != 0x0A ) && ( i != 0x0D ) 
		   		&&
				 ( i != -1 )
		   		
			   );
		// Uppercased, so the BEGIN/END match ignores case and the stored header is uppercase.
		s = sb.toString().toUpperCase();
		log.debug("notify: s = " + s);
		if( s.startsWith("-----BEGIN")  ) {
			szPEMHeader = s;
		} else {
			if( s.startsWith("-----END")  ) {
				szPEMHeader = null;
			} else {
				log.debug("Algo pas\u00f3, seguramente se desfaz\u00f3 la lectura del bloque");
			}

			// Si se pidio saltar hasta el siguiente header no llego a hacerlo
			// por lo que lo hago aqui:
			if( bSkipTilPEMHeaders ) {
				skipTilPEMHeaders();
			}
		}
		log.debug("notify: szPEMHeader = " + szPEMHeader);
	}  // notify

	public String getPEMHeader() {
		return szPEMHeader;
	}

	/**
	 * Salta hasta que se encuentra el sgte PEM Header 
	 */
	public void skipTilPEMHeaders() throws IOException {
		int c = 0;
		int i = 0;

		log.debug("skipTilPEMHeaders");
		// The flag is never cleared, so once this runs, every later notify on a non-BEGIN line
		// skips again.
		bSkipTilPEMHeaders = true;
		do {
			in.mark(1);
			i++;
			// Stops at the real end of the stream too; reset then returns to the last mark.
		} while( ((c = in.read()) != '-') && (c != -1) );
		// Vuelve a la ultima marca para no consumir el '-' encontrado
		in.reset();
		log.debug("skipTilPEMHeaders, avanzo: " + i);
	}  // skipTilPEMHeaders
}  // class MyPemAsn1InputStream
