/*
 * Reads a URL-encoded OSLC query from a stream, decodes it and hands the decoded text to the
 * inherited character stream for the parser. The constructor drains and closes the input, decodes
 * it with the string helper and wraps the result in a new byte stream; both byte-to-text steps use
 * the platform default charset.
 */
package com.ibm.rdm.rql.parser.oslc;

import com.ibm.rdm.rql.parser.SimpleCharStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

public class UrlEncodedCharStream extends SimpleCharStream implements CharStream {

	public UrlEncodedCharStream(InputStream is) {
		super(reencode(is));
	}

	private static InputStream reencode(InputStream is) {
		try {
			String s = new String(toBytes(is));
			s = reencode(s);
			return new ByteArrayInputStream(s.getBytes());
		} catch (Exception e) {
			// Read errors and malformed percent escapes surface as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
	
	// Splits the query on '&' and '?', URL-decodes each part and joins them again with '&'.
	private static String reencode(String urlParams) throws Exception {
		// Splitting happens before decoding, so an encoded "%26" stays in its part. Trailing empty
		// parts are dropped but a leading one is kept: "?a=1&b=%3D" gives "", "a=1", "b=%3D",
		// joined as "&a=1&b==".
		String[] parts = urlParams.split("[&?]");
		StringBuilder sb = new StringBuilder();
		for(int i=0; i< parts.length; i++){
			String decoded = URLDecoder.decode(parts[i], "UTF8");
			sb.append(decoded);
			if(i!=parts.length-1) {
				sb.append("&");
			}
		}
		return sb.toString();
	}

	private static byte[] toBytes(InputStream stream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		copyStreams(stream, outputStream);
		return outputStream.toByteArray();
	}
	
	/**
	 * Copies in 10240-byte chunks until read returns -1, then closes only the input.
	 */
	private static void copyStreams(InputStream input, OutputStream output) throws IOException {
		try {
			byte[] next= new byte[10240];
			int read;
			while ((read= input.read(next)) != -1) {
				output.write(next, 0, read);
			}
		}
		finally {
			try {
				input.close();
			}
			catch (IOException e) {
				// ignore
			}
		}
	}
}
