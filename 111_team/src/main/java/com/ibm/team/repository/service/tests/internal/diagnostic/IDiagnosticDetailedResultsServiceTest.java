/*
 * Integration test that runs two diagnostics through the REST service, then downloads the detailed
 * results archive over HTTP as an administrator and checks it. The response must carry a
 * Content-Disposition header and must be a zip archive. That archive needs an entry for the
 * always-warn diagnostic, whose text contains a known phrase, and an entry for the invisible
 * diagnostic.
 */
package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.ibm.team.repository.common.internal.diagnostic.IDiagnosticRestService;
import com.ibm.team.repository.common.transport.ITeamServer;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.service.internal.diagnostic.IDiagnosticDetailedResultsService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient;
import com.ibm.team.repository.transport.client.TeamServerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Run a couple of tests, and make sure they show up in the all results file correctly.
 */
public class IDiagnosticDetailedResultsServiceTest extends AbstractRepositoryServiceTest {
	
	private static final String DISPOSITION_HEADER = "Content-Disposition";

	/**
	 * @param name the test name
	 */
	public IDiagnosticDetailedResultsServiceTest(String name) {
		super(name);
	}
	
	public void testGetResultsFile() throws Exception {
		// The runs come first so that the downloaded archive can contain their results.
		ensureSomeTestsHaveRun();
		getAndVerifyFile();
	}
	
	private void ensureSomeTestsHaveRun() throws Exception {
		IDiagnosticRestService diagnosticTest = getService(IDiagnosticRestService.class);
		IDiagnosticRestService.ParamsID parms = new IDiagnosticRestService.ParamsID();
		parms.id = AlwaysOkDiagnostic.ID;
		// The same params object is reused, and only its id changes between the two calls.
		diagnosticTest.getNewDiagnosticResult(parms);
		parms.id = AlwaysWarnDiagnostic.ID;
		diagnosticTest.getNewDiagnosticResult(parms);
	}
	
	private void getAndVerifyFile() throws Exception {
		ITeamServer teamServer = TeamServerFactory.INSTANCE.newTeamServerFromURL(getRepositoryURL());
		try {
			teamServer.setCredentials("TestJazzAdmin1", "password");
			ITeamService svc = teamServer.getService(IDiagnosticDetailedResultsService.class);
			ITeamRestServiceClient client = (ITeamRestServiceClient)svc.getImplementation();
			ITeamRestServiceClient.IRestClientConnection connection = client.getConnection(new URI(""));
			ITeamRestServiceClient.IRestClientConnection.Response resp = connection.doGet();
			verifyHeaders(resp);
			verifyContents(resp);
		} finally {
			// Connections are closed in finally, so they are released even when an assertion
			// fails.
			teamServer.closeConnections();
		}
	}
	
	private void verifyHeaders(ITeamRestServiceClient.IRestClientConnection.Response resp) {
		String dispositionHeader = resp.getResponseHeader(DISPOSITION_HEADER);
		assertNotNull(dispositionHeader);
	}

	private void verifyContents(ITeamRestServiceClient.IRestClientConnection.Response resp) throws IOException {
		InputStream contents = resp.getResponseStream();
		try {
			ZipInputStream zipInput = new ZipInputStream(contents);
			try {
				boolean foundEntry = false;
				boolean foundInvisibleEntry = false;
				ZipEntry entry = zipInput.getNextEntry();
				while (entry != null) {
					try {
						// Entries are matched by name suffix, so any folder prefix in the entry
						// path is ignored.
						if (entry.getName().endsWith(AlwaysWarnDiagnostic.ID + ".txt")) {
							foundEntry = true;
							verifyAlwaysWarnZipEntryContents(zipInput);
						} else if (entry.getName().endsWith("com.ibm.team.repository.service.tests.invisibleDiagnostic.txt")) {
							foundInvisibleEntry = true;
						}
					} finally {
						// closeEntry skips any unread part of the entry, so getNextEntry starts at
						// the following entry's header.
						zipInput.closeEntry();
					}
					entry = zipInput.getNextEntry();
				}
				assertTrue("Failed to find expected entry in zip file for " + AlwaysWarnDiagnostic.ID, foundEntry);
				// The invisible diagnostic is not run by this test, yet its entry is still
				// required.
				assertTrue("Failed to find expected entry in zip file for com.ibm.team.repository.service.tests.invisibleDiagnostic", foundInvisibleEntry);
			} finally {
				zipInput.close();
			}

		} finally {
			contents.close();
		}
	}
	
	private void verifyAlwaysWarnZipEntryContents(ZipInputStream zipInput) throws IOException {
		Writer writer = new StringWriter();
		// The reader wraps zipInput directly and is never closed, because closing it would close
		// the whole zip stream. Its reads return -1 at the end of the current entry only.
		Reader reader = new BufferedReader(new InputStreamReader(zipInput, "UTF-8"));
		char[] buffer = new char[1024];
		while (true) {
			int n = reader.read(buffer);
			if (n ==  -1) {
				break;
			}
			writer.write(buffer, 0, n);
		}
		//The "Always Warn" diagnostic writes this string out to a file.  Verify that the zip contains the string.
		assertTrue("Did not find expected string", writer.toString().contains("Don't panic!"));
	}

}
