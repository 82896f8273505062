/*
 * Stand-in for the text analyzer library (com.ibm.rcp.textanalyzer): a word was added to the user
 * dictionary.
 */
package com.ibm.rcp.textanalyzer.spellchecker.udm;

import java.util.EventObject;

public class UserDictionaryEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public UserDictionaryEvent(UserDictionaryManager source) {
		super(source);
	}
}
