/*
 * Stand-in for the document-generation engine's launcher (com.ibm.rational.rpe): the template libraries the launcher offers templates from (their
 * locations, URLs or folders), kept in the user's preferences between runs.
 */
package com.ibm.rational.rpe.launcher.api.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class LibraryAccessor {

	private static final String KEY = "libraryLocations"; //$NON-NLS-1$
	private static final String SEPARATOR = "\n"; //$NON-NLS-1$

	private static LibraryAccessor instance;

	private final Preferences store = Preferences.userNodeForPackage(LibraryAccessor.class);
	private final List<String> libraryLocations = new ArrayList<String>();

	private LibraryAccessor() {
		String saved = store.get(KEY, ""); //$NON-NLS-1$
		if (saved.length() > 0) {
			libraryLocations.addAll(Arrays.asList(saved.split(SEPARATOR)));
		}
	}

	/**
	 * @return the accessor, holding the locations last saved
	 */
	public static synchronized LibraryAccessor getInstance() {
		if (instance == null) {
			instance = new LibraryAccessor();
		}
		return instance;
	}

	/**
	 * @return the library locations, changeable; {@link #saveToStore()} keeps the changes
	 */
	public List<String> getLibraryLocations() {
		return libraryLocations;
	}

	/**
	 * Adds the locations not yet listed, in their order.
	 */
	public void addLibraryLocations(String[] locations) {
		for (String location : locations) {
			if (!libraryLocations.contains(location)) {
				libraryLocations.add(location);
			}
		}
	}

	/**
	 * Writes the locations to the user's preferences.
	 */
	public void saveToStore() {
		store.put(KEY, String.join(SEPARATOR, libraryLocations));
		try {
			store.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException("The template library locations could not be saved", e); //$NON-NLS-1$
		}
	}
}
