/*
 * Runs the active editor's search action with the text of a direct-edit cell editor when that
 * request's source feedback is shown.
 */
package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.ui.diagram.actions.SearchAction;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Perform a search on the direct edit label getValue string
 *
 */
public class SearchEditPolicy extends GraphicalEditPolicy implements EditPolicy {

	public static final String SEARCH_ROLE = "search role"; //$NON-NLS-1$

	/**
	 * @see org.eclipse.gef.editpolicies.GraphicalEditPolicy#showSourceFeedback(org.eclipse.gef.Request)
	 */
	public void showSourceFeedback(Request request) {
		if(request instanceof DirectEditRequest) {
			DirectEditRequest editRequest = (DirectEditRequest) request;
			// A value that is not a String becomes null, and no search runs.
			String value = editRequest.getCellEditor().getValue() instanceof String ? (String) editRequest
					.getCellEditor().getValue()
					: null;
			if (value != null) {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();	
				// Assumes the active editor is a GraphicalEditor, and finds the action through its
				// ActionRegistry adapter.
				GraphicalEditor editor = (GraphicalEditor) window.getActivePage().getActiveEditor();
				ActionRegistry registry = (ActionRegistry) editor.getAdapter(ActionRegistry.class);
				SearchAction searchAction = (SearchAction) registry.getAction("com.ibm.rdm.ba.search"); //$NON-NLS-1$
				// If no action is registered under this id, the request is ignored.
				if (searchAction != null) {
					searchAction.run(value);
				}
			}
		}
	}

}
