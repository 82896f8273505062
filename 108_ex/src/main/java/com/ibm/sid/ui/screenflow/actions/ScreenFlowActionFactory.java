package com.ibm.sid.ui.screenflow.actions;

import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.sid.ui.rdm.actions.ActivityRemoteResourceChooserAction;

import org.eclipse.ui.IEditorPart;

/**
 * The actions of the screen flow editor: choosing the screen an activity opens.
 */
public class ScreenFlowActionFactory {

	private ScreenFlowActionFactory() {
	}

	public static void contributeActions(ActionService service) {
		IEditorPart editor = service.getContext().findAdapter(IEditorPart.class);
		// An action already registered under this ID is kept, so contributing twice adds nothing.
		// The 4 is passed as given.
		if (service.findAction(ActivityRemoteResourceChooserAction.ID) == null)
			service.registerAction(new ActivityRemoteResourceChooserAction(editor), 4);
	}
}
