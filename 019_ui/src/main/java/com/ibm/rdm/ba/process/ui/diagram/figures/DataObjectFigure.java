/*
 * Draws a data object as an invisible rectangle holding a fixed-size SVG image and a wrapping name
 * label. The constructor builds both children once, adding the image before the label so the image
 * is child zero. The color setters pass colors on to the image instead of painting the rectangle,
 * and getImageFigure hands that image to IImageElementFigure callers.
 */
package com.ibm.rdm.ba.process.ui.diagram.figures;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.render.factory.RenderedImageFactory;
import com.ibm.rdm.ba.infra.ui.render.figures.ScalableImageFigure;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.figures.BAWrapLabel;
import com.ibm.rdm.ba.ui.diagram.figures.FixedSizeScalableImageFigure;
import com.ibm.rdm.ba.ui.diagram.figures.IImageElementFigure;
import com.ibm.rdm.ba.ui.diagram.util.BAColorUtil;

import java.net.URL;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.swt.graphics.Color;

public class DataObjectFigure extends RectangleFigure implements IImageElementFigure {
	
	private WrapLabel nameLabel;
	private ScalableImageFigure defaultDataObjectDecoration;


	public ScalableImageFigure getDefaultDataObjectDecoration() {
		return defaultDataObjectDecoration;
	}

	@Override
	public IFigure getImageFigure() {
		return getDefaultDataObjectDecoration();
	}

	public DataObjectFigure() {
		setOutline(false);
		setFill(false);
		createContents();
	}
	
	/**
	 * Both the SVG URL and the image's minimum size come from ProcessPropertiesUtil for the data
	 * object type, so changing that type's defaults changes this figure.
	 */
	private void createContents() {
		
		/* create label for name */
		nameLabel = new BAWrapLabel();

		nameLabel.setText(""); //$NON-NLS-1$

		/* create default data object decoration */
		URL eventSVGURL = getDefaultEventSVGURL();
		defaultDataObjectDecoration = new FixedSizeScalableImageFigure(
				RenderedImageFactory.getInstance(eventSVGURL), true, false,
				true);
		defaultDataObjectDecoration.setMinimumSize(ProcessPropertiesUtil.getMinimumSize(Bpmn20Package.eINSTANCE.getDataObject()));
		add(defaultDataObjectDecoration);

		/* add label to figure */
		add(nameLabel);
	
	}

	/**
	 * 
	 * @return The nameLabel
	 */
	public WrapLabel getNameLabel() {

		return nameLabel;

	}


	protected URL getDefaultEventSVGURL() {
		return ProcessPropertiesUtil.getDefaultSVG(Bpmn20Package.eINSTANCE.getDataObject());
	}

	public void setForegroundColor(Color fg) {
		super.setForegroundColor(fg);
		// The image draws in a darker shade of the given color, while the figure itself keeps the
		// given one.
		defaultDataObjectDecoration.setForegroundColor(BAColorUtil.darker(fg));
	}
	
	public void setBackgroundColor(Color bg) {
		// Only the image receives the background; the rectangle's own background is left as it
		// was, and its fill is off.
		defaultDataObjectDecoration.setBackgroundColor(bg);
	}
	
	
}
