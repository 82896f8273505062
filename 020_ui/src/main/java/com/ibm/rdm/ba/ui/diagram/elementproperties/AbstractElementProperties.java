/*
 * Supplies shared sizing and image lookup for diagram element property objects, and caches the
 * last drag-feedback figure. getFeedbackFigure builds a new figure through the subclass's
 * createFeedbackFigure only when there is no cached shape, the request differs from the cached
 * one, or the subclass's getFeedbackSize no longer equals lastSize. Subclasses write lastShape,
 * and may write lastSize, from createFeedbackFigure. Label sizes are measured with a font shared
 * by all instances and converted from device pixels to HiMetric logical units. The base
 * intersection size stacks the label below the minimum size.
 */
package com.ibm.rdm.ba.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ui.forms.ThreadSafeResourceManager;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.FontStyle;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public abstract class AbstractElementProperties implements IElementProperties {

	/**
	 * Maps an image id to its SVG URL; hover variants use the id followed by HOVER_ID_POSTFIX.
	 */
	protected Map<String, URL> imageMap = new HashMap<String, URL>();
	
	protected Dimension lastSize = null;
	protected Figure lastShape =  null;
	protected CreateRequest lastRequest = null;
	
	private int MAX_WIDTH_DEFAULT = 5300;
	
	/**
	 * Built once on first use and then shared by every instance.
	 */
	private static Font defaultFont = null;

	/**
	 * Builds the font from the name, height, bold and italic defaults of a freshly created
	 * notation shape style, so labels are measured with the same font a new shape gets by default.
	 */
	public static Font getDefaultFont(){
		if(defaultFont == null){
			FontStyle style = NotationFactory.eINSTANCE.createShapeStyle();
			if(style != null){
				FontData data = new FontData(style.getFontName(), style.getFontHeight(), (style.isBold() ? SWT.BOLD : 0) | (style.isItalic() ? SWT.ITALIC : 0));
				defaultFont = ThreadSafeResourceManager.instance().createFont(FontDescriptor.createFrom(data));
			}
		}
		return defaultFont;
	}
	
	/**
	 * Width is the larger of the two and heights add, e.g. minimum 1000x800 with label 1500x400
	 * gives 1500x1200; getMinimumSize must not return null here.
	 */
	public Dimension getIntersectionSize(String hint, CreateRequest request) {
		Dimension dim = getMinimumSize();
		Dimension label = getLabelSize(hint);
		return new Dimension(Math.max(dim.width, label.width), dim.height + label.height);
	}
	
	/**
	 * Text extents come back in device pixels and each axis is converted to logical units so they
	 * match the minimum size.
	 */
	public Dimension getLabelSize(String hint){
		Dimension d = FigureUtilities.getTextExtents(hint, getDefaultFont());
		d.width = HiMetricMapMode.INSTANCE.DPtoLP(d.width);
		d.height = HiMetricMapMode.INSTANCE.DPtoLP(d.height);
		return d;		
	}
	
	public Map<String,URL> getSVGURLMap(){
		return imageMap;
	}
	
	public URL getSVGURL(String id){
		return imageMap.get(id);
	}
	
	/**
	 * With selected true, id "DEFAULT_SVG" looks up "DEFAULT_SVG_HOVER".
	 */
	public URL getSVGURL(String id, boolean selected){
	
		return imageMap.get(selected ? id+HOVER_ID_POSTFIX : id);
	}
	
	public Figure getFeedbackFigure(String hint, CreateRequest request) {
		// The short-circuit skips getFeedbackSize while no shape exists, so subclasses may read
		// lastShape inside it.
		boolean create = lastShape== null || lastRequest != request || !getFeedbackSize(hint, request).equals(lastSize);
		if(create){
			createFeedbackFigure(hint, request);
		}
		return lastShape;
	}

	protected abstract Dimension getFeedbackSize(String hint, CreateRequest request);
	protected abstract void createFeedbackFigure(String hint, CreateRequest request);
	
	public int getDefaultMaximumWidth() {
		return MAX_WIDTH_DEFAULT;
	}
}
