/*
 * Times a full repository replication. It logs in to the source, registers item types, gathers
 * every simple, versionable and auditable handle, then passes them to the replicator along with
 * the source and destination connection details. The printed line reports two intervals in
 * milliseconds: handle collection including login, and replication.
 */
package com.ibm.team.repository.service.tests.replication;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.common.model.UnmanagedItemHandle;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.migration.internal.util.MigrationHelper;
import com.ibm.team.repository.service.internal.replication.RepositoryReplicator;
import com.ibm.team.repository.service.internal.replication.RepositoryReplicatorExample;

import junit.framework.TestCase;

public class ReplicationTestCase extends TestCase {

	public void testReplication() throws Exception {
		String sourceURI = "http://localhost:9080/jazz/team";
		String sourceUsername = "ADMIN";
		String sourcePassword = "ADMIN";
		
		String destinationURI = "http://127.0.0.1:9080/jazz/team";
		String destinationUsername = "ADMIN";
		String destinationPassword = "ADMIN";
		long start = System.currentTimeMillis();
		// Login, type registration and replication errors are only printed, so execution continues
		// and the timing line is still reached.
		try {
			MigrationHelper.INSTANCE.login(sourceURI, true);
		} catch (TeamRepositoryException e1) {
			e1.printStackTrace();
		}
		// These services come from the session opened by the login above, so login must run first.
		IQueryService queryService = MigrationHelper.INSTANCE.getQueryService();
		IRepositoryRemoteService remoteService = MigrationHelper.INSTANCE.getRemoteService(); 
		try {
			RepositoryReplicatorExample.initItemTypes(remoteService);
		} catch (TeamRepositoryException e1) {
			e1.printStackTrace();
		}
		// Each call queries the source. The arrays are handed to replicate in a different order
		// than they are fetched: auditable, versionable, then simple.
		SimpleItemHandle[] simpleItemHandles = RepositoryReplicatorExample.getAllSimpleItemHandles(queryService);
		UnmanagedItemHandle[] versionableHistory = RepositoryReplicatorExample.getAllVersionableHandles(queryService);
		AuditableHandle[] auditableHistory = RepositoryReplicatorExample.getAllAuditableHandles(queryService);
		long mid = System.currentTimeMillis();
		try {
			new RepositoryReplicator().replicate(auditableHistory, versionableHistory, simpleItemHandles, sourceURI, sourceUsername, sourcePassword, destinationURI, destinationUsername, destinationPassword);
		} catch (TeamRepositoryException e) {
			e.printStackTrace();
		}
		long stop = System.currentTimeMillis();
		System.out.println("Handles=" + (mid - start) + " Replicate=" + (stop - mid));
	}
}
