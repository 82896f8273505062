/*
 * Switches the storyboard editor from its home page to the frame viewer. It is enabled only while
 * there is a current frame.
 */
package com.ibm.sid.ui.storyboard.actions;

import com.ibm.sid.ui.rdm.Messages;
import com.ibm.sid.ui.storyboard.contexts.RootStoryboardContext;

import org.eclipse.jface.action.Action;

/**
 * Leaves the storyboard's home page for the current frame.
 */
public class EditFrameAction extends Action {

	public static final String ID = "com.ibm.sid.editFrame"; //$NON-NLS-1$

	private final RootStoryboardContext context;

	public EditFrameAction(RootStoryboardContext context) {
		this.context = context;
		setId(ID);
		setText(Messages.EditFrameAction_Text);
	}

	public boolean isEnabled() {
		// With no current frame there is nothing to show, so the action stays disabled.
		return context.getCurrentFrame() != null;
	}

	public void run() {
		// false hides the home page and brings the frame viewer to the top.
		context.showHomePage(false);
	}
}
