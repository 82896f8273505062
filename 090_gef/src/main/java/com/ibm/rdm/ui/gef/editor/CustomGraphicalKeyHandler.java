package com.ibm.rdm.ui.gef.editor;

import com.ibm.rdm.ui.gef.editpolicies.KeyPressedHelper;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.swt.events.KeyEvent;

/**
 * A custom version of {@link GraphicalViewerKeyHandler} that lets the editpart handle the keyPressed event first.
 */
public class CustomGraphicalKeyHandler extends GraphicalViewerKeyHandler {

	public CustomGraphicalKeyHandler(GraphicalViewer viewer) {
		super(viewer);
	}

	/**
	 * The focus part's KeyPressedHelper adapter gets the key first; the default navigation runs
	 * only if there is no helper or it returns false.
	 */
	public boolean keyPressed(KeyEvent event) {
		KeyPressedHelper helper = getFocusEditPart().getAdapter(KeyPressedHelper.class);
		if (helper != null && helper.keyPressed(event)) {
			return true;
		}

		return super.keyPressed(event);
	}

	/**
	 * Parts that are null or not selectable are ignored, so navigation never lands on them.
	 */
	protected void navigateTo(EditPart part, KeyEvent event) {
		if (part != null && part.isSelectable()) {
			super.navigateTo(part, event);

			// force focus to null
			getViewer().setFocus(null);
		} else {
			return;
		}
	}
}
