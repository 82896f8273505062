/*
 * Menu manager type that carries the glossary context menu's identifier.
 */
package com.ibm.rdm.ui.actions;

import org.eclipse.jface.action.IMenuManager;

public interface GlossaryContextMenu extends IMenuManager{
	String ID = "com.ibm.rdm.ui.actions.glossaryContextMenu"; //$NON-NLS-1$
}
