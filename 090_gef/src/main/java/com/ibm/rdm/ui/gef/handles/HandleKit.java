/*
 * Creates GEF selection handles for an edit part and appends them to the handle list the caller
 * passes in.
 */
package com.ibm.rdm.ui.gef.handles;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.GraphicalEditPart;

public class HandleKit {
	/**
	 * These are the four diagonal directions. For a non-resizable part, NORTH_WEST gets a handle
	 * while NORTH gets none.
	 */
	static final Collection<Integer> corners = Arrays.asList(new Integer[] {PositionConstants.NORTH_WEST, PositionConstants.SOUTH_WEST, PositionConstants.NORTH_EAST, PositionConstants.SOUTH_EAST});

	
	@SuppressWarnings("unchecked")
	public static void addHandle(GraphicalEditPart part, List handles, int direction, boolean resizable) {
		// Non-resizable parts only get handles on their corners
		if (resizable || corners.contains(direction)) {
			// The resizable flag is passed on, so the handle picks either a resize tracker or a
			// move tracker when dragged.
			ResizeHandle handle = new ResizeHandle(part, direction, resizable);
			// Non-resizable handles show the move cursor
			if (!resizable) {
				handle.setCursor(Cursors.SIZEALL);
			}
			handles.add(handle);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void addMoveHandle(GraphicalEditPart f, List handles) {
		handles.add(new MoveHandle(f));
	}
}
