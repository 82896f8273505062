/*
 * Checks SyslockRecord, a per-URL lock with read and write modes held by sessions. Write is
 * exclusive and reads are shared. The holder may re-enter in its own mode, with each acquisition
 * counted. The record round-trips through its RDF/XML form.
 */
package com.ibm.rdm.fronting.server.doors.syslock.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.doors.syslock.internal.SyslockRecord.LockType;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class SyslockRecordTest {

	private static final String URL = "http://h/rm/doorssyslock/db";

	@Test
	void aHeldWriteLockRefusesOtherSessions() throws Exception {
		SyslockRecord lock = new SyslockRecord(URL);
		assertTrue(lock.acquireLock("s1", LockType.WRITE));

		assertFalse(lock.acquireLock("s2", LockType.WRITE));
		assertFalse(lock.acquireLock("s2", LockType.READ));
	}

	@Test
	void theHolderReentersInItsModeOnly() throws Exception {
		SyslockRecord lock = new SyslockRecord(URL);
		lock.acquireLock("s1", LockType.WRITE);

		assertTrue(lock.acquireLock("s1", LockType.WRITE));
		// Re-entry is per mode: the write holder cannot also take a read lock.
		assertFalse(lock.acquireLock("s1", LockType.READ));
		// two acquisitions need two releases
		assertTrue(lock.releaseLock("s1", LockType.WRITE));
		// After one of the two releases, s1 still holds the write lock, so s2 is refused.
		assertFalse(lock.acquireLock("s2", LockType.READ));
		assertTrue(lock.releaseLock("s1", LockType.WRITE));
		assertTrue(lock.acquireLock("s2", LockType.READ));
	}

	@Test
	void readLocksAreSharedAndRefuseAWriter() throws Exception {
		SyslockRecord lock = new SyslockRecord(URL);
		lock.acquireLock("s1", LockType.READ);

		assertTrue(lock.acquireLock("s2", LockType.READ));
		assertFalse(lock.acquireLock("s3", LockType.WRITE));
	}

	@Test
	void theStoredRecordKeepsTheLocks() throws Exception {
		SyslockRecord lock = new SyslockRecord(URL);
		lock.acquireLock("s1", LockType.WRITE);

		// Reading the written RDF/XML into a new record keeps s1's write lock in force.
		SyslockRecord read = new SyslockRecord(new ByteArrayInputStream(lock.getRdfXml().getBytes("UTF-8")));

		assertFalse(read.acquireLock("s2", LockType.READ));
		assertTrue(read.getAllSessions().contains("s1"));
	}

	@Test
	void aLockNamedWithAnAmpersandIsStoredAndReadBack() throws Exception {
		SyslockRecord lock = new SyslockRecord(URL + "/a&b");
		lock.acquireLock("s1", LockType.WRITE);

		SyslockRecord read = new SyslockRecord(new ByteArrayInputStream(lock.getRdfXml().getBytes("UTF-8")));

		// The URL with an ampersand comes back unchanged after the RDF/XML round trip.
		assertEquals(URL + "/a&b", read.getFrontUrl());
		assertTrue(read.getAllSessions().contains("s1"));
	}
}
