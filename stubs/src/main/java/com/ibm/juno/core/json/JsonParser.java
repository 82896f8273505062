/*
 * Stand-in for com.ibm.juno.core.json.JsonParser of a REST/serialization framework
 * which can't be had: reads JSON, also in its lax form (single-quoted strings, unquoted
 * keys and words, comments).
 */
package com.ibm.juno.core.json;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Map;

import com.ibm.juno.core.ObjectList;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.parser.ReaderParser;
import com.ibm.juno.core.utils.IOUtils;

public class JsonParser extends ReaderParser {

	public static final JsonParser DEFAULT = (JsonParser) new JsonParser().lock();

	@Override
	public String[] getMediaTypes() {
		return new String[] { "application/json", "text/json", "application/json+simple", "text/json+simple" };
	}

	@Override
	protected Object parseTree(Reader in, Map<String,Object> callProperties) throws IOException, ParseException {
		String text = IOUtils.read(in);
		Cursor c = new Cursor(text);
		c.skipSpace();
		if (c.atEnd())
			return null;
		Object v = c.readValue();
		c.skipSpace();
		if (!c.atEnd())
			throw c.error("Unexpected text after the value");
		return v;
	}

	/** Reads one JSON value from text (used by the other text parsers for nested JSON). */
	public static Object parseValue(String text) throws ParseException {
		Cursor c = new Cursor(text);
		c.skipSpace();
		if (c.atEnd())
			return null;
		Object v = c.readValue();
		c.skipSpace();
		if (!c.atEnd())
			throw c.error("Unexpected text after the value");
		return v;
	}

	private static final class Cursor {
		private final String s;
		private int pos;

		Cursor(String s) {
			this.s = s;
		}

		boolean atEnd() {
			return pos >= s.length();
		}

		ParseException error(String msg) {
			return new ParseException("{0} at position {1}", msg, pos);
		}

		void skipSpace() throws ParseException {
			while (pos < s.length()) {
				char c = s.charAt(pos);
				if (Character.isWhitespace(c)) {
					pos++;
				} else if (c == '/' && pos + 1 < s.length() && s.charAt(pos + 1) == '*') {
					int end = s.indexOf("*/", pos + 2);
					if (end < 0)
						throw error("Unterminated comment");
					pos = end + 2;
				} else if (c == '/' && pos + 1 < s.length() && s.charAt(pos + 1) == '/') {
					int end = s.indexOf('\n', pos);
					pos = end < 0 ? s.length() : end + 1;
				} else {
					return;
				}
			}
		}

		Object readValue() throws ParseException {
			skipSpace();
			if (atEnd())
				throw error("Missing value");
			char c = s.charAt(pos);
			if (c == '{')
				return readObject();
			if (c == '[')
				return readArray();
			if (c == '"' || c == '\'')
				return readString();
			String word = readWord();
			if (word.isEmpty())
				throw error("Unexpected character '" + c + "'");
			if (word.equals("null"))
				return null;
			if (word.equals("true"))
				return Boolean.TRUE;
			if (word.equals("false"))
				return Boolean.FALSE;
			Number n = toNumber(word);
			return n != null ? n : word;
		}

		private ObjectMap readObject() throws ParseException {
			ObjectMap m = new ObjectMap();
			pos++;
			skipSpace();
			if (!atEnd() && s.charAt(pos) == '}') {
				pos++;
				return m;
			}
			while (true) {
				skipSpace();
				if (atEnd())
					throw error("Unterminated object");
				char c = s.charAt(pos);
				String key = (c == '"' || c == '\'') ? readString() : readWord();
				if (key.isEmpty())
					throw error("Missing key");
				skipSpace();
				if (atEnd() || s.charAt(pos) != ':')
					throw error("Expected ':'");
				pos++;
				m.put(key, readValue());
				skipSpace();
				if (atEnd())
					throw error("Unterminated object");
				c = s.charAt(pos++);
				if (c == '}')
					return m;
				if (c != ',')
					throw error("Expected ',' or '}'");
			}
		}

		private ObjectList readArray() throws ParseException {
			ObjectList l = new ObjectList();
			pos++;
			skipSpace();
			if (!atEnd() && s.charAt(pos) == ']') {
				pos++;
				return l;
			}
			while (true) {
				l.add(readValue());
				skipSpace();
				if (atEnd())
					throw error("Unterminated array");
				char c = s.charAt(pos++);
				if (c == ']')
					return l;
				if (c != ',')
					throw error("Expected ',' or ']'");
			}
		}

		private String readString() throws ParseException {
			char q = s.charAt(pos++);
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (atEnd())
					throw error("Unterminated string");
				char c = s.charAt(pos++);
				if (c == q)
					return sb.toString();
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (atEnd())
					throw error("Unterminated string");
				char e = s.charAt(pos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (pos + 4 > s.length())
						throw error("Bad unicode escape");
					try {
						sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					} catch (NumberFormatException ex) {
						throw error("Bad unicode escape");
					}
					pos += 4;
					break;
				default: sb.append(e);
				}
			}
		}

		// An unquoted token: a number, true/false/null, or (lax) a plain word.
		private String readWord() {
			int start = pos;
			while (pos < s.length()) {
				char c = s.charAt(pos);
				if (Character.isWhitespace(c) || c == ',' || c == ':' || c == '}' || c == ']' || c == '{' || c == '[')
					break;
				pos++;
			}
			return s.substring(start, pos);
		}
	}

	/** The number the word stands for (Integer, Long or Double), or null when it is no number. */
	static Number toNumber(String w) {
		char c0 = w.charAt(0);
		if (!(Character.isDigit(c0) || c0 == '-' || c0 == '+' || c0 == '.'))
			return null;
		try {
			if (w.matches("[-+]?\\d+")) {
				BigDecimal d = new BigDecimal(w.startsWith("+") ? w.substring(1) : w);
				if (d.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0 && d.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0)
					return d.intValue();
				if (d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 && d.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0)
					return d.longValue();
				return d;
			}
			if (w.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"))
				return Double.valueOf(w);
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}
}
