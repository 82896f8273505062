package com.ibm.rdm.ba.usecase.ui.diagram.preferences;

import com.ibm.rdm.ba.ui.diagram.preferences.GridPreferencePage;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;

/**
 * <!-- begin-user-doc --> The <b>Preference Page</b> for GridPreferencePage<br>
 * <br>
 * You can provide any other modifications to this model object by directly editing this java file
 * <!-- end-user-doc -->
 */
public class DiagramGridPreferencePage extends GridPreferencePage {

	public DiagramGridPreferencePage() {
		super();

		// Grid settings read and write the use case plugin's store, not the one the superclass
		// would use.
		setPreferenceStore(UseCaseUIPlugin.getInstance()
				.getPreferenceStore());
	}
}
