/*
 * Stand-in for the JSON library of the web-application framework (com.ibm.team.json): a JSON
 * array as a list of values (see JSONObject for the value kinds).
 */
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> implements IJSONSerializable {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
		super();
	}

	/** Reads one JSON array from the reader (the reader is read to its end, not closed). */
	public static JSONArray parse(Reader reader) throws IOException {
		Object value = new JSONParser(reader).parseDocument();
		if (!(value instanceof JSONArray)) {
			throw new DeserializationException("JSON text is not an array");
		}
		return (JSONArray) value;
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
