package com.ibm.team.repository.service.servermsg;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.servermsg.dto.ActiveServerMessages;
import com.ibm.team.repository.service.servermsg.dto.CreateServerMessage;
import com.ibm.team.repository.service.servermsg.dto.ServerMessage;

/**
 * Keeps the messages administrators show to the users of the server. A message is active from its start date (none:
 * never active) until its end date (none: without end).
 */
public interface IServerMessageService {

	/**
	 * @param activeOnly
	 *            only the active messages
	 * @param maxCount
	 *            the most messages returned (0 or less: all)
	 * @param subType
	 *            only the messages of this sub-type (null: all)
	 */
	ServerMessage[] getMessages(boolean activeOnly, int maxCount, String subType) throws TeamRepositoryException;

	/**
	 * @throws com.ibm.team.repository.common.ItemNotFoundException
	 *             when there is no such message
	 */
	ServerMessage getMessage(UUID itemId) throws TeamRepositoryException;

	/**
	 * @return the active messages, when the list was last changed and when it changes next
	 */
	ActiveServerMessages getActiveServerMessages() throws TeamRepositoryException;

	/**
	 * Creates a message of the current user.
	 */
	ServerMessage createMessage(CreateServerMessage message) throws TeamRepositoryException;

	/**
	 * Replaces all properties of the message.
	 */
	ServerMessage updateMessage(UUID itemId, CreateServerMessage message) throws TeamRepositoryException;

	/**
	 * Removes the message with this id.
	 */
	void deleteMessage(UUID itemId) throws TeamRepositoryException;

	/**
	 * Removes every server message this service keeps.
	 */
	void deleteAllMessages() throws TeamRepositoryException;

	/**
	 * Ends the message now.
	 */
	void cancelMessage(UUID itemId) throws TeamRepositoryException;
}
