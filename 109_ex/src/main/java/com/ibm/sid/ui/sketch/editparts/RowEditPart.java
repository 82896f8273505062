package com.ibm.sid.ui.sketch.editparts;

import com.ibm.sid.model.widgets.Row;
import com.ibm.sid.ui.figures.RowItemFigure;

import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

/**
 * A row of a sketched tree or table: its children are its cells, shown on the row's line; its
 * sub-rows (the secondary children) follow below it, one level deeper.
 */
public class RowEditPart extends WidgetEditPart {

	/**
	 * Sub-rows live outside the ordinary children, which getModelChildren limits to the cells.
	 */
	private final SecondaryChildren subRows = new SecondaryChildren(this);
	private IFigure line;

	public RowEditPart(EObject model) {
		super(model);
	}

	public Row getRow() {
		return (Row) getModel();
	}

	protected IFigure createFigure() {
		RowItemFigure figure = new RowItemFigure();
		figure.setLayoutManager(new ToolbarLayout(false));
		// The line holds the cells side by side. Sub-row figures follow it in the row figure's
		// vertical layout.
		line = new Figure();
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setStretchMinorAxis(true);
		line.setLayoutManager(layout);
		figure.add(line);
		return figure;
	}

	public IFigure getContentPane() {
		// Makes the figure first so that line is set; before createFigure, line is null.
		getFigure();
		return line;
	}

	protected List getModelChildren() {
		return getRow().getCells();
	}

	/**
	 * The edit parts of the row's sub-rows.
	 */
	public List<GraphicalEditPart> getSecondaryChildren() {
		return subRows.getParts();
	}

	protected void setFigureText(String text) {
	}

	/**
	 * The depth of this row in its tree, 0 for a top-level row.
	 */
	protected int getDepth() {
		int depth = 0;
		// Counts the enclosing rows, e.g. a row whose parent and grandparent are rows but whose
		// great-grandparent is not has depth 2.
		for (EditPart p = getParent(); p instanceof RowEditPart; p = p.getParent())
			depth++;
		return depth;
	}

	public void addNotify() {
		// Depth is set once the parent is known. The sub-rows are made after this, with this row
		// as their parent, so they each count one level more.
		super.addNotify();
		((RowItemFigure) getFigure()).setDepth(getDepth());
		subRows.create(getRow().getChildren(), getFigure());
	}

	public void removeNotify() {
		// Sub-rows are removed before the row and deactivated before it, the reverse of the order
		// in which they are added and activated.
		subRows.removeNotify();
		super.removeNotify();
	}

	public void activate() {
		super.activate();
		subRows.activate();
	}

	public void deactivate() {
		subRows.deactivate();
		super.deactivate();
	}
}
