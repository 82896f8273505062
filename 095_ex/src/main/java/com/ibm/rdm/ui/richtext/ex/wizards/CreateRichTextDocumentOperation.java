/*
 * Creates a new rich-text resource whose DocumentRoot holds a named Text element with a Body. A
 * caller may pass flow elements to fill the body; populateResource adds them, or one empty
 * Paragraph when none were given, and then adds the root to the resource.
 */
package com.ibm.rdm.ui.richtext.ex.wizards;

import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.ui.gef.operations.CreateResourceOperation;

import java.util.List;

import org.eclipse.emf.ecore.resource.Resource;

public class CreateRichTextDocumentOperation extends CreateResourceOperation {

	/**
	 * Flow elements for the body; null means the body gets one empty Paragraph.
	 */
	private List<FlowType> contents;
	
	public CreateRichTextDocumentOperation() {
		// Passing null gives a document with a single empty paragraph.
		this(null);
	}
	
	/**
	 * 
	 * @param contents is an optional list of flow elements to be contained in
	 * a rich:body. 
	 */
	public CreateRichTextDocumentOperation(List<FlowType> contents) {
		super("application/x-com.ibm.rdm.richtext+xml");
		this.contents = contents;
	}
	
	public String getTitle() {
		return "CreateRichTextDocumentOperation#getTitle()";
	}

	@Override
	protected void populateResource(Resource resource, String name) {

		DocumentRoot docRoot = RichExtensionsFactory.eINSTANCE.createDocumentRoot();
		Text html = RichExtensionsFactory.eINSTANCE.createText();
		// A null name leaves the Text unnamed.
		if (name != null)
			html.setName(name);
		docRoot.setText(html);
		Body body = RichtextFactory.eINSTANCE.createBody();
		html.setBody(body);
		// An empty but non-null list is added as is, so the body ends up with no children.
		if (contents != null)
			body.getChildren().addAll(contents);
		else {
			Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
			body.getChildren().add(para);
		}			
		
		// The root is added only after its tree is fully built.
		resource.getContents().add(docRoot);
	}
}
