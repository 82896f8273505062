/*
 * Provides the general diagram preference page, bound to the common UI plug-in's preference store.
 * The constructor selects that store before any field is built, and addFields then adds a titled
 * group. The static initDefaults is what CommonPreferenceInitializer calls to seed defaults.
 */
package com.ibm.rdm.ba.ui.diagram.preferences;

import com.ibm.rdm.ba.infra.ui.preferences.DiagramsPreferencePage;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.Messages;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * The general preference page for common diagram settings.
 * 
 */
public class CommonGeneralPreferencePage extends DiagramsPreferencePage {
	
	private String LOCAL_SETTINGS_GROUP_LABEL = Messages.CommonGeneralPreferencePage_localGroup_label;

	/**
	 * Constructor.
	 */
	public CommonGeneralPreferencePage() {
		// Set the preference store for the preference page.
		setPreferenceStore(CommonUIPlugin.getPlugin().getPreferenceStore());
	}

	protected void addFields(Composite parent) {
		Group linksGroup = new Group(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		linksGroup.setLayout(gridLayout);
		// The group spans two parent columns and fills horizontally; GridData takes effect only
		// when the parent uses a GridLayout.
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 2;
		linksGroup.setLayoutData(gridData);
		linksGroup.setText(LOCAL_SETTINGS_GROUP_LABEL);
	}

	/**
	 * Writes nothing, so the initializer's call leaves the store unchanged.
	 */
	public static void initDefaults(IPreferenceStore preferenceStore) {
	}
	
}
