package com.ibm.team.links.common.registry;

import com.ibm.team.links.common.internal.LinkTypeRegistry;

/**
 * The link types declared by the components (extension point
 * {@value com.ibm.team.links.common.internal.LinkTypeRegistry#EXTENSION_POINT}).
 */
public interface ILinkTypeRegistry {

	/**
	 * Created when the interface is first used. Every caller, including
	 * AuditableLinkImpl.getLinkType, shares this one registry.
	 */
	ILinkTypeRegistry INSTANCE = new LinkTypeRegistry();

	/** The link type with the id, or null when none is declared. */
	ILinkType getLinkType(String linkTypeId);

	/** Whether a link type with the id is declared. */
	boolean isRegistered(String linkTypeId);
}
