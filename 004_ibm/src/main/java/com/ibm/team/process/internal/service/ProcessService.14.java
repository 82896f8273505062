package com.ibm.team.process.internal.service;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreaNotificationRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.admin.resources.TeamAreaResource;
import com.ibm.team.process.internal.service.configdata.TeamInvitationPredefinedVariablesUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.updater.registry.IProjectAreaUpdaterDescriptor;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService 
							implements 	IProcessService,
										IProcessServerService,
										IServiceContext,
										IProcessInternalServerService,
										IProjectAreaExtendedChangeService
{
	
	protected Map<IProjectAreaUpdaterDescriptor, List<IProjectArea>> sortProjectAreasByUpdateDescriptor(
			IProjectArea[] areasToUpdate,
			List<IProjectAreaUpdaterDescriptor> descriptors)
			throws TeamRepositoryException {
		// Copied into an ArrayList because the list from Arrays.asList is fixed size, and the
		// remove calls below would throw UnsupportedOperationException on it.
		List<IProjectArea> areasToUpdateList = new ArrayList<IProjectArea>(Arrays.asList(areasToUpdate));
		IRepositoryItemService itemService = (IRepositoryItemService)this.getService((IRepositoryItemService.class));
		String[] templateProperties = new String[]{ "processId" };
		Map<IProjectAreaUpdaterDescriptor, List<IProjectArea>> updaterToProjectAreasMap = new HashMap<IProjectAreaUpdaterDescriptor, List<IProjectArea>>();
		for (IProjectAreaUpdaterDescriptor projectAreaUpdaterDescriptor : descriptors) {
			List<IProjectArea> projectAreasForDescriptor = new ArrayList<IProjectArea>();
			String updaterTemplateId = projectAreaUpdaterDescriptor.getTemplateId();
			for (IProjectArea projectArea : areasToUpdateList) {
				IProcessDefinitionHandle definitionHandle = projectArea.getProcessDefinition();
				if(definitionHandle != null){
					// Fetches only the processId property. The same definition is fetched again
					// for every descriptor still being checked.
					IProcessDefinition definition = (IProcessDefinition)itemService.fetchItem(definitionHandle, templateProperties);
					// This is a substring match, not equality, so an area can match several
					// descriptors, and descriptor order decides which one gets it.
					if (definition.getProcessId().contains(updaterTemplateId))
						projectAreasForDescriptor.add(projectArea);
				}
			}
			// Every descriptor gets an entry, even with an empty list. Areas that no descriptor
			// matched, or that have no process definition, appear in no list.
			updaterToProjectAreasMap.put(projectAreaUpdaterDescriptor, projectAreasForDescriptor);
			for (IProjectArea projectArea : projectAreasForDescriptor) {
				// Removing matched areas means each area goes to the first descriptor in list
				// order whose template id it contains, and is never handed to a later one.
				areasToUpdateList.remove(projectArea);
			}
		}
		return updaterToProjectAreasMap;
	}
	
	protected void sortDescriptors(List<IProjectAreaUpdaterDescriptor> descriptors) {
		// Sorts in place in descending template id order, which puts an id before any id that is
		// its prefix. For example, "x.y.z" sorts before "x.y", so under the first-match rule the
		// longer id claims an area whose process id contains both.
		Collections.sort(descriptors, new Comparator<IProjectAreaUpdaterDescriptor>(){

			public int compare(IProjectAreaUpdaterDescriptor o1,
					IProjectAreaUpdaterDescriptor o2) {
				String templateId1 = o1.getTemplateId();
				String templateId2 = o2.getTemplateId();
				int ascendingCompareResult = templateId1.compareTo(templateId2);						
				if (ascendingCompareResult < 0) return 1;
				if (ascendingCompareResult > 0) return -1;
				return 0;
			}
		
		});
	}

	/**
	 * Returns every project area whose process provider is the given area, fetched complete. The
	 * result is an empty array, never null, when none match.
	 */
	public IProjectArea[] findProjectAreasUsingProcessProvider(IProjectAreaHandle processProviderHandle) throws TeamRepositoryException {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(model);
		itemQuery.filter(model.projectArea().internalProcessProvider().itemId()._eq(itemQuery.newUUIDArg()));
		IQueryService queryService = this.getPeerService(IQueryService.class);
		// Results are fetched 100 handles at a time. Later pages are read with the query token and
		// the next start position.
		int pageSize = 100;
		IItemQueryPage queryPage = queryService.queryItems(itemQuery, new Object[] { processProviderHandle.getItemId() }, pageSize);
		List projectAreas = new ArrayList();
		if (queryPage.getResultSize() > 0) {
			IRepositoryItemService service = this.getPeerService(IRepositoryItemService.class);
			List handles = queryPage.getItemHandles();
			IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles
					.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
			while (areaIterator.hasNext()) {
				projectAreas.add(areaIterator.next());
			}
			while (queryPage.hasNext()) {
				queryPage = (IItemQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(queryPage.getToken(), queryPage.getNextStartPosition(), pageSize);
				handles = queryPage.getItemHandles();
				areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles
						.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
				while (areaIterator.hasNext()) {
					projectAreas.add(areaIterator.next());
				}
			}
		}
		// The array cast relies on every fetched item being a project area, which the query model
		// ensures.
		return (IProjectArea[]) projectAreas.toArray(new IProjectArea[projectAreas.size()]);
	}
	
	public IProjectArea[] getAllProcessProviders() throws TeamRepositoryException {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(model);
		// Only unarchived areas that are process providers are returned.
		itemQuery.filter(model.projectArea().archived()._eq(false)._and(model.projectArea().internalIsProcessProvider()._eq(true)));
		IQueryService queryService = this.getPeerService(IQueryService.class);
		int pageSize = 100;
		IItemQueryPage queryPage = queryService.queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS, pageSize);
		List projectAreas = new ArrayList();
		if (queryPage.getResultSize() > 0) {
			IRepositoryItemService service = this.getPeerService(IRepositoryItemService.class);
			List handles = queryPage.getItemHandles();
			IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles
					.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
			while (areaIterator.hasNext()) {
				projectAreas.add(areaIterator.next());
			}
			while (queryPage.hasNext()) {
				queryPage = (IItemQueryPage) ((IQueryService) getService(IQueryService.class)).fetchPage(queryPage.getToken(), queryPage.getNextStartPosition(), pageSize);
				handles = queryPage.getItemHandles();
				areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles
						.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
				while (areaIterator.hasNext()) {
					projectAreas.add(areaIterator.next());
				}
			}
		}
		return (IProjectArea[]) projectAreas.toArray(new IProjectArea[projectAreas.size()]);
	}
	
	/**
	 * A project area handle is turned into a URI without a fetch. Any other handle is fetched and
	 * cast to a team area, and its URI is built under its project area.
	 */
	public String getURIForProcessArea(IProcessAreaHandle processArea) throws TeamRepositoryException{
		if(processArea == null)
			throw new IllegalArgumentException("processArea must not be null");
		if(processArea instanceof IProjectAreaHandle){
			return PublicProcessAreaURIHelper.makeProjectAreasURI(((IProjectAreaHandle) processArea), this);
		}
		ITeamArea teamArea = (ITeamArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(processArea, IRepositoryItemService.COMPLETE);
		return PublicProcessAreaURIHelper.makeTeamAreasURI(teamArea.getProjectArea(), teamArea, this);
	}
	
	public String getFixedURIForProcessArea(IProcessAreaHandle processArea) throws TeamRepositoryException{
		if(processArea == null)
			throw new IllegalArgumentException("processArea must not be null");
		if(processArea instanceof IProjectAreaHandle){
			return PublicProcessAreaURIHelper.makeProjectAreasURI(((IProjectAreaHandle) processArea), this);
		}
		ITeamArea teamArea = (ITeamArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(processArea, IRepositoryItemService.COMPLETE);
		// Unlike getURIForProcessArea, a team area gets its short resource URL here.
		return TeamAreaResource.getShortResourceURLForTeamAreaHandle(teamArea, this);
	}
	
	/**
	 * Posts an RDF/XML notification about a saved project area to each internal friend whose id
	 * equals the area's owning application key. This only happens when that key is set and
	 * registered as an application.
	 */
	private void notifyFrontingAppEventService(IProjectArea savedProjectArea) throws TeamRepositoryException{
		String owningApplicationKey = savedProjectArea.getOwningApplicationKey();
		IApplicationContextService appContextService =  (IApplicationContextService) getService(IApplicationContextService.class);
		if (owningApplicationKey != null && appContextService.isRegisteredApplication(owningApplicationKey)) {
			List<IFriend> friends = null;
			FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
			if(friendsConfig != null) {
				friends = friendsConfig.getFriends(true);
			}
			if(friends != null && friends.size() > 0) {
				for (int i = 0; i < friends.size(); i++) {
					IFriend friend = friends.get(i);
					if(friend.isInternal()) {
						if (owningApplicationKey.equals(friend.getId())) {
							try {
								RootServicesUtil friendRootServicesUtil = RootServicesUtil.instance(friend.getRootServicesLocation().toString());
								String projectAreaInitServiceURL = friendRootServicesUtil.getService("http://galbenia.net/xmlns/prod/jazz/process/1.0/", "projectAreaInitService");
								
								
								ProjectAreaNotificationRepresentation projectAreaNotificationRep = getProjectAreaNotificationRep(savedProjectArea);
								if(projectAreaInitServiceURL != null && projectAreaNotificationRep != null){
									
									IAuthenticatingClientService clientService = (IAuthenticatingClientService) getService(IAuthenticatingClientService.class);
									
									HttpPost request = new HttpPost(projectAreaInitServiceURL);
									URI uri = request.getURI();
									StringEntity entity = new StringEntity(projectAreaNotificationRep.toXmlString(), "UTF-8");
									request.setEntity(entity);
									request.addHeader("Content-Type", "application/rdf+xml");
									
									// If the URL has no explicit port, getPort is -1, which
									// HttpHost takes as the scheme's default port.
									HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
									IClientResponse clientResponse = clientService.sendWithResponse(host, request, true);
									clientResponse.close();
									// After a successful post, go on to any further internal
									// friend with the same id. The response status is not checked
									// before closing.
									continue;
								}
								// Reached when the friend has no init service URL or no
								// notification can be built. This ends the whole method, so
								// friends later in the list are not notified.
								return;
							} catch (TeamRepositoryException e) {
								// Service lookup, HTTP and I/O failures are all rethrown as one
								// message that carries the project area's UUID.
								throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.215"), savedProjectArea.getItemId().getUuidValue()) ,e);
							} catch (JfsHttpException e) {
								throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.215"), savedProjectArea.getItemId().getUuidValue()) ,e);
							} catch (IOException e) {
								throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.215"), savedProjectArea.getItemId().getUuidValue()) ,e);
							} 
						}
					}
				}
			}
		}
	}
	
	private ProjectAreaNotificationRepresentation getProjectAreaNotificationRep(IProjectArea projectArea) throws TeamRepositoryException{
		ProjectAreaNotificationRepresentation projectAreaNotificationRep = new ProjectAreaNotificationRepresentation();
		// A null area yields null, and the caller then skips the post.
		if(projectArea == null) return null;
		if(projectArea.getProcessDefinition() != null){
			projectAreaNotificationRep.processTemplateID = projectArea.getProcessDefinition().getItemId().getUuidValue();
		}else{
			// An area without its own definition takes its process from a provider, so the
			// provider is fetched and described in a nested element instead.
			IProjectAreaHandle providerHandle = ((ProjectArea)projectArea).getProcessProvider();
			IRepositoryItemService repoItemService = ((IRepositoryItemService) getService(IRepositoryItemService.class));
			
			IProjectArea provider = (IProjectArea)repoItemService.fetchItem(providerHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
			
			projectAreaNotificationRep.processProvider = getProcessProviderRep(provider);
		}		
		
		projectAreaNotificationRep.url = getURIForProcessArea((IProcessAreaHandle)projectArea.getItemHandle());
		
		return projectAreaNotificationRep;
	}
	
	private ProjectAreaNotificationRepresentation.ProcessProvider getProcessProviderRep(IProjectArea projectArea) throws TeamRepositoryException{
		ProjectAreaNotificationRepresentation.ProcessProvider processProvider = new ProjectAreaNotificationRepresentation.ProcessProvider();
		if(projectArea == null) return null;
		if(projectArea.getProcessDefinition() != null){
			// Here the template ID is the provider area's own UUID, while the project area
			// notification uses its process definition's UUID.
			processProvider.processTemplateID = projectArea.getItemId().getUuidValue();
		}		
		
		processProvider.url = getURIForProcessArea((IProcessAreaHandle)projectArea.getItemHandle());
		
		return processProvider;
	}
	
	public String generateEmailSubjectAndBody(String processAreaId, String repositoryUrl) throws TeamRepositoryException {
		// Passes no invitees, so no single contributor is resolved for the variables.
		return generateEmailSubjectAndBodyWithInvitees(processAreaId, repositoryUrl, null);
	}

	public String generateEmailSubjectAndBodyWithInvitees(String processAreaId, String repositoryUrl, String[] invitees) throws TeamRepositoryException {
	    IProjectArea projectArea = null;
	    IProcessArea processArea = null;
	    boolean copySelf = true;

	    try {	    	
	    	IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaId), null);
	    	
	    	// The id may name a project area or a team area. It is tried as a project area first,
	    	// and either a type mismatch (ClassCastException) or a missing item makes it retry as
	    	// a team area.
	    	processArea = (IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
	    	projectArea = (IProjectArea)processArea;
	    	
	    } catch(java.lang.ClassCastException e) {
	    	ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaId), null);
	    		
	    	processArea = (ITeamArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
	    	// For a team area, the invitation settings still come from its owning project area, so
	    	// that area is fetched as well.
	    	projectArea = (IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);    		
	    }  catch(ItemNotFoundException e) {
	    			    	
	    	ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaId), null);
	    	
	    	processArea = (ITeamArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
	    	projectArea = (IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);    		
	    	
	    }
	    // get the team invitation settings of the project area
	    ConfigurationDataElement configurationData = (ConfigurationDataElement)(Object)getServerProcess(projectArea).getProjectConfigurationData("com.ibm.team.process.service.configurationData.teamInvitation");

	    if(configurationData != null){
		    // with exactly one invitee, resolve the contributor so the variables can refer to that user
		    IContributor singleUser = null;
			if (invitees != null && invitees.length == 1) {
				IContributorHandle contributorHandler = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(invitees[0]), null);
				singleUser = (IContributor)((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchItem(contributorHandler, IRepositoryItemService.COMPLETE);
			}			
		    	
				String emailSubject = null;
				String emailBody = null;
				
				// get the data element children from the settings
		    	List children = configurationData.getChildElements();
		    	JSONObject jsonOject = new JSONObject();
		    				    			    	
		    	Iterator iter = children.iterator();
		    	// If an element name appears more than once, the last one wins.
		    	while(iter.hasNext()){
		    		ProcessConfigurationElement element = (ProcessConfigurationElement) iter.next();
		    		if(element.getName().equals("emailSubject")){
		    			// replace the predefined variables with their values
		    			emailSubject = TeamInvitationPredefinedVariablesUtil.replaceVariableKeysWithValues(element.getAttribute("value"), repositoryUrl, projectArea, processArea, singleUser); //$NON-NLS-1$
		    		}else if(element.getName().equals("emailBody")){
		    			// replace the predefined variables with their values
		    			emailBody = TeamInvitationPredefinedVariablesUtil.replaceVariableKeysWithValues(element.getAttribute("value"), repositoryUrl, projectArea, processArea, singleUser); //$NON-NLS-1$
		    		}else if(element.getName().equals("copySelf")){
		    			// Defaults to true when there is no copySelf element. parseBoolean gives
		    			// false for a null value or any text other than "true" in any case.
		    			copySelf = Boolean.parseBoolean(element.getAttribute("value")); //$NON-NLS-1$		    			
		    		}
		    	}    	
		    	
		    	// Whitespace-only text counts as missing, so it is replaced by the default text
		    	// and flagged.
		    	if(emailSubject != null && emailSubject.trim().length() > 0){
		    		// valid setting
		    		jsonOject.put("emailSubject", emailSubject);
		    	}else{
		    		// invalid setting, return a default subject with an invalid flag
		    		jsonOject.put("emailSubject", Messages.getClientString("ProcessService.216"));
		    		jsonOject.put("invalidEmailSubject", true);
		    	}
		    	
		    	if(emailBody != null && emailBody.trim().length() > 0){
		    		// valid setting
		    		jsonOject.put("emailBody", emailBody);
		    	}else{
		    		// invalid setting, return a default body with an invalid flag
		    		jsonOject.put("emailBody", Messages.getClientString("ProcessService.217"));
		    		jsonOject.put("invalidEmailBody", true);
		    	}
		    		    	
		    	// The JSON always has emailSubject, emailBody, copySelf and
		    	// includeEclipseConnection. The invalid flags are present only when true.
		    	jsonOject.put("copySelf", copySelf);
		    	
		    	jsonOject.put("includeEclipseConnection", this.isEclipseClientConnectionEnabled());
		    	
		    	return jsonOject.toString();
	    }else{
	    	// no team invitation settings, fall back to the generated invitation
	    	return this.getTeamInvitationFromGenerator(processArea, true);
	    }
	
	}
}
