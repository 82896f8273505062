/*
 * Fetches recent-activity feeds (changed artifacts, changed requirements and comments) for
 * projects, filters and merges them, and turns the results into client-side entries and display
 * labels. Each per-project fetch is a conditional HTTP request: a static cache keeps the last feed
 * body and its ETag per key, so a 304 answer or a ResourceNotModifiedException reuses the stored
 * entries. Feed entries are read in feed order and cut off at the first one older than the cutoff
 * date, which relies on the server returning them newest first. The multi-project overloads call
 * the single-project ones in turn and re-sort the combined list newest first. Separate helpers
 * bucket items into time frames relative to the server's clock, resolve the resources that
 * comments point at, and build the Recent Comments feed URL.
 */
package com.ibm.rdm.repository.client.query;

import com.ibm.icu.util.Calendar;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.RecentFeedsServiceClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.exceptions.ResourceNotModifiedException;
import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.IMimeTypeProvider;
import com.ibm.rdm.core.util.INameProvider;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.recentartifact.Artifact;
import com.ibm.rdm.fronting.server.common.recentartifact.Content;
import com.ibm.rdm.fronting.server.common.recentcomment.RecentCommentsFeed;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.repository.client.Messages;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.impl.RecentArtifactInfo;
import com.ibm.rdm.repository.client.impl.RecentCommentInfo;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.FetchProperties.CachingPolicy;
import com.ibm.rdm.repository.client.query.model.FetchProperties.FetchPropertiesMap;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.osgi.util.NLS;

/**
 * Utility functions for getting recent artifact/requirement/comment information from the Jazz
 * repository
 */
public class RecentActivityUtil {
	/**
	 * Date-only pattern shared by formattedDate and parseDate, so a parsed date carries no time of
	 * day.
	 */
	private static final String DATE_FORMAT_NO_TIME = "yyyy-MM-dd"; //$NON-NLS-1$
	/**
	 * Four or more M letters give the full month name, so titles show the spelled-out month
	 * followed by day and year.
	 */
	private static final String DATE_FORMAT_TITLE = "MMMMMMMM dd, yyyy"; //$NON-NLS-1$

	/**
	 * Cap meaning "no limit": the counter in the per-project loop starts at 0 and only goes up, so
	 * it never equals -1 and the loop never breaks on the count.
	 */
	private static final int GET_MAXIMUM_RECENT_RESULTS = -1;
	
	/**
	 * Formats that accept() rejects; entries whose artifact format is the saved-filter MIME type
	 * never reach the result lists.
	 */
	private static final Set<String> FILTERED_ARTIFACT_MIME_TYPES = new HashSet(Arrays.asList(new String[] {HttpContentTypes.RRCSavedFilter.getMimeType()}));

	/**
	 * Formats an already serialized date string into the date-only pattern through DateFormatUtil.
	 */
	public static String formattedDate(String dateString) {
		return DateFormatUtil.format(DATE_FORMAT_NO_TIME, dateString);
	}
	
	public static String formattedDate(Date date){
		return DateFormatUtil.format(DATE_FORMAT_NO_TIME, date);
	}
	
	/**
	 * Reverses formattedDate, giving a Date at the start of the named day under the date-only
	 * pattern.
	 */
	public static Date parseDate(String dateString) {
		return DateFormatUtil.parse(DATE_FORMAT_NO_TIME, dateString);
	}

	/**
	 * Orders comments newest first by negating the natural date order; when either date is null
	 * the pair counts as equal and keeps its place, because Collections.sort is stable.
	 */
	private static Comparator<RecentCommentInfo> recentCommentInfoComparator = new Comparator<RecentCommentInfo>() {
		public int compare(RecentCommentInfo ci1, RecentCommentInfo ci2) {
			if (ci1.getUpdatedDate() != null && ci2.getUpdatedDate() != null) {
				int renum = ci1.getUpdatedDate().compareTo(ci2.getUpdatedDate());
				return (-1) * renum;
			} else {
				return 0;
			}
		}
	};

	/**
	 * Newest-first ordering for artifact infos, used by every merging method after per-project
	 * lists are concatenated; a null date on either side compares as equal.
	 */
	private static Comparator<RecentArtifactInfo> recentArtifactInfoComparator;
	static {
		// newest first, by updated date
		recentArtifactInfoComparator = new Comparator<RecentArtifactInfo>() {
			public int compare(RecentArtifactInfo ai1, RecentArtifactInfo ai2) {
				if (ai1.getUpdatedDate() != null && ai2.getUpdatedDate() != null) {
					int renum = ai1.getUpdatedDate().compareTo(ai2.getUpdatedDate());
					return (-1) * renum;
				} else {
					return 0;
				}
			}
		};
	}

	/**
	 * Orders raw feed entries newest first by parsing their textual updated stamps with an
	 * RFC-1123 style pattern; entries missing a stamp compare as equal.
	 */
	private static Comparator<com.ibm.rdm.fronting.server.common.recentartifact.Entry> entryComparator = new Comparator<com.ibm.rdm.fronting.server.common.recentartifact.Entry>() {
		public int compare(com.ibm.rdm.fronting.server.common.recentartifact.Entry ae1,
				com.ibm.rdm.fronting.server.common.recentartifact.Entry ae2) {
				if (ae1.getUpdated() != null && ae2.getUpdated() != null) {
					Date d1 = DateFormatUtil.parse(
							"EEE, dd MMM yyyy kk:mm:ss z", ae1.getUpdated()); //$NON-NLS-1$
					Date d2 = DateFormatUtil.parse(
							"EEE, dd MMM yyyy kk:mm:ss z", ae2.getUpdated()); //$NON-NLS-1$
					int renum = d1.compareTo(d2);
					return (-1) * renum;
				} else {
					return 0;
				}
		}
	};

	/**
	 * Get recent artifact info of recent artifacts and requirements for given
	 * project
	 * 
	 * @param project
	 * @return List of RecentArtifactInfo
	 */
	public static List getRecentArtifactAndRequirementInfos(Project project,
			Date withinLastMonth) {
		
		// Passes the no-limit cap, so each of the two feeds for this project is limited only by
		// the date cutoff.
		return getRecentArtifactAndRequirementInfos(project, withinLastMonth, GET_MAXIMUM_RECENT_RESULTS);
	}
	
	/**
	 * Get recent artifact info of recent artifacts and requirements for given array of
	 * projects
	 * 
	 * @param projects
	 * @return List of RecentArtifactInfo
	 */
	public static List<RecentArtifactInfo> getRecentArtifactAndRequirementInfos(Project[] projects,
			Date sinceDate) {
		return getRecentArtifactAndRequirementInfos(projects, sinceDate, GET_MAXIMUM_RECENT_RESULTS);
	}

	/**
	 * Get recent artifact info of recent artifacts and requirements with max # cap per project for given array of
	 * projects
	 * 
	 * @param projects
	 * @return List of RecentArtifactInfo
	 */
	public static List<RecentArtifactInfo> getRecentArtifactAndRequirementInfos(Project[] projects,
			Date sinceDate, int maxResultsPerProject) {
		// Each project is fetched with its own cap, so with 3 projects and a cap of 5 the merged
		// list can hold up to 15 items, or 30 for the combined artifact and requirement variant.
		List<RecentArtifactInfo> rcs = new ArrayList<RecentArtifactInfo>();
		for (Project p : projects) {
			List<RecentArtifactInfo> rc = getRecentArtifactAndRequirementInfos(p, sinceDate, maxResultsPerProject);
			rcs.addAll(rc);
		}
		// Per-project lists are each newest first, but their concatenation is not, so the whole
		// list is sorted again.
		Collections.sort(rcs, recentArtifactInfoComparator);
		return rcs;
	}
	
	/**
	 * Get recent artifact info of recent artifacts for given
	 * project
	 * 
	 * @param project
	 * @return List of RecentArtifactInfo
	 */
	public static List getRecentArtifactInfos(Project project,
			Date withinLastMonth) {
		return getRecentArtifactInfos(project, withinLastMonth, GET_MAXIMUM_RECENT_RESULTS);
	}
	
	/**
	 * Get recent artifact info of recent artifacts with max # cap for given
	 * project
	 * 
	 * @param project
	 * @return List of RecentArtifactInfo
	 */
	public static List<RecentArtifactInfo> getRecentArtifactInfos(Project project,
			Date withinLastMonth, int maxNumOfResults) {
		// Artifacts only; requirements come from REQUIREMENTS_FEED_PROVIDER through the same
		// private fetch.
		return getRecentArtifactInfos(project, withinLastMonth, maxNumOfResults, ARTIFACTS_FEED_PROVIDER);
	}
	
	/**
	 * Get recent artifact info of recent artifacts for given
	 * array of projects
	 * 
	 * @param projects
	 * @return List of RecentArtifactInfo
	 */
	public static List<RecentArtifactInfo> getRecentArtifactInfos(Project[] projects,
			Date sinceDate) {
		return getRecentArtifactInfos(projects, sinceDate, GET_MAXIMUM_RECENT_RESULTS);
	}


	/**
	 * Get recent artifact info of recent artifacts with max # cap per project for given
	 * array of projects
	 * 
	 * @param projects
	 * @return List of RecentArtifactInfo
	 */
	public static List<RecentArtifactInfo> getRecentArtifactInfos(Project[] projects,
			Date sinceDate, int maxResultsPerProject) {
		List<RecentArtifactInfo> rcs = new ArrayList<RecentArtifactInfo>();
		for (Project p : projects) {
			List<RecentArtifactInfo> rc = getRecentArtifactInfos(p, sinceDate, maxResultsPerProject);
			rcs.addAll(rc);
		}
		Collections.sort(rcs, recentArtifactInfoComparator);
		return rcs;
	}
	
	
	/**
	 * Get recent requirement info of recent requirements for given
	 * project 
	 * 
	 * @param project
	 * @return List of RecentArtifactInfo
	 */
	public static List getRecentRequirementInfos(Project project,
			Date withinLastMonth) {
		return getRecentRequirementInfos(project, withinLastMonth, GET_MAXIMUM_RECENT_RESULTS);
	}

	
	/**
	 * Get recent requirement info of recent requirements for given
	 * array of projects 
	 * 
	 * @param projects
	 * @return List of RecentArtifactInfo
	 */
	public static List<RecentArtifactInfo> getRecentRequirementInfos(Project[] projects,
			Date sinceDate) {
		return getRecentRequirementInfos(projects, sinceDate, GET_MAXIMUM_RECENT_RESULTS);
	}
	
	/**
	 * Get recent requirement info of recent requirements with max # cap per project for given
	 * array of projects 
	 * 
	 * @param projects
	 * @return List of RecentArtifactInfo
	 */
	public static List<RecentArtifactInfo> getRecentRequirementInfos(Project[] projects,
			Date sinceDate, int maxResultsPerProject) {
		List<RecentArtifactInfo> rcs = new ArrayList<RecentArtifactInfo>();
		for (Project p : projects) {
			List<RecentArtifactInfo> rc = getRecentRequirementInfos(p, sinceDate, maxResultsPerProject);
			rcs.addAll(rc);
		}
		Collections.sort(rcs, recentArtifactInfoComparator);
		return rcs;
	}

	
	/**
	 * Strategy for the private fetch method: one implementation per feed kind supplies both the
	 * server call and the key under which its result is cached.
	 */
	private static interface ArtifactsFeedProvider{

		List<com.ibm.rdm.fronting.server.common.recentartifact.Entry> getFeed(
				Project project, IRequirementsRepository requirementsRepository, RestMethodObject restMethodObject) throws ResourceNotModifiedException, Exception;

		/**
		 * The key must differ between feed kinds of the same project, otherwise artifacts and
		 * requirements would overwrite each other's cached feed and ETag.
		 */
		Object getCacheKey(Project project);
		
	}
	
	/**
	 * Distinguishes cache keys of one project; only ARTIFACTS and REQUIREMENTS are used by the
	 * providers shown here.
	 */
	enum FeedType{
		ARTIFACTS, REQUIREMENTS, COMMENTS
	}
	
	/**
	 * Cache key pairing a repository project with a feed kind; equality rests on the project URL,
	 * not on project object identity, so separate Project objects for the same URL share an entry.
	 */
	private static class ArtifactsCacheKey{
		com.ibm.rdm.client.api.Project project;
		FeedType feedType;
		public ArtifactsCacheKey(com.ibm.rdm.client.api.Project project, FeedType feedType){
			this.project = project;
			this.feedType = feedType;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if ((obj == null) || (obj.getClass() != this.getClass()))
				return false;
			// object must be ArtifactsCacheKey at this point
			ArtifactsCacheKey test = (ArtifactsCacheKey) obj;
			// Compares the URLs with equals, so two keys match only when both the project URL and
			// the feed type match.
			return (project.getUrl().equals(test.project.getUrl()) && feedType == test.feedType);

		}
		@Override
		public int hashCode() {
			int result; 

			result=7; 

			// combine the fields compared by equals
			result+=31*project.getUrl().hashCode(); 

			// Uses the same two fields as equals, keeping equal keys in the same bucket; for one
			// project the ARTIFACTS key (ordinal 0) and the REQUIREMENTS key (ordinal 1) differ by
			// 31 in hash.
			result+=31*feedType.ordinal();
			
	        return result;
		}
	}
	
	
	/**
	 * Shares the key construction between both feed providers; subclasses only say which feed they
	 * call and which FeedType tags their key.
	 */
	private abstract static class AbstractArtifactsFeedProvider implements ArtifactsFeedProvider {

		public Object getCacheKey(Project project){
			return new ArtifactsCacheKey(project.getJFSProject(), getFeedType());
		}
		
		protected abstract FeedType getFeedType();
		
	}
	
	/**
	 * Calls the recent-artifacts feed for the project URL and returns its entries, with the
	 * caller's RestMethodObject carrying request headers in and response code and headers out.
	 */
	private static ArtifactsFeedProvider ARTIFACTS_FEED_PROVIDER = new AbstractArtifactsFeedProvider(){

		@Override
		public List<com.ibm.rdm.fronting.server.common.recentartifact.Entry> getFeed(Project project,
				IRequirementsRepository requirementsRepository,
				RestMethodObject restMethodObject)
				throws ResourceNotModifiedException, Exception {
			return RecentFeedsServiceClient.getRecentArtifacts(
								project.getURL().toString(),
								requirementsRepository, restMethodObject)
								.getEntry();
		}

		@Override
		protected FeedType getFeedType() {
			return FeedType.ARTIFACTS;
		}
		
	};
	
	/**
	 * Same as the artifacts provider but calls the recent-requirements feed, and its key is tagged
	 * REQUIREMENTS.
	 */
	private static ArtifactsFeedProvider REQUIREMENTS_FEED_PROVIDER = new AbstractArtifactsFeedProvider(){

		@Override
		public List<com.ibm.rdm.fronting.server.common.recentartifact.Entry> getFeed(Project project,
				IRequirementsRepository requirementsRepository,
				RestMethodObject restMethodObject)
				throws ResourceNotModifiedException, Exception {
			return RecentFeedsServiceClient.getRecentRequirements(
					project.getURL().toString(),
					requirementsRepository, restMethodObject)
					.getEntry();
		}

		@Override
		protected FeedType getFeedType() {
			return FeedType.REQUIREMENTS;
		}
		
	};
	
	/**
	 * Cached feed body plus the ETag the server sent with it; the ETag is replayed as
	 * If-None-Match on the next request for the same key.
	 */
	private static class RecentArtifactsCacheValue{
		List<com.ibm.rdm.fronting.server.common.recentartifact.Entry> feedEntries;
		int maxNumOfResults;
		String etag;
		public RecentArtifactsCacheValue(
				List<com.ibm.rdm.fronting.server.common.recentartifact.Entry> feedEntries, String etag){
			this.etag = etag;
			this.feedEntries = feedEntries;
		}
	}
	
	/**
	 * Shared across all calls and both artifact feed kinds, keyed by ArtifactsCacheKey; entries
	 * are written only after a 200 response.
	 */
	private static DefaultCache<Object,RecentArtifactsCacheValue> RECENT_ARTIFACTS_CACHE = new DefaultCache<Object,RecentArtifactsCacheValue>(64);

	/**
	 * Get recent artifact info of recent artifacts for given
	 * project and type 
	 * 
	 * @param project
	 * @param withinLastMonth
	 * @param maxNumOfResults
	 * @param feedProvider 
	 * @return List of RecentArtifactInfo
	 */
	private static List<RecentArtifactInfo> getRecentArtifactInfos(
			Project project, Date withinLastMonth, int maxNumOfResults, ArtifactsFeedProvider feedProvider) {
		List<RecentArtifactInfo> recentArtifactInfos = new ArrayList<RecentArtifactInfo>();
		if (project != null) {
			IRequirementsRepository requirementsRepository = project.getRepository().getJFSRepository();
			RestMethodObject restMethodObject = new RestMethodObject();
			// The key is built before the request so a cached ETag can be attached to this very
			// request.
			Object cacheKey = feedProvider.getCacheKey(project);
			RecentArtifactsCacheValue recentArtifactsCacheValue = RECENT_ARTIFACTS_CACHE.get(cacheKey);
			// With no cached value the request goes out without If-None-Match and the server has
			// to send the full feed.
			if(recentArtifactsCacheValue != null){
				Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
				requestHeaderAttributes.put("If-None-Match", recentArtifactsCacheValue.etag); //$NON-NLS-1$
				restMethodObject.setRequestHeaderAttributes(requestHeaderAttributes);
			}
			// Starts empty so that a failed fetch, which is only logged, still leaves a list the
			// loop below can walk.
			List<com.ibm.rdm.fronting.server.common.recentartifact.Entry> recentArtifacts = Collections.emptyList();
			try {
				recentArtifacts = feedProvider.getFeed(project, requirementsRepository, restMethodObject);
				// A 304 means the server's feed matches the cached ETag, so the returned body is
				// replaced with the cached entries.
				if(304 == restMethodObject.getResponseCode()){
					recentArtifacts = recentArtifactsCacheValue.feedEntries;
				} else if(200 == restMethodObject.getResponseCode()){
					// Only a 200 replaces the cache, storing the fresh entries with the ETag
					// response header; other status codes leave the previous cache entry in place.
					RECENT_ARTIFACTS_CACHE.put(cacheKey, new RecentArtifactsCacheValue(recentArtifacts,restMethodObject.getResponseHeaderAttributes().get("ETag"))); //$NON-NLS-1$
				}
			} catch(ResourceNotModifiedException e){
				// The client may report not-modified as this exception rather than as a 304 code,
				// and both paths fall back to the cached entries.
				recentArtifacts = recentArtifactsCacheValue.feedEntries;
			} catch (Exception e) {
				// Other failures are logged and swallowed, so the caller gets an empty list for
				// this project instead of an exception.
				RDMPlatform.log("com.ibm.rdm.repository.client", e); //$NON-NLS-1$
			}

			// process content and filter out items that don't match
			// 1. only handle items updated since the given date
			// 2. cap the number stored
			int i = 0;
			com.ibm.rdm.client.api.Project jfsProject = project.getJFSProject();
			for (com.ibm.rdm.fronting.server.common.recentartifact.Entry entry : recentArtifacts) {

				// filter out items we don't want to see
				if (!accept(entry)) {
					continue;
				}

				// Counts only accepted entries, before the date check; with a cap of 2 the third
				// accepted entry sees i equal to 2 and stops the loop, so at most two infos are
				// built.
				if (i++ == maxNumOfResults) {
					break;
				}

				RecentArtifactInfo info = new RecentArtifactInfo(entry, jfsProject);

				// Entries are read in feed order, so the first one older than the cutoff ends the
				// loop instead of being skipped.
				if (info.getUpdatedDate().before(withinLastMonth)) {
					break; // we know we have an ordered collection so the rest are older
				}
				recentArtifactInfos.add(info);
			}
		}
		// Infos whose project is not already set are labelled with this project's display name, so
		// merged multi-project lists can still show the origin of each item.
		if (project != null) {
			for (RecentArtifactInfo recentArtifactInfo : recentArtifactInfos) {
				if (recentArtifactInfo.getProject() == null) {
					recentArtifactInfo.setProject(project.getName());
				}
			}
		}
		return recentArtifactInfos;

	}

	/**
	 * Accepts only entries that carry content with an artifact whose format is known and not in
	 * FILTERED_ARTIFACT_MIME_TYPES; a missing content, artifact or format rejects the entry.
	 */
	private static boolean accept(
			com.ibm.rdm.fronting.server.common.recentartifact.Entry entry) {
		Content content = entry.getContent();
		if(content != null){
			Artifact artifact = content.getArtifact();
			if(artifact != null){
				String format = artifact.getFormat();
				return format != null && !FILTERED_ARTIFACT_MIME_TYPES.contains(format);
			}
		}
		return false;
	}


	/**
	 * Get recent artifact info of recent artifacts and requirements for given
	 * project
	 * 
	 * @param project
	 * @return List of RecentArtifactInfo
	 */
	public static List<RecentArtifactInfo> getRecentArtifactAndRequirementInfos(Project project,
			Date withinLastMonth, int maxNumOfResults) {
		// The cap applies to each feed on its own, so a cap of 5 can yield up to 10 items after
		// the merge.
		List<RecentArtifactInfo> recentArtifactInfos = getRecentArtifactInfos(project, withinLastMonth, maxNumOfResults, ARTIFACTS_FEED_PROVIDER);
		
		List<RecentArtifactInfo> requirementsInfos = getRecentArtifactInfos(project, withinLastMonth, maxNumOfResults, REQUIREMENTS_FEED_PROVIDER);
		
		//Add requirements into the artifacts list and sort
		recentArtifactInfos.addAll(requirementsInfos);
		// Both lists come back newest first, but appending requirements after artifacts breaks
		// that order, so the merged list is sorted again.
		Collections.sort(recentArtifactInfos, recentArtifactInfoComparator);
		
		return recentArtifactInfos;
	}


	/**
	 * Get recent artifact info of recent requirements for given
	 * project 
	 * 
	 * @param project
	 * @return List of RecentArtifactInfo
	 */
	public static List<RecentArtifactInfo> getRecentRequirementInfos(Project project,
			Date withinLastMonth, int maxNumOfResults) {
		
		return getRecentArtifactInfos(project, withinLastMonth, maxNumOfResults, REQUIREMENTS_FEED_PROVIDER);

	}

	
	/**
	 * Lets callers replace the comment fetch, the batched property lookup and the per-entry
	 * callback used by getResourceInfos; DEFAULT uses the real static implementations.
	 */
	public static interface RecentActivityUtilHelper {
		List<RecentCommentInfo> getRecentCommentInfos(Project project, Date date);

		FetchPropertiesMap fetchProperties(
				Repository repo,
				String[] resourceUrls);

		/**
		 * Called once for each ResourceEntry built by getResourceInfos, right after it is stored
		 * in the caller's map.
		 */
		void updateEntry(ResourceEntry execute);
		
		/**
		 * Default behaviour: comments come from the project feed, properties come from
		 * FetchProperties, and updateEntry does nothing.
		 */
		RecentActivityUtilHelper DEFAULT = new RecentActivityUtilHelper() {
			
			@Override
			public void updateEntry(ResourceEntry execute) {
			}
			
			@Override
			public FetchPropertiesMap fetchProperties(Repository repo,
					String[] resourceUrls) {
				return FetchProperties.fetch(repo, resourceUrls);
			}
			
			@Override
			public List<RecentCommentInfo> getRecentCommentInfos(Project project,
					Date date) {
				return RecentActivityUtil.getRecentCommentInfos(project, date);
			}
		};
	}
	
	/**
	 * Supplies the server call and cache key for one comment feed, so project and baseline
	 * comments can share the same conditional-fetch code.
	 */
	private interface GetRecentCommentInfosHelper{
		RecentCommentsFeed getRecentComments(RestMethodObject restMethodObject) throws ResourceNotModifiedException, Exception;
		Object getCacheKey();
	}
	
	/**
	 * Cached comment feed with its ETag, replayed as If-None-Match on the next request for the
	 * same key.
	 */
	private static class RecentCommentsCacheValue{
		RecentCommentsFeed recentComments;
		String etag;
		public RecentCommentsCacheValue(RecentCommentsFeed recentComments,
				String etag) {
			super();
			this.recentComments = recentComments;
			this.etag = etag;
		}
	}
	
	/**
	 * Shared by the project and baseline variants; project feeds are keyed by the project URL and
	 * baseline feeds by the baseline URL.
	 */
	private static DefaultCache<Object,RecentCommentsCacheValue> RECENT_COMMENTS_CACHE = new DefaultCache<Object,RecentCommentsCacheValue>(32);
	
	/**
	 * Get recent comments for a baseline belonging to given project
	 * 
	 * @param project
	 * @return List of RecentCommentInfo
	 */
	public static List<RecentCommentInfo> getRecentCommentInfosForBaseline(final Project project, final String baselineUrl,
			Date withinLastMonth) {
		// Same conditional fetch as the project variant, but the server call also passes the
		// baseline URL, which on its own serves as the cache key.
		return getRecentCommentInfos(project, withinLastMonth, new GetRecentCommentInfosHelper() {
			
			@Override
			public RecentCommentsFeed getRecentComments(
					RestMethodObject restMethodObject)
					throws ResourceNotModifiedException, Exception {

				return RecentFeedsServiceClient
						.getRecentComments(
								project.getURL().toString(),
								project.getRepository().getJFSRepository(),
								restMethodObject, baselineUrl);
			}

			@Override
			public Object getCacheKey() {
				return baselineUrl;
			}
		});
	}

	/**
	 * Get recent comments for given project
	 * 
	 * @param project
	 * @return List of RecentCommentInfo
	 */
	public static List<RecentCommentInfo> getRecentCommentInfos(final Project project,
			Date withinLastMonth) {

		// Fetches the project-wide comment feed, keyed by the project's repository URL so each
		// project keeps its own cached ETag.
		return getRecentCommentInfos(project, withinLastMonth, new GetRecentCommentInfosHelper() {
			
			@Override
			public RecentCommentsFeed getRecentComments(
					RestMethodObject restMethodObject)
					throws ResourceNotModifiedException, Exception {

				return RecentFeedsServiceClient
						.getRecentComments(
								project.getURL().toString(),
								project.getRepository().getJFSRepository(),
								restMethodObject);
			}

			@Override
			public Object getCacheKey() {
				return project.getJFSProject().getUrl();
			}
		});

	}

	/**
	 * Shared body of both comment variants: a conditional GET through RECENT_COMMENTS_CACHE, then
	 * a walk through the feed until the date cutoff.
	 */
	private static List<RecentCommentInfo> getRecentCommentInfos(Project project,
			Date withinLastMonth, GetRecentCommentInfosHelper getRecentCommentInfosHelper) {
		List<RecentCommentInfo> recentCommentInfos = new ArrayList<RecentCommentInfo>();
		if (project != null) {
			Object cacheKey = getRecentCommentInfosHelper.getCacheKey();
			RecentCommentsFeed recentComments = null;
			RestMethodObject restMethodObject = new RestMethodObject();
			// A cached value means an earlier 200 stored a body and ETag under this key; its ETag
			// goes out as If-None-Match.
			RecentCommentsCacheValue recentCommentsCacheValue = RECENT_COMMENTS_CACHE.get(cacheKey);
			if(recentCommentsCacheValue != null){
				Map<String,String> requestHeaderAttributes = new HashMap<String, String>();
				requestHeaderAttributes.put("If-None-Match", recentCommentsCacheValue.etag); //$NON-NLS-1$
				restMethodObject.setRequestHeaderAttributes(requestHeaderAttributes);
			}	
			try {
				recentComments = getRecentCommentInfosHelper.getRecentComments(restMethodObject);
				// A 304 swaps in the cached feed; a 200 stores the fresh feed and its ETag for the
				// next call.
				if(304 == restMethodObject.getResponseCode()){
					recentComments = recentCommentsCacheValue.recentComments;
				} else if(200 == restMethodObject.getResponseCode()){
					RECENT_COMMENTS_CACHE.put(cacheKey, new RecentCommentsCacheValue(recentComments,restMethodObject.getResponseHeaderAttributes().get("ETag"))); //$NON-NLS-1$
				}
			} catch(ResourceNotModifiedException e){
				// Not-modified reported as an exception also falls back to the cached feed.
				recentComments = recentCommentsCacheValue.recentComments;
			}  catch (Exception e) {
				RDMPlatform.log("com.ibm.rdm.repository.client", e); //$NON-NLS-1$
			}

			// process content and filter out items that don't match:
			// only handle items updated since the given date
			if (recentComments != null) {
				com.ibm.rdm.client.api.Project jfsProject = project.getJFSProject();
				for (CommentEntry entry : recentComments.getEntry()) {
					// Comments that point at no resource are skipped, since getResourceURL later
					// needs a resource URI to resolve.
					if (entry.getContent().getComment().getResourceUri().isEmpty()) {
						continue;
					}

					RecentCommentInfo info = new RecentCommentInfo(entry, jfsProject);

					// The feed is assumed newest first, so the first comment older than the cutoff
					// ends the walk.
					if (info.getUpdatedDate().before(withinLastMonth)) {
						break; // we know we have an ordered collection so the
								// rest are older
					}

					recentCommentInfos.add(info);
				}
			}
		}
		// Fills a missing project on each info with the project's display name, as the artifact
		// path does.
		if (project != null) {
			for (RecentCommentInfo recentCommentInfo : recentCommentInfos) {
				if (recentCommentInfo.getProject() == null) {
					recentCommentInfo.setProject(project.getName());
				}
			}
		}

		return recentCommentInfos;

	}

	/**
	 * Get recent comment info of recent comments for given array of projects
	 * 
	 * @param projects
	 * @return List of RecentCommentInfo
	 */
	public static List<RecentCommentInfo> getRecentCommentInfos(Project[] projects,
			Date withinLastMonth) {
		// Each project is fetched on its own, with its own cache entry, and the combined list is
		// sorted newest first by recentCommentInfoComparator.
		List<RecentCommentInfo> rcs = new ArrayList<RecentCommentInfo>();
		for (Project p : projects) {
			List<RecentCommentInfo> rc = getRecentCommentInfos(p, withinLastMonth);
			rcs.addAll(rc);
		}
		Collections.sort(rcs, recentCommentInfoComparator);
		return rcs;
	}
	

	public static String getHowRecentTitle(RecentActivityTimeFrame howRecent) {
	return getHowRecentTitle(howRecent, true);
}

/**
 * Builds a heading for a time frame from the local clock, the localized label and the date where
 * that frame begins; EARLIER returns just the label.
 */
public static String getHowRecentTitle(RecentActivityTimeFrame howRecent, boolean includeTimestamp) {
	Calendar calendar = Calendar.getInstance();
	String displayName = "";
	String dateStamp = "";
	// The calendar starts at now and moves back to the start of each frame: one day for YESTERDAY,
	// seven days for PAST_WEEK, one calendar month for PAST_MONTH; TODAY stays at now.
	switch (howRecent) {
		case TODAY:
			displayName = Messages.today;
			break;
		case YESTERDAY:
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			displayName = Messages.yesterday;
			break;
		case PAST_WEEK:
			displayName = Messages.pastWeek;
			calendar.add(Calendar.DAY_OF_MONTH, -7);
			break;
		case PAST_MONTH:
			displayName = Messages.pastMonth;
			calendar.add(Calendar.MONTH, -1);
			break;
		// EARLIER has no start date, so it returns before any date is formatted, whatever
		// includeTimestamp is.
		case EARLIER:
		default:
			displayName = Messages.earlier;
			return displayName;
	}
	dateStamp = DateFormatUtil.format(DATE_FORMAT_TITLE, calendar.getTime());
	// With the timestamp, the label and the date go into the localized title pattern as its two
	// arguments; without it only the label is returned.
	return includeTimestamp ? NLS.bind(Messages.RecentActivityUtil_How_Recent_Title, new String[]{displayName, dateStamp}) : displayName;
}

	
	public static enum RecentActivityTimeFrame {
		TODAY,
		YESTERDAY,
		PAST_WEEK,
		PAST_MONTH,
		EARLIER;
	}
	
	public interface LastModifiedDateFetcher {
		public Date getLastModifiedDate(Object obj);
	}
	
	/**
	 * Keeps the entries whose date, obtained through the fetcher, falls strictly inside the window
	 * of the chosen time frame; entries with no date are always dropped.
	 */
	public static List<Object> filter(List<Object> entries,
			LastModifiedDateFetcher fetcher, RecentActivityTimeFrame howRecent,
			IRequirementsRepository repository) {
		Date fromDate = null;
		Date toDate = null;
		
		Calendar calendar = Calendar.getInstance();
		// Windows are measured from the repository's server time when it is known, otherwise from
		// the local clock.
		if(repository.getServerTime() != null){
			calendar.setTime(repository.getServerTime());
		}
		// Hours, minutes and seconds are zeroed, so every bound is a day boundary rather than the
		// current time of day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		// With the base at the start of day D: TODAY is after D; YESTERDAY is after D-1 and before
		// D; PAST_WEEK is after D-7 and before D-1; PAST_MONTH is after D minus one month and
		// before D-7; EARLIER is before D minus one month.
		switch (howRecent) {
			case TODAY:
				fromDate = calendar.getTime();
				break;
			case YESTERDAY:
				toDate = calendar.getTime();
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				fromDate = calendar.getTime();
				break;
			// Ends at the start of yesterday so the days already covered by YESTERDAY are not
			// counted again.
			case PAST_WEEK:
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				toDate = calendar.getTime();
				calendar.add(Calendar.DAY_OF_MONTH, -6); // yesterday plus 6 other
															// days equal one
															// weekish
				fromDate = calendar.getTime();
				break;
			// Ends where PAST_WEEK begins, at D-7, then goes back to D before subtracting a month,
			// so the month is counted from today rather than from a week ago.
			case PAST_MONTH:
				calendar.add(Calendar.DAY_OF_MONTH, -7);
				toDate = calendar.getTime();
				calendar.add(Calendar.DAY_OF_MONTH, 7); // remove the added 7 days 
														// before going back a month
				calendar.add(Calendar.MONTH, -1);
				fromDate = calendar.getTime();
				break;
			// Unknown frames also take this branch; there is no lower bound, only the upper bound
			// one month back.
			case EARLIER:
			default:
				calendar.add(Calendar.MONTH, -1);
				toDate = calendar.getTime();
				break;
		}
		
		List<Object> result = new ArrayList<Object>();
		for (Object in: entries) {
			Date updatedDate = fetcher.getLastModifiedDate(in);
			// before and after are both strict, so an item stamped exactly on a boundary, such as
			// the start of day D, lands in no frame.
			if(null != updatedDate && (null == toDate || updatedDate.before(toDate)) && (null==fromDate || updatedDate.after(fromDate))) {
				result.add(in);
			}
		}
		return result;
	}
	
	/**
	 * Turns recent-artifact infos into fetched Entry objects of the requested type while keeping
	 * the order of the infos; an empty or null input returns an empty immutable list without a
	 * server call.
	 */
	public static List<Entry> convertInfosToEntries(
			List<RecentArtifactInfo> infos, CachingPolicy policy, Class<? extends Entry> entryType) {
		if (infos == null || infos.isEmpty()) {
			return Collections.emptyList();
		}

		RepositoryList repositoryList = RepositoryList.getInstance();
		// The repository is looked up once from the first info's URL and used for every URL in the
		// batch.
		Repository repo = repositoryList.findRepositoryForResource(infos.get(0).getUrl()).getJFSRepository();
		
		
		List<String> uris = new ArrayList<String>();
		// Lets each fetched Entry be matched back to its info by URL text, so the feed's date can
		// be copied onto it.
		Map<String,RecentArtifactInfo> urlToExtendedResourceArtifactInfo = new HashMap<String,RecentArtifactInfo>();
		for (RecentArtifactInfo  info : infos) {
			URL extendedResourceUrl = info.getUrl();
			if (extendedResourceUrl != null) {
				String url = extendedResourceUrl.toString();
				urlToExtendedResourceArtifactInfo.put(url, info);
				uris.add(url);
			}
		}
		
		String[] sourceUrls = uris.toArray(new String[uris.size()]);
		FetchPropertiesMap sourceEntries = FetchProperties.fetch(repo, sourceUrls, entryType, policy);
		List<Entry> result = new ArrayList<Entry>(sourceEntries.size());

		// Walks the requested URLs instead of the fetched map, which keeps the result in input
		// order (newest first when the infos were sorted); URLs the fetch did not return are left
		// out.
		for (String id: sourceUrls) {
			Object result2 = sourceEntries.get(id.toString());
			if (result2 != null) {
				Entry entry = (Entry) result2;
				// Looks up by the fetched entry's own URL; an entry whose URL text differs from
				// the requested one finds no info and is not added.
				RecentArtifactInfo extendedResourceArtifactInfo = urlToExtendedResourceArtifactInfo.get(entry.getUrl().toString());
				if (extendedResourceArtifactInfo != null) {
					// Override the LAST_MODIFIED date with the one provided by the recent feed.
					entry.setProperty(ResourceProperties.LAST_MODIFIED, extendedResourceArtifactInfo.getUpdatedDate(), true);
					result.add(entry);
				}
			}
		}
		return result;
	}
	
	/**
	 * Simple holder describing the resource that a comment refers to, filled by getResourceInfos
	 * from fetched properties.
	 */
	public static class ResourceEntry implements IAdaptable, INameProvider, IMimeTypeProvider {
		public String uri;
		public String name;
		public String contentType;
		public String projectName;

		@SuppressWarnings("rawtypes")
		public Object getAdapter(Class adapter) {
			// Answers only the name and MIME type provider interfaces, by returning itself; any
			// other adapter request gets null.
			if (INameProvider.class == adapter
					|| IMimeTypeProvider.class == adapter) {
				return this;
			}
			return null;
		}

		public String getName() {
			return name;
		}

		public String getMimeType() {
			return contentType;
		}

	}
	
	public static void getResourceInfos(final Map<String, ResourceEntry> commentResourceEntries,
			final List<RecentCommentInfo> entries) {
		getResourceInfos(commentResourceEntries, entries, RecentActivityUtilHelper.DEFAULT);
	}
	
	/**
	 * Fills the caller's map, keyed by resource URL, with one ResourceEntry for each distinct
	 * resource referenced by the comments, using a single batched property fetch.
	 */
	public static void getResourceInfos(final Map<String, ResourceEntry> commentResourceEntries,
			final List<RecentCommentInfo> entries, RecentActivityUtilHelper recentActivityUtilHelper) {
		// The map is an output parameter and is emptied first, so entries from an earlier call
		// never remain.
		commentResourceEntries.clear();
		
		final Set<String> resourceURIsSet = new HashSet<String>();
		Repository repository = null;
		for (Object obj: entries) {
			RecentCommentInfo commentInfo = (RecentCommentInfo) obj;
			CommentEntry commentEntry = commentInfo.getCommentEntry();
			String resourceURI = getResourceURL(commentEntry);
			// The set removes duplicates, so several comments on one resource cause one lookup.
			if(resourceURI != null && !resourceURIsSet.contains(resourceURI)) {
				// The repository is taken from the first resolvable resource and used for the
				// whole batch.
				if(repository == null){
					repository = RepositoryList.getInstance().findRepositoryForResource(resourceURI).getJFSRepository();
				}
				resourceURIsSet.add(resourceURI);
			}
		}
		
		// With no resource URIs there is no repository and no fetch, and the map stays empty.
		if(!resourceURIsSet.isEmpty()){
			FetchPropertiesMap describe = recentActivityUtilHelper.fetchProperties(
					repository,
					resourceURIsSet.toArray(new String[0]));
			
			for (String uri: resourceURIsSet) {
				Entry describeResult = describe.get(uri);
				if (describeResult != null) {
					ResourceEntry newEntry = new ResourceEntry();
					// The map key comes from the fetched URL property, which may be written
					// differently from the URI that was requested.
					newEntry.uri = describeResult.getProperty(ResourceProperties.URL).toString();
					newEntry.name = describeResult.getProperty(ResourceProperties.NAME);
					newEntry.contentType = describeResult.getProperty(ResourceProperties.CONTENT_TYPE);
					newEntry.projectName = describeResult.getProjectName();
					
					commentResourceEntries.put(newEntry.uri, newEntry);
					// The helper callback runs after the entry is already visible in the map.
					recentActivityUtilHelper.updateEntry(newEntry);
				}
			}
		}
	}

	/**
	 * Get the URL of the resource that this comment resource references
	 * @param entry
	 * @return The resource for this comment or null if it has no resource
	 * associated with it
	 */
	public static String getResourceURL(CommentEntry entry) {
		// Check if we have a artifact URI in the properties
		List<String> resourceUris = entry.getContent().getComment().getResourceUri();
		// Only the first resource URI is used; a comment with none yields null.
		String commentResourceURI = resourceUris.isEmpty()? null : resourceUris.get(0);
		// Only resolve the URL if the comment has a resource
		if (commentResourceURI != null) {
			// The repository is found from the comment's own link, and relative resource URIs are
			// resolved against that repository's Recent Comments feed URL.
			com.ibm.rdm.repository.client.Repository repository = RepositoryList.getInstance().findRepositoryForResource(entry.getLink().getHref());
			return RelativeUriUtil.resolveRelativeUri(getRecentCommentsFeedUrl(repository.getJFSRepository()), commentResourceURI);
		}
		return null;
	}
	
	/**
	 * @return the URL of the Recent Comments feed of the given repository
	 */
	public static String getRecentCommentsFeedUrl(Repository repo) {
		// The repository URL string is followed directly by "recentfeeds/" and the URL-encoded
		// feed name, in which URLEncoder turns the space into a plus sign, giving
		// "Recent+Comments".
		try {
			return new StringBuilder().append(repo.getUrlString()).append(
					"recentfeeds").append("/").append(URLEncoder.encode(
					"Recent Comments", "UTF-8")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (UnsupportedEncodingException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		// Reached only when UTF-8 is unsupported, which Java requires every platform to support,
		// so this null is not expected in practice.
		return null;
	}
}
