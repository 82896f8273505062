package com.ibm.team.repository.service.tests.sampler;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/**
 * Base class for component sampler services
 *
 */
public abstract class AbstractComponentSampler extends AbstractService implements IComponentSampler, IMicroBenchmarkSampler {

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.tests.sampler.IMicroBenchmarkSampler#readSampleData(int)
     */
    public void readSampleData(int scale) throws TeamRepositoryException {
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.tests.sampler.IMicroBenchmarkSampler#updateSampleData(int)
     */
    public void updateSampleData(int scale) throws TeamRepositoryException { }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.tests.sampler.IMicroBenchmarkSampler#deleteSampleData(int)
     */
    public void deleteSampleData(int scale) throws TeamRepositoryException { }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.tests.sampler.IMicroBenchmarkSampler#querySampleData()
     */
    public void querySampleData() throws TeamRepositoryException {    }
}
