/*
 * Runs the database creation service's schema-and-index rebuild against a database restored from a
 * zipped archive chosen per test, then waits for the rebuild to finish.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.rdb.IDatabaseCreationService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.runtime.Path;

public class DatabaseCreationServiceTest extends AbstractRawDatabaseTest{
	
	@Override
	protected File getZipedDb() throws IOException {
		String name = getName();
		// Only the M2 rebuild test swaps in its own archive; every other test name falls back to
		// the base class's archive.
		if ("testRebuildM2Db".equals(name)) {
			return RepositoryTestsActivator.getFile(new Path("artifacts/m2-db.zip")); 
		} else {
			return super.getZipedDb();
		}
	}
	
	public void testRebuildM2Db() throws TeamRepositoryException, InterruptedException {
		IDatabaseCreationService service = getService(IDatabaseCreationService.class);
		CountDownLatch latch = service.rebuildAllSchemasWithIndices();
		// The rebuild runs asynchronously, so the test blocks on the returned latch until it is
		// counted down and does not end while schemas are still being rebuilt.
		latch.await();

	}
	

}
