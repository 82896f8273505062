/*
 * Registers extra screen flow actions with an action service. Three resource actions need only the
 * hosting editor, and four more also need the graphical viewer; both are looked up as adapters of
 * the service's context. The integer and the trailing true flag go to registerAction unchanged, so
 * ActionService alone decides what they mean.
 */
package com.ibm.sid.ui.screenflow.ex.actions;

import com.ibm.rdm.commenting.ui.EditCommentAction;
import com.ibm.rdm.linking.actions.ManageLinksAction;
import com.ibm.rdm.linking.requirements.ui.actions.ManageRequirementsAction;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.sid.ui.actions.EditDescriptionAction;
import com.ibm.sid.ui.rdm.actions.ActivityRemoteResourceChooserAction;
import com.ibm.sid.ui.rdm.actions.NewScreenFlowRemoteResourceForActivityAction;
import com.ibm.sid.ui.rdm.actions.NewSketchRemoteResourceForActivityAction;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.ui.IEditorPart;

/**
 * Screen flow actions.
 * 
 */
public class RPCScreenFlowActionFactory {

   /**
    * @param context The action service being contributed to
    */
   public static void contributeActions(ActionService context) {
       // No null check is made, so whatever findAdapter returns, including null, is passed
       // straight into the action constructors.
       IEditorPart editor = 
           context.getContext().findAdapter(IEditorPart.class);
       context.registerAction(new NewScreenFlowRemoteResourceForActivityAction(editor),
           4);
       context.registerAction(new NewSketchRemoteResourceForActivityAction(editor),
           4);
       context.registerAction(new ActivityRemoteResourceChooserAction(editor),
           4);
       // Only the last four actions take the viewer, so it is looked up here, after the three
       // editor-only registrations.
       GraphicalViewer viewer = context.getContext()
           .findAdapter(GraphicalViewer.class);
       context.registerAction(new EditDescriptionAction(editor, viewer),
           7, true);
       context.registerAction(new ManageLinksAction(editor, viewer),
           5, true);
       context.registerAction(new ManageRequirementsAction(editor, viewer),
           5, true);
       context.registerAction(new EditCommentAction(editor, viewer),
           5, true);   }

}
