/*
 * Serves stored diagnostic results as an HTTP GET download, either as a plain-text metadata
 * summary or as a zip holding that summary, a stylesheet and each stored test's output file.
 * perform_GET first turns away requests that fail the CSRF session check and then requires the
 * JazzAdmins permission. It then runs every registered test marked not visible and picks the
 * response form from the URI suffix. Both forms are built in temporary files, streamed to the
 * client and then deleted. Results come from the diagnostic result service and are filtered
 * against DiagnosticRegistry, so results of tests no longer active are left out.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.juno.core.utils.IOUtils;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.permission.SecurityHelper;
import com.ibm.team.repository.service.productregistry.ProductRegistry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class DiagnosticDetailedResultsService extends TeamRawService implements IDiagnosticDetailedResultsService {

	private static final String ERROR_GETTING_DIAGNOSTICS_RESULTS = "Error getting diagnostics results";
	private static final String DIAGNOSTIC_RESULTS_REQUESTED = "Received request for diagnostic detailed results";
	private static final String DIAGNOSTIC_RESULTS_PROCESSED = "Completed request for diagnostic detailed results";
	private static final String DISPOSITION_HEADER = "Content-Disposition";
	private static final String DISPOSITION_ATTATCHMENT = "attachment; filename=diagnostics.zip";
	private static final String METADATA_DISPOSITION_ATTATCHMENT = "attachment; filename=metadata.txt";
	private static final String METADATA_ONLY_URI_SEGMENT = "metadata";
	/**
	 * CRLF ends every line of the metadata text, whichever platform the server runs on.
	 */
	private static final String LINE_SEPARATOR = "\r\n";

	private static final String NLS_ERROR_DURING_DIAGNOSTIC_EXECUTION = "DiagnosticDetailedResultsService.ErrorExecutingDiagnostic";
	private static final String NLS_ERROR_FINDING_DIAGNOSTIC_DESCRIPTIONS = "DiagnosticDetailedResultsService.ErrorProcessingDiagnostic";

	private static final String NLS_METADATA_BUILD_ID = "DiagnosticDetailedResultsService.MetadataBuildId";
	private static final String NLS_METADATA_EXECUTED_AT = "DiagnosticDetailedResultsService.MetadataExecutedAt";
	private static final String NLS_METADATA_PUBLIC_URI = "DiagnosticDetailedResultsService.MetadataPublicURI";
	private static final String NLS_METADATA_SERVER_STATUS = "DiagnosticDetailedResultsService.MetadataServerStatus";
	private static final String NLS_METADATA_SERVER_VERSION = "DiagnosticDetailedResultsService.MetadataServerVersion";
	private static final String NLS_METADATA_TEST_STATUS = "DiagnosticDetailedResultsService.MetadataTestStatus";
	private static final String NLS_METADATA_UNKNOWN_NODE = "DiagnosticDetailedResultsService.MetadataUnknownNode";
	private static final String NLS_METADATA_UPTIME = "DiagnosticDetailedResultsService.MetadataUptime";
	private static final String NLS_METADATA_WHICH_NODE = "DiagnosticDetailedResultsService.MetadataWhichNode";

	private static final Log LOGGER = LogFactory.getLog(DiagnosticDetailedResultsService.class);
	/**
	 * A value of the CSRF_PARAMETER_NAME request parameter shorter than this is treated as
	 * missing, so a suffix check on one or two characters cannot pass.
	 */
	private static final int REQUIRED_CSRF_LENGTH = 5;
	private static final String CSRF_PARAMETER_NAME = "S";

	/**
	 * The order of steps matters. The CSRF check comes before any permission lookup, and the
	 * invisible tests run before either response form reads getAllResults.
	 */
	@Override
	public void perform_GET(String uri, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// handle CSRF attack
		if (couldBeCSRFAttack(request)) {
			// SecurityHelper's warning page is written instead of an error status, and the method
			// returns before any test runs or data is read.
			SecurityHelper.showContentWarningDialog(request, response);
			return;
		}
		// The SecurityHelper CSRF flag is cleared only while the permission check runs. The
		// previous value returned here is put back in the finally block, whether the check passes
		// or throws.
		Boolean previousCSRFValue = SecurityHelper.setCouldBeSCRFAttack(false);
		try {
			// check permissions
			getPermissionService().assertPermission("JazzAdmins");
		} catch (PermissionDeniedException ex) {
			// A caller without JazzAdmins gets 403 with the exception message, and the finally
			// block still restores the flag.
			response.sendError(HttpServletResponse.SC_FORBIDDEN, ex.getMessage());
			return;
		}finally{
			SecurityHelper.setCouldBeSCRFAttack(previousCSRFValue);
		}

		LOGGER.debug(DIAGNOSTIC_RESULTS_REQUESTED);

		try {
			runInvisibleTests();

		} catch (TeamServiceRegistryException e) {
			String message = Messages.getServerString(NLS_ERROR_FINDING_DIAGNOSTIC_DESCRIPTIONS);
			LOGGER.error(message, e);
		}
		if (shouldRespondWithMetadataOnly(uri)) {
			respondWithMetadataOnly(response);
		} else {
			respondWithFullZip(response);
		}
		LOGGER.debug(DIAGNOSTIC_RESULTS_PROCESSED);
	}

	private boolean shouldRespondWithMetadataOnly(String uri) {
		// Any URI ending in the text "metadata" selects the text-only response, for example
		// ".../diagnostics/metadata". Everything else gets the zip.
		return uri.endsWith(METADATA_ONLY_URI_SEGMENT);
	}

	/**
	 * The metadata is written fully to a temp file before any header is set. A failure while
	 * building it can therefore still be reported with sendError as a 500.
	 */
	private void respondWithMetadataOnly(HttpServletResponse response) throws IOException {
		File metadataFile;
		try {
			List<DiagnosticTestResultItem> results = getDiagnosticResultService().getAllResults();
			metadataFile = createMetadataFile(results);
		} catch (TeamRepositoryException e) {
			LOGGER.debug(ERROR_GETTING_DIAGNOSTICS_RESULTS, e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		} catch (IOException e) {
			LOGGER.debug(ERROR_GETTING_DIAGNOSTICS_RESULTS, e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}
		try {
			response.setHeader(DISPOSITION_HEADER, METADATA_DISPOSITION_ATTATCHMENT);
			response.setContentType("text/plain");
			OutputStream responseStream = response.getOutputStream();
			readFileIntoStream(metadataFile, responseStream);
			responseStream.flush();
		} finally {
			// The temp file is deleted even when streaming to the client fails part way.
			metadataFile.delete();
		}
	}

	/**
	 * This mirrors respondWithMetadataOnly. The whole zip is built on disk first, so an error
	 * while collecting results becomes a 500 instead of a truncated download.
	 */
	private void respondWithFullZip(HttpServletResponse response) throws IOException {
		// write the results to a temp file
		File responseTempFile = null;
		try {
			responseTempFile = buildResponseInTempFile();
		} catch (TeamRepositoryException e) {
			LOGGER.debug(ERROR_GETTING_DIAGNOSTICS_RESULTS, e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		} catch (IOException e) {
			LOGGER.debug(ERROR_GETTING_DIAGNOSTICS_RESULTS, e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}
		// serve the temp file to the client
		try {
			response.setHeader(DISPOSITION_HEADER, DISPOSITION_ATTATCHMENT);
			response.setContentType("application/octet-stream");
			OutputStream responseStream = response.getOutputStream();
			readFileIntoStream(responseTempFile, responseStream);
			responseStream.flush();
		} finally {
			// Deletes the zip after it is served or after a failed transfer. On the error paths
			// above the file was already removed by buildResponseInTempFile.
			responseTempFile.delete();
		}
	}

	/**
	 * Runs each active descriptor whose isVisible is false, on the request thread and with a
	 * NullProgressMonitor, so no progress is reported. A test that throws TeamRepositoryException
	 * is logged with its id and the loop goes on to the next test. Only registry exceptions reach
	 * the caller.
	 */
	private void runInvisibleTests() throws TeamServiceRegistryException {
		DiagnosticDescriptor[] descriptions = DiagnosticRegistry.INSTANCE.getAllDiagnosticDescriptions();
		// Execute all the invisible tests registered with us.
		for (DiagnosticDescriptor description : descriptions) {
			if (!description.isVisible()) {
				String id = description.getId();
				IDiagnostic test = DiagnosticRegistry.INSTANCE.getDiagnosticForId(id);
				IProgressMonitor monitor = new NullProgressMonitor();
				try {
					test.execute(monitor);
				} catch (TeamRepositoryException e) {
					String pattern = Messages.getServerString(NLS_ERROR_DURING_DIAGNOSTIC_EXECUTION);
					String message = NLS.bind(pattern, id);
					LOGGER.error(message, e);
				}
			}
		}
	}

	/**
	 * Returns false at once when SecurityHelper reports no CSRF risk. Otherwise the parameter must
	 * be at least 5 characters and a suffix of the session id. With session id "ABC123XYZ",
	 * "23XYZ" passes, "XYZ" fails for length and "1XYZ9" fails for mismatch.
	 */
	private boolean couldBeCSRFAttack(HttpServletRequest request) {
		if (!SecurityHelper.couldBeCSRFAttack()) {
			return false;
		}
		String csrfParameter = request.getParameter(CSRF_PARAMETER_NAME);
		if (csrfParameter != null && csrfParameter.length() >= REQUIRED_CSRF_LENGTH) {
			String jsessionId = request.getSession().getId();
			if (!jsessionId.endsWith(csrfParameter)) {
				// the CSRF parameter isn't correct
				return true;
			}
		} else {
			// not enough of a csrf parameter
			return true;
		}
		return false;
	}

	/**
	 * The returned file is closed and complete, and the caller owns it and must delete it. On
	 * either checked exception the partial file is deleted here before the exception is rethrown.
	 */
	private File buildResponseInTempFile() throws TeamRepositoryException, IOException {
		// assemble the results into a temp file
		File responseTempFile = createTempFile("DiagnosticRestService_buildResponseInTempFile", "zip");
		FileOutputStream fileStream = new FileOutputStream(responseTempFile);
		try {
			try {
				createResponseZipFile(fileStream);
			} finally {
				fileStream.close();
			}
			return responseTempFile;
		} catch (TeamRepositoryException e) {
			responseTempFile.delete();
			throw e;
		} catch (IOException e) {
			responseTempFile.delete();
			throw e;
		}
	}

	/**
	 * Entry order in the archive is metadata.txt, then jazz.css, then one entry per result that
	 * has service output. Results are read once and shared by the metadata and the per-test
	 * entries, so both describe the same set.
	 */
	private void createResponseZipFile(FileOutputStream fileOutputStream) throws TeamRepositoryException, IOException {
		// zip up the results
		List<DiagnosticTestResultItem> results = getDiagnosticResultService().getAllResults();
		ZipOutputStream zipStream = new ZipOutputStream(fileOutputStream);

		// add the metadata
		File metadataFile = createMetadataFile(results);
		try {
			readFileIntoZipStream(metadataFile, zipStream, "metadata.txt", new Date().getTime());
		} finally {
			metadataFile.delete();
		}

		// add the jazz.css file
		ZipEntry entry = new ZipEntry("jazz.css");
		entry.setTime(new Date().getTime());
		zipStream.putNextEntry(entry);
		// The stylesheet is loaded as a classpath resource next to DiagnosticResultService and
		// piped into the open jazz.css entry.
		IOUtils.pipe(DiagnosticResultService.class.getResourceAsStream("jazz.css"), zipStream);

		try {
			for (DiagnosticTestResultItem result : results) {
				// Skip results whose test is no longer registered
				String id = result.getTestId();
				DiagnosticDescriptor desc = DiagnosticRegistry.INSTANCE.getDescriptionForId(id);
				// Same filter as in createMetadataFile: results whose test id has no active
				// descriptor are dropped from the zip as well.
				if (desc == null) {
					continue;
				}
				writeDetailedOutput(result, zipStream);
			}
		} finally {
			// Closing the zip stream writes the archive's central directory; without it the file
			// would not be a readable zip.
			zipStream.close();
		}
	}

	/**
	 * Writes the header, then one block per result whose test is still active. Each block holds a
	 * dashed rule, the title, the description, the execution time, an optional node line, the
	 * status, an optional long description and, for results from another node, an unknown-node
	 * note.
	 */
	private File createMetadataFile(List<DiagnosticTestResultItem> results) throws IOException {
		File metadataFile = createTempFile("DiagnosticRestService_createMetadataFile", "txt");
		FileOutputStream metadataStream = new FileOutputStream(metadataFile);
		try {
			writeMetadataFileHeader(metadataStream, results);
			for (DiagnosticTestResultItem result : results) {
				// Skip results whose test is no longer registered
				String id = result.getTestId();
				DiagnosticDescriptor desc = DiagnosticRegistry.INSTANCE.getDescriptionForId(id);
				if (desc == null) {
					continue;
				}
				write(LINE_SEPARATOR + "-----------------------------------------" + LINE_SEPARATOR, metadataStream);
				write(desc.getTitle(), metadataStream);
				write(LINE_SEPARATOR, metadataStream);
				write(desc.getDescription(), metadataStream);
				write(LINE_SEPARATOR, metadataStream);
				String pattern;
				String message;
				Timestamp executionTime = result.getExecutionTime();
				// The timestamp is formatted with the default locale's date-time style, so the
				// text depends on the server locale.
				String dateString = DateFormat.getDateTimeInstance().format(executionTime);
				pattern = Messages.getClientString(NLS_METADATA_EXECUTED_AT);
				message = NLS.bind(pattern, dateString);
				write(message, metadataStream);
				write(LINE_SEPARATOR, metadataStream);
				String nodeId = result.getNodeId();
				if (nodeId != null) {
					pattern = Messages.getClientString(NLS_METADATA_WHICH_NODE);
					message = NLS.bind(pattern, nodeId);
					write(message, metadataStream);
					write(LINE_SEPARATOR, metadataStream);
				}
				String status = result.getStatus();
				pattern = Messages.getClientString(NLS_METADATA_TEST_STATUS);
				message = NLS.bind(pattern, status);
				write(message, metadataStream);
				write(LINE_SEPARATOR, metadataStream);
				String longStatusDescription = result.getLongStatusDescription();
				if (longStatusDescription != null) {
					write(longStatusDescription, metadataStream);
					write(LINE_SEPARATOR, metadataStream);
				}
				// isKnownNodeId is true for a null node id, so the note appears only for results
				// tagged with a node id that differs from this server's humanReadableNodeId.
				if (!isKnownNodeId(nodeId)) {
					pattern = Messages.getClientString(NLS_METADATA_UNKNOWN_NODE);
					message = NLS.bind(pattern, status);
					write(message, metadataStream);
					write(LINE_SEPARATOR, metadataStream);
				}
			}
		} finally {
			metadataStream.close();
		}
		return metadataFile;
	}

	/**
	 * Writes five lines: the public URI root, the product version, the build id, the overall
	 * status from worstStatus and the uptime. A double rule then separates the header from the
	 * per-test blocks.
	 */
	private void writeMetadataFileHeader(FileOutputStream metadataStream, List<DiagnosticTestResultItem> results) throws IOException {
		String pattern;
		String message;
		IServerDescriptionService serverDescriptionService = getServerDescriptionService();
		String publicUriRoot = serverDescriptionService.getPublicUriRoot();
		if (publicUriRoot == null) {
			// An unset public URI is written as the literal text "null", so the line is always
			// present.
			publicUriRoot = "null";
		}
		pattern = Messages.getClientString(NLS_METADATA_PUBLIC_URI);
		message = NLS.bind(pattern, publicUriRoot);
		write(message, metadataStream);
		write(LINE_SEPARATOR, metadataStream);

		pattern = Messages.getClientString(NLS_METADATA_SERVER_VERSION);
		message = NLS.bind(pattern, ProductRegistry.getProductVersion());
		write(message, metadataStream);
		write(LINE_SEPARATOR, metadataStream);

		pattern = Messages.getClientString(NLS_METADATA_BUILD_ID);
		message = NLS.bind(pattern, ProductRegistry.getBuildId());
		write(message, metadataStream);
		write(LINE_SEPARATOR, metadataStream);

		pattern = Messages.getClientString(NLS_METADATA_SERVER_STATUS);
		message = NLS.bind(pattern, worstStatus(results));
		write(message, metadataStream);
		write(LINE_SEPARATOR, metadataStream);

		long startTime = RepoServiceBundleActivator.getStartTime();
		// Uptime is in milliseconds since the repository bundle started. A start at 1,000 with the
		// clock now at 61,000 gives 60000.
		long uptime = System.currentTimeMillis() - startTime;

		pattern = Messages.getClientString(NLS_METADATA_UPTIME);
		message = NLS.bind(pattern, Long.valueOf(uptime));
		write(message, metadataStream);
		write(LINE_SEPARATOR + "=========================================" + LINE_SEPARATOR, metadataStream);
	}

	/**
	 * ERROR returns at once, WARN sticks once seen, and null or other statuses are ignored. An
	 * empty list gives "OK", and [OK, null, WARN] gives "WARN".
	 */
	private String worstStatus(List<DiagnosticTestResultItem> results) {
		String worst = "OK";
		for (DiagnosticTestResultItem result : results) {
			if (result.getStatus() == null) {
				continue;
			}
			if (result.getStatus().equals("ERROR")) {
				return "ERROR";
			}
			if (result.getStatus().equals("WARN")) {
				worst = "WARN";
			}
		}
		return worst;
	}

	private void write(String text, OutputStream outputStream) throws IOException {
		// UTF-8 is fixed, so the file's bytes do not depend on the platform default charset.
		outputStream.write(text.getBytes("UTF-8"));
	}

	/**
	 * Adds an entry only when the result has stored service output and came from this node or
	 * carries no node id. The entry is named after the test id plus the test's extension, for
	 * example id "db.check" with extension "log" gives "db.check.log".
	 */
	private void writeDetailedOutput(DiagnosticTestResultItem testResult, ZipOutputStream zip) throws IOException, TeamRepositoryException {
		IContent serviceFileOutput = testResult.getServiceFileOutput();
		if (serviceFileOutput != null) {
			String zipEntryBaseName;
			String zipEntryExtension;
			String nodeId = testResult.getNodeId();
			if (isKnownNodeId(nodeId)) {
				zipEntryBaseName = testResult.getTestId();
				zipEntryExtension = getZipEntryExtension(testResult);
				String zipEntryName = zipEntryBaseName;
				if (zipEntryExtension != null) {
					zipEntryName += "." + zipEntryExtension;
				}
				// The entry is stamped with the test's execution time rather than the time of the
				// download.
				long zipEntryTime = testResult.getExecutionTime().getTime();
				appendContent(serviceFileOutput, zip, zipEntryName, zipEntryTime);
			}
		}
	}

	/**
	 * Registry exceptions are wrapped as TeamRepositoryException to fit the callers' signatures. A
	 * null result means the entry name gets no extension and no dot.
	 */
	private String getZipEntryExtension(DiagnosticTestResultItem testResult) throws TeamRepositoryException {
		String id = testResult.getTestId();
		IDiagnostic diagnostic;
		try {
			diagnostic = DiagnosticRegistry.INSTANCE.getDiagnosticForId(id);
		} catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(e);
		}
		if (diagnostic == null) {
			// The result belongs to a test which is no longer registered
			return null;
		}
		return diagnostic.getServiceFileExtension();
	}

	private void appendContent(IContent serviceFileContent, ZipOutputStream zip, String zipEntryName, long zipEntryTime) throws IOException, TeamRepositoryException {
		// The content is first copied to a temp file so its length is known for
		// readFileIntoZipStream's setSize. The content UUID in the prefix keeps concurrent copies
		// apart.
		File contentTempFile = createTempFile("DiagnosticRestService_appendContent" + serviceFileContent.getContentId().getUuidValue(), null);
		try {
			BufferedOutputStream bis = new BufferedOutputStream(new FileOutputStream(contentTempFile));
			try {
				getContentService().retrieveContent(serviceFileContent, bis);
			} finally {
				// The buffered stream must be closed before reading the file back; otherwise
				// unflushed bytes would be missing from the entry.
				bis.close();
			}
			readFileIntoZipStream(contentTempFile, zip, zipEntryName, zipEntryTime);
		} finally {
			contentTempFile.delete();
		}
	}

	private File createTempFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix);
	}

	private void readFileIntoStream(File inFile, OutputStream out) throws IOException {
		// The length is taken once up front. transferTo may move fewer bytes than asked, so the
		// loop repeats from the running offset until all of them are copied.
		long length = inFile.length();
		WritableByteChannel outChannel = Channels.newChannel(out);
		FileInputStream in = new FileInputStream(inFile);
		try {
			FileChannel inputChannel = in.getChannel();
			try {
				for (long bytesCopied = 0; bytesCopied < length;) {
					bytesCopied += inputChannel.transferTo(bytesCopied, length - bytesCopied, outChannel);
				}
			} finally {
				inputChannel.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Opens an entry, copies the whole file into it through a channel and always closes the entry
	 * in finally, so the next putNextEntry starts cleanly even after a failed copy.
	 */
	private void readFileIntoZipStream(File inFile, ZipOutputStream zip, String zipEntryName, long time) throws IOException {
		long length = inFile.length();
		// add file data to zip stream
		ZipEntry entry = new ZipEntry(zipEntryName);
		entry.setTime(time);
		entry.setMethod(ZipEntry.DEFLATED);
		// The uncompressed size comes from the file's length before copying, so the file must not
		// change during the copy.
		entry.setSize(length);
		zip.putNextEntry(entry);
		try {
			WritableByteChannel zipChannel = Channels.newChannel(zip);
			FileInputStream input = new FileInputStream(inFile);
			try {
				FileChannel inputChannel = input.getChannel();
				try {
					for (long bytesCopied = 0; bytesCopied < length;) {
						bytesCopied += inputChannel.transferTo(bytesCopied, length - bytesCopied, zipChannel);
					}
				} finally {
					inputChannel.close();
				}
			} finally {
				input.close();
			}
		} finally {
			zip.closeEntry();
		}
	}

	/**
	 * A null node id counts as this node. Any other id must equal this server's
	 * humanReadableNodeId.
	 */
	private boolean isKnownNodeId(String nodeId) {
		if (nodeId == null) {
			return true;
		}
		return nodeId.equals(getDistributedOperationService().humanReadableNodeId());
	}

	private IDistributedOperationService getDistributedOperationService() {
		return getService(IDistributedOperationService.class);
	}

	private IContentService getContentService() {
		return getService(IContentService.class);
	}

	private IDiagnosticResultService getDiagnosticResultService() {
		return getService(IDiagnosticResultService.class);
	}

	private IPermissionService getPermissionService() {
		return getService(IPermissionService.class);
	}

	private IServerDescriptionService getServerDescriptionService() {
		return getService(IServerDescriptionService.class);
	}

}
