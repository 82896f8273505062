/*
 * Writes one downloaded file's content into its local file storage and records the content hash
 * and size on the shared DeferredFileLoadInformation, or only drains the stream when writing is
 * skipped. Before writing, the stored file options can be extended with caller-supplied properties
 * and a modification timestamp. The write can run under another identity through switchAuth and
 * unSwitchAuth. downloadFailed turns a deleted-content failure into a placeholder write by calling
 * back into downloadStreamAcquired. Any exception from the download is logged and rethrown as a
 * TeamRepositoryException.
 */
package com.ibm.team.enterprise.scmee.common;

import com.ibm.team.enterprise.scmee.common.messages.SCMEECommonMessages;
import com.ibm.team.filesystem.client.FileDownloadHandler;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.api.storage.FileOptionsFactory;
import com.ibm.team.filesystem.client.internal.content.DeletedContent;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.internal.repository.rcp.streams.DigestComputingInputStream;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.teamz.impersonation.CoreJNI;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * File download handler that can add extra file properties and the modification
 * timestamp to the stored file, and can write the file under the identity of a thread owner.
 */
@SuppressWarnings("restriction")
public class DownloadHandler extends FileDownloadHandler
{
    private static final Log LOG = LogFactory.getLog(DownloadHandler.class);
    
    private final IShareableInternal shareable;
    /**
     * Shared per-download state: reset at the start of each attempt, then read for options and
     * timestamp and updated with the hash, size, failure or deletion.
     */
    private final DeferredFileLoadInformation downloadInfo;
    /**
     * When true the stream is only read to the end for its digest, and a failed download leaves
     * the local file untouched.
     */
    private final boolean skipWrite;
    private final IDownloadListener downloadMonitor;
    /**
     * Passed to setContents and delete on the file storage; create does not receive it.
     */
    private final Shed shed;
    /**
     * May be null, in which case the identity switch and unswitch do nothing.
     */
    private final IThreadOwner threadOwner;
    /**
     * May be null or empty; either way no extra properties are added to the file options.
     */
    private final Map<String, String> additionalProperties;

    public DownloadHandler(IShareableInternal shareable, DeferredFileLoadInformation downloadInfo, IDownloadListener downloadMonitor, boolean skipWrite, Shed shed) {
        // Delegating constructors pass null for the thread owner and/or the additional properties
        // they leave out.
        this(shareable, downloadInfo, downloadMonitor, skipWrite, shed, null, null);
    }
    
    public DownloadHandler(IShareableInternal shareable, DeferredFileLoadInformation downloadInfo, IDownloadListener downloadMonitor, boolean skipWrite, Shed shed, IThreadOwner threadOwner) {
        this(shareable, downloadInfo, downloadMonitor, skipWrite, shed, threadOwner, null);
    }
    
    public DownloadHandler(IShareableInternal shareable, DeferredFileLoadInformation downloadInfo, IDownloadListener downloadMonitor, boolean skipWrite, Shed shed, Map<String,String> additionalProperties) {
        this(shareable, downloadInfo, downloadMonitor, skipWrite, shed, null, additionalProperties);
    }

    public DownloadHandler(IShareableInternal shareable, DeferredFileLoadInformation downloadInfo, IDownloadListener downloadMonitor, boolean skipWrite, Shed shed, IThreadOwner threadOwner, Map<String,String> additionalProperties) {
        this.shareable = shareable;
        this.downloadInfo = downloadInfo;
        this.skipWrite = skipWrite;
        this.downloadMonitor = downloadMonitor;
        this.shed = shed;      
        this.threadOwner = threadOwner;
        this.additionalProperties = additionalProperties;
    }

    @Override
    public void downloadStreamAcquired(IFileItemHandle item, IFileContent content, InputStream in) throws TeamRepositoryException
    {
        // Errors are collected rather than thrown at once so the unswitch error and the download
        // error can both be logged before one is thrown.
        Exception   downloadException = null;
        Exception   unswitchException = null;
        try
        {
            // reset the download info each time, this method can be called more than once
            this.downloadInfo.reset();

            if (this.downloadMonitor != null)
            {
                this.downloadMonitor.downloadStarted(this.shareable.getSandbox().getRoot(), this.shareable.getLocalPath(), this.downloadInfo.getContent().getEstimatedConvertedLength());
            }
            boolean completed = false;
            try
            {
                // Wrapping the stream lets the final digest and content size be taken after it is
                // consumed, whichever branch reads it.
                DigestComputingInputStream inStream = ContentHash.getDigestComputingStream(in);
                if (skipWrite)
                {
                    assert this.skipWrite;
                    read(inStream);  // throws IOException
                }
                else
                {
                    // Custom options are built only when there is something to add; a timestamp of
                    // -1 means none is to be recorded.
                    boolean        bAdd  = (additionalProperties == null)? false : !additionalProperties.isEmpty();
                    long           time  = downloadInfo.getModificationStampToProcess();
                    IFileOptions   fileOptions;
                    if(!bAdd && time == -1) fileOptions = downloadInfo.getFileOptions();
                    else
                    {
                        IFileOptions  options = downloadInfo.getFileOptions();
                        Map<String,String> properties = options.getProperties();
                        int size = 0;
                        if(bAdd)      size += additionalProperties.size();
                        if(time != -1) size++;
                        // Sized for all entries up front, e.g. 3 existing properties, 2 additional
                        // ones and a timestamp give a capacity of 3 + 3 = 6. Additional properties
                        // are put after the existing ones, so a duplicate key replaces the stored
                        // value, and the timestamp key is put last, replacing any earlier value
                        // for it.
                        Map<String,String> enhancedProperties = new HashMap<String,String>(properties.size()+size);
                        enhancedProperties.putAll(properties);
                        if(bAdd)
                        {
                            for (Map.Entry<String,String> entry : additionalProperties.entrySet())
                                enhancedProperties.put(entry.getKey(), entry.getValue());
                        }
                        if(time != -1) 
                            enhancedProperties.put("PrivateZOSProp_Timestamp", Long.toString(time, 10));
                        fileOptions = FileOptionsFactory.getFileOptions(false, options.getLineDelimiter(), options.getCharacterEncoding(), enhancedProperties);                        
                    }
                    // The switch, the write and the unswitch are kept in one try/finally so the
                    // thread always attempts to return to its own identity, even when create or
                    // setContents throws; a failed unswitch is recorded separately and
                    // reported after the write.
                    try { switchAuth(threadOwner);if (!this.downloadInfo.getShareable().getFileStorage().exists(null)){
                        // A missing file is created; an existing one has its contents replaced.
                        this.downloadInfo.getShareable().getFileStorage().create(fileOptions, inStream, null);
                    }
                    else{
                        this.downloadInfo.getShareable().getFileStorage().setContents(fileOptions, inStream, this.shed, null);
                    }
                    } catch (Exception e) {downloadException = e;}
                    finally {try {unSwitchAuth(threadOwner);} catch (Exception e) {unswitchException = e;}} 
                }               
                // Hash and size are recorded only after a write without error, or after a plain
                // read in skip mode.
                if(downloadException==null)
                {
                	this.downloadInfo.setContentUpdated(ContentHash.valueOf(inStream.getFinalDigest()), inStream.getContentSize());
                	completed = true;
            	}
            }
            finally
            {
                // A write that did not complete is removed from the file storage so no partial
                // content is left behind; in skip mode nothing was written, so nothing is deleted.
                if (!completed && !skipWrite)
                {
                    IFileStorage victim = this.shareable.getFileStorage();
                    victim.delete(this.shed, null);
                }
            }
        }
        catch (Exception e){downloadException = e;}
        // The unswitch error is logged before the download error so both show up when both fail;
        // then the download error is rethrown, or else the unswitch error is thrown.
        if (unswitchException != null)
        {           
            String errorMessage = NLS.bind(SCMEECommonMessages.DownloadHandler_0, this.shareable.getFullPath().toString(), new Object[] { unswitchException.getMessage() });
            LogUtility.logError(LOG, unswitchException, new String[] { errorMessage });
            // The unswitch error is thrown only when there is no download error to report instead.
            if (downloadException == null) throw new TeamRepositoryException(errorMessage, unswitchException);
        } 
        if (downloadException != null)
        {
            String errorMessage;
            // For file system errors the message names the repository item through the best-effort
            // getFullName, which may be null; other errors use the local shareable path.
            if(downloadException instanceof FileSystemException)
                errorMessage = NLS.bind(SCMEECommonMessages.DownloadHandler_1, getFullName(item), new Object[] { downloadException.getMessage() });
            else
                errorMessage = NLS.bind(SCMEECommonMessages.DownloadHandler_0, this.shareable.getFullPath().toString(), new Object[] { downloadException.getMessage() });
            LogUtility.logError(LOG, downloadException, new String[] { errorMessage });
            throw new TeamRepositoryException(errorMessage, downloadException);
        }
    }
    
    public void downloadFailed(IFileItemHandle item, IFileContent content, Exception e) {
        // The failure is recorded first, so it stays on the download info if the content is not a
        // deleted-content case.
        this.downloadInfo.setFailure(e);
        if (DeletedContent.isRootCauseDeletedContent(e)) {
            // Deleted content is replaced by a placeholder stream in the download's encoding and
            // written through the normal path.
            InputStream in = DeletedContent.getDeletedContentInputStream(this.downloadInfo.getEncoding());
            try {
                downloadStreamAcquired(item, content, in);
                // Overwrites the placeholder's hash and size with those of the original content,
                // then flags the content as deleted.
                this.downloadInfo.setContentUpdated(content.getHash(), content.getRawLength());
                this.downloadInfo.setContentDeleted();
            } catch (TeamRepositoryException e1) {
                // If the placeholder write fails, the original download failure is recorded again.
                this.downloadInfo.setFailure(e);
            }
        }
    }
    
    private static void read(InputStream in) throws IOException {
        // Drains the stream in 16000-byte chunks so the digest stream sees every byte; close
        // errors are ignored.
        byte[] b = new byte[16000];
        try {
            while (in.read(b) != -1) {
                /* continue */
            }
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
    
    /**
     * To log a full path in the caller is a best effort approach
     */
    private String getFullName(IFileItemHandle fileItem)
    {
        String fullName = null;
        try
        {
            // Resolves the repository from the component, the workspace from the sharing
            // descriptor, then asks the workspace connection for the item's path; any failure is
            // logged at info level and null is returned.
            IComponentHandle component = downloadInfo.getFileAreaUpdate().getComponent();
            ITeamRepository repository = (ITeamRepository)component.getOrigin();
            IWorkspaceHandle workspace = (IWorkspaceHandle)downloadInfo.getSharingDescriptor().getConnectionHandle();
            IWorkspaceConnection wsConnection = SCMPlatform.getWorkspaceManager(repository).getWorkspaceConnection(workspace, null);
            fullName = SCMEEUtils.getFileFullPath(wsConnection, component, fileItem, null);
        }
        catch (Exception e)
        {
            LogUtility.logInfo(LOG, e, new String[] { e.getMessage() });
        }   
        return fullName;
    }
    
    private final void switchAuth(IThreadOwner threadOwner) throws Exception
    {
        if(threadOwner != null)
        {
            // The last argument is true here and false in unSwitchAuth; a non-zero return code is
            // turned into an exception carrying that code.
            int secrc = CoreJNI.pThreadSecurity(threadOwner.getUserID(), threadOwner.getPassTicket(), threadOwner.getApplId(), true);
            if (secrc != 0) throw new Exception("ThreadSecurity error: rc="+secrc);
        }
    }
    
    private final void unSwitchAuth(IThreadOwner threadOwner) throws Exception
    {
        if(threadOwner != null)
        {
            int secrc = CoreJNI.pThreadSecurity(threadOwner.getUserID(), threadOwner.getPassTicket(), threadOwner.getApplId(), false);
            if (secrc != 0) throw new Exception("ThreadSecurity error: rc="+secrc);
        }
    }    
}
