/*
 * Adds the single setup page, a RestorePanel built from the template manager, under the localized
 * Restore_Tab title.
 */
package com.ibm.rdm.template.restore;

import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.taskcommon.PanelSetup;

public class RestorePanelSetup extends PanelSetup {
	public RestorePanelSetup(RestoreNotebook notebook) {
		super(notebook);
	}
	
	public void createPanels() {
		RestoreTemplateManager tm = (RestoreTemplateManager) notebookParent.getTaskTemplateManager();
		RDMResourceBundle resourceBundle = tm.getRdmResourceBundle();

		// Editable and unnamed; this constructor reads its initial values from restoreDataManager.
		RestorePanel panelObject = new RestorePanel(false, null, tm);
		addPanels(resourceBundle.getMessage("Restore_Tab"),"Power Restore",panelObject);
		
	}
}
