package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/**
 * Empty service; a successful call only shows that the service is registered and reachable.
 */
public class TestModelledRestService extends AbstractService implements ITestModelledRestService {

    @Override
    public void postTest() throws TeamRepositoryException {
        // No-Op; just making sure the service location works.
    }

}
