/*
 * Stand-in for the text analyzer library (com.ibm.rcp.textanalyzer): the user dictionary's words
 * were replaced as a whole.
 */
package com.ibm.rcp.textanalyzer.spellchecker.udm;

import java.util.EventObject;

public class DataChangedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public DataChangedEvent(UserDictionaryManager source) {
		super(source);
	}
}
