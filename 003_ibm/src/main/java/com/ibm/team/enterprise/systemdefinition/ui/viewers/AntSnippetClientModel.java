package com.ibm.team.enterprise.systemdefinition.ui.viewers;

import com.ibm.team.enterprise.systemdefinition.common.internal.model.AbstractAntSnippetModel;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.AntSnippetProblem;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.AntSnippetTarget;
import com.ibm.team.enterprise.systemdefinition.common.model.ISnippetProblem;
import com.ibm.team.enterprise.systemdefinition.common.model.ISnippetProblemCollector;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ISynchronizable;
import org.xml.sax.Locator;

/**
 * AntSnippetClientModel
 * 
 * This model is based on Ant Snippet Document.
 */
public class AntSnippetClientModel extends AbstractAntSnippetModel implements IAntSnippetClientModel {

	private IDocument fClientDocument;
	/**
	 * Starts dirty so the first reconcile parses the document.
	 */
	private volatile boolean fDirty = true;
	private final Object fDirtyLock = new Object();
	private IDocumentListener fListener;
	private boolean fShouldReconcile = true;

	private class InternalDocumentListener implements IDocumentListener {

		public void documentAboutToBeChanged(DocumentEvent event) {
		}

		/**
		 * Marks the model dirty after a change. install adds a second listener that marks it
		 * before the change, so the flag is set on both sides of every edit.
		 */
		public void documentChanged(DocumentEvent event) {
			synchronized (fDirtyLock) {
				fDirty = true;
			}
		}

	}

	/**
	 * Constructor.
	 *
	 * @param document
	 * @param problemCollector
	 */
	public AntSnippetClientModel(IDocument document, ISnippetProblemCollector problemCollector) {
		fClientDocument = document;
		fClientDocument.addDocumentListener(new InternalDocumentListener());
		fCollector = problemCollector;
	}

	@Override
	public void install() {
		fListener = new IDocumentListener() {
			public void documentAboutToBeChanged(DocumentEvent event) {
				synchronized (fDirtyLock) {
					fDirty = true;
				}
			}

			public void documentChanged(DocumentEvent event) {
			}
		};
		fClientDocument.addDocumentListener(fListener);
	}

	/**
	 * Disposes of this model releasing any script document being held.
	 */
	@Override
	public void dispose() {
		synchronized (getLockObject()) {
			fClientDocument = null;
		}
	}

	/**
	 * Returns the key to synchronize on for document changes.
	 *
	 * @return the key to synchronize on
	 */
	private Object getLockObject() {
		// After dispose the document is null, so the model itself becomes the lock.
		if (fClientDocument instanceof ISynchronizable) {
			Object lock = ((ISynchronizable) fClientDocument).getLockObject();
			if (lock != null) {
				return lock;
			}
		}
		return this;
	}

	/**
	 * Reconciles the model with the underlying script document
	 */
	@Override
	public void reconcile() {
		//do not reconcile if the model doesn't need to know
		synchronized (fDirtyLock) {
			if (!fShouldReconcile || !fDirty) {
				return;
			}
			//document changes after this point will cause this method to be run again
			fDirty = false;
		}

		// The text is read and parsed under the document lock so dispose cannot clear the document
		// midway. A disposed model drops its target.
		synchronized (getLockObject()) {
			if (fClientDocument == null) {
				fTarget = null;
			} else {
				parseRawSnippet(fClientDocument.get());
			}
		}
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
			return fClientDocument.get(offset, length);
		} catch (BadLocationException e) {
			// if the document has been modified BadLocationException may be
			// thrown
		}
		return null;
	}

	/**
	 * Sets whether the model should reconcile; reconciles right away when enabled.
	 */
	public void setShouldReconcile(boolean shouldReconcile) {
		// Disabling only stops future reconciles. Enabling parses at once if the document is
		// dirty.
		fShouldReconcile = shouldReconcile;
		if (fShouldReconcile) {
			reconcile();
		}
	}

	/**
	 * Returns the target node 
	 */
	public AntSnippetTarget getTargetNode(boolean doReconcile) {
		if (doReconcile) {
			// Here the document lock is taken before fDirtyLock. reconcile releases fDirtyLock
			// before taking the document lock, so the two are never nested the other way.
			synchronized (getLockObject()) {
				reconcile();
			}
		}
		return fTarget;
	}

	/**
	 * Marks the document as clean.
	 */
	public void markClean() {
		// Clears the flag without parsing, so reconcile skips work until the document changes
		// again.
		fDirty = false;
	}

	/**
	 * Returns whether the document is dirty.
	 *
	 * @return <code>true</code> if the document is dirty, <code>false</code>
	 *         otherwise
	 */
	public boolean isDirty() {
		return fDirty;
	}

	/**
	 * Report errors
	 */
	protected void handleError(String message, Locator loc) {
		if (fCollector != null) {
			ISnippetProblem problem = new AntSnippetProblem(message, 0, 0, 1);
			fCollector.report(problem);
		}
	}

	/**
	 * Returns the underlying client document.
	 */
	public Object getSnippetDocument() {
		return fClientDocument;
	}
}
