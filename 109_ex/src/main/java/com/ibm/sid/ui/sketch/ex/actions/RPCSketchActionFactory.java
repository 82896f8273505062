/*
 * Registers the sketch editor's extra actions, each built against the editor part found through
 * the action service's context: remote image choice, remote part extraction and the image-aware
 * paste, then the comment, link and requirement actions, which also take the graphical viewer.
 */
package com.ibm.sid.ui.sketch.ex.actions;

import com.ibm.rdm.commenting.ui.EditCommentAction;
import com.ibm.rdm.linking.actions.ManageLinksAction;
import com.ibm.rdm.linking.requirements.ui.actions.ManageRequirementsAction;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.sid.ui.rdm.actions.ChooseRemoteImageAction;
import com.ibm.sid.ui.rdm.actions.RefactorExtractRemotePartAction;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorPart;

public class RPCSketchActionFactory {
	public static void contributeActions(ActionService actionService) {
		IEditorPart editorPart = actionService.getContext().findAdapter(IEditorPart.class);
		IAction a;
		a = new ChooseRemoteImageAction(editorPart);
		actionService.registerAction(a, 4);
		
		a = new RefactorExtractRemotePartAction(editorPart);
		actionService.registerAction(a, 4);
		a = new RPCPasteAction(editorPart);
		actionService.registerAction(a, 5);
		
		GraphicalViewer viewer = actionService.getContext().findAdapter(GraphicalViewer.class);
		a = new EditCommentAction(editorPart,viewer);
	 	// The three viewer-based actions are registered with an extra true argument, unlike the
	 	// first three.
	 	actionService.registerAction(a, 5,true);
	 	
		a = new ManageLinksAction(editorPart,viewer);
	 	actionService.registerAction(a, 5,true);
	 	
		a = new ManageRequirementsAction(editorPart,viewer);
	 	actionService.registerAction(a, 5,true);

	}
}
