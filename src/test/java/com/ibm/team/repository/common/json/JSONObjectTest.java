/*
 * Tests the JSON reader and writer: JSONObject.parse and JSONArray.parse read a character stream
 * into objects and arrays of Java values, and serialize and toString write them back. The tests
 * cover value types, string escapes, compact and indented output, round trips, malformed input and
 * numbers too large for a long.
 */
package com.ibm.team.repository.common.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class JSONObjectTest {

    @Test
    void parsesAndWritesBackObjects() throws IOException {
        JSONObject object = JSONObject.parse(new StringReader(
                "{\"name\":\"a\\\"b\\u00e9\",\"count\":12,\"ratio\":1.5,\"ok\":true,\"none\":null,\"users\":[\"x\",{\"id\":1}]}"));
        assertEquals("a\"b\u00e9", object.get("name"));
        // Whole numbers read as Long, fractions as Double, true as Boolean, and null as a present
        // key whose value is null.
        assertEquals(Long.valueOf(12), object.get("count"));
        assertEquals(Double.valueOf(1.5), object.get("ratio"));
        assertEquals(Boolean.TRUE, object.get("ok"));
        assertTrue(object.containsKey("none"));
        assertNull(object.get("none"));
        JSONArray users = (JSONArray) object.get("users");
        assertEquals("x", users.get(0));
        assertEquals(Long.valueOf(1), ((JSONObject) users.get(1)).get("id"));
        // Compact output parses back to an equal object, so equality goes by content.
        assertEquals(object, JSONObject.parse(new StringReader(object.toString())));
    }

    @Test
    void writesVerboseTextThatReadsBack() throws IOException {
        JSONObject object = new JSONObject();
        object.put("text", "line\nnext\ttab");
        JSONArray roles = new JSONArray();
        roles.add("admin");
        object.put("roles", roles);
        StringWriter writer = new StringWriter();
        // true selects indented output with two-space indentation and a space after each colon.
        object.serialize(writer, true);
        assertTrue(writer.toString().contains("\n  \"roles\": ["));
        assertEquals(object, JSONObject.parse(new StringReader(writer.toString())));
        // Keys keep insertion order, text before roles, and newline and tab are written as
        // escapes.
        assertEquals("{\"text\":\"line\\nnext\\ttab\",\"roles\":[\"admin\"]}", object.toString());
    }

    @Test
    void refusesTextThatIsNotTheWantedJson() {
        // Each input breaks a different rule: wrong top-level type, trailing comma, text after the
        // object, a leading zero, and an unterminated string.
        assertThrows(IOException.class, () -> JSONObject.parse(new StringReader("[1,2]")));
        assertThrows(IOException.class, () -> JSONArray.parse(new StringReader("{}")));
        assertThrows(IOException.class, () -> JSONObject.parse(new StringReader("{\"a\":1,}")));
        assertThrows(IOException.class, () -> JSONObject.parse(new StringReader("{\"a\":1} x")));
        assertThrows(IOException.class, () -> JSONObject.parse(new StringReader("{\"a\":01}")));
        assertThrows(IOException.class, () -> JSONObject.parse(new StringReader("{\"a\":\"open")));
    }

    @Test
    void readsNumbersTooLargeForALongAsDoubles() throws IOException {
        JSONArray numbers = JSONArray.parse(new StringReader("[-7, 12345678901234567890, 2e3]"));
        assertEquals(Long.valueOf(-7), numbers.get(0));
        // 12345678901234567890 exceeds Long.MAX_VALUE, 9223372036854775807, so it reads as a
        // Double; the exponent form 2e3 also gives the Double 2000.
        assertEquals(Double.valueOf(12345678901234567890d), numbers.get(1));
        assertEquals(Double.valueOf(2000), numbers.get(2));
    }
}
