/*
 * Header edit part for an external editor, built by ExternalEditorHeaderPartFactory for an
 * Element. On activation it finds the host editor through the viewer context and hands it
 * fragment, links and requirement-source adapters built on the model. The original repository URI
 * comes from the editor's TempFileEditorInput and is cached; it drives the revision check, the
 * entry lookup and the history menu. A left click on the title starts renaming, and the header
 * menu offers history and restore-version actions. A description child part is created on demand
 * and follows this part's activation and refresh.
 */
package com.ibm.rdm.ui.external.header;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.ui.EditorLinksHelper;
import com.ibm.rdm.linking.ui.EditorRequirementSourceHelper;
import com.ibm.rdm.linking.ui.FragmentAdapter;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.WrapperResourceUtil;
import com.ibm.rdm.ui.actions.OpenHistoryAction;
import com.ibm.rdm.ui.external.Activator;
import com.ibm.rdm.ui.external.editors.IRDMExternalEditor;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editpolicies.TextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.header.editpolicies.HeaderTextualLiveFeedbackDirectEditPolicy;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.rdm.ui.tag.figures.CommonHeaderGeneralFigure;
import com.ibm.rdm.ui.utils.TempFileEditorInput;
import com.ibm.rdm.ui.versioning.RestoreWrapperVersionAction;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class ExternalEditorHeaderEditPart<T extends Element> extends HeaderEditPart<T> {
	/**
	 * Loaded once for the class from the plugin's icon folder; if the icon cannot be loaded, JFace
	 * supplies its default image. The descriptor below wraps this same image.
	 */
	private static final Image HEADER_IMAGE = JFaceResources
			.getResources()
			.createImageWithDefault(
					AbstractUIPlugin
							.imageDescriptorFromPlugin(
									"com.ibm.rdm.ui.external", //$NON-NLS-1$
									"icons/header/external_editor_ed.png")); //$NON-NLS-1$
	private static final ImageDescriptor IMAGE_DESCRIPTOR = ImageDescriptor.createFromImage(HEADER_IMAGE);
	
	/**
	 * Created lazily by getDescriptionEditPart; it stays null until first requested, so the
	 * activate, deactivate and refresh hooks check for it.
	 */
	private ExternalEditorHeaderDescriptionEditPart<Element> descriptionEditPart;

	/**
	 * Cached original location of the editor's temp-file input, filled on first use by
	 * getContentUri.
	 */
	private URI contentUri;
	
	public ExternalEditorHeaderEditPart(Element model, IHeaderCustomization headerCustomization) {
		super(true, headerCustomization);
		setModel(model);
	}
	
	public Element getModel() {
		return (Element) super.getModel();
	}
	
	@Override
	public void activate() {
		super.activate();
		if (descriptionEditPart != null) {
			descriptionEditPart.activate();
		}
		
		// The editor found through the context must implement IRDMExternalEditor, or this cast
		// fails. New adapters are created on each activation, replacing any set earlier.
		IRDMExternalEditor externalEditor = (IRDMExternalEditor)GraphicalViewerContext.contextFor(getViewer()).findAdapter(IEditorPart.class);
		externalEditor.setIFragmentAdapter(new FragmentAdapter(getModel()));
		externalEditor.setAbstractLinksHelperAdapter(new EditorLinksHelper(this, getModel()));
		externalEditor.setIRequirementSourceAdapter(new EditorRequirementSourceHelper(this, getModel()));
	}
	
	@Override
	public void deactivate() {
		// The child is deactivated before this part, the reverse of the order used in activate.
		if (descriptionEditPart != null) {
			descriptionEditPart.deactivate();
		}
		super.deactivate();
	}
	
	protected void addRefreshFigure(HeaderFigure figure) {
	}
	
	@Override
	protected IFigure createFigure() {
		HeaderFigure headerFigure = (HeaderFigure) super.createFigure();		
		headerFigure.addTitleMouseListener(new MouseListener.Stub(){
			@Override
			public void mousePressed(MouseEvent me) {
				// A left click on the title starts renaming; the press is consumed so it does not
				// also reach other listeners.
				if (me.button != 1)
					return;
				//consume it here 
				me.consume();
				performDirectEdit(null);
			}
		});
		return headerFigure;
	}
	
	protected ImageDescriptor getHeaderImageDescriptor() {
		return IMAGE_DESCRIPTOR;
	}

	protected Image getIconImage() {
		return HEADER_IMAGE;
	}
	
	protected void createMenuContribution(){
		
	}
	
	protected boolean isRevision() {
		// The answer is cached in the inherited revision field, so the content URI is checked only
		// on the first call.
		if (revision != null) {
			return revision.booleanValue();
		}
		URI uri = getContentUri();
		revision =  new Boolean(ResourceUtil.isRevision(uri.toString()));
		return revision.booleanValue();
	}
	
	private URI getContentUri() {
		// Requires the editor input to be a TempFileEditorInput; the cast fails for any other
		// input.
		if (contentUri == null) {
			UIContext context = GraphicalViewerContext.contextFor(getViewer());
			IEditorPart editorPart = (IEditorPart) context.findAdapter(IEditorPart.class);
			contentUri = ((TempFileEditorInput) editorPart.getEditorInput()).getOriginalLocation();
		}
		return contentUri;
	}
	
	protected Entry getEntry() {
		URI uri = getContentUri();
		return getEntry(uri);
	}
	
	public URI getResourceURI() {
		return getContentUri();
	}
	
	public URL getURL() {
		try {
			// Built from the model's EMF resource URI, not from the cached content URI. A
			// malformed URI is logged and the method returns null.
			return new URL(getModel().eResource().getURI().toString());
		} catch (MalformedURLException e) {
			RDMPlatform.log(Activator.getPluginId(), e);
		}
		return null;
	}
	
	protected String getTitleText() {
		String result = getModel().getName();
		// Falls back to the decoded last URI segment when the element has no name, so a segment
		// such as My%20Doc.txt is shown as My Doc.txt.
		if (result == null) {
			result = URI.decode(getModel().eResource().getURI().lastSegment());
		}
		return result;
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// refreshVisuals runs after the base refresh, and it also refreshes the description
		// child's text.
		refreshVisuals();
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		if (descriptionEditPart != null) {
			descriptionEditPart.refreshVisuals();
		}
	}
	
	protected void performDirectEdit(Request request) {
		if (canPerformDirectEdit()) {
			HeaderFigure header = (HeaderFigure) getFigure();
			// The in-place editor is placed over the header figure and starts with the current
			// title text in the title font.
			TextDirectEditManager.show(this, new TextFigureLocator(header), header.getText(), header.getTextFont());
		}
	}
	
	@Override
	protected void createEditPolicies() {
		// Edits made through the header title are applied to the element's name feature.
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE,
				new HeaderTextualLiveFeedbackDirectEditPolicy(BasePackage.Literals.ELEMENT__NAME, (HeaderFigure) getFigure()));
	}
	
	public Object getAdapter(Class key) {
		// Adapters registered on the viewer context take priority; the base lookup is used only
		// when the context has none.
		Object obj = GraphicalViewerContext.contextFor(getViewer()).findAdapter(key);
		if (obj != null) {
			return obj;
		}
		return super.getAdapter(key);
	}
	
	protected CommonHeaderGeneralFigure getInformationFigure() {
		return new CommonHeaderGeneralFigure(getResource(), this);
	}
	
	protected boolean canRenameArtifact(){
		return true;
	}
	
	protected MenuManager getMenuManager() {
		MenuManager menuManager = super.getMenuManager();
		IEditorPart editorPart = getEditorPart();
		// Revision status is computed again from the input's original location here instead of
		// using the cached isRevision value. The history action is added only for non-revision
		// content, while the restore action is always added.
		URI uri = ((TempFileEditorInput) editorPart.getEditorInput()).getOriginalLocation();
		boolean isRevision = ResourceUtil.isRevision(uri.toString());
		if(!isRevision) {
			menuManager.add(getOpenHistoryAction());
		}
		menuManager.add(getRestoreWrapperVersionAction());
		return menuManager;
	}
	
	private OpenHistoryAction getOpenHistoryAction() {
		// The action gets a selection whose only adapter is this part's URL, and it updates its
		// enabled state right away.
		OpenHistoryAction action = new OpenHistoryAction(getEditorPart(), getSelectionProvider());
		action.update();
		return action;
	}

	private RestoreWrapperVersionAction getRestoreWrapperVersionAction() {
		URL resourceUrl = getURL();
		// Any query is removed before the wrapper URL is derived, so a URL ending in ?x=1 is
		// passed on without it. If the rebuilt URL is malformed, the error is logged and the
		// original URL is used.
		if (resourceUrl.getQuery() != null) {
			try {
				resourceUrl = new URL(URI.createURI(resourceUrl.toString()).trimQuery().toString());
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.ui.external", e); //$NON-NLS-1$
			}
		}
		return new RestoreWrapperVersionAction(WrapperResourceUtil.getWrapperResourceURL(resourceUrl));
	}

	protected AbstractGraphicalEditPart getDescriptionEditPart() {
		// Built once, parented to this header, and given its edit policies directly by calling
		// createEditPolicies.
		if (descriptionEditPart == null) {
			descriptionEditPart = new ExternalEditorHeaderDescriptionEditPart<Element>(getModel());
			descriptionEditPart.setParent(this);
			descriptionEditPart.createEditPolicies();
		}
		return descriptionEditPart;		
	}
	
	protected ISelectionProvider getSelectionProvider() {
		// Each call returns a new provider with a fixed selection made of one adaptable that
		// answers only URL requests, using getURL. Listener registration and setSelection do
		// nothing.
		return new ISelectionProvider() {
			public ISelection getSelection() {
				return new StructuredSelection(new IAdaptable() {
					public Object getAdapter(Class adapter) {
						if (adapter == URL.class) {
							return getURL();
						}
						return null;
					}			
				});
			}
			public void addSelectionChangedListener(ISelectionChangedListener listener) {}
			public void removeSelectionChangedListener(ISelectionChangedListener listener) {}
			public void setSelection(ISelection selection) {}
		};
	}

	protected IEditorPart getEditorPart() {
		// Looks up the host editor part through the viewer's context each time it is called; the
		// result is not cached.
		UIContext context = GraphicalViewerContext.contextFor(getViewer());
		return (IEditorPart) context.findAdapter(IEditorPart.class);
	}
}
