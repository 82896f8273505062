package com.ibm.rdm.gef.text;

/**
 * A command that can take further changes after it has been executed, such as typing that goes on
 * after the first key stroke, so that the whole run is undone as one step.
 */
public interface AppendableCommand {

	/**
	 * @return true when the pending changes can be applied now
	 */
	boolean canExecutePending();

	/**
	 * Applies the changes appended since the command, or its last pending run, was executed.
	 */
	void executePending();
}
