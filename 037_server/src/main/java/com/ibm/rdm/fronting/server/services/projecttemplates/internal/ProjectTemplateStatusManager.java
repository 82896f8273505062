package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplateStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProjectTemplateStatusManager {

	private static ProjectTemplateStatusManager INSTANCE = new ProjectTemplateStatusManager(); 

	private ProjectTemplateStatusManager () {
		
	}
	
	public static ProjectTemplateStatusManager getInstance () {
		return INSTANCE;
	}
	
	private static class ProjectTemplateState {
		
		private String name;
		private int current; 
		private int total;
		
		private ProjectTemplateState (String name, int current, int total) {
			this.name = name;
			this.current = current;
			this.total = total;
		}
		
		private ProjectTemplateState (ProjectTemplateState projectTemplateState) {
			this (projectTemplateState.name, projectTemplateState.current, projectTemplateState.total);
		}

	}
	
	/**
	 * Keyed by project URL; an entry exists only between a successful start and finish.
	 */
	private Map<String,ProjectTemplateState> stateManager = new ConcurrentHashMap<String,ProjectTemplateState>();

	/**
	 * Returns a copy, or null when no state exists, so callers never hold the live map entry.
	 */
	private ProjectTemplateState getState (String projectUrl) {

			// make sure to make a copy of the state object to prevent exceptions
			// as we allow concurrent access for reads
			ProjectTemplateState projectTemplateState = stateManager.get (projectUrl);

			if (projectTemplateState != null) {
				projectTemplateState = new ProjectTemplateState (projectTemplateState);
			}

			return projectTemplateState;
	}
	
	public ProjectTemplateStatus getStatus (String projectUrl) {
		ProjectTemplateState projectTemplateState = getState (projectUrl);
		ProjectTemplateStatus projectTemplateStatus = null;
		
		// A null status means no job is registered for this project, either never started or
		// already finished.
		if (projectTemplateState != null)
			projectTemplateStatus = new ProjectTemplateStatus(
									ProjectTemplateUtil.getInstance().buildStatusUrlForProjectUrl (projectUrl),
									projectUrl, 
									projectTemplateState.name, 
									projectTemplateState.current, 
									projectTemplateState.total);

		return projectTemplateStatus;
	}
	
	/**
	 * Synchronized with start and hasStarted so removal cannot interleave with their
	 * check-then-act sequences.
	 */
	public synchronized void finish (String projectUrl) {
		stateManager.remove (projectUrl);
	}
	
	/**
	 * Atomically checks whether a state is present for the project url
	 * @param projectUrl
	 * @return true if a state is present
	 */
	public synchronized boolean hasStarted (String projectUrl) {
		ProjectTemplateState projectTemplateState = stateManager.get (projectUrl);

		if (projectTemplateState != null) {
			return true;
		}
		
		return false;
	}
	
    /**
     * Sets state as initializing atomically if no state is present yet
     * @param projectUrl
     * @param current
     * @param total
     * @return false if a state was already present, true otherwise
     */
    public synchronized boolean start (String projectUrl, int current, int total) {
        // The lookup and put run under the same lock, so of two concurrent starts for one URL only
        // the first returns true.
        ProjectTemplateState projectTemplateState = stateManager.get (projectUrl);

        if (projectTemplateState != null) {
        	return false;
        }

        // Every new state begins with the initializing status name; current and total are stored
        // as given, without range checks.
        stateManager.put (projectUrl, new ProjectTemplateState (RRMProjectTemplates.statusInitializing.getURI(), current, total));
        return true;
    }

}
