package com.ibm.team.repository.service.tests.sampler;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * ISampleDbCreationService builds the sample database for the given scale. This is the main back
 * end service for the sample db creation process.
 * 
 */
public interface ISampleDbCreationService
{
    /**
     * Creates the sample database for the given scale.
     * 
     * @param scale
     * @throws TeamRepositoryException
     */
    public void buildSampleDb( int scale ) throws TeamRepositoryException;
    
    /** 
	 * Only builds one component by of the DB by the selected component id.
     * @param componentID 	Component ID 
     * @param scale  Scale is an int value from 1 to infinity 
     * @throws TeamRepositoryException 
     */
    public void buildSampleDbByComponent(String componentID, int scale) throws TeamRepositoryException;
}
