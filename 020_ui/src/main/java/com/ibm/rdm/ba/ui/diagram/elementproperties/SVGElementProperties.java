/*
 * Supplies properties for elements drawn from an SVG image, keeping a normal URL and a hover URL
 * under DEFAULT_SVG keys. The drag feedback is a half-transparent scalable image figure built from
 * the default URL. It is sized to the larger of the minimum size and the figure's preferred size
 * on each axis, and that size is cached in lastSize. The intersection size puts the label below
 * that figure with a 5-pixel gap.
 */
package com.ibm.rdm.ba.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.render.factory.RenderedImageFactory;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.diagram.figures.FixedSizeScalableImageFigure;
import com.ibm.rdm.core.RDMPlatform;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.requests.CreateRequest;

public class SVGElementProperties extends AbstractElementProperties {

	public static final String DEFAULT_SVG = "DEFAULT_SVG";
	private static final int LP5 = HiMetricMapMode.INSTANCE.DPtoLP(5);
	
	protected Dimension minimumSize;
	
	/**
	 * If a URL string is malformed, the exception is logged and the failing put and any later put
	 * are skipped, so a bad first path leaves both keys absent.
	 */
	public SVGElementProperties(String imagePath, String selectedPath, Dimension min){
		this.minimumSize = min;
		try {
			imageMap.put(DEFAULT_SVG, new URL(imagePath));
			imageMap.put(DEFAULT_SVG+HOVER_ID_POSTFIX, new URL(selectedPath));
		} 
		catch (MalformedURLException e) {
			RDMPlatform.log(CommonUIPlugin.getPluginId(), e);
		}
	}
	
	public SVGElementProperties(URL imagePath, URL selectedPath, Dimension min){
		this.minimumSize = min;
		imageMap.put(DEFAULT_SVG, imagePath);
		imageMap.put(DEFAULT_SVG+HOVER_ID_POSTFIX, selectedPath);
	}
	
	/**
	 * The request is ignored here, so every request gets the default image.
	 */
	public URL getSVGFeedbackURL(CreateRequest request){
		return imageMap.get(DEFAULT_SVG);
	}
	
	@Override
	public void createFeedbackFigure(String hint, CreateRequest request) {
		// lastShape must be set before getFeedbackSize runs, because that method reads the new
		// figure's preferred size.
		lastShape  = new FixedSizeScalableImageFigure(RenderedImageFactory.getInstance(getSVGFeedbackURL(request)),true,true,true){
			public void paint(Graphics g){
				int oldAlpha = g.getAlpha();
				g.setAlpha(IElementProperties.FEEDBACK_ALPHA);
				super.paint(g);
				g.setAlpha(oldAlpha);	
			}
		};
		lastSize = getFeedbackSize(hint, request);
		lastShape.setBounds(new Rectangle(new Point(0,0), lastSize));
	}

	protected Dimension getFeedbackSize(String hint, CreateRequest request) {
		// It works on a copy so the max steps cannot change the stored minimum, e.g. minimum 40x30
		// and preferred 50x20 give 50x30.
		Dimension size = getMinimumSize().getCopy();
		Dimension curr = lastShape.getPreferredSize();
		size.width = Math.max(size.width, curr.width);
		size.height = Math.max(size.height, curr.height);
		return  size;
	}

	@Override
	public Dimension getIntersectionSize(String hint,CreateRequest request) {
		// Called first so that lastShape and lastSize exist and are current for this hint and
		// request.
		getFeedbackFigure(hint, request);
		Dimension figureSize = lastSize.getCopy();
		Dimension label = getLabelSize(hint);
		figureSize.width = Math.max(label.width, figureSize.width);
		// E.g. figure 500x400 and label 600x200 give 600 wide and 200+400+LP5 high.
		figureSize.height = label.height + figureSize.height +LP5;
		return figureSize;
	}

	public Dimension getMinimumSize() {
		// A copy, so callers can change the result freely.
		return minimumSize.getCopy();
	}

}
