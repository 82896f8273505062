/*
 * Supplies the process UI plugin's preference store to the inherited diagram preference
 * initializer, so its defaults go to that store.
 */
package com.ibm.rdm.ba.process.ui.diagram.part;

import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.ui.diagram.preferences.BADiagramPreferenceInitializer;

import org.eclipse.jface.preference.IPreferenceStore;

public class ProcessDiagramPreferenceInitializer extends BADiagramPreferenceInitializer {
	protected IPreferenceStore getPreferenceStore() {
		return ProcessUIPlugin.getInstance().getPreferenceStore();
	}
}
