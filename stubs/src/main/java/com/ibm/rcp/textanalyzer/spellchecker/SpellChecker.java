/*
 * Stand-in for the text analyzer library (com.ibm.rcp.textanalyzer): checks words against a word
 * list and the user dictionary. The word lists are the Hunspell ".dic" files (one word per line,
 * flags after a '/' are ignored, so only base forms are known) in the folder named by the system
 * property "com.ibm.rcp.textanalyzer.dictionaries", by default /usr/share/hunspell; a file
 * en_US.dic gives the locale "en-US".
 */
package com.ibm.rcp.textanalyzer.spellchecker;

import com.ibm.icu.text.BreakIterator;
import com.ibm.rcp.textanalyzer.TextAnalyzerException;
import com.ibm.rcp.textanalyzer.spellchecker.udm.UserDictionaryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SpellChecker {

	private static final Map<String, Set<String>> LOADED = new HashMap<String, Set<String>>();

	private final UserDictionaryManager userDictionary;

	private final SpellCheckerPreference preference;

	private Set<String> words;

	public SpellChecker(UserDictionaryManager userDictionary, SpellCheckerPreference preference) {
		this.userDictionary = userDictionary;
		this.preference = preference;
	}

	private static File getDictionaryFolder() {
		return new File(System.getProperty("com.ibm.rcp.textanalyzer.dictionaries", "/usr/share/hunspell")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The locales, such as "en-US", that have a word list.
	 */
	public String[] getSupportedLocales() {
		List<String> codes = new ArrayList<String>();
		File[] files = getDictionaryFolder().listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				if (name.endsWith(".dic") && name.matches("[a-z]+_[A-Z]+\\.dic")) //$NON-NLS-1$ //$NON-NLS-2$
					codes.add(name.substring(0, name.length() - 4).replace('_', '-'));
			}
		}
		return codes.toArray(new String[codes.size()]);
	}

	/**
	 * Loads the word list of the locale, given as "en-US" or "en_US".
	 */
	public void setLocale(String code) throws TextAnalyzerException {
		String key = code.replace('-', '_');
		synchronized (LOADED) {
			Set<String> list = LOADED.get(key);
			if (list == null) {
				File file = new File(getDictionaryFolder(), key + ".dic"); //$NON-NLS-1$
				if (!file.isFile())
					throw new TextAnalyzerException("No dictionary for " + code); //$NON-NLS-1$
				list = new HashSet<String>();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
					String line = reader.readLine(); // the first line holds the word count
					while ((line = reader.readLine()) != null) {
						int slash = line.indexOf('/');
						String word = (slash >= 0 ? line.substring(0, slash) : line).trim();
						if (word.length() > 0)
							list.add(word.toLowerCase(Locale.ROOT));
					}
				} catch (IOException e) {
					throw new TextAnalyzerException("Cannot read " + file + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				LOADED.put(key, list);
			}
			words = list;
		}
	}

	private boolean isIgnored(String word, String text, int begin, int end) {
		try {
			if (preference.getBooleanPreference(SpellCheckerPreference.IGNORE_WORD_IN_UPPERCASE)
					&& word.equals(word.toUpperCase(Locale.ROOT)) && !word.equals(word.toLowerCase(Locale.ROOT)))
				return true;
			if (preference.getBooleanPreference(SpellCheckerPreference.IGNORE_WORD_WITH_NUMBER)
					&& word.matches(".*\\d.*")) //$NON-NLS-1$
				return true;
			if (preference.getBooleanPreference(SpellCheckerPreference.IGNORE_WORD_URLS)) {
				int start = begin, stop = end;
				while (start > 0 && !Character.isWhitespace(text.charAt(start - 1)))
					start--;
				while (stop < text.length() && !Character.isWhitespace(text.charAt(stop)))
					stop++;
				String token = text.substring(start, stop);
				if (token.contains("://") || token.startsWith("www.")) //$NON-NLS-1$ //$NON-NLS-2$
					return true;
			}
		} catch (TextAnalyzerException e) {
			// the three switches are known ones
		}
		return !word.matches(".*\\p{L}.*"); //$NON-NLS-1$
	}

	private boolean isKnown(String word) {
		String lower = word.toLowerCase(Locale.ROOT);
		return words.contains(lower) || userDictionary.contains(word);
	}

	/**
	 * The words of the text, from the offset on, that are neither in the word list nor in the user
	 * dictionary; only the first one unless all are asked for.
	 */
	public MisspelledWord[] checkSpelling(String text, int offset, boolean all) {
		if (words == null)
			throw new IllegalStateException("No locale set"); //$NON-NLS-1$
		List<MisspelledWord> result = new ArrayList<MisspelledWord>();
		BreakIterator iterator = BreakIterator.getWordInstance();
		iterator.setText(text);
		int begin = offset <= 0 ? 0 : iterator.isBoundary(offset) ? offset : iterator.following(offset);
		if (begin == BreakIterator.DONE || begin >= text.length())
			return new MisspelledWord[0];
		for (int end = iterator.following(begin); end != BreakIterator.DONE; begin = end, end = iterator.next()) {
			String word = text.substring(begin, end);
			// a trailing apostrophe belongs to the sentence, not the word
			while (word.endsWith("'")) //$NON-NLS-1$
				word = word.substring(0, word.length() - 1);
			if (word.length() == 0 || isIgnored(word, text, begin, begin + word.length()) || isKnown(word))
				continue;
			result.add(new MisspelledWord(word, begin, begin + word.length()));
			if (!all)
				break;
		}
		return result.toArray(new MisspelledWord[result.size()]);
	}

	/**
	 * Up to max words of the word list that are at most distance single-letter edits away from the
	 * word, nearest first.
	 */
	public String[] getSuggestions(String word, int max, int distance) {
		if (words == null)
			return new String[0];
		String lower = word.toLowerCase(Locale.ROOT);
		TreeMap<Integer, List<String>> byDistance = new TreeMap<Integer, List<String>>();
		for (String candidate : words) {
			if (Math.abs(candidate.length() - lower.length()) > distance)
				continue;
			int d = editDistance(lower, candidate);
			if (d <= distance) {
				List<String> list = byDistance.get(d);
				if (list == null)
					byDistance.put(d, list = new ArrayList<String>());
				list.add(candidate);
			}
		}
		List<String> result = new ArrayList<String>();
		for (List<String> list : byDistance.values()) {
			java.util.Collections.sort(list);
			for (String candidate : list) {
				if (result.size() == max)
					break;
				result.add(candidate);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private static int editDistance(String a, String b) {
		int[] previous = new int[b.length() + 1];
		int[] current = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++)
			previous[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[b.length()];
	}

	public void dispose() {
		words = null;
	}
}
