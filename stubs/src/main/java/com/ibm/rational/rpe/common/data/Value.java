/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): the value of a property, a text with an optional type name.
 */
package com.ibm.rational.rpe.common.data;

public class Value {

	private String type;
	private String content;

	public Value(String type, String content) {
		this.type = type;
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * The text as it was set, without interpretation.
	 */
	public String getRawValue() {
		return content;
	}
}
