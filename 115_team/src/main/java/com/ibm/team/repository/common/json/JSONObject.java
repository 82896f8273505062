package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;

/**
 * A JSON object: a map from member name to value. Values are String, Boolean, Number (numbers
 * read are Long or Double), null, JSONObject and JSONArray. Members keep the order they were
 * put in.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public JSONObject() {
        super();
    }

    /**
     * Reads one JSON object; the reader is read to its end.
     * @throws IOException when the text is no well-formed JSON object
     */
    public static JSONObject parse(Reader reader) throws IOException {
        // parseAny accepts any JSON value. Anything but an object at the top level becomes an
        // IOException here.
        Object value = parseAny(reader);
        if (!(value instanceof JSONObject)) {
            throw new IOException("The JSON text is not an object"); //$NON-NLS-1$
        }
        return (JSONObject) value;
    }

    /**
     * Reads one JSON value of any kind (object, array, string, number, boolean or null).
     * @throws IOException when the text is no well-formed JSON
     */
    public static Object parseAny(Reader reader) throws IOException {
        // A new parser for each call, so parsing holds no shared state.
        return new JSONParser(reader).parseDocument();
    }

    /**
     * Writes the object as compact JSON text.
     */
    public void serialize(Writer writer) throws IOException {
        serialize(writer, false);
    }

    /**
     * Writes the object as JSON text; verbose text has one member per line, indented.
     */
    public void serialize(Writer writer, boolean verbose) throws IOException {
        JSONWriter.write(writer, this, verbose, 0);
        // Flushed so the text reaches a wrapped stream. The writer stays open for the caller.
        writer.flush();
    }

    /**
     * The compact JSON text of the object.
     */
    @Override
    public String toString() {
        // Replaces the map's key=value text with JSON text. Members come out in put order, and
        // putting an existing name again keeps its first place.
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
