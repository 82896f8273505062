/*
 * Scans the JSON text one character at a time and copies everything outside double quotes straight
 * to the writer. Each quoted string is decoded into its value, passed to the HTML processor, and
 * written back either as its original characters or, when a cleaned value comes back, re-escaped
 * between quotes. The result tells whether any string was replaced.
 */
package com.ibm.trl.acf.impl.json;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.impl.AbstractActiveContentProcessor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * The JSON processor: the value of every JSON string goes through the HTML processor. A string
 * with nothing to filter keeps its original form; everything outside strings is copied.
 */
public class JSONActiveContentProcessor extends AbstractActiveContentProcessor {

	private static final String ENCODING = "UTF-8"; //$NON-NLS-1$

	/**
	 * The shared HTML processor; each decoded string value is validated through it as UTF-8.
	 */
	private final ActiveContentProcessor htmlProcessor;

	public JSONActiveContentProcessor(ActiveContentProcessor htmlProcessor) {
		this.htmlProcessor = htmlProcessor;
	}

	protected boolean filter(Reader in, Writer out) throws ActiveContentProcessorException, IOException {
		String json = read(in);
		boolean filtered = false;
		int i = 0;
		while (i < json.length()) {
			char c = json.charAt(i);
			if (c != '"') {
				out.write(c);
				i++;
				continue;
			}
			// end starts just past the opening quote. An escaped quote never stops the scan,
			// because the escape branch steps over both characters: "a\"b" decodes to a"b.
			int end = i + 1;
			StringBuilder value = new StringBuilder();
			while (end < json.length() && json.charAt(end) != '"') {
				char d = json.charAt(end);
				if (d == '\\' && end + 1 < json.length()) {
					char e = json.charAt(end + 1);
					if (e == 'u' && end + 5 < json.length()) {
						value.append((char) Integer.parseInt(json.substring(end + 2, end + 6), 16));
						end += 6;
					} else {
						value.append(unescape(e));
						end += 2;
					}
					continue;
				}
				value.append(d);
				end++;
			}
			String safe = htmlProcessor.validate(value.toString(), ENCODING);
			// Null means there was nothing to filter, so the original slice from the opening quote
			// through the closing one is written. Math.min keeps an unterminated string at the end
			// of the input within bounds.
			if (safe == null) {
				out.write(json, i, Math.min(end + 1, json.length()) - i);
			} else {
				out.write('"');
				out.write(escape(safe));
				out.write('"');
				filtered = true;
			}
			i = end + 1;
		}
		return filtered;
	}

	private static char unescape(char c) {
		switch (c) {
		case 'n':
			return '\n';
		case 'r':
			return '\r';
		case 't':
			return '\t';
		case 'b':
			return '\b';
		case 'f':
			return '\f';
		default:
			return c;
		}
	}

	private static String escape(String value) {
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < ' ') {
				out.append(String.format("\\u%04x", Integer.valueOf(c))); //$NON-NLS-1$
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
