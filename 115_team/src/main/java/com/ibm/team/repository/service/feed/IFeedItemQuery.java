package com.ibm.team.repository.service.feed;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

/**
 * A feed provider: selects the change events a feed shows from the request parameters.
 */
public interface IFeedItemQuery {

	/**
	 * The result of {@link IFeedItemQuery#getItems(Map, Timestamp, int)}.
	 */
	class Response {
		/** The feed title, or null for the default title. */
		public String _feedTitle;
		/** The change events of the feed, newest first. */
		public Collection<IChangeEvent> _items;
		/** The key the rendered feed document is cached under, or null to not cache it. */
		public String _cacheKey;
		/** How long the rendered document may be cached (its time is a duration in milliseconds), or null for the default. */
		public Timestamp _cacheAge;

		/**
		 * The fields are public and writable and keep the given objects; the collection is not
		 * copied. The cache age is a duration read as milliseconds: new Timestamp(60000) allows
		 * one minute.
		 */
		public Response(String feedTitle, Collection<IChangeEvent> items, String cacheKey, Timestamp cacheAge) {
			this._feedTitle = feedTitle;
			this._items = items;
			this._cacheKey = cacheKey;
			this._cacheAge = cacheAge;
		}
	}

	/**
	 * @param parameters
	 *            the request parameters the feed service has not used itself
	 * @return the key of the cached feed document for the parameters, or null when the feed must not come from the
	 *         cache
	 */
	String getCacheKey(Map<String, String[]> parameters) throws TeamRepositoryException;

	/**
	 * @param parameters
	 *            the request parameters the feed service has not used itself
	 * @param since
	 *            only events from this time on (null for all)
	 * @param maxResults
	 *            the most events the feed shows
	 */
	Response getItems(Map<String, String[]> parameters, Timestamp since, int maxResults) throws TeamRepositoryException;
}
