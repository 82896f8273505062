package com.ibm.team.repository.service.internal;

/**
 * Makes the metadata provider (object-relational mapping and mediator services) of a component's model in place of
 * the default one.
 */
public interface IComponentMetadataProviderFactoryService {

    /**
     * @param modelURI
     *            the namespace URI of the component's model
     * @return the metadata provider of the model
     */
    IComponentMetadataProvider createProvider(String modelURI);
}
