package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.draw2d.text.FlowTable;
import com.ibm.rdm.draw2d.text.FlowTableLayout;
import com.ibm.rdm.gef.text.CaretRequest;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.ui.gef.editparts.VisualProperty;
import com.ibm.rdm.ui.richtext.RichTextPlugin;
import com.ibm.rdm.ui.richtext.editpolicies.FloatingResizeEditPolicy;
import com.ibm.rdm.ui.richtext.editpolicies.MoveTableEditPolicy;
import com.ibm.rdm.ui.richtext.editpolicies.ResizeTableEditPolicy;
import com.ibm.rdm.ui.richtext.editpolicies.TableCellSelectionEditPolicy;
import com.ibm.rdm.ui.richtext.editpolicies.TableEditPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutListener;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.Request;

/**
 * Edit part for a rich-text table. Its children are the cells of every row, flattened in row order
 * and laid out in a FlowTable.
 */
public class TablePart extends FlowContainerPart<Table> {

	ResizeTableEditPolicy resizeTableEditPolicy;

	public TablePart(EObject model) {
		super(model);
		try {
			// Trims excess cells before any figure or child part exists. A failure is only logged,
			// so the part is still created over the untrimmed model.
			fixTable((Table) model);
		}
		catch (Exception e) {
			RDMPlatform.log(RichTextPlugin.getPluginId(), e);
		}
	}

	/**
	 * Removes cells from each row that go beyond the number of columns
	 * calculated for the table.
	 */
	private static void fixTable(Table table) {
		EList<FlowType> children = table.getChildren();
		int numColumns = table.calculateNumColumns();
		for (FlowType child : children) {
			if (child instanceof TableRow) {
				TableRow childRow = (TableRow) child;
				int numCells = childRow.getChildren().size();
				// Runs numCells - numColumns times and always removes the last cell. For example,
				// a row of 5 cells in a 3-column table loses its last 2 cells.
				for (int i = numColumns; i < numCells; i++) {
					childRow.getChildren().remove(childRow.size() - 1);
				}
			}
		}
	}

	
	@Override
	public void addNotify() {
		super.addNotify();
		// Cell constraints are looked up in the viewer's edit part registry, so they are
		// synchronized again once the part is attached to the viewer.
		refreshChildren();
	}

	protected void createEditPolicies() {
		installEditPolicy("tableEditing",  new TableEditPolicy());
		installEditPolicy("CellSelectionAdjuster",  new TableCellSelectionEditPolicy());
		// kept in a field so the layout listener can refresh its handles
		resizeTableEditPolicy = new ResizeTableEditPolicy();
		installEditPolicy("TableResizing", resizeTableEditPolicy );
		installEditPolicy("MovingTable", new MoveTableEditPolicy());
		installEditPolicy("FloatingTableResize", new FloatingResizeEditPolicy());
	}
	
	protected static FlowTable createFig(FlowType model) {
		FlowTable result = new FlowTable();
		
		// A table nested in a list item gets no outer margin. Otherwise the margin is 8 top, 19
		// left, 8 bottom and 0 right, inside which the line border is drawn.
		boolean noVerticalMargin = model.getParent() instanceof ListItem;
		
		if (noVerticalMargin) {
			result.setBorder(new CompoundBorder(new MarginBorder(0, 0, 0, 0), new LineBorder() ));			
		}
		else {
			result.setBorder(new CompoundBorder(new MarginBorder(8, 19, 8,  0), new LineBorder() ));
		}

		return result;
	}
	
	protected IFigure createFigure() {
		FlowTable result = createFig((FlowType)getModel());
		// layout returns false so the table's own layout manager still performs the layout. Only
		// postLayout does any work here.
		result.addLayoutListener(new LayoutListener() {
			public boolean layout(IFigure container) {
				return false;
			}

			public void invalidate(IFigure container) {
			}

			public void postLayout(IFigure container) {
				// the size of the table might have changed so refresh the table handles
				resizeTableEditPolicy.refreshTableHandles();
			}

			public void setConstraint(IFigure child, Object constraint) {
			}

			public void remove(IFigure child) {
			}
		});
		return result;
	}

	/**
	 * TableColumn children are skipped. The returned order (row by row, cell by cell) is the order
	 * in which refreshChildren assigns row and column constraints.
	 */
	protected List getModelChildren() {
		List result = new ArrayList();
		for (FlowType row : getModel().getChildren()) {
			if (row instanceof TableRow) {
				result.addAll(((TableRow) row).getChildren());
			}
		}
		return result;
	}
	
	public int getLength() {
		// length is the number of cell figures
		return getFigure().getChildren().size();
	}

	protected void refreshChildren() {

		// Child parts must exist before their figures can receive constraints.
		super.refreshChildren();

		//Synchronize figure constraints.
		int r = 0, c;
		FlowTable table =  (FlowTable)getFigure();
		Map registry = getViewer().getEditPartRegistry();

		for (FlowType row : getModel().getChildren()) {
			if (row instanceof TableColumn)
				continue;
			c = 0;
			for (FlowType cell : ((TableRow)row).getChildren()) {
				TableDataPart child = (TableDataPart)registry.get(cell);
				// The cell's position within its row selects the column. This relies on the
				// TableColumn entries occupying the first positions of the table's children. For
				// example, the third cell in a row takes its width from table child 2.
				int columnIndex = child.getModel().getParent().getChildren().indexOf(child.getModel());
				TableColumn column = (TableColumn)(child.getModel().getTable().getChildren().get(columnIndex));
				FlowTableLayout.CellConstraints constraints = new FlowTableLayout.CellConstraints(r, c, column.getWidth());
				// A null row height leaves the row height to the layout.
				if (((TableRow)row).getHeight() != null) {
					constraints.setRowHeight(((TableRow)row).getHeight());
				}
				
				table.setConstraint(child.getFigure(), constraints);
				c++;
			}
			r++;
		}

	}

	public void refreshVisuals(List<VisualProperty> features) {
		
		// skip the refresh once the table has been removed from its resource
		if (getModel().eResource()!=null) {

			if (features != null && features.contains(VisualProperty.LAYOUT_PROPERTIES)) {
				refreshLayoutProperties();
			}

			super.refreshVisuals(features);
			
		}
		
	}
	
	protected void refreshLayoutProperties() {
		//Re-lay out the children so they align properly.
		
		// something changed in the table column model, so all children have to be re-layed out
		if (getFigure() != null) {
			// Every cell figure is invalidated because a column width change affects all rows, not
			// just the cell that changed.
			List children2 = getFigure().getChildren();
			for (int i=0; i<children2.size(); i++) {
				((IFigure)children2.get(i)).invalidate();
			}
		}
	}

	private DragTracker dragTracker;

	@Override
	public DragTracker getDragTracker(Request request) {
		// The tracker is created once and reused for every request.
		if (dragTracker == null)
			dragTracker = new ImageDragTracker(this) {

				// override the performConditionalSelection so we can get a full
				// selection even on a click (ie not just a drag)
				@Override
				protected void performConditionalSelection() {
					// A plain click selects the whole table, just as a drag does.
					performSelection();
				}

				// sets the selection to span the entire table:
				// begins at the first leaf node and ends at the
				// last leaf node
				@Override
				protected void performSelection() {
					// The range runs from offset 0 of the first leaf inside the table to the full
					// length of the last leaf.
					TextLocation begin = new TextLocation(TablePart.this.getFollowingLeafNode(true, true), 0);
					TextEditPart endEditPart = TablePart.this.getPrecedingLeafNode(true, true);
					TextLocation end = new TextLocation(endEditPart, endEditPart.getLength());
					((GraphicalTextViewer)getCurrentViewer()).setSelectionRange(new SelectionRange(begin, end, true, false));
				}
			};
		return dragTracker;
	}

	// Code to implement the tab key capability
	protected void tabToCell(CaretRequest search, SearchResult result, TableDataPart part) {
		if (search.isForward)
			tabToNextCell(search, result, part);
		else
			tabToPreviousCell(search, result, part);
	}

	protected void tabToNextCell(CaretRequest search, SearchResult result, TableDataPart part) {
		// first find the next cell
		TableDataPart nextCell = part.findNextCellInTable();

		// if there is none, then get the child just following the table
		if (nextCell == null) {
			// Past the last cell, the caret moves to the start of the first leaf after the table.
			result.location = new TextLocation(part.getFollowingLeafNode(false, true), 0);
			return;
		}

		// get the text part that is in that cell
		TextEditPart nextText = findTextInCell(nextCell);
		result.location = new TextLocation(nextText, 0);
	}

	protected void tabToPreviousCell(CaretRequest search, SearchResult result, TableDataPart part) {
		// first find the previous cell
		TableDataPart previousCell = part.findPreviousCellInTable();

		// if there is none, then get the child just preceding the table
		if (previousCell == null) {
			// Before the first cell, the caret moves to the start of the leaf preceding the table.
			result.location = new TextLocation(part.getPrecedingLeafNode(false, true), 0);
			return;
		}

		// get the text part that is in that cell
		TextEditPart nextText = findTextInCell(previousCell);
		result.location = new TextLocation(nextText, 0);
	}

	protected TextEditPart findTextInCell(TableDataPart part) {

		// just descend to the firstchild down to the textrun
		FlowTypePart flowTypePart = part;
		// Always follows the first child, so the caret lands at the start of the cell's first
		// leaf.
		while (flowTypePart instanceof FlowContainerPart) {
			List<FlowTypePart> children = ((FlowContainerPart) flowTypePart).getChildren();
			if (children.size() > 0)
				flowTypePart = children.get(0);
			else
				break;
		}
		return flowTypePart;
	}

	// Code to implement the where is the caret capability
	protected void locationSearch(CaretRequest search, SearchResult result, TableDataPart part) {
		// where is the caret for up and down
		if (search.isForward)
			searchLineBelow(search, result, part);
		else
			searchLineAbove(search, result, part);
	}

	protected void searchLineBelow(CaretRequest search, SearchResult result, TableDataPart part) {
		int childCount = part.getChildren().size();
		// start with the next row below, or the minimum row
		
		int childIndex;
		// A recursive search, or one with no reference location, scans the cell from its first
		// child.
		if (search.isRecursive || !search.isRecursive && search.where == null) {
			
			childIndex = 0;
			
		}	else {
			// when coming from a textpart, you need to skip the child that you came from
			// because your search might be looking for something past you on your line
			// if you doesn't move forward, then you won't find anything past you
			// on your line.
			childIndex = part.getChildren().indexOf(search.where.part);
			// When the caret sits at the end of its child, that child has nothing further to
			// offer, so the scan starts at the next child.
			if (search.where.offset == search.where.part.getLength())
				childIndex++;
		}
		
		boolean wasRecursive = search.isRecursive;
		// Recursive mode makes each child search its descendants instead of delegating back up to
		// this table. The caller's mode is restored before any search leaves the table.
		search.setRecursive(true);

		// loop through the children 
		while (true) {
			if (childIndex >= childCount) {
				// if you are done with all of the children in the cell, search the lines below
				Point location = search.getLocation().getCopy();
				if (location != null)
					part.getFigure().translateToRelative(location);

				// if the location is within this cell, you are done
				if (CaretRequest.LOCATION == search.getType() && part.getFigure().containsPoint(location)) {
					result.bestMatchFound = true;
					return;
				}
				else {
					// otherwise search the cells below your cell, starting with the
					// closest one
					TextEditPart currentPart = part.findNextCellInColumn();
					if (currentPart != null) {
						while (true) {
							// Each cell below in the same column is searched, nearest first, until
							// a match is found or the column ends.
							currentPart.getTextLocation(search, result);
							
							location = search.getLocation().getCopy();
							if (location != null)
								currentPart.getFigure().translateToRelative(location);

							// when found a targeted cell, perform the search
							// and return,
							// or keep searching down if you didn't find a
							// targeted cell
							if (CaretRequest.LOCATION == search.getType() && 
									currentPart.getFigure().containsPoint(location)) {
								result.bestMatchFound = true;
							}

							if (result.bestMatchFound)
								return;
							
							currentPart = ((TableDataPart) currentPart).findNextCellInColumn();
							if (currentPart == null)
								break;

						}
					}
				}

				// nothing found below in this column, so reset the searchRecursive to what it was and
				// go back up to my parent to see if there is anything below the table
				search.setRecursive(wasRecursive);
				// Only a search that did not come in recursively continues outside the table. It
				// is anchored at the table's end so the parent searches the lines after it.
				if (!search.isRecursive && getParent() instanceof TextEditPart) {
					search.setReferenceTextLocation(this, getLength());
					getTextParent().getTextLocation(search, result);
				}
				return;
			} else {
				// when searching on a cell line, searching for a line above/below, 
				// must recurse to all descendents
				// if you don't, then it doesn't have the ability to find a target
				TextEditPart textEditPart = (TextEditPart) part.getChildren().get(childIndex++);
				textEditPart.getTextLocation(search, result);
			}
			
			if (result.bestMatchFound) {
				return;
			}
		}
	}


	protected void searchLineAbove(CaretRequest search, SearchResult result, TableDataPart part) {
		int childIndex;
		if (search.isRecursive) {
			// A recursive search scans the cell from its last child backwards.
			childIndex = part.getChildren().size() - 1;
		} else {
			// when coming from a textpart, you need to skip the child that you came from
			// because your search might be looking for something before you on your line
			// if you don't move back, then you won't find anything before you
			// on your line.
			childIndex = part.getChildren().indexOf(search.where.part);
			// At offset 0 the caret's own child holds nothing before it, so the scan starts at the
			// previous child.
			if (search.where.offset == 0)
				childIndex--;
		}
		boolean wasRecursive = search.isRecursive;
		search.setRecursive(true);

		// search all the children to the left
		
		while (true) {
			// if you ran out of children, search the cells above
			if (childIndex < 0) {
				Point location = search.getLocation().getCopy();
				if (location != null)
					part.getFigure().translateToRelative(location);

				if (CaretRequest.LOCATION == search.getType() &&  
						part.getFigure().containsPoint(location)) {
					result.bestMatchFound = true;
					return;
				} else {
					// Cells above in the same column are tried nearest first.
					TextEditPart currentPart = part.findPreviousCellInColumn();
					if (currentPart != null) {

						while (true) {
							currentPart.getTextLocation(search, result);
							location = search.getLocation().getCopy();
							if (location != null) {
								currentPart.getFigure().translateToRelative(location);
							}

							if (CaretRequest.LOCATION == search.getType() && 
									currentPart.getFigure().containsPoint(location)) {
								result.bestMatchFound = true;
							}

							if (result.bestMatchFound)
								return;
							
							currentPart = ((TableDataPart) currentPart).findPreviousCellInColumn();
							if (currentPart == null)
								break;
						}
					}
				}

				// nothing found above in this column, so
				// go back up to my parent to look outside the table
				search.setRecursive(wasRecursive);
				if (!search.isRecursive && getParent() instanceof TextEditPart) {
					// Anchoring the search at offset 0 of the table makes the parent search the
					// lines before the table.
					search.setReferenceTextLocation(this, 0);
					getTextParent().getTextLocation(search, result);
				}

				return;
			} else {
				// searching a cell above at same level, recurse to all cell
				// children
				TextEditPart textEditPart = (TextEditPart) part.getChildren().get(childIndex--);
				textEditPart.getTextLocation(search, result);
			}
			if (result.bestMatchFound) {
				return;
			}
		}
	}

}
