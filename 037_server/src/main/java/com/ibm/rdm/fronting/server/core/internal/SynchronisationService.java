package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.integration.reqpro.Credentials;
import com.ibm.rdm.fronting.server.integration.reqpro.IRESTService;
import com.ibm.rdm.fronting.server.integration.reqpro.ISyncConfig;
import com.ibm.rdm.fronting.server.integration.reqpro.RecProSyncConnection;
import com.ibm.rdm.fronting.server.integration.reqpro.ReqProConnectionDirectory;
import com.ibm.rdm.fronting.server.integration.reqpro.ReqProToRRC;
import com.ibm.rdm.fronting.server.integration.reqpro.SyncConfig;
import com.ibm.rdm.fronting.server.integration.reqpro.SyncState;
import com.ibm.rdm.fronting.server.integration.reqpro.SyncWorker;
import com.ibm.rdm.fronting.server.integration.reqpro.Utils;
import com.ibm.rdm.fronting.server.integration.reqpro.XMLUtil;
import com.ibm.rdm.fronting.server.services.internal.http.HTTP;
import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpRequest;
import org.xml.sax.SAXException;

/**
 * The service polls the shared ReqProConnectionDirectory state. In NORMAL it starts one worker per
 * composer project and then marks the directory RUNNING, so those workers are not started a second
 * time. In any other state it keeps spinning until the state is SHUTDOWN.
 */
public class SynchronisationService implements ISynchronisationService, Runnable {

	IInternalServiceProvider serviceProvider;

	private static Log logger = LogFactory
			.getLog(SynchronisationService.class);

	private final ISyncConfig config = SyncConfig.getInstance();

	private static int NTHREADS;

	private static ReqProConnectionDirectory _directory = null;

	private static ExecutorService executorService = null;

	public SynchronisationService(IInternalServiceProvider serviceProvider) {
		super();
		this.serviceProvider = serviceProvider;
		// The polling loop runs on a thread of its own, so the constructor returns at once.
		new Thread(this).start();
	}

	/**
	 * This is the main method to make this work
	 */
	public void run() {
		// Initialise the number of threads to the configured amount
		NTHREADS = config.getMaximumNumberOfSynchronisationThreads();

		// NTHREADS and the executor are static, so a second instance replaces the pool the first
		// one created.
		executorService = Executors.newFixedThreadPool(NTHREADS);

		_directory = getReqProConnectionDirectory();

		// Keep looping while the service is running
		// Shutdown will exit.
		while (_directory.getState() != SyncState.SHUTDOWN) {
			// We break up the thread run into sections
			// controlled by the directory state.
			// NORMAL - the directory is OK to use
			// RUNNING - we've populated the directory
			// and we're now using it.
			// SHUTDOWN - Thread is completely shutdown and cannot be restarted
			// STOPPING - we're in a state of shutdown
			if (_directory.getState() == SyncState.NORMAL) {

				// The move to RUNNING is handled by this class.

				// Get all the available ReqPro connections from the directory
				// for each of them create a ReqProToRRC runnable object.
				Set<String> composerProjectNames = _directory.getComposerProjectNames();

				// Each project name gets one worker, and all of them share a pool of NTHREADS
				// threads. Workers beyond that number wait in the queue until a thread is free.
				for (String composerProject : composerProjectNames) {
					// Create a new ReqProSync
					SyncWorker worker = new ReqProToRRC(serviceProvider,
							composerProject);
					// Get it started.
					executorService.execute(worker);
				}
				// TODO - Use the directory as a lock - FAIL
				// if there's been another
				// thread before this one
				_directory.setState(SyncState.RUNNING);
			}
		}		
	}

	/*
	 * Convert an input stream into a big big string
	 */
	private String getBody(InputStream in) {
		BufferedReader br;
		br = new BufferedReader(new InputStreamReader(in));
		String response = "";

		try {
			// This reads one character per call. Any IOException stops the read and the method
			// returns an empty string, even if some text was already read.
			char[] resp = new char[1];
			StringBuffer responseBuffer = new StringBuffer(8192);
			// Read in character by character.
			while (br.read(resp, 0, 1) != -1) {
				responseBuffer.append(resp[0]);
			}
			// Leading and trailing whitespace is trimmed, so a body made only of whitespace comes
			// back as an empty string.
			response = responseBuffer.toString().trim();
		} catch (IOException e) {
		}

		return response;
	}

	// We want to ensure that once we have a reference to the
	// ReqProConnectionDirectory that will be up to date.
	public synchronized ReqProConnectionDirectory getReqProConnectionDirectory() {
		return ReqProConnectionDirectory.getInstance();
	}

	/*
	 * Use a nasty bit of JAXP-XML manipulation to extract a collection of Urls
	 * and also populate the collection of connection details
	 */
	private void updateReqProSyncConnections() {

		IRESTService restService = serviceProvider
				.getService(IRESTService.class);
		// request to get project area list

		HttpRequest request = new BasicHttpRequest(HTTP.Method.GET.name(),
				Utils.getJFSServerURL() + "/process/project-areas");

		// Any of the listed failures ends the whole scan without notice, so project areas after
		// the failing one are not added to the directory.
		try {
			// Send the request
			HttpResponse response = restService.submitREST(null, request);

			// Deference the request
			request = null;

			// Convert the inputstream into a big string
			String xmlProjects = getBody(response.getEntity().getContent());

			// Deference resp
			response = null;

			// Create an XMLUtil to handle the reqpro lookup
			XMLUtil parser = new XMLUtil(xmlProjects);

			// Search the XML and extract out the url's
			List<String> projects = parser
					.getNodeStrings("//project-areas/project-area[url!='']//url/text()");

			// Deference the parser
			parser = null;

			// For each project get the service document, and extract the
			// ReqPro connection information from it
			for (String projectArea : projects) {

				String url = Utils.getFrontsideServerURL()
						+ "/project-service-document?resourceContext="
						+ projectArea;
				// Prepare the request to get the service document
				request = new BasicHttpRequest(HTTP.Method.GET.name(), url);
				// Submit the request
				response = restService.submitREST(null, request);
				// Read the service document as a string
				String xmlReqProConnection = getBody(response.getEntity()
						.getContent());

				// Deference resp
				response = null;

				// Search the document and get the address of the ReqPro
				// connection document
				parser = new XMLUtil(xmlReqProConnection, false);
				// An empty result means the project area has no requisitepro service, and the
				// compareTo check below then skips that project.
				String connectionUrl = parser
						.getNodeString("//ProjectServiceDocument/service[@name='requisitepro']/@url");

				// Deference the parser
				parser = null;

				// Deference the request
				request = null;

				// Do something if the connection url isn't empty
				if (connectionUrl.compareTo("") != 0) {
					// Prepare a request to get the connection document
					request = new BasicHttpRequest(HTTP.Method.GET.name(),
							connectionUrl);
					// Submit the request
					response = restService.submitREST(null, request);
					// Read the connection document as a string
					String xmlReqPro = getBody(response.getEntity().getContent());

					parser = new XMLUtil(xmlReqPro);

					// Extract the connection details out of the file

					String composerProjectName = parser
							.getNodeString("//Project[@Name!='']/@Name");


					String reqProProjectName = parser
							.getNodeString("//Project[@ReqProName!='']/@ReqProName");
					String composerRepositoryAddress = parser
							.getNodeString("//Project[@RepositoryAddress!='']/@RepositoryAddress");
					String reqProPassword = parser
							.getNodeString("//Project[@ReqProPassword!='']/@ReqProPassword");
					String reqProPull = parser
							.getNodeString("//Project[@ReqProPull!='']/@ReqProPull");
					String reqProPush = parser
							.getNodeString("//Project[@ReqProPush!='']/@ReqProPush");
					String reqProServer = parser
							.getNodeString("//Project[@ReqProServer!='']/@ReqProServer");
					String reqProShadowing = parser
							.getNodeString("//Project[@ReqProShadowing!='']/@ReqProShadowing");
					String reqProUsername = parser
							.getNodeString("//Project[@ReqProUsername!='']/@ReqProUsername");

					// Entries are keyed by composer project name, so a later connection document
					// with the same Name overwrites an earlier one.
					_directory.put(composerProjectName,
							new RecProSyncConnection(reqProProjectName,
									composerRepositoryAddress,
									isBoolean(reqProPull),
									isBoolean(reqProPush), reqProServer,
									isBoolean(reqProShadowing),
									new Credentials(reqProUsername,
											reqProPassword)));
				}

			}
			// The we'll have processed each one
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (XPathExpressionException e) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (URISyntaxException e) {
		} catch (JfsHttpException e) {
		} catch (HttpException e) {
		}

	}

	/**
	 * Remember to shutdown the threads!
	 */
	private void shutdown() {
		// STOPPING is set before the executor shuts down so that code polling the directory can
		// see that the service is stopping. SHUTDOWN is set only after every worker has finished.
		getReqProConnectionDirectory().setState(SyncState.STOPPING);
		executorService.shutdown();

		// This busy-waits without sleeping and logs a debug line on every pass until all workers
		// have terminated.
		while (!executorService.isTerminated()) {
			getLogger().debug(".");
		}
		getReqProConnectionDirectory().setState(SyncState.SHUTDOWN);
	}

	private void update() {
		getReqProConnectionDirectory().setState(SyncState.STOPPING);

		executorService.shutdown();

		// Wait for all running workers to finish
		while (!executorService.isTerminated()) {
		}

		// The old pool must be terminated before it is replaced, and the directory is cleared only
		// afterwards, so no running worker still reads the entries being removed.
		executorService = null;

		executorService = Executors.newFixedThreadPool(NTHREADS);

		getReqProConnectionDirectory().clear();

		// Returning to NORMAL lets the run loop start a new set of workers on the next pass.
		getReqProConnectionDirectory().setState(SyncState.NORMAL);
	}

	private void changeLoggingLevel() {
		// Toggle the debug flag of the directory

		ReqProConnectionDirectory directory = getReqProConnectionDirectory();
		// If we aren't logging, then let's start,
		if (directory.isDebug()) {
			directory.setDebug(false);
		} else {
			directory.setDebug(true);
		}

	}

	/**
	 * These calls affect only the current executor, which update() may have replaced.
	 */
	public List<Runnable> shutdownNow() {
		return executorService.shutdownNow();
	}

	public boolean isShutdown() {
		return executorService.isShutdown();
	}

	public boolean isTerminated() {
		return executorService.isTerminated();
	}

	/*
	 * Used to ensure that some incomming strings are actually boolean values
	 */
	private Boolean isBoolean(String bool) {

		// Only "true" or "false", in any letter case, is parsed. Any other text yields false. A
		// null argument throws NullPointerException.
		if ((bool.compareToIgnoreCase(Boolean.TRUE.toString())) == 0
				|| (bool.compareToIgnoreCase(Boolean.FALSE.toString())) == 0) {
			return Boolean.valueOf(bool);
		}
		return false;
	}
	
	
	public Log getLogger() {
		return logger;
	}

	@SuppressWarnings("unused")
	public static void main(String[] args) {
		ServerMessages serverMessages = new ServerMessages();
	}
}
