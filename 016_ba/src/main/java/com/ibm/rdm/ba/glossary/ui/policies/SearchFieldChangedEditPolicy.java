/*
 * Runs a glossary search each time the direct-edit search field reports a String value. It looks
 * up the search action in the active editor's action registry and passes it the typed text.
 */
package com.ibm.rdm.ba.glossary.ui.policies;

import com.ibm.rdm.ba.glossary.ui.actions.SearchAction;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.ui.PlatformUI;

public class SearchFieldChangedEditPolicy extends GraphicalEditPolicy implements EditPolicy {

	@Override
	public void showSourceFeedback(Request request) {
		if (request instanceof DirectEditRequest) {
			DirectEditRequest drequest = (DirectEditRequest) request;
			String value = (drequest.getCellEditor().getValue() instanceof String) 
					? (String) drequest.getCellEditor().getValue() : null;
		
			if (value != null) {
				// Requires the active editor to be a GraphicalEditor that adapts to
				// ActionRegistry, and the action id must match the id the search action is
				// registered under.
				GraphicalEditor editor = (GraphicalEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
				ActionRegistry registry = (ActionRegistry) editor.getAdapter(ActionRegistry.class);
				SearchAction searchAction = (SearchAction) registry.getAction("com.ibm.rdm.glossary.search");
				if (searchAction != null) {
					searchAction.run(value);
				}
			}
		}
	}
}
