package com.ibm.team.repository.common.transport.internal.registry;

import java.util.LinkedList;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

/**
 * Services depend on each other in a cycle, so none of them can be activated. While the exception
 * travels up the chain of activations, each service on the way adds itself, so the message names
 * the whole cycle.
 */
public class CyclicDependencyException extends TeamServiceRegistryException {

    private static final long serialVersionUID = 1L;

    /**
     * Ordered from the outermost dependent service to the one that first found the cycle, because
     * addService puts each new name at the front.
     */
    private final LinkedList<String> services = new LinkedList<String>();

    public CyclicDependencyException(String serviceName) {
        super(serviceName);
        services.add(serviceName);
    }

    /**
     * Adds the service that depends on the chain so far.
     */
    public void addService(String serviceName) {
        // At the front, since each service that adds itself depends on the ones added before it;
        // "a", then "b" added, reads "b -> a".
        services.addFirst(serviceName);
    }

    @Override
    public String getMessage() {
        StringBuilder sb = new StringBuilder("Cyclic dependency between services: "); //$NON-NLS-1$
        boolean first = true;
        // For services [b, a] the message is "Cyclic dependency between services: b -> a".
        for (String s : services) {
            if (!first) {
                sb.append(" -> "); //$NON-NLS-1$
            }
            sb.append(s);
            first = false;
        }
        return sb.toString();
    }
}
