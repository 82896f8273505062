package com.ibm.rdm.ui.richtext.editpolicies;

import com.ibm.rdm.draw2d.text.FlowTable;
import com.ibm.rdm.draw2d.text.FlowTableLayout;
import com.ibm.rdm.draw2d.text.FlowTableLayout.ColumnData;
import com.ibm.rdm.draw2d.text.FlowTableLayout.RowData;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.ResizeColumn;
import com.ibm.rdm.ui.richtext.commands.ResizeRow;
import com.ibm.rdm.ui.richtext.editparts.TablePart;
import com.ibm.rdm.ui.richtext.handles.ColumnResizeHandle;
import com.ibm.rdm.ui.richtext.handles.RowResizeHandle;
import com.ibm.rdm.ui.richtext.requests.ColumnResizeRequest;
import com.ibm.rdm.ui.richtext.requests.ColumnResizeTrackerRequest;
import com.ibm.rdm.ui.richtext.requests.RowResizeRequest;
import com.ibm.rdm.ui.richtext.requests.RowResizeTrackerRequest;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

/**
 * An edit policy for resizing the rows and columns of a table.  This edit policy can handle "resize" type requests.
 */
public class ResizeTableEditPolicy extends GraphicalEditPolicy 
{
    /** The key used to register this edit policy. */
    public static final String KEY = "TableResizing"; //$NON-NLS-1$
    
    /** The clickable size of the resize handles. */
    public static final int RESIZE_CLICKABLE_SIZE = 6;

    /** Further handles shown on the handle layer */
    List<IFigure> handles = new ArrayList<IFigure>();
    
    /** The column width change applied as feedback during the current resize operation */
    int widthChangeApplied;
    
    /** The row height change applied as feedback during the current resize operation */
    int heightChangeApplied;
    
    /** List of handles used to resize the table columns. */
    List<ColumnResizeHandle> columnHandles = new ArrayList<ColumnResizeHandle>();
    
    /** List of handles used to resize the table rows. */
    List<RowResizeHandle> rowHandles = new ArrayList<RowResizeHandle>();

    /** 
     * returns a command that resizes the rows and columns of the table.
     * 
     * @param request The request for which to return the command.  
     * The request type must be {@link RequestConstants#REQ_RESIZE}.
     * @return a command that resizes the rows and columns of the table.
     */
    public Command getCommand(Request request)
    {
        if (RequestConstants.REQ_RESIZE.equals(request.getType()) && request instanceof ColumnResizeRequest) 
        {
            ColumnResizeRequest resize = (ColumnResizeRequest) request;
            return getColumnResizeCommand(resize);
        }
        else if (RequestConstants.REQ_RESIZE.equals(request.getType()) && request instanceof RowResizeRequest) 
        {
            RowResizeRequest resize = (RowResizeRequest) request;
            return getRowResizeCommand(resize);
        }
        else if (RequestConstants.REQ_RESIZE.equals(request.getType()) && request instanceof ColumnResizeTrackerRequest) 
        {
            ColumnResizeTrackerRequest trackerRequest = (ColumnResizeTrackerRequest) request;
            // By the time the tracker's final request arrives the feedback has already moved the
            // border, so a zero delta captures the current layout positions as the committed
            // widths.
            ColumnResizeRequest resizeRequest = calculateColumnResizeRequest(trackerRequest.getColumnIndex(), 0);
            return getColumnResizeCommand(resizeRequest);
        }
        else if(RequestConstants.REQ_RESIZE.equals(request.getType()) && request instanceof RowResizeTrackerRequest)
        {
        	RowResizeTrackerRequest trackerRequest = (RowResizeTrackerRequest) request;
        	// As for columns, a zero delta turns the already-applied row feedback into the
        	// committed heights.
        	RowResizeRequest resizeRequest = calculateRowResizeRequest(trackerRequest.getRowIndex(), 0);
            return getRowResizeCommand(resizeRequest);
        }
        // Any other request type, or a non-resize request, is not handled by this policy.
        return null;
    }

    /** 
     * Shows feedback to the user while resizing the table.
     * 
     * @param request The resize tracker request. 
     * The request type must be {@link RequestConstants#REQ_RESIZE}.
     */
    public void showSourceFeedback(Request request) 
    {
        if (RequestConstants.REQ_RESIZE.equals(request.getType()) && request instanceof ColumnResizeTrackerRequest)
        {
            ColumnResizeTrackerRequest trackerRequest = (ColumnResizeTrackerRequest) request;
            TablePart table = (TablePart) trackerRequest.getEditParts().get(0);
            FlowTableLayout tableLayout = (FlowTableLayout) table.getFigure().getLayoutManager();
            // The tracker reports the total drag since the operation began, while the model
            // already holds the feedback applied so far. Subtracting widthChangeApplied yields
            // only the new increment, e.g. total 30 with 20 already applied gives 10.
            int resizeWidth = trackerRequest.getSizeDelta().width - this.widthChangeApplied;
            
            if (trackerRequest.getColumnIndex() < tableLayout.getColumns().size() && !table.getModel().isPercentageBased() )
            {
                // Column indexes in tracker requests are 1-based border numbers, so border N sits
                // at the right edge of column N-1. The last border is excluded by the check above
                // because dragging it resizes the whole table rather than trading width with a
                // neighbour.
                ColumnData columnData = tableLayout.getColumns().get(trackerRequest.getColumnIndex() - 1);
                int minWidth = columnData.getMin();
                // Clamps a shrinking drag so the column stops exactly at its layout minimum. For
                // example, width 120 and min 40 give maxChange 80, so a delta of -100 becomes -80.
                int maxChange = columnData.getWidth() - minWidth;
                if ((columnData.getWidth() + resizeWidth) < minWidth)
                    resizeWidth = maxChange * -1;
            }
            
            ColumnResizeRequest requestForFeedback = calculateColumnResizeRequest(trackerRequest.getColumnIndex(), resizeWidth);
            Command feedbackCmd = getColumnResizeCommand(requestForFeedback);
            if (feedbackCmd != null)
            {
                // Feedback is applied by really executing the resize on the model rather than
                // drawing a ghost. eraseSourceFeedback must therefore reverse exactly
                // widthChangeApplied, or the table keeps the preview size.
                feedbackCmd.execute();
                // Only counted when a command was produced. A rejected step (null request) leaves
                // the running total unchanged, so the next increment includes it again.
                this.widthChangeApplied += resizeWidth;
                this.getHost().refresh();
                IFigure revalidate =  ((GraphicalEditPart)getHost()).getFigure();
                // Invalidating the whole tree and forcing an update makes the new column widths
                // visible during the drag instead of after the next paint cycle.
                revalidate.invalidateTree();
                revalidate.revalidate();
                revalidate.getUpdateManager().performUpdate();
            }
        } else if (RequestConstants.REQ_RESIZE.equals(request.getType()) && request instanceof RowResizeTrackerRequest)
        {
            RowResizeTrackerRequest trackerRequest = (RowResizeTrackerRequest) request;
            // Same incremental scheme as for columns: total drag minus the height already applied
            // as feedback.
            int resizeHeight = trackerRequest.getSizeDelta().height - this.heightChangeApplied;
            
            RowResizeRequest requestForFeedback = calculateRowResizeRequest(trackerRequest.getRowIndex(), resizeHeight);
            Command feedbackCmd = getRowResizeCommand(requestForFeedback);
            if (feedbackCmd != null)
            {
                feedbackCmd.execute();
                this.heightChangeApplied += resizeHeight;
                this.getHost().refresh();
                IFigure revalidate =  ((GraphicalEditPart)getHost()).getFigure();
                revalidate.invalidateTree();
                revalidate.revalidate();
                revalidate.getUpdateManager().performUpdate();
            }
        }
    }
    
    /** 
     * Cleans up any feedback to the user shown during the resize operation.
     * @param request The resize tracker request.  
     * The request type must be {@link RequestConstants#REQ_RESIZE}.
     */
    public void eraseSourceFeedback(Request request) 
    {
        if (RequestConstants.REQ_RESIZE.equals(request.getType()) && request instanceof ColumnResizeTrackerRequest)
        {
            ColumnResizeTrackerRequest trackerRequest = (ColumnResizeTrackerRequest) request;
            // Reverts the live feedback by resizing back by the negative of everything applied.
            // The counter is reset only if that command exists, so a null reversal leaves the
            // offset in place.
            ColumnResizeRequest undoRequestForFeedback = calculateColumnResizeRequest(trackerRequest.getColumnIndex(), widthChangeApplied * -1);
            Command undoFeedbackCmd = getColumnResizeCommand(undoRequestForFeedback);
            if (undoFeedbackCmd != null)
            {
                undoFeedbackCmd.execute();
                this.widthChangeApplied = 0;
                this.getHost().refresh();
            }
        } else if (RequestConstants.REQ_RESIZE.equals(request.getType()) && request instanceof RowResizeTrackerRequest)
        {
        	RowResizeTrackerRequest trackerRequest = (RowResizeTrackerRequest) request;
            RowResizeRequest undoRequestForFeedback = calculateRowResizeRequest(trackerRequest.getRowIndex(), heightChangeApplied * -1);
            Command undoFeedbackCmd = getRowResizeCommand(undoRequestForFeedback);
            if (undoFeedbackCmd != null)
            {
                undoFeedbackCmd.execute();
                this.heightChangeApplied = 0;
                this.getHost().refresh();
            }
        }
    }
    
    /**
     * Calculates a new resize request to apply following modification of the specified column 
     * by the specified delta.
     * 
     * @param columnIndex the index of the column to be modified by the resize operation
     * @param delta the width by which to modify the specified column
     * @return the new calculated request to apply to the table
     */
    public ColumnResizeRequest calculateColumnResizeRequest(int columnIndex, int delta) 
    {
        TablePart table = (TablePart) getHost();
        FlowTable flowTable = (FlowTable) table.getFigure();
        FlowTableLayout layoutManager = (FlowTableLayout) flowTable.getLayoutManager();
        List<ColumnData> columns = layoutManager.getColumns();
        List<String> widths = new LinkedList<String>();
        List<Integer> columnIndexes = new LinkedList<Integer>();
        Integer resizedWidth = null;
        Integer resizeDelta = null;
        int currentIndex = 0;

        // Border 0 is the table's left edge, which has no column to its left and cannot be
        // dragged.
        if (columnIndex == 0) return null;
        
        // Target position of the dragged border: right edge of the column left of it plus the
        // delta. For example, x 100, width 50 and delta 10 give 160.
        int xCoordinate = columns.get(columnIndex - 1).getX() + columns.get(columnIndex - 1).getWidth() + delta;

        // Dragging the rightmost border resizes the table itself instead of shifting width between
        // two columns.
        if (columnIndex == columns.size() && columns.get(columnIndex - 1).getX() >= xCoordinate) return null;
        if (columnIndex == columns.size()) return resizeTable(table, columns, xCoordinate, columnIndexes, widths);
        
        ColumnData lastColumn = columns.get(columns.size() - 1);
        // Table width is taken as the right edge of the last column. Percentages are computed
        // relative to it.
        int tableWidth = lastColumn.getX() + lastColumn.getWidth();
        
        // Only TableColumn children advance currentIndex, so other child types do not shift the
        // column numbering.
        for (final FlowType child : table.getModel().getChildren()) 
        {
            if (child instanceof TableColumn) 
            {
                // the column to the left of the dragged border
                if ((columnIndex - 1) == currentIndex) 
                {
                    // Rejects a border placed at or left of the column's own start, which would
                    // give a zero or negative width.
                    if (columns.get(currentIndex).getX() >= xCoordinate) return null;
                    resizedWidth = new Integer(xCoordinate - columns.get(currentIndex).getX());
                    // Change in the left column's width. The right neighbour absorbs its negation
                    // so the table width stays constant.
                    resizeDelta = resizedWidth.intValue() - columns.get(currentIndex).getWidth();
                    
                    // don't allow the border to move past the right edge of the next column
                    if (xCoordinate >= columns.get(currentIndex + 1).getX() + columns.get(currentIndex + 1).getWidth()) return null;
                    
                    if (((TableColumn) child).isPercentageBased())
                    {
                        // For example, 150 px in a 600 px table yields "25.0%".
                        double newPercentage = ((double)resizedWidth.intValue() / tableWidth) * 100;
                        columnIndexes.add(new Integer(currentIndex));
                        widths.add(newPercentage + "%"); //$NON-NLS-1$
                    } else
                    {
                        columnIndexes.add(new Integer(currentIndex));
                        widths.add(resizedWidth.toString());
                    }
                } else if (columnIndex == currentIndex)
                {
                    if (((TableColumn) child).isPercentageBased())
                    {
                        // resizeDelta was set while handling the previous column, which always
                        // comes first in model order. The neighbour shrinks by what the left
                        // column grew, e.g. 200 - 30 = 170.
                        int newPixelWidth = columns.get(currentIndex).getWidth() - resizeDelta.intValue();
                        
                        double newPercentage = ((double)newPixelWidth / tableWidth) * 100;
                        columnIndexes.add(new Integer(currentIndex));
                        widths.add(newPercentage + "%"); //$NON-NLS-1$
                    } else
                    {
                        int newPixelWidth = columns.get(currentIndex).getWidth() - resizeDelta.intValue();
    
                        columnIndexes.add(new Integer(currentIndex));
                        widths.add(Integer.toString(newPixelWidth));
                    }
                }
                currentIndex++;
            }
        }
        // Parallel arrays: entry i of the indexes matches entry i of the widths, as the loop
        // appends them together.
        return new ColumnResizeRequest(RequestConstants.REQ_RESIZE, toPrimitiveIntArray(columnIndexes), widths.toArray(new String[0]));
    }

    /**
     * Calculates a new row resize request to apply following modification of the specified row 
     * by the specified delta.
     * 
     * @param rowIndex the index of the row to be modified by the resize operation
     * @param delta the height by which to modify the specified row
     * @return the new calculated request to apply to the table
     */
    public RowResizeRequest calculateRowResizeRequest(int rowIndex, int delta) 
    {
        TablePart table = (TablePart) getHost();
        FlowTable flowTable = (FlowTable) table.getFigure();
        FlowTableLayout layoutManager = (FlowTableLayout) flowTable.getLayoutManager();
        List<RowData> rows = layoutManager.getRows();
        List<String> heights = new LinkedList<String>();
        List<Integer> rowIndexes = new LinkedList<Integer>();
        int currentIndex = 0;

        if (rowIndex == 0) return null;
        
        // The new bottom edge of the row above the dragged border. Rows have no neighbour
        // compensation, so only that row changes height.
        int yCoordinate = rows.get(rowIndex - 1).getY() + rows.get(rowIndex - 1).getHeight() + delta;

        for (final FlowType child : table.getModel().getChildren()) 
        {
            if (child instanceof TableRow) 
            {
                if ((rowIndex - 1) == currentIndex) 
                {
                    // Rejects a zero or negative height.
                    if (rows.get(currentIndex).getY() >= yCoordinate) return null;
                    
                    int newPixelHeight = yCoordinate - rows.get(currentIndex).getY();

                    rowIndexes.add(new Integer(currentIndex));
                    heights.add(Integer.toString(newPixelHeight));
                }
                currentIndex++;
            }
        }
        // Contains at most one entry, or none if no TableRow matched the index.
        return new RowResizeRequest(RequestConstants.REQ_RESIZE, toPrimitiveIntArray(rowIndexes), heights.toArray(new String[0]));
    }

    /**
     * Resizes the table by modifying the column widths and/or converting to the fixed pixel model.
     * 
     * @param table the {@link TablePart} to be resized
     * @param columns the layout data of the table's columns
     * @param xCoordinate the right bound of the table 
     * @param columnIndexes  A list of column indexes. The column indexes are added to this list if 
     *        the associated column is percentage based and therefore needs to be converted to the fixed 
     *        pixel layout model.  
     * @param widths A list of column widths. The requested width is added to this list if the 
     *        associated column is percentage based and therefore needs to be converted to the 
     *        fixed pixel layout model.  
     * @return A resize request to be applied to the current table
     */
    public static ColumnResizeRequest resizeTable(final TablePart table, final List<ColumnData> columns,
            final int xCoordinate, List<Integer> columnIndexes, List<String> widths) 
    {
        // Appends to the caller's lists. Percentage columns are frozen at their current pixel
        // widths so that widening the last column does not rescale them.
        int columnNumber = 0;
        
        for (final FlowType child : table.getModel().getChildren()) 
        {
            if (child instanceof TableColumn) 
            {
                if (((TableColumn)child).isPercentageBased())
                { 
                    columnIndexes.add(new Integer(columnNumber));
                    widths.add(Integer.toString(columns.get(columnNumber).getWidth()));
                }
                
                // The last column may be added twice, once as a frozen width and once with its new
                // width. Its resize is appended later, so in index order it is applied after the
                // freeze.
                if (columnNumber == columns.size() - 1)
                {
                    // New width of the last column: the table's new right bound minus that
                    // column's left edge.
                    int resizedWidth = xCoordinate - columns.get(columnNumber).getX();
                    columnIndexes.add(new Integer(columnNumber));
                    widths.add(Integer.toString(resizedWidth));
                }
                columnNumber++;
            }
        }
        return new ColumnResizeRequest(RequestConstants.REQ_RESIZE, toPrimitiveIntArray(columnIndexes), widths.toArray(new String[0]));
    }

    /**
     * Creates and returns a request to convert the supplied table to the fixed pixel model.  
     * There will be no resizing.
     * 
     * @param table the table to convert to the fixed pixel layout model
     * @return a request to convert all columns in the supplied table to pixel based
     */
    public static ColumnResizeRequest convertTableToFixedWidth(final TablePart table) 
    {
        FlowTable flowTable = (FlowTable) table.getFigure();
        FlowTableLayout layoutManager = (FlowTableLayout) flowTable.getLayoutManager();
        List<ColumnData> columns = layoutManager.getColumns();
        List<String> widths = new LinkedList<String>();
        List<Integer> columnIndexes = new LinkedList<Integer>();

        int columnNumber = 0;

        for (final FlowType child : table.getModel().getChildren()) 
        {
            if (child instanceof TableColumn) 
            {
                if (((TableColumn)child).isPercentageBased())
                { 
                    columnIndexes.add(new Integer(columnNumber));
                    widths.add(Integer.toString(columns.get(columnNumber).getWidth()));
                }
                
                columnNumber++;
            }
        }
        return new ColumnResizeRequest(RequestConstants.REQ_RESIZE, toPrimitiveIntArray(columnIndexes), widths.toArray(new String[0]));
    }
    
    /**
     * Creates and returns a request to convert the supplied table to the percentage model.
     * There will be no resizing.
     * 
     * @param table the table to convert to the percentage layout model
     * @return a request to convert all columns in the supplied table to percentage based
     */
    public static ColumnResizeRequest convertTableToPercentageWidth(final TablePart table) 
    {
        List<String> widths = new LinkedList<String>();
        List<Integer> columnIndexes = new LinkedList<Integer>();
        int columnNumber = 0;
        
        //Get the fixed table width. Used to calculate column width as a percentage when converting to percentage width model
        int tableWidth = calculateFixedTableWidth(table);
        
        for (final FlowType child : table.getModel().getChildren()) 
        {
            if (child instanceof TableColumn) 
            {
                if (!((TableColumn)child).isPercentageBased())
                { 
                    columnIndexes.add(new Integer(columnNumber));
                    // Fixed column widths are stored as plain integer strings. For example, 150 of
                    // 600 gives "25.0%".
                    widths.add(Double.toString((double) Integer.parseInt(((TableColumn)child).getWidth()) / tableWidth * 100.0) + "%"); //$NON-NLS-1$
                }
                
                columnNumber++;
            }
        }
        return new ColumnResizeRequest(RequestConstants.REQ_RESIZE, toPrimitiveIntArray(columnIndexes), widths.toArray(new String[0]));
    }
    
    /**
     * Creates a primitive int array from the supplied Integer list.
     * 
     * @param integers a List of Integers
     * @return the primitive int array equivalent of the supplied Integer list
     */
    public static int[] toPrimitiveIntArray(List<Integer> integers) 
    {
        int[] result = new int[integers.size()];
        
        for (int intCounter = 0; intCounter < integers.size(); intCounter ++) 
        {
            result[intCounter] = integers.get(intCounter).intValue();
        }
        return result;
    }
    
    /**
     * Calculates the width of the fixed width columns in a table. 
     * 
     * @return the width of the fixed width columns in the supplied table
     */
    public static int calculateFixedTableWidth(final TablePart tablePart)
    {
        int tableWidth = 0;
        for (final FlowType child : tablePart.getModel().getChildren()) 
        {
            // Percentage columns are skipped because their width strings are not plain integers.
            if (child instanceof TableColumn && !((TableColumn)child).isPercentageBased()) 
                tableWidth += Integer.parseInt(((TableColumn)child).getWidth());
        }
        return tableWidth; 
    }
    
    /**
     * Returns a command to resize the columns of the host table.
     * 
     * @param request the request defining which columns to resize and the new width of each column
     * @return a command to resize the columns of the host table
     */
    public Command getColumnResizeCommand(ColumnResizeRequest request) 
    {
        // A null request comes from a rejected calculation, and callers treat the null command as
        // "do nothing".
        if (request == null) return null;
        TablePart table = (TablePart) getHost();
        // Each index/width pair becomes its own edit within a single command, so undo reverts them
        // together.
        NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.ResizeTableEditPolicy_ResizeTableColumn);
        ResizeColumn r = null;
        for (int column = 0; column < request.getColumnIndexes().length; column++) 
        {
            r = new ResizeColumn(table.getModel(), request.getColumnIndexes()[column], request.getWidths()[column]);
            cmd.appendEdit(r);
        }
        // Undo places the caret at the start of the leaf after the table, in both the model and
        // the text view.
        ModelLocation modelUndoLocation = new ModelLocation(table.getModel().getFollowingLeafNode(true, true), 0);
        TextLocation textUndoLocation = new TextLocation(table.getFollowingLeafNode(true, true), 0);
        cmd.setUndoLocation(modelUndoLocation, modelUndoLocation, true, true);
        cmd.setUndoRange(new SelectionRange(textUndoLocation, textUndoLocation, true, true));
        return cmd;
    }

    /**
     * Returns a command to resize the rows of the host table.
     * 
     * @param request the request defining which rows to resize and the new height of each row
     * @return a command to resize the rows of the host table
     */
    public Command getRowResizeCommand(RowResizeRequest request) 
    {
        if(request==null) return null;
    	TablePart table = (TablePart) getHost();
    	NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.ResizeTableEditPolicy_Resize_Row);
    	ResizeRow r = null;
    	for (int rowIndex = 0; rowIndex < request.getRowIndexes().length; rowIndex++) 
        {
            r = new ResizeRow(table.getModel(), request.getRowIndexes()[rowIndex], request.getHeights()[rowIndex]);
            cmd.appendEdit(r);
        }
        //Place the undo location at the start of the leaf node following the table.
        ModelLocation modelUndoLocation = new ModelLocation(table.getModel().getFollowingLeafNode(true, true), 0);
        TextLocation textUndoLocation = new TextLocation(table.getFollowingLeafNode(true, true), 0);
        cmd.setUndoLocation(modelUndoLocation, modelUndoLocation, true, true);
        cmd.setUndoRange(new SelectionRange(textUndoLocation, textUndoLocation, true, true));
        return cmd;
    }
    
    /** 
     * Displays the column and row resize handles of the table.
     */
    public void refreshTableHandles() 
    {
        TablePart table = (TablePart) getHost();
        FlowTable flowTable = (FlowTable) table.getFigure();
        FlowTableLayout layoutManager = (FlowTableLayout) flowTable.getLayoutManager();
        refreshColumns(table, flowTable, layoutManager);
        refreshRows(table, flowTable, layoutManager);
    }
    
    /** 
     * Displays the table column handles along the horizontal edge of the table.
     */
    protected void refreshColumns(TablePart table, FlowTable flowTable, FlowTableLayout layoutManager)
    {
        List<ColumnData> columns = layoutManager.getColumns();
        IFigure layer = getLayer(LayerConstants.HANDLE_LAYER);
        
        // Handles are rebuilt only when the column count changes; otherwise the existing ones are
        // kept and repositioned.
        if (columnHandles.size() != 0 && columnHandles.size() != table.getModel().calculateNumColumns()) eraseColumnHandles();
        
        if (columnHandles.size() == 0)
        {
            // Handle numbers are 1-based border indexes, matching what
            // calculateColumnResizeRequest expects.
            for (int columnNumber = 1; columnNumber <= columns.size(); columnNumber++) 
            {
                ColumnResizeHandle columnResizeHandle = new ColumnResizeHandle((TablePart) getHost(), columnNumber);           
                this.columnHandles.add(columnResizeHandle);
                layer.add(columnResizeHandle);
            }
        }
        // revalidate existing handles so their positions follow the current layout
        for (ColumnResizeHandle handle : this.columnHandles) 
        {
            handle.revalidate();
        }
    }

    /** 
     * Displays the table row handles along the vertical edge of the table.
     */
    protected void refreshRows(TablePart table, FlowTable flowTable, FlowTableLayout layoutManager)
    {
        List<RowData> rows = layoutManager.getRows();
        IFigure layer = getLayer(LayerConstants.HANDLE_LAYER);
        // Same rebuild-on-count-change rule as for columns, using the model's row count.
        if (rowHandles.size() != 0 && rowHandles.size() != table.getModel().calculateNumRows()) eraseRowHandles();
        if (rowHandles.size() == 0)
        {
            // 1-based, matching calculateRowResizeRequest.
            for (int rowNumber = 1; rowNumber <= rows.size(); rowNumber++) 
            {
                RowResizeHandle rowResizeHandle = new RowResizeHandle((TablePart) getHost(), rowNumber);           
                this.rowHandles.add(rowResizeHandle);
                layer.add(rowResizeHandle);
            }
        }

        for (RowResizeHandle handle : this.rowHandles) 
        {
            handle.revalidate();
        }
    }
    
    /**
     * Removes handles before deactivating the edit policy.
     */
    public void deactivate()
    {
        // Removes every figure this policy added to the handle layer so none remain after the host
        // goes away.
        eraseHandles();
    }

    /** 
     * Erases all handles on the host table.
     */
    protected void eraseHandles()
    {
        if (handles.size() != 0) 
        {
            IFigure layer = getLayer(LayerConstants.HANDLE_LAYER);
            for (IFigure handle : handles) 
            {
                layer.remove(handle);
            }
            handles.clear();
        }
        eraseRowHandles();
        eraseColumnHandles();
    }

    /**
     * Removes the row handles from the handle layer. Clearing the list lets refreshRows recreate
     * them.
     */
    protected void eraseRowHandles()
    {
        if (rowHandles.size() == 0) return;
        IFigure handleLayer = getLayer(LayerConstants.HANDLE_LAYER);
        for (IFigure handle : rowHandles) 
        {
            handleLayer.remove(handle);
        }
        rowHandles.clear();
    }
    
    /**
     * Removes the column handles from the handle layer. Clearing the list lets refreshColumns
     * recreate them.
     */
    protected void eraseColumnHandles()
    {
        if (columnHandles.size() == 0) return;
        IFigure handleLayer = getLayer(LayerConstants.HANDLE_LAYER);
        for (IFigure handle : columnHandles) 
        {
            handleLayer.remove(handle);
        }
        columnHandles.clear();
    }

}
