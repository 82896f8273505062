/*
 * Supplies the half-transparent creation feedback for a sub-process and the size it takes, which
 * grows with the label but never drops below LP100 by LP50.
 */
package com.ibm.rdm.ba.process.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.SubProcessEditPart;
import com.ibm.rdm.ba.ui.diagram.elementproperties.AbstractElementProperties;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.requests.CreateRequest;

public class SubProcessProperties extends AbstractElementProperties {

	private static final int LP42 = HiMetricMapMode.INSTANCE.DPtoLP(42);
	private static final int LP45 = HiMetricMapMode.INSTANCE.DPtoLP(45);
	private static final int LP50 = HiMetricMapMode.INSTANCE.DPtoLP(50);
	private static final int LP100 = HiMetricMapMode.INSTANCE.DPtoLP(100);

	@Override
	protected void createFeedbackFigure(String name, CreateRequest request) {
		lastShape = new SubProcessEditPart.SubProcessFigure(){
			@Override
			public void paint(Graphics graphics) {
				int oldAlpha = graphics.getAlpha();
				// Alpha 127 of 255 gives roughly half opacity; the old alpha is put back
				// afterwards.
				graphics.setAlpha(127);
				super.paint(graphics);
				graphics.setAlpha(oldAlpha);
			}
		};
		lastShape.setSize(getFeedbackSize(name, request));
		
	}
	@Override
	public Dimension getIntersectionSize(String name, CreateRequest request) {
		// Hit-testing uses the same size as the drawn feedback.
		return getFeedbackSize(name, request);
	}
	@Override
	protected Dimension getFeedbackSize(String name, CreateRequest request) {
		// Pads the label by LP45 wide and LP42 high, then keeps the larger of each side against
		// the minimum: a label W by H gives max(LP100, W+LP45) by max(LP50, H+LP42).
		return getMinimumSize().union(getLabelSize(name).expand(LP45, LP42));
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(LP100, LP50);
	}

}
