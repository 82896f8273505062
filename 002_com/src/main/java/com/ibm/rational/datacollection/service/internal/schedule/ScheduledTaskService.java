/*
 * Keeps an in-memory copy of scheduled tasks that are stored as RDF resources in a storage area,
 * loads them once through a SPARQL query, and keeps that copy in step on every create, modify and
 * delete. A map keyed by the id taken from each task's URI holds the tasks. A list kept sorted by
 * binary search holds those that have a next run time, and getScheduledTasks walks that list to
 * hand out copies of due tasks. A read-write lock guards both collections; write paths save to
 * storage first and then refresh the map and the list through updateNextTime. Each task save or
 * delete also rewrites an empty sync-point resource and records the current time in a static
 * timestamp, which later queries pass as their index time.
 */
package com.ibm.rational.datacollection.service.internal.schedule;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfSerializer;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.sparql.TemplateRegistry;
import com.ibm.rational.datacollection.service.internal.util.JfsClient;
import com.ibm.rational.datacollection.service.internal.util.URIConverter;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.query.DefaultSparqlCollector;
import com.ibm.team.jfs.sdk.query.ISparqlBinding;
import com.ibm.team.jfs.sdk.query.ISparqlQuery;
import com.ibm.team.jfs.sdk.query.ISparqlQueryService;
import com.ibm.team.jfs.sdk.query.ISparqlSelectResult;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;

/**
 * ScheduledTaskService for getting, creating, deleting, and listing ScheduledTasks.
 * <p>
 * All access to the ScheduledTaskService goes through the static ScheduledTaskService INSTANCE. 
 *
 */
public final class ScheduledTaskService {
	
	
	/**
	 * The only instance, since the constructor is private.
	 */
	public static final ScheduledTaskService INSTANCE = new ScheduledTaskService();
	
	/**
	 * Names of internal resources kept in the same storage area as the tasks; deleteScheduledTask
	 * refuses both.
	 */
	private static final String SYNC_POINT = "SCHEDULES_SYNC_POINT";
	private static final String COUNTER = "COUNTER";

	/**
	 * Marks a sync point that could not be read; getScheduledTaskUriFromName compares against it
	 * with ==, so only this exact object counts as invalid.
	 */
	private static final java.sql.Timestamp INVALID_STAMP = new Timestamp(0);
	/**
	 * Null until first read, then either the stored sync point's modified time or INVALID_STAMP,
	 * and replaced by the current time after each task save or delete.
	 */
	private static java.sql.Timestamp querySyncTimestamp=null;
	
	/**
	 * Tasks keyed by the id URIConverter.getIdFromUri takes from the task URI; null until
	 * initialize succeeds. Callers only ever receive clones of these objects.
	 */
	private Map<String,ScheduledTask> cache  = null; 
	/**
	 * Tasks whose schedule gave a next time above -1, kept in the order ScheduledTask's comparison
	 * defines so binarySearch works; a cached task may be missing from it.
	 */
	private List<ScheduledTask> index  = null; 
	/**
	 * The write lock is reentrant, so updateNextTime can take it again while a caller already
	 * holds it.
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
			
	private ScheduledTaskService() {};
	
	/**
	 * Initializes the ScheduledTaskService.
	 * @param jfsClient
	 */
	public void initialize( JfsClient jfsClient )  throws GeneralException
	{
		// Once both collections exist, initialization does not run again; a failed load clears
		// them so that a later call loads again.
		if ( cache != null && index!=null) 
			return;
		
		cache = new HashMap<String, ScheduledTask>();
		index = new ArrayList<ScheduledTask>();
		
		
		ISparqlQueryService sparqlService = jfsClient.getService(ISparqlQueryService.class);
		IStorageService storageService = jfsClient.getService(IStorageService.class);
		IJPIMappingService mappingService = jfsClient.getURIConverter().getMappingService();
		
		// Construct a parameters map for query template parameters
		Map<String,Object> parameters = new HashMap<String,Object>(); 
		
		try {
			// The query template receives the storage area in JPI form, converted from the
			// schedule front-side URL; a failed conversion is wrapped in ServiceException before
			// the lock is taken.
			parameters.put("storageAreaUri", mappingService.urlToJpi(jfsClient.getScheduleFrontSideURL()));
		} catch (TeamRepositoryException e1) {
			throw new ServiceException(e1);
		}
		
		lock.writeLock().lock();
		try 
		{	
			// get the query from the registry
			String queryStr = TemplateRegistry.getInstance().getQuery("DCS_SERVICE_QUERIES","GET_ALL_SCHEDULED_TASKS", parameters);
			ISparqlQuery query = sparqlService.newQuery(queryStr);
            
			// If the sync point could not be read, INVALID_STAMP (time zero) is passed here.
			query.setIndexTime(getQuerySyncPoint(jfsClient));
            query.setRetryFrequency(500, 3000);
            
            UriCollector uriCollector = new UriCollector(mappingService);
            sparqlService.execute(query, uriCollector);

			long now = System.currentTimeMillis();
			// UriCollector hands back URLs converted from JPI, so each is turned back into JPI
			// form before the id is taken from it.
			for (String uri : uriCollector.uris)
			{
				uri = mappingService.urlToJpi(uri);
				String id = URIConverter.getIdFromUri(uri);

				// The resource name is the same id that save uses when it writes a task.
				IResource resource = storageService.fetch("com.ibm.rational.datacollection.schedule",id);

				Model model = ModelFactory.createDefaultModel();			
				model.read(resource.getContent(), null);
				
				// The fetched RDF content is parsed into a Jena model, and the task is rebuilt
				// from it with the JPI URI as subject.
				ScheduledTask task = (ScheduledTask)RdfSerializer.load( model, uri, ScheduledTask.class );
				
				cache.put(id, task);
				
				// Computes the next run time from one shared "now" for every loaded task and
				// places the task in the index.
				updateNextTime(jfsClient, id, now);
			}
		} catch (Exception e1) {
			// Any failure clears the cache and index so a later call loads again, and is rethrown.
			cache = null;
			index = null;
			if ( e1 instanceof GeneralException )
				throw (GeneralException)e1;
			throw new ServiceException(new TeamRepositoryException(e1));
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Gets the ScheduledTask specified by the id.
	 * @param jfsClient
	 * @param id
	 * @return ScheduledTask
	 */
	public ScheduledTask getScheduledTask( JfsClient jfsClient, String id ) throws JfsException, GeneralException {
		// Loads the cache on first use; later calls return at once.
		initialize(jfsClient);
		
		lock.readLock().lock();
		
		try {			
			ScheduledTask scheduledTask = cache.get(id);

			if (scheduledTask == null)
				throw new ResourceNotFoundException();
			
			// A clone is returned, so changes by the caller never reach the cached object or its
			// place in the index.
			return scheduledTask.clone();
		} finally {
			lock.readLock().unlock();
		}

	}

	/**
	 * Queries the store directly rather than the cache for tasks with the given name and returns
	 * their URLs. It returns an empty list when the sync point is unreadable and null when the
	 * query fails with JfsException.
	 */
	public java.util.List<String> getScheduledTaskUriFromName( JfsClient jfsClient, String name ) throws  GeneralException{

		if ( getQuerySyncPoint(jfsClient) == INVALID_STAMP) {
			// the sync point could not be read from the storage area
			return Collections.emptyList();
		}
		
		ISparqlQueryService sparqlService = jfsClient.getService(ISparqlQueryService.class);
		IJPIMappingService mappingService = jfsClient.getURIConverter().getMappingService();
		
		// Construct a parameters map for query template parameters
		Map<String,Object> parameters = new HashMap<String,Object>(); 
		
		parameters.put("name", name);
		try {
			parameters.put("storageAreaUri", mappingService.urlToJpi(jfsClient.getScheduleFrontSideURL()));
		} catch (TeamRepositoryException e1) {
			throw new ServiceException(e1);
		}
		
		try 
		{	
			// get the query from the registry
			String queryStr = TemplateRegistry.getInstance().getQuery("DCS_SERVICE_QUERIES","GET_RESOURCE_FOR_NAME", parameters);
			ISparqlQuery query = sparqlService.newQuery(queryStr);
            query.setIndexTime(getQuerySyncPoint(jfsClient));
            query.setRetryFrequency(500, 30000);
            UriCollector uriCollector = new UriCollector(mappingService);
            sparqlService.execute(query, uriCollector);
            return uriCollector.uris;

		} catch (JfsException e1) {
			return null;
		}
	}
	
	/**
	 * Updates a ScheduledTask if it exists.
	 * @param jfsClient
	 * @param scheduledTask
	 */
	public void modifyScheduledTask( JfsClient jfsClient, ScheduledTask scheduledTask ) throws JfsException, IOException, GeneralException {
		initialize(jfsClient);
		
		lock.writeLock().lock();
		
		try {
			String id = URIConverter.getIdFromUri(scheduledTask.id);

			// Removing before anything else means an unknown id throws ResourceNotFoundException
			// while the cache is still unchanged.
			ScheduledTask scheduledTaskOld = cache.remove(id);
			if (scheduledTaskOld == null)
			{
				throw new ResourceNotFoundException();
			}

			// The old entry leaves the index here; updateNextTime puts the new one back.
			index.remove(scheduledTaskOld);
			
			
			// The clone is what gets stored and cached, so the caller's object stays detached from
			// the cache.
			ScheduledTask cloneTask = scheduledTask.clone();
			
			save(jfsClient, cloneTask);

			cache.put(id, cloneTask);
			
			// The next time is recomputed from the current time, so a changed schedule takes
			// effect at once.
			updateNextTime(jfsClient, id, System.currentTimeMillis());
			
		} finally {
			lock.writeLock().unlock();
		}
	}

	
	/**
	 * Recomputes a cached task's next run time from the given time and re-places it in the index.
	 * The id must be in the cache, since the looked-up task is dereferenced without a null check.
	 */
	void updateNextTime( JfsClient jfsClient, String id, long time )	{
		lock.writeLock().lock();
		
		try {			
			ScheduledTask scheduledTask = cache.get(id);
			
			// Removing first keeps a task from appearing twice in the index; the match relies on
			// ScheduledTask's equals.
			index.remove(scheduledTask);
			if ( scheduledTask.schedule != null )
			{
				// With a null schedule the task stays out of the index and its old nextTime is
				// left as it was.
				scheduledTask.nextTime = scheduledTask.schedule.getNextTime(time);
				
				// A result of -1 leaves the task in the cache but out of the index, so
				// getScheduledTasks never returns it.
				if (scheduledTask.nextTime > -1) {
					// binarySearch returns -(insertion point)-1 when no equal element exists; for
					// example, -3 means insert at position 2. An equal element's position is used
					// as is.
					int idx = Collections.binarySearch(index, scheduledTask);
					if ( idx < 0 )
						index.add(-idx-1, scheduledTask);
					else
						index.add(idx, scheduledTask);
				}
			}
		} finally {
			lock.writeLock().unlock();
		}		
	}
	
	
	/**
	 * Creates a new ScheduledTask or overwrites an existing ScheduledTask.
	 * @param jfsClient
	 * @param scheduledTask
	 */
	public void createScheduledTask ( JfsClient jfsClient, ScheduledTask scheduledTask ) throws JfsException, NumberFormatException, IOException, GeneralException {
		initialize(jfsClient);
		
		Schedule schedule = null;
		// When an id is given, any existing task with it is deleted first and its schedule is
		// kept. That kept schedule replaces the one in the new task further down.
		if (scheduledTask.id != null){
			String id = URIConverter.getIdFromUri(scheduledTask.id);
			try {
				ScheduledTask oldScheduledTask = this.getScheduledTask(jfsClient, id);
				if (oldScheduledTask != null) {
					schedule = oldScheduledTask.schedule;
					deleteScheduledTask(jfsClient, id);
				}
			} catch (ResourceNotFoundException e) {
				//Do nothing.  If the resource is not found, it is fine to create a new one.
			}
		}
		
		lock.writeLock().lock();
		try {
			// Without an id the URI becomes the front-side URL, "/", and the next counter value,
			// so a counter of 7 gives ".../7"; the caller's object gets this id too.
			if( scheduledTask.id == null )
				scheduledTask.id = new StringBuilder(String.valueOf(jfsClient.getScheduleFrontSideURL())).append("/").append(generateId(jfsClient)).toString();
			
			String id = URIConverter.getIdFromUri(scheduledTask.id);
			
			ScheduledTask cloneTask = scheduledTask.clone();
			
			if (schedule != null)
				cloneTask.schedule = schedule;
			
			save(jfsClient, cloneTask);

			cache.put(id, cloneTask);
			
			// The new task is indexed by a next time computed from the current time.
			updateNextTime(jfsClient, id, System.currentTimeMillis());
			
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Saves a new ScheduledTask.  This overwrites any existing ScheduledTask with the same id.
	 * @param jfsClient
	 * @param scheduledTask
	 */
	private void save( JfsClient jfsClient, ScheduledTask scheduledTask ) throws JfsException, NumberFormatException, IOException, GeneralException {
		IStorageService storageService = jfsClient.getService(IStorageService.class);    			
		IJPIMappingService mappingService = jfsClient.getService(IJPIMappingService.class);
		
		// Assigns a generated id when none is set, in the same form createScheduledTask builds.
		if( scheduledTask.id == null )
			scheduledTask.id = new StringBuilder(String.valueOf(jfsClient.getScheduleFrontSideURL())).append("/").append(generateId(jfsClient)).toString();
		
		// The id is switched to JPI form while the task is serialized and stored, then restored in
		// the finally block, so the cached object keeps its URL form even when the save throws.
		String savedId = scheduledTask.id;
		try {

			scheduledTask.id = mappingService.urlToJpi(scheduledTask.id);
			
			// The resource is named by the id part of the JPI URI, which is the name initialize
			// and deleteScheduledTask fetch.
			IResource resource = storageService.newResource("com.ibm.rational.datacollection.schedule",URIConverter.getIdFromUri(scheduledTask.id));
			

			Model rdfModel = RdfSerializer.serialize(scheduledTask);	
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// The model is written as RDF/XML into memory so the content length is known before
			// upload; the content type set below matches this format.
			rdfModel.write(baos, "RDF/XML");

			byte[] content = baos.toByteArray();
			
			resource.setContent(new ByteArrayInputStream(content));
			resource.setContentLength(content.length);
			resource.setContentType("application/rdf+xml");
			resource.setCharacterEncoding("UTF-8");
			resource.setContextUri("_PUBLIC_CONTEXT");
			resource.setRevisionId("\""+"\""+"\""+"\""+"lastest"+"\""+"\""+"\""+"\"");
			storageService.save(resource);
			
			// Moving the sync point after the save means later queries pass a time no earlier than
			// this write as their index time.
			setQuerySyncPoint(jfsClient);
			
		} catch (TeamRepositoryException e1) {
			throw new ServiceException(e1);
		} finally { 
			scheduledTask.id = savedId;
		}
	}
	
	/**
	 * Deletes the ScheduledTask with the specified id if it exists.
	 * @param jfsClient
	 * @param id
	 */
	public void deleteScheduledTask( JfsClient jfsClient, String id ) throws JfsException, GeneralException {		
		
		// The check runs before initialize, so the internal resources are refused even before
		// anything is loaded.
		if ( SYNC_POINT.equals(id) || COUNTER.equals(id) ) // Don't allow these (internal) resources 
			throw new ServiceException("ScheduledTask_ERROR_CannotDeleteInternalResource");
		initialize(jfsClient);
			
		lock.writeLock().lock();
		
		try {
			// Only cached tasks are deleted from storage; an id missing from the cache returns
			// quietly and leaves any stored resource alone.
			ScheduledTask scheduledTask = cache.remove(id);

			if (scheduledTask != null)
			{
				index.remove(scheduledTask);
				IStorageService storageService = jfsClient.getService(IStorageService.class);
				IResource resource = storageService.fetch("com.ibm.rational.datacollection.schedule",id);
				storageService.delete(resource);
				setQuerySyncPoint(jfsClient);
			}
			
		} finally {
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Retrieves a snapshot list of the ScheduledTasks that have a time less than the given time.
	 * @param time
	 * @return copies of the due ScheduledTasks
	 */
	List<ScheduledTask> getScheduledTasks( JfsClient jfsClient, long time ) throws GeneralException {
		initialize(jfsClient);
		lock.readLock().lock();
		try {
			List<ScheduledTask> tasks = new ArrayList<ScheduledTask>();
			
			int idx = 0;
			// Walks from the start of the index and stops at the first entry whose nextTime is not
			// above 0 or not below time. For example, with next times 100, 200 and 300 and a time
			// of 250, copies of the first two are returned; a task due exactly at time is not.
			while ( idx < index.size() && index.get(idx).nextTime > 0  && index.get(idx).nextTime < time )
				tasks.add(index.get(idx++).clone());
			
			return tasks;
		} finally {
			lock.readLock().unlock();
		}
	}
	
	/**
	 * Writes an empty text resource named SYNC_POINT, then records the local clock, not the stored
	 * modified time, as the static timestamp.
	 */
	private void setQuerySyncPoint( JfsClient jfsClient) throws JfsException {
		IStorageService storageService = jfsClient.getService(IStorageService.class);
		IResource resource = storageService.newResource( "com.ibm.rational.datacollection.schedule", SYNC_POINT);
		
		resource.setContent( new ByteArrayInputStream(new byte[0]));
		resource.setContentLength( 0 );
		resource.setContentType("text/plain;charset=UTF-8");
		resource.setCharacterEncoding("UTF-8");
		resource.setContextUri("_PUBLIC_CONTEXT");
        resource.setRevisionId("\""+"\""+"\""+"\""+"lastest"+"\""+"\""+"\""+"\"");
		storageService.save(resource);
		
		querySyncTimestamp = new java.sql.Timestamp(System.currentTimeMillis());
	}

	/**
	 * Reads storage only while the timestamp is null; after that it returns the stored value,
	 * including INVALID_STAMP after a failed read, until setQuerySyncPoint replaces it.
	 */
	private java.sql.Timestamp getQuerySyncPoint( JfsClient jfsClient) {
		if ( querySyncTimestamp == null ) {
			IStorageService storageService = jfsClient.getService(IStorageService.class);
			
			try {
				IResource resource = storageService.fetch("com.ibm.rational.datacollection.schedule", SYNC_POINT);
				querySyncTimestamp = (Timestamp)resource.getModified();
			} catch (JfsException e) {
				querySyncTimestamp = INVALID_STAMP;
			}
		}
		return querySyncTimestamp;
	}
	

	/**
	 * Reads the counter, adds one and saves it back. If the counter does not exist yet, counting
	 * starts at zero, so the first id is 1. The read and the save are separate steps with no check between
	 * them.
	 */
	private long generateId(JfsClient jfsClient) throws JfsException, NumberFormatException, IOException {
		
		IStorageService storageService = jfsClient.getService(IStorageService.class);
		
		IResource resource;
		long counter;
		try {
			resource = storageService.fetch("com.ibm.rational.datacollection.schedule",COUNTER);
	        // A stored "41" leads to 42 being saved and returned; content that is not a number
	        // makes parseLong throw NumberFormatException out of this method.
	        counter = Long.parseLong(IOUtils.toString(resource.getContent()));
	    } catch (ResourceNotFoundException e) {
	    	// Content type, encoding and context are set only on a newly created counter; a
	    	// fetched counter keeps its own.
	    	resource = storageService.newResource("com.ibm.rational.datacollection.schedule",COUNTER);
			resource.setContentType("text/plain;charset=UTF-8");
			resource.setCharacterEncoding("UTF-8");
			resource.setContextUri("_PUBLIC_CONTEXT");
	    	counter = 0;
	    }

	    counter++;
	    byte[] content = String.valueOf(counter).getBytes("UTF-8");
	    resource.setContentLength( content.length );
	    resource.setContent( new ByteArrayInputStream(content) );
	    resource.setRevisionId("\""+"\""+"\""+"\""+"lastest"+"\""+"\""+"\""+"\"");
	    
    	storageService.save(resource);
    		    	       
    	return counter;

	}
	
	/**
	 * Lists the id and name of stored tasks of the given type straight from the store, without
	 * initialize or the cache. Any failure that is not a GeneralException is wrapped in
	 * TeamRepositoryException.
	 */
	public JSONArray getAllScheduledTasks(JfsClient jfsClient, String type) throws TeamRepositoryException, GeneralException  {

		try 
		{
 
			ISparqlQueryService sparqlService = jfsClient.getService(ISparqlQueryService.class);
			IJPIMappingService mappingService = jfsClient.getURIConverter().getMappingService();
			
			Map<String,Object> parameters = new HashMap<String,Object>();

			try {
				parameters.put("storageAreaUri", mappingService.urlToJpi(jfsClient.getScheduleFrontSideURL()));
			} catch (TeamRepositoryException e1) {
				throw new ServiceException(e1);
			}
			parameters.put("type", type);
			
			String queryStr = TemplateRegistry.getInstance().getQuery("DCS_SERVICE_QUERIES","GET_ALL_SCHEDULED_TASKS_OF_TYPE", parameters);

			ISparqlQuery query = sparqlService.newQuery(queryStr);
			query.setIndexTime(getQuerySyncPoint(jfsClient));
			query.setRetryFrequency(500, 3000);
			
			AllScheduledTasksCollector collector = new AllScheduledTasksCollector(mappingService);
			sparqlService.execute(query, collector);
			
			return collector.json;
			
		} catch ( Exception e ) {
			if (e instanceof GeneralException)
			{
				throw (GeneralException)e;
			}
			else 
				throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Gathers the "resource" binding of each query row as a URL converted from JPI; a row whose
	 * conversion fails makes acceptResult return false.
	 */
	private class UriCollector extends DefaultSparqlCollector {
		
		List<String> uris = new ArrayList<String>();
		
		IJPIMappingService service;
		public UriCollector(IJPIMappingService mappingService) {
			service = mappingService;
		}
		
		@Override
		public boolean acceptResult(ISparqlSelectResult result) {

			ISparqlBinding binding = result.getBinding("resource");
			
			try {
				uris.add(service.jpiToUrl(binding.getURI()));
				return true;
			} catch (TeamRepositoryException e) {
				return false;
			}
		}
	}

	private class AllScheduledTasksCollector extends DefaultSparqlCollector {
		
		JSONArray json = new JSONArray();
		
		IJPIMappingService service;
		public AllScheduledTasksCollector(IJPIMappingService mappingService) {
			service = mappingService;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public boolean acceptResult(ISparqlSelectResult result) {
			JSONObject obj = new JSONObject();
			
			ISparqlBinding binding = result.getBinding("resource");
			try {
				// The id is taken from the URL form of the bound resource; a failed conversion
				// returns false before anything is added for that row.
				obj.put("id", URIConverter.getIdFromUri(service.jpiToUrl(binding.getURI())));
			} catch (TeamRepositoryException e) {
				return false;
			}
			
			binding = result.getBinding("name");
			// The name is read as the literal's lexical form, and the object is added only once
			// both fields are set.
			obj.put("name", binding.getLiteralLexicalForm());

			json.add(obj);
			
			return true;
		}		
	}
}
