package com.ibm.rdm.ui.richtext.handles;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.ui.gef.handles.ResizeHandle;

import java.util.List;

import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.gef.tools.ResizeTracker;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;

public class SelectionRangeResizeHandle extends ResizeHandle {

	public SelectionRangeResizeHandle(GraphicalEditPart owner, int direction, boolean resizable) {
		super(owner, direction, resizable);
	}
	
	protected DragTracker createDragTracker() {		
		// Handles built as not resizable fall back to a plain drag of the owner.
		if (resizable) {
			return new SelectionRangeResizeTracker(getOwner(), cursorDirection);
		}
		return new DragEditPartsTracker(getOwner());
	}
	
	static class SelectionRangeResizeTracker extends ResizeTracker {

		/**
		 * Creates a new SelectionRangeResizeTracker on owner with the specified direction.
		 * @param   owner       the owner editpart
		 * @param   direction   one of the compass direction constants
		 */
		public SelectionRangeResizeTracker(GraphicalEditPart owner, int direction) {
			super(owner, direction);
		}

		protected List createOperationSet() {
			// The viewer's first selected element must be a selection range; its leaf parts become
			// the operation set, so all of them resize together.
			StructuredSelection selection = (StructuredSelection)getCurrentViewer().getSelection();
			Object element = selection.getFirstElement();
			assert element instanceof SelectionRange;
			return ((SelectionRange)element).getLeafParts();
		}
		
		// toggles the shift modifier before the drag is handled
		public void mouseDrag(MouseEvent me, EditPartViewer viewer) {
			// XOR flips the shift bit, so resizing without shift behaves as the base tracker does
			// with shift held, and the other way round.
			me.stateMask ^= SWT.SHIFT; 
			super.mouseDrag(me, viewer);
		}
	}

}
