/*
 * Shows the Ant snippet document that an AntSnippetDocumentProvider builds for an ITranslator, and
 * tracks whether that snippet has errors. setInput gets the translator's document from the
 * provider, adds a red underline painter, reconnects the provider and registers this viewer on the
 * translator's annotation model. The provider then calls modelChanged, which sets the validity
 * flag and notifies the registered listeners. getModel and getAnnotationModel both depend on the
 * translator stored by setInput, and dispose disconnects the provider and frees the colours and
 * the decoration support.
 */
package com.ibm.team.enterprise.systemdefinition.ui.viewers;

import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.ui.CommonDefUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;
import org.eclipse.ui.texteditor.SourceViewerDecorationSupport;

public class AntSnippetViewer extends SourceViewer implements IAnnotationModelListener
{
	private final LocalResourceManager fResources;
	private final SourceViewerDecorationSupport fDecorationSupport;
	/**
	 * Starts false and stays false until the first model change arrives; volatile because
	 * annotation model callbacks may run on another thread than the callers of isScriptValid.
	 */
	private volatile boolean fIsValid;
	private List<AntSnippetTranslatorListener> fListeners;
	private ITranslator fTranslator;
	private AntSnippetDocumentProvider fDocProvider;
	

	/**
	 * Colours are taken from fResources, so they are freed when that manager is disposed; that is
	 * why dispose here has nothing to do.
	 */
	private final ISharedTextColors fSharedColors = new ISharedTextColors()
	{
		public Color getColor(RGB rgb)
		{
			return fResources.createColor(rgb);
		}

		public void dispose()
		{
		}
	};

	/**
	 * Construct ant snippet viewer
	 */
	public AntSnippetViewer(Composite parent, int styles, AntSnippetDocumentProvider docProvider)
	{
		super(parent, null, styles);
		fDocProvider = docProvider;
		
		// The parent is the owner, so these resources are also released when the parent control is
		// disposed.
		fResources = new LocalResourceManager(JFaceResources.getResources(), parent);

		fDecorationSupport = new SourceViewerDecorationSupport(this, null, new DefaultMarkerAnnotationAccess(), fSharedColors);
		fDecorationSupport.install(null);
	}

	protected String getDocumentPartitioning()
	{
		return "com.ibm.team.enterprise.systemdefinition.antSnippetPartitioning"; //$NON-NLS-1$
	}
	
	public IAntSnippetClientModel getModel()
	{
		// Returns null until setInput has accepted an ITranslator.
		if (fTranslator != null)
		{
			return fDocProvider.getModel(fTranslator);
		}
		return null;
	}
	
	/**
	 * @param input - ITranslator
	 */
	@Override
	public void setInput(Object input)
	{
		// if old input and new input are the same, nothing to do
		IDocument inputDocument = null;
		try
		{
			// Any other input, including null, is ignored and the viewer keeps its current
			// document.
			if (input != null && input instanceof ITranslator)
			{
				fTranslator = (ITranslator)input;
				IDocument currDocument = getDocument();
				
				inputDocument = fDocProvider.createDocument(fTranslator);

				// The painter and the listener are set up only when there is no document yet or
				// the provider returns one that differs from the current one.
				if (currDocument == null || (inputDocument != null && !inputDocument.equals(currDocument)))
				{
					
					// Create a painter for errors and warnings
					IAnnotationAccess annotationAccess = new IAnnotationAccess()
					{
						public Object getType(Annotation annotation)
						{
							// Every annotation is reported as "error.type", so the painter
							// underlines every annotation in the model, whatever its own type.
							return "error.type"; //$NON-NLS-1$
						}

						public boolean isMultiLine(Annotation annotation)
						{
							return true;
						}

						public boolean isTemporary(Annotation annotation)
						{
							return true;
						}
					};
					AnnotationPainter painter = new AnnotationPainter(this, annotationAccess);
					painter.addAnnotationType("error.type"); //$NON-NLS-1$
					painter.setAnnotationTypeColor("error.type", new Color(Display.getDefault(), new RGB(255, 0, 0))); //$NON-NLS-1$
					painter.addTextStyleStrategy("error.type", new AnnotationPainter.UnderlineStrategy(3)); //$NON-NLS-1$
					addPainter(painter);

					// Reconnect the document provider to the translator
					fDocProvider.disconnect(fTranslator);
					// Disconnecting first makes the provider rebuild its element info for this
					// translator instead of reusing the old info.
					fDocProvider.connect(fTranslator);

					Object elemInfo = fDocProvider.getElementInfo(fTranslator);
					if (elemInfo instanceof AntSnippetDocumentProvider.AntSnippetInfo)
					{
						// The document held in the fresh element info replaces the one from
						// createDocument, so the viewer shows the connected document.
						inputDocument = ((AntSnippetDocumentProvider.AntSnippetInfo)elemInfo).fDocument;
					}

					IAnnotationModel annonModel = fDocProvider.getAnnotationModel(fTranslator);
					if (annonModel != null)
						annonModel.addAnnotationModelListener(this);

					// set the viewer's text document
					super.setInput(inputDocument);
				}
			}
		}
		catch (CoreException e)
		{
			CommonDefUIPlugin.log(e);
		}
	}

	/**
	 * Update the validity state when a model change occurs, and
	 * inform script change listeners.
	 */
	public void modelChanged(IAnnotationModel model)
	{
		// For example, an AntSnippetAnnotationModel with two snippet annotations leaves false, an
		// empty one leaves true, and any other model type leaves true and notifies no listener.
		fIsValid = true;

		if (model instanceof AntSnippetAnnotationModel)
		{
			AntSnippetAnnotationModel teamzModel = (AntSnippetAnnotationModel)model;
			if (!teamzModel.getSnippetAnnotations().isEmpty())
				fIsValid = false;

			if (fListeners != null)
			{
				for (AntSnippetTranslatorListener listener : fListeners)
				{
					listener.antSnippetChanged();
				}
				return;
			}

		}
	}

	@Override
	public IAnnotationModel getAnnotationModel()
	{
		// Before setInput, this passes a null translator to the provider.
		return fDocProvider.getAnnotationModel(fTranslator);
	}

	public boolean isScriptValid()
	{
		return fIsValid;
	}

	/**
	 * Add a scriptchange listener to the viewer.
	 */
	public void addScriptChangeListener(AntSnippetTranslatorListener listener)
	{
		// A null listener fails this assertion instead of being stored.
		Assert.isNotNull(listener);

		if (fListeners == null)
		{
			fListeners = new ArrayList<AntSnippetTranslatorListener>();
		}

		// Duplicates are skipped, so each listener gets one antSnippetChanged call per model
		// change.
		if (!fListeners.contains(listener))
		{
			fListeners.add(listener);
		}
	}

	/**
	 * Remove a scriptchange listener from the viewer.
	 */
	public void removeScriptChangeListener(AntSnippetTranslatorListener listener)
	{
		if (fListeners != null && listener != null)
		{
			fListeners.remove(listener);
		}
	}

	public void dispose()
	{
		// The provider is disconnected before fDocProvider and fTranslator are cleared, because
		// both are needed for the call.
		fDocProvider.disconnect(fTranslator);

		fResources.dispose();
		fDecorationSupport.dispose();
		
		fTranslator = null;
		fDocProvider = null;
		
		if (fListeners != null)
		{
			fListeners.clear();
			fListeners = null;
		}
	}
}
