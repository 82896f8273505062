/*
 * Shows an entry's name in a figure that has a hand cursor and takes no focus. Its single child is
 * a private hyperlink-style label, which fills the figure through a StackLayout. Mouse motion
 * turns the label's hover flag on when the pointer enters and off when it exits. Every motion
 * event is also passed on to the parent figure. The private label class shadows the package's
 * top-level HyperlinkLabel and keeps its own armed and hover flags.
 */
package com.ibm.rdm.ui.attributegrouplist.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.Image;

public class ResourceNameFigure extends Figure {
	
	String resourceName;
	HyperlinkLabel label;
	
	public ResourceNameFigure(String value) {
		resourceName = value;
		label = new HyperlinkLabel(resourceName);
		label.setLabelAlignment(PositionConstants.LEFT);
		
		addMouseMotionListener(new MouseMotionListener(){

			public void mouseDragged(MouseEvent me) {
				// Forwarding lets the parent's own mouse motion listeners, such as a hover
				// highlight, receive events that land on this figure.
				getParent().handleMouseDragged(me);
			}

			public void mouseEntered(MouseEvent me) {
				label.setMouseOver(true);
				getParent().handleMouseEntered(me);
			}

			public void mouseExited(MouseEvent me) {
				label.setMouseOver(false);
				getParent().handleMouseExited(me);
			}

			public void mouseHover(MouseEvent me) {
				getParent().handleMouseHover(me);
			}

			public void mouseMoved(MouseEvent me) {
				getParent().handleMouseMoved(me);
			}			
		});
		
		add(label);
		
		// initialize cursor
		setCursor(Cursors.HAND);
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		setLayoutManager(new StackLayout());
	}

		
	private class HyperlinkLabel extends Label {

		private boolean armed;
		private boolean mouseOver;

		public HyperlinkLabel() {
		}

		public HyperlinkLabel(String string) {
			super(string);
		}

		public HyperlinkLabel(String string, Image image) {
			super(string, image);
		}


		@Override
		protected void paintFigure(Graphics g) {
			
			// Colors and the underline apply only while the label is enabled. Armed takes
			// precedence over hover and draws the text in light gray.
			if(isEnabled()){
				if(isArmed())
					g.setForegroundColor(ColorConstants.lightGray);
				else if(isMouseOver())
					g.setForegroundColor(JFaceColors.getHyperlinkText(null));
			}
	        
	        super.paintFigure(g);
	        
	        if (isEnabled() && isMouseOver() && getText().length() > 0) {
	            Point offset = getTextBounds().getLocation();
	            
	            Dimension d = getSubStringTextSize();
	            FontMetrics fm = FigureUtilities.getFontMetrics(getFont());
	            // Places the underline one pixel below the font height minus leading, measured
	            // from the top of the text bounds. getSubStringTextSize gives its width, so the
	            // line matches the text as it is displayed.
	            offset.y += fm.getHeight() - fm.getLeading() + 1;
				g.drawLine(offset, offset.getTranslated(d.width, 0));
	        }
		}


		public boolean isArmed() {
			return armed;
		}


		public void setArmed(boolean armed) {
			this.armed = armed;
		}


		public boolean isMouseOver() {
			return mouseOver;
		}


		public void setMouseOver(boolean mouseOver) {
			this.mouseOver = mouseOver;
		}
	}
}
