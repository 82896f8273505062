/*
 * Wizard page wrapping a PackagePanel for choosing a package on the ReqPro server. It listens to
 * the panel and copies the panel's completeness and error message onto the page. Each time the
 * page is shown, it asks the owning RequirementsWizard for the current connection. It reloads the
 * panel on the first visit or when server, project, user name or password differ from the panel's
 * values, so moving back and forth with unchanged credentials keeps the panel's state.
 */
package com.ibm.rdm.integration.ui.wizards;

import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.integration.ui.widget.PackagePanel;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class PackagePage extends WizardPage implements PanelChangeListener {
	
	public static final String PAGE_NAME = "Package"; //$NON-NLS-1$
	
	private PackagePanel packagePanel;

	/**
	 * Passed to the panel on each reload; the create wizard sets it true, and the import wizard
	 * leaves it false.
	 */
	private boolean bCreate;

	private boolean isPageVisited;


	public PackagePage() {
		super(PAGE_NAME,Messages.PackagePage_title,null);
	}
	
	/**
	 * Valid only after createControl, because the panel is built there.
	 */
	public String getPackagePath(){
		return packagePanel.getSelectedPackage(); 
	}
	
	public String getPackageKey(){
		return packagePanel.getSelectedPackageKey(); 
	}
	
	public void setCreateRequirements(boolean value) {
		this.bCreate = value;
	}
	
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();	
		composite.setLayout(layout);
		createPackagePanel(composite);
		setControl(composite);
	}
	
	private void createPackagePanel(Composite composite) {
		packagePanel = new PackagePanel(composite, getContainer());
		packagePanel.addPanelListener(this);
	}

	/**
	 * Called by the panel on change; its completeness decides whether the wizard can move past
	 * this page.
	 */
	public void panelChanged(PanelChangeEvent event) {
		setPageComplete(event.isComplete());
		setErrorMessage(packagePanel.getErrorMessage());
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		
		if(visible){
			// The cast needs the owning wizard to be a RequirementsWizard.
			ReqProConnection connection = ((RequirementsWizard)getWizard()).getConnection();

			// The condition short-circuits, so hasConnectionChanged is not called on the first
			// visit.
			if(!isPageVisited || hasConnectionChanged(connection)){
				
				isPageVisited = true;

				packagePanel.setCreateRequirements(bCreate);
				packagePanel.setConnection(connection.getReqProServer(), 
						connection.getReqProProject(), connection.getSessionReqProUserName(), 
						connection.getSessionReqProPassword(), connection.getSessionReqProPackage());
			}
		}
	}

	/**
	 * Any single mismatch, for example a changed password, counts as a change. The panel's getters
	 * must not return null, since equals is called on them.
	 */
	private boolean hasConnectionChanged(ReqProConnection connection){	
		if(packagePanel.getServer().equals(connection.getReqProServer()) 
				&& packagePanel.getProject().equals(connection.getProjectName()) &&
				packagePanel.getUserName().equals(connection.getReqProUserName()) && 
				packagePanel.getPassword().equals(connection.getReqProPassword())){
			return false;			
		}
		return true;
	}
	
	@Override
	public void dispose() {
		packagePanel.removePanelListener(this);
 	}

}
