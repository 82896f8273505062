/*
 * Converts an RM operation tracker held in a Jena model into an OSLC Automation Request model.
 * transformInternalToOSLC reads the tracker's warning text and uses it, together with the
 * tracker's status URI, to derive a ReqIF operation state. It then lets
 * OslcAutomationStateVerdictTransformer build the base model. On that model it adds a title, a
 * completion percentage and, where present, a reference to the task result. The two static maps
 * turn status URIs into tracker states and operation states into titles; they are public, mutable
 * HashMaps shared by every caller.
 */
package com.ibm.rdm.fronting.server.services.reqif.internal;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.OslcAutomation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.jena.core.RRMTaskReport;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.core.tasks.OslcAutomationStateVerdictTransformer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;

import java.util.Map;

/**
 * Transforms an RM operation tracker into an OSLC Automation Request resource.
 */
public class ReqIFOslcAutomationTransformer {

	/**
	 * These title strings become dcterms:title; QUEUED and CANCELLED are shown with retry wording
	 * rather than their enum names.
	 */
	public static final String OSLC_AUTO_STATE_INITIALIZED = "INITIALIZED"; //$NON-NLS-1$
	public static final String OSLC_AUTO_STATE_RUNNING = "RUNNING REQIF OPERATION"; //$NON-NLS-1$
	public static final String OSLC_AUTO_STATE_COMPLETED = "COMPLETED REQIF OPERATION"; //$NON-NLS-1$
	public static final String OSLC_AUTO_STATE_QUEUED = "RETRYING"; //$NON-NLS-1$
	public static final String OSLC_AUTO_STATE_CANCELLED = "RETRY LIMIT REACHED"; //$NON-NLS-1$
	
	/**
	 * Keys are full status resource URIs; a status URI absent from this map makes get return null.
	 */
	public static final Map<String, RmTrackerState> trackerStateNameMap = 
			Maps.newHashMap(
				new ImmutableMap.Builder<String, RmTrackerState>()
					.put("http://www.ibm.com/xmlns/rdm/rdf/state#WAITING", RmTrackerState.WAITING) //$NON-NLS-1$
					.put("http://www.ibm.com/xmlns/rdm/rdf/state#RUNNING", RmTrackerState.RUNNING) //$NON-NLS-1$
					.put("http://www.ibm.com/xmlns/rdm/rdf/state#COMPLETE", RmTrackerState.COMPLETE) //$NON-NLS-1$
					.build()
				);
	
	/**
	 * Holds an entry for each of the five ReqIFOperationState values, so a title lookup by state
	 * is never empty for a listed state.
	 */
	public static final Map<ReqIFOperationState, String> operationStateTitleMap = 
			Maps.newHashMap(
				new ImmutableMap.Builder<ReqIFOperationState, String>()
					.put(ReqIFOperationState.INITIALIZED, OSLC_AUTO_STATE_INITIALIZED)
					.put(ReqIFOperationState.RUNNING, OSLC_AUTO_STATE_RUNNING)
					.put(ReqIFOperationState.COMPLETE, OSLC_AUTO_STATE_COMPLETED)
					.put(ReqIFOperationState.QUEUED, OSLC_AUTO_STATE_QUEUED)
					.put(ReqIFOperationState.CANCELLED, OSLC_AUTO_STATE_CANCELLED)
					.build()
				);
	
	/**
	 * Transforms RM operation tracker report into an Oslc.Automation.Request
	 */
	public static Model transformInternalToOSLC(Model inputModel, String uri) {
		
		// The tracker's existing properties in inputModel are read through this resource.
		Resource rmTracker = inputModel.createResource(uri);
		
		String taskWarning = retrieveTaskWarningProperty(rmTracker);
		// The state depends on the warning, so the warning must be read first.
		ReqIFOperationState rmTrackerState = retrieveOperationState(rmTracker, taskWarning);
		// The base model already carries a state and a verdict, which the CANCELLED branch below
		// replaces.
		Model base = OslcAutomationStateVerdictTransformer.transform(inputModel, uri);
				
		Resource outputTracker = base.createResource(uri);
        // The title is the fixed state title, or the warning text itself when the state is QUEUED
        // and a warning exists.
        outputTracker.addProperty(DCTerms.title, getOSLCTrackerTitle(rmTrackerState, taskWarning), XMLLiteralType.theXMLLiteralType);
        // For example, a RUNNING tracker whose progress holds percentage 40 gives "40", a COMPLETE
        // one gives "100", and any other state gives "0".
        String percentage = retrievePercentageProperty(rmTrackerState, rmTracker);
        outputTracker.addProperty(OSLCModel.dngExternalTaskPercentage, percentage, 
                 XSDDatatype.XSDinteger);		
		
		// Task State and verdict 
        if (rmTrackerState == ReqIFOperationState.CANCELLED) {
        	// A cancelled operation is a COMPLETE operation with a RETRY_TIMEOUT warning.
        	// Therefore, state is Canceled and verdict is unavailable in such cases.
        	outputTracker.removeAll(OslcAutomation.state);
        	// Removing first leaves exactly one state and one verdict, instead of adding them
        	// beside the values set by the base transformer.
        	outputTracker.removeAll(OslcAutomation.verdict);
        	outputTracker.addProperty(OslcAutomation.state, OslcAutomation.canceledState);
        	outputTracker.addProperty(OslcAutomation.verdict, OslcAutomation.unavailableVerdict);
        }
        
		// result (task result summary) and results (task result resource)
        Resource result = rmTracker.getPropertyResourceValue(RRMTaskReport.result);
        // A cancelled tracker never gets a references link, even when a result exists. The link
        // points at the taskResult resource, not at result itself.
        if (result != null && rmTrackerState != ReqIFOperationState.CANCELLED) {
	        Resource taskResult = rmTracker.getPropertyResourceValue(RRMType.taskResult);
	        if (taskResult != null) {
	        	outputTracker.addProperty(DCTerms.references, taskResult);
	        }
        }
        
        return base;
	}
	
	/**
	 * Determines the RM operation tracker state based on tracker state / warnings (failures)
	 */
	public static ReqIFOperationState retrieveOperationState(Resource rmTracker, String taskWarning) {
		
		ReqIFOperationState operationState = null;

		// state
	    Resource trackerState = rmTracker.getPropertyResourceValue(RRMProjectTemplates.statusName);
	    // The switch below depends on this lookup finding a known status URI.
	    RmTrackerState rmTrackerState = trackerStateNameMap.get(trackerState.getURI());

        switch (rmTrackerState) {
			case WAITING: 
				// This is a substring test, so any warning text containing RETRYING marks a
				// waiting tracker as QUEUED.
				if (!Strings.isNullOrEmpty(taskWarning) && taskWarning.contains("RETRYING")) { // a retrying warning means the operation is queued
					operationState = ReqIFOperationState.QUEUED; 
				}
				else { operationState = ReqIFOperationState.INITIALIZED; } 
				break;
			case RUNNING: operationState = ReqIFOperationState.RUNNING; break;
			case COMPLETE:
				// This is an exact match, unlike the substring test used for WAITING; other
				// warnings on a complete tracker leave it COMPLETE.
				if (!Strings.isNullOrEmpty(taskWarning) && taskWarning.equals("RETRY_TIMEOUT")) {
					operationState = ReqIFOperationState.CANCELLED;
				}
				else { operationState = ReqIFOperationState.COMPLETE;	} 
				break;
			default : throw new UnsupportedOperationException("Could not determine RM operation state");	
		}	
        
        return operationState;
	}
	
	/**
	 * Returns the mapped title for the state, but for QUEUED with a non-empty warning it returns
	 * the warning text in its place.
	 */
	private static String getOSLCTrackerTitle(ReqIFOperationState state, String taskWarning) {
		
		String title = operationStateTitleMap.get(state);
		if (state.equals(ReqIFOperationState.QUEUED) && !Strings.isNullOrEmpty(taskWarning)) {
			// the warning is reported through the tracker title
			// while the operation is in "queued" state
			title = taskWarning;
		}
		
		return title;
	}
		
	private static String retrieveTaskWarningProperty(Resource rmTrackerResource) {

		// Stays null when the tracker has no warning property; callers treat null and empty alike
		// through isNullOrEmpty.
		String taskWarning = null;
		
    	Statement taskWarningStmnt = rmTrackerResource.getProperty(ProjectTemplateProgress.warning);
        if (taskWarningStmnt != null) {
        	taskWarning = taskWarningStmnt.getString();
        }	
		
		return taskWarning;
	}

	private static String retrievePercentageProperty(ReqIFOperationState rmTrackerState, Resource rmTrackerResource) {

		// INITIALIZED, QUEUED and CANCELLED keep this default of "0".
		String taskPercentage = "0"; //$NON-NLS-1$
        switch (rmTrackerState) {
        case RUNNING:
			// Progress is read only for RUNNING; a missing percentage statement leaves the value
			// at "0".
			Resource taskProgress = rmTrackerResource.getPropertyResourceValue(RRMTaskReport.progress);
	    	Statement taskPercentageStmnt = taskProgress.getProperty(RRMTaskReport.percentage);
	        if (taskPercentageStmnt != null) {
	        	taskPercentage = taskPercentageStmnt.getString();
	        }
        	break;
		// COMPLETE always reports "100", whatever progress is stored.
		case COMPLETE: taskPercentage = "100"; //$NON-NLS-1$
        default:break;
        }
		
		return taskPercentage;
	} 
	
	/**
	 * States exposed to OSLC; QUEUED and CANCELLED come from warnings, not from distinct tracker
	 * statuses.
	 */
	public enum ReqIFOperationState { INITIALIZED, RUNNING, COMPLETE, QUEUED, CANCELLED }
	public enum RmTrackerState {WAITING, RUNNING, COMPLETE} 
	
}
