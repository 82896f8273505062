package com.ibm.rdm.fronting.server.services.doors.migration.internal.dbtraverse.walker;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.doors.DoorsServiceConstants;
import com.ibm.rdm.fronting.server.services.doors.utils.ResourceNameUtils;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Walks the DOORS Database using the Apache directory walking library.
 * 
 * 
 */
public abstract class BaseDoorsDatabaseWalker extends DirectoryWalker {

	IHttpClientWrapperService httpClient;
	IInternalHttpServiceExecutionContext context;
	
	private static Log logger = LogFactory.getLog(BaseDoorsDatabaseWalker.class);	
	
	// The number of Files traversed
	public volatile long filesRead = 0;
	
	// The number of Bytes traversed
	public volatile long bytesRead  = 0;
	
	String doorsDBRootCanonicalName = "";
	String doorsDBRoot;
	File doorsDBRootFile = null;
	String dbSubPath = "";
	
	
	public BaseDoorsDatabaseWalker(IInternalHttpServiceExecutionContext context, 
			                         String rootDirectory, 
			                         String dbSubPath, 
			                         String fileFilter) throws IOException {
		// Visible entries only, names matched against the caller's regex, and a depth limit of -1
		// so the walk has no depth bound.
		super(
				HiddenFileFilter.VISIBLE, 
				new RegexFileFilter(fileFilter),
				-1
		       );
		
		this.dbSubPath = dbSubPath;
		doorsDBRoot = rootDirectory;
		doorsDBRootFile = new File(doorsDBRoot);
		// Resolved once here so fileToResourceName can strip this prefix from each canonical file
		// path.
		doorsDBRootCanonicalName = doorsDBRootFile.getCanonicalPath();
		// The walk starts at the sub-area below the root, while resource names stay relative to
		// the root itself.
		directoryName = rootDirectory + File.separatorChar + dbSubPath;		
		
		this.httpClient = context.getService(IHttpClientWrapperService.class);		
		this.context = context;
	}

	public Collection<String> results;
  private String directoryName = null;
  
	/**
	 * Builds a fresh results collection on every call; an IOException from the walk is printed and
	 * not rethrown, so callers only see the failures the subclasses added to results.
	 */
	public void start() {
		results = new ArrayList<String>();
		try {
			walk(new File(directoryName), results);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
	
    protected void handleEnd(Collection results) {
    	    logger.info(Messages.getString("BaseDoorsDatabaseWalker.CompletedScan")); //$NON-NLS-1$
    }
	
    
	/**
	 * Post a string resource to a storage namespace.
	 * 
	 * @param resourceContent	- The content of the resource
	 * @param resourceName		- The resource name within that namespace
	 * @param storageNamespace	- The Namespace itself
	 * @return	The string form of the response
	 * @throws Exception 
	 */
	protected String postResourceStringToNamespace(String resourceContent, 
							String resourceName, 
							String storageNamespace, 
							String contentType) throws Exception {
		HttpResponse response = null;
		String storageURL = Config.getInstance().getJFSStorageUrl() + storageNamespace;
		
		// The response is released in the finally block even though only its string form is
		// returned.
		response = httpClient.postResource(storageURL, resourceContent, contentType, resourceName, context.getRequest());
			try {
				return response.toString();
			} finally {
				httpClient.finalizeResponse(response);
		}
	}
    
	/**
	 * Given a stream resource, posts it to a Namespace using streaming.
	 * 
	 * @param stream - The Stream that made the file
	 * @param streamLength - The length of the stream
	 * @param resourceName - The name to give the stream in the target Jazz Storage Namespace
	 * @return String containing the location of the resource
	 * @throws Exception
	 */
	protected String postStreamResourceToNamespace(InputStream stream, long streamLength, String resourceName) throws Exception {
		String storageURL;
		HttpResponse response = null;
		byte [] contentBytes;
		
		storageURL = Config.getInstance().getJFSStorageUrl() + DoorsServiceConstants.getDOORSDataNamespace();
		
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("Content-Type", "application/octet-stream"); //$NON-NLS-1$ //$NON-NLS-2$
		if (resourceName != null) {
			requestHeaderAttributes.put("Name", resourceName); //$NON-NLS-1$
		}
		
		String location = ""; //$NON-NLS-1$
		try {
			try {
      		
				// Attempt to optimize by stream-posting to existing resource
				// if possible
				if (requestHeaderAttributes.containsKey("Name")) { //$NON-NLS-1$
					// Use Content-Name
					String targetLocation = storageURL + "/" + resourceName; //$NON-NLS-1$
					// A HEAD probe picks the method: anything other than 404 or 410 is treated as
					// existing and overwritten with PUT, and a missing resource is created by POST
					// under the given name.
					response = httpClient.headResource(targetLocation, context.getRequest());
					int rc = response.getStatusLine().getStatusCode();
					// The HEAD response is released at once so the next request does not run while
					// it is still held.
					httpClient.finalizeResponse(response);
					response = null;
					
					if (rc != HttpStatus.SC_NOT_FOUND && rc != HttpStatus.SC_GONE) {
						// The whole stream is read into memory before sending, so heap use grows
						// with the file size.
						contentBytes = StreamUtil.toBytes(stream);
						response = httpClient.putResource(targetLocation, contentBytes, streamLength, "application/octet-stream",	context.getRequest()); //$NON-NLS-1$
						// A PUT reports where it stored the data in Content-Location, while the
						// POST below reports it in Location.
						location =  response.getFirstHeader("Content-Location").getValue(); //$NON-NLS-1$
					} else {
						contentBytes = StreamUtil.toBytes(stream);
						response = httpClient.postResource(storageURL, contentBytes, streamLength, "application/octet-stream", resourceName, context.getRequest());									 //$NON-NLS-1$
						location =  response.getFirstHeader("Location").getValue(); //$NON-NLS-1$
					}	
				} else {
					// Note - this puts the data without giving it a name
					contentBytes = StreamUtil.toBytes(stream);	
					response = httpClient.putResource(storageURL, contentBytes, streamLength, "application/octet-stream",	context.getRequest()); //$NON-NLS-1$
					location =  response.getFirstHeader("Content-Location").getValue(); //$NON-NLS-1$
				}
			
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		} finally {
			logger.debug(Messages.getString("BaseDoorsDatabaseWalker.StoredToLocation") + location); //$NON-NLS-1$
			// If the request itself threw, response is still null here.
			if (response != null) {
				logger.debug(Messages.getString("BaseDoorsDatabaseWalker.ResponseWas")+response.getStatusLine().getStatusCode()); //$NON-NLS-1$
				httpClient.finalizeResponse(response);
			}
			try {
				// The caller's stream is always closed here, even when the upload fails.
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
		
		return location;
	}	
	
	/**
	 * Given a File referenced with regard to the currently configured DOORSDB root
	 * directory, map the file name relative to that root to a Jazz resource name.
	 * <br>
	 * The name segments actually correspond to the structure of DOORS Database
	 * Resources
	 * @param f - the File
	 * @return mapped name
	 * @throws IOException
	 */
	public String fileToResourceName(File f) throws IOException {		
		// Both paths are canonical so the root prefix lines up. For example, with root /db and
		// file /db/conf/a, the +1 drops the separator and gives "conf/a". The file must lie
		// strictly below the root.
		String filename = f.getCanonicalPath();
		String shortName = filename.substring(doorsDBRootCanonicalName.length() + 1);
		return ResourceNameUtils.doorsHttpToJazz(shortName);
	}
	
}
