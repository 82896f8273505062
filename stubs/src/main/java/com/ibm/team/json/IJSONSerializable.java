/*
 * Stand-in for the JSON library of the web-application framework (com.ibm.team.json): a value
 * that writes itself as JSON text (JSONObject, JSONArray).
 */
package com.ibm.team.json;

import java.io.IOException;
import java.io.Writer;

public interface IJSONSerializable {

	void serialize(Writer writer) throws IOException;

	void serialize(Writer writer, boolean verbose) throws IOException;

	String serialize() throws IOException;

	String serialize(boolean verbose) throws IOException;
}
