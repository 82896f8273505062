/*
 * Checks the UTF-8 trimming helpers of StringUtil, which apply a byte budget and a character
 * budget together without splitting a multi-byte character or a surrogate pair. It also covers the
 * fixed medium-small and small limits and the length check.
 */
package com.ibm.rdm.fronting.server.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void trimsToTheByteBudgetWithoutSplittingCharacters() {
		// 7 chars, 10 bytes: "é" takes 2 bytes, the emoji 4 bytes (two chars)
		String text = "ab\u00e9\uD83D\uDE00cd";

		// With 5 bytes, a, b and é use 4; adding the emoji would make 8, so it is dropped whole
		// rather than cut.
		assertEquals("ab\u00e9", StringUtil.trimUTF8StringToByteLength(text, 5, 100));
		assertEquals("ab\u00e9", StringUtil.trimUTF8StringToByteLength(text, 7, 100));
		// 8 bytes is exactly a, b, é and the emoji (1+1+2+4), so the surrogate pair is kept
		// intact.
		assertEquals("ab\u00e9\uD83D\uDE00", StringUtil.trimUTF8StringToByteLength(text, 8, 100));
		assertEquals("ab", StringUtil.trimUTF8StringToByteLength(text, 100, 2));
		assertEquals("ab\u00e9", StringUtil.trimUTF8StringToByteLength(text, 100, 4)); // the emoji's two chars don't fit
		// Six characters end the output at c, the 9th byte, so here the character budget stops it
		// before the 10-byte budget does.
		assertEquals("ab\u00e9\uD83D\uDE00c", StringUtil.trimUTF8StringToByteLength(text, 10, 6));
		assertEquals(text, StringUtil.trimUTF8StringToByteLength(text, 10, 7));
		assertNull(StringUtil.trimUTF8StringToByteLength(null, 1, 1));
	}

	@Test
	void mediumSmallStringLimitIs900BytesAnd449Characters() {
		// 449 two-byte characters stay under both limits (898 of 900 bytes), so the flag is false
		// and the text is returned unchanged.
		String multiByte = repeat("\u00e9", 449); // 898 bytes
		Pair<Boolean, String> kept = StringUtil.trimToMediumSmallStringLength(multiByte);
		assertFalse(kept.getLeft());
		assertEquals(multiByte, kept.getRight());

		// 400 euro signs take 1200 bytes; the 900-byte limit keeps 300 of them, and the flag
		// reports the cut.
		Pair<Boolean, String> trimmed = StringUtil.trimToMediumSmallStringLength(repeat("\u20ac", 400)); // 3 bytes each
		assertTrue(trimmed.getLeft());
		assertEquals(300, trimmed.getRight().length());
		assertTrue(trimmed.getRight().getBytes(StandardCharsets.UTF_8).length <= 900);

		assertEquals(250, StringUtil.trimToSmallStringLength(repeat("x", 300)).length());
		assertTrue(StringUtil.mayHaveBeenTruncated(repeat("x", 449)));
		assertFalse(StringUtil.mayHaveBeenTruncated("short"));
	}

	@Test
	void expectLengthWithinLimitsRejectsTooLongValues() {
		assertEquals("ok", StringUtil.expectLengthWithinLimits("ok"));
		// 450 characters, one past the 449 limit, throws instead of being trimmed.
		assertThrows(IllegalArgumentException.class, () -> StringUtil.expectLengthWithinLimits(repeat("x", 450)));
	}

	private static String repeat(String s, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(s);
		}
		return b.toString();
	}
}
