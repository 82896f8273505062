package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorGroup;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.query.BaseContributorGroupQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.service.IContributorGroupRestService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.internal.usergroups.ItemHandleAwareHashSet;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This service allows JSON objects to be posted to Jazz to create or update Jazz users groups.
 * The following methods are supported:
 *  * GET - Returns a list of all user groups
 *  * POST - Creates a new user group
 *  * PUT - Updates an existing user group
 *  * DELETE - Deletes an existing user group or removes a user from an exisitng user group
 */

public class ContributorGroupRestService extends TeamRawService implements IContributorGroupRestService{
	
	/**
	 * This prefix keys the context URL mapping on create and on delete, and also forms
	 * resourceURL. Keep all three in step.
	 */
	private final String RELATIVE_RESOURCE_PATH = "user-groups/";
	
	@Override
	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
		}
		if (request == null) {
			throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
		}
		if (response == null) {
			throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
		}
		
		if(uri.equals("")){
			//GET all user groups
			doGetGroups(request,response);
		} else {
			// String.split drops trailing empty strings, so "abc/" yields ["abc"] and is served
			// like "abc". A leading slash gives an empty first segment, and "/abc" splits into
			// ["", "abc"].
			String[] segments = uri.split("/");
			if(segments.length != 1){
				//Error! Method not allowed on users.
				//We should get here if they tried to do GET /xxxx/yyyy
				response.setStatus(405);
			}else{
				if(segments[0].equals("")){
					//Error! Why did they put a '/' at the end? See the case above when they don't supply anything
					response.setStatus(400);
				}else{
					doGetGroup(segments[0], request, response);
				}
			}
		}
	}

	private void doGetGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
		IQueryService queryService = getService(IQueryService.class);
		BaseContributorGroupQueryModel.ContributorGroupQueryModel queryModel = BaseContributorGroupQueryModel.ContributorGroupQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		try{
			//No additional filters - bring back ALL groups
			//Max records to return per page
			IItemQueryPage page = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 512);
			List<IContributorGroup> contributorGroups = new ArrayList<IContributorGroup>();
			while(true){
				Iterator<IItemHandle> iter = page.getItemHandles().iterator();
				while(iter.hasNext()){
					IItemHandle handle = iter.next();
					// Every group is fetched and held before anything is written. A failure
					// partway through gives the 500 message, never a partial array.
					IContributorGroup contributorGroup = (IContributorGroup) getService(IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);
					contributorGroups.add(contributorGroup);
				}
				if(page.hasNext()){
					page = (IItemQueryPage)queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
				} else {
					JSONArray allGroupsJSON = new JSONArray();
					for(int index = 0; index < contributorGroups.size(); index ++){
						JSONObject singleGroupJSON = groupToJson(contributorGroups.get(index));
						allGroupsJSON.add(singleGroupJSON);
					}
					allGroupsJSON.serialize(response.getWriter());
					response.flushBuffer();
					break;
				}
			}
		} catch(TeamRepositoryException e) {
			setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorFetchingGroupData"), 500);
		}
	}
	
	private void doGetGroup(String groupID, HttpServletRequest request, HttpServletResponse response){
		
		try{
			IContributorGroup theGroup = fetchGroup(groupID);
	
			if (theGroup == null) {
				response.setStatus(404);
				return;
			}
			
			JSONObject groupAsJson = groupToJson(theGroup);
	
			//If we got here, we found a group - send it back
			response.setStatus(200);
			// The content type is set before getWriter(); the servlet API ignores a charset set
			// after the writer has been obtained.
			ServerHttpUtil.setContentType(HttpUtil.MediaType.JSON, HttpUtil.CharsetEncoding.UTF8, response);
			groupAsJson.serialize(response.getWriter());
		} catch(TeamRepositoryException e) {
			setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorFetchingGroupData"), 500);
		} catch(IOException e){
			setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorWritingResponseBody"), 500);
		}
	}

	@Override
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
		}
		if (request == null) {
			throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
		}
		if (response == null) {
			throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
		}

		//Verify that the user is authenticated as a Jazz admin
		try{
			IPermissionService permService = getService(IPermissionService.class);
			// Only callers holding the JazzAdmins permission get past here. A denial answers 403
			// and skips all routing.
			permService.assertPermission("JazzAdmins");
			this.getLog().debug("POST auth user:" + this.getAuthenticatedContributor());
		}catch(PermissionDeniedException e){
			setResponse(response, Messages.getClientString("ContributorGroupRestService.PermissionDenied"), 403);
			this.getLog().error(e);
			return;
		}
		
		if(uri.equals("")){
			//User is trying to add a new group
			//Group data should be in body of HTTP request
			doCreateGroup(request, response);
		} else {
			String[] segments = uri.split("/");
			if(segments[0].equals("")){
				//Ended in a slash - currently don't support this - they should just not include the slash at the end.
				response.setStatus(400);
			} else {
				if(segments.length == 1){
					//Users is trying to add members to an existing group
					//In the body of the filter will be a list of ids of users
					doAddMembers(segments[0], request, response);
				} else {
					//Not supported
					response.setStatus(405);
				}
			}
		}
		
	}

	/**
	 * The body must be a JSON object whose "users" array holds contributor UUIDs or URIs. Members
	 * are added to the working copy one at a time and saved together at the end.
	 */
	private void doAddMembers(String groupID, HttpServletRequest request, HttpServletResponse response) {
		try{
			JSONObject jObj = JSONObject.parse(request.getReader());
			String[] users = userArrayFromJsonGroup(jObj);
			
			IContributorGroup theGroup = fetchGroup(groupID);
			
			if (theGroup == null) {
				setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorAddingMember1"), 404);
				return;
			}
			
			IContributorGroup theGroupWorkingCopy = (IContributorGroup) theGroup.getWorkingCopy();
			for(int index = 0; index < users.length; index ++){
				actuallyAddMember(groupID, users[index], response, theGroupWorkingCopy);
				// actuallyAddMember reports failure only by committing an error response, so
				// isCommitted() is the signal. Returning here skips saveGroup, so nothing from
				// this request is persisted.
				if(response.isCommitted()){
					//An error response has already been sent
					return;
				}
			}
			saveGroup(theGroupWorkingCopy, response);
		} catch(TeamRepositoryException e) {
			setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorAddingMember2"), 500);
		} catch (IOException e) {
			setResponse(response, Messages.getClientString("ContributorGroupRestService.AddMemberErrorParsingUsers"), 400);
		}
	}


	@SuppressWarnings("unchecked")
	private void actuallyAddMember(String groupID, String contributorID,
			HttpServletResponse response, IContributorGroup theGroupWorkingCopy) throws TeamRepositoryException {
		
		// This is the working copy's own list, so adding to it changes the group that is saved
		// later.
		List<IContributorHandle> members = (List<IContributorHandle>)theGroupWorkingCopy.getContributors();
		
		//We have a group.
		//Lets try and find a contributor that matches the userid
		
		IContributorHandle contributorHandle = null;
		
		// An id containing "/" is treated as a contributor URI; anything else must be a UUID
		// string.
		if(contributorID.contains("/")){
			//Its a URI - look the contributor up by it
			IContributorService conService = getService(IContributorService.class);
			contributorHandle = conService.getContributorForURI(contributorID);
			
			if(contributorHandle == null){
				setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorAddingMember3"), 400);
				return;
			}
		} else {
			//We have a GUID
			UUID contributorUUID = UUID.valueOf(contributorID);
			BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
			IItemQuery contributorQuery = IItemQuery.FACTORY.newInstance(contributorQueryModel);
			contributorQuery.filter(contributorQueryModel.itemId()._eq(contributorUUID));
			IQueryService queryService = getService(IQueryService.class);
			IItemQueryPage contributorReturn = queryService.queryItems(contributorQuery, IQueryService.EMPTY_PARAMETERS, 1);
			
			// The page is limited to one row, so zero means no contributor has that id.
			if(contributorReturn.getSize() == 0){
				setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorAddingMember3"), 400);
				return;
			}
			contributorHandle = (IContributorHandle)contributorReturn.handlesAsArray()[0];
		}
		
		// The fully fetched contributor is what gets added to the members list.
		IContributor theContributor = (IContributor) getService(IRepositoryItemService.class).fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
		
		//Now we know that this is a user that exists.
		//Make sure that the user isnt already in the group
		boolean memberFound = false;
		IContributorHandle tempHandle;
		for(int jindex = 0; jindex < members.size(); jindex ++){
			tempHandle = members.get(jindex);
			if(tempHandle.sameItemId(contributorHandle)){
				memberFound = true;
				break;
			}
		}
		if(!memberFound)
			members.add(theContributor);
		else{
			setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorAddingMember4"), 400);
			return;
		}
		}

	private void doCreateGroup(
			HttpServletRequest request,
			HttpServletResponse response) {
		
		//Retrieve name and summary and check they are both non null, if one of
		//them is null, don't even bother trying any more
		ParmsUserGroup bodyElements = extractGroupFromBody(request, response);
		if (bodyElements == null) {
			//The error response has already been set
			return;
		}
		// Name and summary are required when creating a group; description and users are optional.
		if ((bodyElements.name == null) || (bodyElements.summary == null)) {
			setResponse(response, Messages.getClientString("ContributorGroupRestService.NameOrSummaryNull"), 400);
			return;
		}
		
		try{
			//Search for an existing group with that name
			IQueryService queryService = getService(IQueryService.class);
			BaseContributorGroupQueryModel.ContributorGroupQueryModel queryModel = BaseContributorGroupQueryModel.ContributorGroupQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
			
			//Add a filter for name
			query.filter(queryModel.internalName()._eq(bodyElements.name));
			IItemQueryPage groupReturn = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 1);
			
			if(groupReturn != null && groupReturn.getResultSize() != 0){
				//Error! group with that name already exists
				setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorCreatingGroup1"), 400);
				return;
			}
			
			//Passed validation. We have a group name that isnt in use
			IContributorGroup newGroup = (IContributorGroup) IContributorGroup.ITEM_TYPE.createItem().getWorkingCopy();
			newGroup.setName(bodyElements.name);
			newGroup.setSummary(bodyElements.summary);
			
			IInternalContextManagerService contextService = getService(IInternalContextManagerService.class);
			
			if(bodyElements.description != null) newGroup.setDescription(bodyElements.description);
			contextService.addContextURLMapping(RELATIVE_RESOURCE_PATH+newGroup.getItemId().getUuidValue(), newGroup.getItemId());
			
			//If users are supplied, add them to the group
			if(bodyElements.users != null){
				for(int index = 0; index < bodyElements.users.length; index ++){
					actuallyAddMember(newGroup.getItemId().getUuidValue(), bodyElements.users[index], response, newGroup);
					if(response.isCommitted()){
						//An error response has already been sent
						return;
					}
				}
			}
			//Users are added before the group is saved
			newGroup = saveGroup(newGroup, response);
			
			// A null here means saveGroup has already sent 409.
			if(newGroup != null){
				response.setStatus(201);//Created
				//Return the group we just created
				ServerHttpUtil.setContentType(HttpUtil.MediaType.JSON, HttpUtil.CharsetEncoding.UTF8, response);
				JSONObject returnObj = groupToJson(newGroup);
				returnObj.serialize(response.getWriter());
			}
		} catch(TeamRepositoryException e){
			setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorCreatingGroup1"), 500);
		} catch (IOException e) {
			setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorWritingResponseBody"), 500);
		}
		}
	
	
	@Override
	public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
		}
		if (request == null) {
			throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
		}
		if (response == null) {
			throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
		}

		//Verify that the user is authenticated as a Jazz admin
		try{
			IPermissionService permService = getService(IPermissionService.class);
			permService.assertPermission("JazzAdmins");
			this.getLog().debug("PUT auth user:" + this.getAuthenticatedContributor());
		}catch(PermissionDeniedException e){
			setResponse(response, Messages.getClientString("ContributorGroupRestService.PermissionDenied"), 403);
			this.getLog().error(e);
			return;
		}
		
		if(uri.equals("")){
			//Not ok, trying to put to the root
			response.setStatus(405);
		} else {
			String[] segments = uri.split("/");
			
			// This branch is reached only when the uri consists of slashes alone; "/" splits into
			// an empty array.
			if(segments.length < 1){
				response.setStatus(400);
			} else if (segments.length == 1){
				//Users is trying to do a PUT to an existing group
				doUpdateGroup(segments[0], request, response);
			}else {
				//Not allowed
				response.setStatus(405);
			}
		}
		
	}

	
	private void doUpdateGroup(
			String groupID,
			HttpServletRequest request,
			HttpServletResponse response) {
		try{
			IContributorGroup theGroup = fetchGroup(groupID);
			if (theGroup == null) {
				setResponse(response, Messages.getClientString("ContributorGroupRestService.GroupNotFound"), 404);
				return;
			}
			ParmsUserGroup bodyElements = extractGroupFromBody(request, response);
			if (bodyElements == null) {
				//The error response has already been set
				return;
			}
			
			// The client must send back the stateId it read from a GET. If it is missing or
			// differs from the stored group, the request gets 409 before anything is changed.
			String stateId = theGroup.getStateId().getUuidValue();
			if ((bodyElements.stateId == null) || (!bodyElements.stateId.equals(stateId))) {
				setResponse(response, Messages.getClientString("_NoId.AdminRestService.StaleDataSavingUser"), 409);
				return;
			}
			
			IContributorGroup theGroupWorkingCopy = (IContributorGroup) theGroup.getWorkingCopy();
			
			// Only fields present in the body are changed. A JSON null reads as null here, so it
			// has the same effect as leaving the field out.
			if(bodyElements.name != null) theGroupWorkingCopy.setName(bodyElements.name);
			if(bodyElements.summary != null) theGroupWorkingCopy.setSummary(bodyElements.summary);
			if(bodyElements.description != null) theGroupWorkingCopy.setDescription(bodyElements.description);
			
			// A present "users" array replaces the whole membership. An empty array leaves the
			// group with no members; leaving "users" out keeps the current members.
			if(bodyElements.users != null){
				theGroupWorkingCopy.getContributors().clear(); //Remove all existing users
				//Add all the users which are provided
				for(int index = 0; index < bodyElements.users.length; index ++){
					actuallyAddMember(groupID, bodyElements.users[index], response, theGroupWorkingCopy);
					if(response.isCommitted()){
						//An error response has already been sent
						return;
					}
				}
			}
			saveGroup(theGroupWorkingCopy, response);
		} catch(TeamRepositoryException e){
			if(((Object) e) instanceof PropertyConstraintException){
				setResponse(response, Messages.getClientString("ContributorGroupRestService.InvalidGroupData"), 400);
			} else {
				setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorUpdatingGroup"), 500);
			}
		}
	}

	@Override
	public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
		}
		if (request == null) {
			throw new IllegalArgumentException("request must not be null"); //$NON-NLS-1$
		}
		if (response == null) {
			throw new IllegalArgumentException("response must not be null"); //$NON-NLS-1$
		}

		//Verify that the user is authenticated as a Jazz admin
		try{
			IPermissionService permService = getService(IPermissionService.class);
			permService.assertPermission("JazzAdmins");
			this.getLog().debug("DELETE auth user:" + this.getAuthenticatedContributor());
		}catch(PermissionDeniedException e){
			setResponse(response, Messages.getClientString("ContributorGroupRestService.PermissionDenied"), 403);
			this.getLog().error(e.getMessage());
			return;
		}
		
		if(uri.equals("")){
			//Not ok, trying to delete the root
			response.setStatus(405);
		} else {
			String[] segments = uri.split("/");
			
			if(segments[0].equals("")){
				//Ended in a slash - currently don't support this - they should just DELETE without the slash, not with it
				response.setStatus(400);
			} else {
				// With two or more segments, the first is the group and the second the contributor
				// UUID; any later segments are ignored.
				if(segments.length == 1){
					//Users is trying to delete an existing group
					doDeleteGroup(segments[0], request, response);
				}else {
					//users is trying to delete a user from a group
					doDeleteUserFromGroup(segments[0], segments[1], request, response);
				}
			}
		}
		
	}

	private void doDeleteUserFromGroup(
			String groupID,
			String contributorID,
			HttpServletRequest request,
			HttpServletResponse response) {
		//Fetch group from path and retrieve contributor list
		try{
			IContributorGroup theGroup = fetchGroup(groupID);
			
			if (theGroup == null) {
				setResponse(response, Messages.getClientString("ContributorGroupRestService.GroupNotFound"), 404);
				return;
			}
			IContributorGroup theGroupWorkingCopy = (IContributorGroup) theGroup.getWorkingCopy();
			List<IContributorHandle> members = (List<IContributorHandle>)theGroupWorkingCopy.getContributors();
			
			//We now have the users
			//Fetch the contributor they are trying to mess with so we have it's handle
			UUID contributorUUID = UUID.valueOf(contributorID);
			BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
			IItemQuery contributorQuery = IItemQuery.FACTORY.newInstance(contributorQueryModel);
			contributorQuery.filter(contributorQueryModel.itemId()._eq(contributorUUID));
			IQueryService queryService = getService(IQueryService.class);
			IItemQueryPage contributorReturn = queryService.queryItems(contributorQuery, IQueryService.EMPTY_PARAMETERS, 1);
			
			if(contributorReturn.getResultSize() < 1){
				setResponse(response, Messages.getClientString("ContributorGroupRestService.ContributorNotFound"), 404);
				return;
			}
	
			IContributorHandle contributorHandle = (IContributorHandle)contributorReturn.handlesAsArray()[0];
	
			//Ok - now lets spin through the group contributors and look for the selected contributor
			IContributorHandle tempHandle;
			// Only the first matching entry is removed, and the group is saved only when a match
			// is found.
			for(int index = 0; index < members.size(); index ++){
				tempHandle = members.get(index);
				
				if(tempHandle.sameItemId(contributorHandle)){
					members.remove(index);
					//Save the group (it's list of users will be missing the specified user
					saveGroup(theGroupWorkingCopy, response);
					break;
				}
			}
			return;
		} catch(TeamRepositoryException e) {
			setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorDeletingUserFromGroup"), 500);
		}
	}

	private void doDeleteGroup(String groupID, HttpServletRequest request,
			HttpServletResponse response) {
		try{
			IContributorGroup theGroup = fetchGroup(groupID);
			
			if (theGroup == null) {
				response.setStatus(404);
			} else {
				IRepositoryItemService itemService = getService(IRepositoryItemService.class);
				
				//Delete the group
				itemService.deleteItem(theGroup.getItemHandle());
				
				//Return the result to the client
				response.setStatus(200);
			}
			// The mapping is removed whether or not the group was found.
			IInternalContextManagerService contextService = getService(IInternalContextManagerService.class);
			contextService.removeContextURLMapping(RELATIVE_RESOURCE_PATH + groupID);
		}catch(TeamRepositoryException e) {
			setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorDeletingGroup"), 500);
		}
	}
	
	/**
	 * Finds the user group with the corresponding group ID
	 * @param groupId UUID of the user group to obtain as a string
	 * @return IContributorGroup object if the user group exists, null otherwise
	 * @throws TeamRepositoryException if there is a problem getting the user group object.
	 */
	private IContributorGroup fetchGroup(String groupId) throws TeamRepositoryException{
		IQueryService queryService = getService(IQueryService.class);
		BaseContributorGroupQueryModel.ContributorGroupQueryModel queryModel = BaseContributorGroupQueryModel.ContributorGroupQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		
		//Add a filter for ID
		UUID searchUUID = UUID.valueOf(groupId);
		query.filter(queryModel.itemId()._eq(searchUUID));
		
		IItemQueryPage groupReturn = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 1);
		
		//Nothing to do here
		if (groupReturn.getResultSize() == 0) {
			return null;
		}
		
		//Now that we have it, "fetch" it.
		IItemHandle handle = groupReturn.handlesAsArray()[0];
		return (IContributorGroup) getService(IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);
	}
	
	private ParmsUserGroup extractGroupFromBody(
			HttpServletRequest request,
			HttpServletResponse response) {
		try {
			//Try and pull the JSON group out of the body
			return groupFromJson(request.getReader());
		}catch (IOException e) {
			setResponse(response, Messages.getClientString("ContributorGroupRestService.ErrorExtractingBody"), 500);
			return null;
		}
	}
	
	/**
	 * Errors are reported only through the response. Status 500 goes through sendError. Any other
	 * status writes the message as the body and flushes, which commits the response. Callers rely
	 * on isCommitted() to learn that an error was already sent.
	 */
	private void setResponse(HttpServletResponse response, String body, int status)
	{
		try {
			if (status == 500) {
				response.sendError(500, body);
			} else {
				response.setStatus(status);
				response.getWriter().write(body);
				response.flushBuffer();
			}
		} catch (IOException e) {
			response.setStatus(500);
		}
	}

	/**
	 * Keys that are absent stay null. Present values must be JSON strings to pass the casts.
	 */
	private ParmsUserGroup groupFromJson(Reader reader) throws IOException{
		
		String nameField = "name";
		String itemIdField = "itemId";
		String summaryField = "summary";
		String descriptionField = "description";
		String usersField = "users";
		String stateIdField = "stateId";
		
		ParmsUserGroup elements = new ParmsUserGroup();
		
		elements.name = null;
		elements.summary = null;
		elements.description = null;
		
		JSONObject jObj = JSONObject.parse(reader);
		
		if(jObj.containsKey(nameField)) elements.name = (String)jObj.get(nameField);
		if(jObj.containsKey(itemIdField)) elements.itemId = (String)jObj.get(itemIdField);
		if(jObj.containsKey(summaryField)) elements.summary = (String)jObj.get(summaryField);
		if(jObj.containsKey(descriptionField)) elements.description = (String)jObj.get(descriptionField);
		if(jObj.containsKey(usersField)) elements.users = userArrayFromJsonGroup(jObj);
		if(jObj.containsKey(stateIdField)) elements.stateId = (String)jObj.get(stateIdField);
		
		return elements; 
	}

	
	/**
	 * "users" must be present. Each entry is turned into text with toString, so a number becomes
	 * its digits.
	 */
	private String[] userArrayFromJsonGroup(JSONObject jObj) {
		String usersField = "users";

		JSONArray users = (JSONArray)jObj.get(usersField);
		String[] tempUsers = new String[users.size()];
		for(int index = 0; index < users.size(); index ++){
			tempUsers[index] = users.get(index).toString();
		}
		return tempUsers;
	}
	
	@SuppressWarnings("unchecked")
	private JSONObject groupToJson(IContributorGroup group) throws TeamRepositoryException{
		// The JSON is built as text and then parsed back. Free-text values go through escapeJson;
		// UUIDs and the resource URL are inserted unescaped. Every field ends with a comma because
		// "users" always comes last and closes the object.
		String groupAsJson = "{";
		groupAsJson += "\"name\":\"" + escapeJson(group.getName()) + "\",";
		groupAsJson += "\"itemId\":\"" + group.getItemId().getUuidValue() + "\",";
		if(group.getStateId() != null)
			groupAsJson += "\"stateId\":\"" + group.getStateId().getUuidValue() + "\",";
		groupAsJson += "\"summary\":\"" + escapeJson(group.getSummary()) + "\",";
		groupAsJson += "\"description\":\"" + escapeJson(group.getDescription()) + "\",";
		groupAsJson += "\"resourceURL\":\"" + getResourceURL(group.getItemId().getUuidValue()) + "\",";
		
		groupAsJson += "\"users\":";
		
		//Its ugly, but it works - append all of the users to the JSON string
		String usersAsString = "[";
		List<IContributorHandle> members = group.getContributors();
		Iterator<IContributorHandle> iter = members.iterator();
		
		while(iter.hasNext()){
			IContributorHandle contributorHandle = iter.next();
			// This makes one full fetch per member.
			IContributor contributor = (IContributor) getService(IRepositoryItemService.class).fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
			usersAsString += "{";
			usersAsString += "\"name\":\"" + escapeJson(contributor.getName()) + "\",";
			usersAsString += "\"userId\":\"" + escapeJson(contributor.getUserId()) + "\",";
			usersAsString += "\"itemId\":\"" + contributor.getItemId().getUuidValue()+ "\",";
			usersAsString += "\"emailAddress\":\"" + escapeJson(contributor.getEmailAddress()) + "\"";
			usersAsString += "}";
			// A comma is written only between entries, so a group with no members yields
			// "users":[].
			if(iter.hasNext()){
				usersAsString +=  ",";
			}
		}

		//Tack on final closing square brace for array
		usersAsString += "]";
		
		//Add it to the main JSON object
		groupAsJson += usersAsString + "}";

		//Parse it back into a JSON object and kick it out
		StringReader reader = new StringReader(groupAsJson);
		JSONObject jObj = null;
		try {
			jObj = JSONObject.parse(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return jObj;
	}
	
	/**
	 * Escapes a value for use inside a JSON string literal; null becomes "null".
	 */
	private static String escapeJson(Object value) {
		// A null value becomes the four letters null inside the quotes, not a JSON null. A group
		// without a description therefore serializes as "description":"null".
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				escaped.append('\\').append(c);
			} else if (c < 0x20) {
				escaped.append(String.format("\\u%04x", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	public String getTeamRepositoryURL() {
		  String repositoryURL = getPublicRepositoryURL();
		  // Strips one trailing slash so getResourceURL does not produce "//". For example,
		  // "base/" becomes "base", which then gets "/user-groups/<uuid>".
		  if (repositoryURL.endsWith("/")) { //$NON-NLS-1$
		   // Remove the trailing slash if it is there
		   repositoryURL = repositoryURL.substring(0, repositoryURL.length() - 1);
		  }
		  return repositoryURL;
		}
	
	private String getResourceURL(String UUID){
		return getTeamRepositoryURL() + "/" + RELATIVE_RESOURCE_PATH + UUID;
	}
	
	/**
	 * Saves an IContributorGroup object, handles exceptions and reports an errors
	 * @param groupWorkingCopy IContributorGroup working copy to save
	 * @param response servlet response object to put errors into
	 * @return IContributorGroup saved contributor group (not a working copy) if no errors occur, null and the servlet response will have error codes
	 * and messages appropriately set
	 * @throws TeamRepositoryException if there is a problem saving the item
	 */
	private IContributorGroup saveGroup(IContributorGroup groupWorkingCopy, HttpServletResponse response) throws TeamRepositoryException {
		IContributorGroup returnedGroup;
		try {
			// A stale save becomes a 409 and returns null. Any other TeamRepositoryException
			// propagates to the caller.
			returnedGroup = saveGroupInTransaction(groupWorkingCopy);
		} catch (StaleDataException e) {
			setResponse(response, Messages.getClientString("_NoId.AdminRestService.StaleDataSavingUser"), 409);
			return null;
		}
		return returnedGroup;
	}
	
	private IContributorGroup saveGroupInTransaction(final IContributorGroup groupWorkingCopy) throws TeamRepositoryException, StaleDataException {
		return runInTransaction(false, new ITransactionRunnable<IContributorGroup>() {
			@Override
			public IContributorGroup run() throws TeamRepositoryException {
				return doSaveGroup(groupWorkingCopy);
			}
		});
	}
	
	private IContributorGroup doSaveGroup(IContributorGroup groupWorkingCopy) throws TeamRepositoryException {
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		IContributorGroup savedGroup = itemService.saveItem(groupWorkingCopy);
		// The group's item id is also its context id. Context membership is synced with group
		// membership after every save.
		updateUserContexts(savedGroup);
		return savedGroup;
	}
	
	/**
	 * Update contexts as necessary, remove users from the context that are not members of the group,
	 * add users to the contxt that are members of the group
	 * @param group group to update the context for
	 * @throws TeamRepositoryException if there is a team repository exception
	 */
	private void updateUserContexts(IContributorGroup group) throws TeamRepositoryException
	{
		IContextManagerService contextService = getService(IContextManagerService.class);
		IInternalContextManagerService internalContextService = getService(IInternalContextManagerService.class);
		
		// Each handle in the context is removed from this set as it is found. What remains are
		// members not yet in the context, and context handles not in the set are no longer
		// members. For example, group {A,B} and context {B,C} give added [A] and removed [C].
		ItemHandleAwareHashSet currentUserHandles = new ItemHandleAwareHashSet(group.getContributors());
		
		UUID contextId = group.getItemId(); 
		IContributorHandle[] usersInContext = contextService.fetchMembersInContext(contextId);
		List<IContributorHandle> added = new ArrayList<IContributorHandle>();
		List<IContributorHandle> removed = new ArrayList<IContributorHandle>();
		for (int index = 0; index < usersInContext.length; index++)
		{
			IContributorHandle userHandle = usersInContext[index];
			if (!currentUserHandles.remove(userHandle))
			{
				removed.add(userHandle);
			}
		}
		added.addAll(currentUserHandles);
		
		// Each context call is made only when there is something to change.
		if (added.size() > 0)
		{
			internalContextService.addUsersToContext(added.toArray(new IContributorHandle[added.size()]), contextId);
		}
		if (removed.size() > 0)
		{
			internalContextService.removeUsersFromContext(removed.toArray(new IContributorHandle[removed.size()]), contextId);
		}
	}
}
