/*
 * Runs a caller-supplied unit of repository work in a background job while a cancellable progress
 * dialog polls for it, then records whether it succeeded and why not. Each attempt goes through
 * execute, whose worker job writes the exception, repository and failure reason into instance
 * fields that the dialog thread and later callers read. executeWithDialogOnFailure repeats execute
 * for as long as the user picks retry in a failure dialog. The static execute adapts a
 * RepositoryRunnable to both input interfaces so that a single call returns the work's result or
 * null.
 */
package com.ibm.rdm.ui.gef.utils;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.gef.Messages;
import com.ibm.rdm.ui.gef.RDMUIGEFPlugin;

import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class RepositoryConnectionRunner {

	/**
	 * Callbacks for one attempt: doBeforeWork, doWork and doAfterWork run on the worker job, with
	 * doAfterWork in a finally so it runs even when doWork throws, and doOnDialogClose runs once
	 * polling ends.
	 */
	public interface RepositoryConnectionRunnerInput {
		public String getTaskName();
		public Repository getRepository();
		public Shell getShell();
		
		public void doBeforeWork();
		public void doAfterWork();
		public void doOnDialogClose();
		public void doWork(IProgressMonitor monitor) throws Exception;
		public boolean initializeCaches();
		public long getTimeout();		
		
		/**
		 * Defaults are empty callbacks, the active workbench window's shell or null, a timeout of
		 * -1 (no limit) and true for initializeCaches.
		 */
		abstract class Stub implements RepositoryConnectionRunnerInput {
			
			public void doAfterWork() {}
			public void doWork(IProgressMonitor monitor) throws Exception {}
			public void doBeforeWork() {}
			public void doOnDialogClose() {}

			public Shell getShell() {
				IWorkbenchWindow window = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow();
				return window == null ? null : window.getShell();
			}
			
			public long getTimeout() {
				return -1;
			}
			
			public boolean initializeCaches() {
				return true;
			}
		}
	}

	private boolean isValid = true;	
	private Exception exception;
	private Repository repository;
	private String failureReason;
	private RepositoryConnectionRunnerInput input;

	public static final String REPOSITORY_RUNNER_CACHER_ID = "com.ibm.rdm.ui.gef.repositoryRunnerCacher"; //$NON-NLS-1$
	
	public static final String REPOSITORY_RUNNER_CACHER_CLASS = "class"; //$NON-NLS-1$
	
	private static List<RepositoryRunnerCacher> repositoryRunnerCachers;
	
	/**
	 * Built on the first call and reused after that; an extension whose class attribute cannot be
	 * instantiated is skipped, and with no extensions the list stays empty.
	 */
	public static List<RepositoryRunnerCacher> getRepositoryRunnerCachers() {
		if (repositoryRunnerCachers == null) {
			repositoryRunnerCachers = new ArrayList<RepositoryRunnerCacher>();
			IExtensionRegistry reg = Platform.getExtensionRegistry();
			IConfigurationElement[] extensions = reg.getConfigurationElementsFor(REPOSITORY_RUNNER_CACHER_ID); 
			for (IConfigurationElement extension : extensions) {
				try {
					RepositoryRunnerCacher provider = (RepositoryRunnerCacher) extension.createExecutableExtension(REPOSITORY_RUNNER_CACHER_CLASS);
					repositoryRunnerCachers.add(provider);
				} catch (CoreException ce) {
					//problem creating the provider - just ignore and skip
				}
			} 			
		}
		return repositoryRunnerCachers;
	}
	
	public RepositoryConnectionRunner(RepositoryConnectionRunnerInput input) {
		this.input = input;
	}
	
	/**
	 * Reset first so that a retry through executeWithDialogOnFailure does not see the previous
	 * attempt's outcome.
	 */
	public void execute() {
		isValid = true;
		failureReason = null;
		exception = null;
		
		IRunnableWithProgress validationProcess = new IRunnableWithProgress() {
			// Null while the worker is still running; the job sets it to true or false, which ends
			// the polling loop.
			Boolean authenticationPassed;
			public void run(final IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				try {
					monitor.beginTask(input.getTaskName(), IProgressMonitor.UNKNOWN);
					Job workerJob = new Job("RepositoryConnectionRunner$WorkerJob") { //$NON-NLS-1$
						@Override
						protected IStatus run(IProgressMonitor monitor) {
							exception = null;
							try {
								repository = input.getRepository();
								input.doBeforeWork();
								try {
									input.doWork(monitor);
								} finally {
									input.doAfterWork();
								}								
							} catch (Exception e) {
								exception = e;
							}
							// Set only after doAfterWork has run, so the poller stops after
							// cleanup; the job always returns an OK status, and the outcome
							// travels through these fields instead.
							authenticationPassed = exception == null;
							if (exception != null) {
								failureReason = getFailureReason(exception);
							}
							return new Status(IStatus.OK, RDMUIGEFPlugin.getPluginId(), null);
						}						
					};
					workerJob.schedule();
					
					long start = System.currentTimeMillis();
					// Polls every 500 ms until the user cancels, the job reports, or the timeout
					// in milliseconds passes; -1 waits without limit. With a timeout of 2000 the
					// loop sleeps about four or five times before it exits.
					while (!monitor.isCanceled() && authenticationPassed == null && (input.getTimeout() == -1 || ((System.currentTimeMillis() - start) <= input.getTimeout()))) {
						Thread.sleep(500);
					}	
					// A timeout is reported ahead of a cancel when both hold; when neither holds,
					// failureReason keeps whatever the job set.
					if (input.getTimeout() != -1 && ((System.currentTimeMillis() - start > input.getTimeout()))) {
						failureReason = Messages.RepositoryDialog_timed_out;
					} else if (monitor.isCanceled()) {
						failureReason = Messages.RepositoryDialog_validation_cancelled;
					} 
					// Job.cancel only flags a running job's monitor, so doWork stops early only if
					// it checks that monitor.
					if (authenticationPassed == null) {
						workerJob.cancel();
					}
					
					// Any outcome other than a reported success, including a timeout or cancel,
					// marks the attempt invalid.
					if (Boolean.TRUE != authenticationPassed) {
						isValid = false;
					} 
				} finally {
					monitor.done();
					input.doOnDialogClose();
				}
			}
		};

		// ProgressMonitorDialog needs the UI thread, so a call from another thread runs
		// synchronously on the default display, and execute returns only after the dialog closes.
		if (Display.getCurrent() == null) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					primRun(validationProcess);
				}
			});
		} else {
			primRun(validationProcess);
		}
	}
	
	private void primRun(IRunnableWithProgress validationProcess) {
		try {
			ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(input.getShell());
			// fork=true runs the process off the UI thread so the dialog stays responsive;
			// cancelable=true shows the cancel button that the polling loop checks.
			progressMonitorDialog.run(true, true, validationProcess);
		} catch (final InterruptedException ie) {			
		} catch (InvocationTargetException e) {
			RDMPlatform.log(RDMUIGEFPlugin.getPluginId(), e);
		}
	}	

	public interface RepositoryConnectionRunnerExecuteWithDialogInput {
		
		public Repository getRepository();
		public void handleException(Exception exception);
		public RepositoryConnectionFailedDialog.OptionalAction[] getOptionalActions();
		
		abstract class Stub implements RepositoryConnectionRunnerExecuteWithDialogInput {
			public void handleException(Exception exception) {}
			public RepositoryConnectionFailedDialog.OptionalAction[] getOptionalActions() {
				return new RepositoryConnectionFailedDialog.OptionalAction[0];
			}
		}
		
	}
	
	/**
	 * Repeats attempts until one succeeds or the user declines to retry; each pass blocks on its
	 * dialogs.
	 */
	public void executeWithDialogOnFailure(RepositoryConnectionRunnerExecuteWithDialogInput input) {
		while (primExecuteWithDialogOnFailure(input));		
	}
	
	private boolean primExecuteWithDialogOnFailure(RepositoryConnectionRunnerExecuteWithDialogInput input) {		
		// A one-element array so the anonymous TryAgainHandler can set the flag that is read after
		// open returns.
		final boolean[] retryRequested = new boolean[1];		
		execute();
		if (isValid() == false) {
			
			// A 410 Gone response skips the dialog and goes straight to handleException, with no
			// retry offered.
			if (exception instanceof HttpIOException) {
				HttpIOException httpIOException = (HttpIOException)exception;
				int responseCode = httpIOException.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_GONE) {
					input.handleException(exception);
					return false;
				}
			}
			// Timeouts and cancels leave no exception, so one is built from failureReason for the
			// dialog to show.
			if (exception == null) {
				exception = new RuntimeException(failureReason);
			}
			// Uses this runner's input shell and the repository captured by the worker job, not
			// the parameter's getRepository.
			RepositoryConnectionFailedDialog repositoryConnectionFailedDialog = new RepositoryConnectionFailedDialog(this.input.getShell(), repository, exception, new RepositoryConnectionFailedDialog.TryAgainHandler() {
				public void tryAgain() {
					retryRequested[0] = true;
				}
			}, new String[] {IDialogConstants.RETRY_LABEL, IDialogConstants.ABORT_LABEL});
			repositoryConnectionFailedDialog.addOptionalActions(input.getOptionalActions());
			repositoryConnectionFailedDialog.open();

			// handleException runs only when the user did not ask to retry, so a failure that is
			// retried never reaches the caller.
			if (!retryRequested[0]) {
				input.handleException(exception);							
			}
		}
		
		return retryRequested[0];		
	}
	
	public boolean isValid() {
		return isValid;
	}

	public String getFailureReason() {
		return failureReason;
	}

	/**
	 * An UnknownHostException is formatted into the localized unknown-host message, with its own
	 * message as the argument; any other exception yields its raw message, which may be null.
	 */
	private static String getFailureReason(Exception exception) {
		if (exception instanceof UnknownHostException) {
			return MessageFormat.format(Messages.RepositoryConnectionRunner_unknownHost, exception.getMessage());
		} else {
			return exception.getMessage();
		}
	}
	
	
	public interface RepositoryRunnable<T> {

		public T run() throws Exception;
		public void handleException(Exception exception);
		public RepositoryConnectionFailedDialog.OptionalAction[] getOptionalActions();
		public Repository getRepository();
		public boolean initializeCaches();
		public long getTimeout();
		
		/**
		 * getRepository resolves through doGetRepository once and caches the result, so the worker
		 * and the failure dialog share one instance; a null result is looked up again on the next
		 * call.
		 */
		abstract class Stub<T> implements RepositoryRunnable<T> {

			private Repository repository;

			public T run() throws Exception {return null;}
			public void handleException(Exception exception) {}
			public RepositoryConnectionFailedDialog.OptionalAction[] getOptionalActions() {return new RepositoryConnectionFailedDialog.OptionalAction[0];}
			public long getTimeout() {return -1;}

			public Repository getRepository() {
				if (repository == null) {
					repository = doGetRepository();
				}
				return repository;
			}

			public boolean initializeCaches() {
				// default to true
				return true;
			}

			protected abstract Repository doGetRepository();
			
		}
		
	}
	
	/**
	 * The result is collected in a list because anonymous classes cannot assign a local variable.
	 * A run that throws adds nothing, so the method returns null when no attempt succeeded or when
	 * run returned null.
	 */
	public static <T> T execute(final String jobText, final RepositoryRunnable<T> runnable) {
		final List<T> result = new ArrayList<T>();
		RepositoryConnectionRunner runner = new RepositoryConnectionRunner(new RepositoryConnectionRunnerInput.Stub(){

			public String getTaskName() {return jobText;}
			
			@Override
			public void doWork(IProgressMonitor monitor) throws Exception {
				result.add(runnable.run());
			}
			
			@Override
			public long getTimeout() {
				return runnable.getTimeout();
			}
			
			public Repository getRepository() {return runnable.getRepository();}
			
			@Override
			public boolean initializeCaches() {
				return runnable.initializeCaches();
			}
			
		});
		runner.executeWithDialogOnFailure(new RepositoryConnectionRunnerExecuteWithDialogInput() {			
			
			public Repository getRepository() {return runnable.getRepository();}
			
			public void handleException(Exception e) {
				runnable.handleException(e);				
			}
			
			public RepositoryConnectionFailedDialog.OptionalAction[] getOptionalActions() {
				return runnable.getOptionalActions();
			}
		});
		
		return result.isEmpty() ? null : result.get(0);
	}
}
