package com.ibm.team.repository.common.transport.internal.registry;

/**
 * A service that the service that needs it uses when it is there.
 */
public interface IOptionalServiceElementDescriptor extends IPrerequisiteServiceElementDescriptor {
}
