/*
 * Stages content in an "unclaimed" subdirectory of the server's configured temporary directory,
 * deletes those files once they age out, and stores or reads repository content through a content
 * service. The constructor creates both directories, so an instance can write files straight away.
 * addContentsInTempDir fills the directory, and cleanupIfNecessary deletes files that have gone
 * unmodified too long; callers must invoke it themselves. The store and retrieve methods use the
 * service given to the constructor unless another one is passed.
 */
package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.service.internal.ServerConfiguration;
import com.ibm.team.repository.service.internal.replication.util.MonitoredInputStream;
import com.ibm.team.repository.service.internal.replication.util.ReplicationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Utility functions for handling Content 
 */
public class ContentUtil {
	/**
	 * Minimum gap between cleanup runs, in seconds; it is multiplied by 1000 before being compared
	 * with millisecond clock readings.
	 */
	private long CLEANUP_PERIOD = 100;
	/**
	 * Age in seconds after which an unclaimed file is deleted, measured from its last-modified
	 * time.
	 */
	private long MAX_TMPFILE_LIFESPAN = 60;

    private File contentsTempDir_;
	/**
	 * Lock guarding lastCleanupTime so that concurrent callers agree on which one runs a cleanup.
	 */
	private Object tempDir_ = new Object();
	/**
	 * Starts at zero, so the first call to cleanupIfNecessary runs a cleanup.
	 */
	private long lastCleanupTime = 0;

    private ITeamContentService contentService;
    
    public ContentUtil(ITeamContentService service) {
        this.contentService = service;
        initializeContentDir();
    }
    
    /**
     * Resolves the "tmpdir" property of the com.ibm.team.repository configuration, then ensures
     * that directory and its "unclaimed" child exist; a failure in either step throws a
     * RuntimeException out of the constructor.
     */
    private void initializeContentDir() {
		String transientStorageDirName = ServerConfiguration.INSTANCE.getStringConfigProperty("com.ibm.team.repository", "tmpdir");
		File transientStorageDir = new File(transientStorageDirName);
		ensureDirectoryExists(transientStorageDir);
        contentsTempDir_ = new File(transientStorageDir, "unclaimed");   //$NON-NLS-1$
        ensureDirectoryExists(contentsTempDir_);
	}
	    
	/**
	 * Accepts an existing directory and creates a missing one along with any missing parents. It
	 * throws a RuntimeException naming the path if the path is a plain file or cannot be created.
	 */
	private static void ensureDirectoryExists(File dirname) {
		if (dirname.exists()) {
			if (!dirname.isDirectory()) {
				String pattern = Messages.getServerString("ContentUtil.NotADirectory"); //$NON-NLS-1$
				String message = NLS.bind(pattern, dirname, new Object[]{});
				throw new RuntimeException(message);
			}
		}
		else {
			if (!dirname.mkdirs()) {
				String pattern = Messages.getServerString("ContentUtil.CannotCreateTempDir"); //$NON-NLS-1$
				String message = NLS.bind(pattern, dirname, new Object[]{});
				throw new RuntimeException(message);
			}
		}
	}
		
	/**
	 * Copies the stream into a file named after contentId in the unclaimed directory, replacing
	 * any file of that name. It reads 1024 bytes at a time until read returns -1 and leaves the
	 * input stream open for the caller.
	 */
	public void addContentsInTempDir(String contentId, InputStream inputStream) throws IOException {
		File outputFile = new File(contentsTempDir_, contentId);
		FileOutputStream out=new FileOutputStream(outputFile);
		byte[] inbytes = new byte[1024];
		int numbytes;
		for( numbytes = inputStream.read(inbytes); numbytes > -1; numbytes = inputStream.read(inbytes)) {
			out.write(inbytes,0,numbytes);
		}
		out.close();
	}

	public void cleanupIfNecessary() {
		boolean runCleanup = false;
		// Only the check and the timestamp update are locked; the directory scan runs outside the
		// lock. Because the timestamp is advanced before the scan starts, other callers within the
		// next 100 seconds skip it. Example: a cleanup at 5,000 ms bars another until the clock
		// passes 105,000 ms.
		synchronized(tempDir_) {
			long currentTime = System.currentTimeMillis();
			if( ((currentTime - lastCleanupTime) > CLEANUP_PERIOD*1000) ) {
				runCleanup = true;
				lastCleanupTime = System.currentTimeMillis();
			}
		}
		if( runCleanup ) {
			periodicCleanup();
		}
	}
	
	/**
	 * Deletes each entry whose last-modified time is more than 60 seconds old, so a file rewritten
	 * recently is spared; a failed delete is not reported.
	 */
	private void periodicCleanup() {
		String[] unclaimedContentTempFiles = contentsTempDir_.list();
		for(int i=0; i<unclaimedContentTempFiles.length; i++) {
			String tmpFileName = unclaimedContentTempFiles[i];
			File tmpFile = new File(contentsTempDir_, tmpFileName);
			long creationTime = tmpFile.lastModified();
			if( (System.currentTimeMillis() - creationTime)>MAX_TMPFILE_LIFESPAN*1000 ) {
				tmpFile.delete();
			}
		}
	}
    
    /**
     * Stores the content of inputStream as an IContent
     * 
     * @see IContent
     */
    public void storeContent(Content content, InputStream inputStream) throws TeamRepositoryException
    {
       storeContent(content, inputStream, contentService);
    }

    public void storeContent(Content content, InputStream inputStream, ITeamContentService contentSvc) throws TeamRepositoryException
    {
		// Type and encoding must both be set and a stream must be given before anything is stored;
		// otherwise an IllegalArgumentException with no message is thrown.
		if (content.getContentType() == null || content.getCharacterEncoding() == null)
			throw new IllegalArgumentException();
		if (inputStream == null)
			throw new IllegalArgumentException();

		ReplicationUtil.INSTANCE.internalStoreContent(contentSvc, content, inputStream);
    }
    
    /**
     * Retrieves the stream for content.
     * 
     * @see IContent
     */
    public InputStream retrieveContentStream(IContent content, IProgressMonitor monitor) throws TeamRepositoryException
    {
        return retrieveContentStream(content, contentService, monitor);
    }

    /**
     * Rejects a missing content ID first, then looks the content up by its UUID string. The
     * returned stream is wrapped so that reading it reports progress to the monitor against the
     * content's size. An IOException from the service becomes a TeamRepositoryException.
     */
    public InputStream retrieveContentStream(IContent content, ITeamContentService contentSvc, IProgressMonitor monitor) throws TeamRepositoryException
    {   
        UUID contentId = content.getContentId();
        if (contentId == null)
        	throw new TeamRepositoryException(Messages.getServerString("ContentUtil.InvalidContentId")); //$NON-NLS-1$
        
        String uuidstr = contentId.getUuidValue();
        
        try
        {
            TeamContent tcontent = contentSvc.get(uuidstr);
	        return new MonitoredInputStream(tcontent.getInputStream(), 1, tcontent.getSize(), monitor, Messages.getServerString("ContentUtil.RetrieveContent")); //$NON-NLS-1$
        } catch (IOException e)
        {
        	throw new TeamRepositoryException(Messages.getServerString("ContentUtil.ErrorRetrievingContent"), e); //$NON-NLS-1$
        }  
    }	    
}
