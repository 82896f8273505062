/*
 * Supplies the creation feedback for a task: a TaskFigure painted at about quarter opacity (alpha
 * 63), sized to fit its label plus padding and never smaller than LP100 by LP50.
 */
package com.ibm.rdm.ba.process.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.process.ui.diagram.figures.TaskFigure;
import com.ibm.rdm.ba.ui.diagram.elementproperties.AbstractElementProperties;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.requests.CreateRequest;

public class TaskProperties extends AbstractElementProperties {

	private static final int LP30 = HiMetricMapMode.INSTANCE.DPtoLP(30);
	private static final int LP50 = HiMetricMapMode.INSTANCE.DPtoLP(50);
	private static final int LP100 = HiMetricMapMode.INSTANCE.DPtoLP(100);

	public void createFeedbackFigure(String name, CreateRequest request) {
		lastShape = new TaskFigure(){
			@Override
			public void paint(Graphics graphics) {
				int oldAlpha = graphics.getAlpha();
				graphics.setAlpha(63);
				super.paint(graphics);
				graphics.setAlpha(oldAlpha);
			}
		};
		lastShape.setSize(getFeedbackSize(name, request));
		
	}
	
	protected Dimension getFeedbackSize(String name, CreateRequest request){
		// Pads the label by LP30 each way, then widens it to at least the minimum: a label W by H
		// gives max(LP100, W+LP30) by max(LP50, H+LP30).
		return getMinimumSize().union(getLabelSize(name).expand(LP30, LP30));
	}
	
	public Dimension getIntersectionSize(String name, CreateRequest request) {
		return getFeedbackSize(name, request);
	}

	public Dimension getMinimumSize() {
		// Fresh Dimension each call, which matters because union changes and returns the receiver.
		return new Dimension(LP100, LP50);
	}
}
