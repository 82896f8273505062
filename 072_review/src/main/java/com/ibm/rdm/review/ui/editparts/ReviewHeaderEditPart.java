/*
 * Header edit part for a review editor. It shows the review name as the title, renames the review
 * in place through ReviewRenameDirectEditPolicy, and owns a description part that it builds on
 * first request. Its listener routes model changes: description, results and status changes
 * refresh only the description part, and name changes refresh the whole header. The header's
 * selection adapts to the review's URL or to an Entry fetched for it, and the action list gains a
 * delete action. Renaming needs manage rights, and direct editing also needs the review to be
 * editable.
 */
package com.ibm.rdm.review.ui.editparts;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ReviewInfo;
import com.ibm.rdm.review.model.ReviewListener;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.actions.DeleteReviewAction;
import com.ibm.rdm.review.ui.editor.ReviewEditor;
import com.ibm.rdm.review.ui.util.ReviewUtil;
import com.ibm.rdm.ui.gef.contexts.NoContextTextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.header.HeaderUIMessages;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.rdm.ui.header.figures.SummaryLinksFigure;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class ReviewHeaderEditPart<T extends ClientSideReview> extends HeaderEditPart<T> {

	private ReviewEditor editor;
	private boolean isEditable;
	private ReviewDescriptionEditPart<ClientSideReview> descriptionEditPart;
	public ReviewHeaderEditPart(ClientSideReview review, boolean isEditable, ReviewEditor editor) {
		super(false);
		setModel(review);
		// Together with getSummaryFigure returning null, this means the header supplies no summary
		// links figure.
		showSummaryFigure = false;
		this.isEditable = isEditable;
		this.editor = editor;
	}
	/**
	 * Properties are compared by identity, so only the exact ReviewProperties constants match. The
	 * first branch expects getDescriptionEditPart to have run already.
	 */
	public ReviewListener reviewListener = new ReviewListener() {
		public void reviewChanged(Object property) {
			if (ReviewProperties.DESCRIPTION == property || ReviewProperties.RESULTS == property || ReviewProperties.RESULTS_DONE == property || ReviewProperties.STATUS == property)
				descriptionEditPart.refresh();
			else
				if (ReviewProperties.NAME == property)
					refresh();
				
		}
	};

	@Override
	protected boolean canRenameArtifact() {
		// Renaming needs only manage rights; canPerformDirectEdit adds the edit-state check.
		return ReviewUtil.canCurrentUserManageReview(getModel());
	}
	@Override
	protected void createMenuContribution() {
	}

	/**
	 * Factory hook for subclasses that need a different description part; it is called once, from
	 * getDescriptionEditPart.
	 */
	protected ReviewDescriptionEditPart<ClientSideReview> createDescriptionEditPart() {
		return new ReviewDescriptionEditPart<ClientSideReview>(getModel());
	}
	protected IEditorPart getEditorPart() {
		return editor;
	}

	/**
	 * Built and wired on the first call in this order: parent, edit policies, addNotify (which
	 * registers it in the viewer), then activate. Later calls return the same instance.
	 */
	public AbstractGraphicalEditPart getDescriptionEditPart() {
		if (descriptionEditPart == null) {
			descriptionEditPart = createDescriptionEditPart();
			descriptionEditPart.setParent(this);
			descriptionEditPart.createEditPolicies();
			descriptionEditPart.addNotify();
			descriptionEditPart.activate();
			
		}
		
		return descriptionEditPart;
	}


	protected ImageDescriptor getHeaderImageDescriptor() {
		return Icons.REVIEW_EDITOR_HEADER;
	}
	@Override
	public ClientSideReview getModel() {
		return (ClientSideReview)super.getModel();
	}
	protected String getTitleText() {
		return getModel().getReviewInfo().getName();
	}
	/**
	 * Returns null when the review's URI is not a valid URL, so the selection adapter and the
	 * delete action can receive null.
	 */
	public URL getURL() {
		try {
			return new URL(getModel().getReviewInfo().getURI());
		}
		catch (MalformedURLException e) {
			return null;
		}
	}
	@Override
	protected ISelectionProvider getSelectionProvider() {
		// Each call builds a new selection of one IAdaptable. Listener and setSelection calls are
		// ignored, so this provider never reports changes.
		return new ISelectionProvider() {
			public ISelection getSelection() {
				return new StructuredSelection(new IAdaptable() {
					public Object getAdapter(Class adapter) {
						if (adapter == URL.class) {
							return getURL();
						}
						else if (adapter == Entry.class) {
							// Fetches the NAME property for the URL anew each time the Entry
							// adapter is requested.
							return FetchProperties.fetch(getURL(), null, new QueryProperty[] {ResourceProperties.NAME});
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
	protected void performDirectEdit(Request request) {
		if (canPerformDirectEdit()) {
			// The header figure serves as both the locator target and the font source, so the cell
			// editor sits over the title with matching text.
			HeaderFigure header = (HeaderFigure) getFigure();
			String label = getModel().getReviewInfo().getName();
			NoContextTextDirectEditManager.show(this, new TextFigureLocator(header), label, header.getTextFont());
				
		}
	}

	protected void createEditPolicies() {
		// The cast assumes the inherited figure is a HeaderFigure; the policy previews and reverts
		// on the title text.
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new ReviewRenameDirectEditPolicy((HeaderFigure) getFigure()));
	}

	@Override
	protected SummaryLinksFigure getSummaryFigure() {
		return null;
	}

	@Override
	public void refresh() {
		super.refresh();
		// refreshVisuals runs after the base refresh, and the description part is refreshed only
		// if it has been built.
		refreshVisuals();
		if (descriptionEditPart != null)
			descriptionEditPart.refreshVisuals();
	}


	@Override
	public boolean canPerformDirectEdit() {
		ClientSideReview review = getModel();
		// Adds the review's manage and edit checks on top of the base class rule.
		return ReviewUtil.canCurrentUserManageReview(review) && ReviewUtil.canEditReview(review) && super.canPerformDirectEdit();
	}

	protected IAction getRenameArtifactAction() {
		IAction action = new Action() {
			@Override
			public void run() {
				performDirectEdit(null);
			}
			@Override
			public boolean isEnabled() {
				// Enabled only when rename rights and direct-edit conditions both hold; run starts
				// the same in-place edit as a direct-edit request.
				if (canRenameArtifact() && canPerformDirectEdit())
					return true;
				return false;
			}
			
		};
		action.setText(HeaderUIMessages.HeaderEditPart_RenameActionText);
		return action;
	}

	private IAction getDeleteAction() {
		return new DeleteReviewAction(getEditorPart(), getURL());
	}
	protected List<IAction> getAdditionalActions() {
		// The delete action is appended to the list the base class returns, so that list must
		// accept add.
		List<IAction> actions = super.getAdditionalActions();
		actions.add(getDeleteAction());
		return actions;
	}

	@Override
	protected void updateTitleFromBackgroundThread() {
		// The figure is updated on the UI thread through asyncExec, and the update is skipped if
		// the part is no longer active when it runs.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (isActive())
					((HeaderFigure) getFigure()).setText(getTitleText());
				
			}
		});
	}
	protected Entry getResource()
	{
		// Built once from the review's URI, name and ETag and cached in the inherited field; later
		// calls return it unchanged even if the review info changes.
		if (resource == null) {
			resource = new Entry();
			ReviewInfo reviewInfo = getModel().getReviewInfo();
			resource.setProperty(ResourceProperties.URL, URI.create(reviewInfo.getURI()), true);
			resource.setProperty(ResourceProperties.NAME, reviewInfo.getName(), true);
			resource.setProperty(ResourceProperties.ETAG, reviewInfo.getETag(), true);
		}
		return resource;
	}	
}
