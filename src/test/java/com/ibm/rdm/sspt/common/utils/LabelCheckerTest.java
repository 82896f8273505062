/*
 * Checks caret escaping in LabelChecker under each of its two modes and under an unknown mode, and
 * checks how SSPTTokenizer splits on one delimiter character, including null input for both.
 */
package com.ibm.rdm.sspt.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Storage labels and command-line tokens: the escaping rules of LabelChecker and the splitting
 * rules of SSPTTokenizer.
 */
class LabelCheckerTest {

	@Test
	void specialCharactersAreEscapedWithCarets() {
		assertEquals("Host_Group-1", LabelChecker.checkLabel("Host_Group-1", LabelChecker.SPECIAL_CHARS_PARM_FIX));
		assertEquals("a^|b^&c", LabelChecker.checkLabel("a|b&c", LabelChecker.SPECIAL_CHARS_PARM_FIX));
		// In command mode "<" becomes "^^^<", with three carets, whereas parameter mode adds one
		// caret per special character; an unknown mode such as 99 leaves the text unchanged.
		assertEquals("a^^^<b", LabelChecker.checkLabel("a<b", LabelChecker.SPECIAL_CHARS_CMD_FIX));
		assertEquals("a<b", LabelChecker.checkLabel("a<b", 99));
		assertNull(LabelChecker.checkLabel(null, LabelChecker.SPECIAL_CHARS_PARM_FIX));
	}

	@Test
	void delimiterRunsSplitOnceAndEdgesGiveNoEmptyTokens() {
		assertArrayEquals(new String[] { "fie", "foe", "fum" }, SSPTTokenizer.tokenize("  fie   foe fum  ", ' '));
		// A string made only of delimiters gives an empty array, while null input gives null.
		assertArrayEquals(new String[0], SSPTTokenizer.tokenize("   ", ' '));
		assertNull(SSPTTokenizer.tokenize(null, ' '));
	}
}
