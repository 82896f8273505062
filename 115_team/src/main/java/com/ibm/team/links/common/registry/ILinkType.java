package com.ibm.team.links.common.registry;

/**
 * A registered link type.
 */
public interface ILinkType {

	/**
	 * The key the registry looks types up by. A link's name is used as this id.
	 */
	String getLinkTypeId();

	/**
	 * @return whether links of this type are saved in the current configuration (else in the
	 *         common configuration)
	 */
	boolean isConfigAware();

	/**
	 * The id of the component that declares the link type (only its services may save links of
	 * the type), or null when any component may.
	 */
	String getComponentId();

	/**
	 * The source end, whose isSource() is true.
	 */
	IEndPointDescriptor getSourceEndPointDescriptor();

	/**
	 * The target end, whose isSource() is false.
	 */
	IEndPointDescriptor getTargetEndPointDescriptor();
}
