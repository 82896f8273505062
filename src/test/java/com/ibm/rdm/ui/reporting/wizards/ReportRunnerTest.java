package com.ibm.rdm.ui.reporting.wizards;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.fronting.server.start.StartedServer;
import com.ibm.rdm.repository.client.StartedServerClient;
import com.ibm.rdm.ui.reporting.utils.ReportingException;

import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * The report wizard's first step, as its template page takes it when it opens: the report
 * templates are asked of the template library of the client's repository, here the started
 * server, whose licence check refuses alice; the refusal is the wizard's publishing error.
 */
class ReportRunnerTest {

	@Test
	void theTemplatesAreAskedOfTheServerWhichRefusesAlice() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no display"); //$NON-NLS-1$ //$NON-NLS-2$
		// a wizard's images live on the display of its thread
		Display.getDefault();
		// Points the client's repository at the started server.
		StartedServerClient.repository();
		// ReportRunner is an inner class, so it is made from a wizard instance.
		ReportClientWizard.ReportRunner runner = new ReportResourceWizard().new ReportRunner();
		// The log's current length; only lines written after it are searched, so earlier tests'
		// requests don't count.
		int logged = Files.readString(StartedServer.get().log()).length();

		ReportingException refused = assertThrows(ReportingException.class, runner::getTemplatesList);

		// The message ends with the HTTP status text of the refusal.
		assertTrue(refused.getMessage().endsWith("Forbidden"), refused.getMessage()); //$NON-NLS-1$
		String log = Files.readString(StartedServer.get().log()).substring(logged);
		assertTrue(log.contains("GET " + StartedServer.get().frontSide() + "/publish/templateLibrary"), log); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(log.contains("No client access licence is assigned to alice"), log); //$NON-NLS-1$
	}
}
