/*
 * Header for the collection editor. It shows the collection's name as an editable title, its
 * description through a lazily created CollectionHeaderDescriptionEditPart child, and menus with
 * history and export actions. The URL built from the collection's resource URI decides whether the
 * collection is a revision, which hides history and export. It also backs the selection handed to
 * those actions. Renaming goes through the header's direct edit policy on the element name
 * attribute.
 */
package com.ibm.rdm.collection.ui.editparts;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.ui.Icons;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.actions.OpenHistoryAction;
import com.ibm.rdm.ui.export.word.actions.CSVExportAction;
import com.ibm.rdm.ui.export.word.actions.ExportAction;
import com.ibm.rdm.ui.gef.contexts.NoContextTextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.header.editpolicies.HeaderTextualLiveFeedbackDirectEditPolicy;
import com.ibm.rdm.ui.header.figures.HeaderFigure;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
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
import org.eclipse.ui.IEditorPart;

public class CollectionHeaderEditPart<T extends ArtifactCollection> extends
		HeaderEditPart<T>
{
	/**
	 * Created on first access in getDescriptionEditPart and then reused.
	 */
	private CollectionHeaderDescriptionEditPart<ArtifactCollection> descriptionEditPart;
	/**
	 * Created once and reused across menu builds; update is called each time it is returned.
	 */
	private OpenHistoryAction openHistoryAction;
	private IEditorPart editorPart;

	public CollectionHeaderEditPart(ArtifactCollection collection, IEditorPart editorPart, IHeaderCustomization headerCustomization)
	{
		super(true, headerCustomization);
		this.editorPart = editorPart;
		this.setModel(collection);
		showSummaryFigure = false;
	}

	@Override
	public ArtifactCollection getModel()
	{
		return (ArtifactCollection) super.getModel();
	}
	
	@Override
	protected boolean canRenameArtifact() {
		return true;
	}


	@Override
	protected void createMenuContribution()
	{
		MenuManager menuManager = getMenuManager();
		// Revisions get no history entry; the check runs on the string form of the collection URL.
		boolean isRevision = ResourceUtil.isRevision(getURL().toString());
		if(!isRevision) {
			menuManager.add(new Separator());
			menuManager.add(getOpenHistoryAction());
		}
	}
	
	@Override
	protected ISelectionProvider getSelectionProvider() {
		// Returns a new provider on each call. Its selection is one adaptable standing for this
		// collection, which adapts to the collection URL or to an Entry fetched with only the name
		// property. Listener registration and setSelection are ignored, so the selection never
		// changes.
		return new ISelectionProvider(){

			@Override
			public ISelection getSelection() {
				return new StructuredSelection(new IAdaptable(){

					@Override
					public Object getAdapter(Class adapter) {
						if(adapter == URL.class) {
							return getURL();
						}
						if(adapter == Entry.class) {
							// This fetch runs again on every Entry adaptation; nothing here caches
							// the result.
							return FetchProperties.fetch(getURL(), null,new QueryProperty[]{ResourceProperties.NAME});
						}
						return null;
					}
					
				});
			}

			@Override
			public void addSelectionChangedListener(
					ISelectionChangedListener listener) {				
			}

			@Override
			public void removeSelectionChangedListener(
					ISelectionChangedListener listener) {
			}

			@Override
			public void setSelection(ISelection selection) {
			}
			
		};
	}
	
	@Override
	protected IEditorPart getEditorPart() {
		return editorPart;
	}
	
	private OpenHistoryAction getOpenHistoryAction() {
		if(openHistoryAction == null){
			IEditorPart editorPart = getEditorPart();
			openHistoryAction = new OpenHistoryAction(editorPart, getSelectionProvider());
		}
		openHistoryAction.update();
		return openHistoryAction;
	}


	protected CollectionHeaderDescriptionEditPart<ArtifactCollection> createDescriptionEditPart()
	{
		return new CollectionHeaderDescriptionEditPart<ArtifactCollection>(getModel());
	}
	
	/**
	 * The child is built here rather than as a model child, so this method performs the wiring
	 * steps itself. It sets the parent, installs policies, calls addNotify and activates the
	 * child, in that order.
	 */
	protected AbstractGraphicalEditPart getDescriptionEditPart()
	{
		if(descriptionEditPart == null)
		{
			descriptionEditPart = createDescriptionEditPart();
			descriptionEditPart.setParent(this);
			descriptionEditPart.createEditPolicies();
			descriptionEditPart.addNotify();
			descriptionEditPart.activate();
		}
		return descriptionEditPart;
	}


	@Override
	protected ImageDescriptor getHeaderImageDescriptor()
	{
		return Icons.COLLECTION_HEADER;
	}

	@Override
	protected String getTitleText()
	{
		return getModel().getName();
	}

	public URL getURL()
	{
		try
		{
			// The URL comes from the EMF resource URI. A malformed URI prints the stack trace and
			// returns null.
			return new URL(getModel().eResource().getURI().toString() );
		} catch (MalformedURLException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void performDirectEdit(Request request)
	{
		if(canPerformDirectEdit())
		{
			HeaderFigure header = (HeaderFigure)getFigure();
			String label = getModel().getName();
			
			// The editor starts with the model name. It switches to the fetched short name only
			// when an entry comes back and its short name is not the literal error text checked
			// below.
			Entry entry = FetchProperties.fetch(getURL(), null, new QueryProperty[0]);
			if(entry != null && !"internal server error: no url returned".equals(entry.getShortName()))
			{
				label = entry.getShortName();
			}
			
			NoContextTextDirectEditManager.show(this, new TextFigureLocator(header),
				label,
				header.getTextFont());
		}

		
	}


	@Override
	protected void createEditPolicies()
	{
		// Title edits are written to the element name attribute by the header policy.
		installEditPolicy(
				EditPolicy.DIRECT_EDIT_ROLE,
				new HeaderTextualLiveFeedbackDirectEditPolicy(BasePackage.Literals.ELEMENT__NAME,(HeaderFigure) this.getFigure()));
	}
	
	@Override
	public void refresh()
	{
		super.refresh();
		refreshVisuals();
		// The getter creates the child on demand, so after the first call the condition always
		// holds and the description child refreshes together with the header.
		if(getDescriptionEditPart() != null)
			getDescriptionEditPart().refresh();
	}
	
	@Override
	protected List<IAction> getAdditionalActions() {
		List<IAction> actions = super.getAdditionalActions();
		boolean isRevision = ResourceUtil.isRevision(getURL().toString());
		
		if(!isRevision) {
			// Both actions are inserted at index 0, so CSV export ends up first and Word export
			// second, ahead of the base class actions.
			actions.add(0,getExportToWordAction());
			actions.add(0,getExportToCSVAction());
		}
		return actions;
	}
	
	protected ExportAction getExportToWordAction()
	{
		// Builds a new action on each call and updates it against a fresh selection provider
		// before returning it.
		ExportAction action = new ExportAction(getEditorPart(), getSelectionProvider());
		action.update();
		return action;
		
	}
	
	protected CSVExportAction getExportToCSVAction()
	{
		CSVExportAction action = new CSVExportAction(getEditorPart(), getSelectionProvider());
		action.update();
		return action;
		
	}
	
	@Override
	protected HeaderFigure newHeaderFigure() {
		// Every header figure is built with the base class's REVISION_HEADER_FIGURE_CUSTOMIZATION.
		return new HeaderFigure(REVISION_HEADER_FIGURE_CUSTOMIZATION);
	}

}
