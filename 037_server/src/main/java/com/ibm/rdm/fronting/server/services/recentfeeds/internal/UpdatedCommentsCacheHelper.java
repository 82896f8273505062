/*
 * Keeps a per-project cache of recently changed comments and answers two queries: comments written
 * by a user and comments directed at a user. The single shared instance gives its base class a
 * SPARQL query that lists comment resources with their modification time, newest first, plus a day
 * window from configuration, and builds one project entry per project URL. Query methods pass a
 * filter to getRecentResources. Change notifications fetch the project entry and change it while
 * holding that entry's monitor.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class UpdatedCommentsCacheHelper extends UpdatedResourcesCacheHelper<UpdatedCommentsProjectEntry, CommentEntry> {

	/**
	 * Accepts an entry only when its author name equals the contributor exactly; an author with a
	 * null name never matches.
	 */
	private static class GetRecentCommentsByUserFilter implements GetRecentResourcesFilter<CommentEntry> {

		private String contributor;

		public GetRecentCommentsByUserFilter(String contributor) {
			this.contributor = contributor;
		}

		public boolean accept(CommentEntry entry) {
			String name = entry.getAuthor().getName();
			if (name != null && name.equals(contributor))
				return true;
			return false;
		}
	}

	private static class GetRecentCommentsToUserFilter implements GetRecentResourcesFilter<CommentEntry> {

		private String directedTo;

		public GetRecentCommentsToUserFilter(String directedTo) {
			this.directedTo = directedTo;
		}

		/**
		 * A null directed-to list matches nothing; otherwise the id is tried as given and
		 * URL-decoded, so "a%40b" also finds a list holding "a@b".
		 */
		public boolean accept(CommentEntry entry) {
			List<String> commentDirectedTo = entry.getContent().getComment().getDirectedTo();
			if (commentDirectedTo != null
					&& (commentDirectedTo.contains(directedTo) || commentDirectedTo.contains(decodedUserId(directedTo)))) {
				return true;
			}

			return false;
		}
	}

	// @formatter:off
	private final String LOAD_INITIAL_ENTRIES_QUERY = new StringBuilder(
			" PREFIX  dc:   <http://purl.org/dc/terms/> \n " +
			" PREFIX  commenting: <http://com.ibm.rdm.comments#> \n " +
			" PREFIX  rm:   <http://www.ibm.com/xmlns/rdm/rdf/> \n " +
			" PREFIX  jazz: <http://galbenia.net/xmlns/foundation/1.0/> \n " +
					" \tPREFIX  owl:  <http://www.w3.org/2002/07/owl#> \n " +
					" \tPREFIX  xsd:  <http://www.w3.org/2001/XMLSchema#> \n " +
					" \tPREFIX  rdf:  <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n " +
					" \tPREFIX  rmTypes: <http://www.ibm.com/xmlns/rdm/types/> \n " +							
			" \tSELECT  ?resource ?resourceContext  \n " +
			" \tWHERE \n " +
			" \t  { ?resource dc:isPartOf <" + Config.getInstance().getRDMFrontSideURL()
					+ "/" + RRCConstants.Service.Comments.getName() + "> . \n " + 
			" \t    ?resource dc:modified ?modified \n "  +
			" ${MOIDIFIED_SINCE_FILTER}  \n " +						
			" \t    ?resource jazz:resourceContext ?resourceContext \n " +
			" \t  } \n " +
			" \tORDER BY DESC(?modified) ").toString();
	// @formatter:on	


	@Override
	protected String getInitialEntriesQuery() {
		// The text is built once when the instance is created, so it holds the front-side URL
		// configured at that moment; the ${MOIDIFIED_SINCE_FILTER} placeholder is returned
		// unreplaced.
		return LOAD_INITIAL_ENTRIES_QUERY;
	}

	@Override
	protected int getDaysModifiedSince() {
		// Unlike the query text, this window is read from Config on every call.
		return Config.getInstance().getRDMRecentCommentsQueryModifiedSinceDuaration();
	}

	
	public final static UpdatedCommentsCacheHelper INSTANCE = new UpdatedCommentsCacheHelper();

	/**
	 * Private so that INSTANCE is the only object and all callers share one cache.
	 */
	private UpdatedCommentsCacheHelper() {
	}


	@Override
	protected UpdatedCommentsProjectEntry primCreateUpdatedResourceProjectEntry(String projectUrl) {
		return new UpdatedCommentsProjectEntry(projectUrl);
	}

	@Override
	protected String getUpdated(CommentEntry entry) {
		return entry.getUpdated();
	}

	public GetRecentResourcesResult<CommentEntry> getRecentCommentsByUser(final String contributor,
			final String[] projectUrls, final int maxSize, final IInternalHttpServiceExecutionContext context)
			throws Exception {
		// A new filter is made per call, so concurrent queries for different users do not share
		// state.
		return getRecentResources(projectUrls, maxSize, context, new GetRecentCommentsByUserFilter(contributor));
	}

	/**
	 * Decodes with UTF-8, where '+' also becomes a space; if the charset is reported unsupported,
	 * the raw id is returned so the filter still compares the original form.
	 */
	private static String decodedUserId(String directedTo) {
		try {
			return URLDecoder.decode(directedTo, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("Exception occurred while returning the decoded user url", e);
			return directedTo;
		}
	}

	public GetRecentResourcesResult<CommentEntry> getRecentCommentsToUser(final String directedTo,
			final String[] projectUrls, final int maxSize, final IInternalHttpServiceExecutionContext context)
			throws Exception {
		return getRecentResources(projectUrls, maxSize, context, new GetRecentCommentsToUserFilter(directedTo));
	}

	public void commentAdded(final String commentUrl, final byte[] commentXML, final String creator,
			final String projectUrl, final IInternalHttpServiceExecutionContext context) throws Exception {
		UpdatedCommentsProjectEntry updatedCommentsProjectEntry = getUpdatedResourcesProjectEntry(projectUrl, context);
		// Locking the project entry serializes changes to one project. This holds only if
		// getUpdatedResourcesProjectEntry hands back the same object for the same project URL.
		synchronized (updatedCommentsProjectEntry) {
			CommentEntry entry = updatedCommentsProjectEntry.createEntry(commentUrl, commentXML, creator, context);
			updatedCommentsProjectEntry.addEntry(entry, context);
		}
	}

	public void commentUpdated(final String commentUrl, final byte[] commentXML, final String creator,
			final String projectUrl, final IInternalHttpServiceExecutionContext context) throws Exception {
		// Same steps as commentAdded: an update builds a fresh entry from the new XML and adds it,
		// under the same per-project lock.
		UpdatedCommentsProjectEntry updatedCommentsProjectEntry = getUpdatedResourcesProjectEntry(projectUrl, context);
		synchronized (updatedCommentsProjectEntry) {
			CommentEntry entry = updatedCommentsProjectEntry.createEntry(commentUrl, commentXML, creator, context);
			updatedCommentsProjectEntry.addEntry(entry, context);
		}
	}

	public void commentDeleted(final String commentUrl, final String projectUrl,
			final IInternalHttpServiceExecutionContext context) throws Exception {
		UpdatedCommentsProjectEntry updatedCommentsProjectEntry = getUpdatedResourcesProjectEntry(projectUrl, context);
		synchronized (updatedCommentsProjectEntry) {
			updatedCommentsProjectEntry.deleteEntry(commentUrl, context);
		}
	}

	public void artifactDeleted(final String requirementUrl, final String projectUrl,
			final IInternalHttpServiceExecutionContext context) throws Exception {
		UpdatedCommentsProjectEntry updatedCommentsProjectEntry = getUpdatedResourcesProjectEntry(projectUrl, context);
		synchronized (updatedCommentsProjectEntry) {
			// Drops the cached comments tied to the deleted artifact URL, using the same lock as
			// the other change notifications.
			updatedCommentsProjectEntry.deleteEntriesForArtifact(requirementUrl, context);
		}
	}
}
