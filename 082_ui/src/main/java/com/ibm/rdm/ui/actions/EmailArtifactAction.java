/*
 * Workbench action that emails links to the selected artifacts. It is enabled only when every
 * selected object adapts to Entry. On run it takes the repository of the first selected entry and
 * asks the platform adapter manager for an IEmailProvider bound to that repository. It then hands
 * the provider one EmailEntry (short name plus URL) per selected entry and runs the provider only
 * if the provider reports itself enabled.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

public class EmailArtifactAction extends SelectionAction {

    public static final String ID = "EmailLink"; //$NON-NLS-1$	

    public EmailArtifactAction(IWorkbenchPart part, ISelectionProvider selectionProvider) {
        super(part);
        setText(RDMUIMessages.EmailArtifactAction_Email_Link);
        setId(ID);
        setSelectionProvider(selectionProvider);
    }

    @Override
    protected boolean calculateEnabled() {

        // An empty selection disables the action. A single element that is not IAdaptable, or that
        // has no Entry adapter, also disables it, so three entries plus one non-entry object yield
        // false.
        List selection = getSelectedObjects();

        if (selection.size() == 0) {
            return false;
        }

        for (int i = 0; i < selection.size(); i++) {
            if (!(selection.get(i) instanceof IAdaptable)) {
                return false;
            }

            IAdaptable adaptable = (IAdaptable) selection.get(i);
            Entry resource = adaptable.getAdapter(Entry.class);
            if (resource == null) {
                return false;
            }
        }
        return true;
    }

    private List<EmailEntry> getEntries() {
		List selection = getSelectedObjects();
		List<EmailEntry> entries = new ArrayList<EmailEntry>();
		for (int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable) selection.get(i);
			Entry resource = adaptable
					.getAdapter(Entry.class);
			// Objects without an Entry adapter are skipped rather than failing, so the list can be
			// shorter than the selection.
			if (resource != null) {
				entries.add(new EmailEntry(
						resource.getShortName(), resource.getUrl()));
			}
		}
		return entries;
	}
    
    private Repository getRepository(){
    	List selection = getSelectedObjects();
    	// Only the first selected element is consulted because the loop returns on its first pass;
    	// null comes back only for an empty selection. That element's repository URL is used to
    	// look up the matching client Repository in the RepositoryList.
    	for (int i = 0; i < selection.size(); i++) {
			IAdaptable adaptable = (IAdaptable) selection.get(i);
			Entry resource = adaptable
					.getAdapter(Entry.class);
			com.ibm.rdm.client.api.Repository jfsRepo = resource.getRepository();
			return RepositoryList.getInstance().getRepository(jfsRepo.getUrl());
		}
    	
    	return null;
    }
    
	public void run() {
		Repository repo = getRepository();
		if (repo != null) {
			IEmailProvider  action = Platform.getAdapterManager()
			.getAdapter(repo, IEmailProvider.class);
			
			action.setEntries(getEntries());
			if (action.isEnabled())
				action.run();
		}
	}
}
