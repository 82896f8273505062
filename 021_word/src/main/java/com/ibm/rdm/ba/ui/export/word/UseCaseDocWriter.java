/*
 * Exports a use case's details body to Word as rich text.
 */
package com.ibm.rdm.ba.ui.export.word;

import com.ibm.rdm.ba.usecase.Usecase;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.richtext.export.word.RichTextDocWriter;

import org.eclipse.emf.ecore.resource.Resource;

public class UseCaseDocWriter extends RichTextDocWriter {

	@Override
	protected Body getRichTextBody(Entry entry) {
		return getElement(entry).getDetails();
	}
	
	@Override
	public Usecase getElement(Entry entry) {
		Resource resource = getResource(getURI(entry));
		// Expects the first root object of the entry's resource to be a Usecase.
		return (Usecase) resource
				.getContents().get(0);
	}	
	

}
