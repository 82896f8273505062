package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;

import org.eclipse.swt.SWT;

/**
 * Action that clears the selected dashboard filter
 * 
 */
public class ClearDashboardFilterAction extends DashboardFilterViewerAction {

	public static final String ID = "rdm.ui.dashboardfilter.clear"; //$NON-NLS-1$
	int responseCode;
	private AbstractArtifactsPage artifactsPage;

	/**
	 * @param page the artifacts page
	 * @param dashboardFilterViewer the dashboard filter viewer
	 */
	public ClearDashboardFilterAction(AbstractArtifactsPage page, AbstractArtifactsPage.DashboardFilterViewer dashboardFilterViewer) { 
		// The DEL key is bound as the accelerator, so pressing Delete clears the focused filter.
		super(dashboardFilterViewer , ExplorerMessages.ClearDashboardFilterAction_Clear);	
		this.artifactsPage = page;
		setId(ID);	    
		setAccelerator(SWT.DEL);
	}

	/**
	 * @param text action text to be displayed to the user
	 */
	public ClearDashboardFilterAction(String text) {
		super(null, text);	
		setId(ID);	    
		setAccelerator(SWT.DEL);
	}

	@Override
	public void run() {
		DashboardFilter filter = getSelectedDashboardFilter();
		if(filter != null) {
			try {
				artifactsPage.clearFilter(filter);				
			} catch (Exception e) { 
				RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
			}
		}	
	}

	@Override
	public boolean isEnabled() {
		if (getSelectedDashboardFilter() != null) {
			return true;
		}
		return false;
	}	
}
