package com.ibm.rdm.ba.infra.ui.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;

/**
 * The general preferences of the diagrams.
 */
public class DiagramsPreferencePage extends AbstractPreferencePage {

	/** Whether connection labels of new connections are shown. */
	public static final String PREF_SHOW_CONNECTION_HANDLES = "General.showConnectionHandles"; //$NON-NLS-1$

	/** Whether deleting from the diagram asks for confirmation. */
	public static final String PREF_PROMPT_ON_DEL_FROM_DIAGRAM = "General.promptOnDelFromDiagram"; //$NON-NLS-1$

	@Override
	protected void addFields(Composite parent) {
		// Only the delete confirmation is edited here; the connection-handles preference has no
		// field on this page.
		addField(new BooleanFieldEditor(PREF_PROMPT_ON_DEL_FROM_DIAGRAM, "Confirm deleting from the diagram", parent)); //$NON-NLS-1$
	}

	/**
	 * Sets the defaults of the page's preferences.
	 */
	public static void initDefaults(IPreferenceStore store) {
		// Only the default of this preference is set by this page.
		store.setDefault(PREF_SHOW_CONNECTION_HANDLES, true);
		store.setDefault(PREF_PROMPT_ON_DEL_FROM_DIAGRAM, false);
	}
}
