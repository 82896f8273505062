/*
 * Sets up each workbench window before it opens and supplies the RDM action bar advisor that fills
 * its menus and tool bars.
 */
package com.ibm.rdm.ui.application;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ReqComposerWindowAdvisor extends WorkbenchWindowAdvisor {

	private static final Point DEFAULT_WINDOW_SIZE = new Point(1024, 768);
	
	public ReqComposerWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(DEFAULT_WINDOW_SIZE);
		configurer.setShowStatusLine(true);
		configurer.setTitle(RDMApplicationMessages.RDMApplication_Application_title);
		// putValue writes the preferences without firing change events: the fast view bar starts
		// on the left, and tabs use the traditional style.
		PlatformUI.getPreferenceStore().putValue(
				IWorkbenchPreferenceConstants.INITIAL_FAST_VIEW_BAR_LOCATION,
				IWorkbenchPreferenceConstants.LEFT);
		PlatformUI.getPreferenceStore().putValue("SHOW_TRADITIONAL_STYLE_TABS",
				"true");
		
	}
	
	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		// Each call returns a new advisor, which makes and registers that window's own actions.
		return new ReqComposerActionBarAdvisor(configurer);
	}
}
