/*
 * Supplies properties for free text elements. The drag feedback is a plain default-size node
 * figure of 100 by 13 device pixels converted to logical units, and that same size is returned as
 * the intersection size, with no label measurement and no minimum size.
 */
package com.ibm.rdm.ba.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.figures.DefaultSizeNodeFigure;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.requests.CreateRequest;

public class TextElementProperties extends AbstractElementProperties {

	private static final int LP100 = HiMetricMapMode.INSTANCE.DPtoLP(100);
	private static final int LP13= HiMetricMapMode.INSTANCE.DPtoLP(13);
	
	@Override
	protected void createFeedbackFigure(String hint, CreateRequest request) {
		Dimension size = getFeedbackSize(hint, request);		
		// A new figure is built on each call and stored as lastShape, which the inherited
		// getFeedbackFigure returns.
		DefaultSizeNodeFigure ret = new DefaultSizeNodeFigure(size.width, size.height);
		lastShape = ret;
	}

	protected Dimension getFeedbackSize(String hint, CreateRequest request) {
		return new Dimension(LP100, LP13);
	}

	public Dimension getMinimumSize() {
		return null;
	}
	
	@Override
	public Dimension getIntersectionSize(String hint, CreateRequest request) {
		return getFeedbackSize(hint, request);
	}

}
