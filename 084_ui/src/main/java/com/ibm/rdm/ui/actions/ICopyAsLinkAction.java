package com.ibm.rdm.ui.actions;

import org.eclipse.jface.action.IAction;

/**
 * 
 * Extension interface for an advanced Copy Action
 * 
 */
public interface ICopyAsLinkAction extends IAction {

}
