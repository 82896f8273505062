/*
 * Menu manager that fills a map of enablement values for a context menu and exposes a GEF action
 * registry.
 */
package com.ibm.rdm.ui.base.facade;

import java.util.Map;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IMenuManager;

public interface IContextMenuBuilder extends IMenuManager {

	public void buildContextMenu(Map<String,String> enablementMap);


	ActionRegistry getActionRegistry();
   
	

}
