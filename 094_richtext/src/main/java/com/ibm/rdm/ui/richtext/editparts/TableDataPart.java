/*
 * Edit part for a table cell. It draws the cell as a TableCell with a one-pixel margin inside a
 * line border, painting a background only when the model sets a color. getConstraintForCell gives
 * the table layout the cell's row, column and column width. Tab, row and location caret searches
 * go to the parent TablePart unless already recursive. The find*Cell methods turn neighbouring
 * model cells back into edit parts through the viewer's registry.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.draw2d.text.FlowTableLayout;
import com.ibm.rdm.draw2d.text.TableCell;
import com.ibm.rdm.gef.text.CaretRequest;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.ui.richtext.editpolicies.TableDataEditPolicy;

import java.util.Map;

import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class TableDataPart extends BlockContainerPart<TableData> {

	public TableDataPart(EObject model) {
		super(model);
	}
	
	protected void createEditPolicies() {
		super.createEditPolicies();
		this.installEditPolicy("tableCellEditing", new TableDataEditPolicy());
	}
	
	/**
	 * Static twin of createFigure for the figure factory; with no part instance it takes colors
	 * from JFace's shared resource manager.
	 */
	protected static TableCell createFig(TableData model) {
		TableCell result=new TableCell();
		if(model.eIsSet(RichtextPackage.Literals.TABLE_DATA__BACKGROUND_COLOR)){
			RGBColor rgb=model.getBackgroundColor();
			Color g=JFaceResources.getResources().createColor(new RGB(rgb.red, rgb.green, rgb.blue));			
			result.setBackgroundColor(g);
			result.setOpaque(true);
		}else{
			result.setOpaque(false);
		}
		result.setBorder(new CompoundBorder(new MarginBorder(1),new LineBorder()));
		return result;
	}
	
	
	protected static FlowTableLayout.CellConstraints getConstraintForCell(TableData model,TableCell figure, IFigure parent) {

		// The column index is the cell's position in its row, and the table child at that index is
		// taken as the column, since columns come first.
		int columnIndex = model.getParent().getChildren().indexOf(model);
		TableColumn column = (TableColumn)model.getTable().getChildren().get(columnIndex);
		
		// the table's children start with its columns, followed by the rows
		int rowNumber = model.getTable().getChildren().indexOf(model.getRow())
				- model.getTable().calculateNumColumns();
		
		// Example: with three columns the table's children are c0, c1, c2, r0, r1, so a cell in r1
		// gets row 4 − 3 = 1.
		FlowTableLayout.CellConstraints constraints = new FlowTableLayout.CellConstraints(rowNumber,
				columnIndex, column.getWidth());
		
		// The row height is set only when the row has one; otherwise the constraint keeps its
		// default.
		if (model.getRow().getHeight() != null){
			constraints.setRowHeight(model.getRow().getHeight());
			
		}

		return constraints;
	}
	
	@Override
	protected IFigure createFigure() {
		TableCell result=new TableCell();
		colorBackground(result);
		result.setBorder(new CompoundBorder(new MarginBorder(1),new LineBorder()));
		return result;
	}
	
	@Override
	public void getTextLocation(CaretRequest search, SearchResult result) {
		if (CaretRequest.TAB_BOUNDARY == search.getType())
		{
			// A non-recursive tab request lets the table move to another cell; a recursive one is
			// searched inside this cell by the superclass.
			if (!search.isRecursive)
				((TablePart)getParent()).tabToCell(search, result,this);
			else
				super.getTextLocation(search, result);
		}
		else if ((CaretRequest.ROW == search.getType() || CaretRequest.LOCATION == search.getType()) && !search.isRecursive)
			((TablePart)getParent()).locationSearch(search, result,this);
		else
			super.getTextLocation(search, result);
	}
	
	@Override
	protected void refreshVisuals(){
		// The background is updated first so the superclass refresh works on the recoloured cell.
		colorBackground((TableCell)getFigure());
		super.refreshVisuals();
		
	}
	/**
	 * Each find method returns null when the model has no such neighbour or when that cell has no
	 * registered edit part.
	 */
	public TableDataPart findNextCellInTable(){	
		TableData nextCell = getModel().findNextCellInTable();
		if(nextCell == null)
			return null;
		Map registry = getViewer().getEditPartRegistry();
		return (TableDataPart) registry.get(nextCell);
	}
	public TableDataPart findPreviousCellInTable(){
		TableData previousCell = getModel().findPreviousCellInTable();
		if(previousCell == null)
			return null;
		Map registry = getViewer().getEditPartRegistry();
		return (TableDataPart) registry.get(previousCell);
	}
	public TableDataPart findNextCellInColumn(){
		TableData nextCell = getModel().findNextCellInColumn();
		if(nextCell == null)
			return null;
		Map registry = getViewer().getEditPartRegistry();
		return (TableDataPart) registry.get(nextCell);
	}
	public TableDataPart findPreviousCellInColumn(){
		TableData previousCell = getModel().findPreviousCellInColumn();
		if(previousCell == null)
			return null;
		Map registry = getViewer().getEditPartRegistry();
		return (TableDataPart) registry.get(previousCell);
	}
	
	/**
	 * When no color is set only opacity is cleared; an earlier background color stays on the
	 * figure but is not painted.
	 */
	protected void colorBackground(TableCell cell){
		if(getModel().eIsSet(RichtextPackage.Literals.TABLE_DATA__BACKGROUND_COLOR)){
			RGBColor rgb=getModel().getBackgroundColor();
			Color g=getResourceManager().createColor(new RGB(rgb.red, rgb.green, rgb.blue));
			cell.setBackgroundColor(g);
			cell.setOpaque(true);
			
		}else{
			cell.setOpaque(false);
		}
		
	}
	
}
