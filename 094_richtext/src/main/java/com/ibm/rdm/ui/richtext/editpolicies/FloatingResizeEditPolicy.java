/*
 * Lets the user resize a whole table by scaling every column width and row height, and draws an
 * outline of the new size while dragging. Activation puts a resize hover figure on the handle
 * layer over the host table, and deactivation disposes it. A bounds-resize drag is turned into
 * width and height ratios against the table's current laid-out size. getTableResizeCommand applies
 * those ratios to each column and row, asks the host part for separate column and row resize
 * commands, and merges their edits into one command. The outline figure lives in the feedback
 * layer from showSourceFeedback until eraseSourceFeedback removes it.
 */
package com.ibm.rdm.ui.richtext.editpolicies;

import com.ibm.rdm.draw2d.text.FlowTable;
import com.ibm.rdm.draw2d.text.FlowTableLayout;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.editparts.TablePart;
import com.ibm.rdm.ui.richtext.figures.ResizeHoverFigure;
import com.ibm.rdm.ui.richtext.requests.ColumnResizeRequest;
import com.ibm.rdm.ui.richtext.requests.RowResizeRequest;
import com.ibm.rdm.ui.richtext.requests.TableResizeBoundsRequest;
import com.ibm.rdm.ui.richtext.requests.TableResizeRequest;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * 
 * This EditPolicy installs an anchor figure over this table, to allow the user to manipulate the
 * table column widths
 * 
 */
public class FloatingResizeEditPolicy extends GraphicalEditPolicy {
	public static final String KEY = "FloatingTableResize"; //$NON-NLS-1$

	/**
	 * Only set here in the shown code, so every request that passes the type checks is allowed to
	 * drag.
	 */
	private boolean isDragAllowed = true;
	/**
	 * Outline of the resized table during a drag; null whenever no feedback is showing.
	 */
	private IFigure feedbackFigure;

	private ResizeHoverFigure resizeHoverFigure;
	
	public void activate() {
		this.resizeHoverFigure = new ResizeHoverFigure(getHostFigure(), getLayer("Handle Layer"), (TablePart) getHost()); //$NON-NLS-1$
	}

	public void deactivate() {
		this.resizeHoverFigure.dispose();
	}

	/**
	 * Only REQ_RESIZE is handled. A TableResizeRequest already carries ratios and goes straight
	 * through, while a TableResizeBoundsRequest carries a pixel delta that is converted first.
	 * Anything else gets null.
	 */
	public Command getCommand(Request request) {
		if (RequestConstants.REQ_RESIZE.equals(request.getType())
				&& isDragAllowed() && request instanceof TableResizeRequest) {
			return getTableResizeCommand((TableResizeRequest) request);
		}
		else if(RequestConstants.REQ_RESIZE.equals(request.getType())
				&& isDragAllowed() && request instanceof TableResizeBoundsRequest){
			// convert the size delta into width and height percentages of the whole table
			ChangeBoundsRequest cb = (ChangeBoundsRequest) request;
			
			int totalChangeInWidth = cb.getSizeDelta().width;
			
			TablePart part = (TablePart) getHost();
			FlowTable table = (FlowTable) part.getFigure();
			FlowTableLayout layout = (FlowTableLayout) table.getLayoutManager();
			List<FlowTableLayout.ColumnData> columns = layout.getColumns();
			FlowTableLayout.ColumnData lastColumn = columns.get(columns.size() - 1);
			// The table's laid-out width is the right edge of its last column. With the last
			// column at x 200 and 100 wide it is 300, and a delta of 60 gives a ratio of 360 / 300
			// = 1.2. The get(size - 1) calls need at least one column and one row.
			int oldWidth = lastColumn.getX() + lastColumn.getWidth();
			int newWidth = oldWidth + totalChangeInWidth;
			
			double percentageWidthChange = (double) (newWidth)/(double)oldWidth;
			
			List<FlowTableLayout.RowData> rows = layout.getRows();
			FlowTableLayout.RowData lastRow = rows.get(rows.size() - 1);
			// Height is measured the same way, from the bottom edge of the last row.
			int oldHeight = lastRow.getY() + lastRow.getHeight();
			int totalChangeInHeight = cb.getSizeDelta().height;
			int newHeight = oldHeight + totalChangeInHeight;
			
			double percentageHeightChange = (double) (newHeight)/(double)oldHeight;
			TableResizeRequest request2 = new TableResizeRequest(RequestConstants.REQ_RESIZE, percentageWidthChange,percentageHeightChange);
			return getTableResizeCommand(request2);
			
		}
		return null;
	}

	@SuppressWarnings("unchecked")//$NON-NLS-1$
	protected Command getTableResizeCommand(TableResizeRequest request) {
		TablePart part = (TablePart) getHost();
		FlowTable table = (FlowTable) part
				.getFigure();
		FlowTableLayout layout = (FlowTableLayout) table
				.getLayoutManager();
		List columns = layout.getColumns();
		List rows = layout.getRows();

		List<String> newWidths = new LinkedList<String>();
		List<Integer> indexes = new LinkedList<Integer>();
		List<String> newHeights = new LinkedList<String>();
		List<Integer> indexes2 = new LinkedList<Integer>();
		
		
		// Separate counters keep column and row indexes apart. The n-th TableColumn child of the
		// model is matched with the n-th layout column, and the n-th TableRow child with the n-th
		// layout row.
		int i = 0;
		int r = 0;
		for (FlowType column : part.getModel().getChildren()) {
			if (column instanceof TableColumn) {
				indexes.add(new Integer(i));
				int w = ((FlowTableLayout.ColumnData) columns.get(i))
						.getWidth();
				// The cast truncates: an 83 px column scaled by 1.2 gives 99.6 and becomes 99.
				w = (int) (w * request.getWidthPercentage());

				newWidths.add(Integer.toString(w));
				i++;
			}
			
			if(column instanceof TableRow){
				indexes2.add(new Integer(r));
				int h = ((FlowTableLayout.RowData) rows.get(r)).getHeight();
				h = (int)(h*request.getHeightPercentage());
				
				newHeights.add(Integer.toString(h));
				r++;
			}
			
		}

		// Both requests go back through the host part's getCommand, so whatever handles column and
		// row resizes on the table builds the actual edits. Both results are cast to
		// NonAppendingEditCommand.
		ColumnResizeRequest req = new ColumnResizeRequest(
				RequestConstants.REQ_RESIZE, ResizeTableEditPolicy
						.toPrimitiveIntArray(indexes), newWidths
						.toArray(new String[0]));

		NonAppendingEditCommand cmd1 = (NonAppendingEditCommand) part
				.getCommand(req);
		
		
		RowResizeRequest req2 = new RowResizeRequest(RequestConstants.REQ_RESIZE, ResizeTableEditPolicy.toPrimitiveIntArray(indexes2), newHeights.toArray(new String[0]));
		NonAppendingEditCommand cmd2 = (NonAppendingEditCommand)part.getCommand(req2);
		
		// merge the column edits into the row command
		if(cmd2 !=null){
			// With a row command but no column command the whole resize yields null. With no row
			// command the column command is returned as it is, possibly null.
			if(cmd1==null)
				return null;
			else{
				List<MiniEdit> edits = cmd1.getEdits();
				for(MiniEdit edit:edits){
					cmd2.appendEdit(edit);
				}
				
				return cmd2;
			}
		}
		
		return cmd1;
	}

	/**
	 * @return whether or not this policy will pass on a drag request
	 */
	public boolean isDragAllowed() {
		return isDragAllowed;
	}
	
	public void showSourceFeedback(Request request) {
		if (RequestConstants.REQ_RESIZE.equals(request.getType())
				&& isDragAllowed() && request instanceof TableResizeBoundsRequest) {
			ChangeBoundsRequest cb = (ChangeBoundsRequest) request;
			
			int deltaWidth = cb.getSizeDelta().width;
			int deltaHeight = cb.getSizeDelta().height;
			
			TablePart part = (TablePart) getHost();
			FlowTable table = (FlowTable) part
					.getFigure();
			int xOffset = part.getFigure().getInsets().left;
			int yOffset = part.getFigure().getInsets().top;
			// Starts from the client area moved by the table's top-left corner, shifts it by the
			// left and top insets, then grows it by the drag delta so the outline shows the size
			// the table would take.
			Rectangle r = table.getClientArea().translate(table.getBounds().getTopLeft());
			r.translate(xOffset, yOffset);
			r.width += deltaWidth;
			r.height += deltaHeight;
			
			// The rectangle goes to absolute coordinates and then into the feedback layer's
			// coordinates, because the outline is drawn in that layer rather than in the table.
			table.translateToAbsolute(r);
			getLayer(LayerConstants.FEEDBACK_LAYER).translateToRelative(r);
			// Each drag update replaces the previous outline instead of moving it, so only one
			// stays in the layer.
			if (feedbackFigure != null)
				getLayer(LayerConstants.FEEDBACK_LAYER).remove(feedbackFigure);
			// The outline is drawn in XOR mode with no fill, so the table stays visible under the
			// gray frame.
			feedbackFigure = new RectangleFigure() {
				@Override
				protected void outlineShape(Graphics graphics) {
					graphics.setXORMode(true);
					super.outlineShape(graphics);
				}
				
				@Override
				protected void fillShape(Graphics graphics) {
				}
			};
			feedbackFigure.setForegroundColor(ColorConstants.gray);
			feedbackFigure.setBounds(r);
			getLayer(LayerConstants.FEEDBACK_LAYER).add(feedbackFigure);
		} else {
			return;
		}
	}

	public void eraseSourceFeedback(Request request) {
		if (RequestConstants.REQ_RESIZE.equals(request.getType())
				&& isDragAllowed() && request instanceof TableResizeBoundsRequest) {
			// Clearing the field lets the next drag start without a stale figure to remove.
			if (feedbackFigure != null) {
				getLayer(LayerConstants.FEEDBACK_LAYER).remove(feedbackFigure);
				feedbackFigure = null;
			}
		} else {
			return;
		}
	}
}
