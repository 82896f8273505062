/*
 * Stand-in for the JSON library of the web-application framework (com.ibm.team.json): a JSON
 * object as a map from member name to value. Values are String, Boolean, Long, Double (numbers
 * that are read), any other Number, null, JSONObject and JSONArray.
 */
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;

public class JSONObject extends HashMap<String, Object> implements IJSONSerializable {

	private static final long serialVersionUID = 1L;

	public JSONObject() {
		super();
	}

	/** Reads one JSON object from the reader (the reader is read to its end, not closed). */
	public static JSONObject parse(Reader reader) throws IOException {
		Object value = new JSONParser(reader).parseDocument();
		if (!(value instanceof JSONObject)) {
			throw new DeserializationException("JSON text is not an object");
		}
		return (JSONObject) value;
	}

	public static JSONObject parse(String text) throws IOException {
		return parse(new java.io.StringReader(text));
	}

	public void serialize(Writer writer) throws IOException {
		serialize(writer, false);
	}

	public void serialize(Writer writer, boolean verbose) throws IOException {
		JSONWriter.write(writer, this, verbose, 0);
		writer.flush();
	}

	public String serialize() throws IOException {
		return serialize(false);
	}

	public String serialize(boolean verbose) throws IOException {
		StringWriter out = new StringWriter();
		serialize(out, verbose);
		return out.toString();
	}

	/** The JSON text of this object, on one line, or indented when verbose. */
	public String toString(boolean verbose) {
		try {
			return serialize(verbose);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return toString(false);
	}
}
