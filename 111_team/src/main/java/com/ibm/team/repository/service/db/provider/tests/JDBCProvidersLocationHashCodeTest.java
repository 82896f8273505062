/*
 * Checks, for several database vendors, the three strings a provider's location yields from a
 * vendor-specific location: a unique string identifying the database, a masked string with the
 * password hidden, and the full JDBC URL. Each assertion goes through a helper pair. The String
 * overload looks the provider up in DbProviderRegistry.INSTANCE and passes it to the IDbProvider
 * overload, which calls createLocation on the raw string and reads one getter. A fresh location is
 * built for every assertion, so results do not depend on call order. setUp first requires the
 * connection pool service to be available.
 */
package com.ibm.team.repository.service.db.provider.tests;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.schemagen.DbProviderRegistry;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.File;

public class JDBCProvidersLocationHashCodeTest extends AbstractRemoteServiceTestCase {
    
	/**
	 * Fetched in setUp; its non-null assertion there gates every test in the class.
	 */
	private IConnectionPoolService remoteService;
	
    public JDBCProvidersLocationHashCodeTest() {
        super();
    }

    public JDBCProvidersLocationHashCodeTest(String name) {
        super(name);
    }
    
	@Override
    protected void setUp() throws Exception {
	    super.setUp();
	    remoteService = getService(IConnectionPoolService.class);
		assertNotNull("Cannot continue without an Remote service", remoteService); //$NON-NLS-1$
    }
    
	public void testConnectionPoolServiceHashCodeOracle2() throws TeamRepositoryException{
		
		String hashString = null;
		
		//These tests are using port 1521		
		hashString = getUniqueLocationName("oracle", "thin:jazz/{password}@//somehost:1521/XE");
		assertEquals("oracle:jazz@///somehost:1521/XE", hashString);
		
		hashString = getMaskedLocationName("oracle", "thin:jazz/{password}@//somehost:1521/XE");
		// The masked and URL strings both gain the jdbc:oracle: prefix; only the masked one turns
		// {password} into xxxxx.
		assertEquals("jdbc:oracle:thin:jazz/xxxxx@//somehost:1521/XE", hashString);
		
		hashString = getURLLocationName("oracle", "thin:jazz/{password}@//somehost:1521/XE");
		assertEquals("jdbc:oracle:thin:jazz/{password}@//somehost:1521/XE", hashString);
	
		//These tests are using port 1521	& localhost
		hashString = getUniqueLocationName("oracle", "thin:jazz/{password}@localhost:1521/XE");
		assertEquals("oracle:jazz@/localhost:1521/XE", hashString);
		
		hashString = getMaskedLocationName("oracle", "thin:jazz/{password}@localhost:1521/XE");
		assertEquals("jdbc:oracle:thin:jazz/xxxxx@localhost:1521/XE", hashString);
		
		hashString = getURLLocationName("oracle", "thin:jazz/{password}@localhost:1521/XE");
		assertEquals("jdbc:oracle:thin:jazz/{password}@localhost:1521/XE", hashString);
		
		//service name ...
		hashString = getUniqueLocationName("oracle", "thin:jazz/{password}@/XE");
		assertEquals("oracle:jazz@///XE", hashString);
		
		hashString = getMaskedLocationName("oracle", "thin:jazz/{password}@/XE");
		// The masked string gains a slash here (@/XE becomes @//XE), while the URL string keeps
		// the input as given.
		assertEquals("jdbc:oracle:thin:jazz/xxxxx@//XE", hashString);
		
		hashString = getURLLocationName("oracle", "thin:jazz/{password}@/XE");
		assertEquals("jdbc:oracle:thin:jazz/{password}@/XE", hashString);
		
		//service name with extra slashes and no host
		hashString = getUniqueLocationName("oracle", "thin:jazz/{password}@///XE");
		assertEquals("oracle:jazz@/////XE", hashString);
		
		hashString = getMaskedLocationName("oracle", "thin:jazz/{password}@///XE");
		assertEquals("jdbc:oracle:thin:jazz/xxxxx@////XE", hashString);
		
		hashString = getURLLocationName("oracle", "thin:jazz/{password}@///XE");
		assertEquals("jdbc:oracle:thin:jazz/{password}@///XE", hashString);
		
	}
    
    public void testConnectionPoolServiceHashCodeDB2i() throws TeamRepositoryException{
		IDbProvider provider = createProvider("db2i");	
		// The schema name comes from the provider, not from the URL, so the expected strings are
		// built with NLS.bind, which puts it where {0} stands.
		String schemaName = provider.getSingleSchemaName();
		
		String jdbcUrl = "//hostname;hold statements=true;user=jazzDBuser;password={password};";
		String hashString = getUniqueLocationName("db2i", jdbcUrl);
		String expectedString = NLS.bind("db2i:/hostname:{0};", schemaName);
        assertEquals(expectedString, hashString);
	    
	    hashString = getMaskedLocationName("db2i", jdbcUrl);
	    // The masked string inserts ":schema" after the host and before the ";" options, while the
	    // URL string below leaves the input untouched.
	    expectedString = NLS.bind("jdbc:as400://hostname:{0};hold statements=true;user=jazzDBuser;password=xxxxx;", schemaName);
	    assertEquals(expectedString, hashString);
	   
	    hashString = getURLLocationName("db2i", jdbcUrl);
	    assertEquals("jdbc:as400://hostname;hold statements=true;user=jazzDBuser;password={password};", hashString);
	}
	
	public void testConnectionPoolServiceHashCodeSQLServer2() throws TeamRepositoryException{
		
		// The password here is the literal jazz, not {password}. The masked string still replaces
		// it with xxxxx and also lower-cases databaseName.
		String jdbcUrl = "//localhost:1433;databaseName=jazz_repo;user=jazz;password=jazz;";
		String hashString = getUniqueLocationName("sqlserver", jdbcUrl);
        // The unique string keeps only host, port and database name: localhost:1433 and jazz_repo
        // become sqlserver:/localhost:1433/jazz_repo.
        assertEquals("sqlserver:/localhost:1433/jazz_repo", hashString);
			
        hashString = getMaskedLocationName("sqlserver", jdbcUrl);
        assertEquals("jdbc:sqlserver://localhost:1433;databasename=jazz_repo;user=jazz;password=xxxxx;", hashString);
        
        hashString = getURLLocationName("sqlserver", jdbcUrl);
        assertEquals("jdbc:sqlserver://localhost:1433;databaseName=jazz_repo;user=jazz;password=jazz;", hashString);
	}
	
    public void testConnectionPoolServiceHashCodeDerby() throws TeamRepositoryException{
	    // Builds the absolute form of testDB against the working directory, the value the unique
	    // and masked strings are expected to resolve the relative testDB to.
	    String workspacePath = new File("").getAbsolutePath();
	    File fAbsolutePath = new File(workspacePath, "testDB");
	    String absolutePath = fAbsolutePath.getAbsolutePath();
		
	    String hashString = getUniqueLocationName("DERBY", absolutePath);
	    assertEquals("derby:/"+absolutePath+";", hashString);
	    
	    hashString = getUniqueLocationName("DERBY", "testDB");
	    // The relative and the absolute input must give the same unique string.
	    assertEquals("derby:/"+absolutePath+";", hashString);
	    
	    hashString = getMaskedLocationName("DERBY", absolutePath);
	    assertEquals("jdbc:derby:"+absolutePath+";create=true", hashString);
	    
        File testDbFile = new File("testDB");
        String testDbFileAbsolutePath = testDbFile.getAbsolutePath();
        hashString = getMaskedLocationName("DERBY", "testDB");        
        assertEquals("jdbc:derby:"+testDbFileAbsolutePath+";create=true", hashString);
	    
	    hashString = getURLLocationName("DERBY",  testDbFileAbsolutePath);
	    assertEquals("jdbc:derby:"+testDbFileAbsolutePath+";create=true", hashString);
	    
	    // Unlike the masked string, the URL string keeps the relative path as given, adding only
	    // the jdbc:derby: prefix and ;create=true.
	    hashString = getURLLocationName("DERBY",  "testDB");
	    assertEquals("jdbc:derby:testDB;create=true", hashString);
	}
	
	public void testConnectionPoolServiceHashCodeDB2() throws TeamRepositoryException{
 
	    // The unique string drops the user and password options after the colon and keeps host,
	    // port and database.
	    String hashString = getUniqueLocationName("DB2", "//localhost:50000/JAZZ:user=db2admin;password={password};");
	    assertEquals("db2:/localhost:50000/JAZZ", hashString);
        
	    hashString = getMaskedLocationName("DB2", "//localhost:50000/JAZZ:user=db2admin;password={password};");
	    assertEquals("jdbc:db2://localhost:50000/JAZZ:user=db2admin;password=xxxxx;", hashString);
	    
	    hashString = getURLLocationName("DB2", "//localhost:50000/JAZZ:user=db2admin;password={password};");
	    assertEquals("jdbc:db2://localhost:50000/JAZZ:user=db2admin;password={password};", hashString);
	}
	
	public void testConnectionPoolServiceHashCodeOracle() throws TeamRepositoryException{
	    
	    String hashString = getUniqueLocationName("oracle", "thin:jazzDBuser/{password}@localhost:1521/ORCL");
		assertEquals("oracle:jazzDBuser@/localhost:1521/ORCL", hashString);
		
		hashString = getMaskedLocationName("oracle", "thin:jazzDBuser/{password}@localhost:1521/ORCL");
	    assertEquals("jdbc:oracle:thin:jazzDBuser/xxxxx@localhost:1521/ORCL", hashString);
	    
	    hashString = getURLLocationName("oracle", "thin:jazzDBuser/{password}@localhost:1521/ORCL");
	    assertEquals("jdbc:oracle:thin:jazzDBuser/{password}@localhost:1521/ORCL", hashString);
	}
	
	public void testConnectionPoolServiceHashCodeSQLServer() throws TeamRepositoryException{
	    
	    // This unique check uses lower-case databasename while the next two use databaseName. The
	    // masked string comes out lower-case either way and gains a trailing semicolon that the
	    // URL string does not.
	    String hashString = getUniqueLocationName("sqlserver", "//localhost:4444;databasename=jazz;user=jazzDBuser;password={password}");
		assertEquals("sqlserver:/localhost:4444/jazz", hashString);
			
		hashString = getMaskedLocationName("sqlserver", "//localhost:4444;databaseName=jazz;user=jazzDBuser;password={password}");		
		assertEquals("jdbc:sqlserver://localhost:4444;databasename=jazz;user=jazzDBuser;password=xxxxx;", hashString);
		
		hashString = getURLLocationName("sqlserver", "//localhost:4444;databaseName=jazz;user=jazzDBuser;password={password}");
		assertEquals("jdbc:sqlserver://localhost:4444;databaseName=jazz;user=jazzDBuser;password={password}", hashString);
	}
	
	
	private String getUniqueLocationName(String provider, String jdbcLocation) throws TeamRepositoryException{
		return getUniqueLocationName(createProvider(provider),  jdbcLocation);
	}
	
	private String getUniqueLocationName(IDbProvider dbProvider, String jdbcLocation) throws TeamRepositoryException{
	    return dbProvider.createLocation(jdbcLocation).getUniqueLocationString();
	}
	
	private String getMaskedLocationName(String provider, String jdbcLocation) throws TeamRepositoryException{
		return getMaskedLocationName(createProvider(provider), jdbcLocation);
	}
	
	private String getMaskedLocationName(IDbProvider dbProvider, String jdbcLocation) throws TeamRepositoryException{
	    return dbProvider.createLocation(jdbcLocation).getMaskedLocationString();
	}
	
	private String getURLLocationName(String provider, String jdbcLocation) throws TeamRepositoryException{
		return getURLLocationName(createProvider(provider), jdbcLocation);
	}
	
	private String getURLLocationName(IDbProvider dbProvider, String jdbcLocation) throws TeamRepositoryException{
	    return dbProvider.createLocation(jdbcLocation).getJDBCString();
	}

    /**
     * Providers are looked up by vendor key, and these tests pass both upper-case keys (DB2,
     * DERBY) and lower-case ones.
     */
    private IDbProvider createProvider(String dbVendor) throws InternalRepositoryException {
        return DbProviderRegistry.INSTANCE.getProvider(dbVendor);
    }

}
