/*
 * Stand-in for the JSON library of the web-application framework (com.ibm.team.json): reads JSON
 * text (RFC 8259) into JSONObject / JSONArray / String / Boolean / Long / Double / null.
 */
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;

class JSONParser {

	private final Reader reader;
	private int current = -2; // -2: nothing read yet, -1: end of input
	private int offset = -1;

	JSONParser(Reader reader) {
		if (reader == null) {
			throw new NullPointerException("reader");
		}
		this.reader = reader;
	}

	/** Reads one value and requires that only white space follows it. */
	Object parseDocument() throws IOException {
		next();
		Object value = parseValue();
		skipWhitespace();
		if (current != -1) {
			throw error("unexpected text after the JSON value");
		}
		return value;
	}

	private void next() throws IOException {
		current = reader.read();
		offset++;
	}

	private void skipWhitespace() throws IOException {
		while (current == ' ' || current == '\t' || current == '\n' || current == '\r') {
			next();
		}
	}

	private DeserializationException error(String message) {
		return new DeserializationException(message + " at offset " + offset);
	}

	private Object parseValue() throws IOException {
		skipWhitespace();
		switch (current) {
		case '{':
			return parseObject();
		case '[':
			return parseArray();
		case '"':
			return parseString();
		case 't':
			expectWord("true");
			return Boolean.TRUE;
		case 'f':
			expectWord("false");
			return Boolean.FALSE;
		case 'n':
			expectWord("null");
			return null;
		case -1:
			throw error("unexpected end of JSON text");
		default:
			if (current == '-' || (current >= '0' && current <= '9')) {
				return parseNumber();
			}
			throw error("unexpected character '" + (char) current + "'");
		}
	}

	private void expectWord(String word) throws IOException {
		for (int i = 0; i < word.length(); i++) {
			if (current != word.charAt(i)) {
				throw error("expected '" + word + "'");
			}
			next();
		}
	}

	private JSONObject parseObject() throws IOException {
		JSONObject object = new JSONObject();
		next(); // '{'
		skipWhitespace();
		if (current == '}') {
			next();
			return object;
		}
		while (true) {
			skipWhitespace();
			if (current != '"') {
				throw error("expected a member name");
			}
			String name = parseString();
			skipWhitespace();
			if (current != ':') {
				throw error("expected ':'");
			}
			next();
			object.put(name, parseValue());
			skipWhitespace();
			if (current == ',') {
				next();
			} else if (current == '}') {
				next();
				return object;
			} else {
				throw error("expected ',' or '}'");
			}
		}
	}

	private JSONArray parseArray() throws IOException {
		JSONArray array = new JSONArray();
		next(); // '['
		skipWhitespace();
		if (current == ']') {
			next();
			return array;
		}
		while (true) {
			array.add(parseValue());
			skipWhitespace();
			if (current == ',') {
				next();
			} else if (current == ']') {
				next();
				return array;
			} else {
				throw error("expected ',' or ']'");
			}
		}
	}

	private String parseString() throws IOException {
		StringBuilder sb = new StringBuilder();
		next(); // opening quote
		while (current != '"') {
			if (current == -1) {
				throw error("unterminated string");
			}
			if (current == '\\') {
				next();
				switch (current) {
				case '"': sb.append('"'); break;
				case '\\': sb.append('\\'); break;
				case '/': sb.append('/'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					int code = 0;
					for (int i = 0; i < 4; i++) {
						next();
						int digit = Character.digit(current, 16);
						if (current == -1 || digit < 0) {
							throw error("bad \\u escape");
						}
						code = code * 16 + digit;
					}
					sb.append((char) code);
					break;
				default:
					throw error("bad escape");
				}
			} else if (current < 0x20) {
				throw error("control character in string");
			} else {
				sb.append((char) current);
			}
			next();
		}
		next(); // closing quote
		return sb.toString();
	}

	private Number parseNumber() throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean decimal = false;
		while (current == '-' || current == '+' || current == '.' || current == 'e' || current == 'E'
				|| (current >= '0' && current <= '9')) {
			if (current == '.' || current == 'e' || current == 'E') {
				decimal = true;
			}
			sb.append((char) current);
			next();
		}
		String text = sb.toString();
		if (!text.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
			throw error("bad number '" + text + "'");
		}
		if (!decimal) {
			try {
				return Long.valueOf(text);
			} catch (NumberFormatException tooLong) {
				// falls through to a double
			}
		}
		return Double.valueOf(text);
	}
}
