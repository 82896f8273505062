/*
 * Stand-in for com.ibm.juno.core.utils.IOUtils of a REST/serialization framework,
 * which can't be had: reading and piping streams.
 */
package com.ibm.juno.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class IOUtils {

	public static final Charset UTF8 = StandardCharsets.UTF_8;

	private IOUtils() {
	}

	/** Reads the whole stream as UTF-8 text and closes it; null for a null stream. */
	public static String read(InputStream in) throws IOException {
		return read(in, UTF8);
	}

	/** Reads the whole stream in the given charset and closes it; null for a null stream. */
	public static String read(InputStream in, Charset cs) throws IOException {
		if (in == null)
			return null;
		return read(new InputStreamReader(in, cs));
	}

	/** Reads the whole reader and closes it; null for a null reader. */
	public static String read(Reader in) throws IOException {
		if (in == null)
			return null;
		try {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				sb.append(buf, 0, n);
			return sb.toString();
		} finally {
			in.close();
		}
	}

	/** Copies the stream to the output and closes the input (the output stays open); returns the byte count. */
	public static long pipe(InputStream in, OutputStream out) throws IOException {
		if (in == null)
			return 0;
		try {
			long total = 0;
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				total += n;
			}
			out.flush();
			return total;
		} finally {
			in.close();
		}
	}

	/** Copies the reader to the writer and closes the reader (the writer stays open); returns the char count. */
	public static long pipe(Reader in, Writer out) throws IOException {
		if (in == null)
			return 0;
		try {
			long total = 0;
			char[] buf = new char[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				total += n;
			}
			out.flush();
			return total;
		} finally {
			in.close();
		}
	}
}
