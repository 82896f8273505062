/*
 * Shows compare editors in a dedicated workbench window and starts the workbench on a background
 * system job when it is not already running. getDisplay schedules that job once per JVM, then
 * polls every 100 ms, up to 600 times, until the workbench has finished starting; it turns a
 * failed job result into a TeamRepositoryException. showInput then runs asynchronously on that
 * display, opening the shared static compare window under the lock when needed and reusing an open
 * editor for an equal input. Errors raised on the UI or job thread are kept in the exception field
 * and rethrown later by getDisplay or checkState. Closing the window clears the shared reference,
 * which also lets the lifecycle service time out again.
 */
package com.ibm.team.filesystem.cli.client.ui.compare.internal;

import com.ibm.team.filesystem.client.daemon.IServerController;
import com.ibm.team.filesystem.client.daemon.JSONHandler;
import com.ibm.team.filesystem.client.daemon.JSONMethod;
import com.ibm.team.filesystem.client.internal.http.constants.HttpMethod;
import com.ibm.team.filesystem.client.internal.rest.LifecycleRestClient;
import com.ibm.team.filesystem.client.rest.ILifecycleRestClient;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.compare.OpenInExternalCompareDilemmaHandler;
import com.ibm.team.filesystem.rcp.ui.internal.compare.ICompareEditorInput;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.internal.core.ComparePlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.internal.Workbench;

public class CompareRestClient extends AbstractCompareRestClient {

    /**
     * Guards displayThread so that concurrent getDisplay calls schedule the workbench job at most
     * once; being static, it serialises every instance.
     */
    private final static Object displayThreadLock = new Object();
    /**
     * Once set it stays set, so later getDisplay calls only wait for readiness instead of
     * scheduling another job.
     */
    private static WorkbenchJob displayThread = null;

    /**
     * Shared by all instances, and null while no compare window is open; it is read and written
     * under lock, and the timeout blocker in WorkbenchJob reads it to decide whether shutdown may
     * proceed.
     */
    private static IWorkbenchWindow compareWindow;

    /**
     * Failure handed over from the UI or job thread; whoever reports it clears it, so each failure
     * is thrown once.
     */
    private CoreException exception;

    private IWindowListener windowListener = new IWindowListener() {

        @Override
        public void windowOpened(IWorkbenchWindow window) {
        }

        @Override
        public void windowDeactivated(IWorkbenchWindow window) {
        }

        // Removes itself on the first window close of any kind, but nulls the reference only when
        // the closed window is the compare window, so the next showInput opens a fresh one.
        @Override
        public void windowClosed(IWorkbenchWindow window) {
            synchronized (lock) {
                if (window == compareWindow) {
                    compareWindow = null;
                }
                PlatformUI.getWorkbench().removeWindowListener(this);
            }
        }

        @Override
        public void windowActivated(IWorkbenchWindow window) {
        }

    };

    @Override
    public void showInput(final CompareEditorInput input) throws TeamRepositoryException {

        // asyncExec returns before the editor opens, so a WorkbenchException here cannot be thrown
        // to the caller and is stored for checkState instead.
        getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checking and opening under the lock stops two concurrent inputs from opening
                    // two windows; the listener is added first so the window's close is seen.
                    synchronized (CompareRestClient.lock) {
                        if (compareWindow == null) {
                            PlatformUI.getWorkbench().addWindowListener(windowListener);
                            compareWindow = PlatformUI.getWorkbench().openWorkbenchWindow(PlainPerspective.ID, null);
                        }
                    }

                    // don't cap files on compare
                        try {
                            // Turns off the compare plugin's capping once; any Throwable is logged
                            // so that a failure here still lets the editor open.
                            if (!ComparePlugin.getDefault().isCappingDisabled()) {
                                ComparePlugin.getDefault().setCappingDisabled(true);
                            }
                        } catch (Throwable e) {
                            StatusUtil.log("com.ibm.team.filesystem.client", e);
                        }
    
                    if (input instanceof ICompareEditorInput) {
                        ICompareEditorInput si = (ICompareEditorInput) input;
                        si.setPage(getCompareWindowPage());
                    }

                    // Activates an existing editor that shows an equal input rather than opening a
                    // duplicate.
                    IEditorPart editor = findMatchingEditor(input);
                    if (editor == null) {
                        CompareUI.openCompareEditorOnPage(input, getCompareWindowPage());
                    } else {
                        getCompareWindowPage().activate(editor);
                    }

                    // Un-minimising and forcing activation brings the window in front of whatever
                    // the command-line user is looking at.
                    compareWindow.getShell().setMinimized(false);
                    compareWindow.getShell().forceActive();
                } catch (WorkbenchException e) {
                    exception = e;
                }
            }
        });

    }

    @Override
    public int showMessageButtonsBlocking(final String title, final String message, final String[] buttons, final int severity, final int defaultButton) throws TeamRepositoryException {
        // A one-element array lets the anonymous Runnable hand back its result; syncExec blocks
        // until the dialog closes, so the slot is filled before it is returned.
        final int[] returnValue = new int[1];
        
        getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
                MessageDialog messageDialog = new MessageDialog(shell, title, null, message, severity, buttons, defaultButton);
                returnValue[0] = messageDialog.open();
            }
        });
        return returnValue[0];
    }

    private IEditorPart findMatchingEditor(CompareEditorInput input) {

        // getEditor(false) skips editors that were never instantiated, so only live
        // IReusableEditor parts with an equal input can match.
        IEditorReference[] editorRefs = compareWindow.getActivePage().getEditorReferences();
        for (int i = 0; i < editorRefs.length; i++) {
            IEditorPart part = editorRefs[i].getEditor(false);
            if (part != null && part instanceof IReusableEditor && part.getEditorInput().equals(input)) {
                return part;
            }
        }
        return null;

    }

    @Override
    protected void checkState() throws TeamRepositoryException {
        // Wraps the stored failure with a fixed message and clears it before throwing, so the next
        // call starts clean.
        if (exception != null) {
            TeamRepositoryException e = new TeamRepositoryException(Messages.CompareRestClient_0, exception);
            exception = null;
            throw e;
        }
    }

    @Override
    public IWorkbenchWindow getCompareWindow() {
        synchronized (CompareRestClient.lock) {
            return compareWindow;
        }
    }

    /**
     * Callers must ensure compareWindow is non-null, as showInput does before using it.
     */
    private IWorkbenchPage getCompareWindowPage() {
        return compareWindow.getActivePage();
    }
    
    @Override
    public void installationNotification(final IServerController controller, final JSONHandler handler) {
        // The stored handler is what findClient queries, so this notification must arrive before
        // getDisplay starts the workbench job.
        jsonHandler = handler;
    }

    @Override
    public Display getDisplay() throws TeamRepositoryException {
        int count;
        synchronized (displayThreadLock) {
            // Create a display if necessary to run the workbench.
            // Be prepared to stop waiting if we send them an exception
            // or the work bench launches.
            IJobManager jobManager = Job.getJobManager();
            // A non-OK result from the WorkbenchJob is recorded here so that the polling loop
            // below stops waiting and throws it.
            jobManager.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent event) {
                    if (event.getJob() instanceof WorkbenchJob) {
                        if (!event.getResult().isOK()) {
                            exception = new CoreException(event.getResult());
                        }
                    }
                }
            });

            if (displayThread == null) {
                displayThread = new WorkbenchJob("Compare Editor"); //$NON-NLS-1$
                displayThread.schedule();
            }

            count = 0;
        }

        // With 100 ms sleeps and a limit of 600 iterations, the wait gives up after roughly 600 ×
        // 0.1 s = 60 s.
        while (!isWorkbenchReady()) {
            try {
                // count is incremented before the sleep, so interrupted sleeps still count toward
                // the 600 limit.
                count++;
                Thread.sleep(100);
                if (exception != null) {
                    CoreException e = exception;
                    exception = null;
                    // A single status that carries a cause is reported through that cause; a
                    // multi-status, or a status without a cause, is wrapped whole.
                    if (!e.getStatus().isMultiStatus()) {
                        if (e.getStatus().getException() != null) {
                            throw new TeamRepositoryException(e.getStatus().getException());
                        }
                    }
                    throw new TeamRepositoryException(e);
                }

                // give up after 600 tries (about a minute)
                if (count >= 600) {
                    throw new TeamRepositoryException(Messages.CompareRestClient_1);
                }
            } catch (InterruptedException e) {
                // Swallow and try again
            }
        }
        return PlatformUI.getWorkbench().getDisplay();
    }

    private boolean isWorkbenchReady() {
        // Ready means the workbench is running and has left its starting phase; checking
        // isStarting needs the cast to the internal Workbench class.
        if (PlatformUI.isWorkbenchRunning() && !((Workbench) PlatformUI.getWorkbench()).isStarting()) {
            return true;
        }
        return false;
    }

    /**
     * A system job, so it does not show in progress UI; its run method lasts as long as the
     * workbench it creates.
     */
    private class WorkbenchJob extends Job {

        WorkbenchJob(String name) {
            super(name);
            setSystem(true);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * org.eclipse.core.internal.jobs.InternalJob#run(org.eclipse.core.runtime
         * .IProgressMonitor)
         */
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Display.getDefault creates the display on this job's thread when none exists, which
            // makes this thread the UI thread.
            final Display display = Display.getDefault();
            if (!PlatformUI.isWorkbenchRunning()) {
                // createAndRunWorkbench runs the event loop and returns only when the workbench
                // closes, so this syncExec holds the job for the workbench's lifetime.
                display.syncExec(new Runnable() {
                    @Override
                    public void run() {
                        final LifecycleRestClient client = findClient();
                        final LifecycleRestClient.TimeoutBlocker blocker = new LifecycleRestClient.TimeoutBlocker() {

                            @Override
                            public boolean mayShutdownDueToTimeout() {
                                // Blocks the lifecycle timeout shutdown for as long as a compare
                                // window is open.
                                if (compareWindow == null) {
                                    return true;
                                }
                                return false;
                            }
                        };

                        try {
                            client.addTimeoutBlocker(blocker);
                            PlatformUI.createAndRunWorkbench(display, new PlainWorkbenchAdvisor());
                        } finally {
                            // Removing the blocker in finally lets the timeout work again even if
                            // the workbench exits abnormally.
                            client.removeTimeoutBlocker(blocker);
                        }
                    }
                });
            }
            return Status.OK_STATUS;
        }

        /**
         * Looks up the receiver registered for POST on service/ILifecycleRestClient/Timeout and
         * casts it to the concrete client.
         */
        protected LifecycleRestClient findClient() {
            // get the lifecycle service
            final JSONMethod method = jsonHandler.getMethod(HttpMethod.POST, new String[] { "service", //$NON-NLS-1$
                    ILifecycleRestClient.class.getName(), "Timeout" }); //$NON-NLS-1$
            return (LifecycleRestClient) method.getReceiver();
        }
    }

    @Override
    protected OpenInExternalCompareDilemmaHandler getConflictExternalCompareDilemmaHandler(IConflictItem conflict) {
        return new RestOpenConflictInExternalCompareDilemmaHandler(this, conflict);
    }

    /**
     * File items and shareables get the same REST handler type, built from their compare
     * properties; conflicts get a conflict-specific handler.
     */
    @Override
    protected OpenInExternalCompareDilemmaHandler getFileItemExternalCompareDilemmaHandler(String[] compareProperties) {
        return new RestOpenInExternalCompareDilemmaHandler(this, compareProperties);
    }

    @Override
    protected OpenInExternalCompareDilemmaHandler getShareableExternalCompareDilemmaHandler(String[] compareProperties) {
        return new RestOpenInExternalCompareDilemmaHandler(this, compareProperties);
    }
}
