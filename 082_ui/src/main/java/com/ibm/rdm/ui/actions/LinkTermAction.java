/*
 * Identifier for linking terms, plus a hook that receives an action and returns one.
 */
package com.ibm.rdm.ui.actions;

import org.eclipse.jface.action.IAction;

public interface LinkTermAction {
	public static final String LINK_TERM = "com.ibm.rdm.ui.linkTerm"; //$NON-NLS-1$
	public IAction init(IAction action);
}
