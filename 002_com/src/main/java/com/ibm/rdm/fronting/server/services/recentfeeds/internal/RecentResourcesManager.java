/*
 * Keeps cluster-wide lists of recently changed resources, one list per project and configuration,
 * and answers queries over them. The constructor starts a ClusterSafeInitializer keyed by the
 * subclass name that runs RepositoryWideInitializer, and it stores the returned latch in init.
 * That run queries resources modified in the last getDaysModifiedSince() days and stores up to
 * EntryList.MAX_RECENT_ENTRIES URLs per project in a separate "-initialData" map. getEntry builds
 * a project+config list on demand through the subclass's EntryFactory, seeded from that initial
 * list, and updateEntry and removeEntry apply changes with compare-and-replace retries.
 * getRecentResources merges, filters, sorts and trims the lists of several projects, and
 * copyRecentFeeds copies requirement and comment feeds from a parent configuration to a child.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.Uninterruptibles;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.recentartifact.Entry;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentArtifactEntry;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * This class provides methods to query recent resources based on recent feeds Map
 *
 */
public abstract class RecentResourcesManager<E extends RecentArtifactEntry<E>>
{

	/**
	 * getClass() names the log after the concrete subclass, not this abstract class.
	 */
	private final Log logger = LogFactory.getLog(getClass());
 
	
	/**
	 * Seeds the initial-data map from one repository-wide SPARQL query; it runs inside the
	 * ClusterSafeInitializer whose latch the constructor keeps in init.
	 */
	private class RepositoryWideInitializer implements Runnable		
	{
		private final Log logger = LogFactory.getLog( getClass() );
		
		public void run()
		{
			// The subclass query must contain the literal token ${MODIFIED_SINCE_FILTER}; without
			// it the replace further down changes nothing and no date limit is added.
			String initialEntriesQuery = getInitialEntriesQuery();
			logger.debug("initialEntriesQuery:\n" + initialEntriesQuery);
			
			//Create timestamp for now minus some days and insert into the get initial query
			long currentTime = System.currentTimeMillis();
			String MODIFIED_SINCE_FILTER = "FILTER (  ?modified  > \"${MOIDIFIED_SINCE}\"^^xsd:dateTime )";
			// The 24L factor makes the product long before it grows: 30 days is 2,592,000,000 ms,
			// which is more than Integer.MAX_VALUE (2,147,483,647) and would overflow in int
			// arithmetic.
			long modifiedSinceMillis = getDaysModifiedSince()*24L*60L*60L*1000L;
			long lastTimeMillis = currentTime - modifiedSinceMillis;
			Date timeDate = new Date( lastTimeMillis );
			// Formats in UTC with a literal Z suffix, so that it matches xsd:dateTime; for
			// example, lastTimeMillis of 0 gives "1970-01-01T00:00:00.000Z".
			SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
			String lastTimeStamp = iso8601Format.format(timeDate);
			// The token in the template and the token in this replace must be spelled the same
			// (both MOIDIFIED), or the raw placeholder stays in the filter.
			MODIFIED_SINCE_FILTER = MODIFIED_SINCE_FILTER.replace("${MOIDIFIED_SINCE}", lastTimeStamp);
			logger.debug("Executing the query with modified since clause of "+MODIFIED_SINCE_FILTER);
			initialEntriesQuery = initialEntriesQuery.replace("${MODIFIED_SINCE_FILTER}", MODIFIED_SINCE_FILTER);
			logger.debug("After modifying the FILTER clause, the query string is now:\n"+initialEntriesQuery);

			Map<String,String[]> queryHeaders = new HashMap<String,String[]>();
			// A synthetic pre-authenticated POST to the JFS query URL with no extra headers; the
			// query headers are passed separately to querySparql.
			InternalHttpExecutionContext context = getPreAuthContext(HttpConstants.HttpMethod.POST,Config.getInstance().getJFSQueryUrl(),null);
			queryHeaders.put("X-RM-Query-Timeout-Enable",new String[] {"false"});
			queryHeaders.put("X-Jazz-Query-Timeout", new String[] {String.valueOf(-1l)});
			QueryResults results = QueryServiceUtil.querySparql(initialEntriesQuery, context,queryHeaders,true,true);
			// HashMultimap keeps a set per key, so a URL that repeats under the same project is
			// stored once and does not count twice toward the cap.
			Multimap<String,String> projectResources = HashMultimap.create();
			// A null QueryResults or a null result list leaves projectResources empty. Nothing is
			// stored, but the run still completes.
			if ((results != null) && (results.getResults() != null)) {
				logger.debug("Query ran, result count is: "+results.getResults().size());
				
				for( Result result : results.getResults() )
				{
					
					Binding resourceBinding         = result.getBindingByName("resource");
					Binding resourceContextBinding  = result.getBindingByName("resourceContext");
					
					// Rows that lack either binding are skipped, because both the project key and
					// the resource URL are needed.
					if( (resourceBinding != null) && (resourceContextBinding != null))
					{
						String resourceUrl         = resourceBinding.getUri();
						String resourceContextUrl  = resourceContextBinding.getUri();
						logger.debug("Processing query result: "+ resourceUrl +", "+resourceContextUrl);
						// Once a project holds MAX_RECENT_ENTRIES URLs, every later row for it is
						// dropped. Which URLs survive therefore depends on the order in which the
						// query returns rows.
						if(projectResources.get(resourceContextUrl).size() < EntryList.MAX_RECENT_ENTRIES)
						{
							projectResources.put( resourceContextUrl, resourceUrl);
							logger.debug("Adding query result "+resourceUrl+" to Multimap with key "+resourceContextUrl+" resulting in map entry of size "+projectResources.get( resourceContextUrl ).size() );
						}
						else
							logger.debug("Skipping query result "+resourceUrl+" with key "+resourceContextUrl+" because max recent entries has been reached");
						
					}
					else
					{
						logger.debug("Query result found with null resource or resourceContext, so skipping");
					}

				}
			}
			

			try
			{
				for (String projectKey : projectResources.keySet())
				{
					Collection<String> resources = projectResources.get( projectKey );
					
					EntryList<InitialArtifact> initialList = createInitialList( projectKey, resources );
					
					// The map is looked up again on each pass; a failure in getInitialData is
					// rethrown unchecked and is not caught by the catch below.
					IDistributedMap<String, EntryList<InitialArtifact>, DistributedOperationException> map = getInitialData();
					// putIfAbsent leaves any initial list already stored for the project in place,
					// so a repeated run does not overwrite it.
					map.putIfAbsent( projectKey, initialList );
					logger.debug("Distributed map updated by putting list of size " +initialList.getEntries().size()+" using this key: "+projectKey +", making the map's total key count now be: "+map.getKeys());
				}
				
			}
			catch (DistributedOperationException e)
			{
				// An exception here ends the loop, and the projects not yet processed get no
				// initial list. It is only logged, so run() still returns normally.
				logger.error("CRRRS4122E  Error during init", e);
			}
			
		}
	}
	
	/**
	 * An internal representation of an entry within the initial set per project
	 * those best matching entries will be retrieved from the server on startup
	 */
	public static class InitialArtifact implements RecentArtifactEntry<InitialArtifact>
	{	
		private static final long serialVersionUID = -4905189473019051113L;
		private final String url;
		
		
		/**
		 * The key is the resource URL itself.
		 */
		public InitialArtifact(
				String kkey )
		{
			url = kkey; 
		}
		
		/**
		 * Reads back the single string that writeBytes writes; the two must stay in the same
		 * format for the distributed map serializer.
		 */
		public InitialArtifact (
				ByteArrayInputStream in)
		{
			url      = RecentFeedsUtil.readString(in);
		}
		
		@Override
		public String getKey()
		{
			return url;
		}
		
		public String getURL()
		{
			return url;
		}
		
	
		/**
		 * Hash and equality depend only on url and are null-safe, so two artifacts for the same
		 * resource are interchangeable.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			return result;
		}


		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			InitialArtifact other = (InitialArtifact) obj;
			if (url == null) {
				if (other.url != null)
					return false;
			} else if (!url.equals(other.url))
				return false;
			return true;
		}

		@Override
		public Object clone() throws CloneNotSupportedException
		{
			return super.clone();
		}

		/**
		 * Orders by the URL text, which is the natural order used when entries are sorted.
		 */
		@Override
		public int compareTo(InitialArtifact o)
		{
			return url.compareTo( o.url );
		}

		@Override
		public String toString()
		{
			return url;
		}
		
		@Override
		public void writeBytes(ByteArrayOutputStream out)
		{
			RecentFeedsUtil.writeString(url, out);
		}
	}


	/**
	 * getRecentResources only tests this latch without blocking, while updateEntry and removeEntry
	 * block until it opens.
	 */
	protected final CountDownLatch init;
	
	/**
	 * Builds a request/response pair with a fixed 200 status so that internal service calls can
	 * run outside a real HTTP exchange, marked as pre-authenticated. A null headers map is treated
	 * as empty.
	 */
	protected InternalHttpExecutionContext getPreAuthContext(HttpConstants.HttpMethod method, String url, Map<String,String> headers) {
		StatusLine status = new BasicStatusLine(new ProtocolVersion("https",1,1), HttpStatus.SC_OK, "OK");
		HttpResponse response = new BasicHttpResponse(status);
		HttpRequest request = new BasicHttpRequest(method.toString(), url);
		if (headers ==  null)
			headers = new HashMap<String,String>();
		for (String header : headers.keySet())
			request.addHeader(new BasicHeader (header,headers.get(header)));
		return new InternalHttpExecutionContext(request, response).setPreAuth(true);
	}

	protected RecentResourcesManager()
	{
		logger.debug("RecentResourcesManager singleton initializing, for class = "+getClass().getSimpleName());
		// A subclass named RecentCommentsManager gets "initRecentCommentsManager", so each
		// subclass has its own repository-wide run.
		String uniqueKey = "init"+getClass().getSimpleName();
		logger.debug("RecentResourcesManager singleton starting up a ClusterSafeInitializer instance named: "+uniqueKey);
		ClusterSafeInitializer globaInitializer = new ClusterSafeInitializer (uniqueKey,new RepositoryWideInitializer());
		init = globaInitializer.init();
	}

	/**
	 * The initial lists live in their own map, named cacheName() plus "-initialData", next to the
	 * live lists. A DistributedOperationException is logged and rethrown unchecked.
	 */
	private IDistributedMap<String, EntryList<InitialArtifact>, DistributedOperationException> getInitialData()
	{
		Activator instance = Activator.getInstance();
		IDistributedDataService dds = (IDistributedDataService) instance.getService( IDistributedDataService.class );
		IDistributedMap<String, EntryList<InitialArtifact>, DistributedOperationException> map ;

		try
		{
			String initialCacheName = cacheName()+"-initialData";
			map = dds.getMap( initialCacheName, new RecentResourcesSerializer() );
			logger.debug("getInitialData() Getting a map from the distributed data service with name: "+initialCacheName+", key count is "+map.getKeys().size());
			return map;
		}
		catch (DistributedOperationException e)
		{
			logger.error("CRRRS4122E  Exception occurred while getting recent resources project storage", e);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * The live project+config lists are keyed by EntryListCacheKey.keyString(). This method is
	 * protected, so copyRecentFeeds can reach the maps of the other manager singletons.
	 */
	protected IDistributedMap<String, EntryList<E>, DistributedOperationException> getData()
	{
		Activator instance = Activator.getInstance();
		IDistributedDataService dds = (IDistributedDataService) instance.getService( IDistributedDataService.class );
		IDistributedMap<String, EntryList<E>, DistributedOperationException> map ;

		try
		{
			String cacheName = cacheName();
			map = dds.getMap( cacheName, new RecentResourcesSerializer() );
			logger.debug("getData() Getting a map from the distributed data service with name: "+cacheName+", key count is "+map.getKeys().size());
			return map;
		}
		catch (DistributedOperationException e)
		{
			logger.error("CRRRS4122E  Exception occurred while getting recent resources project storage", e);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * The fully qualified subclass name keeps each subclass's maps and initializer names apart.
	 */
	private String cacheName()
	{
		
		return this.getClass().getName();
	}
	
	/**
	 * Joins its arguments with newlines; for example, toString("a", "b") gives "a\nb".
	 */
	protected static final String toString(String... strings)
	{
		return Joiner.on("\n").join(strings).toString();
	}
	

	/**
	 * Wraps each URL in an InitialArtifact. The list returned by addEntries is the one kept, so
	 * its result replaces list.
	 */
	private EntryList<InitialArtifact> createInitialList( String projectUri, Collection<String> initialResources )
	{
		EntryList<InitialArtifact> list = new EntryList<InitialArtifact>( projectUri );
		List<InitialArtifact> arts= Lists.newArrayList();
		for( String r : initialResources )
		{
			arts.add( new InitialArtifact( r ) );
		}
		
		list = list.addEntries(arts);
		
		return list;
	}

	/**
	 * The query must bind ?resource and ?resourceContext per row and use ?modified, which the
	 * inserted FILTER compares against the cutoff.
	 */
	protected abstract String getInitialEntriesQuery();
	protected abstract int getDaysModifiedSince();
	protected abstract EntryFactory<E> getEntryFactory();
	
	public List<E> getRecentResources( String[] projectUrls,  int maxSize, String vvcConfig) throws RecentFeedsNotYetInitializedException
	{		
		// Same as the filtered overload, with a filter that accepts every entry.
		return getRecentResources( projectUrls, maxSize, vvcConfig, Predicates.<E>alwaysTrue() );
	}
	
	public List<E> getRecentResources( String[] projectUrls,  int maxSize, String vvcConfig, Predicate<E> filter) throws RecentFeedsNotYetInitializedException
	{
		logger.debug("getRecentResources() reached");
		
		// Waiting for one nanosecond is in effect a non-blocking check. Until the repository-wide
		// run finishes, callers get RecentFeedsNotYetInitializedException instead of waiting.
		if (!Uninterruptibles.awaitUninterruptibly( init, 1, TimeUnit.NANOSECONDS ))
		{
			logger.debug("getRecentResources() detected init not done yet, exiting with RecentFeedsNotYetInitializedException");
			throw new RecentFeedsNotYetInitializedException("Recent feeds are initialising");
		}
		else
		{
			logger.debug("getRecentResources() detected init is done, continuing to get the recent resources");
		}
		
		List<E> filtered = Lists.newArrayList();
		logger.debug("getRecentResources() iterating the projects...");
		for( String s : projectUrls )
		{
			logger.debug("getRecentResources() processing this project: "+s+", vvcConfig "+vvcConfig);
			EntryList<E> entry = null;
			// Each project's own default configuration is looked up separately.
			if (vvcConfig == null){//use the project's default configuration
				IDefaultConfigurationService dcs = (IDefaultConfigurationService)Activator.getInstance().getService(IDefaultConfigurationService.class);
				RestParams restParams = (RestParams)new RestParams().setProjectContext(s);
				String defaultConfig = dcs.getDefaultProjectConfiguration(restParams);
				logger.debug("getRecentResources() supplied null VVC config, looked up default config "+defaultConfig+" for project "+s);
				// waitForInit is false, so a missing list starts its build and returns null
				// instead of blocking.
				entry = getEntry( EntryListCacheKey.from(s, defaultConfig), false );
			}
			else { //use what was supplied
				IConfigurationCacheService cs = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
				// change sets use the feeds of their parent configuration
				if (cs.getIsChangeSet(vvcConfig))
					vvcConfig = cs.getParentConfiguration(vvcConfig);
				else if (cs.getIsBaseline(vvcConfig))
					return new ArrayList<E>(); //baselines have no recent resources
				logger.debug("getRecentResources() supplied non-null VVC config: "+vvcConfig);
				entry = getEntry( EntryListCacheKey.from(s, vvcConfig), false );
			}
			// A null list means its build has only just been started; the exception discards
			// earlier projects' entries, and the caller has to ask again later.
			if (entry == null)
			{
				logger.debug("getRecentResources() got null entryList, exiting with RecentFeedsNotYetInitializedException. (This means the project+config query it is doing has just been triggered and must first complete.)");
				// Query hasn't yet been run
				throw new RecentFeedsNotYetInitializedException("");
			}
			// Collections2.filter is a live view, and addAll copies the matching entries out of
			// it.
			filtered.addAll(Collections2.filter( entry.getEntries(), filter )) ;
		}
		
		// Sorts by E's natural order; the trimming below drops from the end, so the entries that
		// sort first are kept.
		Collections.sort( filtered );

		// The surplus count: 12 entries with a maxSize of 5 gives 7, and removing the last 7
		// leaves 5. A maxSize of 0 empties the list.
		int s = Math.max( 0, filtered.size() - maxSize );

		for( int i = 0; i < s; ++i )
		{
			// Removing from the end of an ArrayList shifts no elements.
			filtered.remove( filtered.size() - 1 );
		}
		logger.debug("getRecentResources() returning filtered feed size: "+filtered.size());
		return filtered;
	}
	
	/**
	 * Returns the stored list for the key. If it is absent, this method asks the subclass factory
	 * for a populating task, seeded with the project's initial list, and runs it under a
	 * ClusterSafeInitializer named per project and configuration. With waitForInit it blocks and
	 * reads again; without it, it returns null.
	 */
	public EntryList<E> getEntry( EntryListCacheKey entryListKey, boolean waitForInit )
	{
		logger.debug("getEntry() called with distributed map key = "+entryListKey.keyString());
		try
		{
			EntryList<E> existingEntry = getData().get(entryListKey.keyString()); //Could be null
			// Repeats until the map holds a list for the key, creating a new initializer each time
			// a wait ends with nothing stored.
			while( existingEntry == null )
			{
				logger.debug("getEntry() entry list not yet found for key "+entryListKey.keyString()+", starting ClusterSafeInitializer to do the work of populateInitialEntries");
				// getData() is passed as the map the task fills, and the initial list may be null
				// if the repository-wide run stored none for the project.
				Runnable populateInitialEntries = getEntryFactory().populateInitialEntries(entryListKey.getProjectUrl(),entryListKey.getVvcConfigUrl(), getData(), getInitialData().get(entryListKey.getProjectUrl()) /*may be null*/ );
				ClusterSafeInitializer projectInitializer = new ClusterSafeInitializer( getInitializerCacheName(entryListKey.getProjectUrl(), entryListKey.getVvcConfigUrl()), populateInitialEntries );
				CountDownLatch entryInit = projectInitializer.init();
				if (waitForInit)
				{
					Uninterruptibles.awaitUninterruptibly( entryInit );
					existingEntry = getData().get(entryListKey.keyString());
				}
				else
				{
					// Not waiting for the project+config population to complete
					return null;
				}
			}

			logger.debug("getEntry() returning existingEntry: "+existingEntry);
			return existingEntry;
		}
		catch (DistributedOperationException e)
		{
			throw Throwables.propagate(e);
		}
	}

	private String getInitializerCacheName( String projectUrl, String vvcUrl )
	{
		String projectSlug = getUuidFromUrl( projectUrl );
		String vvcConfigSlug = getUuidFromUrl( vvcUrl );
		return cacheName() + "-" + projectSlug + vvcConfigSlug;
	}

	/**
	 * Takes the last path segment of the URL; input that is not a valid URL is used whole.
	 */
	private String getUuidFromUrl( String url )
	{
		String projectUuid = url;
		try
		{
			URL projectURL = new URL( url );
			File resource = new File( projectURL.getFile() );
			projectUuid = resource.getName();
		}
		catch( MalformedURLException e )
		{
			logger.debug( "CRRRS4120I  Unable to calculate project uuid, using given URL for recent resources cache name",  e );
		}
		return projectUuid;
	}
	
	public void updateEntry( EntryListCacheKey entryListKey, Collection<E> entry)
	{
		// Blocks uninterruptibly until the repository-wide run has finished.
		Uninterruptibles.awaitUninterruptibly( init );
		
		//Don't update if VVC config is a changeset
		try{
			// Change sets are not updated, and neither are configurations the cache service
			// reports as not found.
			if (((IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class)).getIsChangeSet(entryListKey.getVvcConfigUrl()))
				return;
			
		}catch(NotFoundException nfe) { return; } //don't update if it's not found (could be a baseline)

		EntryList<E> existingEntry;
		
		try
		{
			// Optimistic update: it reads the current list (building it and waiting if needed),
			// merges in the new entries, and replaces only if the map still holds what was read.
			// If another writer got there first, it retries with the fresh value.
			do
			{
				existingEntry = getEntry( entryListKey, true );
			} while( ! getData().replace( entryListKey.keyString(), existingEntry, existingEntry.addEntries( entry ) ) );
		}
		catch (DistributedOperationException e)
		{
			throw Throwables.propagate(e);
		}
	}

	public void removeEntry( EntryListCacheKey entryListKey, Collection<String> files )
	{ 
		// Same guard and retry pattern as updateEntry, but it removes the given strings through
		// deleteEntry.
		Uninterruptibles.awaitUninterruptibly( init );
		
		//Don't update if VVC config is a changeset
		try{
			if (((IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class)).getIsChangeSet(entryListKey.getVvcConfigUrl()))
				return;
			
		}catch(NotFoundException nfe) { return; } //don't update if it's not found (could be a baseline)
		
		EntryList<E> existingEntry;
		
		try
		{
			do
			{
				existingEntry = getEntry( entryListKey, true );
			} while( ! getData().replace( entryListKey.keyString(), existingEntry, existingEntry.deleteEntry(files) ) );
		}
		catch (DistributedOperationException e)
		{
			throw Throwables.propagate(e);
		}
	}
	
	/**
	 * Merges the requirement and comment feeds of the parent configuration into the child
	 * configuration's lists, using the RecentRequirementsManager and RecentCommentsManager
	 * singletons. A null project or parent configuration makes it do nothing.
	 */
	public static void copyRecentFeeds(String projectUri, String parentConfigUri, String childConfigUri, Log log) {
		if (projectUri == null || parentConfigUri == null) return;
		String parentRecentFeedsCacheKey = EntryListCacheKey.from(projectUri, parentConfigUri).keyString();
		String childRecentFeedsCacheKey = EntryListCacheKey.from(projectUri, childConfigUri).keyString();
		
		log.debug("copyRecentFeeds updating recent feeds from parent cache key: " + parentRecentFeedsCacheKey);
		log.debug("copyRecentFeeds updating recent feeds to child cache key: " + childRecentFeedsCacheKey);
		
	
		try {
			RecentRequirementsManager mgr = RecentRequirementsManager.INSTANCE;
			IDistributedMap<String, EntryList<Entry>, DistributedOperationException> dataMap = mgr.getData();
			
			EntryList<Entry> parentEntryList = dataMap.get(parentRecentFeedsCacheKey);
			
			if (parentEntryList != null) {
				List<Entry> parentEntries = parentEntryList.getEntries();
				ListIterator<Entry> iter = parentEntries.listIterator();
				Collection<Entry> toAdd = new ArrayList<Entry>();
				while (iter.hasNext()) {
					Entry parentEntry = iter.next();
					String entryKey = parentEntry.getKey();
					log.debug("copyRecentFeeds processing requirement feed entry: " + entryKey);
					// Clones each entry so that the child list holds its own copies rather than
					// the parent's objects.
					toAdd.add((Entry)parentEntry.clone());
				}
				
				EntryList<Entry> childEntryList = dataMap.get(childRecentFeedsCacheKey);
				// A child with no list yet starts from an empty one for the project.
				if (childEntryList == null) childEntryList = new EntryList<Entry>(projectUri);
				// If the parent list is empty, the child is left as it was and no list is created
				// for it.
				if (toAdd.size()>0) {
					EntryList<Entry> updatedChildEntryList = childEntryList.addEntries(toAdd);
					// A plain put, not the replace loop used by updateEntry, writes the merged
					// child list.
					dataMap.put(childRecentFeedsCacheKey, updatedChildEntryList);
				}
			}
		
		} catch (DistributedOperationException e) {
			// Errors are printed and swallowed, so the comment copy below still runs after a
			// failed requirement copy.
			e.printStackTrace();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		// The same copy, applied to the comment feeds.
		try {
			RecentCommentsManager mgr = RecentCommentsManager.INSTANCE;
			IDistributedMap<String, EntryList<CommentEntry>, DistributedOperationException> dataMap = mgr.getData();
			
			EntryList<CommentEntry> parentEntryList = dataMap.get(parentRecentFeedsCacheKey);
			
			if (parentEntryList != null) {
				List<CommentEntry> parentEntries = parentEntryList.getEntries();
				ListIterator<CommentEntry> iter = parentEntries.listIterator();
				Collection<CommentEntry> toAdd = new ArrayList<CommentEntry>();
				while (iter.hasNext()) {
					CommentEntry parentEntry = iter.next();
					String entryKey = parentEntry.getKey();
					log.debug("copyRecentFeeds processing comment feed entry: " + entryKey);
					toAdd.add((CommentEntry)parentEntry.clone());
				}
				
				EntryList<CommentEntry> childEntryList = dataMap.get(childRecentFeedsCacheKey);
				if (childEntryList == null) childEntryList = new EntryList<CommentEntry>(projectUri);
				if (toAdd.size()>0) {
					EntryList<CommentEntry> updatedChildEntryList = childEntryList.addEntries(toAdd);
					dataMap.put(childRecentFeedsCacheKey, updatedChildEntryList);
				}
			}
		
		} catch (DistributedOperationException e) {
			e.printStackTrace();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

}
