package com.ibm.rdm.rql.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Character stream over a query read from an InputStream with the platform default charset, the
 * charset callers use to turn the query text into bytes. The whole input is read on first use and
 * the stream is closed; each character keeps its line and column (both from 1) for messages.
 */
public class SimpleCharStream {

	private final Reader reader;
	private String text;
	private int[] lines;
	private int[] columns;
	private int pos;
	private int tokenBegin;

	public SimpleCharStream(InputStream stream) {
		this.reader = new InputStreamReader(stream);
	}

	/**
	 * Reads the whole input once; later calls return at once. The reader is closed even when a
	 * read fails.
	 */
	private void fill() throws IOException {
		if (text != null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		char[] chunk = new char[4096];
		try {
			int n;
			while ((n = reader.read(chunk)) != -1) {
				sb.append(chunk, 0, n);
			}
		} finally {
			reader.close();
		}
		text = sb.toString();
		// One entry more than the text, for the position just past its end.
		lines = new int[text.length() + 1];
		columns = new int[text.length() + 1];
		int line = 1;
		int column = 1;
		for (int i = 0; i <= text.length(); i++) {
			lines[i] = line;
			columns[i] = column;
			if (i < text.length() && text.charAt(i) == '\n') {
				line++;
				column = 1;
			} else {
				column++;
			}
		}
	}

	public char BeginToken() throws IOException {
		fill();
		tokenBegin = pos;
		return readChar();
	}

	public char readChar() throws IOException {
		fill();
		if (pos >= text.length()) {
			throw new IOException("End of input"); //$NON-NLS-1$
		}
		return text.charAt(pos++);
	}

	public void backup(int amount) {
		pos -= amount;
	}

	public String GetImage() {
		return text.substring(tokenBegin, pos);
	}

	public int getBeginLine() {
		return text == null ? 1 : lines[tokenBegin];
	}

	public int getBeginColumn() {
		return text == null ? 1 : columns[tokenBegin];
	}
}
