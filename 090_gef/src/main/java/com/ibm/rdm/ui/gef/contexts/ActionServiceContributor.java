/*
 * Base for objects that add actions to an editor or graphical viewer on behalf of one
 * ActionService; both hooks are empty, and the context is reached through that service.
 */
package com.ibm.rdm.ui.gef.contexts;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.ui.IEditorPart;

public class ActionServiceContributor {

	protected ActionService actionService;
	
	public ActionServiceContributor(ActionService actionService) {
		this.actionService = actionService;
	}

	public void contributeActions(IEditorPart editorPart) {
	}
	
	public void contributeViewerActions(GraphicalViewer viewer) {
	}

	protected UIContext<?> getContext() {
		return actionService.getContext();
	}
}
