/*
 * Stand-in for com.ibm.juno.core.urlencoding.UonParser of a REST/serialization framework
 * which can't be had: reads URL-Encoding Object Notation: objects (k=v,...), arrays @(...),
 * 'quoted' strings with ~ escapes, null/true/false/numbers, plain strings; the older $o(...),
 * $a(...), $b(...), $n(...), $s(...) forms are read too.
 */
package com.ibm.juno.core.urlencoding;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import com.ibm.juno.core.ObjectList;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.parser.ReaderParser;
import com.ibm.juno.core.utils.IOUtils;

public class UonParser extends ReaderParser {

	public static final UonParser DEFAULT = (UonParser) new UonParser().lock();

	@Override
	public String[] getMediaTypes() {
		return new String[] { "text/uon" };
	}

	@Override
	protected Object parseTree(Reader in, Map<String,Object> callProperties) throws IOException, ParseException {
		return parseUon(IOUtils.read(in));
	}

	/** Reads one UON value. */
	static Object parseUon(String s) throws ParseException {
		if (s == null)
			return null;
		Cursor c = new Cursor(s);
		Object v = c.readValue(false);
		if (!c.atEnd())
			throw new ParseException("Unexpected text after the value at position {0} in ''{1}''", c.pos, s);
		return v;
	}

	/** The number the text stands for (Integer, Long or Double), or null. */
	static Number number(String w) {
		if (w.isEmpty())
			return null;
		try {
			if (w.matches("-?\\d{1,9}"))
				return Integer.valueOf(w);
			if (w.matches("-?\\d{1,18}"))
				return Long.valueOf(w);
			if (w.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"))
				return Double.valueOf(w);
		} catch (NumberFormatException e) {
			return null;
		}
		return null;
	}

	private static final class Cursor {
		final String s;
		int pos;

		Cursor(String s) {
			this.s = s;
		}

		boolean atEnd() {
			return pos >= s.length();
		}

		Object readValue(boolean nested) throws ParseException {
			if (atEnd())
				return nested ? "" : null;
			if (s.startsWith("$o(", pos)) {
				pos += 2;
				return readObject();
			}
			if (s.startsWith("$a(", pos)) {
				pos += 3;
				return readArrayBody();
			}
			if (s.startsWith("@(", pos)) {
				pos += 2;
				return readArrayBody();
			}
			if (s.startsWith("$b(", pos) || s.startsWith("$n(", pos) || s.startsWith("$s(", pos)) {
				char kind = s.charAt(pos + 1);
				pos += 3;
				String w = readWord(true);
				if (atEnd() || s.charAt(pos) != ')')
					throw new ParseException("Unterminated ${0}(...) at position {1}", kind, pos);
				pos++;
				if (kind == 's')
					return w;
				if (kind == 'b')
					return Boolean.valueOf(w);
				Number n = number(w);
				if (n == null)
					throw new ParseException("Not a number: ''{0}''", w);
				return n;
			}
			char c = s.charAt(pos);
			if (c == '(')
				return readObject();
			if (c == '\'')
				return readQuoted();
			String w = readWord(nested);
			if (w.equals("null") || w.equals("\u0000"))
				return null;
			if (w.equals("true") || w.equals("false"))
				return Boolean.valueOf(w);
			Number n = number(w);
			return n != null ? n : w;
		}

		private ObjectMap readObject() throws ParseException {
			ObjectMap m = new ObjectMap();
			pos++;
			if (!atEnd() && s.charAt(pos) == ')') {
				pos++;
				return m;
			}
			while (true) {
				Object k = atEnd() ? null : s.charAt(pos) == '\'' ? readQuoted() : readKey();
				if (k == null)
					throw new ParseException("Unterminated object in ''{0}''", s);
				if (atEnd() || s.charAt(pos) != '=')
					throw new ParseException("Expected ''='' at position {0} in ''{1}''", pos, s);
				pos++;
				m.put(k.toString(), readValue(true));
				if (atEnd())
					throw new ParseException("Unterminated object in ''{0}''", s);
				char c = s.charAt(pos++);
				if (c == ')')
					return m;
				if (c != ',')
					throw new ParseException("Expected '','' or '')'' at position {0} in ''{1}''", pos - 1, s);
			}
		}

		private ObjectList readArrayBody() throws ParseException {
			ObjectList l = new ObjectList();
			if (!atEnd() && s.charAt(pos) == ')') {
				pos++;
				return l;
			}
			while (true) {
				l.add(readValue(true));
				if (atEnd())
					throw new ParseException("Unterminated array in ''{0}''", s);
				char c = s.charAt(pos++);
				if (c == ')')
					return l;
				if (c != ',')
					throw new ParseException("Expected '','' or '')'' at position {0} in ''{1}''", pos - 1, s);
			}
		}

		private String readQuoted() throws ParseException {
			pos++;
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (atEnd())
					throw new ParseException("Unterminated quoted string in ''{0}''", s);
				char c = s.charAt(pos++);
				if (c == '~' && !atEnd()) {
					sb.append(s.charAt(pos++));
				} else if (c == '\'') {
					return sb.toString();
				} else {
					sb.append(c);
				}
			}
		}

		private String readKey() {
			int start = pos;
			while (pos < s.length() && s.charAt(pos) != '=' && s.charAt(pos) != ',' && s.charAt(pos) != ')')
				pos++;
			return s.substring(start, pos);
		}

		// At the top level a plain string runs to the end; inside ( ) it stops at , and ).
		private String readWord(boolean nested) {
			int start = pos;
			StringBuilder sb = new StringBuilder();
			while (pos < s.length()) {
				char c = s.charAt(pos);
				if (nested && (c == ',' || c == ')'))
					break;
				if (c == '~' && pos + 1 < s.length()) {
					sb.append(s.charAt(pos + 1));
					pos += 2;
					continue;
				}
				sb.append(c);
				pos++;
			}
			return start == pos ? "" : sb.toString();
		}
	}
}
