/*
 * Provides the screen flow variant of the shared new-document action: the flow MIME type, and an
 * empty screen flow document with a flow diagram, both named with the text the user typed. The
 * inherited run prompts for that name, starting from the activity's display name. It then stores
 * the document in the repository and sets the activity's path to the new URI as an undoable
 * command.
 */
package com.ibm.sid.ui.rdm.actions;

import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.sid.model.diagram.ModelElement;
import com.ibm.sid.model.flow.FlowFactory;
import com.ibm.sid.model.flow.ScreenFlowDocument;
import com.ibm.sid.ui.rdm.Messages;

import org.eclipse.ui.IEditorPart;

/**
 * Makes a new screen flow for the selected screen flow activity.
 */
public class NewScreenFlowRemoteResourceForActivityAction extends NewRemoteResourceForActivityAction {

	public static final String ID = "com.ibm.sid.activity.newFlow"; //$NON-NLS-1$

	public NewScreenFlowRemoteResourceForActivityAction(IEditorPart editor) {
		super(editor);
		setId(ID);
		setText(Messages.NewScreenFlowRemoteResourceForActivityAction_Text);
	}

	protected String getMimeType() {
		return MimeTypeRegistry.FLOW.getMimeType();
	}

	protected ModelElement createDocument(String name) {
		ScreenFlowDocument document = FlowFactory.eINSTANCE.createScreenFlowDocument();
		document.setName(name);
		document.setDiagram(FlowFactory.eINSTANCE.createFlowDiagram());
		document.getDiagram().setName(name);
		return document;
	}
}
