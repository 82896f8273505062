package com.ibm.team.repository.common.internal.util;

/**
 * A <code>service</code> element of a component: a service interface the component offers and
 * its version.
 */
public interface IServiceElementDescriptor {

    /**
     * @return the service's URI, the name of its interface (attribute <code>uri</code>)
     */
    String getUriAttribute();

    /**
     * @return the service's version (attribute <code>version</code>; empty when not set)
     */
    String getVersionAttribute();
}
