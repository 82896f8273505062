/*
 * Splits the decompressed stream into angle-bracket tokens, reading one byte at a time and taking
 * each byte as a char. The constructor first captures everything before the first '<' as the file
 * header. getToken returns '<name' as NEW_TOKEN and '>' as CLOSE_TOKEN and tracks nesting in
 * tokenDepth. getTokenbyLength and getTokenbyBalancedClose let callers read raw bytes or a whole
 * bracketed body instead. A one-character pushback lets the word and whitespace scans stop on a
 * delimiter without losing it.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.api.internal;

import com.ibm.rdm.fronting.server.services.doors.migration.decoding.DoorsBinaryDecompressInputStream;
import com.ibm.rdm.fronting.server.services.doors.migration.decoding.tokenstreams.dataobjects.api.DoorsTokenizer;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class SimpleTokenizer implements DoorsTokenizer {
	private static final char OPEN_ANGLE = '<';
	private static final char CLOSE_ANGLE = '>';
	private static final Character EOL_CHAR = '\n';
	private int tokenDepth = 0;
	private StringBuffer fileHeaderLine = new StringBuffer();
	private byte[] singleByte = new byte[1];

	private DoorsBinaryDecompressInputStream inputStream;
	private boolean gotUngot = false;
	private Character ungotCharacter;

	public SimpleTokenizer(DoorsBinaryDecompressInputStream input)
			throws Exception {
		this.inputStream = input;
		// Reading the header here means the first getToken call starts at the first '<'.
		this.readFileHeader();
	}

	public String getFileHeader() {
		return fileHeaderLine.toString();
	}

	public int getTokenDepth() {
		return tokenDepth;
	}

	private void readFileHeader() throws Exception {
		boolean done = false;
		while (!done) {
			Character c = nextChar();
			if (c.compareTo(Character.valueOf(OPEN_ANGLE)) == 0) {
				done = true;
				// The '<' is pushed back so that getToken sees it as the start of the first token.
				ungetChar(c);
			} else
				fileHeaderLine.append(c);
		}
	}

	public Token getToken() throws IOException {
		skipWhiteSpace();
		Token t = new Token();

		Character c = nextChar();
		// Null is returned only when the stream ends, possibly after trailing whitespace.
		if (c == null)
			return null;
		if (c.compareTo(Character.valueOf(CLOSE_ANGLE)) == 0) {
			t.type = TokenType.CLOSE_TOKEN;
			t.s = String.valueOf(CLOSE_ANGLE);
			tokenDepth--;
			return t;
		} else if (c.compareTo(Character.valueOf(OPEN_ANGLE)) == 0) {
			t.type = TokenType.NEW_TOKEN;
			t.s = getNextWord();
			tokenDepth++;
			return t;
		} else {
			// Any other character is pushed back and read as a word, and tokenDepth is unchanged.
			// With "abc>", the token text is "abc" and '>' is left for the next call.
			ungetChar(c);
			t.type = TokenType.BAD_THING_HAPPENED;
			t.s = getNextWord();
			return t;

		}
	}

	public Token getTokenbyLength(int length) throws IOException {

		byte[] buffer = new byte[length];
		// IOUtils.read fills the buffer until it is full or the stream ends. A short count leaves
		// zeros at the end of bytes. It reads straight from the stream, so it bypasses any
		// pushed-back character.
		int i = IOUtils.read(inputStream, buffer);
		Token t = new Token();
		t.type = TokenType.BYTE_SEQUENCE;
		t.byteSequenceLength = i;
		t.bytes = buffer;
		return t;
	}

	/*
	 * Consumes up until closing '>' of token
	 */
	public Token getTokenbyBalancedClose() throws IOException {
		StringBuffer buff = new StringBuffer();
		// Depth starts at 1 because getToken already consumed the opening '<'. For the input
		// a<b>c>, the result is "a<b>c", and the final '>' is consumed but dropped.
		int depth = 1;
		while (depth > 0) {
			Character c = nextChar();
			if (c.compareTo(Character.valueOf(OPEN_ANGLE)) == 0) {
				buff.append(c);
				depth++;
			} else if (c.compareTo(Character.valueOf(CLOSE_ANGLE)) == 0) {
				depth--;
				if (depth > 0)
					buff.append(c);
			} else {
				buff.append(c);
			}
		}
		Token result = new Token();
		result.s = buff.toString();
		result.type = TokenType.BALANCED_DEPTH;
		// The closing '>' consumed above ends the token that getToken counted, so the depth goes
		// back down.
		tokenDepth--;
		return result;
	}

	public void consumeClose() throws IOException {
		Token t = getToken();
		// getToken has already lowered tokenDepth for a valid close, so no change to the depth is
		// needed here.
		if (t == null || t.type != TokenType.CLOSE_TOKEN)
			throw new RuntimeException(
					Messages.getString("SimpleTokenizer.ExpectedCLOSETokenButGotSomethingElse") + t); //$NON-NLS-1$
	}

	private String getNextWord() throws IOException {
		StringBuffer buff = new StringBuffer();
		boolean done = false;
		while (!done) {
			Character c = nextChar();
			// A word ends at whitespace, '<', '>' or end of stream. The delimiter is pushed back,
			// and at end of stream that pushed value is null, so the next read returns null again.
			if (c == null || Character.isWhitespace(c) == true
					|| c.compareTo(Character.valueOf(CLOSE_ANGLE)) == 0
					|| c.compareTo(Character.valueOf(OPEN_ANGLE)) == 0) {
				done = true;
				ungetChar(c);
			} else {
				buff.append(c);
			}
		}
		return buff.toString();
	}

	private void skipWhiteSpace() throws IOException {
		boolean done = false;
		Character c = null;
		while (!done) {
			c = nextChar();
			if (c == null)
				return;
			done = (Character.isWhitespace(c) == false);
		}
		// Leaves the first non-whitespace character pushed back. At end of stream the method
		// returns with nothing pushed back.
		ungetChar(c);
	}

	private Character nextChar() throws IOException {
		if (gotUngot) {
			gotUngot = false;
			return ungotCharacter;
		}
		// Reads through the array method, so each byte is counted in decompressedByteCount.
		int i = inputStream.read(singleByte);
		if (i == -1)
			return null;
		// The byte is sign-extended: 0x80 through 0xff become chars 0xff80 through 0xffff, not
		// Latin-1 characters.
		return new Character((char) singleByte[0]);
	}

	private void ungetChar(Character c) {
		// Only one character can be pushed back, so no caller may push twice without a read in
		// between.
		if (gotUngot)
			throw new RuntimeException(
					Messages.getString("SimpleTokenizer.CannotHaveMultipleUngets")); //$NON-NLS-1$
		gotUngot = true;
		ungotCharacter = c;
	}

}
