/*
 * Stand-in for the text analyzer library (com.ibm.rcp.textanalyzer): hands out spell checkers, the
 * shared user dictionary and the shared spell checker preferences.
 */
package com.ibm.rcp.textanalyzer;

import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;
import com.ibm.rcp.textanalyzer.spellchecker.SpellCheckerPreference;
import com.ibm.rcp.textanalyzer.spellchecker.udm.UserDictionaryManager;

public class TextAnalyzerFactory {

	private static final UserDictionaryManager USER_DICTIONARY = new UserDictionaryManager();

	private static final SpellCheckerPreference PREFERENCE = new SpellCheckerPreference();

	private TextAnalyzerFactory() {
	}

	/**
	 * A new checker; it has no dictionary until a locale is set.
	 */
	public static SpellChecker getSpellCheckerInstance() {
		return new SpellChecker(USER_DICTIONARY, PREFERENCE);
	}

	public static UserDictionaryManager getUserDictionaryManager() {
		return USER_DICTIONARY;
	}

	public static SpellCheckerPreference getSpellCheckerPreference() {
		return PREFERENCE;
	}
}
