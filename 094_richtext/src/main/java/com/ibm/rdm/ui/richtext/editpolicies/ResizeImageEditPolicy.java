/*
 * Handles images in the text flow. Resizing sets the image model's width and height, and moving
 * cuts the image and reinserts the same node at the text location under the pointer. No selection
 * handles are added. Move feedback is a red vertical caret line at the drop point, found the same
 * way as the move target, created on first use and removed on erase. Other feedback falls back to
 * the inherited ResizableEditPolicy behavior.
 */
package com.ibm.rdm.ui.richtext.editpolicies;

import com.ibm.rdm.draw2d.text.CaretInfo;
import com.ibm.rdm.gef.text.CaretRequest;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.commands.SetStructuralFeatureCommand;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.InsertObject;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.RemoveNode;

import java.util.Collections;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;
import org.eclipse.gef.requests.AlignmentRequest;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * An EditPolicy used to permit resizing of image objects.  Most of the code
 * derives from the ResizableEditPolicy with some tweaks to support
 * the document order for the moving
 */
public class ResizeImageEditPolicy extends ResizableEditPolicy {
    Rectangle cachedBounds;
    Object cachedConstraint;
    /**
     * Drop marker for move, clone and add drags; null when none is shown.
     */
    private Polyline feedbackFigure;
    
    
    protected void addSelectionHandles() {    	
    	// intentionally adds no selection handles
    }

    /**
     * Creates commands setting the image width and height from the size delta, each at least 5.
     * 
     * @param request
     *            the resize request
     * @return the command, or null if the size does not change
     */

    protected Command getResizeCommand(ChangeBoundsRequest request) {
        // Sizes come from the figure's current bounds plus the delta. For example, a 40 px wide
        // image dragged by -50 gives -10 and is set to 5, while an axis with zero delta adds no
        // command.
        CompoundCommand cc = new CompoundCommand(Messages.ResizeImageEditPolicy_Set_Size);
        IFigure figure = ((GraphicalEditPart)getHost()).getFigure();
        if(request.getSizeDelta().width != 0) {
        	int width = Math.max(5, new Integer(figure.getBounds().width+request.getSizeDelta().width).intValue()); 
        	// Each change sets a feature on the host's model object, so that model must be an
        	// EObject that has the image width and height features.
        	Command widthCmd = new SetStructuralFeatureCommand(Messages.ResizeImageEditPolicy_Set_Image_Width, ((EObject)getHost().getModel()),RichtextPackage.Literals.IMAGE_TYPE__WIDTH, new Integer(width));
        	cc.add(widthCmd);
        }
        if(request.getSizeDelta().height != 0) {
        	int height = Math.max(5, new Integer(figure.getBounds().height+request.getSizeDelta().height).intValue()); 
        	Command heightCmd = new SetStructuralFeatureCommand(Messages.ResizeImageEditPolicy_Set_Image_Height, ((EObject)getHost().getModel()),RichtextPackage.Literals.IMAGE_TYPE__HEIGHT, new Integer(height));
        	cc.add(heightCmd);
        }
        return cc.getChildren().length>0 ? cc : null;
    }

    /**
	 * @see org.eclipse.gef.EditPolicy#eraseSourceFeedback(org.eclipse.gef.Request)
	 */
	public void eraseSourceFeedback(Request request) {
		// Java precedence ties the drag-allowed check to REQ_MOVE only, so clone and add always
		// clear the caret marker.
		if (RequestConstants.REQ_MOVE.equals(request.getType()) && isDragAllowed()
				|| RequestConstants.REQ_CLONE.equals(request.getType())
				|| RequestConstants.REQ_ADD.equals(request.getType())) {
			eraseMoveTargetFeedback(request);
		} else {
			super.eraseSourceFeedback(request);
		}
	}

	/**
	 * Returns the command for move, orphan and align requests, otherwise the inherited one.
	 * @param request the request
	 */
	public Command getCommand(Request request) {
		Object type = request.getType();
		// Orphan requests take the same path as moves but skip the drag check, so an image leaving
		// its parent is also cut and reinserted at the pointer's text location.
		if (RequestConstants.REQ_MOVE.equals(type) && isDragAllowed())
			return getMoveCommand((ChangeBoundsRequest)request);
		if (RequestConstants.REQ_ORPHAN.equals(type))
			return getMoveCommand((ChangeBoundsRequest)request);
        if (RequestConstants.REQ_ALIGN.equals(type)) {
			return getAlignCommand((AlignmentRequest) request);
		}
		// Resize and any other request get the inherited handling, which reaches getResizeCommand
		// above for resizes.
		return super.getCommand(request);
	}

	protected Command getMoveCommand(ChangeBoundsRequest request) {
		SearchResult searchResult = findDropLocation(request.getLocation());
		// Without a text location under the pointer there is nothing to paste into, so no command
		// is built.
		if (searchResult != null && searchResult.location != null) {
			NonAppendingEditCommand command = new NonAppendingEditCommand(Messages.ResizeImageEditPolicy_Move);
			FlowType block = (FlowType) getHost().getModel();
			RemoveNode cut = new RemoveNode(block);
			// The cut is appended before the paste, so the command removes the image first and
			// then inserts it.
			command.appendEdit(cut);

			// paste
			FlowLeaf target = (FlowLeaf) searchResult.location.part
					.getModel();
			// Dropping the image onto itself yields no command.
			if (block.equals(target)) {
				return null;
			}

			int offsetInParent = searchResult.location.offset;

			// The anonymous subclass hands InsertObject the existing node instead of a newly
			// created one, so the same node that was removed is the one inserted.
			InsertObject paste = new InsertObject(target, searchResult.location.offset){
				protected FlowType createInsertionObject() {
					return block;
				}
				
			}; 
			// The resulting location points into the moved image at the drop offset.
			paste.setResultingLocaiton(new ModelLocation(block, offsetInParent));
			command.appendEdit(paste);

			// Undo restores a collapsed selection at the drop point and keeps the hit's trailing
			// flag.
			SelectionRange undoRange = new SelectionRange(
					searchResult.location, searchResult.location, true,
					searchResult.trailing);
			command.setUndoRange(undoRange);
			return command;
		}
		return null;

	}

	protected void eraseMoveTargetFeedback(Request request) {

		if (feedbackFigure != null) {
			feedbackFigure.getParent().remove(feedbackFigure);
			feedbackFigure = null;
		}
	}

	/**
	 * @see org.eclipse.gef.editpolicies.ResizableEditPolicy#showChangeBoundsFeedback(org.eclipse.gef.requests.ChangeBoundsRequest)
	 */
	protected void showChangeBoundsFeedback(ChangeBoundsRequest request) {

		// Precedence again ties the drag check to REQ_MOVE only.
		if (RequestConstants.REQ_MOVE.equals(request.getType()) && isDragAllowed()
				|| RequestConstants.REQ_CLONE.equals(request.getType())
				|| RequestConstants.REQ_ADD.equals(request.getType())) {
			SearchResult searchResult = findDropLocation(request.getLocation());
			// With no text location, the existing marker is left where it was.
			if (searchResult == null || searchResult.location == null)
				return;

			TextLocation targetLocation = searchResult.location;
			CaretInfo info = targetLocation.part.getCaretPlacement(
					targetLocation.offset, searchResult.trailing);
			if (info != null) {
				if (feedbackFigure == null) {
					feedbackFigure = new Polyline();
					feedbackFigure.setForegroundColor(ColorConstants.red);
					addFeedback(feedbackFigure);
				}
				// The caret info is converted into the marker's coordinate space before the points
				// are set.
				feedbackFigure.translateToRelative(info);
				feedbackFigure.removeAllPoints();
				// The marker is a vertical line as tall as the caret, running from (x, y) to (x, y
				// + height).
				feedbackFigure.setPoints(new PointList(new int[] { info.getX(),
						info.getY(), info.getX(),
						info.getY() + info.getHeight() }));
			}
		} else {
			// Other requests, including moves while dragging is off, get the inherited resize
			// feedback.
			super.showChangeBoundsFeedback(request);
		}
	}

	protected SearchResult findDropLocation(Point location) {
		EditPart target = getHost().getViewer().findObjectAtExcluding(location,
				Collections.EMPTY_LIST, new EditPartViewer.Conditional() {
					public boolean evaluate(EditPart host) {
						return host.isSelectable();
					}
				});
		// Only a selectable text part can yield a location; any other hit gives null, which stops
		// both the command and the feedback.
		if (target instanceof TextEditPart) {
			SearchResult searchResult = new SearchResult();
			CaretRequest targetRequest = new CaretRequest();
			targetRequest.setType(CaretRequest.LOCATION);
			targetRequest.setLocation(location);
			targetRequest.isForward = true;
			((TextEditPart) target).getTextLocation(targetRequest, searchResult);
			return searchResult;
		}
		return null;
	}

}
