/*
 * Loads queued file content into one data set: callers queue new and changed members with addFile
 * and modifyFile, then call updateDataSet once. updateDataSet prepares the data set through its
 * sandbox folder, streams each queued member through a content session into a DownloadHandler, and
 * waits for the session. It then retries members whose download failed on an unsupported encoding,
 * and finally frees the DD name. Failures are gathered into the errors list rather than thrown,
 * except cancellation, which surfaces as OperationCanceledException. An abort reported by a
 * member's failure stops further processing.
 */
package com.ibm.teamz.fileagent.internal.extensions.impl;

import com.ibm.jzos.ZFileException;
import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.Debugger;
import com.ibm.team.build.extensions.common.debug.IDebugLogger;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.debug.LogField;
import com.ibm.team.build.extensions.common.debug.Mnm;
import com.ibm.team.enterprise.common.BuildPropertyTable;
import com.ibm.team.enterprise.scmee.common.DeferredFileLoadInformation;
import com.ibm.team.enterprise.scmee.common.DownloadHandler;
import com.ibm.team.enterprise.scmee.common.IThreadOwner;
import com.ibm.team.enterprise.scmee.common.SCMEELoadTracing;
import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IFileContentManagerSession;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.teamz.dsdef.common.model.IDataSetDefinition;
import com.ibm.teamz.fileagent.DebuggerLoggerLoad;
import com.ibm.teamz.fileagent.internal.extensions.mutators.DataSetInfo;
import com.ibm.teamz.fileagent.internal.extensions.mutators.IDataSetUpdater;
import com.ibm.teamz.fileagent.internal.jzos.FileAgentJZOSException;
import com.ibm.teamz.fileagent.internal.messages.Messages;
import com.ibm.teamz.fileagent.internal.utility.Numerics;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Implementation of IDataSetUpdater
 **/


public class DataSetLoadUpdater implements IDataSetUpdater {

    private static final String cls = DataSetLoadUpdater.class.getSimpleName();

    /**
     * Thread count for content sessions, defaulting to SCMPlatform.getMaxContentThreads(). It is
     * static, so the value the constructor picks from build properties is shared by every instance
     * and stays in effect afterwards.
     */
    private static int numThread = SCMPlatform.getMaxContentThreads();

    /**
     * True when the record format is "U". It is set in handleDatasetBegin and read when the main
     * content session is created, which then gets 0 as its thread count.
     */
    private boolean bSpecialBinary = false;

    private final ITeamRepository repo;

    private final IDataSetDefinition dsdef;

    private final IDataSetInformation dsinfo;

    private final IComponent component;

    private final ISandbox sandbox;

    private final IDownloadListener downloadMonitor;

    private final IThreadOwner threadOwner;

    private final Shed shed;

    /**
     * Set by updateCanceled; checkIsCancelled treats it the same as a canceled progress monitor.
     */
    private boolean canceled;

    private IFileContentManagerSession threadedContentSession = null;

    /**
     * Filled by addFile and modifyFile. Adds are retrieved before updates, and both lists are
     * scanned again by doDilemmaHandling after the session is joined.
     */
    private ArrayList<DeferredFileLoadInformation> adds = null;
    private ArrayList<DeferredFileLoadInformation> updates = null;

    private final String ddName;

    /**
     * Statuses gathered by collectStatus; getErrors returns this same list object.
     */
    private final List<IStatus> errors = new ArrayList<IStatus>();

    private final String recfm;

    /**
     * Latched by checkIsAborted once a member's failure has an abort as root cause. Once true, the
     * member loops stop and the encoding retries are skipped.
     */
    private boolean isAborted;

    /**
     * Resolved in handleDatasetBegin and null until then; it is used only in trace output.
     */
    private DataSetLocation location;

    private SCMEELoadTracing loadTracing = null;

    private final IDebugger dbg;

    private final boolean debug;

    private final boolean trace;

    public List<IStatus> getErrors() {
        return errors;
    }

    public DataSetLoadUpdater(final IConnection connection, final ITeamRepository repository, ISandbox sandbox,
            IComponent component, IDownloadListener downloadMonitor, Shed shed, IDataSetDefinition datasetDefinition,
            IDataSetInformation datasetInformation, IThreadOwner threadOwner, String ddName, SCMEELoadTracing lt) {
        this.repo = repository;
        this.sandbox = sandbox;
        this.component = component;
        this.downloadMonitor = downloadMonitor;
        this.shed = shed;
        this.dsdef = datasetDefinition;
        this.dsinfo = datasetInformation;
        this.threadOwner = threadOwner;
        this.recfm = datasetDefinition.getRecordFormat();
        this.canceled = false;
        this.isAborted = false;
        this.ddName = ddName;

        this.loadTracing = lt;

        this.dbg = new Debugger();
        // No logger is attached when load tracing is absent.
        this.dbg.setLogger(loadTracing == null ? null : (IDebugLogger) new DebuggerLoggerLoad(lt, dbg));

        this.debug = dbg.isDebug();
        this.trace = dbg.isTrace();

        adds = new ArrayList<DeferredFileLoadInformation>();
        updates = new ArrayList<DeferredFileLoadInformation>();
        
        // The enterprise property wins over the general one, and each is used only if
        // Numerics.isInteger accepts it. Example: enterprise "8" with general "4" gives 8; a
        // non-integer enterprise value with general "4" gives 4; neither set keeps the previous
        // value.
        String maxThreads = (String)BuildPropertyTable.getInstance().get().get("team.scm.maxContentThreads"); //$NON-NLS-1$
        String maxThreadsEE = (String)BuildPropertyTable.getInstance().get().get("team.enterprise.scm.maxContentThreads"); //$NON-NLS-1$
        
        if (maxThreadsEE != null && Numerics.isInteger(maxThreadsEE)) {
        	numThread = Integer.valueOf(maxThreadsEE);
        } else if (maxThreads != null && Numerics.isInteger(maxThreads)) {
        	numThread = Integer.valueOf(maxThreads);
        }
        
        if (trace) Debug.setup(dbg, cls, LogField.valueOf(dsdef.getDsName()));
        if (debug) {
            Debug.setup(dbg, cls, Debug.data("numThread", LogField.valueOf(numThread))); //$NON-NLS-1$
            Debug.setup(dbg, cls, Debug.data("maxThreads", LogField.valueOf(maxThreads))); //$NON-NLS-1$
        }
    }

    public void updateCanceled() {
        canceled = true;
    }

    /**
     * Throws OperationCanceledException if updateCanceled was called or the monitor reports
     * cancellation; otherwise returns normally.
     */
    public void checkIsCancelled(IProgressMonitor monitor) {
        if (!canceled && !monitor.isCanceled()) {
            return;
        }
        throw new OperationCanceledException();
    }

    public void addFile(DeferredFileLoadInformation deferredFileLoadInformation) {
        adds.add(deferredFileLoadInformation);
    }

    public void modifyFile(DeferredFileLoadInformation deferredFileLoadInformation) {
        updates.add(deferredFileLoadInformation);
    }

    /**
     * Call this after all addFile and modifyFile calls, because the session's expected transfer
     * count is fixed from the two list sizes. If the data set cannot be prepared, an error naming
     * its sandbox path is collected and nothing is downloaded.
     */
    public void updateDataSet(IProgressMonitor progress) {

        // The method name for trace records is computed only when the debugger is on.
        final String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        
        if (trace) Debug.enter(dbg, cls, mnm, LogField.valueOf(dsdef.getDsName()));
        
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        
        CancellationMonitor cMon = new CancellationMonitor(monitor);

        IShareableInternal datasetShareable = null;
        try {
            // This also sets bSpecialBinary, so it must run before the content session is created.
            datasetShareable = handleDatasetBegin(cMon);
        } catch (FileSystemException e) {
            dbg.log(e.getMessage());
            collectStatus(new Status(IStatus.ERROR, "com.ibm.teamz.fileagent", //$NON-NLS-1$
                    NLS.bind(Messages.MVSLoadMutator_8, sandbox.getRoot().append(getLocation(null, dsdef)).toOSString(),
                            new Object[] { dsdef.getName(), component.getName() }), //
                    e
                    )
            );
            return;
        }
        try {
            checkIsCancelled(monitor);

            // The session expects adds plus updates transfers. With record format U it gets 0
            // threads, otherwise numThread.
            this.threadedContentSession = FileSystemCore.getContentManager(repo).createSession(//
                    bSpecialBinary ? 0 : numThread, //
                    true, "", adds.size() + updates.size(), monitor.newChild(100));

            try {
                for (DeferredFileLoadInformation deferredFileLoadInformation : adds) {
                    // An abort seen on an earlier member ends the loop. The return still runs both
                    // finally blocks, so the session is joined and handleDatasetEnd is called.
                    if (isAborted) {
                        return;
                    }
                    checkIsCancelled(monitor);
                    // Each queued item lowers the session's pending transfer count by one before
                    // its content is requested.
                    this.threadedContentSession.decrementTransferCount(1);
                    handleMember(deferredFileLoadInformation, progress);
                }

                for (DeferredFileLoadInformation deferredFileLoadInformation : updates) {
                    if (isAborted) {
                        return;
                    }
                    checkIsCancelled(monitor);
                    this.threadedContentSession.decrementTransferCount(1);
                    handleMember(deferredFileLoadInformation, progress);
                }
                if (isAborted) {
                    return;
                }
            }  finally {
                try {
                    // Waits for the session's downloads so each item's recorded failure is settled
                    // before the encoding retry scans them. Join errors are only logged.
                    this.threadedContentSession.join();
                } catch (TeamRepositoryException e) {
                    dbg.log(e.getMessage());
                }

                // Encoding retries run only when the caller's monitor is not canceled and no abort
                // was seen; adds are retried before updates.
                if (!progress.isCanceled() && !isAborted)
                    doDilemmaHandling(adds, progress);

                if (!progress.isCanceled() && !isAborted)
                    doDilemmaHandling(updates, progress);
            }
        } finally {
            // Runs even when a member throws or the loop returns early, so the DD name is freed
            // whenever the data set was prepared.
            handleDatasetEnd(datasetShareable, cMon);
        }
        // Reached only when processing ends without an early return or exception.
        if (trace) Debug.leave(dbg, cls, mnm, LogField.valueOf(dsdef.getDsName()));
    }

    /**
     * Requests one member's content through a DownloadHandler that carries the DD name and record
     * format. Afterwards, checkIsAborted inspects the failure recorded on the item.
     */
    private void handleMember(DeferredFileLoadInformation deferredFileLoadInformation, IProgressMonitor progress) {

        final String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        final String shr = LogField.valueOf(deferredFileLoadInformation.getShareable().getFullPath().toString());
        if (trace) Debug.enter(dbg, cls, mnm, shr);

        String fullPath = deferredFileLoadInformation.getShareable().getFullPath().toString();

        try {
            this.threadedContentSession.retrieveContent( //
                    (IFileItemHandle) deferredFileLoadInformation.getFileItemState(), //
                    deferredFileLoadInformation.getContent(),
                    new DownloadHandler(deferredFileLoadInformation.getShareable(), //
                    deferredFileLoadInformation, downloadMonitor, false, shed, threadOwner, getAdditionalProperties()) //
                    );
            checkIsAborted(deferredFileLoadInformation);
        } catch (TeamRepositoryException e) {

            // The abort check runs first so the flag is set even when the request itself throws.
            // The error is then collected, tagged with the member's full path.
            checkIsAborted(deferredFileLoadInformation);
            collectStatus(new Status(IStatus.ERROR, "com.ibm.teamz.fileagent", //$NON-NLS-1$
                    NLS.bind(Messages.MVSLoadMutator_14, //
                            fullPath, new Object[] { component.getName() }), e));
        }
        if (trace) Debug.leave(dbg, cls, mnm, shr);
    }

    /**
     * Returns true, and latches isAborted, when the flag is already set or the item's failure has
     * AbortLoadOperationException as root cause. It returns false otherwise.
     */
    private boolean checkIsAborted(DeferredFileLoadInformation deferredFileLoadInformation) {
        if (this.isAborted) {
            return true;
        }
        if (AbortLoadOperationException.isRootCause(deferredFileLoadInformation.getFailure())) {
            this.isAborted = true;
            return true;
        }
        return false;
    }

    private IShareableInternal handleDatasetBegin(CancellationMonitor cMon) throws FileSystemException {

        final String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) Debug.enter(dbg, cls, mnm, LogField.valueOf(dsdef.getDsName()));

        IRelativeLocation path = getLocation(null, dsdef);

        // getLocation with no update yields only the data set name, so this finds the folder
        // shareable that stands for the whole data set.
        IShareableInternal shareable = (IShareableInternal) sandbox.findShareable(path, ResourceType.FOLDER);
        {
            // The data set information is attached to the storage's ZFile adapter before create,
            // which then receives the definition and DD name.
            ZFileInterface zfile = (ZFileInterface) shareable.getFileStorage().getAdapter(ZFileInterface.class);
            zfile.setDatasetInformation(this.dsinfo);
        }
        shareable.getFileStorage().create(true, new DataSetInfo(dsdef, ddName), cMon);
        this.location = (DataSetLocation) shareable.getFullPath().getAdapter(DataSetLocation.class);

        // Special case to handle undefined format datasets.

        isItUndefinedFormatDS_Workaround();

        dbg.log(NLS.bind(Messages.DataSetLoadUpdater_Logging_0, ddName, new Object[] { shareable.getFileStorage()
                .getActualName(), component.getName() }));

        if (trace) Debug.leave(dbg, cls, mnm, LogField.valueOf(dsdef.getDsName()));
        
        return shareable;
    }

    private void isItUndefinedFormatDS_Workaround() {
        // Only the exact format "U" selects a thread count of 0; "FB", "VB" or a null format leave
        // it false.
        bSpecialBinary = "U".equals(recfm);
    }

    private void handleDatasetEnd(IShareableInternal shareable, CancellationMonitor cMon)  {
        
        final String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) Debug.enter(dbg, cls, mnm, LogField.valueOf(dsdef.getDsName()));

        // Errors from freeing the DD name are collected rather than thrown. This cleanup runs in a
        // finally block, so it does not replace an exception already in flight.
        try {
            dbg.log(NLS.bind(Messages.DataSetLoadUpdater_Logging_1, ddName, new Object[] { shareable.getFileStorage()
                    .getActualName(), component.getName() }));

            ZFileInterface datasetZFile = (ZFileInterface) shareable.getFileStorage().getAdapter(ZFileInterface.class);
            datasetZFile.freeByDDname(ddName);
        }
        catch (FileAgentJZOSException | ZFileException e) {
            IRelativeLocation path = getLocation(null, dsdef);

            collectStatus(new Status(IStatus.ERROR, "com.ibm.teamz.fileagent", //$NON-NLS-1$
                    NLS.bind(Messages.DataSetLoadUpdater_0, sandbox.getRoot().append(path).toOSString(), //
                            new Object[] { dsdef.getName(), component.getName() }), e));
        }
        if (trace) Debug.leave(dbg, cls, mnm, LogField.valueOf(dsdef.getDsName()));
    }

    // Return the location of the data set, or of a member within it for a file update
    private final IRelativeLocation getLocation(FileAreaUpdate update, IDataSetDefinition dataSetDefinition) {
        String[] dsName = null;
        // A folder update, like a null update, maps to the data set alone; any other update adds
        // an uppercased member segment.
        if ((update == null) || ((update.getItem() instanceof IFolderHandle))) {
            dsName = new String[] { dataSetDefinition.getDsName() };
        } else {
            dsName = new String[] { dataSetDefinition.getDsName(), update.getName().toUpperCase() };
            // The last extension is dropped only if its dot is not the first character. For
            // example, "prog.cbl" becomes "PROG.CBL" and then "PROG", while ".profile" stays
            // ".PROFILE".
            if (dsName[1].lastIndexOf(".") > 0) { //$NON-NLS-1$
                dsName[1] = dsName[1].substring(0, dsName[1].lastIndexOf(".")); //$NON-NLS-1$
            }
        }
        return new RelativeLocation(dsName);
    }

    private void collectStatus(IStatus status) {
        // OK statuses are dropped. A status that is the same object as the last collected one is
        // not added twice, but equal yet distinct statuses are kept.
        if (status.isOK())
            return;
        if (isLastError(status))
            return;
        errors.add(status);
    }

    private boolean isLastError(IStatus status) {
        if (errors.size() > 0) {
            if (getLastError() == status) {
                return true;
            }
        }
        return false;
    }

    private IStatus getLastError() {
        // The list must be non-empty; isLastError checks the size before calling.
        Assert.isTrue(errors.size() > 0);
        return errors.get(errors.size() - 1);
    }

    /**
     * Retries downloads that failed only because their encoding or charset was unsupported. They
     * get ISO-8859-1 as alternate encoding and run in a fresh session with a thread count of 0.
     */
    private void doDilemmaHandling(ArrayList<DeferredFileLoadInformation> pathsToUpdate, IProgressMonitor monitor) {
        final String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if (trace) Debug.enter(dbg, cls, mnm, LogField.valueOf(location));
        
        SubMonitor progress = SubMonitor.convert(monitor);
        progress.setWorkRemaining(100);
        List<DeferredFileLoadInformation> encodingFailures = new ArrayList<DeferredFileLoadInformation>();
        for (DeferredFileLoadInformation deferredUpdateInformation : pathsToUpdate) {
            // Items without a recorded failure succeeded and are skipped.
            if (deferredUpdateInformation == null || deferredUpdateInformation.getFailure() == null) {
                continue;
            }

            // The search starts at the failure's cause and descends through nested
            // TeamRepositoryException wrappers, at most 50 steps. Example: a wrapper around a
            // wrapper around UnsupportedCharsetException stops after 2 steps at the charset
            // exception, so the item is queued for retry.
            Throwable rootCause = deferredUpdateInformation.getFailure().getCause();
            int digParanoiaCount = 0;
            while (rootCause instanceof TeamRepositoryException && digParanoiaCount < 50) {
                Throwable cause = ((TeamRepositoryException)rootCause).getCause();
                if (cause == null) {
                    break;
                }
                rootCause = cause;
                digParanoiaCount++;
            }
 
            if (rootCause instanceof UnsupportedEncodingException || rootCause instanceof UnsupportedCharsetException) {
                deferredUpdateInformation.setAlternateEncoding("ISO-8859-1"); //$NON-NLS-1$
                encodingFailures.add(deferredUpdateInformation);
            } else if (rootCause instanceof OperationCanceledException) {
                throw new OperationCanceledException();
            }
        }

        if (encodingFailures.size() > 0) {
            boolean moreContentUploaded = false;
            // Replaces the session field with a retry session sized to the failed items, using 75
            // of the 100 remaining work units.
            threadedContentSession = FileSystemCore.getContentManager(repo).createSession(//
                    0, true, "", encodingFailures.size(), progress.newChild(75));
            try {
                for (DeferredFileLoadInformation failed : encodingFailures) {
                    IVersionableHandle fileItemState = failed.getFileItemState();
                    try {
                        threadedContentSession.retrieveContent( //
                                (IFileItemHandle) fileItemState, failed.getContent(), failed.getEncoding(), failed.getLineDelimiter(), //
                                new DownloadHandler(failed.getShareable(), failed, downloadMonitor, false, shed, threadOwner, getAdditionalProperties()) //
                                );
                        // An abort on a retried item stops the remaining retries.
                        if (checkIsAborted(failed)) {
                            break;
                        }
                        moreContentUploaded = true;
                    } catch (TeamRepositoryException e) {
                        if (checkIsAborted(failed)) {
                            break;
                        }
                        failed.setFailure(failed.getFailure());
                    }
                }
            } finally {
                // The retry session is joined only if at least one request returned without an
                // abort.
                if (moreContentUploaded) {
                    try {
                        threadedContentSession.join();
                    } catch (TeamRepositoryException e) {
                        dbg.log(e.getMessage());
                    }
                }
            }
        }
        if (trace) Debug.leave(dbg, cls, mnm, LogField.valueOf(this.location));
    }

    private Map<String, String> getAdditionalProperties() {
        
        final String mnm = dbg.isOn() ? new Mnm() {
        }.get() : null;
        if(trace) Debug.enter(dbg, cls, mnm, LogField.valueOf(location));

       // A new map is built per call, carrying the DD name and record format into each
       // DownloadHandler under private property keys.
       Map<String, String> addProperties = new HashMap<String, String>(2);
       addProperties.put("PrivateZOSProp_DDName", ddName);
       addProperties.put("PrivateZOSProp_RECFM", recfm);

       if(trace) Debug.leave(dbg, cls, mnm, LogField.valueOf(location));

       return addProperties;

    }
}
