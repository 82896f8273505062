/*
 * Reduces every process and validate overload to the subclass's filter, which writes the processed
 * form of a Reader to a Writer and returns whether anything was removed. Stream forms wrap the
 * caller's streams in a reader and writer built with the given encoding, then flush what they
 * create without closing anything. Validate forms filter into a StringWriter and keep that text
 * only when something was removed.
 */
package com.ibm.trl.acf.impl;

import com.ibm.trl.acf.api.ActiveContentDetectedException;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Base of the processors that filter a whole document in one pass: every process and validate
 * form comes down to {@link #filter(Reader, Writer)}.
 */
public abstract class AbstractActiveContentProcessor implements ActiveContentProcessor {

	/**
	 * Passed on by the overloads without an encoding; the Reader-based forms never use it to
	 * decode.
	 */
	private static final String DEFAULT_ENCODING = "utf-8"; //$NON-NLS-1$

	/**
	 * Writes the processed content of in to out.
	 * @return true if a portion of the content was filtered
	 */
	protected abstract boolean filter(Reader in, Writer out) throws ActiveContentProcessorException, IOException;

	public final boolean process(Reader in, Writer out) throws ActiveContentProcessorException, IOException {
		return process(in, out, DEFAULT_ENCODING);
	}

	public final boolean process(Reader in, Writer out, String encoding) throws ActiveContentProcessorException,
			IOException {
		// Flushing pushes any buffered output through to the caller's writer before returning; the
		// writer is left open.
		boolean filtered = filter(in, out);
		out.flush();
		return filtered;
	}

	public final boolean process(InputStream in, OutputStream out, String encoding)
			throws ActiveContentProcessorException, IOException {
		// OutputStreamWriter buffers encoded bytes, so the flush below is needed for the output to
		// reach the caller's stream.
		Writer writer = new OutputStreamWriter(out, encoding);
		boolean filtered = process(new InputStreamReader(in, encoding), writer, encoding);
		writer.flush();
		return filtered;
	}

	public final boolean process(InputStream in, Writer out, String encoding) throws ActiveContentProcessorException,
			IOException {
		return process(new InputStreamReader(in, encoding), out, encoding);
	}

	public String process(String content, String encoding) throws ActiveContentProcessorException, IOException {
		StringWriter out = new StringWriter();
		// Unlike the Reader forms, this drops filter's result and returns the text whether or not
		// anything was removed.
		filter(new StringReader(content), out);
		return out.toString();
	}

	public final void validate(Reader in, Writer out) throws ActiveContentProcessorException,
			ActiveContentDetectedException, IOException {
		validate(in, out, DEFAULT_ENCODING);
	}

	public final void validate(Reader in, Writer out, String encoding) throws ActiveContentProcessorException,
			ActiveContentDetectedException, IOException {
		// The whole input is read first because it is checked and then, if harmless, written out
		// unchanged, and a Reader can be read only once.
		String content = read(in);
		// This goes through the overridable String form, so a subclass override changes this check
		// too.
		if (validate(content, encoding) != null) {
			throw new ActiveContentDetectedException("The content holds active content"); //$NON-NLS-1$
		}
		out.write(content);
		out.flush();
	}

	public final String validate(Reader in) throws ActiveContentProcessorException, IOException {
		return validate(in, DEFAULT_ENCODING);
	}

	public final String validate(Reader in, String encoding) throws ActiveContentProcessorException, IOException {
		StringWriter out = new StringWriter();
		// If filter removes a script and returns true, the filtered text comes back; for harmless
		// content it returns null.
		return filter(in, out) ? out.toString() : null;
	}

	public final void validate(InputStream in, OutputStream out, String encoding)
			throws ActiveContentProcessorException, ActiveContentDetectedException, IOException {
		Writer writer = new OutputStreamWriter(out, encoding);
		validate(new InputStreamReader(in, encoding), writer, encoding);
		writer.flush();
	}

	public final String validate(InputStream in, String encoding) throws ActiveContentProcessorException,
			IOException {
		return validate(new InputStreamReader(in, encoding), encoding);
	}

	public String validate(String content, String encoding) throws ActiveContentProcessorException, IOException {
		return validate(new StringReader(content), encoding);
	}

	/**
	 * Reads 8192-character chunks until read returns -1; empty input yields an empty string, and
	 * the reader is not closed.
	 */
	protected static String read(Reader in) throws IOException {
		StringBuilder content = new StringBuilder();
		char[] buffer = new char[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			content.append(buffer, 0, n);
		}
		return content.toString();
	}
}
