/*
 * Starts a SynchronisationService from a configuration written to a temporary directory. It waits,
 * under a ten-second preemptive timeout, until ReqProConnectionDirectory reports RUNNING, which
 * shows that the constructor returned and polling carries on elsewhere. The configuration system
 * property points at the directory only for the test's duration, and the shared directory is put
 * into SHUTDOWN afterwards.
 */
package com.ibm.rdm.fronting.server.core.internal;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ibm.rdm.fronting.server.integration.reqpro.ReqProConnectionDirectory;
import com.ibm.rdm.fronting.server.integration.reqpro.SyncState;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SynchronisationServiceTest {

	@Test
	void theConstructorReturnsAndTheServicePollsOnItsOwnThread(@TempDir Path conf) throws Exception {
		Properties properties = new Properties();
		for (String key : new String[] { "serverBaseUrl", "RDMFrontsideURL", "consumerSecret", "consumerKey", "functionalUserId",
				"functionalUserPassword", "RDMWebAppRequirementPickerUrl", "RDMWebAppRequirementPickerUrl.WidthHint",
				"RDMWebAppRequirementPickerUrl.HeightHint", "RDMWebAppPresentationServletUrl",
				"MaximumNumberOfSynchronisationThreads", "PollingDuration", "TotalQuantityOfTLogs" }) {
			// Each key gets "1", a value that also parses for the numeric settings such as thread
			// count and polling duration.
			properties.setProperty("com.ibm.rdm.fronting.server." + key, "1");
		}
		try (OutputStream out = Files.newOutputStream(conf.resolve("fronting.properties"))) {
			properties.store(out, null);
		}
		// setProperty returns the earlier value, kept so the finally block can restore or clear
		// it.
		String previous = System.setProperty("com.ibm.team.jfs.conf", "file:" + conf);
		ReqProConnectionDirectory directory = ReqProConnectionDirectory.getInstance();
		try {
			// The lambda runs on another thread and is abandoned after ten seconds, so a
			// constructor that never returns fails the test instead of hanging it.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
				new SynchronisationService(null);
				// no project to synchronise: the loop marks the directory running and goes on polling
				while (directory.getState() != SyncState.RUNNING) {
					Thread.sleep(10);
				}
			});
		} finally {
			// The directory is a process-wide singleton, so its state is set to SHUTDOWN whether
			// or not the wait succeeded.
			directory.setState(SyncState.SHUTDOWN);
			if (previous == null) {
				System.clearProperty("com.ibm.team.jfs.conf");
			} else {
				System.setProperty("com.ibm.team.jfs.conf", previous);
			}
		}
	}
}
