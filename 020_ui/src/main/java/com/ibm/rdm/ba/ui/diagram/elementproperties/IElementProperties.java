/*
 * Defines the contract for the size, image and drag-feedback data of a diagram element type. Image
 * URLs are looked up by id, and hover images are looked up by that id with a suffix.
 */
package com.ibm.rdm.ba.ui.diagram.elementproperties;

import java.net.URL;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.requests.CreateRequest;

public interface IElementProperties {
	public static final String HOVER_ID_POSTFIX = "_HOVER";
	/**
	 * Graphics alpha runs from 0 to 255, so feedback figures are painted at about half opacity.
	 */
	public static final int FEEDBACK_ALPHA = 127;
	
	public Dimension getMinimumSize();
	
	public Dimension getIntersectionSize(String hint, CreateRequest request);
	
	public Map<String,URL> getSVGURLMap();
	
	public URL getSVGURL(String id);
	public URL getSVGURL(String id, boolean selected);
	
	public Figure getFeedbackFigure(String hint, CreateRequest request);
	
	public int getDefaultMaximumWidth();
}
