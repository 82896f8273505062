/*
 * Asks the root storyboard context to bring the home page of frame tiles to the front.
 */
package com.ibm.sid.ui.storyboard.actions;

import com.ibm.sid.ui.rdm.Messages;
import com.ibm.sid.ui.storyboard.contexts.RootStoryboardContext;

import org.eclipse.jface.action.Action;

/**
 * Shows the storyboard's home page (the list of its frames).
 */
public class GoHomePageAction extends Action {

	public static final String ID = "com.ibm.sid.goHomePage"; //$NON-NLS-1$

	private final RootStoryboardContext context;

	public GoHomePageAction(RootStoryboardContext context) {
		this.context = context;
		setId(ID);
		// The same text serves as label and tooltip, so a tool bar button without text can still
		// be explained.
		setText(Messages.GoHomePageAction_Text);
		setToolTipText(Messages.GoHomePageAction_Text);
	}

	public void run() {
		context.showHomePage(true);
	}
}
