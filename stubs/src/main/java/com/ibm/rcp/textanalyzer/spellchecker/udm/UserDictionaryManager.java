/*
 * Stand-in for the text analyzer library (com.ibm.rcp.textanalyzer): the words the user added, which
 * every spell checker accepts, kept for the life of the program.
 */
package com.ibm.rcp.textanalyzer.spellchecker.udm;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserDictionaryManager {

	private final Set<String> words = new HashSet<String>();

	private final List<UserDictionaryListener> listeners = new CopyOnWriteArrayList<UserDictionaryListener>();

	public void addUserDictionaryListener(UserDictionaryListener listener) {
		listeners.add(listener);
	}

	public void removeUserDictionaryListener(UserDictionaryListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Adds the word, whatever its case, and tells the listeners.
	 */
	public void addWord(String word) {
		synchronized (words) {
			if (!words.add(word.toLowerCase(Locale.ROOT)))
				return;
		}
		UserDictionaryEvent event = new UserDictionaryEvent(this);
		for (UserDictionaryListener listener : listeners)
			listener.userDictionaryChanged(event);
	}

	public boolean contains(String word) {
		synchronized (words) {
			return words.contains(word.toLowerCase(Locale.ROOT));
		}
	}
}
