/*
 * Shows a tree or table widget as a vertical stack: a header area above a tree body, both
 * stretched to the full width. The model's children get their edit parts in the body, because
 * getContentPane returns it. The header is a separate model object and gets its edit part through
 * a SecondaryChildren helper placed in the header area. That helper follows this part's lifecycle:
 * it is created in addNotify, activated and deactivated with this part, and removed before this
 * part is.
 */
package com.ibm.sid.ui.sketch.editparts;

import com.ibm.sid.model.widgets.TreeTable;
import com.ibm.sid.ui.figures.TreeFigure;

import java.util.Collections;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;

/**
 * A sketched tree or table: its header (kept beside the children) above the body, whose children
 * are the top-level rows.
 */
public class TreeTableEditPart extends WidgetEditPart {

	private final SecondaryChildren header = new SecondaryChildren(this);
	private IFigure headerArea;
	private TreeFigure body;

	public TreeTableEditPart(EObject model) {
		super(model);
	}

	public TreeTable getTreeTable() {
		return (TreeTable) getModel();
	}

	protected IFigure createFigure() {
		Figure figure = new Figure();
		ToolbarLayout layout = new ToolbarLayout(false);
		layout.setStretchMinorAxis(true);
		figure.setLayoutManager(layout);
		figure.setBorder(new LineBorder(ColorConstants.gray, 1));
		headerArea = new Figure();
		headerArea.setLayoutManager(new ToolbarLayout(false));
		figure.add(headerArea);
		body = new TreeFigure();
		figure.add(body);
		return figure;
	}

	public IFigure getContentPane() {
		// Forces createFigure to run first, because body is only assigned there and could
		// otherwise still be null.
		getFigure();
		return body;
	}

	/**
	 * Left empty, so the widget's text is not shown anywhere in this figure.
	 */
	protected void setFigureText(String text) {
	}

	/**
	 * The edit part of the table's header, or null for a table without one.
	 */
	public EditPart getHeaderEditPart() {
		return header.getParts().isEmpty() ? null : (GraphicalEditPart) header.getParts().get(0);
	}

	public void addNotify() {
		super.addNotify();
		// A table without a header gets no header edit part, and getHeaderEditPart then returns
		// null.
		if (getTreeTable().getHeader() != null)
			header.create(Collections.singletonList(getTreeTable().getHeader()), headerArea);
	}

	public void removeNotify() {
		// The header is torn down before the superclass, the reverse of addNotify, where it is
		// created afterwards.
		header.removeNotify();
		super.removeNotify();
	}

	public void activate() {
		super.activate();
		header.activate();
	}

	public void deactivate() {
		header.deactivate();
		super.deactivate();
	}
}
