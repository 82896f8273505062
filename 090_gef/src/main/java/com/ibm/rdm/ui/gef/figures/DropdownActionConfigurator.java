/*
 * Wraps a caller's figure in a rounded, rollover-highlighted button with a small down-pointing
 * triangle that opens a JFace context menu. The configure method builds the container, then the
 * triangle, whose own listeners recolour it on hover and pop up the menu from the MenuManager at
 * the triangle's screen position. The container's fill is toggled by one motion listener attached
 * recursively to the container and all of its current children, so they share a single rollover
 * flag.
 */
package com.ibm.rdm.ui.gef.figures;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.Triangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;

public class DropdownActionConfigurator {


	
	/**
	 * Returns the new container figure, not fig itself, so the caller must add the returned figure
	 * to its parent. control must be the SWT control that hosts the figure, because it converts
	 * figure coordinates to screen coordinates and becomes the parent of the menu.
	 */
	public static IFigure configure(IFigure fig, final MenuManager manager, final Control control) {
		final Color foregroundColor = new Color(null,21,66,139);
		final Color backgroundColor = new Color(null,119,173,244);
		// Anti-aliasing is switched on only while the rounded fill is painted and switched off
		// afterwards, so later painting with the same Graphics is not affected.
		final RoundedRectangle rect = new RoundedRectangle() {
			protected void fillShape(Graphics graphics) {
				graphics.setAntialias(SWT.ON);
				super.fillShape(graphics);
				graphics.setAntialias(SWT.OFF);
			}
		};
		// A horizontal ToolbarLayout places children left to right in the order they are added, so
		// fig comes first and the triangle second, with 6 pixels between them, both vertically
		// centred.
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(6);
		layout.setMinorAlignment(ToolbarLayout.ALIGN_CENTER);
		rect.setLayoutManager(layout);
		rect.setBackgroundColor(backgroundColor);
		rect.setForegroundColor(foregroundColor);
		rect.setOutline(false);
		// Fill starts off, so the background colour shows only while the rollover listener below
		// has set fill to true.
		rect.setFill(false);
		rect.setBorder(new MarginBorder(3, 6, 3, 6));
		rect.setCornerDimensions(new Dimension(10, 10));
		rect.add(fig, BorderLayout.CENTER);
		
		final Triangle triangle = new Triangle();
		triangle.setBorder(new MarginBorder(2, 0, 1, 0));
		triangle.setFill(true);
		triangle.setBackgroundColor(foregroundColor);
		triangle.setForegroundColor(foregroundColor);
		triangle.setDirection(Triangle.SOUTH);
		triangle.setPreferredSize(8, 9);
		triangle.setCursor(Cursors.HAND);
		// The saved colour also acts as the hover flag: enter saves and blackens only when nothing
		// is saved, and exit restores both colours only when something is saved. Both colours are
		// restored from the saved background, which matches the foreground because both were set
		// to foregroundColor above.
		triangle.addMouseMotionListener(new MouseMotionListener.Stub() {
			private Color color;
			public void mouseEntered(MouseEvent me) {
				if (color == null) {
					IFigure source = (IFigure)me.getSource();

					color = source.getBackgroundColor();
					source.setBackgroundColor(ColorConstants.black);
					source.setForegroundColor(ColorConstants.black);
				}
			}
			public void mouseExited(MouseEvent me) {
				if (color != null) {
					IFigure source = (IFigure)me.getSource();

					source.setBackgroundColor(color);
					source.setForegroundColor(color);
					color = null;
				}
			}
		});
		triangle.addMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				// Button 1 presses are consumed so they are treated as handled here rather than
				// passed on.
				if (me.button == 1)
					me.consume();
			}
			public void mouseReleased(MouseEvent me) {
				IFigure source = (IFigure)me.getSource();
				if(me.button == 1) {
					// The menu opens only when button 1 is released inside the triangle, so a
					// press that is dragged off the triangle before release does nothing.
					if(source.getBounds().contains(me.getLocation())) {
						me.consume();
						// The bottom-left corner is turned into absolute canvas coordinates and
						// then into display coordinates, so the menu's top-left sits just below
						// the triangle's left edge.
						Point point = source.getBounds().getBottomLeft();
						source.translateToAbsolute(point);
						org.eclipse.swt.graphics.Point location = control
								.toDisplay(point.x, point.y);
						// A new Menu is created from the manager on every click; the menuHidden
						// handler below disposes it after it closes.
						Menu menu = manager.createContextMenu(control);
						menu.setLocation(location);
						menu.addMenuListener(new MenuAdapter() {
							@Override
							public void menuHidden(MenuEvent e) {
								// Disposal is deferred because the menu is hidden before its
								// selected action runs; disposing at once would remove the items
								// first. Only the menu is disposed, so the manager serves the next
								// click.
								Display.getCurrent().asyncExec(new Runnable() {
									public void run() {
										menu.dispose();
										manager.markDirty();
									}
								});
							}
						});
						menu.setVisible(true);
					}
				}
			}
		});
		rect.add(triangle, BorderLayout.RIGHT);
		// A single listener instance is shared by the container and every descendant, so
		// showingRollover is one flag for the whole group and the fill is not toggled twice when
		// the pointer moves between them.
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
		// Only the children present at this point receive the listener; figures added to the
		// container later will not switch the rollover fill.
		addListenerToHierarchy(rect,listener);

		return rect;
	}	
	/**
	 * Walks the figure tree depth first and adds the same listener to each figure it reaches.
	 */
	private static void addListenerToHierarchy(IFigure figure,MouseMotionListener listener){
		figure.addMouseMotionListener(listener);
		for(Object childFigure: figure.getChildren()){
			addListenerToHierarchy((IFigure)childFigure,listener);
		}
	}
}
