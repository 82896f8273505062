package com.ibm.rdm.ba.usecase.ui.diagram.preferences;

import com.ibm.rdm.ba.infra.ui.preferences.AppearancePreferencePage;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;

/**
 * <!-- begin-user-doc --> The <b>Preference Page</b> for AppearancePreferencePage<br>
 * <br>
 * You can provide any other modifications to this model object by directly editing this java file
 * <!-- end-user-doc -->
 */
public class DiagramAppearancePreferencePage extends AppearancePreferencePage {

	public DiagramAppearancePreferencePage() {
		super();

		// Points the page at the use case plugin's store, so its values are read and saved
		// separately from the base diagram pages.
		setPreferenceStore(UseCaseUIPlugin.getInstance()
				.getPreferenceStore());
	}
}
