package com.ibm.rdm.sspt.storage.fasttInterface;

import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

/**
 * The pool of storage command processes. The storage command line tool is not installed here, so
 * its process fails to launch.
 */
class AccessorHandlePoolTest {

	@Test
	void aHandleWhoseProcessFailedToLaunchIsLaunchedAgain() {
		AccessorHandlePool pool = new AccessorHandlePool();
		assertNotSame(pool.getHandle("192.0.2.1", null, null), pool.getHandle("192.0.2.1", null, null));
	}
}
