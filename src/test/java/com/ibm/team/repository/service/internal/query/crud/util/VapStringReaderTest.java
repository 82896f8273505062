/*
 * Checks VapStringReader, a cursor over a string that reads forward one character, a fixed count
 * or a delimited chunk at a time. It also checks the symbol maps built from strings of
 * blank-separated key and value pairs.
 */
package com.ibm.team.repository.service.internal.query.crud.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VapStringReaderTest {

    @Test
    void readsAStatementApart() {
        VapStringReader r = new VapStringReader("  CREATE UNIQUE INDEX \"S\"\"X\".IX1 ON T(C)");
        r.skipSpaces();
        // gatherUntil stops before the delimiter and leaves the cursor on the space, as the peek
        // shows.
        assertEquals("CREATE", r.gatherUntil(' '));
        assertEquals(' ', r.peek());
        r.skipChar(" ");
        assertEquals("UNIQUE", r.next(6));
        r.skipSpaces();
        assertEquals("INDEX", r.gatherUntil(" ,("));
        r.skipSpaces();
        // The doubled quote inside is kept as written and does not end the chunk.
        assertEquals("\"S\"\"X\"", r.nextDoubleQuotedChunk());
        assertEquals('.', r.next());
        assertEquals("IX1", r.gatherUntil(" ,("));
        assertEquals(Arrays.asList("ON", "T(C)"), r.asBlankDelimitedSubstrings());
    }

    @Test
    void readingPastTheEndFails() {
        VapStringReader r = new VapStringReader("a");
        assertEquals('a', r.next());
        assertThrows(RuntimeException.class, r::peek);
        assertThrows(RuntimeException.class, r::next);
        // Unlike next(), next(3) past the end returns an empty string instead of throwing.
        assertEquals("", r.next(3));
    }

    @Test
    void symbolPairsMapNullAndRejectAnOddCount() {
        // The word null maps to a Java null, and the double space between pairs is skipped.
        Map<String, String> map = LegacyCollectionUtilities.getSymbolLookupMap("mod null  abs abs ");
        assertNull(map.get("mod"));
        assertEquals("abs", new SymbolLookup("abs abs").get("abs"));
        // In a SymbolTable the value is read as an integer, so "-5" becomes -5.
        assertEquals(-5, new SymbolTable("count -5").get("count"));
        assertThrows(IllegalArgumentException.class, () -> LegacyCollectionUtilities.getSymbolLookupMap("a b c"));
    }
}
