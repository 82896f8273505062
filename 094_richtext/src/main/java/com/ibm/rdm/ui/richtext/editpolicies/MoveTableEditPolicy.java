/*
 * Lets the user drag a table to a new place in the text flow. Activation adds a move hover figure
 * on the handle layer over the host table. For a REQ_MOVE, findDropLocation resolves the pointer
 * to a text location, and getMoveCommand builds one command that removes the table and inserts it
 * there. While dragging, a red vertical caret line marks the drop point; it is created on first
 * use, moved on each update and removed by eraseSourceFeedback.
 */
package com.ibm.rdm.ui.richtext.editpolicies;

import com.ibm.rdm.draw2d.text.CaretInfo;
import com.ibm.rdm.gef.text.CaretRequest;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.InsertBlock;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.RemoveNode;
import com.ibm.rdm.ui.richtext.editparts.TablePart;
import com.ibm.rdm.ui.richtext.figures.MoveHoverFigure;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import java.util.Collections;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * 
 * This EditPolicy installs an anchor figure over this table, to allow the user to move the table
 * 
 */
public class MoveTableEditPolicy extends GraphicalEditPolicy {
	public static final String KEY = "MovingTable"; //$NON-NLS-1$

	/**
	 * Caret-shaped drop marker; null whenever no move feedback is showing.
	 */
	private Polyline feedbackFigure;
	private boolean isDragAllowed = true;

	private MoveHoverFigure moveHoverFigure;
	public void activate() {
		this.moveHoverFigure = new MoveHoverFigure(getHostFigure(), getLayer("Handle Layer"), (TablePart) getHost());  //$NON-NLS-1$
	}

	public void deactivate() {
		this.moveHoverFigure.dispose();
	}

	public Command getCommand(Request request) {
		// The request is cast to ChangeBoundsRequest without a check, so REQ_MOVE requests must be
		// of that type.
		if (RequestConstants.REQ_MOVE.equals(request.getType())
				&& isDragAllowed())
			return getMoveCommand((ChangeBoundsRequest) request);
		return null;
	}

	protected Command getMoveCommand(ChangeBoundsRequest request) {
		// No command is built when the pointer is not over a selectable text part, or when that
		// part reports no location.
		SearchResult searchResult = findDropLocation(request.getLocation());
		if (searchResult != null && searchResult.location != null) {
			// cut
			NonAppendingEditCommand command = new NonAppendingEditCommand(Messages.InsertTableAction_InsertTable);
			FlowType host = (FlowType) getHost().getModel();
			RemoveNode cut = new RemoveNode(host);
			command.appendEdit(cut);
			
			// paste
			FlowLeaf target = (FlowLeaf) searchResult.location.part.getModel();
			// Dropping the table onto itself yields no command.
			if(host.equals(target)){
				return null;
			}
			else{
				// refuse to drop the table into one of its own cells
				FlowType parent = (FlowType) TableUtil.getTableData(target);
				// TableUtil.getTableData steps to the enclosing cell data and getTable steps to
				// its table. Climbing parent by parent covers tables nested at any depth, and the
				// loop stops once getTableData yields null.
				while(parent != null){
					if(getHost().getModel() == TableUtil.getTable(parent)){
						return null;
					}
					parent = (FlowType) parent.getParent();
					parent = (FlowType) TableUtil.getTableData(parent);
				}
			}
			int offsetInParent = searchResult.location.offset;
			ModelLocation location = new ModelLocation((FlowType) searchResult.location.part
					.getModel(), searchResult.location.offset);
			
			// The removed node itself is reinserted as a block at the drop offset. The resulting
			// location is set to the host at that same offset.
			InsertBlock paste = new InsertBlock(location, (BlockEntity) host);
			paste.setResultingLocaiton(new ModelLocation(host,offsetInParent));
			command.appendEdit(paste);
			
			// Undo restores a collapsed selection at the drop point and keeps the hit's trailing
			// flag.
			SelectionRange undoRange = new SelectionRange(searchResult.location, searchResult.location, true, searchResult.trailing);
			command.setUndoRange(undoRange);
			return command;
		}
		return null;
	}

	protected SearchResult findDropLocation(Point location) {
		EditPart target = getHost().getViewer().findObjectAtExcluding(location,
				Collections.EMPTY_LIST, new EditPartViewer.Conditional() {
					public boolean evaluate(EditPart host) {
						return host.isSelectable();
					}
				});
		// Only text parts can report a text location. Any other hit gives null, which suppresses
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

	/**
	 * @return whether or not this policy will pass on a drag request
	 */
	public boolean isDragAllowed() {
		return isDragAllowed;
	}

	public void showSourceFeedback(Request request) {
		if (RequestConstants.REQ_MOVE.equals(request.getType())
				|| RequestConstants.REQ_ADD.equals(request.getType())
				|| RequestConstants.REQ_CLONE.equals(request.getType()))
			showChangeBoundsFeedback((ChangeBoundsRequest) request);
	}

	protected void showChangeBoundsFeedback(ChangeBoundsRequest request) {
		if ((RequestConstants.REQ_MOVE.equals(request.getType()) && isDragAllowed())
				|| RequestConstants.REQ_CLONE.equals(request.getType())
				|| RequestConstants.REQ_ADD.equals(request.getType())) {
			SearchResult searchResult = findDropLocation(request.getLocation());
			if(searchResult == null || searchResult.location == null)
				return;
			TextLocation targetLocation = searchResult.location;
			// getCaretPlacement gives the caret box for the offset. A null result leaves the
			// previous marker where it was.
			CaretInfo info = targetLocation.part.getCaretPlacement(targetLocation.offset,
					searchResult.trailing);
			if (info != null ) {
				if (feedbackFigure == null) {
					feedbackFigure = new Polyline();
					feedbackFigure.setForegroundColor(ColorConstants.red);
					addFeedback(feedbackFigure);
				}
				// The caret info is converted into the marker's coordinate space before the points
				// are set.
				feedbackFigure.translateToRelative(info);
				feedbackFigure.removeAllPoints();
				// This draws a vertical segment from the caret's top to its bottom. A caret at
				// (40, 10) with height 14 gives a line from (40, 10) to (40, 24).
				feedbackFigure.setPoints(new PointList(new int[] {
						info.getX(), info.getY(),
						info.getX(), info.getY() + info.getHeight()}));
			}
		}
		else {
			// Reached for a move while dragging is disallowed; the inherited handling takes over
			// then.
			super.showSourceFeedback(request);
		}
	}

	public void eraseSourceFeedback(Request request) {
		if ((RequestConstants.REQ_MOVE.equals(request.getType()) && isDragAllowed())
				|| RequestConstants.REQ_CLONE.equals(request.getType())
				|| RequestConstants.REQ_ADD.equals(request.getType())) {
			eraseMoveTargetFeedback(request);
		} else {
			super.eraseSourceFeedback(request);
		}
	}

	protected void eraseMoveTargetFeedback(Request request) {
		if (feedbackFigure != null) {
			// The marker is removed from whatever parent it was added to, then cleared so the next
			// show builds a new one.
			feedbackFigure.getParent().remove(feedbackFigure);
			feedbackFigure = null;
		}
	}
}
