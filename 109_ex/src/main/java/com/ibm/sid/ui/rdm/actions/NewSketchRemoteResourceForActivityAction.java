/*
 * Provides the sketch variant of the shared new-document action: the sketch MIME type, and an
 * empty sketch document with a sketch diagram, both given the name the user typed. The inherited
 * run asks for the name, stores the document remotely and sets the selected activity's path to it
 * in one command.
 */
package com.ibm.sid.ui.rdm.actions;

import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.sid.model.diagram.ModelElement;
import com.ibm.sid.model.sketch.SketchDocument;
import com.ibm.sid.model.sketch.SketchFactory;
import com.ibm.sid.ui.rdm.Messages;

import org.eclipse.ui.IEditorPart;

/**
 * Makes a new sketch for the selected screen flow activity.
 */
public class NewSketchRemoteResourceForActivityAction extends NewRemoteResourceForActivityAction {

	public static final String ID = "com.ibm.sid.activity.newSketch"; //$NON-NLS-1$

	public NewSketchRemoteResourceForActivityAction(IEditorPart editor) {
		super(editor);
		setId(ID);
		setText(Messages.NewSketchRemoteResourceForActivityAction_Text);
	}

	protected String getMimeType() {
		return MimeTypeRegistry.SKETCH.getMimeType();
	}

	protected ModelElement createDocument(String name) {
		SketchDocument document = SketchFactory.eINSTANCE.createSketchDocument();
		document.setName(name);
		document.setDiagram(SketchFactory.eINSTANCE.createSketchDiagram());
		document.getDiagram().setName(name);
		return document;
	}
}
