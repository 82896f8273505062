package com.ibm.rdm.ba.infra.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * The connection preferences of the diagrams: how new connections are routed.
 */
public class ConnectionsPreferencePage extends AbstractPreferencePage {

	/** The routing of new connections: {@link #ROUTING_MANUAL} or {@link #ROUTING_RECTILINEAR}. */
	public static final String PREF_LINE_STYLE = "Connectors.lineStyle"; //$NON-NLS-1$

	/**
	 * The radio buttons store these as decimal text, like the int default, so the preference reads
	 * back with getInt.
	 */
	public static final int ROUTING_MANUAL = 0;

	public static final int ROUTING_RECTILINEAR = 1;

	@Override
	protected void addFields(Composite parent) {
		// Delegates so that subclasses extend addFieldEditors rather than addFields.
		addFieldEditors(parent);
	}

	/**
	 * Adds the page's fields; subclasses add theirs after these.
	 */
	protected void addFieldEditors(Composite parent) {
		addField(new RadioGroupFieldEditor(PREF_LINE_STYLE, "Connection routing", 1, new String[][] { //$NON-NLS-1$
				{ "Oblique", String.valueOf(ROUTING_MANUAL) }, //$NON-NLS-1$
				{ "Rectilinear", String.valueOf(ROUTING_RECTILINEAR) } }, parent)); //$NON-NLS-1$
	}

	/**
	 * Sets the defaults of the page's preferences.
	 */
	public static void initDefaults(IPreferenceStore store) {
		// New connections are oblique unless the user chooses otherwise.
		store.setDefault(PREF_LINE_STYLE, ROUTING_MANUAL);
	}
}
