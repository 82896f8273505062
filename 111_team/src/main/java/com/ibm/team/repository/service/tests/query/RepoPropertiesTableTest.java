/*
 * Exercises the repository properties table, a string key/value store read and written through
 * RepoProperties on a database connection, and the repository lock id read from the database. The
 * basicTest methods need fConnection to be set, so the public tests run them inside an exclusive
 * transaction whose connection is stored in that field first. Each repoProps() call builds a new
 * RepoProperties over the current connection, with a rewriter for the persistent mapping schema,
 * so every assertion goes through a fresh instance on the same connection. The data tests count
 * the rows already present, assert sizes relative to that count, and remove every property they
 * add.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.db.util.RepoLockIdUtil;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.IRepoLockService;
import com.ibm.team.repository.service.internal.rdb.RepoProperties;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.sql.Connection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class RepoPropertiesTableTest extends AbstractRepositoryServiceTest 


{


	protected IPersistentMappingService fMapping;
	/**
	 * Set from the system property querytests.showdata in the constructor; Boolean.getBoolean
	 * gives true only when that property equals "true", ignoring case. Because the field is
	 * static, each new test instance overwrites it for all instances.
	 */
	protected static boolean fShowDataFlag = false;
	/**
	 * Null until a runExclusive callback stores its transaction connection here; repoProps() and
	 * the basicTest methods use whichever connection was stored last.
	 */
	protected Connection fConnection;

    public RepoPropertiesTableTest(String test_name) {
        super(test_name);
        fShowDataFlag = Boolean.getBoolean("querytests.showdata");  //$NON-NLS-1$
    }
	

	  protected boolean isShowingData() {
	    return fShowDataFlag;
	  }
	
	  protected Connection connection() {
	    return fConnection;
	  }

	  
	  // test helpers

	  protected IDbProvider dbProvider() throws TeamRepositoryException {
	    // basicTestEmpty uses this provider to check that the PROPERTIES table exists.
	    return getService(IComponentMetadataProviderManagerService.class).getMediatorDependencies().getDbProvider();
	  }
	  
	  
	  protected RepositoryQueryRewriter rewriter() {
	    // The rewriter covers only the persistent mapping schema, which must contain the
	    // PROPERTIES table.
	    return new RepositoryQueryRewriter(new Schema[] { repoPropSchema() });
	  }

	  protected Schema repoPropSchema() {
		  return getService(IPersistentMappingService.class).getSchema();
		  }
	  
	  protected IPersistentMappingService mapping() {
		  return getService(IPersistentMappingService.class);
	  }

	  protected RepoProperties repoProps() {
	    // A new instance on every call, bound to the connection currently held in fConnection.
	    return new RepoProperties(rewriter(), connection());
	  }


	  // "constants" for the unit tests, made unique per run with a random UUID
	  static String PROP1 = "date_" + UUID.generate().getUuidValue();
	  /**
	   * The current time formatted as a GMT string, stored as plain text like every other value.
	   */
	  static String VALUE1 = new Date(System.currentTimeMillis()).toGMTString();
	  
	  static String PROP2 = "uuid_" + UUID.generate().getUuidValue();
	  static String VALUE2 = UUID.generate().getUuidValue();
	  
	  static String PROP3 = "name_" + UUID.generate().getUuidValue();
	  static String PROP4 = "key_" + UUID.generate().getUuidValue();
	  static String VALUE4 = "magic key";
	  static String VALUE3 = "Happy Programmer";
	  static String NEW_VALUE3 = "Mackie Messer";

	  static String PROP5 = "foo_" + UUID.generate().getUuidValue();  
	  
	  
	  
	  /**
	   * Assumes only that the table exists and that the unique PROP1 name and the VALUE3 text are
	   * not already stored; rows written by others are allowed.
	   */
	  public void basicTestEmpty() throws TeamRepositoryException {
	    
    assertTrue(dbProvider().doesTableExist(repoPropSchema().getTable("PROPERTIES"), connection()));
    assertTrue(repoProps().size() >= 0);
    assertFalse(repoProps().containsKey(PROP1));
    assertFalse(repoProps().containsValue(VALUE3));

    try {
      // A null key is expected to raise TeamRepositoryException, which is caught here.
      repoProps().containsKey(null);
    } catch (TeamRepositoryException e) {
      // this is the expected exception
    	e.getMessage().equals("null is not allowed as as repo property name");
    }
	    
    // The empty and non-empty cases must agree across size, key names and map.
    if (repoProps().size() == 0) {
   	    assertTrue(repoProps().getKeyNames().isEmpty());
  	    assertTrue(repoProps().toMap().isEmpty());
    } else {
   	    assertFalse(repoProps().getKeyNames().isEmpty());
  	    assertFalse(repoProps().toMap().isEmpty());    	
    }
	  }

	  
	  public void basicTestAddingChangingAndRemoving() throws TeamRepositoryException {
    // n is the number of properties already present, and every size check is relative to it; with
    // 5 existing rows, for example, the three puts must give sizes 6, 7 and 8.
    int n = repoProps().size();
    
	    repoProps().put(PROP1, VALUE1);
	    assertTrue(repoProps().size()==1+n);
	    
	    repoProps().put(PROP2, VALUE2);
	    assertTrue(repoProps().size()==2+n);
	    
	    repoProps().put(PROP3, VALUE3);
	    assertTrue(repoProps().size()==3+n);
	    
	    // A key stored with a null value still counts as present: containsKey is true, get returns
	    // null and containsValue(null) is true.
	    repoProps().put(PROP4, null);
	    assertFalse(repoProps().isEmpty());
	    
	    assertTrue(repoProps().containsKey(PROP1));
	    assertTrue(repoProps().containsKey(PROP2));
	    assertTrue(repoProps().containsKey(PROP3));
	    assertTrue(repoProps().containsKey(PROP4));
	    assertFalse(repoProps().containsKey(PROP5));	    
	    
	    assertTrue(repoProps().get(PROP1).equals(VALUE1));
	    assertTrue(repoProps().get(PROP2).equals(VALUE2));
	    assertTrue(repoProps().get(PROP3).equals(VALUE3));
	    assertTrue(repoProps().get(PROP4)==null);	    
	    
	    assertTrue(repoProps().containsValue(VALUE1));
	    assertTrue(repoProps().containsValue(VALUE2));
	    assertTrue(repoProps().containsValue(VALUE3));
	    assertTrue(repoProps().containsValue(null));

	    repoProps().put(PROP3, NEW_VALUE3);
	    assertTrue(repoProps().get(PROP3).equals(NEW_VALUE3));

	    repoProps().put(PROP4,VALUE4);
	    assertTrue(repoProps().get(PROP4).equals(VALUE4));
	    // This holds only if no other row in the table has a null value, since PROP3 and PROP4 now
	    // both have non-null values.
	    assertFalse(repoProps().containsValue(null));
	    
	    // Setting a value to null keeps the key in the table, unlike remove below.
	    repoProps().put(PROP3, null);
	    assertTrue(repoProps().get(PROP3)==null);

	    // PROP4 was the fourth added key, so removing it brings the size back to n+3.
	    repoProps().remove(PROP4);
	    assertTrue(repoProps().size()==3+n);
	    assertFalse(repoProps().containsKey(PROP4));
	    
	    try {
	      // Reading a removed key must throw TeamRepositoryException, and assertFalse(true) fails
	      // the test if get returns instead; this is what separates a missing key from one holding
	      // null.
	      repoProps().get(PROP4);
	      assertFalse(true);
	    } catch (TeamRepositoryException e) {
	      assertTrue(true);
	    }
	    
    repoProps().remove(PROP3);
	    assertTrue(repoProps().size()==2+n);
	    
	    repoProps().remove(PROP2);
	    assertTrue(repoProps().size()==1+n);
	    
	    // With all four keys removed, the table is back to its starting size.
	    repoProps().remove(PROP1);
	    assertTrue(repoProps().size()==0+n);
	  }

	  

	  public void basicTestReadAll() throws TeamRepositoryException {
    int n = repoProps().size();
    
    repoProps().put(PROP1, VALUE1);
    repoProps().put(PROP2, VALUE2);
    repoProps().put(PROP3, VALUE3);
    repoProps().put(PROP4, null);

    // The key names include PROP4 even though its value is null, hence 4+n.
    Set<String> names = repoProps().getKeyNames();
    assertTrue(names.size() == 4+n);
    for (String each : names) {
      assertTrue(repoProps().containsKey(each));
      try {
        String aValue = repoProps().get(each);
        assertTrue(aValue != null || aValue == null);
      } catch (TeamRepositoryException e) {
        assertFalse(true);
      }
    }
      
	        Map<String, String> aMap = repoProps().toMap();
	        assertTrue(aMap.size() == 4+n);
	        
    for (Map.Entry<String, String> each : aMap.entrySet()) {
	        	try {
	        		String aValue = repoProps().get(each.getKey());
	        		// Compares each map entry with a direct get, treating null on both sides as
	        		// equal.
	        		assertTrue(aValue == null ? each.getValue()==null : aValue.equals(each.getValue()));

	        	} catch (TeamRepositoryException e) {
	        		assertFalse(true);
	        	}
    }
    
    // This cleanup keeps the table at its starting size for later tests.
    repoProps().remove(PROP1); 
    repoProps().remove(PROP2);
    repoProps().remove(PROP3);
    repoProps().remove(PROP4);
    
    assertTrue(repoProps().size() == n);
  }

	  
	  
	  protected IInternalTransactionService getTransactionService() {
    return (IInternalTransactionService) getService(IInternalTransactionService.class);
	  }
	  
	  public void testAddingChangingAndRemovingInTx() throws TeamRepositoryException {
	    // runExclusive hands its transaction connection to the callback; storing it in fConnection
	    // before calling the basic test makes every repoProps() inside it use that connection.
	    getTransactionService().runExclusive(new ConnectionRunnable () {

	      @Override
	      protected void run(Connection txConnection) throws TeamRepositoryException {
	        fConnection = txConnection;
	        basicTestAddingChangingAndRemoving();
	      } 	      
	    });
	  }

	  
	  public void testReadAll() throws TeamRepositoryException {
	    getTransactionService().runExclusive(new ConnectionRunnable () {

	      @Override
	      protected void run(Connection txConnection) throws TeamRepositoryException {
	        fConnection = txConnection;
	        basicTestReadAll();
	      }       
	    });
	  }

	  
	  public void testEmpty() throws TeamRepositoryException {
	    getTransactionService().runExclusive(new ConnectionRunnable () {

	      @Override
	      protected void run(Connection txConnection) throws TeamRepositoryException {
	        fConnection = txConnection;
	        basicTestEmpty();
	      }	      
	    });
	  }

	  public void testUtilRetrival() throws TeamRepositoryException {
		  RepoLockIdUtil util = new RepoLockIdUtil(mapping());
		  // Reads the lock id stored in the database through the internal transaction service.
		  String dbLock = util.getLockIdFromDb(getTransactionService());
		  String serverLock = getService(IRepoLockService.class).getRepoLockId();
		  // With no lock id in the database, the lock service is expected to report the literal
		  // "[none]"; otherwise the two ids must be equal.
		  if (dbLock == null) {
			  assertTrue(serverLock.equals("[none]"));
			  
		  }
		  else
			  assertTrue(dbLock.equals(serverLock));
	  }

	  public void testReset() throws TeamRepositoryException {
		  RepoLockIdUtil util = new RepoLockIdUtil(mapping());
		  // After reset the database holds no lock id, so the read below must return null.
		  util.reset(getTransactionService());
		  String dbLock = util.getLockIdFromDb(getTransactionService());
		  assertTrue(dbLock == null);
	  }

}
