package com.ibm.sid.ui.rdm.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.commands.SetStructuralFeatureCommand;
import com.ibm.sid.model.diagram.ModelElement;
import com.ibm.sid.model.flow.FlowPackage;
import com.ibm.sid.model.flow.UIActivity;
import com.ibm.sid.ui.rdm.Messages;
import com.ibm.sid.ui.rdm.SIDRemoteResources;
import com.ibm.sid.ui.rdm.SIDUIRDMPlugin;

import java.io.IOException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;

/**
 * Makes a new document in the repository, named after the selected screen flow activity, and
 * makes the activity open it.
 */
abstract class NewRemoteResourceForActivityAction extends SIDSelectionAction {

	NewRemoteResourceForActivityAction(IEditorPart editor) {
		super(editor);
	}

	protected boolean calculateEnabled() {
		return getSelectedModels(UIActivity.class).size() == 1 && getSelectedObjects().size() == 1;
	}

	/** The MIME type of the new document. */
	protected abstract String getMimeType();

	/** A new, empty document with the given name. */
	protected abstract ModelElement createDocument(String name);

	public void run() {
		UIActivity activity = getSelectedModels(UIActivity.class).get(0);
		// The activity's display name is offered as the default.
		String name = askName(getText(), Messages.NewRemoteResource_Name, activity.getDisplayName());
		// A null or blank name creates nothing.
		if (name == null || name.trim().length() == 0)
			return;
		try {
			// The new document goes into the project that holds the edited document.
			URI created = SIDRemoteResources.create(getEditorURI(), name, getMimeType(), createDocument(name));
			execute(new SetStructuralFeatureCommand(getText(), activity, FlowPackage.Literals.UI_ACTIVITY__PATH, created));
		} catch (IOException e) {
			RDMPlatform.log(SIDUIRDMPlugin.PLUGIN_ID, e);
			MessageDialog.openError(getShell(), getText(), e.getMessage());
		}
	}
}
