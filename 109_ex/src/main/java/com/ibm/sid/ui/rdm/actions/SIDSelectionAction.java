package com.ibm.sid.ui.rdm.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.ui.dialogs.ResourceQueryDialog;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action of a sketching editor on the selected elements, with the dialogs the repository
 * actions share.
 */
abstract class SIDSelectionAction extends SelectionAction {

	SIDSelectionAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * The models of the selected edit parts that are of the given type.
	 */
	protected <T> List<T> getSelectedModels(Class<T> type) {
		List<T> models = new ArrayList<T>();
		for (Object o : getSelectedObjects()) {
			// Non-edit-part selections and models of other types are skipped, so the result can be
			// shorter than the selection.
			if (o instanceof EditPart && type.isInstance(((EditPart) o).getModel()))
				models.add(type.cast(((EditPart) o).getModel()));
		}
		return models;
	}

	protected Shell getShell() {
		return getWorkbenchPart().getSite().getShell();
	}

	/**
	 * The address of the document the editor shows.
	 */
	protected URI getEditorURI() {
		// Null when the part is not an editor.
		return getWorkbenchPart() instanceof IEditorPart ? EditorUtil.getEditorInputURI((IEditorPart) getWorkbenchPart()) : null;
	}

	/**
	 * Lets the user pick one repository resource of the given types; null if cancelled.
	 */
	protected URI chooseResource(String title, String label, String... mimeTypes) {
		ResourceQueryUtil.ResourceQueryCriteria criteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
		criteria.setMimeTypes(Arrays.asList(mimeTypes));
		URI uri = getEditorURI();
		// Without an editor address the search is not limited to a project.
		Project project = uri == null ? null : ProjectUtil.getInstance().getProject(uri.toString());
		ResourceQueryDialog dialog = new ResourceQueryDialog(getShell(), criteria, false, project);
		dialog.setDefaultSearchFieldText(""); //$NON-NLS-1$
		dialog.setShellText(title);
		dialog.setSearchFieldLabel(label);
		dialog.create();
		// Cancel, no result or an empty result all give null; only the first chosen resource is
		// returned.
		if (dialog.open() != Window.OK || dialog.getResult() == null || dialog.getResult().length == 0)
			return null;
		return dialog.getResult()[0];
	}

	/**
	 * Asks the user for a name; null if cancelled.
	 */
	protected String askName(String title, String prompt, String initial) {
		// No validator, so blank names are accepted here; callers reject them.
		InputDialog dialog = new InputDialog(getShell(), title, prompt, initial, null);
		return dialog.open() == Window.OK ? dialog.getValue() : null;
	}
}
