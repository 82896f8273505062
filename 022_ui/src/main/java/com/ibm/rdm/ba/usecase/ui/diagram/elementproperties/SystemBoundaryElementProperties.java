/*
 * Gives the system boundary node a fixed size of 200 by 400 device pixels, converted to logical
 * units, and uses it both as the minimum size and as the size of the rectangle figure drawn as
 * creation feedback.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.ui.diagram.elementproperties.AbstractElementProperties;
import com.ibm.rdm.ba.usecase.ui.diagram.figures.SystemBoundaryFigure;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.requests.CreateRequest;

public class SystemBoundaryElementProperties extends AbstractElementProperties {

	/**
	 * Converted once at class load, so every call returns the same logical values.
	 */
	private static final int LP200 = HiMetricMapMode.INSTANCE.DPtoLP(200);
	private static final int LP400 = HiMetricMapMode.INSTANCE.DPtoLP(400);

	protected void createFeedbackFigure(String typeKey, CreateRequest createRequest) {
		Dimension feedbackSize = getFeedbackSize(typeKey, createRequest);
		SystemBoundaryFigure nodeFigure = new SystemBoundaryFigure();
		nodeFigure.setSize(feedbackSize);
		// The feedback figure is stored in the inherited lastShape field rather than returned.
		lastShape=nodeFigure;
	}

	protected Dimension getFeedbackSize(String typeKey, CreateRequest createRequest) {
		return getMinimumSize();
	}

	public Dimension getMinimumSize() {
		return new Dimension(LP200, LP400);
	}

	public Dimension getIntersectionSize(String key, CreateRequest createRequest) {
			return new Dimension(0, 0);
	}
}
