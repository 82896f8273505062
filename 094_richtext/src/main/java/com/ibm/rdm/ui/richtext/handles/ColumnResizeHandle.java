/*
 * Builds a thin drag handle for one column border of a table figure whose layout manager is a
 * FlowTableLayout. The anonymous locator works out the border's position from the column data each
 * time the handle is placed, and the drag tracker sends a ColumnResizeTrackerRequest that carries
 * the column number. The resize acts on the owning edit part alone.
 */
package com.ibm.rdm.ui.richtext.handles;

import com.ibm.rdm.draw2d.text.FlowTableLayout;
import com.ibm.rdm.ui.richtext.requests.ColumnResizeTrackerRequest;

import java.util.Arrays;
import java.util.List;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.handles.RelativeHandleLocator;
import org.eclipse.gef.tools.ResizeTracker;

public class ColumnResizeHandle extends AbstractHandle {
	
	/**
	 * Index of the border that this handle drags. A value equal to the column count means the
	 * right edge of the last column.
	 */
	private int columnNumber;
	
	public ColumnResizeHandle(GraphicalEditPart owner, int columnNumber) {
		setOwner(owner);
		this.columnNumber = columnNumber;
		setLocator(new RelativeHandleLocator(getOwnerFigure(), PositionConstants.EAST) {
			protected Rectangle getReferenceBox() {
				// The box is rebuilt from the layout's current columns on each call, so the handle
				// follows column widths as they change.
				IFigure f = getReferenceFigure();
				int columnNumber = ColumnResizeHandle.this.getColumnNumber();

				Rectangle bounds = new Rectangle(f.getBounds());
				bounds.x += f.getInsets().left;
				// Only half the top inset is added, so the handle sits slightly higher than the
				// content area.
				bounds.y += f.getInsets().top/2;

				FlowTableLayout.ColumnData column = null;
				if (columnNumber < ((FlowTableLayout)f.getLayoutManager()).getColumns().size()) {
					column = ((FlowTableLayout)f.getLayoutManager()).getColumns().get(columnNumber);
				} else {
					// For a border past the last column, the previous column is used and its width
					// is added. For example, with three columns and columnNumber 3, x becomes left
					// inset + column 2's x + its width.
					column = ((FlowTableLayout)f.getLayoutManager()).getColumns().get(columnNumber-1);
					bounds.x += column.getWidth();
				}

				// The box is 6 px wide and ends at the border, so it lies just inside the column
				// to its left.
				bounds.x += column.getX() - 6;
				bounds.width = 6;
				return bounds;
			}
		});		
	}
	
	protected DragTracker createDragTracker() {
		return new ResizeTracker(getOwner(), PositionConstants.EAST) {
			protected Request createSourceRequest() {
				// Carries the column number so the policy that handles the request knows which
				// column to resize.
				return new ColumnResizeTrackerRequest(columnNumber); 
			}
			protected List createOperationSet() {
				return Arrays.asList(new GraphicalEditPart[]{ColumnResizeHandle.this.getOwner()});
			}
		};
	}
	
	public void addNotify() {
		// Sets the west-east cursor before the figure is attached.
		initalize();
		super.addNotify();
	}
	
	private void initalize() {
		setCursor(Cursors.SIZEWE);
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public Dimension getPreferredSize(int wHint, int hHint) {
		IFigure f = getOwnerFigure();
		Rectangle bounds = new Rectangle(f.getBounds());
		// The handle spans the owner's height minus its top and bottom insets, at the same 6 px
		// width as the locator box.
		bounds.height -= f.getInsets().getHeight();
		bounds.width = 6;
		return bounds.getSize();
	}

}
