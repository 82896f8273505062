/*
 * Header edit part for an Element: the title is the element's name, or the decoded last URI
 * segment when it has none, and a title click starts an inline rename. Registered helpers supply
 * the icon (the first matching helper) and toolbar figures (every matching helper). A description
 * child is created on demand and follows this part's activation and refresh. History and Word
 * export actions appear only for non-revision URLs and see the element through a selection that
 * adapts to its URL and entry.
 */
package com.ibm.rdm.ba.ui.diagram.editors.contexts;

import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.util.BAEditorUtil;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.actions.OpenHistoryAction;
import com.ibm.rdm.ui.export.word.actions.ExportAction;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editpolicies.TextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.header.editpolicies.HeaderTextualLiveFeedbackDirectEditPolicy;
import com.ibm.rdm.ui.header.figures.HeaderFigure;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.BasicEObjectImpl;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;

public class ElementHeaderEditPart <T extends Element> extends HeaderEditPart<T> {

	/**
	 * Created on first use and reused after that.
	 */
	private OpenHistoryAction openHistoryAction;
	/**
	 * Null until getDescriptionEditPart first runs. activate, deactivate and refreshVisuals skip
	 * it until then.
	 */
	private ElementHeaderDescriptionEditPart<Element> descriptionEditPart;

	public ElementHeaderEditPart (EObject model, IHeaderCustomization headerCustomization) {
		super(true, headerCustomization);
		setModel(model);
	}


	@SuppressWarnings("unchecked")
	public Element getModel(){
		return (Element)super.getModel();
	}
	
	
	/**
	 * The child is activated after this part, and deactivate reverses that order.
	 */
	@Override
	public void activate() {
		super.activate();
		if (descriptionEditPart != null) {
			descriptionEditPart.activate();
		}
	}


	@Override
	public void deactivate() {
		if (descriptionEditPart != null) {
			descriptionEditPart.deactivate();
		}
		super.deactivate();
	}


	@Override
	protected IFigure createFigure() {
		HeaderFigure headerFigure = (HeaderFigure) super.createFigure();
		// Left-button presses on the title are consumed and open the name editor.
		headerFigure.addTitleMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				if (me.button != 1)
					return;
				me.consume();
				performDirectEdit(null);
			}
		});
		
		// Every helper that can handle the element may add a toolbar figure at the very bottom.
		// Helpers that return null add nothing and leave the toolbar flag unset.
		for( IElementHeaderHelper helper : BAEditorUtil.getElementHeaderHelpers() ) {
			if( helper.canHandle( getModel() ) ) {
				IFigure fig = helper.getToolbarFigure( getModel(), this );
				if( fig != null ) {
					headerFigure.addVeryBottom( fig );
					headerFigure.setToolbarAdded(true);
				}
			}
		}
		
		return headerFigure;
	}


	@Override
	protected ImageDescriptor getHeaderImageDescriptor() {
		// Only the first helper that can handle the element supplies the image. The result is null
		// when no helper can.
		for( IElementHeaderHelper helper : BAEditorUtil.getElementHeaderHelpers() ) {
			if( helper.canHandle( getModel() ) )
				return ImageDescriptor.createFromImage(helper.getHeaderImage( getModel() ));
		}
		return null;
	}


	/**
	 * Uses the same first-match rule as getHeaderImageDescriptor but returns the helper's Image
	 * directly.
	 */
	protected Image getIconImage() {
		for( IElementHeaderHelper helper : BAEditorUtil.getElementHeaderHelpers() ) {
			if( helper.canHandle( getModel() ) )
				return helper.getHeaderImage( getModel() );
		}
		return null;
	}

	protected void createMenuContribution() {

		//create actions menu
		boolean isRevision = ResourceUtil.isRevision(getURL().toString());
		// A revision gets no history entry. Otherwise a separator and the history action are
		// appended to the actions menu.
		if(!isRevision){
			MenuManager actionsMenu = getMenuManager();
			actionsMenu.add(new Separator());
			actionsMenu.add(getOpenHistoryAction());
		}
	}

	private OpenHistoryAction getOpenHistoryAction() {

		if(openHistoryAction == null){
			IEditorPart editorPart = getEditorPart();
			openHistoryAction = new OpenHistoryAction(editorPart, getSelectionProvider());
		}
		// update runs on every call, not only when the action is first built.
		openHistoryAction.update();
		return openHistoryAction;
	}

	/**
	 * @return The URL of the element. The returned value may be null if the URI is malformed.
	 */
	public URL getURL() {
		URL url;
		try {
			// A proxy uses its own proxy URI. Otherwise the URI of the resource holding the
			// element is used.
			if (getModel().eIsProxy()) {
				url = new URL(((BasicEObjectImpl)getModel()).eProxyURI().toString());
			} else {
				url = new URL(getModel().eResource().getURI().toString());
			}
		} catch (MalformedURLException e) {

			RDMPlatform.log(CommonUIPlugin.getPluginId(), e);
			url = null;
		}
		return url;
	}

	protected String getTitleText() {
		/**
		 * title of the editor is element's name.
		 * If the name is null, use the decoded last segment of the resource URI.
		 */				
		String name = getModel().getName();
		if (name == null) {
			// get URI encoded file name
			name = URI.decode(getModel().eResource().getURI().lastSegment());
		}
		return name;
	}

	
	/**
	 * Built once. The parent is set before createEditPolicies so the child's direct edit can
	 * consult this header's canPerformDirectEdit. createEditPolicies also builds the child's
	 * figure through getFigure.
	 */
	protected AbstractGraphicalEditPart getDescriptionEditPart() {
		if (descriptionEditPart == null) {
			descriptionEditPart = new ElementHeaderDescriptionEditPart<Element>(getModel());
			descriptionEditPart.setParent(this);
			descriptionEditPart.createEditPolicies();
		}
		return descriptionEditPart;
	}

	public void refresh() {
		super.refresh();
		// refreshVisuals is called explicitly so the description part is redrawn as well.
		refreshVisuals();
	}
	
	
	protected void refreshVisuals() {
		super.refreshVisuals();
		if (descriptionEditPart != null) {
			descriptionEditPart.refreshVisuals();
		}
	}


	protected void performDirectEdit(Request request) {
		if (canPerformDirectEdit()) {
			HeaderFigure figure = (HeaderFigure) getFigure();
			// The model name is the starting text. It is replaced by the fetched entry's short
			// name unless the fetch returns null or the server error text.
			String title = getModel().getName();
			
			Entry entry = FetchProperties.fetch(getURL(), null, new QueryProperty[0]);
			if(entry!=null && !"internal server error: no url returned".equals(entry.getShortName()))
				title=entry.getShortName();
			
			TextDirectEditManager.show(this, new TextFigureLocator(figure), title, figure.getTextFont(), getHeaderValidator());
		}
	}


	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE,
				new HeaderTextualLiveFeedbackDirectEditPolicy( 
						BasePackage.Literals.ELEMENT__NAME, (HeaderFigure)getFigure()));
	}

	@Override
	protected boolean canRenameArtifact() {
		return true;
	}
	
	@Override
	protected List<IAction> getAdditionalActions() {

		List<IAction> additionalActions = super.getAdditionalActions();
		// Unless the element is a revision, the export action is put first in the inherited action
		// list.
		boolean isRevision = ResourceUtil.isRevision(getURL().toString());
		if(!isRevision){
				additionalActions.add(0,getExportToWordAction());
		}
		return additionalActions;
	}
	
	/**
	 * A new export action is built and updated on every call.
	 */
	protected ExportAction getExportToWordAction() {

		IEditorPart editorPart = getEditorPart();
		ISelectionProvider selectionProvider = getSelectionProvider();
		ExportAction action = new ExportAction(editorPart, selectionProvider);
		action.update();
		return action;
	}
	
	/**
	 * Returns a new provider on each call, and it ignores selection setting and listeners.
	 * getSelection builds a one-element selection whose adaptable answers URL with getURL and
	 * Entry with getResource at the moment it is asked, and null for anything else.
	 */
	protected ISelectionProvider getSelectionProvider() {
		return new ISelectionProvider() {

			public void setSelection(ISelection selection) {
			}

			public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			}

			public ISelection getSelection() {
				return new StructuredSelection(new IAdaptable(){

					public Object getAdapter(Class adapter) {
						if (adapter == URL.class) {
							return getURL();
						} else if (adapter == Entry.class) {
							return getResource();
						} else {
							return null;
						}
					}
				});
			}

			public void addSelectionChangedListener(ISelectionChangedListener listener) {
			}
		};
	}

	/**
	 * Finds the viewer's context and asks it for the hosting editor.
	 */
	protected IEditorPart getEditorPart(){
		UIContext context = (UIContext)GraphicalViewerContext.contextFor(getViewer());
		return (IEditorPart)context.findAdapter(IEditorPart.class);
	}
}
