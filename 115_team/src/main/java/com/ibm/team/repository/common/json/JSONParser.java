/*
 * Parses JSON from a Reader one character at a time with one character of look-ahead: peek fills
 * next from the reader only when it holds -2, and read consumes it and counts newlines for error
 * messages. parseDocument calls the recursive-descent parseValue, which dispatches on the first
 * non-blank character. Objects and arrays recurse back into parseValue for each member or element.
 * Every failure is an IOException carrying the current line, and the look-ahead and line count
 * belong to one document.
 */
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads JSON text (RFC 8259) into JSONObject, JSONArray, String, Boolean, Long/Double and null.
 * Integral numbers that don't fit a long are read as Double.
 */
final class JSONParser {

    private final Reader reader;
    /**
     * -2 marks an empty look-ahead; -1 can't serve because it is the reader's end value, which
     * peek must hold and return again.
     */
    private int next = -2; // -2: nothing read ahead
    private int line = 1;

    JSONParser(Reader reader) {
        this.reader = reader;
    }

    /** Reads one value and makes sure nothing but white space follows. */
    Object parseDocument() throws IOException {
        Object value = parseValue();
        skipWhiteSpace();
        // Text after a complete value is rejected, not ignored: for "1 2", parseNumber stops at
        // the space and this check sees '2'.
        if (peek() != -1) {
            throw error("Unexpected text after the JSON value"); //$NON-NLS-1$
        }
        return value;
    }

    private Object parseValue() throws IOException {
        skipWhiteSpace();
        int c = peek();
        switch (c) {
        case '{':
            return parseObject();
        case '[':
            return parseArray();
        case '"':
            return parseString();
        case 't':
            expectWord("true"); //$NON-NLS-1$
            return Boolean.TRUE;
        case 'f':
            expectWord("false"); //$NON-NLS-1$
            return Boolean.FALSE;
        case 'n':
            expectWord("null"); //$NON-NLS-1$
            return null;
        case -1:
            throw error("Unexpected end of the JSON text"); //$NON-NLS-1$
        default:
            if (c == '-' || (c >= '0' && c <= '9')) {
                return parseNumber();
            }
            throw error("Unexpected character '" + (char) c + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private JSONObject parseObject() throws IOException {
        read(); // {
        JSONObject object = new JSONObject();
        skipWhiteSpace();
        // Handling the empty object here lets the loop always expect a member after a comma, so
        // {"a":1,} fails at the member-name check.
        if (peek() == '}') {
            read();
            return object;
        }
        while (true) {
            skipWhiteSpace();
            if (peek() != '"') {
                throw error("A member name is expected"); //$NON-NLS-1$
            }
            String name = parseString();
            skipWhiteSpace();
            if (read() != ':') {
                throw error("':' is expected after a member name"); //$NON-NLS-1$
            }
            // A repeated name replaces the earlier value; LinkedHashMap keeps the key's first
            // position.
            object.put(name, parseValue());
            skipWhiteSpace();
            int c = read();
            if (c == '}') {
                return object;
            }
            if (c != ',') {
                throw error("',' or '}' is expected in an object"); //$NON-NLS-1$
            }
        }
    }

    private JSONArray parseArray() throws IOException {
        read(); // [
        JSONArray array = new JSONArray();
        skipWhiteSpace();
        if (peek() == ']') {
            read();
            return array;
        }
        while (true) {
            // A trailing comma as in [1,] reaches parseValue with ']' and fails as an unexpected
            // character.
            array.add(parseValue());
            skipWhiteSpace();
            int c = read();
            if (c == ']') {
                return array;
            }
            if (c != ',') {
                throw error("',' or ']' is expected in an array"); //$NON-NLS-1$
            }
        }
    }

    private String parseString() throws IOException {
        read(); // "
        StringBuilder text = new StringBuilder();
        while (true) {
            int c = read();
            if (c == -1) {
                throw error("Unterminated string"); //$NON-NLS-1$
            }
            if (c == '"') {
                return text.toString();
            }
            if (c == '\\') {
                int e = read();
                switch (e) {
                case '"':
                case '\\':
                case '/':
                    text.append((char) e);
                    break;
                case 'b':
                    text.append('\b');
                    break;
                case 'f':
                    text.append('\f');
                    break;
                case 'n':
                    text.append('\n');
                    break;
                case 'r':
                    text.append('\r');
                    break;
                case 't':
                    text.append('\t');
                    break;
                case 'u':
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(read(), 16);
                        if (digit < 0) {
                            throw error("Bad \\u escape"); //$NON-NLS-1$
                        }
                        code = code * 16 + digit;
                    }
                    text.append((char) code);
                    break;
                default:
                    throw error("Bad escape in a string"); //$NON-NLS-1$
                }
            } else if (c < 0x20) {
                throw error("Control character in a string"); //$NON-NLS-1$
            } else {
                text.append((char) c);
            }
        }
    }

    private Object parseNumber() throws IOException {
        StringBuilder text = new StringBuilder();
        boolean integral = true;
        int c = peek();
        // Gathers any run of number characters and leaves checking to the pattern, so "01", "1."
        // or "--1" are read whole and rejected.
        while (c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E' || (c >= '0' && c <= '9')) {
            if (c == '.' || c == 'e' || c == 'E') {
                integral = false;
            }
            text.append((char) read());
            c = peek();
        }
        String number = text.toString();
        if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?")) { //$NON-NLS-1$
            throw error("Bad number '" + number + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Integral means no '.', 'e' or 'E'; text too large for a long, such as
        // 9223372036854775808, makes Long.valueOf throw and falls through to Double.
        if (integral) {
            try {
                return Long.valueOf(number);
            } catch (NumberFormatException e) {
                // too large for a long
            }
        }
        return Double.valueOf(number);
    }

    private void expectWord(String word) throws IOException {
        for (int i = 0; i < word.length(); i++) {
            // Letters right after the word, as in "trueX", pass here and are caught by the
            // caller's next check for ',', a closing bracket or end of text.
            if (read() != word.charAt(i)) {
                throw error("'" + word + "' is expected"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    private void skipWhiteSpace() throws IOException {
        int c = peek();
        while (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
            read();
            c = peek();
        }
    }

    private int peek() throws IOException {
        if (next == -2) {
            next = reader.read();
        }
        return next;
    }

    private int read() throws IOException {
        int c = peek();
        next = -2;
        // Counting when a character is consumed, not when peeked, keeps a newline that is peeked
        // and then read from being counted twice.
        if (c == '\n') {
            line++;
        }
        return c;
    }

    private IOException error(String message) {
        return new IOException(message + " (line " + line + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
