/*
 * Batches requests to detach projects from the repository provider
 * "com.ibm.team.filesystem.rcp.core.provider" and runs them on one shared background system job.
 * queueUnmapProject adds a request to a map keyed by project full path and schedules the job 200
 * ms later. Each run waits until the core resources bundle is active. It then takes requests out
 * of the map one at a time and unmaps each project unless some share in its sandbox lies at or
 * below the project's local path. A run stops after a request that took over 500 ms or was
 * cancelled, and reschedules itself to carry on.
 */
package com.ibm.team.filesystem.rcp.core.internal.resources;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemCoreActivator;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class UnmapProjectJob extends Job {

	public final static String UNMAP_PROJECTS = Messages.UnmapProjectJob_JobName;
	private static final boolean DEBUG = System.getProperty("jazz.scm.debug.unmapProjectJob", "false").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final boolean DETAILED_DEBUG = System.getProperty("jazz.scm.debug.unmapProjectJob.detailed", "false").equals("true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private static final long MAX_LOCK_TIME = 500; // millis
	private static final long SCHEDULING_DELAY = 200; // millis
	
	/**
	 * Created lazily by getInstance under the class lock, so every request goes through this one
	 * job.
	 */
	private static UnmapProjectJob instance;

	private static class UnMapProjectRequest {
		private final IProject project;
		
		public UnMapProjectRequest(IProject project) {
			this.project = project;
		}
		
	    /**
	     * Returns true when the project has a shareable adapter and any sandbox share path starts
	     * with the project's local path, which keeps the project mapped. A missing adapter or a
	     * logged FileSystemException gives false, so the unmap goes ahead.
	     */
	    private boolean checkShares(IProject proj, IProgressMonitor monitor) {   	
	    	try {
	    		Object adapter = proj.getAdapter(IShareable.class);   		
	    		if (adapter != null) {
	    			IShareable shareable = (IShareable) adapter;
	    			IShare[] allShares = shareable.getSandbox().allShares(monitor);
	    			IRelativeLocation localPath = shareable.getLocalPath();
	    			for (IShare currentShare : allShares) {
	    				if (localPath.isPrefixOf(currentShare.getPath())) {
	    	    			return true;
	    				}
	    			}
	    		}
			} catch (FileSystemException e) {
				FileSystemResourcesPlugin.log(e);
			}
	    	return false;
	    }
		  
		/**
		 * Returns true only when the project had a provider with this id and was unmapped. A
		 * project still holding a share, a project with no such provider, or a logged
		 * TeamException gives false.
		 */
		protected boolean unmap(IProgressMonitor monitor) {
			String projectName = project.getName();
			try { 
				monitor.subTask(NLS
						.bind(Messages.UnmapProjectJob_UpdatingUnmapProjectSubTask,
								projectName));
				if (DETAILED_DEBUG) {
					System.out.println("Unmapping project " + projectName); //$NON-NLS-1$
				}
				if (!checkShares(project, monitor)) {
					RepositoryProvider rp = RepositoryProvider.getProvider(
							project,
							"com.ibm.team.filesystem.rcp.core.provider"); //$NON-NLS-1$
					if (rp != null) {
						RepositoryProvider.unmap(project);
						return true;
					}
				}
			} catch (TeamException e) {
				FileSystemResourcesPlugin.log(e);
			}
			return false;
		}

		public IPath getProjectPath() {
			return project.getFullPath();
		}

	}

	/**
	 * Pending requests, guarded by synchronizing on the map itself. A path holds at most one
	 * request, the first one queued.
	 */
	private final Map<IPath, UnMapProjectRequest> updates = new HashMap<IPath, UnMapProjectRequest>();

	/**
	 * Latched: once isWorkspaceReady finds true, the check is never repeated.
	 */
	private boolean workspaceReady = false;

	/**
	 * True on a thread while it runs an unmap in process. Calls to queue made on that thread
	 * meanwhile add nothing, but they still schedule the job.
	 */
	private ThreadLocal<Boolean> updating = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};

	private synchronized static UnmapProjectJob getInstance() {
		if (instance == null) {
			instance = new UnmapProjectJob();
			instance.setSystem(true);
		}
		return instance;
	}

	public static void queueUnmapProject(IProject project) {
		if (DETAILED_DEBUG) {
			System.out.println("Request to unmap project " + project.getName()); //$NON-NLS-1$
		}
		getInstance().queue(new UnMapProjectRequest(project));
	}

	private UnmapProjectJob() {
		super(Messages.UnmapProjectJob_JobName);
	}

	private void queue(UnMapProjectRequest request) {
		synchronized (updates) {
			if (!updating.get()) {
				IPath projectPath = request.getProjectPath();
				UnMapProjectRequest updateRequest = updates.get(projectPath);
				if (updateRequest == null) {
					updates.put(projectPath, request);
				}
			}
		}
		schedule(SCHEDULING_DELAY);
	}

	/**
	 * Puts back a request whose unmap was cancelled, unless a newer request for the same path was
	 * queued in the meantime; in that case the newer one is kept.
	 */
	private void requeue(IPath path, UnMapProjectRequest skippedRequest) {
		synchronized (updates) {
			UnMapProjectRequest request = updates.get(path);
			if (request == null) {
				updates.put(path, skippedRequest);
			}
		}
	}

	/**
	 * The job framework skips a scheduled run while this returns false, so the reschedules in run
	 * do no work while the map is empty.
	 */
	public boolean shouldRun() {
		boolean hasUpdates;
		synchronized (updates) {
			hasUpdates = !updates.isEmpty();
		}
		return hasUpdates;
	}

	protected IStatus run(IProgressMonitor monitor) {

		SubMonitor progress = SubMonitor.convert(monitor, 100); 

		// Retries after 2000 ms, ten times the scheduling delay, until the resources bundle
		// reports ready.
		if (!isWorkspaceReady()) {
			// Workspace is not ready, come back later...
			this.schedule(SCHEDULING_DELAY * 10);
			return Status.OK_STATUS;
		}

		while (true) {
			UnMapProjectRequest next = null;
			IPath path = null;
			synchronized (updates) {
				if (updates.isEmpty()) {
					// Queue is drained; reschedule self unless shutting down
					if (!FileSystemCore.isShutDown()) {
						schedule(SCHEDULING_DELAY);
					}
					return Status.OK_STATUS;
				}
				// Takes the first entry in HashMap iteration order, so requests are not handled in
				// the order they were queued. Removing it under the lock lets a new request for
				// the same path be queued while this one is processed.
				Iterator<Map.Entry<IPath,UnMapProjectRequest>> iterator = updates.entrySet().iterator();
				Map.Entry<IPath, UnMapProjectRequest> entry = iterator.next();
				next = entry.getValue();
				path = entry.getKey();
				iterator.remove();
			}
			// On cancellation or timeout the job is rescheduled before the exception is rethrown;
			// a request interrupted during its unmap goes back to the queue in process.
			if (next != null) {
				try {
					process(next, progress.newChild(1));
				} catch (OperationCanceledException e) {
					schedule(SCHEDULING_DELAY);
					throw e;
				}
			}
		}
	}

	/**
	 * Use PackageAdmin service tracker to get Bundles matching the org.eclipse.core.resources
	 * bundle and then verify the bundle is ACTIVE which indicates the workspace is ready.
	 */
	public boolean isWorkspaceReady() {
		// Any doubt counts as ready: no bundle context, no PackageAdmin service, a bundle count
		// other than one, or an exception. Only a single resources bundle that is not ACTIVE keeps
		// the job waiting.
		if (!workspaceReady) {
			ServiceTracker bundleTracker = null;
			BundleContext context = FileSystemCoreActivator.getBundleContext();
			if (context == null) {
				workspaceReady = true;
				return workspaceReady;
			}
			
			bundleTracker = getPackageAdminServiceTracker(context);
			try {
				PackageAdmin bundleAdmin = (PackageAdmin) bundleTracker.getService();
				if (bundleAdmin == null) {
					workspaceReady = true;
				} else {
					Bundle[] bundles = bundleAdmin.getBundles("org.eclipse.core.resources", null); //$NON-NLS-1$
					if (bundles.length != 1) {
						workspaceReady = true;
					} else {
						Bundle bundle = bundles[0];
						workspaceReady = bundle.getState() == Bundle.ACTIVE;
					}
				}
			} catch (Exception e) {
				workspaceReady = true;
			} finally {
				try {
					if (bundleTracker != null) {
						bundleTracker.close();
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}
		return workspaceReady;
	}

	private ServiceTracker getPackageAdminServiceTracker(BundleContext context) {
		final ServiceTracker bundleTracker = new ServiceTracker(context, PackageAdmin.class.getName(), null);
		bundleTracker.open();
		return bundleTracker;
	}

	private void process(UnMapProjectRequest request, SubMonitor monitor) {

		long startTime = System.currentTimeMillis();
		if (DEBUG) {
			System.out.println("Processing unmapping project " //$NON-NLS-1$
					+ request.getProjectPath());
		}
		monitor.setWorkRemaining(1);
		try {
			updating.set(true);
			request.unmap(monitor.newChild(1));
		} catch (OperationCanceledException e) {
			requeue(request.getProjectPath(), request);
			throw e;
		} finally {
			updating.set(false);
		}
		// Stops the job after a request when it was cancelled or ran longer than 500 ms, so the
		// workspace is not held for long; the completed request is not put back.
		if ((monitor.isCanceled()) || isTimeToStop(startTime)) {
			if (DEBUG) {
				System.out
						.println("Processing time expired. Requeuing request to unmap " //$NON-NLS-1$
								+ request.getProjectPath());
			}
			monitor.subTask(Messages.UnmapProjectJob_TimedoutSubtask);
			throw new OperationCanceledException();
		}
		if (DEBUG)
			System.out.println("Unmapping completed in " //$NON-NLS-1$
					+ (System.currentTimeMillis() - startTime) + "ms"); //$NON-NLS-1$
	}

	/**
	 * Example: with a start of 1000 and a check at 1501, 501 ms exceeds 500 and the job stops.
	 * During file system shutdown this never times out, so the rest of the queue is drained in the
	 * same run.
	 */
	private boolean isTimeToStop(long startTime) {
		if (FileSystemCore.isShutDown()) {
			return false;
		}
		return (System.currentTimeMillis() - startTime > MAX_LOCK_TIME);
	}

	@Override
	public boolean belongsTo(Object family) {
		// Compares by identity with UNMAP_PROJECTS, so only that exact string object matches, not
		// an equal copy.
		if (family == UNMAP_PROJECTS)
			return true;
		return false;
	}

}
