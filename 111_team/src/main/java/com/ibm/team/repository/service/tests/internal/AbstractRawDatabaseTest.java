package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.tests.utils.ZipUtils;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.rdb.IDatabaseCreationService;
import com.ibm.team.repository.service.tests.utils.DbLocationUtil;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.concurrent.CountDownLatch;

import junit.framework.TestCase;

/**
 * This class does the setup/teardown of setting up a raw database for each test. This is used for testing at
 * the lowest level i.e. raw database, where to do so we do not want to initialize the Jazz server.
 * 
 */
public class AbstractRawDatabaseTest extends TestCase {
	/**
	 * Scratch directory for this test's Derby database, and the vendor/location overrides in force
	 * before it, restored by cleanupDb.
	 */
	protected File tempRepoDB;
	protected String oldVendor;
	protected String oldLocation;
	/**
	 * Zip of the first freshly built schema, shared by every later test in the JVM, so schemas are
	 * created only once per run.
	 */
	private static File cachedBuiltDb;
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The service registry must be running before createDb, because building a schema looks up
		// IDatabaseCreationService through it.
		TeamServiceRegistry.INSTANCE.start(new String[0]);
		createDb();
	}
	
	/**
	 * Returns null until one test has built and zipped a database; subclasses may override to
	 * supply their own zip.
	 */
	protected File getZipedDb() throws IOException {
		return cachedBuiltDb;
	}
	
	protected void createDb() throws IOException, TeamRepositoryException, InterruptedException {
		// get a temp directory to cache our built db into
        tempRepoDB = File.createTempFile("jazzTestRepo", "temp");
        tempRepoDB.delete();

        oldVendor = DbLocationUtil.getOverridenVendor();
        oldLocation = DbLocationUtil.getOverridenLocation();

        // With a cached zip, the schema is restored by extracting it. Otherwise it is built once
        // and zipped for the tests that follow.
        File zippedDb = getZipedDb();
        if (zippedDb != null) {
        	if (!tempRepoDB.mkdir()) {
        		fail("Failed to create directory for unzipping db into");
        	}
        	ZipUtils.extractZip(zippedDb, tempRepoDB);
        	// The DB location must be pointed at the scratch directory before schemas are created,
        	// or they would go to the old location.
        	DbLocationUtil.updateDb("DERBY", tempRepoDB.getAbsolutePath());
        } else {
        	DbLocationUtil.updateDb("DERBY", tempRepoDB.getAbsolutePath());
        	IDatabaseCreationService dbService = getService(IDatabaseCreationService.class);
        	CountDownLatch latch = dbService.createAllSchemas();
        	// createAllSchemas runs in the background; zipping before the latch is released would
        	// capture a partial database.
        	latch.await();
        	cachedBuiltDb = ZipUtils.zipDirectory(tempRepoDB);
        	cachedBuiltDb.deleteOnExit();
        }

		// Note: This is a cheat for the sake of simplicity
		// It allow service layer code that don't really care about who they are running as
		// to run without fuss
		TeamServiceContext.getCurrent().setContributorUUID(Contributor.ADMIN_UUID)
			.setContributorRecordUUID(ContributorRecord.ADMIN_UUID)
			.setContributorIdentities(new UUID[]{Contributor.ADMIN_UUID});
	}
	
	/**
	 * Restores the prior vendor and location before removing the directory, so no later test is
	 * pointed at a deleted path.
	 */
	public void cleanupDb() throws TeamRepositoryException {
        DbLocationUtil.updateDb(oldVendor, oldLocation);
        deleteDir(tempRepoDB);
    }
	
	/**
	 * Returns null, after printing the trace, if the registry lookup fails; callers then fail with
	 * a NullPointerException on first use.
	 */
	public <T> T getService(Class<T> serviceClass) {
		try {
			return (T) OsgiServicesManager.INSTANCE.getServiceByClass(serviceClass);
		} catch (TeamServiceRegistryException e) {
			e.printStackTrace();
			return null;
		}		
	}
	
	@Override
	protected void tearDown() throws Exception {
		cleanupDb();
		super.tearDown();
	}
	
	/**
	 * Fails the test on the first file or directory that can't be deleted, leaving the rest in
	 * place.
	 */
	protected void deleteDir(File dir) {
		for(File file : dir.listFiles()) {
			if (file.isDirectory()) {
				deleteDir(file);
			} else {
				if(!file.delete())
					fail(MessageFormat.format("Failed to delete file \"{0}\"", file.getAbsoluteFile()));
			}
		}
			
		if(!dir.delete())
			fail(MessageFormat.format("Failed to delete directory \"{0}\"", dir.getAbsoluteFile()));
	}
	
	protected String dbVendor() {
		return "DERBY";
	}
	
	protected String getDBPath() {
		return tempRepoDB.getAbsolutePath();   	
	}	
	
	/**
	 * Get the size of the file. If this File object is a directory then
	 * recursively get the size of all files in that directory
	 * 
	 * @param aFile
	 * @return size of the file in bytes
	 */
	protected long dirOrFileSize(File aFile) {
		if (aFile.isDirectory())
			return (dirSize(aFile.listFiles()));
			
		return (aFile.length());
	}

	/**
	 * Sums file lengths recursively; directory entries add nothing themselves.
	 */
	protected long dirSize(File[] anArray) {
		long n = 0;
		for (int i = 0; i < anArray.length; i++) {
			if (anArray[i].isDirectory())
				n += dirSize(anArray[i].listFiles());
			else
				n += anArray[i].length();
		}
		return n;
	}
	
	protected boolean deleteDirOrFile(File aFile) {
		if (aFile.isDirectory())
			return (delDir(aFile));
		
		return (aFile.delete());
	}
	
	/**
	 * Because of &&, once one delete fails the remaining siblings and this directory are no longer
	 * tried, and false is returned.
	 */
	protected boolean delDir(File aDir) {
		boolean aFlag = true;
		
		File[] anArray = aDir.listFiles();
		for (int i = 0; i < anArray.length; i++) {
			if (anArray[i].isDirectory())
				aFlag = aFlag && delDir(anArray[i]);
			else
				aFlag = aFlag && anArray[i].delete();
		}
		
		aFlag = aFlag && aDir.delete();
		
		return (aFlag);
	}
}
