/*
 * Drives the steps for creating a DOORS module for a list of repository entries: login, module
 * browsing, then name and description. The project, and through it the DOORS connection, comes
 * from the first entry. Accessors read the pages by name. getConnection also pushes any newly
 * typed credentials into the connection through the authentication page.
 */
package com.ibm.rdm.integration.ui.doors.wizard;

import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.doors.DoorsModule;
import com.ibm.rdm.integration.ui.doors.Icons;
import com.ibm.rdm.integration.ui.doors.Messages;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;

public class AssociationWizard extends Wizard  {

    private Project project;
    private List<Entry> entries;
    protected DoorsConnection connection;


    public AssociationWizard(List<Entry> entries) {
        setWindowTitle(Messages.AssociationWizard_Create_Module_In_Doors);
        setNeedsProgressMonitor(true);
        this.entries = entries;
        // This needs at least one entry, and the first entry's project decides the connection for
        // all of them.
        project = ProjectUtil.getInstance().getProject(entries.get(0));
        connection = DoorsConnection.getConnection(project);
        setDefaultPageImageDescriptor(Icons.DOORS_WIZARD_BANNER);
    }

    @Override
    public void addPages() {
        addPage(new AuthenticationPage(connection));
        addPage(new ModuleBrowserPage());
        addPage(new NameDoorsModulePage());
    }

    public DoorsConnection getConnection() {
        // The page copies typed credentials into the connection and clears its changed flag, so
        // this call has side effects.
        return ((AuthenticationPage) getPage(AuthenticationPage.PAGE_NAME)).getConnection();
    }
    
    public void setConnection(DoorsConnection con){
        connection = con;
    }

    public boolean hasAuthInfoChanged() {
        return ((AuthenticationPage)getPage(AuthenticationPage.PAGE_NAME)).hasAuthInfoChanged();
    }

	public DoorsModule getSelectedDoorsModule() {
		// The literal names must match the names the pages were created with, or getPage returns
		// null and the cast call fails.
		return ((ModuleBrowserPage) getPage("SelectionPage")).getSelection(); //$NON-NLS-1$
	}
	
	public String getDocumentName() {
		return ((NameDoorsModulePage) getPage("NameDoorsModulePage")).getDocumentName(); //$NON-NLS-1$
	}

	public String getDescription() {
		return ((NameDoorsModulePage) getPage("NameDoorsModulePage")).getDocumentDescription(); //$NON-NLS-1$
	}

	protected Entry getEntry() {
		if (entries.size() > 0)
			return entries.get(0);
		return null;
	}

	@Override
	public boolean performFinish() {
		// This is called only for its side effect of applying credentials and the
		// store-credentials choice, and its result is discarded.
		getConnection();
		return true;
	}

	@Override
	public boolean canFinish() {
		// Finish needs every page complete and no unapplied credential edits. Typing a password
		// sets the flag, and only a getConnection call clears it.
		if (!hasAuthInfoChanged() && super.canFinish()) {
			return true;
		}
		return false;
	}
}
