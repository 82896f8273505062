package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.util.Config;

/**
 * Constants specifically for the recent feeds
 * 
 */
public class FeedsConstants {

	/**
	 * The interval in which to process the recent elements queue.
	 */
	public final static long RECENT_ARTIFACTS_FEEDS_INTERVAL= Config.getInstance().getRDMRecentArtifactsUpdateInterval();

	/**
	 * The interval in which to process the recent requirements queue.
	 */
	public final static long RECENT_REQUIREMENTS_FEEDS_INTERVAL= Config.getInstance().getRDMRecentRequirementsUpdateInterval();

	/**
	 * The interval in which to process the recent comments queue.
	 */
	public final static long RECENT_COMMENTS_FEEDS_INTERVAL= Config.getInstance().getRDMRecentCommentsUpdateInterval();
	
	/**
	 * The maximum number of entries in the list of the recent artifacts.
	 */
	public final static int RECENT_ARTIFACTS_MAXIMUM_ENTRIES=1000;
	
	/**
	 * The maximum number of attempts that will be made to process a recent artifact.
	 */
	public final static int RECENT_ARTIFACTS_MAXIMUM_RETRIES=5;
	
	
}
