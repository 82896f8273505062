/*
 * Opens the find bar through a FindReplaceContext attached to the part's viewer, and reuses that
 * context's bar while its control is still alive.
 */
package com.ibm.rdm.ui.gef.find;

import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.ui.IWorkbenchPart;

public class FindReplaceContextAction extends FindReplaceAction {

	protected FindReplaceContext findContext;

	public FindReplaceContextAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected FindReplaceBar createFindBar() {
		// The control is null after the earlier bar was disposed and deactivate cleared it, so a
		// new context is built then.
		if (findContext == null || findContext.getControl() == null) {
			GraphicalViewer viewer = getViewer();
			if (viewer != null) {
				GraphicalViewerContext context = (GraphicalViewerContext) GraphicalViewerContext
						.contextFor(viewer);
				if (context != null) {
					findContext = new FindReplaceContext();
					findContext.activate(context, getTarget());
				}
			}
		}

		if (findContext != null) {
			return (FindReplaceBar) findContext.getControl();
		}
		// Reached when there is no viewer, or no context exists for it.
		return null;
	}

}
