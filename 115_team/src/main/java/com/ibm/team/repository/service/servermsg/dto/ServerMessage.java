package com.ibm.team.repository.service.servermsg.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.servermsg.ServerMessageLevel;

import java.net.URI;
import java.util.Date;

/**
 * A server message: its content, who wrote it, its id and URI.
 */
public class ServerMessage extends CreateServerMessage {

	/**
	 * Because this extends CreateServerMessage, an instance can be passed wherever the create form
	 * is expected; the three fields below are not part of that type.
	 */
	private UUID itemId;
	private URI uri;
	private String contributorUserId;

	public ServerMessage() {
	}

	public ServerMessage(UUID itemId, URI uri, String contributorUserId, ServerMessageLevel level, String description,
			String subType, Date startDate, Date endDate) {
		// The content fields are kept by the superclass.
		super(level, description, subType, startDate, endDate);
		this.itemId = itemId;
		this.uri = uri;
		this.contributorUserId = contributorUserId;
	}

	public UUID getItemId() {
		return itemId;
	}

	public void setItemId(UUID itemId) {
		this.itemId = itemId;
	}

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	/**
	 * @return the user id of the contributor who created or last changed the message
	 */
	public String getContributorUserId() {
		return contributorUserId;
	}

	public void setContributorUserId(String contributorUserId) {
		this.contributorUserId = contributorUserId;
	}
}
