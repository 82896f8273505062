/*
 * Declares the create, read, update, delete and query steps of a benchmark sampler; all but query
 * take a scale, and AbstractComponentSampler leaves the last four empty.
 */
package com.ibm.team.repository.service.tests.sampler;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IMicroBenchmarkSampler extends IComponentSampler
{
    public void createSampleData( int scale ) throws TeamRepositoryException;

    public void readSampleData( int scale ) throws TeamRepositoryException;

    public void updateSampleData( int scale ) throws TeamRepositoryException;

    public void deleteSampleData( int scale ) throws TeamRepositoryException;

    public void querySampleData() throws TeamRepositoryException;

}
