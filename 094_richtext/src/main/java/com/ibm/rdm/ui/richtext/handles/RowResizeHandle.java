/*
 * Builds a thin drag handle for one row border of a table figure whose layout manager is a
 * FlowTableLayout. The anonymous locator places the handle from the current row data, and the drag
 * tracker sends a RowResizeTrackerRequest that carries the row number, resizing only the owning
 * edit part. The locator's box spans the table width inside its insets.
 */
package com.ibm.rdm.ui.richtext.handles;

import com.ibm.rdm.draw2d.text.FlowTableLayout;
import com.ibm.rdm.ui.richtext.requests.RowResizeTrackerRequest;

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

public class RowResizeHandle extends AbstractHandle {
	
	/**
	 * Index of the border that this handle drags. A value equal to the row count means the bottom
	 * of the last row.
	 */
	private int rowNumber;
	
	public RowResizeHandle(GraphicalEditPart owner, int rowNumber) {
		setOwner(owner);
		this.rowNumber = rowNumber;
		setLocator(new RelativeHandleLocator(getOwnerFigure(), PositionConstants.SOUTH) {
			protected Rectangle getReferenceBox() {
				IFigure f = getReferenceFigure();
				int rowNumber = RowResizeHandle.this.getRowNumber();

				Rectangle bounds = new Rectangle(f.getBounds());
				bounds.x += f.getInsets().left;
				// The box is narrowed by the left and right insets, matching the width from
				// getPreferredSize.
				bounds.width -= f.getInsets().getWidth();
				bounds.y += f.getInsets().top;

				FlowTableLayout.RowData row = null;
				List<FlowTableLayout.RowData> rows = ((FlowTableLayout)f.getLayoutManager()).getRows();
				if (rowNumber < rows.size() ) { // top border can just be table top
					if (rowNumber >= rows.size())
						return bounds;
					row = rows.get(rowNumber);
				} else {
					// When even the previous row is out of range, the handle falls back to the
					// whole inner table box.
					if (rowNumber-1 >= rows.size()) // bottom border can just be table bottom
						return bounds;
					row = rows.get(rowNumber-1);
					// Past the last row, the previous row's bottom is used. For example, with two
					// rows and rowNumber 2, y becomes top inset + row 1's y + its height, minus 6.
					bounds.y += row.getHeight();
				}
				
				// The 6 px box ends at the border, so it lies inside the row above it.
				bounds.y += row.getY() - 6;
				bounds.height = 6;
				return bounds;
			}
		});		
	}
	
	protected DragTracker createDragTracker() {
		return new ResizeTracker(getOwner(), PositionConstants.SOUTH) {
			protected Request createSourceRequest() {
				// Carries the row number so the request handler knows which row to resize.
				return new RowResizeTrackerRequest(rowNumber); 
			}
			protected List createOperationSet() {
				return Arrays.asList(new GraphicalEditPart[]{RowResizeHandle.this.getOwner()});
			}
		};
	}
	
	public void addNotify() {
		// Sets the north-south cursor before the figure is attached.
		initalize();
		super.addNotify();
	}
	
	private void initalize() {
		setCursor(Cursors.SIZENS);
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public Dimension getPreferredSize(int wHint, int hHint) {
		IFigure f = getOwnerFigure();
		Rectangle bounds = new Rectangle(f.getBounds());
		bounds.width -= f.getInsets().getWidth();
		bounds.height = 6;
		return bounds.getSize();
	}

}
