package com.ibm.sid.ui.sketch.editparts;

import com.ibm.sid.ui.figures.ColumnHeaderFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;

/**
 * The header of a sketched table; its children are the column titles.
 */
public class ColumnHeaderEditPart extends WidgetEditPart {

	/**
	 * Made as a secondary child of TreeTableEditPart, not as one of the table's ordinary children.
	 */
	public ColumnHeaderEditPart(EObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		return new ColumnHeaderFigure();
	}
}
