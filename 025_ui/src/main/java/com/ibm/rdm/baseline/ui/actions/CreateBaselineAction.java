/*
 * Menu action that opens the new-baseline wizard for the project behind the first selected object.
 * calculateEnabled and launchWizard both rely on getProject, which resolves the selection through
 * adapters. The action is enabled only inside the project editor and only when a project resolves.
 */
package com.ibm.rdm.baseline.ui.actions;

import com.ibm.rdm.baseline.ui.Activator;
import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.wizards.NewBaselineWizard;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public class CreateBaselineAction extends SelectionAction {
	
	public final static String ID = "com.ibm.rdm.baseline.ui.CreateBaseline"; //$NON-NLS-1$
	
	public CreateBaselineAction(IWorkbenchPart part, ISelectionProvider selectionProvider) {
		super(part);	
		setText(Messages.CreateBaselineAction_Create_Baseline);
		setId(ID);
		setSelectionProvider(selectionProvider);
	}
	
	protected boolean calculateEnabled() {
		if (getWorkbenchPart() != null && getWorkbenchPart() instanceof IEditorPart) {
			IEditorPart part = (IEditorPart) getWorkbenchPart();
			// The editor site id must equal the project editor id exactly; any other editor, or a
			// non-editor part, keeps the action disabled.
			return part.getEditorSite().getId().equals("com.ibm.rdm.ui.explorer.ProjectEditor") && getProject() != null;  //$NON-NLS-1$
		}
		return false;
	}

	
	protected Project getProject() {
		// An empty selection has no project.
		if (getSelectedObjects().isEmpty()) {
			return null;
		}
		// Only the first selected object is considered; the rest of a multi-selection is ignored.
		Object object = getSelectedObjects().get(0);
		if (object instanceof IAdaptable) {
			IAdaptable adaptable = (IAdaptable) object;
			// A direct Project adapter is preferred; otherwise an Entry adapter is mapped to its
			// owning project.
			Project project = adaptable.getAdapter(Project.class);
			if (project != null) {
				return project;
			}
			Entry entry = adaptable.getAdapter(Entry.class);
			if (entry != null) {
				return ProjectUtil.getInstance().getProject(entry);
			}
		}
		return null;
	}
	
	public void run() 
	{
		launchWizard();
	}
	
	private void launchWizard() { 
		// Does nothing when the current selection has no project.
		Project project = getProject();
		// The project is resolved again here because the selection can change after enablement was
		// computed.
		if (project == null) {
			return;
		}
		NewBaselineWizard wizard = new NewBaselineWizard(project.getJFSProject(), true); 
		wizard.init(Activator.getDefault().getWorkbench(), null); 
		WizardDialog dlg = new WizardDialog(Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), wizard); 
		// The dialog is opened on the active workbench window's shell.
		dlg.open(); 
	}
}
