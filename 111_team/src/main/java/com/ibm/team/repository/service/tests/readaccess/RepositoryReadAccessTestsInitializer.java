/*
 * Seeds a newly created repository with five FakeProject items whose ids are fixed, so read-access
 * tests can refer to each project by the public UUID constants declared here. Each project's
 * context id is set to its own item id, and all five are built from one item type looked up once.
 * The remaining constants, a contributor id and an array of performance-test ids, are only
 * declared here for other code to use.
 */
package com.ibm.team.repository.service.tests.readaccess;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.internal.tests.FakeProject;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.service.AbstractRepositoryComponentInitializer;
import com.ibm.team.repository.service.IRepositoryInitializerContext;

/**
 * This class initializes the RepositoryReadAccessTests
 */
public class RepositoryReadAccessTestsInitializer extends AbstractRepositoryComponentInitializer {

    public static final UUID READ_ACCESS_TEST_PROJECT_PUB_UUID = UUID.valueOf("_RjH1IO7qEd2nrZiZxh56-w");
    public static final UUID READ_ACCESS_TEST_PROJECT1_UUID = UUID.valueOf("_A4ZSsM0IEd2QZMpdHsqrtA");
    public static final UUID READ_ACCESS_TEST_PROJECT2_UUID = UUID.valueOf("_ApFrYM0IEd2QZMpdHsqrtA");
    public static final UUID READ_ACCESS_TEST_PROJECT3_UUID = UUID.valueOf("_RjH1IO7sVg7nrZiZxh56-w");
    public static final UUID READ_ACCESS_TEST_PROJECT4_UUID = UUID.valueOf("_rWHuQKVPEd-Ms6x6H0THqg");

    public static final UUID CONTRIBUTOR_120003_UUID = UUID.valueOf("_1DAaMIVZEd-HO5quvknDew");
    /**
     * Work and data area UUIDs used by the performance tests.
     */
    public static final UUID[] PERF_TEST_UUIDS = {
	UUID.valueOf("_gR9o4PlCEd2Vd-n2GHCgMw"),
	UUID.valueOf("_f3LxYPlCEd2Vd-n2GHCgMw"),
	UUID.valueOf("_fqyUIPlCEd2Vd-n2GHCgMw"),
	UUID.valueOf("_fewqUPlCEd2Vd-n2GHCgMw"),
	UUID.valueOf("_fUO1UPlCEd2Vd-n2GHCgMw"),
	UUID.valueOf("_fIpQYPlCEd2Vd-n2GHCgMw"),
	UUID.valueOf("_e8qp4PlCEd2Vd-n2GHCgMw"),
	UUID.valueOf("_evlQIPlCEd2Vd-n2GHCgMw"),
	UUID.valueOf("_ehzS0PlCEd2Vd-n2GHCgMw"),
	UUID.valueOf("_ePurYPlCEd2Vd-n2GHCgMw")
    };
    
    public void initializeNewRepository(IRepositoryInitializerContext initializerContext) throws TeamRepositoryException {         
    	
    	// The item type is found by the FakeProject EClass name within the tests namespace; this
    	// one type object then serves as the factory for every project created below.
    	IItemType fakeProjectItemType =
    	    IItemType.IRegistry.INSTANCE.getItemType(TestsPackage.eINSTANCE.getFakeProject().getName(), "com.ibm.team.repository.tests");
    	    	    	    	    	
    	FakeProject p = (FakeProject)fakeProjectItemType.createItem();
    	// Setting the context id to the same UUID used as the item id means one constant
    	// identifies both the stored item and its context.
    	p.setContextId(READ_ACCESS_TEST_PROJECT1_UUID);
    	initializerContext.addNewSimpleItem(p, READ_ACCESS_TEST_PROJECT1_UUID);
    	
    	p = (FakeProject)fakeProjectItemType.createItem();
    	p.setContextId(READ_ACCESS_TEST_PROJECT2_UUID);
    	initializerContext.addNewSimpleItem(p, READ_ACCESS_TEST_PROJECT2_UUID);

    	p = (FakeProject)fakeProjectItemType.createItem();
    	p.setContextId(READ_ACCESS_TEST_PROJECT3_UUID);
    	initializerContext.addNewSimpleItem(p, READ_ACCESS_TEST_PROJECT3_UUID);

    	p = (FakeProject)fakeProjectItemType.createItem();
    	p.setContextId(READ_ACCESS_TEST_PROJECT4_UUID);
    	initializerContext.addNewSimpleItem(p, READ_ACCESS_TEST_PROJECT4_UUID);
    	
    	p = (FakeProject)fakeProjectItemType.createItem();
    	p.setContextId(READ_ACCESS_TEST_PROJECT_PUB_UUID);
    	// The public project is created the same way as the other four; only its UUID constant
    	// sets it apart here.
    	initializerContext.addNewSimpleItem(p, READ_ACCESS_TEST_PROJECT_PUB_UUID); 

    }
            	    
}
