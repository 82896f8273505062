/*
 * Builds the half-transparent placeholder figure shown while a group is being created, always
 * sized to the group minimum whatever the name or request.
 */
package com.ibm.rdm.ba.process.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.GroupEditPart;
import com.ibm.rdm.ba.ui.diagram.elementproperties.AbstractElementProperties;
import com.ibm.rdm.ba.ui.diagram.figures.BAWrapLabel;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.requests.CreateRequest;

public class GroupProperties extends AbstractElementProperties {

	private static final int LP150 = HiMetricMapMode.INSTANCE.DPtoLP(150);
	private static final int LP200 = HiMetricMapMode.INSTANCE.DPtoLP(200);

	@Override
	public void createFeedbackFigure(String name, CreateRequest request) {
		final WrapLabel label = new BAWrapLabel(name);
		label.setVisible(false);
		// The label is hidden but still returned from getNameLabel, so the figure has a name label
		// that draws no text in the feedback.
		lastShape = new GroupEditPart.GroupFigure() {
			@Override
			public WrapLabel getNameLabel() {
				return label;
			}
			
			@Override
			public void paint(Graphics graphics) {
				// Paints at alpha 127 of 255, then restores the previous alpha so later drawing on
				// the same Graphics is unaffected.
				int oldAlpha = graphics.getAlpha();
				graphics.setAlpha(127);
				super.paint(graphics);
				graphics.setAlpha(oldAlpha);
			}
		};
		lastShape.setSize(getFeedbackSize(name, request));


	}
	protected Dimension getFeedbackSize(String name, CreateRequest request){
		return getMinimumSize();
	}

	@Override
	public Dimension getMinimumSize() {
		// A new Dimension on each call, so a caller that expands or unions the result does not
		// change the minimum.
		return new Dimension(LP150, LP200);
	}

}
