package com.ibm.rdm.ba.usecase.ui.diagram.preferences;

import com.ibm.rdm.ba.ui.diagram.preferences.BAConnectionsPreferencePage;
import com.ibm.rdm.ba.usecase.ui.UseCaseUIPlugin;

/**
 * <!-- begin-user-doc --> The <b>Preference Page</b> for ConnectionsPreferencePage<br>
 * <br>
 * You can provide any other modifications to this model object by directly editing this java file
 * <!-- end-user-doc -->
 */
public class DiagramConnectionsPreferencePage extends BAConnectionsPreferencePage {

    public DiagramConnectionsPreferencePage() {
        super();

        // Redirects the inherited page to the use case plugin's store; without it, edits would
        // land in the parent plugin's store.
        setPreferenceStore(UseCaseUIPlugin.getInstance()
                .getPreferenceStore());
    }
}
