/*
 * Exposes TRS comparison control as admin-guarded REST pages. Each page returns a list of link
 * descriptions, a message, or a redirect to another page. runCompare only sets flags in the shared
 * TRSValidationProgress, and TRSValidationWatchdog later starts the comparison from those flags.
 * compare and status read the flags together with the comparator service's state to choose what to
 * show. While a stop is pending, compare sends the user to status, and status sends them back to
 * compare once nothing is scheduled or running.
 */
package com.ibm.rqm.oslc.trs.validator;

import com.ibm.juno.server.Redirect;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.labels.ResourceDescription;
import com.ibm.rqm.common.service.IPersistedPropertiesRestService;
import com.ibm.rqm.oslc.common.ITRSComparatorRestService;
import com.ibm.rqm.oslc.common.ITRSComparatorService;
import com.ibm.rqm.process.trs.validation.TRSValidationProgress;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.JazzDefaultRestResource;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.rest.JazzAdminsGuard;

import java.util.ArrayList;
import java.util.List;

@Service(requiredServices = {
		ITRSComparatorService.class,
		IPersistedPropertiesRestService.class,
		IDistributedOperationService.class
})
@RestResource(path="/TRSValidator", 
 			properties = {
 				@Property(name="HtmlSerializer.title", value="$L{title}"), 
 				@Property(name="HtmlSerializer.description", value="$L{description}"), 
 				@Property(name="HtmlDocSerializer.links", value="{$L{up}:'$R{requestParentURI}'}"),
 				@Property(name="RestServlet.allowMethodParam", value="true")
 			},
 			messages="messages", 
 			children=LogViewRestService.class, 
 			guards={
 				JazzAdminsGuard.class
 	})
public class TRSComparatorRestService extends JazzDefaultRestResource implements ITRSComparatorRestService {
	private static final long serialVersionUID = -2694932768264214943L;	

	// Root page offering only the compare and log pages.
	@RestMethod(name="GET", path="/")
 	public Object getMainPage(RestRequest req) {
 		return new ResourceDescription[]{
 			new ResourceDescription(req,"compare",req.getMessage("compare.description")),
 			new ResourceDescription(req,"logs/trsLogs",req.getMessage("logs.description")),
 	 	};
 	}

	@RestMethod(name="GET", path="/compare")
 	public Object compare(RestRequest req) throws TeamRepositoryException {
		ITRSComparatorService service = getService(ITRSComparatorService.class);
		TRSValidationProgress progress = TRSValidationProgress.getProgressInstance(getService(IDistributedOperationService.class));
		
		// A pending stop takes priority over every other state, so the user is held on the status
		// page until the watchdog clears the stop flag.
		if(progress.isComparisonStopped()) return new Redirect("status");
		
		// Idle means the service reports no run in progress and no run is scheduled through the
		// progress flag.
		if (!service.isComparisonInProgress() && !progress.getStartTRSValidation()) {
			if(service.comparisonConcluded()){
 				List<ResourceDescription> comparisonConcludedList = new ArrayList<ResourceDescription>();
 				// The clean-up link is offered only when the last comparison returned false, that
 				// is, when it did not report a clean result.
 				if(!service.lastComparisonResult()){
 					comparisonConcludedList.add(new ResourceDescription(req,"cleanDifferences",req.getMessage("clean.description")));
 				}
 				comparisonConcludedList.add(new ResourceDescription(req,"runCompare",req.getMessage("runcompare.description")));
				comparisonConcludedList.add(new ResourceDescription(req,"status",req.getMessage("status.description")));
				comparisonConcludedList.add(new ResourceDescription(req,"logs/trsLogs",req.getMessage("logs.description")));
 	 			return comparisonConcludedList;
 			} 
			else {
 				// No comparison has concluded yet, so the only link starts one, labelled with the
 				// compare description.
 				return new ResourceDescription[]{ new ResourceDescription(req,"runCompare",req.getMessage("compare.description")) };
 			}
 		} else {
 			// While a run is scheduled or in progress, only the status and stop links are shown.
 			return new ResourceDescription[]{
 				new ResourceDescription(req,"status",req.getMessage("status.description")),
 				new ResourceDescription(req,"stop",req.getMessage("stop.description"))
 	 		};
 		}
 	}
 
	@RestMethod(name="GET", path="/cleanDifferences")
 	public Object cleanDifferences(RestRequest req) throws TeamRepositoryException {
 		ITRSComparatorService service = getService(ITRSComparatorService.class);
 	
		// Both clean-up passes run even if the first returns false. The completed message is
		// returned only when both passes return true.
		boolean resultTRS = service.cleanUpItemsInTRSNotInRepo();
		boolean resultRepo = service.cleanUpItemsInRepoNotInTRS();
		
		if((resultTRS)&&(resultRepo)){
			return req.getMessage("cleanupEventsCompleted");
		}
		else{
			return req.getMessage("cleanupEventsNotCompleted");
		}
 	}

	@RestMethod(name="GET", path="/runCompare")
 	public Object runCompare(RestRequest req) throws TeamRepositoryException {
 		TRSValidationProgress progress = TRSValidationProgress.getProgressInstance(getService(IDistributedOperationService.class));
 		// Clears any old stop request so the compare page does not bounce straight to status, then
 		// marks a run as scheduled for the watchdog to pick up.
 		progress.setStopComparison(false);
 		progress.setStartTRSValidation(true);
 		 		
		return new Redirect("compare");
	}

	@RestMethod(name="GET", path="/status")
 	public Object refresh(RestRequest req) throws TeamRepositoryException {
		ITRSComparatorService service = getService(ITRSComparatorService.class);
		TRSValidationProgress progress = TRSValidationProgress.getProgressInstance(getService(IDistributedOperationService.class));
		
		// The checks run in order: stopping first, then scheduled but not yet started, then
		// running. For example, a set stop flag with the service still running gives
		// "validationStopping".
		if (progress.isComparisonStopped() && (progress.getStartTRSValidation() || service.isComparisonInProgress())) {
			return req.getMessage("validationStopping");
		}
		else if (progress.getStartTRSValidation() && !service.isComparisonInProgress()) {
			return req.getMessage("validationScheduled");
		}
		else if (service.isComparisonInProgress()) {
			TRSEventLogger logger = TRSEventLogger.getInstance(getService(IDistributedOperationService.class));
			return logger.getCurrentProgress();
		}

		// Nothing is scheduled or running, so the user returns to the compare page to see the
		// result links.
		return new Redirect("compare");
	}

	@RestMethod(name="GET", path="/stop")
 	public Object stop(RestRequest req) throws TeamRepositoryException {
		try{
	 		ITRSComparatorService service = getService(ITRSComparatorService.class);
			service.interruptComparison(false);
		}
		catch(Exception e){
			// A failure is logged but not rethrown, so the user is still redirected to the status
			// page.
			TRSEventLogger.LOGGER.error(req.getMessage("validationStop") + e.getMessage());
		}
 		
		return new Redirect("status");
	}
}
