/*
 * Draws one version entry as a small clickable square inside a VersionEntryGroupFigure. Its colors
 * come from the group's image helper, indexed by the entry's position and the group's entry count,
 * and the viewer's resource manager turns them into SWT colors. Mouse enter and exit swap between
 * a select and a non-select gradient, and select fixes the select colors. Presses are handed, with
 * the entry and its selection state, to the HistoryInput, which also decides whether the gradient
 * is painted and adds its own decoration on top.
 */
package com.ibm.rdm.ui.history.figures;

import com.ibm.rdm.ui.history.HistoryInput;
import com.ibm.rdm.ui.history.VersionImageHelper;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;

public class VersionEntryFigure extends Figure {
	private boolean isSelected;
	private boolean showLargerSize;
	private Object entry;
	/**
	 * Position of the entry within its group, counted from 0 by the group, and used as the
	 * gradient palette index.
	 */
	private int entryNumber;

	private VersionImageHelper imageHelper;
	private HistoryInput historyInput;
	private VersionEntryGroupFigure entryGroup;
	private Color foregroundGradient;
	private Color backgroundGradient;
	
	/**
	 * Created on first use by getSelectionFrame and reused afterwards.
	 */
	private Image selectionFrame;
	
	public VersionEntryFigure(Object entry, HistoryInput historyInput, VersionEntryGroupFigure entryGroup, int entryNumber, VersionImageHelper imageHelper) {
		this.entryGroup = entryGroup;
		this.entry = entry;
		this.historyInput = historyInput;
		this.entryNumber = entryNumber;
		this.imageHelper = imageHelper;

		this.setCursor(Cursors.HAND);
		
		
		isSelected = false;
		showLargerSize = false;
		
		
		initialize();
	}
	

	
	protected void initialize() {
		this.setOpaque(true);
		this.setPreferredSize(20, 20);
		// Sets the initial non-select gradient. This needs the group's edit part and viewer, so
		// the group must be fully usable before entry figures are built.
		onMouseExit();
		initDoubleClickListener();
		initMouseMotionListener();
	}

	
	protected void initDoubleClickListener() {
		addMouseListener(new MouseListener(){
			
			   public void mouseDoubleClicked(MouseEvent me) {
				}
	
				public void mousePressed(MouseEvent me) {
					// Presses outside the figure's bounds are ignored. Button 3 goes to
					// doRightClick and button 1 to doLeftClick, and only these two buttons consume
					// the event; other buttons leave it unconsumed.
					if(!getBounds().contains(me.getLocation()))
						return;
					EditPart editPart = entryGroup.getEditPart();
					Control control = editPart.getViewer().getControl();
					if(me.button == 3) {
						me.consume();
						historyInput.doRightClick(me, entry, isSelected, control, VersionEntryFigure.this);
					} else if(me.button == 1) {
						me.consume();
						historyInput.doLeftClick(me, entry, isSelected, control, VersionEntryFigure.this);
					}
				}
	
				public void mouseReleased(MouseEvent me) {
				}
	
		});
	}

	
	protected void initMouseMotionListener() {
		addMouseMotionListener(new MouseMotionListener(){

			public void mouseDragged(MouseEvent me) {
			}

			public void mouseEntered(MouseEvent me) {
				onMouseEnter();
			}

			public void mouseExited(MouseEvent me) {
				onMouseExit();
			}

			public void mouseHover(MouseEvent me) {
			}

			public void mouseMoved(MouseEvent me) {
			}
			
		});
	}

	
	
	protected void paintFigure(Graphics graphics) {
		// Gradient area trace: for 20x20 bounds at (0,0), shrink(3,3) gives (3,3,14,14) and
		// resize(-1,0) makes the width 13. When not enlarged, shrink(1,1) gives (4,4,11,12), so
		// hovered or selected entries paint a slightly larger square.
		Rectangle rect = getBounds().getCopy();
		rect.shrink(3, 3);
		rect.resize(-1, 0);
		
		if(!showLargerSize) {
			rect.shrink(1,1);
		}
		// draw selection frame
		if(isSelected) {
			Image frame = getSelectionFrame();
			Point location = getBounds().getTopLeft();
			graphics.drawImage(frame, location.x, location.y);
		}

		// draw gradient
		if(historyInput.shouldDrawBackgroundForFigure(entry)) {
			graphics.setForegroundColor(foregroundGradient);
			graphics.setBackgroundColor(backgroundGradient);
			graphics.fillGradient(rect, false);
		}

		historyInput.decorateEntryFigure(entry, graphics, imageHelper, getBounds());
		
	}

	public Object getEntry() {
		return entry;
	}



	public void select() {
		isSelected = true;
		showLargerSize = true;
		// Both ends use index entryNumber, so a selected entry is filled with one flat color
		// instead of a gradient.
		int maxEntries = entryGroup.getEntries().size();
		RGB from = entryGroup.getImageHelper().pixelFromSelectGradient(entryNumber, maxEntries);
		RGB to = entryGroup.getImageHelper().pixelFromSelectGradient(entryNumber, maxEntries);
		setGradientColors(from, to);
	}

	protected void onMouseEnter() {
		// A selected entry keeps its select colors and enlarged size while the mouse enters and
		// leaves.
		if(isSelected) {
			
		} else {
			showLargerSize = true;
			int maxEntries = entryGroup.getEntries().size();
			RGB from = entryGroup.getImageHelper().pixelFromSelectGradient(entryNumber, maxEntries);
			// The gradient spans this entry's palette index and the next one; for example, entry 2
			// of 10 uses indices 2 and 3.
			RGB to = entryGroup.getImageHelper().pixelFromSelectGradient(entryNumber+1, maxEntries);
			setGradientColors(from,to);
			repaint();
		}
	}

	protected void onMouseExit() {
		if(isSelected) {
			
		} else {
			showLargerSize = false;
			int maxEntries = entryGroup.getEntries().size();
			RGB from = entryGroup.getImageHelper().pixelFromNonSelectGradient(entryNumber, maxEntries);
			RGB to = entryGroup.getImageHelper().pixelFromNonSelectGradient(entryNumber+1, maxEntries);
			setGradientColors(from,to);
			repaint();
		}
	}

	protected void setGradientColors(RGB from, RGB to) {
		foregroundGradient = createColor(from);
		backgroundGradient = createColor(to);
	}

	private Color createColor(RGB rgb) {
		// Colors are created by the viewer's resource manager, which owns them, so this figure
		// does not dispose them.
		return entryGroup.getEditPart().getViewer().getResourceManager().createColor(rgb);
	}

	public Image getSelectionFrame() {
		if(selectionFrame == null) {
			ImageData id = entryGroup.getImageHelper().getSelectionFrame();
			selectionFrame = imageHelper.createImage(id);
		}
		return selectionFrame;
	}
}
