/*
 * A mutable bean with the level, text, sub-type and active dates of a server message. The
 * no-argument constructor and setters let it be filled from a request body, and ServerMessage
 * extends it with id, URI and contributor.
 */
package com.ibm.team.repository.service.servermsg.dto;

import com.ibm.team.repository.service.servermsg.ServerMessageLevel;

import java.util.Date;

/**
 * The content of a server message to create or update (the body of POST and PUT requests).
 */
public class CreateServerMessage {

	private ServerMessageLevel level;
	private String description;
	private String subType;
	/**
	 * The date setters and constructor keep the caller's Date objects without copying them, so
	 * later changes to those objects show through.
	 */
	private Date startDate;
	private Date endDate;

	public CreateServerMessage() {
	}

	public CreateServerMessage(ServerMessageLevel level, String description, String subType, Date startDate, Date endDate) {
		this.level = level;
		this.description = description;
		this.subType = subType;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public ServerMessageLevel getLevel() {
		return level;
	}

	public void setLevel(ServerMessageLevel level) {
		this.level = level;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
