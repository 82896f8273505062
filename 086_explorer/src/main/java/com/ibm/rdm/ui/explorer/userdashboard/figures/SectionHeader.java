/*
 * Draws a section's title bar: a rounded box whose bottom corners are squared off, with the title
 * and an optional drop-down arrow in the center and a row of buttons on the right. A collapse
 * button is always created but is shown only when isCollapsable returns true, and
 * setCollapseFigure tells it which figure to fold. The constructor calls createCenterContainer,
 * needsDropDown, isCollapsable and getDropDownImageDescriptor, so overrides of these run before
 * any subclass field is set.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardColorConstants;
import com.ibm.rdm.ui.search.icons.Icons;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class SectionHeader extends RoundedRectangle {
	private Color headerBackground;
	private CollapseFigure collapse;
	/**
	 * Horizontal row on the right of the header; addButton inserts into it beside the collapse
	 * button.
	 */
	protected Figure buttonFigure;
	protected GraphicalEditPart part;
	/**
	 * Set by createCenterContainer; getTitleString and updateTitle cast it to Label, so an
	 * override must keep it one.
	 */
	protected Figure sectionTitle;
	
	public SectionHeader(String title, GraphicalEditPart part, RGB bg) {	
		this.part = part;
		setForegroundColor(part.getViewer().getResourceManager().createColor(UserDashboardColorConstants.SECTION_HEADER_FOREGROUND));
		
		setLayoutManager(new BorderLayout());

		ResourceManager manager = part.getViewer().getResourceManager();
		headerBackground = manager.createColor(bg);

		// create the center figure
		Figure centerContainer = createCenterContainer(title, manager);
		centerContainer.setBorder(new MarginBorder(2, 4, 2, 2));
		add(centerContainer, BorderLayout.CENTER);
		
		
	    buttonFigure = new Figure();
		ToolbarLayout buttonLayout = new ToolbarLayout(true);
		buttonLayout.setSpacing(2);
	    buttonFigure.setLayoutManager(buttonLayout);

		// create the collapse button
		collapse = new CollapseFigure(manager);
		Figure collapsePaddingFigure = new Figure();
		collapsePaddingFigure.setBorder(new MarginBorder(4,0,0,2));
		collapsePaddingFigure.setLayoutManager(new ToolbarLayout());
		collapsePaddingFigure.add(collapse);
		// The collapse figure exists either way, so setCollapseFigure works even when the button
		// is not shown.
		if (isCollapsable()) {
			buttonFigure.add(collapsePaddingFigure);
		}
		add(buttonFigure, BorderLayout.RIGHT);
	}
		
	protected boolean isCollapsable(){
		return true;
	}
	
	/**
	 * Runs during construction, before buttonFigure is created.
	 */
	protected Figure createCenterContainer(String title, ResourceManager manager) {
		Figure centerContainer = new Figure();
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(2);
		centerContainer.setLayoutManager(layout);
		sectionTitle = new Label(title);
		centerContainer.add(sectionTitle);
	
		if (needsDropDown()){
			centerContainer.add(createDropDown(manager));
		}
		return centerContainer;
	}
	
	@Override
	public void paintFigure(Graphics g) {
		super.paintFigure(g);
		Rectangle f = Rectangle.SINGLETON;
		Rectangle r = getBounds();
		g.setBackgroundColor(headerBackground);
		f.x = r.x + lineWidth;
		f.y = r.y + lineWidth;
		f.width = (r.width - lineWidth);
		f.height = (r.height - lineWidth);
		// Antialiasing is turned on only for a non-transparent header, and is turned off again at
		// the end in both cases.
		if ( ! isTransparent()) {
			g.setAntialias(SWT.ON);
		}
		g.fillRoundRectangle(f, corner.width, corner.height);
		// A band one corner high along the bottom squares off the lower corners so the header
		// joins the content below.
		Rectangle bottom = Rectangle.SINGLETON;
		bottom.setSize(r.width, corner.height);
		bottom.setLocation(r.x, r.y + r.height - corner.height);
		g.fillRectangle(bottom);
		g.setForegroundColor(headerBackground);
		outlineShape(g);
		g.setAntialias(SWT.OFF);
	}

	/**
	 * A transparent header is painted without antialiasing.
	 */
	protected boolean isTransparent(){
		return false;
	}
	
	public void setCollapseFigure(Figure figure) {
		collapse.setCollapsingFigure(figure);
	}
	
	/**
	 * Index 0 puts the figure before every button already in the row, including the collapse
	 * button when it is shown.
	 */
	public void addButton(Figure figure, int index){
		buttonFigure.add(figure, index);
	}
	protected boolean needsDropDown(){
		return false;
	}
	
	protected ImageDescriptor getDropDownImageDescriptor(){
		return Icons.DROP_DOWN_ARROW;
	}
	
	protected IFigure createDropDown(ResourceManager manager){
		Image image = manager.createImage(getDropDownImageDescriptor());
		ImageFigure figure = new ImageFigure(image);
		// A press on the arrow goes to doHandleMousePressed, which does nothing here.
		figure.addMouseListener(new MouseListener.Stub(){
			@Override
			public void mousePressed(MouseEvent me) {
				doHandleMousePressed(me);		
			}
		});
		
		return figure;
	}
	
	protected GraphicalEditPart getEditPart(){
		return part;
	}
	protected String getTitleString(){
		return ((Label) sectionTitle).getText();
	}

	protected void updateTitle(String title){
		((Label) sectionTitle).setText(title);
	}
	
	protected void doHandleMousePressed(MouseEvent me) {
		//subclasses should override
	}
	
	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension prefSize = super.getPreferredSize(wHint, hHint);
		// Keeps the header at least 20 px tall: a title needing 15 px still gets 20, one needing
		// 24 keeps 24.
		prefSize.height = Math.max(20, prefSize.height);
		return prefSize;
	}
}
