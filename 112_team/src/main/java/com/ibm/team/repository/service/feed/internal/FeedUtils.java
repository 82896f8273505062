package com.ibm.team.repository.service.feed.internal;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.util.XMLConstructionUtil;
import com.ibm.team.repository.common.internal.marshal.util.XMLEscapeUtil;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.feed.IFeedFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods used by feeds.
 *
 */
public class FeedUtils {
	private static Log _logger = LogFactory.getLog(FeedUtils.class);

	/**
	 * Escaped name for unknown item type used in feed links
	 */
	public static final String URI_FOR_UNKNOWN_TYPE = "/{unknown}";

	
	/**
	 * Query the change event service using the criteria from the feed query.
	 * Arguments passed in are checked for null first
	 * 
	 * @param queryService query service
	 * @param changeEventService The change event service to execute the query against
	 * @param contributorService used to resolve contributors
	 * @param since Timestamp to query since
	 * @param maxResults Maximum number to resolve for the query
	 * @param typeName ItemType string 
	 * @param author Author contributor userid string 
	 * @param contrib Contributor userid string 
	 * @param authorOrContrib true if author or contributor
	 * @param categories Array of string category ids
	 * @param processAreaId Process area id
	 * @return List list of change events
	 * @throws TeamRepositoryException 
	 */
	public static List queryChangeEvents(IQueryService queryService, 
			         IChangeEventService changeEventService,
			         IContributorService contributorService,
			         Timestamp since, 
			         int maxResults, 
			         String typeName, 
			         String author, 
			         String contrib, 
			         boolean authorOrContrib, 
			         String[] categories, 
			         String processAreaId) throws TeamRepositoryException {

		// Zero is allowed and passed through unchanged to findByQuery; only a negative count is
		// rejected here.
		if (maxResults < 0)
			throw new IllegalArgumentException("maxResults must not be negative");

		// A null typeName leaves itemType null, so the query does not filter by type.
		IItemType itemType = null;
		if (typeName != null) {
			try {
				itemType = ItemUtil.nameToItemType(typeName);
			} catch (Throwable e) {		
				/* Type isn't found.  
				   Log it and return an empty list
				*/
				_logger.debug(NLS.bind(Messages.getServerString("FeedUtils.ERROR_RESOLVE_ITEMTYPE"), typeName));
			} finally {
				// The return inside finally runs whether or not the lookup threw, so an unknown
				// type name, or any Throwable from the lookup, yields an empty list instead of an
				// exception.
				if (itemType == null)  // return empty list 
					return new ArrayList();
			}
		}

		IContributorHandle authorHandle = null;
		IContributorHandle contribHandle = null;

		// An author or contributor user id that does not resolve makes the whole result empty
		// rather than dropping that filter.
		if (author != null) {
			authorHandle = contributorService.fetchContributorByUserId(author);			
			if (authorHandle == null) {
				_logger.debug(NLS.bind(Messages.getServerString("FeedUtils.ERROR_CONTRIBUTOR_NOT_FOUND"), author));
				return new ArrayList();
			}
		} 
		
		if (contrib != null) {
			contribHandle = contributorService.fetchContributorByUserId(contrib);
			if (contribHandle == null) {
				_logger.debug(NLS.bind(Messages.getServerString("FeedUtils.ERROR_CONTRIBUTOR_NOT_FOUND"), contrib));
				return new ArrayList();
			}
		} 

		/*
		 * Make sure process id is valid
		 */
		UUID processAreaUUID = null;
		if (processAreaId != null) {
			try {
				// A malformed process area id gives an empty list; only IllegalArgumentException
				// is caught, so other failures propagate.
				processAreaUUID = UUID.valueOf(processAreaId);
			} catch (IllegalArgumentException e) {
				_logger.debug(Messages.getServerString("FeedUtils.ERROR_INVALID_PROCESS_ID"));
				return new ArrayList();				
			}
		}
		
		/*
		 * Use the categories if any were given
		 */
		List categoryList = Collections.EMPTY_LIST;
		// Arrays.asList wraps the caller's array without copying it, so the array must not be
		// changed while the query uses the list.
		if (categories != null)
			categoryList = Arrays.asList(categories);
			
		/*
		 * Run the query
		 */
		return changeEventService.findByQuery(categoryList, 
				                          itemType, 
				                          authorHandle,
				                          contribHandle,
				                          authorOrContrib,
				                          processAreaUUID,
				                          since, 
				                          maxResults);
	}
	
	/**
	 * Fetch the full current state of a auditable in the target repositories
	 * context.  An auditable may have full state if it came from the query.
	 * 
	 * @param auditable
	 * @param service
	 * @return new state of the auditable, or null if it could not be fetched
	 */
	public static Auditable fetchFullCurrent(IAuditableHandle auditable, IRepositoryItemService service) {
		if (auditable == null)
			throw new IllegalArgumentException("auditable must not be null");
		
		if (service == null)
			throw new IllegalArgumentException("service must not be null");
		
		// If the auditable has full state, we can return that
		if (auditable.hasFullState())
			return (Auditable)auditable.getFullState();

		// Otherwise, fetch it fully from the repository
		Auditable result = null;
		// A failed fetch is only logged at debug level and null is returned, so callers must
		// handle a null auditable.
		try {
			result = (Auditable)service.fetchItem(auditable, IRepositoryItemService.COMPLETE);
		} catch (TeamRepositoryException ex) {
			_logger.debug(Messages.getServerString("FeedUtils.ERROR_CHANGE_EVENT_CONTRIBUTOR"), ex);			
		} 
		
		return result;
	}


	/**
	 * Creates a named location for inclusion into Feed.
	 * 
	 * @param repositoryURI base url used when no override is given
	 * @param itemService used to fetch the item's id property
	 * @param feedFactory FeedFactory, must not be null
	 * @param overrideBaseUrl overrides the target location 
	 * @param itemHandle reference to be made into a link
	 * @return a named location constructed from the item handle
	 * @throws TeamRepositoryException 
	 */
	public static Location createNamedLocation(String repositoryURI, IRepositoryItemService itemService, IFeedFactory feedFactory, String overrideBaseUrl, IItemHandle itemHandle) throws TeamRepositoryException {
		if (feedFactory == null)
			throw new IllegalArgumentException("feedFactory must not be null");

		if (itemHandle == null)
			throw new IllegalArgumentException("itemHandle must not be null");

		/*
		 * Determine if we have the full state already. If not, fetch just the additional properties need 
		 * to construct the location.  This might result in an exception, so needs to be handled.
		 */
		IItem item = null;
		// Only the id property is fetched for a partial handle, to keep the fetch small; the
		// resulting item carries just what namedLocation needs.
		if (!itemHandle.hasFullState()) {
			String[] wantedProps = new String[1];
			wantedProps[0] =  ((ItemType)itemHandle.getItemType()).idPropertyName();
			// Item types without an id property cannot produce a named location.
			if (wantedProps[0] == null)
				throw new IllegalArgumentException("Referenced itemHandle has no named property value");
			item = itemService.fetchItem(itemHandle, wantedProps);
		} else {
			item = itemHandle.getFullState();
		}
		
		String baseUrl = overrideBaseUrl;
		// With no override the repository URI is used; createLink always passes its own base as
		// the override.
		if (baseUrl == null)
			baseUrl = repositoryURI;
		return Location.namedLocation(item, baseUrl);
	}


	/**
	 * Creates the absolute link for an item, falling back to the unknown type uri.
	 * 
	 * @param feedService used to access the server description and repository uri
	 * @param itemService used to fetch the item's properties
	 * @param feedFactory used to access the string values, may be null.
	 * @param item the item to link to, may be null
	 * @return the link uri
	 */
	public static String createLink(FeedService feedService, IRepositoryItemService itemService, IFeedFactory feedFactory, IItemHandle item) {
		IServerDescriptionService serverDesc = feedService.getService(IServerDescriptionService.class);
		String baseweburl = serverDesc.getPublicUriRoot();
		String uri = FeedUtils.URI_FOR_UNKNOWN_TYPE;
		// The public URI root wins when configured; otherwise links are built against the
		// repository URI.
		String baseUri = baseweburl != null ? baseweburl :feedService.getRepositoryURI();

		// A null item, or any failure below, leaves the link as URI_FOR_UNKNOWN_TYPE, so this
		// method never returns null.
		if (item != null){
			try {
				Location location = null;
				if ((LocationUtil.hasNamedIdentifier(item))) {
					try {
						location = FeedUtils.createNamedLocation(feedService.getRepositoryURI(), itemService, feedFactory, baseUri, item);
					} catch (ItemNotFoundException e) {
						location = createCurrentStateLocation(item, baseUri);
					} catch (Throwable ex) {
						/*
						 * Any unexpected resolving problem should not effect feeds,
						 * so fall back to the current state location.
						 */
						_logger.debug(NLS.bind(Messages.getServerString("FeedUtils.ERROR_NAMED_LOCATION_RESOLVE"), ex.getMessage()), ex);
						location = createCurrentStateLocation(item, baseUri);
					}
				} else {
					location = createCurrentStateLocation(item, baseUri);
				}
			    // A null location means the item kind was not recognised, and the unknown-type URI
			    // is kept.
			    if (location != null)
			    	uri = location.toAbsoluteUri().toString();
		    } catch (IllegalStateException e) {
		    	/*
		    	 * The default URI is kept, so just write out log message
		    	 */
		    	_logger.warn(Messages.getServerString("FeedUtils.ERROR_CREATING_FEED_LINK"), e);
		    }  
		}
		
		return uri;
	}

	
	/**
	 * Simple and auditable items get an item location, unmanaged items a state location; any other
	 * kind gives null.
	 */
	private static Location createCurrentStateLocation(IItemHandle item, String baseUri) {
		Location location = null;
		if (item.isSimple())
			location = Location.itemLocation(item, baseUri);
		else if (item.isAuditable()) 
			location = Location.itemLocation(item, baseUri);
		else if (item.isUnmanaged())
			location = Location.stateLocation(item, baseUri);
		else {
			_logger.error("Unknown item type passed to createCurrentStateLocation");
		}
			
		return location;
	}


	/**
	 * Null becomes an empty string so the result can be written into feed XML directly; other
	 * values are XML escaped.
	 */
	public static String quote(String s) {
		if (s == null)
			return new String();
		
		return XMLEscapeUtil.convert(s);
	}
	
	
	/**
	 * Converts the UUID to a URN string.
	 * 
	 * @param uuid
	 * @return the urn:uuid string
	 */
	public static String uuidToURN(UUID uuid) {
		if (uuid == null)
			throw new IllegalArgumentException("uuid must not be null");
		
		// With a UUID value of abc the result is urn:uuid:abc.
		return String.format("urn:uuid:%s", uuid.getUuidValue());
	}

	
	/**
	 * Given the name and repository URL, this returns a formatted string of the location of a
	 * service.  The uri suffix contains the remaining path and parameters for the service.
	 * 
	 * @param uriSuffix the remaining path of the active service.
	 * @param repositoryUrl the repository url (a trailing '/' is added if missing)
	 * @param serviceName the name of the current service
	 * @return new string URL representing the current service's place in the repository base URL  
	 */
	public static String serviceURL(String uriSuffix, String repositoryUrl, String serviceName) {
		if (uriSuffix == null)
			throw new IllegalArgumentException("uri must not be null");

		if (repositoryUrl == null)
			throw new IllegalArgumentException("repositoryURL must not be null");

		if (serviceName == null)
			throw new IllegalArgumentException("currentServiceName must not be null");
		
		StringBuffer buf = new StringBuffer(256);
		buf.append(repositoryUrl);
		if (!(repositoryUrl.endsWith("/")))
			buf.append("/");
		buf.append("service/");
		buf.append(serviceName);
		// An empty suffix adds no trailing slash: serviceName feed and suffix x?y=1 give
		// .../service/feed/x?y=1.
		if (!(uriSuffix.length() == 0)) {
			buf.append("/");						
		}
		buf.append(uriSuffix);

		return buf.toString();
	}


	/**
	 * @param prefix the namespace prefix
	 * @param uri the namespace uri, quoted if not already
	 * @return the xmlns declaration
	 */
	public static String formatNamespace(String prefix, String uri) {
		if (prefix == null)
			throw new IllegalArgumentException("prefix must not be null");
		
		if (uri == null)
			throw new IllegalArgumentException("uri must not be null");

		StringBuffer buf = new StringBuffer(128);
		buf.append("xmlns:");
		buf.append(prefix);
		buf.append("=");
		// Only a leading quote is checked; a value already starting with a quote is written as
		// given.
		if (!uri.startsWith("\""))
			buf.append(String.format("\"%s\"",uri));
		else
			buf.append(uri);
		
		return buf.toString();
	}

	/**
	 * @param name
	 * @return true if valid name
	 */
	public static boolean isValidElementName(String name) {
		return XMLConstructionUtil.validXMLName(name);
	}

	/**
	 * Helper used to copy paramaters.  Converts null values to empty string arrays.
	 * Does some basic error check to make sure the parameters match what is expected.
	 * 
	 * @param parms
	 */
	public static Map<String, String[]> copyParmMap(Map parms) {
		// The copy is a new HashMap, but the String[] values are shared with the source map, not
		// copied.
		HashMap<String, String[]> newParms = new HashMap<String, String[]>();
		Iterator keys = parms.keySet().iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			// Any non-String key or non-String[] value rejects the whole map; null values become
			// empty arrays so later lookups need no null check.
			if (!(key instanceof String))
				throw new IllegalArgumentException("parameter map must use Strings for keys");
			Object value = parms.get(key);
			if (value != null) {
				if ((value instanceof String[])) 
					newParms.put((String)key, (String[])value);
				else 
					throw new IllegalArgumentException("feed parameter map must use String[] for values");
			}  else {
				newParms.put((String)key, new String[0]);
			}
			
		}
		return newParms;
	}

}
