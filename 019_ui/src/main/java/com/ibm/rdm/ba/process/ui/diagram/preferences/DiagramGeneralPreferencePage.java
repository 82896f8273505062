/*
 * General diagram preference page whose only change from its base is using the process UI
 * plug-in's preference store.
 */
package com.ibm.rdm.ba.process.ui.diagram.preferences;

import com.ibm.rdm.ba.infra.ui.preferences.DiagramsPreferencePage;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;

public class DiagramGeneralPreferencePage extends DiagramsPreferencePage {

	 public DiagramGeneralPreferencePage() {
		    super();
		    setPreferenceStore(ProcessUIPlugin.getInstance().getPreferenceStore());
	 }
	 
}
