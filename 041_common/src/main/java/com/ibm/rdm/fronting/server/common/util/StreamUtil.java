/*
 * Copies bytes and characters between streams, readers and writers, collects whole streams into
 * byte arrays or UTF-8 strings, and drains streams. The copy and read methods close their input
 * when done, even after a failure, but leave the output open for the caller. copy holds a whole
 * stream in memory and returns an in-memory stream that drops its buffer once its end is read.
 */
package com.ibm.rdm.fronting.server.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.NullOutputStream;

public class StreamUtil {

    /**
     * read() always returns -1, so anything reading from it sees end of stream.
     */
    private static class ClosedStream extends InputStream {
        @Override public int read() throws IOException {return -1;}
    }
    private static ClosedStream closed = new ClosedStream();
    /**
     * Closes the wrapped stream as soon as any read returns -1, then swaps in the empty stream, so
     * later reads still return -1 and the original buffer can be released.
     */
    private static class AutoCloseStream extends FilterInputStream {
        public AutoCloseStream(InputStream wrapped) {
            super(wrapped);
        }
        
        @Override
        public void close() throws IOException {
            super.close();
            in = closed;
        }
        public int read() throws IOException {
            int i = super.read();
            if (i == -1) close();
            return i;
        }
        public int read(byte[] b) throws IOException {
            int i = super.read(b);
            if (i == -1) close();
            return i;
        }
        public int read(byte[] b, int off, int len) throws IOException {
            int i = super.read(b, off, len);
            if (i == -1) close();
            return i;
        }
    }
    
    /**
     * Size of buffer used when reading/writing streams.
     */
    private static int bufferSize = Integer.parseInt(System.getProperty("rrc.buffer.size", "8192"));
    
    /**
     * Produce a byte array from a stream
     * 
     * @param stream
     *            The stream to convert to bytes
     * @return A byte array containing the content of the stream
     */
    public static byte[] toBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copyStreams(stream, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Write input stream to output stream
     * 
     * @param input
     *            Stream to read from
     * @param output
     *            Stream to write to
     */
    public static void copyStreams(final InputStream input, final OutputStream output) throws IOException {
        // Both arguments are checked before anything is read, so a null output leaves the input
        // open.
        if (output == null)
            throw new IllegalArgumentException("Output stream may not be null");
        if (input == null)
            throw new IllegalArgumentException("Input stream may not be null");

        try {
            byte[] next = new byte[bufferSize];
            int read;
            while ((read = input.read(next)) != -1)
                output.write(next, 0, read);
        } finally {
            // Only the input is closed; an error from close is swallowed so it cannot replace an
            // exception from the copy itself.
            try {
                input.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
    
    /**
     * Writes <code>Reader</code> to <code>Writer</code>.
     */
    public static void copyReader(Reader r, Writer w, int charLimit, String prefix) throws IOException {
    	// A null prefix falls back to the raw character copy below, which keeps the input's own
    	// line endings.
    	if (prefix == null) {
    		copyReader(r, w, charLimit);
    		return;
    	}
        try {
			String read;
			BufferedReader b = new BufferedReader(r, bufferSize / 2);
			PrintWriter p = new PrintWriter(w);
			int totalRead = 0;
			boolean unlimited = charLimit < 0;
			// A negative charLimit means no limit; the count covers line text only, not prefixes
			// or line breaks. For example, limit 10 with lines of 6 and 8 characters prints the 6,
			// then the first 4 of the 8 followed by "[...]" with no line break.
			while (((read = b.readLine()) != null) && (unlimited || totalRead < charLimit)) {
				if (unlimited) {
					p.print(prefix);
					p.println(read);
				} else {
					int max = charLimit - totalRead;
					if (max < read.length()) {
						read = read.substring(0, max) + "[...]";
						p.print(prefix);
						p.print(read);
					} else {
						p.print(prefix);
						p.println(read);
					}
				}
				// After a cut line the count includes the five marker characters, so it is past
				// the limit and the loop stops.
				totalRead += read.length();
			}
        		
        } finally {
			try {
				r.close();
			} catch (IOException e) {
				
			}
        }
    }

    public static void copyReader(Reader r, Writer w, int charLimit) throws IOException {
    	try {
			char[] next = new char[bufferSize / 2];
			int read;
			int readLimit = 0;
			int totalRead = 0;
			boolean unlimited = charLimit < 0;
			// Each read asks for no more than what remains of the limit, so at most charLimit
			// characters are written.
			readLimit = unlimited ? next.length : Math.min(charLimit, next.length);
			while ((read = r.read(next, 0, readLimit)) != -1) {
				w.write(next, 0, read);
				totalRead += read;
				if (!unlimited && totalRead == charLimit) {
					break;
				}
				readLimit = unlimited ? next.length : Math.min(charLimit - totalRead, next.length);
			}
    	} finally {
    		try {
    			r.close();
    		} catch (IOException e) {
    		}
    	}
    }

    /**
     * Discards stream, ensures all bytes read and stream closed.
     */
    public static void flushStream(InputStream stream) throws IOException {
        if (stream == null) 
            return;
        // Every byte is read into a sink that discards it, and copyStreams then closes the stream.
        copyStreams(stream, new NullOutputStream());
    }
    
    public static String readStream(InputStream stream) throws IOException {
    	return inputStreamToString(stream);
    }
    
    /**
     * Unlike copyReader, an error from close is not swallowed here.
     */
    public static String readReader(Reader reader) throws Exception {
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			int n; 
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} finally {
			reader.close();
		}
		return writer.toString();
    }
    
    public static InputStream copy(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyStreams(input, output);
        // The input is fully read and closed before the method returns, so the result does not
        // depend on it.
        return new AutoCloseStream(new ByteArrayInputStream(output.toByteArray()));
    }
    
    public static String inputStreamToString(InputStream in) throws IOException
    {
       // Bytes are decoded as UTF-8 regardless of the platform charset, and malformed sequences
       // become replacement characters.
       return new String(toBytes(in), "UTF-8");
    }

}
