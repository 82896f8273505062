/*
 * Checks that a DOORS database subtree was copied into the DOORS data namespace of Jazz storage.
 * For each file it GETs the stored resource and compares its bytes with the local file, or only
 * checks existence with HEAD when the file is empty. Each directory is checked with HEAD. The
 * resource name comes from the canonical path with the root prefix and one separator removed,
 * mapped by ResourceNameUtils.doorsHttpToJazz. Mismatches and errors are only logged, never added
 * to the walk results, so the walk always goes on to the next entry.
 */
package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.doors.DoorsServiceConstants;
import com.ibm.rdm.fronting.server.services.doors.utils.ResourceNameUtils;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Walks DOORSDB and verifies that all files are migrated.
 * 
 * 
 */
public class DoorsDBFileVerificationWalker extends BaseDoorsDatabaseWalker {

	private static Log logger = LogFactory.getLog(DoorsDBFileVerificationWalker.class);	
	
	public DoorsDBFileVerificationWalker(IInternalHttpServiceExecutionContext context, 
                               String dbPath, 
                               String dbSubPath,
                               String fileFilter) 
                               throws IOException {
     super(context, dbPath, dbSubPath, fileFilter);
	}
	
	/**
	 * Builds the URL as storage URL + namespace + "/" + resourceName and GETs it. The caller owns
	 * the returned content stream and must close it.
	 */
	private InputStream getStreamResource(String resourceContentPath, String namespaceName, String resourceName) 
	throws Exception {
		HttpResponse response = null;
				
		String namespaceUrl =  Config.getInstance().getJFSStorageUrl() + namespaceName;
		
		try {				
		
			{
				String targetLocation = namespaceUrl + "/" + resourceName;  //$NON-NLS-1$
			
				response = httpClient.getResource(targetLocation, context.getRequest());
				// Any status other than 200, including 404, releases the response and fails, so
				// the caller sees an exception rather than a false result.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					httpClient.finalizeResponse(response);
					throw new Exception(Messages.getString("DoorsDBFileVerificationWalker.GETFailed")+response);	 //$NON-NLS-1$
				}
				return response.getEntity().getContent();				
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	
	/**
	 * Returns true only for a 200 HEAD reply; the finally releases the response on every path once
	 * one was received, including the early true return.
	 */
	private boolean checkHead(String resourceContentPath, String namespaceName, String resourceName) 
	throws Exception {
		HttpResponse response = null;
				
		String namespaceUrl =  Config.getInstance().getJFSStorageUrl() + namespaceName;
		
		try {	
			{
				String targetLocation = namespaceUrl + "/" + resourceName;  //$NON-NLS-1$
				
				response = httpClient.headResource(targetLocation, context.getRequest());
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return true;
				}
			}
			// Any status other than OK means the resource was not found
			return false;
			
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (response != null)
			  httpClient.finalizeResponse(response);
		}			
	}
	
	/**
	 * Compare two streams and ensure equality
	 * @param in1
	 * @param in2
	 * @return
	 * @throws Exception 
	 */
    private boolean compareByteStreams(InputStream in1, InputStream in2) throws Exception {
        // Compares content only, so the way a stream splits its data across reads does not
        // affect the result.
        return IOUtils.contentEquals(in1, in2);
    }  
    
	private void processSingleFile(File f) throws Exception {
		InputStream fileInputStream = null;

		try {
			fileInputStream = new FileInputStream(f);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		try {
				String filename = f.getCanonicalPath();
				String shortName = filename.substring(doorsDBRootCanonicalName.length() + 1);
				String resourceName = ResourceNameUtils.doorsHttpToJazz(shortName);
				
				InputStream jazzStream = getStreamResource("",DoorsServiceConstants.getDOORSDataNamespace(), resourceName);
				
				boolean result = false;
				// For a freshly opened FileInputStream, available() gives the remaining bytes. A
				// zero-byte file has no content to compare, so only its existence is checked.
				if (fileInputStream.available()>0) 
					result = compareByteStreams(fileInputStream, jazzStream);				
				else
					result = checkHead("",DoorsServiceConstants.getDOORSDataNamespace(), resourceName);
					
				if (!result)
					logger.error(Messages.getString("DoorsDBFileVerificationWalker.StreamsDidNotMatch")+resourceName); //$NON-NLS-1$
				
				// Both streams are closed here on success; the finally closes the file stream
				// again, which FileInputStream allows without error.
				try {		
					fileInputStream.close();
				} catch (Exception e2) {
					logger.error(Messages.getString("DoorsDBFileVerificationWalker.FailureClosingFileStream")+e2); //$NON-NLS-1$
				}
				
				try {		
					jazzStream.close();
				} catch (Exception e2) {
					logger.error(Messages.getString("DoorsDBFileVerificationWalker.FailureClosingJazzStream")+e2); //$NON-NLS-1$
				}
		} catch (Exception e) {
				logger.error(Messages.getString("DoorsDBFileVerificationWalker.BadThingHappened")+e+"\n"+f.getCanonicalPath()); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			try {		
				fileInputStream.close();
			} catch (Exception e2) {
				e2.printStackTrace();
				// A failure to close is rethrown to handleFile, which logs it and carries on with
				// the walk.
				throw e2;
			}
		}
	}
	
	/**
	 * Called on an individual File or Directory
	 * @param f
	 * @param depth
	 * @param results
	 */
	protected void handleFile(File f, int depth, Collection results) 		{
		try {
			// Counted before processing, so files whose check fails are still included in
			// filesRead.
			filesRead++;
			
			processSingleFile(f);

		} catch (Exception e) {
			// Record the existence of failures
			logger.error(Messages.getString("DoorsDBFileVerificationWalker.DroppingExceptionOnTheFloor")+e); //$NON-NLS-1$
		} 
	}	

	/**
	 * If the file is a directory, validate that is exists.
	 */

	protected boolean handleDirectory(File d, int depth, Collection results)  {		
		
		// Directories add to filesRead as well, so the total counts both files and directories.
		filesRead++;
		// We also validate directories
		try {
				String filename = d.getCanonicalPath();
				// Skips any path that is not longer than the root plus a separator. For example,
				// with root "/db" (length 3), the path "/db" has length 3, which is less than 4.
				if (filename.length() < (doorsDBRootCanonicalName.length() + 1)) {
					// If we happen to get the root directory
					return true;
				}
				// With root "/db", the directory "/db/conf" gives the short name "conf" before
				// mapping.
				String shortName = filename.substring(doorsDBRootCanonicalName.length() + 1);
				String resourceName = ResourceNameUtils.doorsHttpToJazz(shortName);
				
				
				boolean result = checkHead("",DoorsServiceConstants.getDOORSDataNamespace(), resourceName);
					
				if (!result)
					logger.error(Messages.getString("DoorsDBFileVerificationWalker.DirectoryDidNotMatch")+resourceName); //$NON-NLS-1$
									
		} catch (Exception e) {
				// getCanonicalPath can itself throw IOException while the error is being reported,
				// so the original error, the reporting error and the directory are logged together
				// instead.
				try {
					logger.error(Messages.getString("DoorsDBFileVerificationWalker.BadThingHappened")+e+"\n"+d.getCanonicalPath()); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (IOException e1) {
					logger.error(NLS.bind(Messages.getString("DoorsDBFileVerificationWalker.ErrorReportingError"), //$NON-NLS-1$
							new String[] {String.valueOf(e1), String.valueOf(e), String.valueOf(d)}));
				}
		}
		
		// Always returning true makes the walker descend into every directory, whether or not its
		// check passed.
		return true;					
	}
}
