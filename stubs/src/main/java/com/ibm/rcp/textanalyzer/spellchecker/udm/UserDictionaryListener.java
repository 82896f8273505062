/*
 * Stand-in for the text analyzer library (com.ibm.rcp.textanalyzer): told when the user dictionary
 * changes.
 */
package com.ibm.rcp.textanalyzer.spellchecker.udm;

public interface UserDictionaryListener {

	void userDictionaryChanged(UserDictionaryEvent event);

	void dataChanged(DataChangedEvent event);
}
