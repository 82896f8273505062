/*
 * Fills a handle list for an edit part with one move handle and eight resize handles, one for each
 * compass direction. The resize handles are SelectionRangeResizeHandle objects.
 */
package com.ibm.rdm.ui.richtext.handles;

import java.util.List;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.GraphicalEditPart;

public class HandleKit {
	
	public static void addResizeHandle(GraphicalEditPart part, List handles, int direction)
	{
		// Resize handles made here are always resizable, so their trackers resize rather than
		// drag.
		handles.add(new SelectionRangeResizeHandle(part, direction, true));
	}
	
	public static void addMoveHandle(GraphicalEditPart f, List handles)
	{
		handles.add(new SelectionRangeMoveHandle(f));
	}

	/**
	 * Adds the move handle first, then resize handles from east clockwise round to north-east.
	 * Callers get nine handles in that order.
	 */
	public static void addHandles(GraphicalEditPart editPart, List handles)
	{
		/* add move handle */
		HandleKit.addMoveHandle(editPart, handles);
		
		/* add the resize handles  */
		HandleKit.addResizeHandle(editPart, handles, PositionConstants.EAST);
		HandleKit.addResizeHandle(editPart, handles, PositionConstants.SOUTH_EAST);
		HandleKit.addResizeHandle(editPart, handles, PositionConstants.SOUTH);
		HandleKit.addResizeHandle(editPart, handles, PositionConstants.SOUTH_WEST);
		HandleKit.addResizeHandle(editPart, handles, PositionConstants.WEST);
		HandleKit.addResizeHandle(editPart, handles, PositionConstants.NORTH_WEST);
		HandleKit.addResizeHandle(editPart, handles, PositionConstants.NORTH);
		HandleKit.addResizeHandle(editPart, handles, PositionConstants.NORTH_EAST);
	}
}
