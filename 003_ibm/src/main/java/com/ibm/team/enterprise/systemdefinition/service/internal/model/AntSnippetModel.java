package com.ibm.team.enterprise.systemdefinition.service.internal.model;

import com.ibm.team.enterprise.systemdefinition.common.internal.model.AbstractAntSnippetModel;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.AntSnippetProblem;
import com.ibm.team.enterprise.systemdefinition.common.model.IAntSnippetDocument;
import com.ibm.team.enterprise.systemdefinition.common.model.ISnippetProblem;
import com.ibm.team.enterprise.systemdefinition.common.model.ISnippetProblemCollector;

import org.xml.sax.Locator;

/**
 * AntSnippetModel
 *
 * This model based on Ant Snippet Document
 */
public class AntSnippetModel extends AbstractAntSnippetModel {

	private IAntSnippetDocument fSnippetDocument;

	/**
	 * Constructor.
	 *
	 * @param document
	 * @param problemCollector
	 */
	public AntSnippetModel(IAntSnippetDocument document, ISnippetProblemCollector problemCollector) {
		fSnippetDocument = document;
		fCollector = problemCollector;
	}

	/**
	 * Disposes of this model releasing any script document being held.
	 */
	public void dispose() {
		fSnippetDocument = null;
		fCollector = null;
	}

	public Object getSnippetDocument() {
		return fSnippetDocument;
	}

	/**
	 * Returns the text in the document as determined by offset and length.
	 * 
	 * @param offset
	 * @param length
	 * @return the text or <code>null</code> if the text cannot be retrieved
	 */
	public String getText(int offset, int length) {
		try {
			// Any failure yields null rather than an exception, including a range that no longer
			// fits an edited document or a call after dispose.
			return fSnippetDocument.get(offset, length);
		} catch (Exception e) {
			// if the document has been modified BadLocationException may be
			// thrown
		}
		return null;
	}

	/**
	 * Report errors
	 */
	protected void handleError(String message, Locator loc) {
		if (fCollector != null) {
			// The locator is ignored, so every problem carries the same fixed position arguments.
			// After dispose the collector is null and errors are dropped.
			ISnippetProblem problem = new AntSnippetProblem(message, 0, 0, 1);
			fCollector.report(problem);
		}
	}

	public void reconcile() {
		parseAntDocument(fSnippetDocument);
	}
}
