/*
 * Sets up a pool view. The steps run in order: the base shape setup, a "Name" child, a "Shape
 * Compartment" child, then fill and line colors taken from two shared SWT colors. Last, the view
 * is moved to position 0 among its container's children.
 */
package com.ibm.rdm.ba.process.ui.diagram.view.factories;

import com.ibm.rdm.ba.infra.ui.figures.FigureUtilities;
import com.ibm.rdm.ba.infra.ui.util.ViewUtil;
import com.ibm.rdm.ba.infra.ui.view.factories.BasicNodeViewFactory;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.FillStyle;
import org.eclipse.gmf.runtime.notation.LineStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.graphics.Color;

public class SwimlaneViewFactory extends ShapeViewFactory {
	/**
	 * Both colors are created once, with a null device, and shared by every pool view. Only their
	 * RGB values are stored in the styles, as integers from FigureUtilities.colorToInteger.
	 */
	public final static Color POOL_BKG = new Color(null, 246,249,252);
	public final static Color POOL_LINE = new Color(null, 201,201,201);
	
	@Override
	protected void decorateView(View containerView, View view, EObject semanticElement, String semanticHint, int index) {
		super.decorateView(containerView, view, semanticElement, semanticHint, index);
		BasicNodeViewFactory nodeFactory = new BasicNodeViewFactory();
		nodeFactory.createView(semanticElement, view, "Name", -1, getPreferencesHint());

		CompartmentViewFactory compartmentFactory = new CompartmentViewFactory();
		compartmentFactory.createView(semanticElement, view, "Shape Compartment",
				-1, getPreferencesHint());	
		
		// Neither style is null-checked here, unlike in the data object factory. The base setup
		// must add both a fill style and a line style, or this throws NullPointerException.
		FillStyle style = (FillStyle)view.getStyle(NotationPackage.Literals.FILL_STYLE);
		style.setFillColor(FigureUtilities.colorToInteger(POOL_BKG));
		LineStyle lineStyle = (LineStyle)view.getStyle(NotationPackage.Literals.LINE_STYLE);
		lineStyle.setLineColor(FigureUtilities.colorToInteger(POOL_LINE));

		// This runs after all other setup, so the pool ends up as the container's first child
		// whatever index was passed in.
		ViewUtil.repositionChildAt(containerView, view, 0);
	}

}
