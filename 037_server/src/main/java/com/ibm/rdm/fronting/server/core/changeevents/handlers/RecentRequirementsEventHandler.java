/*
 * Keeps the updated-requirements cache and the publishing recent feed in step with requirement
 * create, update and delete events. Create and update events only touch the cache, and they skip
 * it for migration requests. Delete events remove the requirement from the cache and queue a
 * delete-flagged feed item. rrsEvent, counter and result belong to the EventListener base class.
 * run() reports its outcome through result, with the same retry rule as the publishing handler.
 */
package com.ibm.rdm.fronting.server.core.changeevents.handlers;

import com.ibm.rdm.fronting.server.core.changeevents.EventListener;
import com.ibm.rdm.fronting.server.core.changeevents.EventListenerResult;
import com.ibm.rdm.fronting.server.core.changeevents.EventTypes;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqCreated;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqDeleted;
import com.ibm.rdm.fronting.server.core.changeevents.requirement.ReqUpdated;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.ArtifactRecentFeedItem;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.PublishingRecentlyModifiedFeedsWorker;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedRequirementsCacheHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RecentRequirementsEventHandler extends EventListener {
    private static Log logger = LogFactory.getLog(RecentRequirementsEventHandler.class);
    private int maxAttempts = 1;  

    /* (non-Javadoc)
     * @see com.ibm.rdm.fronting.server.core.changeevents.EventListener#run()
     */
    public void run() {
        logger.debug("Processing the event of type" + rrsEvent.getEventType().getEventTypeName());
        // Counted before any work, so a failure in this run already counts toward maxAttempts.
        counter++;
        try {

            ReqCreated reqCreatedEvent = null;
            ReqUpdated reqUpdatedEvent = null;
            ReqDeleted reqDeletedEvent = null;
            if (rrsEvent.getEventType().getEventTypeName() == (EventTypes.CreateReqEvent.getEventTypeName())) {
                reqCreatedEvent = (ReqCreated) rrsEvent;
                if (!reqCreatedEvent.isReqProMigrationRequest()) { //the cache is not updated for migration requests
                    // The context stored on the event is declared as the service-level interface
                    // and is cast to the HTTP variant here; a failed cast lands in the catch block
                    // like any other exception.
                    UpdatedRequirementsCacheHelper.INSTANCE.requirementAdded(reqCreatedEvent.getRequirementURL(),
                            reqCreatedEvent.getProjectURL(), (IInternalHttpServiceExecutionContext) reqCreatedEvent
                                    .getContext());
                }
            } else if (rrsEvent.getEventType().getEventTypeName() == (EventTypes.UpdateReqEvent.getEventTypeName())) {
                reqUpdatedEvent = (ReqUpdated) rrsEvent;
                if (!reqUpdatedEvent.isReqProMigrationRequest()) {//the cache is not updated for migration requests
                    UpdatedRequirementsCacheHelper.INSTANCE.requirementUpdated(reqUpdatedEvent.getRequirementURL(),
                            reqUpdatedEvent.getProjectURL(), (IInternalHttpServiceExecutionContext) reqUpdatedEvent
                                    .getContext());
                }
            } else if (rrsEvent.getEventType().getEventTypeName() == (EventTypes.DeleteReqEvent.getEventTypeName())) {
                reqDeletedEvent = (ReqDeleted) rrsEvent;
                // The timestamp is null when the ReqDeleted was built with its three-argument
                // constructor, so the feed item then carries no time.
                ArtifactRecentFeedItem recentFeedItem = new ArtifactRecentFeedItem(reqDeletedEvent.getRequirementURL(),
                        reqDeletedEvent.getProjectURL(), null, null, null, null, reqDeletedEvent.getTimeStamp());
                recentFeedItem.setDeleteArtifact(true);
                //remove the requirement from the cache
                UpdatedRequirementsCacheHelper.INSTANCE.requirementDeleted(reqDeletedEvent.getRequirementURL(),
                        reqDeletedEvent.getProjectURL(), (IInternalHttpServiceExecutionContext) reqDeletedEvent
                                .getContext());
                // Queued only after the cache removal returns; if requirementDeleted throws, no
                // feed item is added and the catch decides between REATTEMPT and FAILED.
                PublishingRecentlyModifiedFeedsWorker.INSTANCE.addArtifactRecentFeedItem(recentFeedItem);
            } else {
                // Unknown types are logged but still end as SUCCESS below, so they are not
                // retried.
                logger.debug("Un supported event type" + rrsEvent.getEventType().getEventTypeName());
            }

            result = EventListenerResult.SUCCESS;
        }
        catch ( Exception ex )
        {
            // With maxAttempts 1, the first failing run has counter 1 after its increment, so 1 <
            // 1 fails and the result is FAILED.
            if ( counter < maxAttempts )
            {
                logger.debug("Counter is less thatn the maximum number of attempts allowed, set the status to reattempt");
                result = EventListenerResult.REATTEMPT;
            }
            else
            {
                result = EventListenerResult.FAILED;
            }
            logger.debug("Exception occurred while running the RequirementsRecenetFeedWorker " + ex);
        }
    }
}
