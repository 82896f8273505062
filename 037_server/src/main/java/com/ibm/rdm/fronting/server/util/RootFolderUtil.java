package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;

/**
 * Makes sure every project has its root folder. The check runs once per project; concurrent
 * requests for the same project wait for the one check. A check that fails is tried again by the
 * next request.
 */
public class RootFolderUtil {

	private static Log logger = LogFactory.getLog(RootFolderUtil.class);

	public static RootFolderUtil INSTANCE = new RootFolderUtil();

	/**
	 * Projects whose root folder has been checked (or is being checked).
	 */
	private final ConcurrentHashMap<String, Future<?>> projectStatus = new ConcurrentHashMap<String, Future<?>>();

	private RootFolderUtil() {
	}

	/**
	 * Reconciles the root folder of the request's owning context, if it names one.
	 */
	public void reconcileRequest(IInternalHttpServiceExecutionContext context) {
		String projectUrl = new ProjectContext(context.getRequest()).getOwningContextUrl();
		if (projectUrl != null && projectUrl.length() > 0) {
			reconcileRequest(context, projectUrl);
		}
	}

	public void reconcileRequest(IInternalHttpServiceExecutionContext context, String projectUrl) {
		reconcileRequest(context, projectUrl, null);
	}

	/**
	 * Creates the project's root folder unless it exists.
	 * 
	 * @param customHeaders headers to send with the creation of the folder, or null
	 */
	public void reconcileRequest(final IInternalHttpServiceExecutionContext context, final String projectUrl,
			final Map<String, String> customHeaders) {
		if (projectUrl == null) {
			return;
		}
		Future<?> future = projectStatus.get(projectUrl);
		if (future == null) {
			FutureTask<Object> task = new FutureTask<Object>(new Runnable() {
				public void run() {
					boolean isPreAuth = context.isPreAuth();
					// The check runs as pre-authenticated. The caller's own flag is restored in
					// finally, on failure as well.
					context.setPreAuth(true);
					try {
						ensureRootFolder(context, projectUrl, customHeaders);
					} catch (Exception e) {
						// forget the project, so that the next request checks it again
						projectStatus.remove(projectUrl);
						logger.error("Could not reconcile the root folder of project " + projectUrl, e); //$NON-NLS-1$
					} finally {
						context.setPreAuth(isPreAuth);
					}
				}
			}, null);
			// Only the thread whose task gets into the map runs the check. A thread that loses the
			// race waits on the winner's task instead of checking a second time.
			future = projectStatus.putIfAbsent(projectUrl, task);
			if (future == null) {
				future = task;
				// The check runs on the calling thread before this method returns. Later callers
				// for the same project block in waitFor until it finishes.
				task.run();
			}
		}
		// Returns once the task is finished. A failed check is only logged; the caller is not
		// told.
		waitFor(future);
	}

	/**
	 * Writes the root folder of every project anew, for instance after the indices were rebuilt.
	 */
	public void rebuildAllRootFolders(IInternalHttpServiceExecutionContext context) throws Exception {
		// Clearing the map first makes every later request check its project again.
		projectStatus.clear();
		context.getService(IFolderHelper.class).createRootFolders(context);
	}

	private void ensureRootFolder(IInternalHttpServiceExecutionContext context, String projectUrl,
			Map<String, String> customHeaders) throws Exception {
		IFolderHelper folderHelper = context.getService(IFolderHelper.class);
		// A root folder that already exists ends the check without any write.
		if (folderHelper.getRootFolder(projectUrl, context) != null) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Creating the root folder of project " + projectUrl); //$NON-NLS-1$
		}
		// The creation answers into a response of its own, so the request being served keeps its
		// response.
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK"); //$NON-NLS-1$
		folderHelper.createRootFolder(response, context, projectUrl, customHeaders);
	}

	/**
	 * Waits without giving up on interrupts. An interrupt is remembered and restored once the task
	 * is done. Cancellation and execution failures of the task are not passed on.
	 */
	private static void waitFor(Future<?> future) {
		boolean interrupted = false;
		try {
			for (;;) {
				try {
					future.get();
					return;
				} catch (CancellationException e) {
					return;
				} catch (ExecutionException e) {
					return;
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
