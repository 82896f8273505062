/*
 * Serves a GET request with a zip download of diagnostic results for repository administrators.
 * perform_GET first refuses requests that fail the CSRF token check, then requires the JazzAdmins
 * permission, then re-runs the invisible diagnostics so the stored results are current.
 * buildResponseInTempFile reads all stored results and writes a metadata.txt summary entry,
 * followed by one entry for each result that has service file output. The finished zip is streamed
 * from its temp file to the response, and the intermediate temp files are deleted in finally
 * blocks once they have been copied.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.permission.SecurityHelper;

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

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Raw service that re-runs the invisible diagnostics and returns the results of the
 * diagnostics as a zip file containing a metadata summary and the detailed output of
 * each diagnostic.
 */
public class DiagnosticDetailedResultsService extends TeamRawService implements IDiagnosticDetailedResultsService
{
	private static final String DISPOSITION_HEADER = "Content-Disposition";
	/**
	 * Makes clients save the body as a file named diagnostics.zip instead of displaying it.
	 */
	private static final String DISPOSITION_ATTATCHMENT = "attachment; filename=diagnostics.zip";
	
	/**
	 * CRLF line ends are written into metadata.txt whatever the server platform.
	 */
	private static final String LINE_SEPARATOR = "\r\n";
	private static final String EXECUTED_AT_STRING = "Test completed at {0}" + LINE_SEPARATOR;
	/**
	 * The literal joins "Overall status: " and " {0}", so a status of OK is written as "Overall
	 * status:  OK", with two spaces before it.
	 */
	private static final String OVERALL_STATUS_STRING = "Overall status: " + " {0}" + LINE_SEPARATOR;

	/**
	 * These are message keys, not text: Messages.getServerString resolves them, and the execution
	 * message is bound with the diagnostic id.
	 */
	private static final String NLS_ERROR_DURING_DIAGNOSTIC_EXECUTION = "DiagnosticDetailedResultsService.ErrorExecutingDiagnostic";
	private static final String NLS_ERROR_FINDING_DIAGNOSTIC_DESCRIPTIONS = "DiagnosticDetailedResultsService.ErrorProcessingDiagnostic";
	
	private static final String CSRF_DENIED_MESSAGE = "The permission has been denied because this request might have been forged by a malicous website.";
	
    /**
     * Minimum length of the S parameter; an absent or shorter value is treated as a possible
     * forged request.
     */
    private static final int REQUIRED_CSRF_LENGTH = 5;
    private static final String CSRF_PARAMETER_NAME = "S";
    
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// validate that this isn't a cross-site request forgery (CSRF) 
		if (couldBeCSRFAttack(request)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, CSRF_DENIED_MESSAGE);
			return;
		}
        
		// The request has already passed the token check, so the possible-CSRF flag is cleared
		// only around the permission check. The prior value returned here is put back in finally,
		// whether the check passes or throws.
		Boolean previousCSRFValue = SecurityHelper.setCouldBeSCRFAttack(false);
		try {
			getPermissionService().assertPermission("JazzAdmins");
		} catch (PermissionDeniedException e) {
		    response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		    return;
		}
		finally {
			SecurityHelper.setCouldBeSCRFAttack(previousCSRFValue);
		}			// restore the previous CSRF setting
		
		try {
			// A failure to list the diagnostics is only logged, so results that are already stored
			// can still be packaged below.
			runInvisibleTests();
		} catch (TeamServiceRegistryException e) {
			String message = Messages.getServerString(NLS_ERROR_FINDING_DIAGNOSTIC_DESCRIPTIONS);
			getLog().error(message, e);	// keep going; not a fatal error
		}
		
		// Stays null if building fails, so the finally below deletes nothing in that case.
		File responseTempFile = null;
		try {
			try {
				responseTempFile = buildResponseInTempFile();
			} catch (TeamRepositoryException e) {
				getLog().debug("Error getting diagnostics results", e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
				return;
			} catch (IOException e) {
				getLog().debug("Error getting diagnostics results", e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
				return;
			}
			
			// Headers must be set before the output stream is written, or a response that is
			// already committed would go out without them.
			response.setHeader(DISPOSITION_HEADER, DISPOSITION_ATTATCHMENT);
			response.setContentType("application/octet-stream");
			
			OutputStream responseStream = response.getOutputStream();	
			readFileIntoStream(responseTempFile, responseStream);
			responseStream.flush();
		}
		finally {
			if (responseTempFile != null)
				responseTempFile.delete();	// always delete the temp file
		}
	}
	
    /**
     * Each diagnostic whose isVisible is false is looked up by id and executed on this thread with
     * a monitor that ignores progress reports. A TeamRepositoryException from one test is logged
     * with its id, and the loop moves on to the next test.
     */
    private void runInvisibleTests() throws com.ibm.team.repository.common.transport.TeamServiceRegistryException {
    	// In order to get the latest diagnostic information, we re-run all invisible diagnostics.
    	DiagnosticDescriptor[] descriptions = DiagnosticRegistry.INSTANCE.getAllDiagnosticDescriptions();
		for (DiagnosticDescriptor description : descriptions) {
			if (description.isVisible())
				continue;
			String id = description.getId();
			IDiagnostic test = DiagnosticRegistry.INSTANCE.getDiagnosticForId(id);
			IProgressMonitor monitor = new NullProgressMonitor();
			try {
				test.execute(monitor);
			} catch (TeamRepositoryException e) {
				String pattern = Messages.getServerString(NLS_ERROR_DURING_DIAGNOSTIC_EXECUTION);
				String message = NLS.bind(pattern, id);
				getLog().error(message, e);
				// not a fatal error; continue with the other tests
			}
		}
	}

	/**
	 * Returns false at once when SecurityHelper reports that no CSRF check applies. Otherwise S
	 * must be at least five characters long and must be a suffix of the session id. For session id
	 * ABCDEF12345, the value 12345 passes, while 1234 (too short) or 99999 (not a suffix) is
	 * refused.
	 */
	private boolean couldBeCSRFAttack(HttpServletRequest request) {
        // validate that this isn't a cross-site request forgery (CSRF) 
        if (!SecurityHelper.couldBeCSRFAttack())
            return false;
        
        String csrfParameter = request.getParameter(CSRF_PARAMETER_NAME);
        if (csrfParameter == null || csrfParameter.length() < REQUIRED_CSRF_LENGTH)
            return true;
        
        String jsessionId = request.getSession().getId();
        if (!jsessionId.endsWith(csrfParameter))
            return true;
        
        return false;
    }

    /**
     * The metadata and the detailed entries come from the same results list and the same
     * active-descriptor filter, so both cover the same tests.
     */
    private File buildResponseInTempFile() throws TeamRepositoryException, IOException {
		List<DiagnosticTestResultItem> results = getDiagnosticResultService().getAllResults();
		File responseTempFile = createTempFile("DiagnosticRestService_buildResponseInTempFile", "zip");
		FileOutputStream st = new FileOutputStream(responseTempFile);
		try {
			// Closing the zip stream in the inner finally writes the zip's central directory and
			// also closes st. st.close in the outer finally still runs if something fails before
			// that.
			ZipOutputStream zipStream = new ZipOutputStream(st);
			
			// Store the metadata file first
			File metadataFile = createMetadataFile(results);
			try {
				// The summary entry is stamped with the current time, while each detailed entry
				// uses its test's execution time.
				readFileIntoZipStream(metadataFile, zipStream, "metadata.txt", new java.util.Date().getTime());
			}
			finally {
				metadataFile.delete();	// always delete the temp file
			}
			
			try {
				for (DiagnosticTestResultItem result : results) {
					String id = result.getTestId();
					DiagnosticDescriptor desc = DiagnosticRegistry.INSTANCE.getDescriptionForId(id);
					if (desc == null)		// skip results without an active diagnostic
						continue;
					
					writeDetailedOutput(result, zipStream);
				}
			}
			finally {
				zipStream.close();
			}
		}
		finally {
			st.close();
		}
		return responseTempFile;
    }
    
	/**
	 * Writes one block for each result with an active descriptor: a dashed separator, the title,
	 * the description, the completion time in the default locale's date-time format, the status,
	 * and the long status description when present. The caller owns the returned file and must
	 * delete it.
	 */
	private File createMetadataFile(List<DiagnosticTestResultItem> results) throws IOException {
		File f = createTempFile("DiagnosticRestService_createMetadataFile", "txt");
		FileOutputStream st = new FileOutputStream(f);
		try {
			for (DiagnosticTestResultItem result : results) {
				String id = result.getTestId();
				DiagnosticDescriptor desc = DiagnosticRegistry.INSTANCE.getDescriptionForId(id);
				if (desc == null)		// skip results without an active diagnostic
					continue;
				
				write(LINE_SEPARATOR + "-----------------------------------------" + LINE_SEPARATOR, st);
				write(desc.getTitle(), st);
				write(LINE_SEPARATOR, st);
				write(desc.getDescription(), st);
				write(LINE_SEPARATOR, st);
				
				Timestamp executionTime = result.getExecutionTime();
				String dateString = DateFormat.getDateTimeInstance().format(executionTime);
				write(NLS.bind(EXECUTED_AT_STRING, dateString), st);
				
				String status = result.getStatus();
				write(NLS.bind(OVERALL_STATUS_STRING, status), st);
				
				String longStatusDescription = result.getLongStatusDescription();
				if (longStatusDescription != null) {
					write(longStatusDescription, st);
					write(LINE_SEPARATOR, st);
				}
			}
			// Returning inside try still runs the finally, so the stream is closed before the
			// caller reads the file.
			return f;
		} finally {
			st.close();
		}
	}

	/**
	 * Writes the string's UTF-8 bytes with no terminator; callers add LINE_SEPARATOR themselves.
	 */
	private void write(String st, OutputStream outputStream) throws IOException {
		outputStream.write(st.getBytes("UTF-8"));
	}
	
	/**
	 * Tests without service file output add no entry. The entry is named by the test id plus the
	 * diagnostic's file extension, so id sample with extension log becomes sample.log, and with no
	 * extension it is just sample.
	 */
	private void writeDetailedOutput(DiagnosticTestResultItem testResult, ZipOutputStream zip) throws IOException, TeamRepositoryException {
		IContent serviceFileOutput = testResult.getServiceFileOutput();
		
		if (serviceFileOutput != null) {
			String zipEntryBaseName = testResult.getTestId();
			String zipEntryExtension = getZipEntryExtension(testResult);
			String zipEntryName = zipEntryBaseName;
			if (zipEntryExtension != null)
				zipEntryName += "." + zipEntryExtension;
			long zipEntryTime = testResult.getExecutionTime().getTime();
			appendContent(serviceFileOutput, zip, zipEntryName, zipEntryTime);
		}
	}
	
	/**
	 * Registry errors are rethrown as TeamRepositoryException. A null return, when no active
	 * diagnostic has this id, leaves the entry name without an extension.
	 */
	private String getZipEntryExtension(DiagnosticTestResultItem testResult) throws TeamRepositoryException {
        String id = testResult.getTestId();
        
        IDiagnostic diagnostic;
        try {
			diagnostic = DiagnosticRegistry.INSTANCE.getDiagnosticForId(id);
        } catch (TeamServiceRegistryException e) {
			throw new TeamRepositoryException(e);
        }
		if (diagnostic == null)
			return null;
		return diagnostic.getServiceFileExtension();
	}

	private void appendContent(IContent serviceFileContent, ZipOutputStream zip, String zipEntryName, long zipEntryTime) throws IOException, TeamRepositoryException {
		// The content UUID in the prefix keeps the temp names of different contents apart; a null
		// suffix makes File.createTempFile use ".tmp".
		File contentTempFile = createTempFile("DiagnosticRestService_appendContent" + serviceFileContent.getContentId().getUuidValue(), null);
		try {
			OutputStream st = new BufferedOutputStream(new FileOutputStream(contentTempFile));
			try {
				getContentService().retrieveContent(serviceFileContent, st);
			} finally {
				// Closing before the copy flushes the buffered bytes, so the file length read by
				// readFileIntoZipStream covers all retrieved content.
				st.close();
			}
			readFileIntoZipStream(contentTempFile, zip, zipEntryName, zipEntryTime);
		} finally {
			contentTempFile.delete();	// always delete the temp file
		}
	}

	private File createTempFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix);
	}
	
	/*
	 * Read a file into an OutputStream using Java IO and NIO.
	 */
	private void readFileIntoStream(final File inFile, OutputStream out) throws IOException {
        // transferTo may move fewer bytes than requested, so the loop resumes at offset
        // bytesCopied until it reaches the length measured here. For a 10,000-byte file, a first
        // call that copies 8,192 bytes leads to a second call at offset 8,192 for the remaining
        // 1,808.
        final long length = inFile.length();
        // This wrapping channel is never closed, since closing it would close the response stream.
        WritableByteChannel outChannel = Channels.newChannel(out);
        
        FileInputStream in = new FileInputStream(inFile);
        try {
            FileChannel inputChannel=in.getChannel();
            
            try {
                long bytesCopied=0;
                while(bytesCopied<length)
                    bytesCopied+=inputChannel.transferTo(bytesCopied, length-bytesCopied, outChannel);
            }
            finally {
                inputChannel.close();
            }
        } finally {
            in.close();
        }
    }
    
	/**
	 * Adds one DEFLATED entry holding the whole file, with the given name and time, and declares
	 * the file length as its uncompressed size. closeEntry in finally ends the entry even when the
	 * copy fails.
	 */
	private void readFileIntoZipStream(final File inFile, ZipOutputStream zip, String zipEntryName, long time) throws IOException {
        final long length = inFile.length();
        ZipEntry entry = new ZipEntry(zipEntryName);	// one Zip entry per file
        entry.setTime(time);				// set the entry time
		entry.setMethod(ZipEntry.DEFLATED);
		entry.setSize(length);
		zip.putNextEntry(entry);
		try {
            // Writes through this channel go into the zip stream and are compressed into the
            // current entry. The channel is left open because closing it would close the whole zip
            // stream.
            WritableByteChannel zipChannel = Channels.newChannel(zip);
            
            FileInputStream input = new FileInputStream(inFile);
            try {
                FileChannel inputChannel=input.getChannel();
                
                try {
                    long bytesCopied=0;
                    while(bytesCopied<length)
                        bytesCopied+=inputChannel.transferTo(bytesCopied, length-bytesCopied, zipChannel);
                }
                finally {
                    inputChannel.close();
                }
            } finally {
                input.close();
            }
		} finally {
			zip.closeEntry();
		}
    }
    
    private IContentService getContentService() {
		return getService(IContentService.class);
	}
    
    private IDiagnosticResultService getDiagnosticResultService() {
		return getService(IDiagnosticResultService.class);
	}
    
	private IPermissionService getPermissionService() {
        return (IPermissionService)getService(IPermissionService.class);
    }
}
