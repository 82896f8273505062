package com.ibm.rdm.sspt.logic;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ibm.rdm.sspt.SSPTInitializationException;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.time.Duration;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Start-up of the storage facade. The systems-management server here has no fibre channel adapter
 * table, so initialize fails.
 */
class SSPTServerTest {

	@Test
	void failedInitializationIsThrownAndRecorded() throws Exception {
		SSPTInitializationException thrown = assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> assertThrows(SSPTInitializationException.class, SSPTServer::initialize));
		assertSame(thrown, SSPTServer.getInitializationException());
		// With a display the failure is also shown in a dialog, which is closed here.
		if (!GraphicsEnvironment.isHeadless())
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof Dialog && "Failed to initialize SSPT".equals(((Dialog) w).getTitle()))
						w.dispose();
			});
	}
}
