package com.ibm.rdm.ui.gef.editpolicies;

import com.ibm.rdm.ui.gef.base.facade.GEFFacade;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

/**
 * An edit policy with a mouse hover listener that notifies the GEF facade
 * of hover feedback for the host edit part
 */
public class FragmentHoverEditPolicy extends GraphicalEditPolicy {

	/**
	 * The active tool is matched by searching for these names in its toString output, so renaming
	 * the tool classes breaks hover detection.
	 */
	private static final String selectionTool = "SelectionTool";
	private static final String marqueeTool = "CustomMarqueeTracker";
	private MouseMotionListener mouseListener = new MouseMotionListener.Stub() {
		public void mouseExited(MouseEvent me) {
			updateFeedback(false);
		}
		public void mouseHover(MouseEvent me) {
			EditDomain domain = getHost().getViewer().getEditDomain();
			// Hover feedback appears only when the active tool is the selection tool or the custom
			// marquee tracker.
			boolean isSelectionTool = domain.getActiveTool().toString().indexOf(selectionTool) != -1;
			boolean isMarqueeTool = domain.getActiveTool().toString().indexOf(marqueeTool) != -1;
			if (isSelectionTool || isMarqueeTool)
				updateFeedback(true);
		}
	};
	
	/**
	 * Neither method adds or removes mouseListener, so no hover or exit feedback is sent.
	 */
	public void activate() {
		// the hover listener is not installed on the host figure
	}

	public void deactivate() {
	}

	private void updateFeedback(boolean show) {
		GEFFacade.getInstance().handleEditPartHover(getHost(), getHostFigure(),
				show);
	}

}
