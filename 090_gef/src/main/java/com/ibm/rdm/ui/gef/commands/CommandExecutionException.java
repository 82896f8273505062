package com.ibm.rdm.ui.gef.commands;

import com.ibm.rdm.ui.gef.Messages;

/**
 * Thrown by a command that cannot carry out its change; the message is meant for the user and is
 * shown under {@link #ERROR_TITLE}.
 */
public class CommandExecutionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The localized title is read once, when the class is loaded; the message comes from each
	 * thrower.
	 */
	public static final String ERROR_TITLE = Messages.CommandExecutionException_Error_title;

	public CommandExecutionException(String message) {
		super(message);
	}
}
