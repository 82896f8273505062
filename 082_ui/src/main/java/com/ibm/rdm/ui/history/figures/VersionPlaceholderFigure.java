package com.ibm.rdm.ui.history.figures;

import com.ibm.rdm.ui.history.CenterLayout;
import com.ibm.rdm.ui.history.VersionColors;
import com.ibm.rdm.ui.history.VersionImageHelper;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;

public class VersionPlaceholderFigure extends Figure {
	private VersionLabelFigure versionLabelFigure;
	private VersionEntryGroupFigure entryGroupParent;
	private MouseListener mouseListener;
	private MouseMotionListener mouseMotionListener;
	private VersionsPresentFigure versionsPresentFigure;
	private boolean highlighted;
		
	public VersionPlaceholderFigure(VersionEntryGroupFigure entryGroupParent, VersionLabelFigure versionLabelFigure) {
		this.versionLabelFigure = versionLabelFigure;
		this.entryGroupParent = entryGroupParent;
		
		setLayoutManager(new CenterLayout());
		highlighted = false;
	}
	
	/**
	 * Method that should be called right after the VersionPlaceholderFigure is created.
	 * Sets up the placeholder for versions when the label reports any versions.
	 */
	public void initialize() {
		// Groups without versions get no icon and no mouse listeners, so they cannot be hovered or
		// made active.
		if (versionLabelFigure.getNumVersions() > 0)
			versionInitialize();
	}
	
	/**
	 * Set VersionEntryGroupFigure that is encapsulated by this placeholder active
	 */
	protected void setActive() {
		((VersionFigure)entryGroupParent.getParent()).setActiveFigure(entryGroupParent);
	}
	
	protected Figure getEntryGroupTop() {
		return entryGroupParent.getTop();
	}
	
	protected Figure getEntryGroupBottom() {
		return entryGroupParent.getBottom();
	}
		
	/**
	 * Unhighlight, remove listeners, and set the versionsPresentFigure to null
	 */
	public void removePlaceholder() {
		unhighlight();
		removeListeners();
		// Only the reference is dropped; the icon figure stays a child of this placeholder.
		versionsPresentFigure = null;
	}
	
	
	/**
	 * Helper method to remove the mouse listeners.
	 */
	private void removeListeners() {	
		if (mouseListener != null) {
			entryGroupParent.removeMouseListener(mouseListener);
			mouseListener = null;
		}
		if (mouseMotionListener != null) {
			entryGroupParent.removeMouseMotionListener(mouseMotionListener);
			mouseMotionListener = null;
		}
	}	
			
	/**
	 * Get the number of versions from the versionLabelFigure
	 * @return int - numVersions
	 */
	public int getNumVersions() {
		return versionLabelFigure.getNumVersions();
	}
	
	/**
	 * Highlight the top and bottom parts of the VersionEntryGroupFigure
	 */
	protected void highlight() {
		highlighted = true;
		// Opaque must be set so the hover background colors are painted; unhighlight turns it off
		// after resetting the colors.
		getEntryGroupTop().setOpaque(true);
		getEntryGroupBottom().setOpaque(true);
		getEntryGroupTop().setBackgroundColor(VersionColors.VERSIONPANEHOVER);
		getEntryGroupBottom().setBackgroundColor(VersionColors.TIMESECTIONHOVER);
	}
	
	/**
	 * Unhighlight the top and bottom parts of the VersionEntryGroupFigure
	 */
	protected void unhighlight() {
		highlighted = false;
		getEntryGroupTop().setBackgroundColor(VersionColors.VERSIONPANENONHOVER);
		getEntryGroupBottom().setBackgroundColor(VersionColors.TIMESECTIONNONHOVER);
		getEntryGroupTop().setOpaque(false);
		getEntryGroupBottom().setOpaque(false);
	}	

	/**
	 * Add the mouse and mouse motion listeners and build a versionsPresentFigure
	 */
	protected void versionInitialize() {
		unhighlight();
		
		// The icon is added only once, but each call registers new listeners; the fields keep only
		// the latest pair for removeListeners.
		if (versionsPresentFigure == null) {
		    versionsPresentFigure = new VersionsPresentFigure();
		    add(versionsPresentFigure);
		}
		
		entryGroupParent.addMouseListener(mouseListener = new MouseListener() {

			public void mouseDoubleClicked(MouseEvent me) {
			}

			public void mousePressed(MouseEvent me) {
				// Pressing anywhere on the entry group, not just the placeholder, makes that group
				// active.
				setActive();
			}

			public void mouseReleased(MouseEvent me) {
			}
		});
		
		entryGroupParent.addMouseMotionListener(mouseMotionListener = new MouseMotionListener() {

			public void mouseDragged(MouseEvent me) {
				
			}

			public void mouseEntered(MouseEvent me) {
				highlight();
			}

			public void mouseExited(MouseEvent me) {
				unhighlight();
			}

			public void mouseHover(MouseEvent me) {
				
			}

			public void mouseMoved(MouseEvent me) {
				
			}
		});
	}
	
	protected class VersionsPresentFigure extends Figure { 
		
		public VersionsPresentFigure() {		
			// The 16x16 size fixes the space the placeholder image is drawn into at the figure's
			// top-left corner.
			setPreferredSize(new Dimension(16, 16));
		}
		
		@Override
		protected void paintFigure(Graphics graphics) {
			VersionImageHelper imageHelper = entryGroupParent.getImageHelper(); 
			// The highlighted flag is set by the enclosing placeholder's hover listeners and picks
			// the hover image.
			if (highlighted) {
				graphics.drawImage(imageHelper.getVersionPlaceholderHoverImage(), getBounds().x, getBounds().y);
			} else {
				graphics.drawImage(imageHelper.getVersionPlaceholderImage(), getBounds().x, getBounds().y);
			}
		}
		
	}
}
