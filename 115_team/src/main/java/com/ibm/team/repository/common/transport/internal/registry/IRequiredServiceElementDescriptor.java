package com.ibm.team.repository.common.transport.internal.registry;

/**
 * A service that must be there before the service that needs it is activated.
 */
public interface IRequiredServiceElementDescriptor extends IPrerequisiteServiceElementDescriptor {
}
