/*
 * Groups property-edit commands with an editable flag. execute is empty, so running it on a
 * command stack runs no member command, and remove drops a single member.
 */
package com.ibm.rdm.ui.forms;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

public class PropertiesCompoundCommand extends CompoundCommand {
	
	boolean isEditable;

	public PropertiesCompoundCommand(boolean editable) {
		isEditable = editable;
	}
	
	public void execute() {
		// Intentionally does nothing
	}
	
	public boolean isEditable() {
		return isEditable;
	}
	
	public boolean remove(Command command) {
		return getCommands().remove(command);
	}

}
