/*
 * Points a screen flow activity at another repository document. It is enabled when
 * getSelectedModels finds one UIActivity and the selection holds exactly one object; run asks
 * chooseResource for a resource of the sketch, part or flow MIME type and executes a command that
 * stores the chosen URI in the activity's path feature.
 */
package com.ibm.sid.ui.rdm.actions;

import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.gef.commands.SetStructuralFeatureCommand;
import com.ibm.sid.model.flow.FlowPackage;
import com.ibm.sid.model.flow.UIActivity;
import com.ibm.sid.ui.rdm.Messages;

import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorPart;

/**
 * Makes the selected screen flow activity open an existing sketch, part or screen flow of the
 * repository.
 */
public class ActivityRemoteResourceChooserAction extends SIDSelectionAction {

	public static final String ID = "com.ibm.sid.activity.choose"; //$NON-NLS-1$

	public ActivityRemoteResourceChooserAction(IEditorPart editor) {
		super(editor);
		setId(ID);
		setText(Messages.ActivityRemoteResourceChooserAction_Text);
	}

	protected boolean calculateEnabled() {
		// Both counts must be one, so a selection mixing the activity with other objects disables
		// the action.
		return getSelectedModels(UIActivity.class).size() == 1 && getSelectedObjects().size() == 1;
	}

	public void run() {
		UIActivity activity = getSelectedModels(UIActivity.class).get(0);
		URI target = chooseResource(getText(), Messages.ActivityRemoteResourceChooserAction_Label, MimeTypeRegistry.SKETCH.getMimeType(),
				MimeTypeRegistry.PART.getMimeType(), MimeTypeRegistry.FLOW.getMimeType());
		// When chooseResource returns null nothing is executed and the path keeps its value.
		if (target != null)
			execute(new SetStructuralFeatureCommand(getText(), activity, FlowPackage.Literals.UI_ACTIVITY__PATH, target));
	}
}
