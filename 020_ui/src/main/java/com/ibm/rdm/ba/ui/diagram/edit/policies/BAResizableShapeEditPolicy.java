/*
 * Shape policy that builds its own drag feedback and selection handles and sends distribute-style
 * alignment to the parent. Drag feedback is a rectangle figure from FeedbackUtil, placed at the
 * initial feedback bounds. Handles come from HandleKit: every selection gets a move handle, and
 * only the primary selection gets the eight resize handles. An AlignmentDistributeRequest is
 * rewrapped as an align-children request, so the host's parent computes the command.
 */
package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editpolicies.ResizableShapeEditPolicy;
import com.ibm.rdm.ba.ui.diagram.requests.AlignmentDistributeRequest;
import com.ibm.rdm.ba.ui.diagram.util.FeedbackUtil;
import com.ibm.rdm.ui.gef.handles.HandleKit;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Handle;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.AlignmentRequest;

public class BAResizableShapeEditPolicy extends ResizableShapeEditPolicy {
	
    /**
     * @see org.eclipse.gef.editpolicies.SelectionEditPolicy#createDragSourceFeedbackFigure()
     */
    protected IFigure createDragSourceFeedbackFigure() {
        IFigure fig = FeedbackUtil.getRectangleFeedback(3);
        // The bounds start at getInitialFeedbackBounds, so the figure is placed correctly before
        // any drag update moves it; addFeedback puts it on the feedback layer.
        fig.setBounds(getInitialFeedbackBounds());
        addFeedback(fig);
        return fig;
    }
	
    /**
     * Creates the move handle and, if the host is the primary selection, resize handles
     * enabled according to the allowed resize directions
     */
	protected List<Handle> createSelectionHandles() {
        List<Handle> toReturn = new ArrayList<Handle>();

        // directions is a PositionConstants bit mask. Each handle is enabled only if all bits of
        // its own constant are set. For example, SOUTH_EAST is SOUTH or EAST, so with only EAST
        // allowed the east handle is enabled but the south-east handle is not.
        int directions = getResizeDirections();
        GraphicalEditPart shadowHost = (GraphicalEditPart) getHost();
        HandleKit.addMoveHandle(shadowHost, toReturn);
        // Secondary selections get only the move handle. The primary selection always gets all
        // eight handles, with a handle disabled rather than left out where the mask does not allow
        // that direction.
        if (getHost().getSelected() == EditPart.SELECTED_PRIMARY) {
            HandleKit.addHandle(shadowHost, toReturn, PositionConstants.EAST, 
                    (directions & PositionConstants.EAST) == PositionConstants.EAST);
            
            HandleKit.addHandle(shadowHost, toReturn, PositionConstants.SOUTH_EAST, 
                    (directions & PositionConstants.SOUTH_EAST) == PositionConstants.SOUTH_EAST);
            
            HandleKit.addHandle(shadowHost, toReturn, PositionConstants.SOUTH, 
                    (directions & PositionConstants.SOUTH) == PositionConstants.SOUTH);
            
            HandleKit.addHandle(shadowHost, toReturn, PositionConstants.SOUTH_WEST, 
                    (directions & PositionConstants.SOUTH_WEST) == PositionConstants.SOUTH_WEST);
            
            HandleKit.addHandle(shadowHost, toReturn, PositionConstants.WEST, 
                    (directions & PositionConstants.WEST) == PositionConstants.WEST);
            
            HandleKit.addHandle(shadowHost, toReturn, PositionConstants.NORTH_WEST, 
                    (directions & PositionConstants.NORTH_WEST) == PositionConstants.NORTH_WEST);
            
            HandleKit.addHandle(shadowHost, toReturn, PositionConstants.NORTH, 
                    (directions & PositionConstants.NORTH) == PositionConstants.NORTH);
            
            HandleKit.addHandle(shadowHost, toReturn, PositionConstants.NORTH_EAST, 
                    (directions & PositionConstants.NORTH_EAST) == PositionConstants.NORTH_EAST);
        }
        return toReturn;
    }
    
    @Override
    protected Command getAlignCommand(AlignmentRequest request) {
        // for distribute children operations, forward an align children request to the parent
        if (request instanceof AlignmentDistributeRequest) {
            // The new request names only the host and copies the alignment, rectangle and
            // rectangle map of the incoming request, so the parent aligns this one child with the
            // same data.
            AlignmentDistributeRequest req = new AlignmentDistributeRequest(REQ_ALIGN_CHILDREN);
            req.setEditParts(getHost());
            req.setAlignment(request.getAlignment());
            req.setAlignmentRectangle(request.getAlignmentRectangle());
            req.setAlignmentRectangleMap(((AlignmentDistributeRequest)request).getAlignmentRectangleMap());
            // The parent's command is returned unchanged and may be null if no policy on the
            // parent handles align children.
            return getHost().getParent().getCommand(req);
        }
        return super.getAlignCommand(request);
    }


}
