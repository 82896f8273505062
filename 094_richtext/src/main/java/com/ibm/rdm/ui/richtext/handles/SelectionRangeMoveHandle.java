/*
 * Move handle whose drag is performed by an ImageDragTracker on the owning edit part.
 */
package com.ibm.rdm.ui.richtext.handles;

import com.ibm.rdm.ui.gef.handles.MoveHandle;
import com.ibm.rdm.ui.richtext.editparts.ImageDragTracker;

import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;

public class SelectionRangeMoveHandle extends MoveHandle {

	public SelectionRangeMoveHandle(GraphicalEditPart owner) {
		super(owner);
	}

	protected DragTracker createDragTracker() {	
		ImageDragTracker tracker = new ImageDragTracker(getOwner());
		
		// The tracker shows the same cursor as this handle.
		tracker.setDefaultCursor(getCursor());
		
		return tracker;
	}

	public DragTracker getDragTracker() {
		// Builds a new tracker on every call instead of reusing one.
		return createDragTracker();
	}

}
