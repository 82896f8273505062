package com.ibm.team.repository.service.servermsg;

/**
 * How important a server message is.
 */
public enum ServerMessageLevel {
	/**
	 * Declaration order fixes ordinal() and compareTo(), so reordering the constants changes both.
	 */
	INFO, WARNING, ERROR
}
