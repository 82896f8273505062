/*
 * JUnit suite that runs RepositoryGenericTestPartial, with suite() as the entry point for runners.
 */
package com.ibm.team.repository.service.tests.generic;

import junit.framework.Test;
import junit.framework.TestSuite;

public class GenericTestSuite2 extends TestSuite
{
    
    public GenericTestSuite2()
    {
	addTestSuite(RepositoryGenericTestPartial.class);
    }
    
    public static Test suite()
    {
	return new GenericTestSuite2();
    }
    
}
