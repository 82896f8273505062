/*
 * Builds a draw2d header panel that stacks a horizontal header area above a toolbar strip using a
 * BorderLayout. The toolbar holds a NewMenu and a refresh ActionButton whose actions come from the
 * viewer's "actionRegistry" property, and pressing either button first makes the owning edit part
 * the viewer's selection. paintFigure fills the whole header with a vertical gradient and then
 * draws a bottom rule line. setHeaderImage inserts a fixed-size icon at the front of the header
 * area. Images and colors come from the supplied ResourceManager and must be loaded before the
 * toolbar is built.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.ui.gef.figures.ActionButton;
import com.ibm.rdm.ui.search.SearchBrowser;
import com.ibm.rdm.ui.search.icons.Icons;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Header figure with an icon area and a toolbar.
 *
 */
public class HeaderFigure extends Figure {

	private GraphicalEditPart part;
	
	private Figure headerArea;
	
	private Figure toolbar;
	
	private Figure right;
	
	private Image arrowImage;
	
	private Image newMenuImage;
	
	private ImageFigure icon;
	
	private Color gradientColor;
	
	private Color lineColor;
	
	private SearchBrowser editor;
	
	protected ResourceManager manager;
	
	public HeaderFigure( GraphicalEditPart part, SearchBrowser editor, ResourceManager manager ) {
		// Resources load first, and part is assigned before createToolBar runs, because the
		// toolbar reads the images, manager and part.getViewer().
		loadResources(manager);
		this.editor = editor;
		this.part = part;
		setLayoutManager(new BorderLayout());
		
		headerArea = createHeaderArea();
		add(headerArea, BorderLayout.CENTER);
		
		toolbar = createToolBar();
		add(toolbar, BorderLayout.BOTTOM);
	}
	
	private void loadResources(ResourceManager manager) {
		this.manager = manager;
		arrowImage = manager.createImage(Icons.MENU_ARROW);
		newMenuImage = manager.createImage(Icons.NEW_MENU);
		gradientColor = manager.createColor(new RGB(236, 244, 255));
		lineColor = manager.createColor(new RGB(160, 188, 235));
	}
	
	public Figure getHeaderArea() {
		return headerArea;
	}

	private Figure createHeaderArea() {
		Figure figure = new Figure();
		// MarginBorder takes top, left, bottom, right, so the area gets 15 px above, 10 px below
		// and 6 px at each side.
		figure.setBorder(new MarginBorder(15, 6, 10, 6));
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(4);
		figure.setLayoutManager(toolbarLayout);
		return figure;
	}
	
	private Figure createToolBar() {
		RoundedRectangle toolbar = new RoundedRectangle();
		toolbar.setFill(true);
		toolbar.setOutline(true);
		toolbar.setForegroundColor(new Color(null, 193, 209, 237));
		// Zero corner dimensions give the rounded rectangle square corners, so it draws as a plain
		// bordered box.
		toolbar.setCornerDimensions(new Dimension(0, 0));
		toolbar.setLineWidth(1);
		toolbar.setOpaque(true);
		toolbar.setBackgroundColor(new Color(null, 224, 233, 246));

		BorderLayout borderLayout = new BorderLayout();
		toolbar.setLayoutManager(borderLayout);
		
		Figure buttons = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(5);
		buttons.setLayoutManager(toolbarLayout);
		buttons.setBorder(new MarginBorder(5, 8, 0, 0));		
		
		// The viewer must carry an ActionRegistry under this key, because the refresh lookup below
		// dereferences it directly.
		ActionRegistry registry = (ActionRegistry)part.getViewer().getProperty("actionRegistry");		
		NewMenu newMenu = new NewMenu(part, registry);
		newMenu.setIcon(newMenuImage);
		Label arrowIcon = new Label();
		arrowIcon.setIcon(arrowImage);
		newMenu.appendFigure(arrowIcon);
		newMenu.addActionListener(new ActionListener() {
		
			public void actionPerformed(ActionEvent event) {
				// Clicking makes this header's edit part the viewer's selection.
				part.getViewer().select(part);
			}
		});
		buttons.add(newMenu);
		
		// The refresh action must already be registered under the workbench REFRESH id; its label
		// is reused as the tooltip so the icon button shows text on hover.
		IAction refreshAction = registry.getAction(ActionFactory.REFRESH.getId());
		refreshAction.setToolTipText(refreshAction.getText());
		ActionButton refresh = new ActionButton(refreshAction, manager);
		refresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				part.getViewer().select(part);
			}
		});
		buttons.add(refresh);
		
		toolbar.add(buttons, BorderLayout.LEFT);
		
		return toolbar;
	}

	protected void paintFigure(Graphics g) {

		Rectangle area = getBounds().getCopy();
				
		g.setForegroundColor(gradientColor);
		g.setBackgroundColor(ColorConstants.white);
		// With vertical set to true the gradient runs from gradientColor at the top to white at
		// the bottom.
		g.fillGradient(area, true);
		
		g.setForegroundColor(lineColor);
		//shrink height so the bottom line is drawn inside the bounds
		area.shrink(0, 1);
		// After shrink(0, 1) the rectangle starts 1 px lower and is 2 px shorter, so with bounds
		// y=0 and height=50 the line lands on y=49, the last visible row.
		g.drawLine(area.getBottomLeft(), area.getBottomRight());
	}
	
	public void setHeaderImage(Image image) {
		icon = new ImageFigure(image) {
			// The size is fixed at 40x40 whatever the image's own size, so the horizontal layout
			// reserves the same slot for every header image.
			public Dimension getPreferredSize(int wHint, int hHint) {
				return new Dimension(40, 40);
			}
		};

		// Index 0 puts the icon leftmost, ahead of anything already in the header area.
		headerArea.add(icon, 0);
	}	
}
