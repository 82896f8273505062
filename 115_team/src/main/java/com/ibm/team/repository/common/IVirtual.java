package com.ibm.team.repository.common;

/**
 * A resource served by a REST service that is not an item (such as a computed view or a data
 * transfer object): it has a type, a location and an entity tag.
 */
public interface IVirtual {

    /**
     * The URI of the resource, or null when its service computes it (see the service's
     * ICrudService.getLocation).
     */
    String getLocation();

    /**
     * The entity tag of the resource's current state (HTTP ETag), or null.
     */
    String getEtag();

    /**
     * Names the resource's type by class name and model namespace URI.
     */
    IVirtualType getVirtualType();

    /**
     * Adapts the resource; <code>EObject.class</code> gives its model object.
     */
    Object getAdapter(Class adapter);
}
