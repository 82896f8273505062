/*
 * A placeholder inside a version entry group. When the group's label counts at least one version,
 * it adds a small indicator and attaches mouse listeners to the parent group: pressing makes that
 * group active in its VersionFigure, and entering or leaving recolors the group's top and bottom
 * figures. The highlighted flag is set by those hover listeners and read when the indicator
 * paints, to pick the hover or normal image. The label's count must be set before initialize runs,
 * and removePlaceholder detaches the listeners and restores the non-hover colors.
 */
package com.ibm.rdm.ui.versioning.figures;

import com.ibm.rdm.ui.versioning.CenterLayout;
import com.ibm.rdm.ui.versioning.VersionColors;
import com.ibm.rdm.ui.versioning.VersionImageHelper;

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
		this.highlighted = false;
	}
    
    public void initialize() {
        // A group with zero versions gets no indicator and no listeners, so the mouse can neither
        // activate nor highlight it.
        if (versionLabelFigure.getNumVersions() > 0) {
        	versionInitialize();
        }
    }
	
	/**
	 * The group's parent is cast to VersionFigure, so the group must already have been added to
	 * one, as VersionFigure.addGroupsToFigure does; otherwise the cast or the call fails.
	 */
	protected void setActive() {
		((VersionFigure)entryGroupParent.getParent()).setActiveFigure(entryGroupParent);
	}
	protected Figure getEntryGroupTop(){
		return entryGroupParent.getTop();
	}
	protected Figure getEntryGroupBottom(){
		return entryGroupParent.getBottom();
	}
    
    /**
     * Unhighlighting first returns the group's top and bottom figures to transparent non-hover
     * colors before the hover listeners that change them are detached.
     */
    public void removePlaceholder() {
        unhighlight();
        removeListeners();
        versionsPresentFigure = null;
    }

	private void removeListeners() {
		// The null checks let this run when no listeners were ever added, and also after an
		// earlier removal.
		if (mouseListener!=null){
			entryGroupParent.removeMouseListener(mouseListener);
			mouseListener=null;
		}
		if (mouseMotionListener!=null){
			entryGroupParent.removeMouseMotionListener(mouseMotionListener);
			mouseMotionListener = null;
		}
	}
    
    public int getNumVersions() {
        return versionLabelFigure.getNumVersions();
    }

	protected void highlight(){
		highlighted = true;
		// Both figures are made opaque so that their hover background colors are painted;
		// unhighlight makes them transparent again.
		getEntryGroupTop().setOpaque(true);
		getEntryGroupBottom().setOpaque(true);
		getEntryGroupTop().setBackgroundColor(VersionColors.VERSIONPANEHOVER);
		getEntryGroupBottom().setBackgroundColor(VersionColors.TIMESECTIONHOVER);
	}


	protected void unhighlight(){
		highlighted = false;
		getEntryGroupTop().setBackgroundColor(VersionColors.VERSIONPANENONHOVER);
		getEntryGroupBottom().setBackgroundColor(VersionColors.TIMESECTIONNONHOVER);
		getEntryGroupTop().setOpaque(false);
		getEntryGroupBottom().setOpaque(false);
	}
	
    protected void versionInitialize() {
		// turn off highlight
		unhighlight();

		// Only one indicator is added, even if versionInitialize runs more than once.
		if (versionsPresentFigure==null){
			add(versionsPresentFigure = new VersionsPresentFigure());
		}
		
		// set up mouse listener
		mouseListener = new MouseListener() {
			public void mouseDoubleClicked(MouseEvent me) {}
			public void mousePressed(MouseEvent me) {
				setActive();
			}
			public void mouseReleased(MouseEvent me) {}
		};
		entryGroupParent.addMouseListener(mouseListener);			
		
		// set up mouse motion listener for highlight
		mouseMotionListener = new MouseMotionListener() {
			public void mouseDragged(MouseEvent me) {}
			public void mouseEntered(MouseEvent me) {
				highlight();
			}
			public void mouseExited(MouseEvent me) {
				unhighlight();
			}
			public void mouseHover(MouseEvent me) {}
			public void mouseMoved(MouseEvent me) {}
		};
		entryGroupParent.addMouseMotionListener(mouseMotionListener);
	}
	
	
	/**
	 * Figure which represents whether versions exists for this group
	 */
	protected class VersionsPresentFigure extends Figure {
		/**
		 * Create a new VersionPresentFigure
		 */
		public VersionsPresentFigure() {
			setPreferredSize(new Dimension(16,16));
		}
		/**
		 * @see org.eclipse.draw2d.Figure#paintFigure(org.eclipse.draw2d.Graphics)
		 */
		protected void paintFigure(Graphics graphics) {
			// Images come from the parent group's helper.
			VersionImageHelper imageHelper = VersionPlaceholderFigure.this.entryGroupParent.getImageHelper();
			if (highlighted) {
				graphics.drawImage(imageHelper.getVersionPlaceholderHoverImage(), this.getBounds().x, this.getBounds().y);
			} else {
				graphics.drawImage(imageHelper.getVersionPlaceholderImage(), this.getBounds().x, this.getBounds().y);
			}
		}
	}
}
