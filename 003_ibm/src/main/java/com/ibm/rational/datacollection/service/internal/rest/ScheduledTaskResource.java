package com.ibm.rational.datacollection.service.internal.rest;

import com.ibm.rational.datacollection.common.error.internal.HttpServletErrHandler;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.internal.IDataCollectionService;
import com.ibm.rational.datacollection.common.serialization.json.JsonSerializer;
import com.ibm.rational.datacollection.common.serialization.rdf.RdfSerializer;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.schedule.DayTimesRecurringSchedule;
import com.ibm.rational.datacollection.service.internal.schedule.Schedule;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledTask;
import com.ibm.rational.datacollection.service.internal.schedule.ScheduledTaskService;
import com.ibm.rational.datacollection.service.internal.util.DataCollectionClient;
import com.ibm.rational.datacollection.service.internal.util.URIConverter;
import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.log4j.Logger;

/**
 * End point for serving scheduled task requests (i.e. create, update, get, delete, run).
 *
 * @see ScheduledTaskService
 */
@SuppressWarnings("restriction")
public class ScheduledTaskResource extends AbstractResource {

	private static Logger logger = Logger.getLogger(ScheduledTaskResource.class.getName());
	private static final String NAME = "name";
	private static final String TYPE = "type";

    @Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IDataCollectionService context)
	throws GeneralException, TeamRepositoryException {
		final DataCollectionClient dccClient = new DataCollectionClient(request, response, context);
		final String[] segments = relativeUri.split("/");
		// The id is the third '/'-separated segment. For "/tasks/abc", split gives ["", "tasks",
		// "abc"], so the id is "abc". Shorter paths mean no id.
		final String resourceId = segments.length > 2 ? segments[2] : null;
		String name = request.getParameter(NAME);
		String type = request.getParameter(TYPE);
    	//One of these url paths should be filled in to get a scheduled task
    	if (null != resourceId) {
    		getScheduledTaskFromId(request, response, dccClient, resourceId);
    	} else if (null != name) {
    		getScheduledTaskFromName(request, response, dccClient, name);
    	} else if (null != type) {
			try {
				writeEntityResponse(response, 
						JSONEntity.createJSONEntity(ScheduledTaskService.INSTANCE.getAllScheduledTasks(dccClient, URLDecoder.decode(type, "UTF-8"))));
			} catch (IOException e) {
				throw new ServiceException(e);
			}
    	} else {
    		//No parameters were passed
    		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
    	}
    }

	/**
	 * Retrieves a scheduled task by name
	 * @param request
	 * @param response
	 * @param dccClient
	 * @param name
	 * @throws TeamRepositoryException
	 * @throws GeneralException
	 */
	private void getScheduledTaskFromName(HttpServletRequest request, HttpServletResponse response, DataCollectionClient dccClient, String name) throws TeamRepositoryException, GeneralException{
    	List<String> uris;
	    //We're searching by name
    	if (null != (uris = ScheduledTaskService.INSTANCE.getScheduledTaskUriFromName(dccClient, name))) {
    		// An empty list means the search worked but nothing matched. A null list (the else
    		// branch) means the search itself failed.
    		if (uris.isEmpty()) {
    			//Couldn't find a task with that name
    			ServiceException se = new ServiceException("ScheduledTask_ERROR_TaskForNameNotFound");
    			HttpServletErrHandler.handleException(request, response, se, logger, true);
    			return;
    		} else if (uris.size() > 1) {
    			//Expected to find one task with this name, but found several instead
    			ServiceException se = new ServiceException("ScheduledTask_ERROR_NotUniqueName");
    			HttpServletErrHandler.handleException(request, response, se, logger, true);
    		} else {
    			//We found it
    			String resourceId = URIConverter.getIdFromUri(uris.get(0));
    			getScheduledTaskFromId(request, response, dccClient, resourceId);
    		}
    	} else {
    		ServiceException se = new ServiceException("ScheduledTask_ERROR_TaskSearchFailed");
			HttpServletErrHandler.handleException(request, response, se, logger, true);
			return;
    	}
	}

	/**
	 * Retrieves a scheduled task by ID and writes details to response
	 * @param request
	 * @param response
	 * @param dccClient
	 * @param resourceId
	 * @throws TeamRepositoryException
	 * @throws GeneralException
	 */
	private void getScheduledTaskFromId(HttpServletRequest request, HttpServletResponse response, DataCollectionClient dccClient, String resourceId) throws TeamRepositoryException, GeneralException {
		try {
			// Stored schedule times are converted to GMT before they reach the client. Incoming
			// bodies go through toLocal, so the API speaks GMT minutes.
			ScheduledTask scheduledTask = toGMT(ScheduledTaskService.INSTANCE.getScheduledTask(dccClient, resourceId));

			HttpEntity entity = null;
			String acceptContentType = request.getHeader("Accept");
			try {
				if (RDFEntity.isValidContentType(acceptContentType)) {
					entity = RDFEntity.createRDFEntity(RdfSerializer.serialize(scheduledTask), null, acceptContentType);
				} else {
					entity = JSONEntity.createJSONEntity(JsonSerializer.serialize(scheduledTask));
				}
			} catch (IllegalArgumentException ex) {
				// Any IllegalArgumentException on the RDF path, such as one caused by an unusable
				// Accept value, falls back to JSON rather than failing the request.
				entity = JSONEntity.createJSONEntity(JsonSerializer.serialize(scheduledTask));
			}

			//write out the response
			response.setStatus(HttpServletResponse.SC_OK);
			writeEntityResponse(response, entity);
		} catch (JfsException e) {
			// A JfsException while loading the task is reported as 404.
			ServiceException se = new ServiceException(e);
			se.setHttpStatus(HttpServletResponse.SC_NOT_FOUND);
			throw se;
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	/** {@inheritDoc} */
    @Override
	public void post(String relativeUri, HttpServletRequest request, HttpServletResponse response, IDataCollectionService context)
	throws TeamRepositoryException, GeneralException {
		final DataCollectionClient dccClient = new DataCollectionClient(request, response, context);
		final String[] segments = relativeUri.split("/");
		final String resourceId = segments.length > 2 ? segments[2] : null;
    	try {
    		if (null == resourceId) {
    			final JSONObject json = JSONObject.parse(new InputStreamReader(request.getInputStream(), "UTF-8"));
    			// The client sends times in GMT. They are shifted to server-local minutes before
    			// validation and storage.
    			ScheduledTask scheduledTask = toLocal((ScheduledTask) JsonSerializer.load(json, ScheduledTask.class));
    			//Before we create this task, lets make sure the parameters check out
    			if (validateScheduledTask(request, response, dccClient, scheduledTask)) {
    				ScheduledTaskService.INSTANCE.createScheduledTask(dccClient, scheduledTask); 
    				// The header is read after the create call, so it carries whatever id the task
    				// holds at that point.
    				response.setHeader("Location", scheduledTask.id);
    				response.setStatus(HttpServletResponse.SC_CREATED);
    			}
    		} else {
    			//If we have a resourceId then the user is attempting to run a task immediately
    			ScheduledTask scheduledTask = ScheduledTaskService.INSTANCE.getScheduledTask(dccClient, resourceId);
    			scheduledTask.run();
    		}
    	} catch (IOException e) {
			// IOException here comes from reading or parsing the body, so it maps to 400.
			// JfsException maps to 403.
			ServiceException se = new ServiceException(e);
			se.setHttpStatus(HttpServletResponse.SC_BAD_REQUEST);
			throw se;
		} catch (JfsException e) {
			ServiceException se = new ServiceException(e);
			se.setHttpStatus(HttpServletResponse.SC_FORBIDDEN);
			throw se;
		}
    }

	/** {@inheritDoc} */
    @Override
    public void delete(String relativeUri, HttpServletRequest request, HttpServletResponse response, IDataCollectionService context)
    throws TeamRepositoryException, GeneralException {
    	final DataCollectionClient dccClient = new DataCollectionClient(request, response, context);
    	final String[] segments = relativeUri.split("/");
    	final String resourceId = segments.length > 2 ? segments[2] : null;
    	try {
	    	//We're looking for a scheduled task based on a URL path param
	    	if (null != resourceId) {
	    		ScheduledTaskService.INSTANCE.deleteScheduledTask(dccClient, resourceId);
	    		response.setStatus(HttpServletResponse.SC_OK);
	    	}
    	} catch (JfsException e) {
			// A JfsException on delete is reported as 410.
			ServiceException se = new ServiceException(e);
			se.setHttpStatus(HttpServletResponse.SC_GONE);
			throw se;
    	}
    }

	/** {@inheritDoc} */
    @Override
    public void put(String relativeUri, HttpServletRequest request, HttpServletResponse response, IDataCollectionService context)
    throws TeamRepositoryException, GeneralException {
    	final DataCollectionClient dccClient = new DataCollectionClient(request, response, context);
    	final String[] segments = relativeUri.split("/");
    	final String resourceId = segments.length > 2 ? segments[2] : null;
    	try {
	    	//We're finding a scheduled task based on a URL path param
	    	if (null != resourceId) {
	    		final JSONObject json = JSONObject.parse(new InputStreamReader(request.getInputStream(), "UTF-8"));
	    		ScheduledTask scheduledTask = toLocal((ScheduledTask) JsonSerializer.load(json, ScheduledTask.class));
	    		// The id must be set before validation. validateScheduledTask treats a single
	    		// same-name match as acceptable only when it equals this id.
	    		scheduledTask.id = dccClient.getScheduleFrontSideURL() + "/" + resourceId;
    			if (validateScheduledTask(request, response, dccClient, scheduledTask)) {
    				ScheduledTaskService.INSTANCE.modifyScheduledTask(dccClient, scheduledTask);
        			response.setStatus(HttpServletResponse.SC_OK);
    			}
	    	}
    	} catch (IOException e) {
			ServiceException se = new ServiceException(e);
			se.setHttpStatus(HttpServletResponse.SC_BAD_REQUEST);
			throw se;
		} catch (JfsException e) {
			ServiceException se = new ServiceException(e);
			se.setHttpStatus(HttpServletResponse.SC_GONE);
			throw se;
    	}
    }

	/**
	 * Validates the name for a scheduled task, returns true if the name is valid
	 * @param request
	 * @param response
	 * @param dccClient
	 * @param scheduledTask
	 * @return true if the name is non-empty and not used by another task
	 * @throws TeamRepositoryException 
	 * @throws GeneralException
	 */
	private boolean validateScheduledTask(HttpServletRequest request, HttpServletResponse response, DataCollectionClient dccClient, ScheduledTask scheduledTask)
	throws TeamRepositoryException, GeneralException {
		//Check that the name isn't empty, a unique name is required
		if (null == scheduledTask.name || scheduledTask.name.isEmpty()) {
			ServiceException se = new ServiceException("ScheduledTask_ERROR_EmptyName");
			HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_BAD_REQUEST, logger, true);
			return false;
		} else {
			//Get a list of URIs with the same name
			List<String> uris = ScheduledTaskService.INSTANCE.getScheduledTaskUriFromName(dccClient, scheduledTask.name);
			// Null means the name search failed. It is not the same as "no match".
			if (null == uris) {
				//Something went wrong getting a list of tasks
				ServiceException se = new ServiceException("ScheduledTask_ERROR_FailedToCheckNameUniqueness");
    			HttpServletErrHandler.handleException(request, response, se, logger, true);
    			return false;
			} else if (uris.size() > 1) {
				//There are multiple tasks with the same name, we need names to be unique
				ServiceException se = new ServiceException("ScheduledTask_ERROR_TaskWithSameNameExists");
    			HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_CONFLICT, logger, true);
    			return false;
			} else if (uris.size() == 1 && (scheduledTask.id == null || !scheduledTask.id.equals(uris.get(0))) ) {
				//We have one, but this is not the one we're trying to update
				ServiceException se = new ServiceException("ScheduledTask_ERROR_TaskWithSameNameExists");
    			HttpServletErrHandler.handleException(request, response, se, HttpServletResponse.SC_CONFLICT, logger, true);
    			return false;
			} else {
				return true;
			}
		}
	}
	
	private ScheduledTask toLocal(ScheduledTask scheduledTask){ 
		// This is the default zone's offset in minutes, including daylight saving, at the moment
		// of the call. For example, UTC+2 gives 120.
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60*1000);
		// Times are rewritten on the clone and never on the task passed in.
		ScheduledTask copy = scheduledTask.clone();
		Schedule schedule = copy.schedule;
		if (schedule instanceof DayTimesRecurringSchedule){
			DayTimesRecurringSchedule dtSchedule = (DayTimesRecurringSchedule)schedule;
			List<Integer> times = dtSchedule.times;
			if (times != null){
				List<Integer> newTimes = new ArrayList<Integer>(times.size());
				for (int t : times){
					// Times are minutes of the day in 0..1439. One wrap is enough for an input in
					// that range with an offset under a day. For example, 1380 + 120 = 1500, which
					// wraps to 60.
					int newT = t + offset;
					if (newT < 0){
						newT += 24 * 60;
					}
					else if (newT >= 24 * 60){
						newT -= 24 * 60;
					}
					newTimes.add(newT);
				}
				dtSchedule.times = newTimes;
				return copy;
			}
		}
		return copy;
	}

	private ScheduledTask toGMT(ScheduledTask scheduledTask){ 
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60*1000);
		ScheduledTask copy = scheduledTask.clone();
		Schedule schedule = copy.schedule;
		if (schedule instanceof DayTimesRecurringSchedule){
			DayTimesRecurringSchedule dtSchedule = (DayTimesRecurringSchedule)schedule;
			List<Integer> times = dtSchedule.times;
			if (times != null){
				List<Integer> newTimes = new ArrayList<Integer>(times.size());
				for (int t : times){
					// This is the inverse of toLocal. For example, 60 - 120 = -60, which wraps to
					// 1380, so a value round-trips as long as the offset is unchanged.
					int newT = t - offset;
					if (newT < 0){
						newT += 24 * 60;
					}
					else if (newT >= 24 * 60){
						newT -= 24 * 60;
					}
					newTimes.add(newT);
				}
				dtSchedule.times = newTimes;
				return copy;
			}
		}
		return copy;
	}
}
