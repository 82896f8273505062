package com.ibm.rdm.ui.richtext;

import com.ibm.rdm.richtext.model.Heading1;
import com.ibm.rdm.richtext.model.Heading2;
import com.ibm.rdm.richtext.model.Heading3;
import com.ibm.rdm.richtext.model.Heading4;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.ui.richtext.fonts.FontPreferences;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The <code>RichTextPlugin</code> class controls the bundle lifecycle and provides 
 * access to other plug-in specific artifacts (like the plug-in ID).
 *
 */
public class RichTextPlugin extends AbstractUIPlugin {

	/**
	 * The plug-in ID.
	 */
	public final static String PLUGIN_ID = "com.ibm.rdm.ui.richtext"; //$NON-NLS-1$

	/**
	 * The preference key of the textual font.
	 */
	public final static String PREF_TEXTUAL_FONT = PLUGIN_ID + ".font"; //$NON-NLS-1$

	/**
	 * The plug-in instance.
	 */
	private static RichTextPlugin INSTANCE;

	/**
	 * Creates a new instance.
	 */
	public RichTextPlugin() {
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set right after the superclass start so getDefault works while the defaults below are
		// registered.
		INSTANCE = this;
		Preferences preferences = getPluginPreferences();
		preferences.setDefault("com.ibm.rdm.ui.richtext.spelling.enable", true); //$NON-NLS-1$
		// The dictionary name defaults to an empty string, and spell checking defaults to enabled.
		preferences.setDefault("com.ibm.rdm.ui.richtext.spelling.dictionaryname", ""); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Each block type gets its own font default keyed by its model class; a new heading level
		// needs its own line here.
		PreferenceConverter.setDefault(FontPreferences.getInstance().getPreferenceStore(), FontPreferences.getFontPrefID(Paragraph.class), FontPreferences.BODY_FONT.getFontData());
		PreferenceConverter.setDefault(FontPreferences.getInstance().getPreferenceStore(), FontPreferences.getFontPrefID(Heading1.class), FontPreferences.HEADING1_FONT.getFontData());
		PreferenceConverter.setDefault(FontPreferences.getInstance().getPreferenceStore(), FontPreferences.getFontPrefID(Heading2.class), FontPreferences.HEADING2_FONT.getFontData());
		PreferenceConverter.setDefault(FontPreferences.getInstance().getPreferenceStore(), FontPreferences.getFontPrefID(Heading3.class), FontPreferences.HEADING3_FONT.getFontData());
		PreferenceConverter.setDefault(FontPreferences.getInstance().getPreferenceStore(), FontPreferences.getFontPrefID(Heading4.class), FontPreferences.HEADING4_FONT.getFontData());
	}

	/**
	 * {@inheritDoc}
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stop, so getDefault returns null while shutdown runs.
		INSTANCE = null;
		super.stop(context);
	}

	/**
	 * Returns the plug-in instance.
	 * 
	 * @return   The plug-in instance, or <code>null</code> when the plug-in is not started.
	 */
	public static RichTextPlugin getDefault() {
		return INSTANCE;
	}

	/**
	 * Returns the plug-in ID.
	 * 
	 * @return   The symbolic name of the bundle.
	 */
	public static String getPluginId() {
		// Fails with a NullPointerException when called before start or after stop, since
		// getDefault then returns null.
		return getDefault().getBundle().getSymbolicName();
	}
}
