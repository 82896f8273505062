package com.ibm.rdm.ba.usecase.ui.diagram.preferences;

import com.ibm.rdm.ba.infra.ui.preferences.DiagramsPreferencePage;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;

/**
 * <!-- begin-user-doc --> The <b>Preference Page</b> for GeneralPreferencePage<br>
 * <br>
 * You can provide any other modifications to this model object by directly editing this java file
 * <!-- end-user-doc -->
 */
public class DiagramGeneralPreferencePage extends DiagramsPreferencePage {

	public DiagramGeneralPreferencePage() {
		super();

		// General settings are stored in the use case plugin's store, the same one the initializer
		// fills with defaults.
		setPreferenceStore(UseCaseUIPlugin.getInstance()
				.getPreferenceStore());
	}

}
