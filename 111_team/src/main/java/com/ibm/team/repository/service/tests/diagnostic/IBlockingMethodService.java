/*
 * Contract for a service whose three methods block until unblock is called, with waitForBlocked
 * letting a caller wait until a given number are blocked.
 */
package com.ibm.team.repository.service.tests.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface IBlockingMethodService {

    public void method1() throws TeamRepositoryException;
    
    public void method2() throws TeamRepositoryException;
    
    public void method3() throws TeamRepositoryException;
    
    public void waitForBlocked(int count) throws TeamRepositoryException;
    
    public void unblock();
}
