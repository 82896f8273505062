package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A JSON array. Elements are String, Boolean, Number (numbers read are Long or Double), null,
 * JSONObject and JSONArray.
 */
public class JSONArray extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public JSONArray() {
        super();
    }

    /**
     * An empty array with room for the given number of elements.
     */
    public JSONArray(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Reads one JSON array; the reader is read to its end.
     * @throws IOException when the text is no well-formed JSON array
     */
    public static JSONArray parse(Reader reader) throws IOException {
        // parseAny accepts any JSON value. Anything but an array at the top level becomes an
        // IOException here.
        Object value = JSONObject.parseAny(reader);
        if (!(value instanceof JSONArray)) {
            throw new IOException("The JSON text is not an array"); //$NON-NLS-1$
        }
        return (JSONArray) value;
    }

    /**
     * Writes the array as compact JSON text.
     */
    public void serialize(Writer writer) throws IOException {
        serialize(writer, false);
    }

    /**
     * Writes the array as JSON text; verbose text has one element per line, indented.
     */
    public void serialize(Writer writer, boolean verbose) throws IOException {
        JSONWriter.write(writer, this, verbose, 0);
        // Flushed so the text reaches a wrapped stream. The writer stays open for the caller.
        writer.flush();
    }

    /**
     * The compact JSON text of the array.
     */
    @Override
    public String toString() {
        // Replaces ArrayList's text with JSON, so strings come out quoted and nested values as
        // JSON.
        StringWriter writer = new StringWriter();
        try {
            serialize(writer, false);
        } catch (IOException e) {
            // a StringWriter does not fail
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }
}
