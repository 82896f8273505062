package com.ibm.rdm.ui.header.figures;

import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.Triangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

/**
 * Configures an IFigure to act as a custom drop down action.
 * The IFigure provided will be wrapped in a container which will 
 * handle user input and show a menu when appropriate. 
 * 
 *
 */
public class CustomDropdownActionConfigurator {

	/**
	 * FOREGROUND_COLOR is used for the triangle and the text. BACKGROUND_COLOR is the rollover
	 * fill. Both are created through resourceManager, which owns them and disposes of them.
	 */
	private static final ColorDescriptor FOREGROUND_COLOR = 
		ColorDescriptor.createFrom(new RGB(21, 66, 139));

	private static final ColorDescriptor BACKGROUND_COLOR = 
		ColorDescriptor.createFrom(new RGB(119, 173, 244));

	/**
	 * Configures the provided IFigure to act as a custom drop down action. 
	 * 
	 * @param fig the figure to wrap
	 * @param artifactId the artifact id to show next to the figure, or null
	 * @param resourceManager
	 * @param manager the menu manager providing the drop down menu
	 * @param control the control the menu is created for
	 * @return the wrapping figure
	 */
	public static IFigure configure(
			final IFigure fig, String artifactId, ResourceManager resourceManager, 
			final MenuManager manager, final Control control){
		
		Color foregroundColor = resourceManager.createColor(FOREGROUND_COLOR);
		Color backgroundColor = resourceManager.createColor(BACKGROUND_COLOR);
		
		// configure rounded rectangle
		final RoundedRectangle rect = new RoundedRectangle(){
			@Override
			protected void fillShape(Graphics graphics) {
				graphics.setAntialias(SWT.ON);
				super.fillShape(graphics);
				graphics.setAntialias(SWT.OFF);
			}
			
			// Caps the width at the figure's maximum width so the highlight never grows past the
			// wrapped figure.
			public Rectangle getBounds() {
				Rectangle rect = super.getBounds();
				rect.width = Math.min(rect.width, fig.getMaximumSize().width);
				return rect;
			};
		};
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(6);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		layout.setStretchMinorAxis(true);
		rect.setLayoutManager(layout);
		rect.setBackgroundColor(backgroundColor);
		rect.setForegroundColor(foregroundColor);
		rect.setOutline(false);
		// Fill starts off and is switched on only while the pointer is over the control, giving
		// the rollover highlight.
		rect.setFill(false);
		rect.setCursor(Cursors.HAND);
		rect.setBorder(new MarginBorder(3, 6, 3, 6));
		rect.setCornerDimensions(new Dimension(10, 10));
		rect.add(fig);
		
		// configure the triangle
		Triangle triangle = new Triangle();
		// The preferred size of 8x9 includes this 2+1 px vertical margin, which leaves a drawn
		// height of about 6 px.
		triangle.setBorder(new MarginBorder(2, 0, 1, 0));
		triangle.setFill(true);
		triangle.setBackgroundColor(foregroundColor);
		triangle.setForegroundColor(foregroundColor);
		triangle.setDirection(PositionConstants.SOUTH);
		triangle.setPreferredSize(8, 9);
		triangle.setCursor(Cursors.HAND);
		
		// create mouse motion listener to handle rollover effect
		triangle.addMouseMotionListener(new MouseMotionListener.Stub(){
			
			// Holds the original color while the triangle is blacked out. A null value means no
			// rollover is active, so a repeated enter does not record black as the original.
			private Color color;
			
			public void mouseEntered(MouseEvent me) {
				if (color == null){
					IFigure source = (IFigure) me.getSource();
					color = source.getBackgroundColor();
					source.setBackgroundColor(ColorConstants.black);
					source.setForegroundColor(ColorConstants.black);
				}
			}
			
			public void mouseExited(MouseEvent me) {
				if (color != null){
					IFigure source = (IFigure) me.getSource();
					source.setBackgroundColor(color);
					source.setForegroundColor(color);
					color = null;
				}
			}
			
		});		
		
		// create click listener which shows menu		
		MouseListener clickListener = new MouseListener.Stub(){
			
			// The left-button press is consumed so the figures underneath do not start a drag or
			// selection. The menu opens on release.
			public void mousePressed(MouseEvent me) {		
				if (me.button == 1){
					me.consume();
					return;
				}
			}
			
			public void mouseReleased(MouseEvent me) {
				IFigure source = (IFigure) me.getSource();
				// Opens the menu only if the release falls inside the figure that got the press,
				// so dragging off the figure cancels it.
				if (me.button != 1 || ! source.getBounds().contains(me.getLocation()))
					return;
				me.consume();
				Point point = source.getBounds().getBottomRight();
				source.translateToAbsolute(point);
				org.eclipse.swt.graphics.Point location = control.toDisplay(point.x, point.y);
				// The menu's y is placed below the figure and its x follows the mouse pointer.
				location.x = Display.getDefault().getCursorLocation().x;
					Menu menu = manager.createContextMenu(control);
					menu.setLocation(location);	
					menu.addMenuListener(new MenuAdapter() {
						public void menuHidden(MenuEvent e) {
							// dispose the menu asynchronously once it is hidden; the manager
							// serves the next click
							Display.getCurrent().asyncExec(new Runnable(){
								public void run() {
									menu.dispose();
									manager.markDirty();
								}
							});
						}
					});
					menu.setVisible(true);
			}
			
		};
		
		// add artifact id if any
		if (artifactId != null){
			Label idLabel = new Label(artifactId);
			// The ID label is 4 points smaller than the figure's font, keeps that font's style,
			// and is pushed down by a 10 px top margin.
			idLabel.setFont(EditorUtil.createFont(
					fig.getFont(), resourceManager, -4, fig.getFont().getFontData()[0].getStyle()));
			idLabel.setForegroundColor(fig.getForegroundColor());
			idLabel.setBorder(new MarginBorder(10, 0, 0, 0));
			rect.add(idLabel);
		}
		rect.add(triangle);
		
		// add listeners that are created above
		MouseMotionListener listener = new MouseMotionListener.Stub() {
			
			private boolean showingRollover;

			public void mouseEntered(MouseEvent me) {
				if (!showingRollover) {
					rect.setFill(true);
					showingRollover = true;
				}
			}

			public void mouseExited(MouseEvent me) {
				if (showingRollover) {
					showingRollover = false;
					rect.setFill(false);
				}
			}

			public void mouseMoved(MouseEvent me) {
				super.mouseMoved(me);
			}
		};
		// Both listeners must be added after every child, because the hierarchy walk covers only
		// the children present at this moment.
		addMouseMotionListenerToHierarchy(rect, listener);
		addMouseListenerToHierarchy(rect, clickListener);
		return rect;				
	}

	private static void addMouseMotionListenerToHierarchy(IFigure figure, MouseMotionListener listener){
		figure.addMouseMotionListener(listener);
		for (Object childFigure : figure.getChildren()){
			addMouseMotionListenerToHierarchy((IFigure) childFigure, listener);
		}		
	}
	
	private static void addMouseListenerToHierarchy(IFigure figure, MouseListener listener){
		figure.addMouseListener(listener);
		for (Object childFigure : figure.getChildren()){
			addMouseListenerToHierarchy((IFigure) childFigure, listener);
		}		
	}
	
}
