package com.ibm.rdm.fronting.server.services.types;

/**
 * service to return the project type system
 * 
 */
public interface IProjectTypeSystemProvider {

    /**
     * get the project type system for a given container
     * 
     * @param containerUrl
     * @return
     */
    public IProjectTypeSystem getProjectTypesystem(String containerUrl);
    
}
