/*
 * Static helpers that add GEF selection handles for an edit part to a list supplied by the caller.
 */
package com.ibm.rdm.ui.gef.handles;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.GraphicalEditPart;

public class HandleKit {
	static final Collection<Integer> corners = Arrays.asList(PositionConstants.NORTH_WEST, PositionConstants.NORTH_EAST,
			PositionConstants.SOUTH_EAST, PositionConstants.SOUTH_WEST);

	public static void addHandle(GraphicalEditPart part, List handles, int direction, boolean resizable) {
		// Resizable parts get a handle in any direction. Other parts get only the four corners:
		// NORTH is skipped, while NORTH_WEST is added with a move cursor.
		if (resizable || corners.contains(direction)) {
			ResizeHandle handle = new ResizeHandle(part, direction, resizable);

			if (!resizable) {
				handle.setCursor(Cursors.SIZEALL);
			}
			handles.add(handle);
		}
	}

	public static void addMoveHandle(GraphicalEditPart f, List handles) {
		handles.add(new MoveHandle(f));
	}
}
