/*
 * Checks DataLock, a lock on one URL that grants shared and exclusive locks to sessions under
 * caller-chosen identifiers. Locks are released by mode and identifier. The lock is stored as
 * RDF/XML, from which a new DataLock can be read back.
 */
package com.ibm.rdm.fronting.server.doors.datalock.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.doors.datalock.internal.DataLock.LockType;
import com.ibm.rdm.fronting.server.exception.RRSException;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

class DataLockTest {

	private static final String URL = "http://h/rm/doorslock/db/m1";

	/**
	 * Fixes the remaining arguments to the same values, so each test varies only the session, the
	 * mode and the lock identifier.
	 */
	private static boolean acquire(DataLock lock, String session, LockType mode, String id) throws RRSException {
		return lock.acquireLock(session, mode, 12, "ann", "host1", id, "edit", false);
	}

	@Test
	void aHeldExclusiveLockRefusesEveryOtherLock() throws Exception {
		DataLock lock = new DataLock(URL);
		assertTrue(acquire(lock, "s1", LockType.EXCLUSIVE, "a"));

		assertFalse(acquire(lock, "s2", LockType.EXCLUSIVE, "b"));
		assertFalse(acquire(lock, "s2", LockType.SHARED, "c"));
		// the same session is not exempt either
		assertFalse(acquire(lock, "s1", LockType.SHARED, "d"));
		// Only s1, the holder, blocks a shared request, so the blocking set has one session.
		assertEquals(1, lock.getAllBlockingSessions(LockType.SHARED).getAsSet().size());
	}

	@Test
	void sharedLocksCoexistButRefuseAnExclusiveOne() throws Exception {
		DataLock lock = new DataLock(URL);
		assertTrue(acquire(lock, "s1", LockType.SHARED, "a"));
		assertTrue(acquire(lock, "s2", LockType.SHARED, "b"));

		assertFalse(acquire(lock, "s3", LockType.EXCLUSIVE, "c"));
	}

	@Test
	void releasingTheLockLetsTheNextOneIn() throws Exception {
		DataLock lock = new DataLock(URL);
		acquire(lock, "s1", LockType.EXCLUSIVE, "a");

		// A release must name the mode the lock was taken in; SHARED for an exclusive lock returns
		// false and leaves it held.
		assertFalse(lock.releaseLock(LockType.SHARED, "a"));
		assertTrue(lock.releaseLock(LockType.EXCLUSIVE, "a"));
		assertTrue(acquire(lock, "s2", LockType.EXCLUSIVE, "b"));
	}

	@Test
	void anIdentifierInUseIsRejected() throws Exception {
		DataLock lock = new DataLock(URL);
		acquire(lock, "s1", LockType.SHARED, "a");

		// Identifiers must be unique among held locks, even across sessions; a duplicate throws
		// instead of returning false.
		assertThrows(RRSException.class, () -> acquire(lock, "s2", LockType.SHARED, "a"));
	}

	@Test
	void theStoredRecordKeepsTheLocks() throws Exception {
		DataLock lock = new DataLock(URL);
		acquire(lock, "s1", LockType.EXCLUSIVE, "a");

		DataLock read = new DataLock(new ByteArrayInputStream(lock.getRdfXml().getBytes("UTF-8")));

		assertEquals(URL, read.getFrontingUrl());
		assertFalse(acquire(read, "s2", LockType.SHARED, "b"));
		// The token representation lists the holding session read back from the record.
		assertTrue(read.getDOORSTokenRepresentation().contains("<ConnId <s1> >"));
	}

	@Test
	void aLockNamedWithAnAmpersandIsStoredAndReadBack() throws Exception {
		// The ampersand must survive being written into RDF/XML and parsed back.
		DataLock lock = new DataLock(URL + "/a&b");
		acquire(lock, "s1", LockType.EXCLUSIVE, "a");

		DataLock read = new DataLock(new ByteArrayInputStream(lock.getRdfXml().getBytes("UTF-8")));

		assertEquals(URL + "/a&b", read.getFrontingUrl());
		assertFalse(acquire(read, "s2", LockType.SHARED, "b"));
	}
}
