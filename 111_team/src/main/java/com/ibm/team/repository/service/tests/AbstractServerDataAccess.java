package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.query.crud.util.Trace;
import com.ibm.team.repository.service.internal.rdb.IConnectionPool;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Iterator;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;

/**
 * 
 * These tests are intended to exercise the various components of
 * repository data access that are "behind" or below the service
 * layer. For example data access charter, services, etc.
 * 
 */
public abstract class AbstractServerDataAccess extends AbstractRemoteServiceTestCase {
    
    public AbstractServerDataAccess(String name) {
        super (name);
    }
    /**
	 * Package and factory for repository objects.
	 */
	protected static final RepositoryPackage REPOSITORY_PKG = RepositoryPackage.eINSTANCE;
	protected static final RepositoryFactory REPOSITORY_FACTORY = (RepositoryFactory)RepositoryPackage.eINSTANCE.getEFactoryInstance();
	
    private IConnectionPoolService service;
    private IDbProvider provider;
    private Connection fConnection;
       
    /**
     * @return the connection for this test.
     */
    public Connection connection() {return this.fConnection;}
    
    private void connection(Connection c) { this.fConnection = c; }
    
    protected IDbProvider getProvider() {
        return provider;
    }
    
    /*
     * @see TestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception {
    	// Boolean.getBoolean reads a system property, not a string value; tracing turns on only
    	// when the JVM was started with trace.on set to true.
    	if (Boolean.getBoolean("trace.on") == Boolean.TRUE.booleanValue())
    	{
    		Trace.traceOn();
    	}
    	try {
            service = getService(IConnectionPoolService.class);
            this.provider = service.getProvider();
            // take a connection from the pool for this test
            IConnectionPool pool = service.getConnectionPool();
            // The connection is held for the whole test and handed back in tearDown; every test
            // method in a subclass sees this same connection.
            connection(pool.getConnection()); 
          
           } catch (TeamRepositoryException e) {
	   	    String msg = "Exception during connect to database.";
	   	    // Both the exception message and its cause's message are added when present, so the
	   	    // failure shows the underlying driver error rather than a bare wrapper.
	   	    if (e.getMessage() != null) msg += "\n\t"+ e.getMessage();
	   	    if (e.getCause() != null && e.getCause().getMessage() != null)
	   	    	msg += "\n\t"+ e.getCause().getMessage();
	            // Failing here stops the test in setUp, so tearDown is not run and the field stays
	            // null for that test.
	            fail(msg);
        }
    }
    
    protected void section( String aString) { Trace.showSection(aString); }
    protected  void endMarker() { Trace.showLine(); }
 
    /**
     * Prepares an auditable as a fresh saved state: a new item id only when there is no
     * predecessor, plus a new state id for it and for every contained object that has an ID
     * attribute.
     */
    protected void initNewAuditable(Auditable successor, ContributorHandle creator, AuditableHandle predecessor)
	    throws TeamRepositoryException {
		// if this is a new history, setup the item id
		if(predecessor == null) {
		    successor.setItemId(UUID.generate());
		}
		// set the working copy or snapshot flag
		successor.setWorkingCopy(false);
		// set the state id
		successor.setStateId(UUID.generate());
		// set the state id for all contained models as well
		EObject obj = (EObject)successor;
		// eAllContents walks the whole containment tree below the item, not just direct children,
		// so nested objects all get new ids.
		for (TreeIterator iterator = obj.eAllContents(); ((Iterator) iterator).hasNext(); ) {
		    EObject next = (EObject)((Iterator) iterator).next();
		    EAttribute uuidAttrib = next.eClass().getEIDAttribute();
		    if(uuidAttrib != null) {
				next.eSet(uuidAttrib, UUID.generate());
		    }
		}
		if(predecessor != null) {
		    // A successor records the state id of the state it follows, which links the history
		    // chain.
		    successor.setPredecessor(predecessor.getStateId());
		}
		// always set the owner
		successor.setModifiedBy(creator);
		// set the modified time stamp, based on time service
		successor.setModified(getService(ITimeService.class).getCurrentTimestamp());		
	}

	@Override
	public void tearDown() {
	    Trace.show(">>>closing connection");
	    // Releases the connection taken in setUp; if setUp failed before assigning the service
	    // this line throws.
	    service.getConnectionPool().releaseConnection(connection());
	}
	
	/**
	 * Local wall-clock time, unlike the repository time service used in initNewAuditable.
	 */
	protected Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}
}
