/*
 * Gives one point for reading and changing spell-check settings, which live in two stores. The
 * three Integer-keyed ignore options are kept in the text analyzer's spell checker preferences,
 * and the String-keyed dictionary and enable flags are kept in the plug-in preference store.
 * Writes go through basicSetValue, which skips values equal to the current one and reports whether
 * anything changed. setValue and setValues then notify listeners once, passing only the changed
 * names and values. Analyzer options are written inside SpellCheckJob.pauseAndExec, so no check
 * runs while they change. The listener list is static.
 */
package com.ibm.rdm.ui.richtext.spelling;

import com.ibm.rcp.textanalyzer.TextAnalyzerException;
import com.ibm.rcp.textanalyzer.TextAnalyzerFactory;
import com.ibm.rdm.ui.richtext.RichTextPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SpellCheckPreferences {

	public static final String USE_PLATFORM_DICTIONARY = "";	 //$NON-NLS-1$
	public static final Integer PREF_IGNORE_WORD_URLS = 8;
	public static final Integer PREF_IGNORE_WORD_IN_UPPERCASE = 2;
	public static final Integer PREF_IGNORE_WORD_WITH_NUMBER = 1;


	public static final String PREF_DICTIONARY = "com.ibm.rdm.ui.richtext.spelling.dictionaryname"; //$NON-NLS-1$
	public static final String PREF_ENABLE_SPELL_CHECK = "com.ibm.rdm.ui.richtext.spelling.enable"; //$NON-NLS-1$


	private static final SpellCheckPreferences INSTANCE = new SpellCheckPreferences();
	static List<SpellingSettingsChangeListener> listeners = new ArrayList<SpellingSettingsChangeListener>();

	private SpellCheckPreferences() {		
	}

	public static SpellCheckPreferences getInstance() {
		return INSTANCE;
	}

	/**
	 * Precondition: name and value are non-null. Every key takes a Boolean except the dictionary,
	 * which takes a String, and a value of another type fails a cast. Unknown names throw
	 * IllegalArgumentException. Returns true when a write was attempted.
	 */
	private boolean basicSetValue(final Object name, final Object value) {
		assert name != null && value != null;

		if (name.equals(PREF_IGNORE_WORD_IN_UPPERCASE) || name.equals(PREF_IGNORE_WORD_WITH_NUMBER) || name.equals(PREF_IGNORE_WORD_URLS)) {
			try {
				// oldVal is autoboxed, so a Boolean value equal to it returns false and nothing is
				// written or fired. If the read fails, the error is logged and the write still
				// goes ahead.
				boolean oldVal = TextAnalyzerFactory.getSpellCheckerPreference().getBooleanPreference((Integer) name);
				if (value.equals(oldVal)) {
					return false;
				}
			} catch(TextAnalyzerException e) {
				RichTextPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.rdm.ui.richtext", e.getLocalizedMessage(), e)); //$NON-NLS-1$
			}

			// Pending spell checks are flushed, and the option is set while the job is paused. A
			// failed write is only logged, and the method still reports a change.
			SpellCheckJob.getInstance().pauseAndExec(false, new Runnable() {
				@Override
				public void run() {
					try {
						TextAnalyzerFactory.getSpellCheckerPreference().setBooleanPreference((Integer) name, (Boolean) value);
					}catch(TextAnalyzerException e) {
						RichTextPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.rdm.ui.richtext", e.getLocalizedMessage(), e)); //$NON-NLS-1$
					}
				}
			});
		} else if (name.equals(PREF_DICTIONARY)) {
			if (value.equals(RichTextPlugin.getDefault().getPreferenceStore().getString((String) name))) {//check the previous preference value to see if we should bothering to set the preference at all.
				return false;
			}
			RichTextPlugin.getDefault().getPreferenceStore().setValue((String) name, (String) value);

		} else if (name.equals(PREF_ENABLE_SPELL_CHECK)) {
			if (value.equals(RichTextPlugin.getDefault().getPreferenceStore().getBoolean((String) name))) {//check the previous preference value to see if we should bothering to set the preference at all.
				return false;
			}
			RichTextPlugin.getDefault().getPreferenceStore().setValue((String) name, (Boolean) value);
		} else {
			// Any key other than the five handled above is rejected.
			throw new IllegalArgumentException();
		}

		return true;
	}

	public void setValue(Object name, Object value) {
		if (basicSetValue(name, value)) {
			// Wraps the single change in one-element arrays, the same shape that setValues sends.
			Object[] names = new Object[] {name};
			Object[] values = new Object[] {value};

			fireSettingsChanged(names, values);
		}
	}

	/**
	 * Takes alternating names and values, for example (PREF_DICTIONARY, "x",
	 * PREF_ENABLE_SPELL_CHECK, true). An odd count is rejected before anything is written. Pairs
	 * are written in order; if a later pair throws, earlier writes stay and no event is fired.
	 */
	public void setValues(Object... nameValuePairs) {
		if (nameValuePairs.length % 2 != 0) {
			throw new IllegalArgumentException();
		}

		ArrayList<Object> changedNames = new ArrayList<Object>();
		ArrayList<Object> changedValues = new ArrayList<Object>();

		for (int i = 0; i < nameValuePairs.length; i += 2) {
			Object name = nameValuePairs[i];
			Object value = nameValuePairs[i + 1];
			boolean changed  = basicSetValue(name, value);

			if (changed) {
				changedNames.add(name);
				changedValues.add(value);
			}
		}

		assert changedNames.size() == changedValues.size();

		// Listeners get one event covering every changed pair, and no event when nothing changed.
		if (changedNames.size() > 0) {
			fireSettingsChanged(changedNames.toArray(), changedValues.toArray());
		}
	}

	/**
	 * Analyzer keys are read from the analyzer's preferences; other keys are read from the plug-in
	 * store as String names.
	 */
	public boolean getBoolean(Object name) {
		if (name.equals(PREF_IGNORE_WORD_IN_UPPERCASE) || name.equals(PREF_IGNORE_WORD_WITH_NUMBER) || name.equals(PREF_IGNORE_WORD_URLS)) {
			try {
				return TextAnalyzerFactory.getSpellCheckerPreference().getBooleanPreference((Integer) name);
			} catch(TextAnalyzerException e) {
				RichTextPlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.rdm.ui.richtext", e.getLocalizedMessage(), e)); //$NON-NLS-1$
			}
		}

		return RichTextPlugin.getDefault().getPreferenceStore().getBoolean((String) name);
	}

	public String getString(String name) {
		return RichTextPlugin.getDefault().getPreferenceStore().getString(name);
	}

	/**
	 * Defaults for the analyzer keys are fixed at true here and not read from the analyzer.
	 */
	public boolean getDefaultBoolean(Object name) {
		if (name.equals(PREF_IGNORE_WORD_IN_UPPERCASE) || name.equals(PREF_IGNORE_WORD_WITH_NUMBER) || name.equals(PREF_IGNORE_WORD_URLS)) {
			return true;
		} else {
			return RichTextPlugin.getDefault().getPreferenceStore().getDefaultBoolean((String) name);
		}
	}

	public String getDefaultString(String name) {
		return RichTextPlugin.getDefault().getPreferenceStore().getDefaultString(name);
	}

	/**
	 * Listeners are called in registration order on the thread that made the change.
	 */
	private void fireSettingsChanged(Object[] names, Object[] values) {
		for (SpellingSettingsChangeListener l : listeners) {
			l.settingsChanged(names, values);
		}
	}


	public static interface SpellingSettingsChangeListener {
		public void settingsChanged(Object[] names, Object[] values);
	}

	public void addSettingsChangeListener(SpellingSettingsChangeListener listener) {
		listeners.add(listener);
	}

	public void removeSettingsChangeListener(SpellingSettingsChangeListener listener) {
		listeners.remove(listener);
	}
}
