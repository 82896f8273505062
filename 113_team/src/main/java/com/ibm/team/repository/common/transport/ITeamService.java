package com.ibm.team.repository.common.transport;

import java.lang.reflect.Method;

/**
 * A service the transport calls methods of: its service interface, the object implementing it,
 * and the interface's methods by name.
 */
public interface ITeamService {

    /**
     * The interface whose methods getMethod looks up and getImplementation implements.
     */
    Class<?> getServiceClass();

    /** The object implementing the service interface, or null when there is none. */
    Object getImplementation();

    /** The method of the service interface with the name, or null. */
    Method getMethod(String methodName);
}
