package com.ibm.rdm.fronting.server.common.util;

public class HtmlEncoder {

	private HtmlEncoder() {}
	
	/**
	 * Returns a string where everything other than ASCII letters and digits is a numeric character
	 * reference, for example a space becomes "&#32;"; control characters and undefined characters
	 * are dropped.
	 */
	public static String encode(String s) {
		if (s == null)
			return null;
		
		int length = s.length();
		StringBuilder b = new StringBuilder(length);
		for(int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (isAlNum(ch)) {
				b.append(ch);
			} else if (Character.isWhitespace(ch)) {
				outputEntity(b, ch);
			} else if (Character.isISOControl(ch)) {
				// remaining control characters are dropped
			} else if (Character.isHighSurrogate(ch)) {
				if ((i + 1) < length) {
					char ch2 = s.charAt(i + 1);
					
					Integer codePoint = getCodePoint(ch, ch2);
					if (codePoint != null) {
						outputEntity(b, codePoint);
					}
					
					// The second half of the pair is always consumed, even when it did not form a
					// defined code point.
					i++;
				}
			} else if (Character.isLowSurrogate(ch)) {
				// unpaired low surrogate: skipped together with the next char
				i++;
			} else if (Character.isDefined(ch)) {
				outputEntity(b, ch);
			}
			
		}
		return b.toString();
	}
	
	private static void outputEntity(StringBuilder b, char ch) {
		outputEntity(b, (int) ch);
	}
	
	private static void outputEntity(StringBuilder b, int i) {
		b.append("&#").append(i).append(";");
	}
	
	/**
	 * Returns null unless the two chars form a valid pair whose code point is defined.
	 */
	private static Integer getCodePoint(char c1, char c2) {
		if (Character.isSurrogatePair(c1, c2)) {
			Integer result = Character.toCodePoint(c1, c2);
			if (Character.isDefined(result)) {
				return result;
			}
		}
		return null;
	}

	private static boolean isAlNum(char ch) {
		if (
			(ch >= 'a' && ch <= 'z') ||
			(ch >= 'A' && ch <= 'Z') ||
			(ch >= '0' && ch <= '9')
		) {
			return true;
		}
		return false;
	}

}
