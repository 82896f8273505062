/*
 * Adapts a Reader into an InputStream by encoding characters through an OutputStreamWriter into an
 * in-memory byte buffer and then handing out bytes from that buffer. The encoder reports malformed
 * or unmappable characters as IOExceptions instead of substituting them, and read(byte[],int,int)
 * then locates the failing character and exposes its 1-based position through getErrorPosition.
 * Together, buffer and posn hold the encoded bytes not yet returned; writer becomes null once the
 * reader is exhausted, and in becomes null after close.
 */
package com.ibm.teamz.fileagent.internal.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

public class ReaderToInputStreamEE extends InputStream {

	private static final String STREAM_IS_CLOSED = "InputStreamReader is closed";//$NON-NLS-1$

	private Reader in;
	private String encoding;

	private UnsynchronizedByteArrayOutputStreamEE buffer;
	private OutputStreamWriter writer;
	/**
	 * Index of the next unread byte in buffer; once every byte is handed out the buffer is reset
	 * and posn returns to 0.
	 */
	private int posn;
	/**
	 * 1-based index within the last chunk of the first character that could not be encoded, or 0
	 * when the last bulk read had no encoding failure.
	 */
	private int errorPosition;
	/**
	 * Chunk of characters taken from the reader per refill.
	 */
	private char[] buf;

	public ReaderToInputStreamEE(Reader reader, String encoding) {
		in = reader;
		this.encoding = encoding;
		buffer = new UnsynchronizedByteArrayOutputStreamEE();
		writer = new OutputStreamWriter(buffer,
				Charset.forName(encoding).newEncoder().onMalformedInput(
						CodingErrorAction.REPORT).onUnmappableCharacter(
						CodingErrorAction.REPORT));
		buf = new char[8192];
	}

	public ReaderToInputStreamEE(InputStreamReader inputStreamReader) {
		in = inputStreamReader;
		encoding = inputStreamReader.getEncoding();
		buffer = new UnsynchronizedByteArrayOutputStreamEE();
		writer = new OutputStreamWriter(buffer,
				Charset.forName(inputStreamReader.getEncoding()).newEncoder()
						.onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT));
		// Takes the charset from the reader's own encoding and reads in 80-character chunks
		// instead of 8192.
		buf = new char[80];
	}

	@Override
	public int read() throws IOException {
		if (in == null) {
			throw new IOException(STREAM_IS_CLOSED);
		}

		int size;
		// Feeds one character at a time until the encoder yields bytes; at end of the reader,
		// closing the writer flushes what remains, and the null writer marks end of stream.
		while ((size = buffer.size()) == 0) {
			if (writer == null) {
				return -1;
			}
			// Read next character from InputStreamReader
			final int read = in.read();
			if (read == -1) {
				writer.close();
				writer = null;
			} else {
				writer.write(read);
				writer.flush();
			}
		}
		// byte[] is used directly instead using buffer.read
		final byte[] bytes = buffer.getBuffer();
		final byte result = bytes[posn];
		posn++;
		if (posn == size) {
			buffer.reset();
			posn = 0;
		}
		// Masking to 0-255 keeps a byte such as 0xFF, which is -1 when signed, from being taken as
		// end of stream.
		return result & 0xff;
	}

	/**
	 * Read data into a given byte array.
	 *
	 * <p>
	 * The java.io.Reader api is more complex because a character might take more
	 * than one byte. If there's not enough room in the target buffer, characters
	 * have to be kept for the next read.
	 * </p>
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// Cleared on each call so getErrorPosition reflects only this call.
		errorPosition = 0;
		if (b == null) {
			throw new NullPointerException();
		}
		if (off < 0 || off > b.length || len < 0 || (off + len) > b.length
				|| (off + len) < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}

		if (in == null) {
			throw new IOException(STREAM_IS_CLOSED);
		}

		int size;
		while ((size = buffer.size()) == 0) {
			if (writer == null) {
				// end of character stream reached
				return -1;
			}
			// read remaining data
			int read = 0;

			read = in.read(buf);

			if (read == -1) {
				writer.close();
				writer = null;
			} else {
				char[] bufDup = new char[buf.length];
				try {
					System.arraycopy(buf, 0, bufDup, 0, read);
					writer.write(buf, 0, read);
					writer.flush();
				} catch (IOException e) {

					// On an encoding failure the chunk is encoded again one character at a time
					// into a separate buffer to find the first character that fails.
					UnsynchronizedByteArrayOutputStreamEE bufferDup = new UnsynchronizedByteArrayOutputStreamEE();

					OutputStreamWriter writerDup = new OutputStreamWriter(
							bufferDup, Charset
									.forName(encoding)
									.newEncoder()
									.onMalformedInput(CodingErrorAction.REPORT)
									.onUnmappableCharacter(
											CodingErrorAction.REPORT));

					int position = 0;

					try {
						while (position < read) {
							writerDup.write(buf, position, 1);
							writerDup.flush();
							position++;
						}
					} catch (IOException e1) {
						// For a chunk abX where X cannot be encoded, position stops at 2 and
						// errorPosition becomes 3; the bytes for ab, at most len of them, go into
						// b at off before the original exception is rethrown.
						errorPosition = position + 1;
						System.arraycopy(bufferDup.getBuffer(), 0, b, off,
								Math.min(bufferDup.size(), len));
					} finally {
						if (writerDup != null) {
							try {
								writerDup.close();
							} catch (IOException e1) {
								// Ignore
							}
						}
						if (bufferDup != null) {
							try {
								bufferDup.close();
							} catch (IOException e1) {
								// Ignore
							}
						}
					}
					throw e;
				}
			}
		}
		// Returns no more than the bytes already buffered: with size 10, posn 4 and len 100, 6
		// bytes are copied and the buffer is reset.
		len = Math.min(len, size - posn);
		// byte[] is used directly instead using buffer.read
		final byte[] bytes = buffer.getBuffer();
		System.arraycopy(bytes, posn, b, off, len);
		posn += len;
		if (posn == size) {
			buffer.reset();
			posn = 0;
		}
		return len;
	}

	public int getErrorPosition() {
		return errorPosition;
	}

	@Override
	public int available() throws IOException {
		if (in == null) {
			throw new IOException(STREAM_IS_CLOSED);
		}
		// An estimate: the unread buffered bytes plus 1 when the reader is ready, since the
		// encoded size of its pending characters is not known yet.
		return buffer.size() - posn + (in.ready() ? 1 : 0);
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void close() throws IOException {
		// Clearing in makes later read, available and skip calls throw, and makes a second close
		// do nothing.
		if (in != null) {
			buffer = null;
			buf = null;
			writer = null;
			Reader reader = in;
			in = null;
			reader.close();
		}
	}

	@Override
	public long skip(long n) throws IOException {
		if (in == null) {
			throw new IOException(STREAM_IS_CLOSED);
		}
		long skipped = 0;
		if (n <= 0) {
			return 0;
		}
		while (true) {
			int size = buffer.size();
			int len = size - posn;
			if (len >= n) {
				if (len == n) {
					buffer.reset();
					posn = 0;
				} else {
					// The cast stays within int range because n is no larger than len here.
					posn = (int) (posn + n);
				}
				skipped += n;
				return skipped;
			}
			buffer.reset();
			posn = 0;
			skipped += len;
			n -= len;
			if (writer == null) {
				return skipped;
			}
			int read = in.read(buf);
			if (read == -1) {
				writer.close();
				writer = null;
			} else {
				writer.write(buf, 0, read);
				writer.flush();
			}
		}
	}

}
