/*
 * Creates the feed objects that FeedEntry uses and holds per-request context: the feed service,
 * the item service, the authenticated contributor, the checked feed parameters and a map from
 * event category to feed event type. createEntry looks up the event type by the event's category
 * and passes this factory into FeedEntry. FeedEntry then calls createText, createLink,
 * createCategory and createPerson while it is built. When a public URI is configured, createLink
 * rewrites repository links to point at it.
 */
package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.feeds.IFeedEventType;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorDetails;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.feed.IFeedCategory;
import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.repository.service.feed.IFeedFactory;
import com.ibm.team.repository.service.feed.IFeedLink;
import com.ibm.team.repository.service.feed.IFeedPerson;
import com.ibm.team.repository.service.feed.IFeedText;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class FeedFactory implements IFeedFactory {

	private static Log _logger = LogFactory.getLog(FeedFactory.class);

	/**
	 * The authenticated contributor is fetched at construction. If that fetch fails, the error is
	 * logged and the contributor stays null, so getAuthenticatedContributor throws later. A null
	 * parameter map or null type mapping becomes an empty map.
	 */
	FeedFactory(final FeedService feedSvc, 
			IRepositoryItemService itemSvc,
			final Map feedParms,
			final Map<String, IFeedEventType> eTypeMappings) {
		
		if (feedSvc == null) {
			throw new IllegalArgumentException("feedService must not be null"); //$NON-NLS-1$
		}
		
		this.feedService = feedSvc;
		this.itemService = itemSvc;
		IContributorHandle contribHandle = feedService.getAuthenticatedContributor();
		
		_contrib = null;
		try {
			_contrib = (IContributor) itemService.fetchItem(
					contribHandle, IRepositoryItemService.COMPLETE);
		} catch (TeamRepositoryException ex) {
			_logger.error(Messages.getServerString("FeedFactory.ERROR_AUTH_USER"), ex); //$NON-NLS-1$
		}
		
		if (feedParms != null) {
			_feedParameters = convertParmsToSafe(feedParms);
		}
		else {
			_feedParameters = new HashMap<String, String[]>();
		}
		
		if (eTypeMappings != null) {
			_eventTypeMappings = eTypeMappings;
		}
		else {
			_eventTypeMappings = new HashMap<String, IFeedEventType>();
		}
	}
	
	/**
	 * A null event gives an empty entry. Otherwise the event must be a ChangeEvent for the cast,
	 * and a null or unmapped category gives a null event type.
	 */
	public IFeedEntry createEntry(final IChangeEvent event) {
		
		FeedEntry entry = null;
		if (event == null) {
			entry = new FeedEntry();
		}
		else {
			String eventTypeId = event.getCategory();
			IFeedEventType eType = null;
			if (eventTypeId != null) {
				eType = _eventTypeMappings.get(eventTypeId);
			}
			entry = new FeedEntry((ChangeEvent)event, this, feedService, itemService, eType);
		}
		return entry;
	}


	/**
	 * With no public URI, or when the string cannot be parsed into a location, the link is
	 * returned unchanged. An absolute link whose repository URI starts this repository's URL is
	 * re-rooted at the public URI, and any other absolute link is kept. A relative link such as
	 * /resource/x gets the public repository URL prepended.
	 */
	public IFeedLink createLink(String uri) {

		String publicUriRoot = feedService.getPublicUri();
		
		// handle null case
		if (publicUriRoot == null) {
			return new FeedLink(uri);
		}

		Location loc = null;

		try {
			loc = Location.location(new URI(uri));
		} catch (Exception e) {
			// Better to return a broken link in the original form rather
			// than throwing an exception...
		}
		
		// handle bad case
		if (loc == null) {
			return new FeedLink(uri);
		}
		
		String newUri = uri;
		
		if (loc.isAbsolute()) {
			if (feedService.getRepositoryURL().startsWith(loc.getRepoUri())) {
		            // TODO: this is not very sensitive in that it may fix
		            // up some links that are NOT intended to be fixed up
		            // (e.g., a link into another project area, or a link from
		            // a data provider that shares the same host).
		            
				loc = Location.location(loc, publicUriRoot, null);
				newUri = loc.toAbsoluteUri().toString();
			}
		}
		else {
			// this is an easy case since hostname:port, ctx root can be accounted for.
			newUri = feedService.getPublicRepositoryURL() + newUri;
		}
		
		return new FeedLink(newUri);
	}		
		
	public IFeedCategory createCategory(String term) {

		return new FeedCategory(term, null, null);
	}

	public IFeedText createText(String text, IFeedText.Type format) {

		return new FeedText(text, format);
	}

	public IFeedText FeedText(String text) {
		return new FeedText(text);
	}

	/**
	 * Loads the contributor's details when it has a details handle. A repository failure, or no
	 * handle at all, falls back to a person built without details.
	 */
	public IFeedPerson createPerson(IContributor contributor) {
		
		try {
			IContributorDetailsHandle detailsHandle = contributor.getDetails();
			if (detailsHandle != null) {
				ContributorDetails contributorDetails = (ContributorDetails) itemService.fetchItem(detailsHandle, null);
				return new FeedPerson(this, (Contributor) contributor, contributorDetails);
			}
		} catch (TeamRepositoryException e) {
		}
		return new FeedPerson(this, (Contributor)contributor);
	}

	public IContributor getAuthenticatedContributor() {
		
		if (_contrib == null) {
			throw new IllegalStateException("Contributor not initialized");
		}
		return _contrib;
		
	}

	/**
	 * Always returns a read-only view, never null.
	 */
	public Map<String, String[]> getFeedParameters() {
		if (_feedParameters == null) {
			
			return Collections.unmodifiableMap(new HashMap<String, String[]>());
		}
		else {
			return Collections.unmodifiableMap(_feedParameters);
		}
	}

	
	/**
	 * Copies the entries into a new map and throws IllegalArgumentException for a non-String key
	 * or a non-String[] value. A null value becomes an empty array, so an entry q with a null
	 * value is stored as q with an empty array.
	 */
	private Map<String, String[]> convertParmsToSafe(Map parms) {
		
		HashMap<String, String[]> newParms = new HashMap<String, String[]>();
		for (Iterator<Map.Entry> entries = parms.entrySet().iterator(); entries.hasNext(); ) {
			Map.Entry entry = entries.next();
			Object key = entry.getKey();
			if (key instanceof String) {
				Object value = entry.getValue();
				if (value != null) {
					if (value instanceof String[]) {
						newParms.put((String)key, (String[])value);
					}
					else {
						throw new IllegalArgumentException("feed parameter map must use String[] for values");
					}
				}
				else {
					newParms.put((String)key, new String[0]);
				}
			}
			else {
				throw new IllegalArgumentException("parameter map must use Strings for keys");
			}
		}				
		return newParms;
	}

	private final FeedService feedService;
	private final IRepositoryItemService itemService;
	private IContributor _contrib;

	private final Map<String, String[]> _feedParameters;
	private final Map<String, IFeedEventType> _eventTypeMappings;
}
