/*
 * Works out the spell-checking language and builds spell checkers from the text analyzer factory.
 * The locale code comes from the dictionary preference of the rich text plugin, falls back to the
 * platform NL when that is empty, and is normalized to hyphen form such as "en-US"; localeFor
 * turns such a code into a Locale. Support for a code is tested by setting it on a throwaway
 * checker, and the answer is cached.
 */
package com.ibm.rdm.ui.richtext.spelling;

import com.ibm.rcp.textanalyzer.TextAnalyzerException;
import com.ibm.rcp.textanalyzer.TextAnalyzerFactory;
import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.RichTextPlugin;

import java.util.HashMap;
import java.util.Locale;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.util.NLS;

public class SpellCheckUtil {

    /**
     * Keyed by the hyphenated code and never cleared, so each code is probed at most once per run.
     */
    private static final HashMap<String, Boolean> LOCALE_SUPPORT = new HashMap<String, Boolean>();
	
	public static Locale getSpellcheckLocale() {
	    return localeFor(getSpellcheckLocaleCode());
	}
	
	public static String getSpellcheckLocaleCode() {
        Plugin plugin = RichTextPlugin.getDefault();
        String locale = plugin.getPluginPreferences().getString("com.ibm.rdm.ui.richtext.spelling.dictionaryname");

        // An empty preference means no dictionary was chosen, so the platform locale is used
        // instead.
        if ("".equals(locale) ) {
            locale = getPlatformLocaleCode();  
        } 
        return locale.replace('_', '-');
	}

    public static boolean isLocaleSupported(String locale) {
        // Normalizing first lets "en_US" and "en-US" share one cache entry.
        locale = locale.replace('_', '-');
        Boolean supported = LOCALE_SUPPORT.get(locale);
        if (supported == null) {
            supported = Boolean.TRUE;
            SpellChecker spChecker = TextAnalyzerFactory.getSpellCheckerInstance();
            try {
                spChecker.setLocale(locale);
            } catch (Throwable e) {
                supported = Boolean.FALSE;
            } finally {
                spChecker.dispose();
            }
            LOCALE_SUPPORT.put(locale, supported);
        }
        return supported;
    }

    public static Locale localeFor(String code) {
        // Example: "en_US" or "en-US" splits into "en" and "US"; "en" or "zh-Hant-TW" give a count
        // other than two and throw.
        String[] halves = code.split("[-_]");
        if (halves.length != 2)
            throw new IllegalArgumentException(NLS.bind(Messages.SpellCheckUtil_IllegalLocaleCode, code));
        return new Locale(halves[0], halves[1]);
    }

    public static boolean isDictionaryAvailable() {
        String locale = getSpellcheckLocaleCode();
        return isLocaleSupported(locale);
    }
    
    /**
     * Returns null when the locale cannot be set, after logging and disposing the checker, so
     * callers have to handle null.
     */
    public static SpellChecker createSpellChecker() {
        SpellChecker spChecker = TextAnalyzerFactory.getSpellCheckerInstance();
        try {
            String locale = getSpellcheckLocaleCode();
            spChecker.setLocale(locale);           
            return spChecker;
        } catch (TextAnalyzerException e) {
            RDMPlatform.log(RichTextPlugin.getPluginId(), Messages.SpellCheckJob_SpellChecker_Not_Updated, e, IStatus.ERROR);
            spChecker.dispose();
            return null;
        }
	}

    public static String getPlatformLocaleCode() {
        return Platform.getNL().replace("_", "-");  
    }
}
