package com.ibm.rdm.base;

/**
 * Interface implementing some completing or transforming command.
 */
public interface ExecuteCommand {

	/**
	 * Execute the command with given parameter.
	 * 
	 * @param parameter
	 *            the object the command works on
	 */
	public abstract void execute(Object parameter);

}
