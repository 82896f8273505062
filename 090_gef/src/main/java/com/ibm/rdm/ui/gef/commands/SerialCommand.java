package com.ibm.rdm.ui.gef.commands;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * A {@link Command} that contains other {@link Command}'s to be executed
 * in a serial sequence.
 * <br><br>
 * This command can execute only if all of its internal commands
 * {@link Command#canExecute() can execute}.
 * Typically, a SerialCommand has to grow by accumulation as commands are created - 
 * as each command requires that the previous is executed first, 
 * otherwise model changes from a previous command are not expected 
 * by a command that claims, and assumes, that it can be executed.
 */
public class SerialCommand extends Command implements SelectionCommand {
	/**
	 * Order matters: each command may rely on the model changes made by the ones before it.
	 */
	private List<Command> commands = new ArrayList<Command>();

	public SerialCommand() {
		super("");
	}

	/**
	 * Reflects if this command and all its commands can perform their actions.
	 */
	public boolean canExecute() {
		// An empty chain is never executable, so an empty SerialCommand cannot be run as a no-op.
		if (commands.isEmpty()) {
			return false;
		}

		for (Iterator i = commands.iterator(); i.hasNext();) {
			Command command = (Command) i.next();
			// Later commands are checked against the current model, not the state after earlier
			// commands have run. That is why the chain has to be built up as each earlier command
			// is executed.
			if (!command.canExecute()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds a command to the bottom of this command's list.
	 * @param command the command to add
	 */
	public Command chain(Command command) {
		// Null commands are silently skipped. The return value is this, so calls can be chained.
		if (command != null) {
			commands.add(command);			
		}
		return this;
	}

	/**
	 * Disabled - each command in the list should be executed individually.
	 * @see org.eclipse.gef.commands.Command#execute()
	 */	
	public void execute() {
		// Callers must take getCommands() and run each one themselves.
		throw new UnsupportedOperationException();
	}

	public List<Command> getCommands() {
		return commands;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.gef.commands.SelectionCommand#getSelection(java.util.Set, int)
	 */
	public void getSelection(Set toSelect, int detail) {
		for (Command c : commands) {
			appendSelection(c, toSelect, detail);
		}
	}

	/**
	 * Recurses into CompoundCommands so that nested selection-aware commands still contribute. Any
	 * other command type contributes nothing.
	 */
	private void appendSelection(Command c, Set toSelect, int detail) {
		if (c instanceof SelectionCommand) {
			((SelectionCommand)c).getSelection(toSelect, detail);
		}
		else if (c instanceof CompoundCommand) {
			for (Object cc : ((CompoundCommand)c).getCommands()) {
				appendSelection((Command)cc, toSelect, detail);
			}
		}
	}
}
