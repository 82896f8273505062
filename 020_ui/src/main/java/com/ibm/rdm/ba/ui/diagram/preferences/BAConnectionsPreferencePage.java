/*
 * Adds one combo to the inherited connections preference page for choosing how connection labels
 * are shown. The superclass builds its editors first. The combo is then registered and filled with
 * one entry per ConnectionVisibilityPreference constant. The static initDefaults sets the
 * inherited defaults and then defaults this option to the ordinal of MANUAL.
 */
package com.ibm.rdm.ba.ui.diagram.preferences;

import com.ibm.rdm.ba.infra.ui.preferences.ComboFieldEditor;
import com.ibm.rdm.ba.infra.ui.preferences.ConnectionsPreferencePage;
import com.ibm.rdm.ba.ui.Messages;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class BAConnectionsPreferencePage extends ConnectionsPreferencePage {

	private ComboFieldEditor conenctionVisibiltyEditor = null;

	@Override
	protected void addFieldEditors(Composite parent) {
		
		super.addFieldEditors(parent);
		addVisibilityOption(parent);
	}

	protected void addVisibilityOption(Composite parent) {

        // connection label visibility
        conenctionVisibiltyEditor = new ComboFieldEditor(
                BAPreferenceConstants.PREF_CONNECTION_LABEL_VISIBLE,
                Messages.ConnectionsPreferencePage_connectionLabelVisible_label,
                parent, 1, true, SWT.NONE, 0, true);
        conenctionVisibiltyEditor.autoStorage = true;
        addField(conenctionVisibiltyEditor);
        Combo connectionVisibiltyCombo = conenctionVisibiltyEditor.getComboControl();
        // values() returns constants in declaration order, so combo item i shows the label of the
        // constant whose ordinal is i, the same kind of integer that initDefaults stores.
        for (ConnectionVisibilityPreference pref : ConnectionVisibilityPreference.values()) {
            connectionVisibiltyCombo.add(pref.getLabel());
        }

	}

	/**
	 * Adds nothing beyond the superclass commit.
	 */
	public boolean performOk() {

		return super.performOk();
	}

	public static void initDefaults(IPreferenceStore preferenceStore) {

        ConnectionsPreferencePage.initDefaults(preferenceStore);
		
        // defaults for connection label visibility
        preferenceStore.setDefault(
                BAPreferenceConstants.PREF_CONNECTION_LABEL_VISIBLE,
                ConnectionVisibilityPreference.MANUAL.ordinal());

	}
}
