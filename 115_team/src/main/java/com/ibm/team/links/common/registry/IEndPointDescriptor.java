package com.ibm.team.links.common.registry;

/**
 * One end (source or target) of a link type.
 */
public interface IEndPointDescriptor {

	/**
	 * @return the end's id, unique within its link type
	 */
	String getId();

	/**
	 * @return the end's display name
	 */
	String getDisplayName();

	/**
	 * @return the link type the end belongs to
	 */
	ILinkType getLinkType();

	/**
	 * @return whether the end is the source end of its link type
	 */
	boolean isSource();
}
