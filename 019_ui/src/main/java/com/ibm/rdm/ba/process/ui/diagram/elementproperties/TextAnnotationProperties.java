/*
 * Builds the creation feedback for a text annotation: a TextAnnotationFigure holding a hidden
 * label, wrapped in a DefaultSizeNodeFigure that paints everything half-transparent. All sizes
 * come from the fixed default text rather than the real name, padded by LP11 and LP3 around the
 * label and by LP12 and LP3 around the figure.
 */
package com.ibm.rdm.ba.process.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.figures.DefaultSizeNodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.process.ui.diagram.figures.TextAnnotationFigure;
import com.ibm.rdm.ba.ui.diagram.elementproperties.AbstractElementProperties;
import com.ibm.rdm.ba.ui.diagram.figures.BAWrapLabel;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.requests.CreateRequest;

public class TextAnnotationProperties extends AbstractElementProperties {

	private static final int LP3 = HiMetricMapMode.INSTANCE.DPtoLP(3);
	private static final int LP11 = HiMetricMapMode.INSTANCE.DPtoLP(11);
	private static final int LP12 = HiMetricMapMode.INSTANCE.DPtoLP(12);
	private static final int LP30 = HiMetricMapMode.INSTANCE.DPtoLP(30);
	private static final int LP60 = HiMetricMapMode.INSTANCE.DPtoLP(60);
	
	private static final String DEFAULT_TEXT = "<TextAnnotation1>"; //$NON-NLS-1$
	
	@Override
	public void createFeedbackFigure(String name, CreateRequest request) {
		// The caller's name is replaced, so the feedback is sized for the default text.
		name = DEFAULT_TEXT;
		// Top, left, bottom and right insets of the annotation figure, each passed through DPtoLP.
		Insets insets = new Insets(
				HiMetricMapMode.INSTANCE.DPtoLP(5), 
				HiMetricMapMode.INSTANCE.DPtoLP(10), 
				HiMetricMapMode.INSTANCE.DPtoLP(5), 
				HiMetricMapMode.INSTANCE.DPtoLP(14));
		
		final WrapLabel label = new BAWrapLabel(name);
		label.setFont(getDefaultFont());
		label.setSize(getLabelSize(name));
		
		// The minimum comes from the ProcessPropertiesUtil registry, which maps "TextAnnotation"
		// to an instance of this class, so it resolves to LP60 by LP30; the registry must already
		// be built.
		Figure textAnnotation = new TextAnnotationFigure(ProcessPropertiesUtil.getMinimumSize("TextAnnotation"),insets){ //$NON-NLS-1$
			public com.ibm.rdm.ba.infra.ui.figures.WrapLabel getNameLabel() {
				return label;}
			};
		textAnnotation.add(label);
		textAnnotation.setOpaque(true);
		
		lastShape = textAnnotation;
		Dimension size = getFeedbackSize(name, request);
		
	
		DefaultSizeNodeFigure result = new DefaultSizeNodeFigure(size){
			@Override
			public void paint(Graphics graphics) {
				int oldAlpha = graphics.getAlpha();
				graphics.setAlpha(127);
				super.paint(graphics);
				graphics.setAlpha(oldAlpha);
			}
		};
	
		textAnnotation.setSize(size);
		result.add(textAnnotation);
		result.setSize(size);
		// The label is added but hidden, so the feedback shows no text.
		label.setVisible(false);
		// lastShape ends up as the wrapper, not the inner annotation figure it held briefly above.
		lastShape = result;
	}

	protected Dimension getFeedbackSize(String name, CreateRequest request){
		// Union first, then pad: the width is max(LP60, label width)+LP12 and the height is
		// max(LP30, label height)+LP3.
		return getMinimumSize().union(getLabelSize(name)).expand(LP12, LP3);
	}
	
	@Override
	public Dimension getIntersectionSize(String name, CreateRequest request){
		// Takes back the LP12 width padding, leaving max(LP60, label width) by max(LP30, label
		// height)+LP3.
		return getFeedbackSize(name, request).expand(-1 * LP12, 0);
	}
	
	/*
	 * The label is always measured with the default text, whatever name is passed in.
	 */
	
	@Override
	public Dimension getLabelSize(String name) {
		name = DEFAULT_TEXT;
		// Adds LP11 to the width and LP3 to the height of the measured default text.
		return super.getLabelSize(name).expand(LP11, LP3);
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(LP60, LP30);
	}
}
