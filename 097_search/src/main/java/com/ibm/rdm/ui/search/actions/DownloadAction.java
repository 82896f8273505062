/*
 * Opens the download wizard for the selected repository entries. The action is enabled only when
 * the selection is non-empty and each object is an IAdaptable that adapts to an Entry. run passes
 * the selection to the wizard and opens it in a dialog on the shell of the part's workbench
 * window.
 */
package com.ibm.rdm.ui.search.actions;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.wizards.DownloadWizard;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class DownloadAction extends SelectionAction {

	public static final String ID = "rdm.search.download"; //$NON-NLS-1$

	public DownloadAction(IWorkbenchPart part, ISelectionProvider provider) {
		super(part);
		setText(RDMUISearchMessages.Download);
		setId(ID);
		setImageDescriptor(Icons.DOWNLOAD_ICON);
		setSelectionProvider(provider);
	}

	protected boolean calculateEnabled() {
		List selection = getSelectedObjects();

		if (selection.isEmpty())
			return false;

		for (int i = 0; i < selection.size(); i++) {
			Object obj = selection.get(i);
			if (!(obj instanceof IAdaptable)) {
				return false;
			}
			IAdaptable adaptable = (IAdaptable) obj;
			
			Entry resource = adaptable.getAdapter(Entry.class);
			
			if( resource == null ){
				return false;
			}
		}

		return true;
	}

	public void run() {
		IWorkbenchWindow window = getWorkbenchPart().getSite().getWorkbenchWindow();

		DownloadWizard wizard = new DownloadWizard();
		// The wizard receives the selected objects themselves, not the entries they adapt to.
		wizard.setSelectedObjects(getSelectedObjects());
		WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
		dialog.open();
	}

}
