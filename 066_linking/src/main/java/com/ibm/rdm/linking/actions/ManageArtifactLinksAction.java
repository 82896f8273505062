/*
 * A single-selection editor action that shows a links-management popup near the mouse pointer. Its
 * enablement and its selected part both come from the editor's AbstractLinksHelper adapter, not
 * from the viewer selection. run creates the DecorationControlManager on first use and installs it
 * on the selected part's viewer control. On every run it points the manager at the helper,
 * positions it and shows it.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.linking.ui.DecorationControlManager;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.ui.gef.actions.SingleSelectionAction;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

/**
 * When installed on a GEF style object this action
 * will bring up a decoration for manage links. 
 */
public class ManageArtifactLinksAction extends SingleSelectionAction {
	
	/**
	 * Public and not final, so any code can reassign the id.
	 */
	public static String ID = "com.ibm.rdm.linking.actions.manageartifactlinks";
	private DecorationControlManager decorationManager;
	private IEditorPart editorPart;
	
	public ManageArtifactLinksAction(IEditorPart part) {
		super(part);
		editorPart = part;
	}
	
	protected void init() {
		setId(ID);
		setText(Messages.ManageLinksAction_ManageLinks);
	}

	/**
	 * Enabled exactly when the editor adapts to AbstractLinksHelper; the edit part argument is
	 * ignored.
	 */
	protected boolean calculateEnabled() {
		AbstractLinksHelper helper = editorPart.getAdapter(AbstractLinksHelper.class);
		if (helper != null) {
			return true;
		}
		return false;
	}

	protected boolean calculateEnabled(EditPart editpart) {
		return calculateEnabled();
	}
	
	public void run() {
		// Returns early when there is no helper or the helper has no part.
		if (getSelectedPart() == null) {
			return;
		}
		
		AbstractLinksHelper helper = editorPart.getAdapter(AbstractLinksHelper.class);
		// The manager is installed only once, on the control that the viewer had at the first run;
		// later runs reuse it.
		if (decorationManager == null) {
			decorationManager = new DecorationControlManager();
			decorationManager.install(getSelectedPart().getViewer().getControl());
		}
		decorationManager.setDecorationPart(helper);
		
		decorationManager.takesFocusWhenVisible(true);
		
		decorationManager.setReferenceLocation(getPopupLocation());
		decorationManager.showInformation();
	}

	@Override
	protected EditPart getSelectedPart() {
		AbstractLinksHelper helper = editorPart.getAdapter(AbstractLinksHelper.class);
		if (helper == null) {
			return null;
		}
		return helper.getPart();
	}
	
	protected Point getPopupLocation() {
		// Display.getCurrent is null off the UI thread, and the editor must adapt to
		// GraphicalViewer. A cursor at control point (300, 200) places the popup at (200, 175).
		Point pt = Display.getCurrent().getCursorLocation();
		GraphicalViewer viewer = editorPart.getAdapter(GraphicalViewer.class);
		Point relPt = viewer.getControl().toControl(pt);
		return new Point(relPt.x - 100, relPt.y - 25);
	}
}
