/*
 * Stand-in for the text analyzer library (com.ibm.rcp.textanalyzer): thrown when a dictionary or a
 * preference cannot be used.
 */
package com.ibm.rcp.textanalyzer;

public class TextAnalyzerException extends Exception {

	private static final long serialVersionUID = 1L;

	public TextAnalyzerException(String message) {
		super(message);
	}
}
