/*
 * Graphical edit part that shows a review's description in a left-aligned label and edits it in
 * place on a left click. The label shows the description if it has non-blank text. Otherwise users
 * allowed to manage and edit the review see a prompt message, and others see an empty label.
 * refreshVisuals recomputes that text from the model. Commits go through
 * ReviewDescriptionDirectEditPolicy, which is bound to this part's label. The viewer's registry
 * keys this part by the description string rather than by the review.
 */
package com.ibm.rdm.review.ui.editparts;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.util.ReviewUtil;
import com.ibm.rdm.ui.gef.contexts.NoContextTextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.gef.figures.ExLabel;
import com.ibm.rdm.ui.gef.figures.TextFigure;

import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class ReviewDescriptionEditPart<TObject extends ClientSideReview> extends AbstractGraphicalEditPart{

	public ReviewDescriptionEditPart(ClientSideReview modelElement) {
		super();
		setModel(modelElement);
		
	}
	protected String getUuid(){
		return null;
	}

	@Override
	protected IFigure createFigure() {
		ExLabel label = new ExLabel();
		label.setLabelAlignment(PositionConstants.LEFT);
		ClientSideReview modelElement = (ClientSideReview) getModel();
		label.setText(calculateDescriptionText(modelElement));
		label.addMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				// Only button 1 starts editing; consuming the event stops other Draw2D listeners
				// from also handling the press.
				if (me.button != 1) return;
				me.consume();
				// Null is fine here because performDirectEdit ignores its request argument.
				performDirectEdit(null);
			}
		});
		return label;
	}
	public TextFigure getFigure() {
		return (TextFigure)super.getFigure();
	}
	@Override
	protected void createEditPolicies() {
		
		// getFigure creates the label if needed, so the policy previews on the same label this
		// part displays.
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new ReviewDescriptionDirectEditPolicy(getFigure()));
	}

	private boolean canPerformDirectEdit() {
		ClientSideReview review = (ClientSideReview) getModel();
		// Same test as in calculateDescriptionText, so the prompt text appears only to users who
		// can actually start the edit.
		return ReviewUtil.canCurrentUserManageReview(review) && ReviewUtil.canEditReview(review);
	}
	public void performDirectEdit(Request request) {
		if (canPerformDirectEdit()) {
			ClientSideReview model = (ClientSideReview) getModel();
			// A null description becomes an empty string, so the cell editor starts with text.
			String desc = model.getReviewInfo().getDescription() == null ? (new String()) : model.getReviewInfo().getDescription();
			NoContextTextDirectEditManager.show(this, new TextFigureLocator(getFigure()), desc, getFigure().getFont());
		} 
	}	
	protected void registerModel() {
		// The key is the current description text, so unregisterModel finds this entry only while
		// the description still equals the value used here.
		getViewer().getEditPartRegistry().put(((ClientSideReview)getModel()).getReviewInfo().getDescription(), this);
	}	
	@Override
	protected void refreshVisuals() {
		ClientSideReview modelElement = (ClientSideReview) getModel();
		getFigure().setText(calculateDescriptionText(modelElement));
	}
	protected void unregisterModel() {
		Map registry = getViewer().getEditPartRegistry();
		Object realModel = ((ClientSideReview) getModel()).getReviewInfo().getDescription();
		// Removes the entry only if it still maps to this part, leaving another part registered
		// under the same key in place.
		if (registry.get(realModel) ==this) {
			registry.remove(realModel);
		}
	}	
	private String calculateDescriptionText(ClientSideReview review) {
		String desc = null;
		boolean canEditDescription = ReviewUtil.canCurrentUserManageReview(review) && ReviewUtil.canEditReview(review);
		
		// Whitespace counts as empty: for "  " an editor sees the prompt message and anyone else
		// an empty label.
		if (review.getReviewInfo().getDescription() !=null && review.getReviewInfo().getDescription().trim().length() !=0)
			desc = review.getReviewInfo().getDescription();
		else
			if (canEditDescription)
				desc = Messages.ReviewDescriptionEditPart_Enter_Description;
			else
				desc = ""; //$NON-NLS-1$
		return desc;
	}		
}
