/*
 * Paints the body of a dashboard section as a rounded box in one background color whose top edge
 * is squared off so it meets the header above it. Its layout comes from a Customization, which by
 * default stacks children with 5 px spacing without stretching them.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class SectionContent extends RoundedRectangle {

	public interface Customization {
		/**
		 * The default layout uses a toolbar layout but does not stretch the
		 * content and places spacing at 5 pixels between each figure.
		 */
		public static Customization DEFAULT = new Customization() {
			public LayoutManager createLayout() {
				ToolbarLayout layout = new ToolbarLayout();
				layout.setStretchMinorAxis(false);
				layout.setSpacing(5);
				return layout;
			}
		};
		
		/**
		 * Create a layout manager used to place figures in the section content.
		 * 
		 * @return layout manager used to place figures in the section content
		 */
		public LayoutManager createLayout();
	}
	
	/**
	 * Created once from the given RGB through the resource manager and used for both the fill and
	 * the outline.
	 */
	private Color contentsBackground;
	
	public SectionContent(ResourceManager manager, RGB bg) {
		this(manager, bg, Customization.DEFAULT);
	}
	
	public SectionContent(ResourceManager manager, RGB bg, Customization customization) {
		setBorder(new MarginBorder(5));
		contentsBackground = manager.createColor(bg);
		setLayoutManager(customization.createLayout());
	}
	
	
	/**
	 * Walks up the parent chain to the nearest enclosing Viewport, returning null when the top of
	 * the tree is reached without finding one.
	 */
	Viewport getViewPort(){
		IFigure parent = getParent();
		while(!(parent instanceof Viewport)){
			if (parent == null){
				return null;
			}
			parent = parent.getParent();
		}
		return ((Viewport)parent);
	}
	
	
	@Override
	public void paintFigure(Graphics g) {
		super.paintFigure(g);
		Rectangle f = Rectangle.SINGLETON;
		Rectangle r = getBounds();
		g.setAntialias(SWT.ON);
		g.setBackgroundColor(contentsBackground);
		// Inset by the line width so the fill sits inside the outline.
		f.x = r.x + lineWidth;
		f.y = r.y + lineWidth;
		f.width = (r.width - lineWidth);
		f.height = (r.height - lineWidth);
		g.fillRoundRectangle(f, corner.width, corner.height);
		g.setForegroundColor(contentsBackground);
		// Drawing the outline in the fill color keeps the edge the same color as the body.
		outlineShape(g);
		
		// Reuses the shared SINGLETON rectangle once the rounded fill is done; a band one corner
		// high across the top squares off the upper corners.
		Rectangle top = Rectangle.SINGLETON;
		top.setSize(r.width, corner.height);
		top.setLocation(r.x,r.y);
		g.setBackgroundColor(contentsBackground);
		g.fillRectangle(top);
		
		g.setAntialias(SWT.OFF);
	}
}
