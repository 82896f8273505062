package com.ibm.team.links.common;

import java.sql.Timestamp;

import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.common.IAuditable;

/**
 * An auditable link of a registered link type from a source reference to a target reference.
 */
public interface ILink extends IAuditable, ILinkHandle {

	/**
	 * @return the id of the link's type
	 */
	String getLinkTypeId();

	/**
	 * @return the link type registered under the link's type id, or null when none is registered
	 */
	ILinkType getLinkType();

	/**
	 * The ends as stored in the link. Links made by AuditableLinkUtils.createLink hold copies of
	 * the caller's references.
	 */
	IReference getSourceRef();

	IReference getTargetRef();

	/**
	 * @return when this state of the link was saved
	 */
	Timestamp getModified();
}
