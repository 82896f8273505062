/*
 * Plugs TestUserRegistry into the registry-provider framework. Each createRegistry call returns a
 * new registry with no users.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.userregistry.provider.AbstractUserRegistryProvider;
import com.ibm.team.repository.service.userregistry.provider.IUserRegistry;

public class TestUserRegistryProvider extends AbstractUserRegistryProvider {

    protected IUserRegistry createRegistry()  throws TeamRepositoryException
    {
        return new TestUserRegistry();
    }
}
