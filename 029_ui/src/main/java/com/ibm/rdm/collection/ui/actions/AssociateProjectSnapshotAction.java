/*
 * Lets the user pick which project snapshot, or live artifacts, a collection open in the part is
 * tied to. The constructor resolves the project once from the part's Resource URL. run builds a
 * default choice from the collection's current snapshot, opens the dialog with a create permission
 * flag, and runs an undoable command only when the choice changes. Enablement requires a
 * collection in the part and save permission in that project.
 */
package com.ibm.rdm.collection.ui.actions;

import com.ibm.rdm.baseline.ui.Icons;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.commands.AssociateProjectSnapshotCommand;
import com.ibm.rdm.collection.ui.dialogs.AssociateProjectSnapshotDialog;
import com.ibm.rdm.collection.ui.editor.CollectionRootContext;
import com.ibm.rdm.collection.ui.wizards.NewCollectionWizardPage;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.gef.contexts.RootContext;

import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IWorkbenchPart;

public class AssociateProjectSnapshotAction extends WorkbenchPartAction {
	
	public static final String ID = "com.ibm.rdm.collection.ui.actions.AssociateProjectSnapshotAction"; //$NON-NLS-1$

	/**
	 * Resolved only in the constructor and never refreshed; it stays null when the part has no
	 * Resource adapter or the resource has no URL.
	 */
	private Project project = null;
	/**
	 * Label preselected in the dialog, recomputed on each run.
	 */
	private String selection;

	public AssociateProjectSnapshotAction(IWorkbenchPart part) {
		super(part);
		setProject(part);
		setId(ID);
		setText(CollectionUIMessages.AssociateProjectSnapshotAction);
		setImageDescriptor(Icons.BASELINE);
	}

	public void run() {
		ArtifactCollection collection = getCollection();
		if (collection != null) {
			Artifact projectSnapshot = collection.getProjectSnapshot();

			//Set default selection
			
			if (projectSnapshot == null) {
				selection = NewCollectionWizardPage.LIVE_ARTIFACTS;
			}
			else {
				selection = BaselineUtil.getBaselineNameAndCreationDateString(project,projectSnapshot.getUri().toString());
			}
			
			// An empty snapshot name from BaselineUtil also falls back to the live-artifacts
			// default.
			if(selection.equals("")){ //$NON-NLS-1$
				selection = NewCollectionWizardPage.LIVE_ARTIFACTS;
			}
			
			
			// Only controls whether the dialog offers snapshot creation; it does not affect
			// enablement.
			boolean allowCreate = ProjectUtil.getInstance().hasPermission("com.ibm.rrs.createProjectSnapshot",project);
			
			
			AssociateProjectSnapshotDialog dialog = new AssociateProjectSnapshotDialog(getWorkbenchPart().getSite().getShell(), project, selection, allowCreate );
			if (dialog.open() == Dialog.OK) {
				
				URI newProjectSnapshot=null;
				// Any dialog result that is not an EMF URI, including null, leaves
				// newProjectSnapshot null.
				if(dialog.getSnapshot() instanceof URI){
					newProjectSnapshot = dialog.getSnapshot(); 
				}
				
				// With an existing snapshot the command is skipped when the dialog returns the
				// identical URI object; with no snapshot it is skipped when no URI was chosen.
				// Every other case executes the command on the part's command stack.
				boolean doIt=true;
				
				if(projectSnapshot!=null){
					if(projectSnapshot.getUri()==newProjectSnapshot){
						doIt = false;
					}
				}
				else if(newProjectSnapshot==null){
					doIt = false;	
				}
				if(doIt)
					getCommandStack().execute(new AssociateProjectSnapshotCommand(collection, newProjectSnapshot));	
			}
		}
	}

	protected boolean calculateEnabled() {				
		if (getCollection() != null && ProjectUtil.getInstance().hasPermission("com.ibm.rrs.saveResource",project)) 
				return true;

		return false;
	}
	
	private ArtifactCollection getCollection() {
		// Returns null when the part has no RootContext adapter, which also disables the action.
		CollectionRootContext context = (CollectionRootContext) getWorkbenchPart().getAdapter(RootContext.class);
		if (context != null)
			return context.getCollection();
		return null;
	}
	
	private void setProject(IWorkbenchPart part) {
		Resource resource = part.getAdapter(Resource.class);
		if (resource != null) {
			URL url = resource.getURL();
			if (url != null)
				project = ProjectUtil.getInstance().getProject(url).getJFSProject();
		}
	}

}
