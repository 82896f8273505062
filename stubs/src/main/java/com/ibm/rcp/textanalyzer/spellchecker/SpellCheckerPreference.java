/*
 * Stand-in for the text analyzer library (com.ibm.rcp.textanalyzer): the switches that make the
 * checker skip some kinds of words.
 */
package com.ibm.rcp.textanalyzer.spellchecker;

import com.ibm.rcp.textanalyzer.TextAnalyzerException;

import java.util.HashMap;
import java.util.Map;

public class SpellCheckerPreference {

	/** Skip words that contain a digit. */
	public static final int IGNORE_WORD_WITH_NUMBER = 1;

	/** Skip words written in capitals only. */
	public static final int IGNORE_WORD_IN_UPPERCASE = 2;

	/** Skip web addresses. */
	public static final int IGNORE_WORD_URLS = 8;

	private final Map<Integer, Boolean> values = new HashMap<Integer, Boolean>();

	private static void check(int name) throws TextAnalyzerException {
		if (name != IGNORE_WORD_WITH_NUMBER && name != IGNORE_WORD_IN_UPPERCASE && name != IGNORE_WORD_URLS)
			throw new TextAnalyzerException("Unknown spell checker preference: " + name); //$NON-NLS-1$
	}

	public synchronized boolean getBooleanPreference(int name) throws TextAnalyzerException {
		check(name);
		Boolean value = values.get(name);
		return value == null ? true : value.booleanValue();
	}

	public synchronized void setBooleanPreference(int name, boolean value) throws TextAnalyzerException {
		check(name);
		values.put(name, value);
	}
}
