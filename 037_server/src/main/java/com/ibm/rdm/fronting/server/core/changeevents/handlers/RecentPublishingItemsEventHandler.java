/*
 * Turns artifact-deletion and link create/delete change events into recent-feed items and hands
 * them to the shared PublishingRecentlyModifiedFeedsWorker.INSTANCE. The event framework sets
 * rrsEvent, counter and result on the EventListener base class and then calls run(). The event
 * type name picks which cast and which item shape to build. The outcome is reported through result
 * as SUCCESS, REATTEMPT or FAILED, not by throwing. Any exception, including a failed cast, is
 * turned into one of the last two.
 */
package com.ibm.rdm.fronting.server.core.changeevents.handlers;

import com.ibm.rdm.fronting.server.core.changeevents.EventListener;
import com.ibm.rdm.fronting.server.core.changeevents.EventListenerResult;
import com.ibm.rdm.fronting.server.core.changeevents.EventTypes;
import com.ibm.rdm.fronting.server.core.changeevents.artifact.ArtifactDeleted;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinkCreated;
import com.ibm.rdm.fronting.server.core.changeevents.links.LinkDeleted;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.ArtifactRecentFeedItem;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.PublishingRecentFeedItem;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.PublishingRecentlyModifiedFeedsWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RecentPublishingItemsEventHandler extends EventListener {

    private static Log logger = LogFactory.getLog(RecentPublishingItemsEventHandler.class);
    /**
     * Upper bound for counter; with a value of 1, a single failed run is already enough to give
     * FAILED.
     */
    private int maxAttempts = 1;  
    /* (non-Javadoc)
     * @see com.ibm.rdm.fronting.server.core.changeevents.EventListener#run()
     */
    public void run() {
        logger.debug("Processing the event of type" + rrsEvent.getEventType().getEventTypeName());
        // Incremented before the try so that the attempt being made now is counted when the catch
        // block compares against maxAttempts.
        counter++;
        try {
            // The branch is chosen by comparing event type names, so the cast below depends on the
            // event object really being the class that matches its type.
            if (rrsEvent.getEventType().getEventTypeName() == (EventTypes.DeleteArtifactEvent.getEventTypeName())) {
                ArtifactDeleted artifactDeletedEvent = null;
                artifactDeletedEvent = (ArtifactDeleted) rrsEvent;
                ArtifactRecentFeedItem recentFeedItem = new ArtifactRecentFeedItem(
                        artifactDeletedEvent.getArtifactURL(), artifactDeletedEvent.getProjectURL(), null, null, null,
                        null, artifactDeletedEvent.getTimeStamp());
                // Marks the queued item as a removal rather than a change, so the feed drops the
                // deleted artifact instead of listing it.
                recentFeedItem.setDeleteArtifact(true);
                PublishingRecentlyModifiedFeedsWorker.INSTANCE.addArtifactRecentFeedItem(recentFeedItem);
                
            } else if (rrsEvent.getEventType().getEventTypeName() == (EventTypes.CreateLinkEvent.getEventTypeName())) {
                LinkCreated linkCreatedEvent = null;
                linkCreatedEvent = (LinkCreated) rrsEvent;
                // The link's source and target requirement URLs fill the first two slots and the
                // project URL the third; the four middle fields are left null and only the event
                // timestamp is carried.
                PublishingRecentFeedItem recentFeedItem = new PublishingRecentFeedItem(linkCreatedEvent
                        .getRequirementFromURL(), linkCreatedEvent.getRequirementToURL(), linkCreatedEvent
                        .getProjectURL(), null, null, null, null, linkCreatedEvent.getTimeStamp());
                PublishingRecentlyModifiedFeedsWorker.INSTANCE.addArtifactRecentFeedItem(recentFeedItem);
                
            }else if (rrsEvent.getEventType().getEventTypeName() == (EventTypes.DeleteLinkEvent.getEventTypeName())) {
                LinkDeleted linkDeletedEvent = null;
                linkDeletedEvent = (LinkDeleted) rrsEvent;
                PublishingRecentFeedItem recentFeedItem = new PublishingRecentFeedItem(linkDeletedEvent
                        .getRequirementFromURL(), linkDeletedEvent.getRequirementToURL(), linkDeletedEvent
                        .getProjectURL(), null, null, null, null, linkDeletedEvent.getTimeStamp());
                // Link deletion reuses the delete flag, so the worker treats the link's feed entry
                // as removed.
                recentFeedItem.setDeleteArtifact(true);
                PublishingRecentlyModifiedFeedsWorker.INSTANCE.addArtifactRecentFeedItem(recentFeedItem);
            }else{
                // Unrecognised types are only logged; control still reaches SUCCESS, so they are
                // never retried.
                logger.debug("Un supported event type" + rrsEvent.getEventType().getEventTypeName());
            }

            result = EventListenerResult.SUCCESS;
        }
        catch ( Exception ex )
        {
            // With maxAttempts at 1 and counter at 1 after this run's increment, 1 < 1 is false
            // and the result is FAILED; REATTEMPT needs counter to still be below the limit after
            // the increment.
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
