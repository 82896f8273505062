/*
 * Supplies documents, annotation models and Ant snippet models for editor elements, taking its
 * text from ITranslator inputs. createElementInfo builds a document that holds the translator's
 * snippet, partitioned by an Ant XML scanner, and pairs it with an annotation model. For
 * translators it also adds an AntSnippetClientModel that reports problems into that annotation
 * model. getModel and getAnnotationModel read these back from the per-element info that the base
 * class keeps. disposeElementInfo disposes the snippet model under the document's lock before the
 * base class releases the rest. Saving does nothing, so edits stay in the in-memory document.
 */
package com.ibm.team.enterprise.systemdefinition.ui.viewers;

import com.ibm.team.enterprise.systemdefinition.common.model.ISnippetProblemCollector;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;

import org.eclipse.ant.internal.ui.editor.text.AntEditorPartitionScanner;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.ISynchronizable;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;

/**
 * AntSnippetDocumentProvider
 * 
 * This is a class for providing Ant Snippet Document & Model
 */
@SuppressWarnings("restriction")
public class AntSnippetDocumentProvider extends AbstractDocumentProvider {
	
	/**
	 * The key the partitioner is registered under; code that reads partitions must ask for this
	 * partitioning rather than the default one.
	 */
	public static final String ANT_SNIPPET_PARTITIONING = "com.ibm.team.enterprise.systemdefinition.antSnippetPartitioning"; //$NON-NLS-1$

	//Additional information about the document element
	protected class AntSnippetInfo extends ElementInfo {
		/**
		 * Set only when the element is an ITranslator; it stays null otherwise and is cleared
		 * again on disposal.
		 */
		IAntSnippetClientModel fAntModel;
		/**
		 * The element this info was created for; when set, it also drives equals and hashCode.
		 */
		ITranslator fTranslator;

		public AntSnippetInfo(IDocument document, IAnnotationModel model) {
			super(document, model);
		}

		/*
		 * @see Object#equals(Object)
		 */
		@Override
		public boolean equals(Object o) {
			// Once a translator is set, equals compares it with o directly and hashCode uses the
			// translator's hash, so the two methods stay consistent; before that, the base
			// behaviour applies.
			if (fTranslator != null) {
				return fTranslator.equals(o);
			}
			return super.equals(o);
		}

		/*
		 * @see Object#hashCode()
		 */
		@Override
		public int hashCode() {
			if (fTranslator != null) {
				return fTranslator.hashCode();
			}
			return super.hashCode();
		}

	}

	/**
	 * The four XML types given to the partitioner below, plus the default partition content type,
	 * so the list covers every partition the document can hold.
	 */
	public static final String[] CONTENT_TYPES = new String[] {
	      "__xml_tag", //$NON-NLS-1$
	      "__xml_comment", //$NON-NLS-1$
	      "__xml_cdata", //$NON-NLS-1$
	      "__xml_dtd", //$NON-NLS-1$
	      "__dftl_partition_content_type"}; //$NON-NLS-1$

	/*
	 * @see org.eclipse.ui.texteditor.AbstractDocumentProvider#createDocument(Object)
	 */
	public IDocument createDocument(Object element) throws CoreException {
		// A non-translator element gets an empty document, which is still partitioned below.
		IDocument doc = new Document();
		if (element instanceof ITranslator) {
			ITranslator tl =(ITranslator)element;
			doc.set(tl.getAntSnippet());
		}
	    IDocumentPartitioner partitioner= createDocumentPartitioner();
	    // Document implements IDocumentExtension3, so the partitioner is registered under
	    // ANT_SNIPPET_PARTITIONING; the else branch sets it as the default partitioner instead.
	    if (doc instanceof IDocumentExtension3) {
	        IDocumentExtension3 extension3= (IDocumentExtension3) doc;
	        extension3.setDocumentPartitioner(ANT_SNIPPET_PARTITIONING, partitioner);
	    } else {
	        doc.setDocumentPartitioner(partitioner);
	    }
	    // connect comes after registration and after the text is set, so the first partitioning
	    // covers the whole snippet.
	    partitioner.connect(doc);
	    return doc;
	}

	 /**
	 * Create the Ant snippet document partitioner
	 * @return the partitioner
	 */
    private IDocumentPartitioner createDocumentPartitioner() {
        // Text that is not in one of the four listed XML types falls into the default content
        // type.
        return new FastPartitioner(
                new AntEditorPartitionScanner(),
                new String[] {"__xml_tag", "__xml_comment", "__xml_cdata", "__xml_dtd"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
    
	/*
	 * @see org.eclipse.ui.texteditor.AbstractDocumentProvider#createAnnotationModel(Object)
	 */
	protected IAnnotationModel createAnnotationModel(Object element) {
		// Each element gets its own annotation model, which later receives the snippet model's
		// problems.
		return new AntSnippetAnnotationModel();
	}

	/*
	 * @see AbstractDocumentProvider#doSaveDocument(IProgressMonitor, Object, IDocument, boolean)
	 */
	protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite) throws CoreException {
	}

	/*
	 * @see AbstractDocumentProvider#getOperationRunner(IProgressMonitor)
	 */
	protected IRunnableContext getOperationRunner(IProgressMonitor monitor) {
		// No runnable context is supplied for provider operations.
		return null;
	}

	/**
	 * Returns null for elements that have no info here and for non-translator elements, whose info
	 * never gets a model.
	 */
	public IAntSnippetClientModel getModel(Object element) {
		ElementInfo info= getElementInfo(element);
		if (info instanceof AntSnippetInfo) {
			AntSnippetInfo xmlInfo= (AntSnippetInfo) info;
			return xmlInfo.fAntModel;
		}
		return null;
	}

	public IAnnotationModel getAnnotationModel(Object element) {
		ElementInfo info= getElementInfo(element);
		if (info instanceof AntSnippetInfo) {
			AntSnippetInfo xmlInfo= (AntSnippetInfo) info;
			return xmlInfo.fModel;
		}
		return null;
	}

	/*
	 * @see org.eclipse.ui.texteditor.AbstractDocumentProvider#createElementInfo(Object)
	 */
	protected ElementInfo createElementInfo(Object element) throws CoreException {
		// Passes a null document, so the next method builds a fresh document from the element.
		return createElementInfo(element, null);
	}

	/*
	 * Creates the element info, using the given document if there is one.
	 */
	protected ElementInfo createElementInfo(Object element, IDocument document) throws CoreException {
		// Starts null and is always assigned in one of the two branches below.
		AntSnippetInfo snippetInfo = null;

		// creating a AntSnippetInfo for a document
		if (document != null) {
			snippetInfo = new AntSnippetInfo(document, createAnnotationModel(element));
		} else {
			snippetInfo = new AntSnippetInfo(createDocument(element), createAnnotationModel(element));
		}

		if (snippetInfo != null && snippetInfo instanceof AntSnippetInfo) {
			// Only translator elements get a snippet model; other elements keep just a document
			// and an annotation model.
			if (element instanceof ITranslator) {
				IAnnotationModel annotationModel = snippetInfo.fModel;
				// This guards against a null annotation model by creating one, so the snippet
				// model always has a model it can report into.
				if (annotationModel == null) {
					annotationModel = new AntSnippetAnnotationModel();
					snippetInfo.fModel = annotationModel;
				}
				ISnippetProblemCollector collector = null;
				// Problems are collected only if the annotation model implements
				// ISnippetProblemCollector; with a null collector, handleError in
				// AntSnippetClientModel reports nothing.
				if (annotationModel instanceof ISnippetProblemCollector) {
					collector = (ISnippetProblemCollector) annotationModel;
				}
				IAntSnippetClientModel antModel = new AntSnippetClientModel(snippetInfo.fDocument, collector);
				// install adds a second listener that marks the model dirty before each change,
				// besides the one the constructor adds for after-change events.
				antModel.install();
				snippetInfo.fAntModel = antModel;
				snippetInfo.fTranslator = (ITranslator)element;
			}
			return snippetInfo;
		}
		return null;
	}

	/*
	 * @see org.eclipse.ui.texteditor.AbstractDocumentProvider#disposeElementInfo(java.lang.Object, org.eclipse.ui.texteditor.AbstractDocumentProvider.ElementInfo)
	 */
	protected void disposeElementInfo(Object element, ElementInfo info) {
		if (info instanceof AntSnippetInfo) {
			AntSnippetInfo snippetInfo = (AntSnippetInfo) info;
			if (snippetInfo.fAntModel != null) {
				IDocument doc = snippetInfo.fDocument;
				// This lock matches the one AntSnippetClientModel.dispose takes: the document's
				// lock object if it has one, otherwise the model itself.
				Object lock = null;
				if (doc instanceof ISynchronizable) {
					lock = ((ISynchronizable) doc).getLockObject();
				} else {
					lock = snippetInfo.fAntModel;
				}
				// A synchronizable document may return a null lock; in that case the model is
				// disposed without synchronizing.
				if (lock == null) {
					snippetInfo.fAntModel.dispose();
					snippetInfo.fAntModel = null;
				} else {
					synchronized (lock) {
						snippetInfo.fAntModel.dispose();
						snippetInfo.fAntModel = null;
					}
				}
			}
		}
		// The base class releases the document and annotation model only after the snippet model
		// has been detached.
		super.disposeElementInfo(element, info);
	}
	
	/*
	 * @see org.eclipse.ui.texteditor.AbstractDocumentProvider#getElementInfo(Object)
	 */
	@Override
	public ElementInfo getElementInfo(Object element) {
		// Overridden only to make the base lookup public, since getModel and getAnnotationModel
		// depend on it.
		return super.getElementInfo(element);
	}
}
