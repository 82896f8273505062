/*
 * Stand-in for the JSON library of the web-application framework (com.ibm.team.json): thrown when
 * text given to JSONObject.parse / JSONArray.parse is no well-formed JSON of the asked kind.
 */
package com.ibm.team.json;

import java.io.IOException;

public class DeserializationException extends IOException {

	private static final long serialVersionUID = 1L;

	public DeserializationException(String message) {
		super(message);
	}
}
