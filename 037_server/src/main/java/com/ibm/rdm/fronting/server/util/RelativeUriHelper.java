/*
 * Builds absolute sample URLs under the front-side server URL, one per service. For a front-side
 * URL F and a service name N, the folder getter gives F/N/SAMPLEFOLDER. Each getter checks its
 * static field for null, builds and stores the URL on its first call, and returns the stored
 * string afterwards. A front-side URL that Config reports later is therefore never picked up. The
 * template URL is instead passed through RRMProjectTemplates.getWorkaroundUrl and carries no
 * sample segment.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.services.RRCConstants;

public class RelativeUriHelper {
	/**
	 * Each field stays null until its getter first runs, and nothing resets it. The first value
	 * built is kept for the life of the class.
	 */
	private static String FOLDER_URL = null;
	private static String BOOKMARK_URL = null;
	private static String RECENT_FEEDS_URL = null;
	private static String RESOURCE_COMMENTS_FEED_URL = null;
	private static String COMMENT_URL = null;
	private static String TAG_URL = null;
	private static String TYPE_URL = null;
	private static String REQUIREMENT_URL = null;
	private static String PROJECT_TEMPLATE_URL = null;
	private static String LINK_URL = null;
	private static String VIEW_URL = null;

	public static String getFolderUrl() {
		if (FOLDER_URL == null) {
			FOLDER_URL = Config.getInstance().getRDMFrontSideURL() + "/"
					+ RRCConstants.Service.Folders.getName() + "/"
					+ "SAMPLEFOLDER";
		}
		return FOLDER_URL;
	}

	public static String getTagUrl() {
		if (TAG_URL == null) {
			TAG_URL = Config.getInstance().getRDMFrontSideURL() + "/"
					+ RRCConstants.Service.Tags.getName() + "/"
					+ "SAMPLETAG";
		}
		return TAG_URL;
	}

	public static String getBookmarkUrl() {
		if (BOOKMARK_URL == null) {
			BOOKMARK_URL = Config.getInstance().getRDMFrontSideURL() + "/"
					+ RRCConstants.Service.Bookmarks.getName() + "/"
					+ "SAMPLEBOOKMARK";
		}
		return BOOKMARK_URL;
	}

	public static String getRecentFeedsUrl() {
		if (RECENT_FEEDS_URL == null) {
			// The RecentFeeds constant is concatenated directly, so its string conversion forms
			// the middle segment rather than getName().
			RECENT_FEEDS_URL = Config.getInstance().getRDMFrontSideURL() + "/"
					+ (RRCConstants.Service.RecentFeeds) + "/"
					+ "SAMPLE_RECENT_FEEDS";
		}
		return RECENT_FEEDS_URL;
	}

	public static String getResourceCommentsFeedUrl() {
		if (RESOURCE_COMMENTS_FEED_URL == null) {
			// As with recent feeds, the CommentsFeed constant's string conversion forms the middle
			// segment, and the last segment is SAMPLE_RECENT_FEEDS.
			RESOURCE_COMMENTS_FEED_URL = Config.getInstance().getRDMFrontSideURL() + "/"
					+ (RRCConstants.Service.CommentsFeed) + "/"
					+ "SAMPLE_RECENT_FEEDS";
		}
		return RESOURCE_COMMENTS_FEED_URL;
	}

	public static String getCommentUrl() {
		if (COMMENT_URL == null) {
			COMMENT_URL = Config.getInstance().getRDMFrontSideURL() + "/"
					+ (RRCConstants.Service.Comments.getName()) + "/"
					+ "SAMPLE_COMMENT";
		}
		return COMMENT_URL;
	}

	public static String getTypesUrl() {
		if (TYPE_URL == null) {
			TYPE_URL = Config.getInstance().getRDMFrontSideURL()
					+ "/" + RRCConstants.Service.Types.getName()
					+ "/" + "SAMPLETYPE" ;
		}
		return TYPE_URL;
	}

	public static String getRequirementUrl() {
		if (REQUIREMENT_URL == null) {
			REQUIREMENT_URL = Config.getInstance().getRDMFrontSideURL()
				+ "/" + RRCConstants.Service.Resources.getName()
				+ "/" + "SAMPLEREQUIREMENT";
		}
		return REQUIREMENT_URL;
	}

	public static String getProjectTemplateUrl() {
		if (PROJECT_TEMPLATE_URL == null) {
			// The cached value is whatever getWorkaroundUrl returns for F/N. It is not built here
			// segment by segment.
			PROJECT_TEMPLATE_URL = RRMProjectTemplates.getWorkaroundUrl(Config.getInstance().getRDMFrontSideURL()
					+ "/" + RRCConstants.Service.ProjectTemplates.getName())
					;
		}
		return PROJECT_TEMPLATE_URL;
	}

	public static String getLinkUrl() {
		if (LINK_URL == null) {
			LINK_URL = Config.getInstance().getRDMFrontSideURL()
					+ "/" + RRCConstants.Service.Links.getName()
					+ "/" + "SAMPLELINK";
		}
		return LINK_URL;
	}

	public static String getViewUrl() {
		if (VIEW_URL == null) {
			VIEW_URL = Config.getInstance().getRDMFrontSideURL()
					+ "/" + RRCConstants.Service.Views.getName()
					+ "SAMPLEVIEW";
		}
		return VIEW_URL;
	}

	
}
