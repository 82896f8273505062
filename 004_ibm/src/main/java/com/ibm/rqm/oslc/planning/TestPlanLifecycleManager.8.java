package com.ibm.rqm.oslc.planning;
import com.ibm.rqm.common.notification.event.BaseEvent;
import com.ibm.rqm.common.notification.event.EventTrigger;
import com.ibm.rqm.event.EventBus;
import com.ibm.rqm.event.EventService;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
import com.ibm.rqm.oslc.ILinkListener;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.event.TestPlanModifiedEvent;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Posts a test plan modified event when requirement set or development plan links are added to or
 * removed from a test plan.
 */
public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager implements ILinkListener {

	protected void notifyOnLinksAdded(String linkTypeId, IItemHandle itemHandle, List<String> targetLinks,
			IProjectAreaHandle paHandle) throws TeamRepositoryException {

		EventTrigger event = mapToNotificationType(linkTypeId);

		// Unmapped link types produce no notification.
		if (null != event) {
			notifyLinksChangedEvent(event, true, itemHandle, targetLinks, paHandle);
		}
	}

	/**
	 * Same as notifyOnLinksAdded, but the target count is reported as removed links.
	 */
	protected void notifyOnLinksRemoved(String linkTypeId, IItemHandle itemHandle, List<String> targetLinks,
			IProjectAreaHandle paHandle) throws TeamRepositoryException {

		EventTrigger event = mapToNotificationType(linkTypeId);

		if (null != event) {
			notifyLinksChangedEvent(event, false, itemHandle, targetLinks, paHandle);
		}
	}

	/**
	 * Only the two test plan link types below map to a trigger; every other link type returns null
	 * and so posts nothing. linkTypeId must not be null, since equals is called on it.
	 */
	private EventTrigger mapToNotificationType(String linkTypeId) throws TeamRepositoryException {

		// map the OSLC link type to a notification event trigger
		if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet")) { //$NON-NLS-1$
			return EventTrigger.REQUIREMENT_COLLECTION_CHANGED;
		} else if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan")) { //$NON-NLS-1$
			return EventTrigger.DEVELOPMENT_PLAN_CHANGED;
		} else {
			return null;
		}
	}

	private void notifyLinksChangedEvent(EventTrigger event, boolean isAdded, IItemHandle itemHandle,
			List<String> targetLinks, IProjectAreaHandle paHandle) throws TeamRepositoryException {

		// The bus is looked up per project area, so the event is posted within that area.
		EventBus eventBus = ((EventService) getService(EventService.class)).eventBus(paHandle);
		TestPlanModifiedEvent tpEvent = new TestPlanModifiedEvent();
		IRepositoryItemService repoSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		try {
			IVersionedTestPlan vTestplan = (IVersionedTestPlan) repoSvc.fetchItem(itemHandle,
					IRepositoryItemService.COMPLETE);
			// The handle may carry no loaded state, in which case the plan is fetched from the
			// repository by that handle.
			ITestPlan testPlan = (ITestPlan) vTestplan.getTestPlan().getFullState();
			if (testPlan == null) {
				testPlan = (ITestPlan) repoSvc.fetchItem(vTestplan.getTestPlan(), null);
			}

			List<EventTrigger> triggers = new ArrayList<EventTrigger>();
			triggers.add(event);

			ITeamServiceContext tsc = getTeamServiceContext();
			BaseEvent.initialize(tpEvent, this, paHandle, tsc.getConfiguration(),
					vTestplan.getFullState(), triggers,
					tsc.getHttpServletRequest() != null ? tsc.getHttpServletRequest().getLocales() : null);

			tpEvent.webId = String.valueOf(testPlan.getId());
			tpEvent.title = testPlan.getName();
			tpEvent.creatorItemId = (testPlan.getOriginator() != null ? testPlan.getOriginator().getItemId()
					.getUuidValue() : null);
			tpEvent.ownerItemId = (testPlan.getOwner() != null ? testPlan.getOwner().getItemId().getUuidValue() : null);
			if (event.equals(EventTrigger.REQUIREMENT_COLLECTION_CHANGED)) {
				// Only one direction is nonzero per call, so adding 3 requirement set links gives
				// added = 3 and removed = 0, and removing them gives the reverse.
				tpEvent.numRemovedRequirementCollectionLinks = isAdded ? 0 : targetLinks.size();
				tpEvent.numAddedRequirementCollectionLinks = isAdded ? targetLinks.size() : 0;
			} else {
				// Any trigger other than the requirement collection one lands here, which holds
				// only while mapToNotificationType returns just these two triggers.
				tpEvent.numRemovedDevelopmentPlanLinks = isAdded ? 0 : targetLinks.size();
				tpEvent.numAddedDevelopmentPlanLinks = isAdded ? targetLinks.size() : 0;
			}

			eventBus.post(tpEvent);

		} catch (Throwable e) {
		}
	}

	/**
	 * Holder whose values are set only through the constructor; any of them may be null.
	 */
	private class PlanDetail {

		private Timestamp date = null;
		private String comment = null;
		private Integer pointsAttempted = null;
		private Integer pointsCompleted = null;

		public PlanDetail(Timestamp date, String comment, Integer pointsAttempted, Integer pointsCompleted) {
			this.date = date;
			this.comment = comment;
			this.pointsAttempted = pointsAttempted;
			this.pointsCompleted = pointsCompleted;
		}

		public Timestamp getDate() {
			return date;
		}

		public String getComment() {
			return comment;
		}

		public Integer getPointsAttempted() {
			return pointsAttempted;
		}

		public Integer getPointsCompleted() {
			return pointsCompleted;
		}
	}

}
