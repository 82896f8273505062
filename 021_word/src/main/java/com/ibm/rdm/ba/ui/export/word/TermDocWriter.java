package com.ibm.rdm.ba.ui.export.word;

import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.export.word.model.WordDocument;
import com.ibm.rdm.ui.export.word.provider.WordExportProvider;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Writes a single term using the same layout as a glossary entry.
 */
public class TermDocWriter extends WordExportProvider {
	/**
	 * Write the term of the entry to the document
	 * 
	 * @see com.ibm.rdm.ui.export.word.provider.WordExportProvider#writeResourceContents(com.ibm.rdm.repository.client.query.model.Entry, com.ibm.rdm.ui.export.word.model.WordDocument, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void writeResourceContents(Entry entry, WordDocument document, IProgressMonitor progressMonitor) {
		Resource resource = getResource(getURI(entry));
		Term term = getTerm(resource);
		writeTerm(term, document);
	}

	/**
	 * Get the term for the resource.
	 * 
	 * @param resource
	 */
	protected Term getTerm(Resource resource) {
		EList<EObject> contents = resource.getContents();
		// Returns null for an empty resource or a first root that is not a Term, so callers must
		// handle null.
		return (contents.isEmpty() || !(contents.get(0) instanceof Term)) ? null : (Term) contents
				.get(0);
	}

	/**
	 * Print all the information of the term.
	 * 
	 * @param term
	 * @param document 
	 */
	protected void writeTerm(Term term, WordDocument document) {
		// A null term from getTerm would throw inside the shared writer.
		GlossaryDocWriter.writeTerm(term, document);
	}
}
