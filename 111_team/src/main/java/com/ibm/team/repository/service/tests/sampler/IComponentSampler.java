package com.ibm.team.repository.service.tests.sampler;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Creates a sample database for given scale requested.
 *
 */
public interface IComponentSampler
{
    /**
     * Creates scale amount of units in your component sampler.
     * 
     * @param scale
     * @throws TeamRepositoryException
     */
    public abstract void createSampleData( int scale ) throws TeamRepositoryException;

}
