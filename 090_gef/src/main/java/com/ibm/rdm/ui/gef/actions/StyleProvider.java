/*
 * Reads and writes style values keyed by id, builds commands for undoable changes, and notifies
 * listeners. StyleComboContributionItem disables its combo when getStyle returns null.
 */
package com.ibm.rdm.ui.gef.actions;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;

public interface StyleProvider {
	
	StyleValue getStyle(String styleID);
	
	void setStyle(String styleID, Object value);

	Command getSetStyleCommand(String styleID, Object value);

	void addStyleListener(StyleListener styleListener);
	
	void removeStyleListener(StyleListener styleListener);
	
	CommandStack getCommandStack();
}
