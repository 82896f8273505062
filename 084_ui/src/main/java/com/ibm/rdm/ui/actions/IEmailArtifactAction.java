package com.ibm.rdm.ui.actions;

import org.eclipse.jface.action.IAction;

/**
 * Extension interface for an advanced Email Action
 *
 */
public interface IEmailArtifactAction extends IAction {
	//nothing to define yet

}
