package com.ibm.team.process.internal.service;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.ConfigurationElement;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.process.internal.common.rest.representations.security.OperationActionsRepresentation;
import com.ibm.team.process.internal.common.rest.representations.security.OperationCategoriesRepresentation;
import com.ibm.team.process.internal.common.rest.representations.security.OperationDeclarationRepresentation;
import com.ibm.team.process.internal.common.rest.representations.security.OperationDeclarationsRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService, IProjectAreaExtendedChangeService {

    private List/*<ConfigurationElement>*/ getConfigurationElements(String extensionPointId) throws TeamRepositoryException {
        List dtoConfigurationElements = new ArrayList();
        // Only extensions contributed to this extension point under the
        // "com.ibm.team.process.service" namespace are returned.
        IConfigurationElement[] configurationElements = ClientLocalizingExtensionRegistry.getDefault().getConfigurationElementsFor("com.ibm.team.process.service", extensionPointId); //$NON-NLS-1$
        for (int i = 0; i < configurationElements.length; i++) {
            dtoConfigurationElements.add(createConfigurationElementDTO(configurationElements[i]));
        }
        return dtoConfigurationElements;
    }
    
    private List/*<ConfigurationElement>*/ getOperationConfigurationElementsFromFrontApps(String owningApplicationKey, String projectUUID) throws TeamRepositoryException {
    	List rtnValue = new ArrayList();
    	List<IFriend> friends = null;
    	
    	// Populate the current application key
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
    	
    	FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
    	if (friendsConfig != null) {
    		friends = friendsConfig.getFriends(true);
    	}
    	
    	// A missing friends configuration and an empty friend list both give an empty result
    	// rather than an error.
    	if (friends == null || friends.size() <= 0) {
    		return rtnValue;
    	}
    	
    	for (int i = 0; i < friends.size(); i++) {
        	IFriend friend = friends.get(i);
    		// Only internal friends whose id equals the owning application key are queried. Every
    		// other friend is skipped even if it publishes the same services.
    		if (friend.isInternal() && owningApplicationKey.equals(friend.getId())) {
    			String projectAreaUrl = null;
    			// Without a project UUID no context parameter is added, and the friend is asked
    			// for its declarations with no project scope.
    			if (projectUUID != null) {
    				IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectUUID), null);
	        		projectAreaUrl = PublicProcessAreaURIHelper.makeProjectAreasURI(projectAreaHandle, this);
    			}
    			RootServicesUtil friendRootServicesUtil = RootServicesUtil.instance(friend.getRootServicesLocation().toString());
    			
    			String operationDeclarationsServiceUrl = 
    				friendRootServicesUtil.getService("http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/", "processOperationDeclarations"); //$NON-NLS-1$ //$NON-NLS-2$
    			// A blank or missing service entry in the friend's root services means nothing is
    			// fetched for that service. Categories are still looked up independently.
    			if (null != operationDeclarationsServiceUrl && operationDeclarationsServiceUrl.trim().length() > 0) {
    				if (projectAreaUrl != null) {
    	    			int questionMarkIndex = operationDeclarationsServiceUrl.indexOf("?"); //$NON-NLS-1$
    	    			if (questionMarkIndex >= 0) {
    	    				operationDeclarationsServiceUrl = operationDeclarationsServiceUrl.replace("?", "?context=" + projectAreaUrl + "&");     //$NON-NLS-1$ //$NON-NLS-2$
    	    			} else {
    		    			int fragmentIndex = operationDeclarationsServiceUrl.indexOf("#"); //$NON-NLS-1$
    		    			if (fragmentIndex >= 0) {
    		    				operationDeclarationsServiceUrl = operationDeclarationsServiceUrl.replace("#", "?context=" + projectAreaUrl + "#");     //$NON-NLS-1$ //$NON-NLS-2$
    		    			} else {
    		    				// With no query and no fragment, the context is simply appended as
    		    				// the only parameter.
    		    				operationDeclarationsServiceUrl += "?context=" + projectAreaUrl; //$NON-NLS-1$
    		    			}
    	    			}
    				}
    				// The friend id becomes the namespace of every element built from its reply.
    				rtnValue.addAll(getOperationDeclarationsConfigurationElementsFromFrontApp(friend.getId(), operationDeclarationsServiceUrl));
    			}
                                
    			String operationCategoriesServiceUrl = 
    				friendRootServicesUtil.getService("http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/", "processOperationCategories"); //$NON-NLS-1$ //$NON-NLS-2$
    			if (null != operationCategoriesServiceUrl && operationCategoriesServiceUrl.trim().length() > 0) {
    				rtnValue.addAll(getOperationCategoriesConfigurationElementsFromFrontApp(friend.getId(), operationCategoriesServiceUrl));
    			}
    		}
    	}
    	
    	return rtnValue;
    }
    

    /**
     * Fetches the friend's operation declarations and turns each one into a configuration element.
     * A non-200 status gives an empty list. Any exception is logged and swallowed, and elements
     * added before the failure are still returned.
     */
    private List/*<ConfigurationElement>*/ getOperationDeclarationsConfigurationElementsFromFrontApp(String friendId, String operationDeclarationsServiceUrl) {
    	List rtnValue = new ArrayList();
    	try {
    		IAuthenticatingClientService clientService = getService(IAuthenticatingClientService.class);
    		
    		HttpGet request = new HttpGet(operationDeclarationsServiceUrl);
    		
    		// The caller's language is forwarded so the friend can localize names and
    		// descriptions.
    		String language = getAcceptLanguage();
    		if (language != null && language.trim().length() > 0) {
    			request.addHeader("Accept-Language", language); //$NON-NLS-1$
    		}
    		
    		URI uri = request.getURI();
    		// The target host is taken from the URL itself. A URL without a port yields -1, which
    		// HttpHost treats as the scheme's default port.
    		HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()); 
    		IClientResponse clientResponse = clientService.sendWithResponse(host, request, true);
    		try {
    			HttpResponse response = clientResponse.getResponse();
    			int status = response.getStatusLine().getStatusCode();
    			if (status == 200) {
    				OperationDeclarationsRepresentation operationsRep = new OperationDeclarationsRepresentation();
    				// The body is always decoded as UTF-8, whatever charset the response declares.
    				operationsRep.fromXml(EntityUtils.toString(response.getEntity(), "UTF-8")); //$NON-NLS-1$
    				if (null != operationsRep.operationDeclarations && operationsRep.operationDeclarations.length > 0) {
	    				for (OperationDeclarationRepresentation operationDeclarationRep : operationsRep.operationDeclarations) {
	    					rtnValue.add(createOperationConfigurationElementDTO(friendId, operationDeclarationRep));
	    				}
    				}
    			}
    		}
    		finally {
    			// Closed in finally so the response is released on every path, including non-200
    			// replies and parse failures.
    			clientResponse.close();
    		}
    	} catch (Exception e) {
			ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", NLS.bind(Messages.getServerString("ProcessService.207"), operationDeclarationsServiceUrl), e)); //$NON-NLS-1$ //$NON-NLS-2$
    	}
    	
    	return rtnValue;
    }
    
    /**
     * Same flow as the declarations fetch, for operation categories. Failures are logged, and the
     * elements collected so far are returned.
     */
    private List/*<ConfigurationElement>*/ getOperationCategoriesConfigurationElementsFromFrontApp(String friendId, String operationCategoriesServiceUrl) {
    	List rtnValue = new ArrayList();
    	try {
    		IAuthenticatingClientService clientService = getService(IAuthenticatingClientService.class);
    		
    		HttpGet request = new HttpGet(operationCategoriesServiceUrl);
    		
    		String language = getAcceptLanguage();
    		if (language != null && language.trim().length() > 0) {
    			request.addHeader("Accept-Language", language); //$NON-NLS-1$
    		}
    		
    		URI uri = request.getURI();
    		HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()); 
    		IClientResponse clientResponse = clientService.sendWithResponse(host, request, true);
    		try {
    			HttpResponse response = clientResponse.getResponse();
    			int status = response.getStatusLine().getStatusCode();
    			if (status == 200) {
    				OperationCategoriesRepresentation categoriesRep = new OperationCategoriesRepresentation();
    				categoriesRep.fromXml(EntityUtils.toString(response.getEntity(), "UTF-8")); //$NON-NLS-1$
    				if (null != categoriesRep.categories && categoriesRep.categories.length > 0) {
	    				for (OperationCategoriesRepresentation.CategoryRepresentation categoryRep : categoriesRep.categories) {
	    					rtnValue.add(createCategoryConfigurationElementDTO(friendId, categoryRep));
	    				}
    				}
    			}
    		}
    		finally {
    			clientResponse.close();
    		}
    	} catch (Exception e) {
			ProcessServicePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, "com.ibm.team.process.service", NLS.bind(Messages.getServerString("ProcessService.208"), operationCategoriesServiceUrl), e)); //$NON-NLS-1$ //$NON-NLS-2$
    	}
    	
    	return rtnValue;
    }

	/**
	 * The Accept-Language of the current incoming request, or the server's default locale string
	 * when there is no service context, no servlet request or no header.
	 */
	private String getAcceptLanguage() {
		String language;
		TeamServiceContext current = TeamServiceContext.getCurrent();
		if (current == null)
			return Locale.getDefault().toString();
		
		// The servlet request is only reachable through the ITeamServiceContext view of the
		// current context.
		HttpServletRequest request = ((ITeamServiceContext)current).getHttpServletRequest(); 
		if (request == null)
			return Locale.getDefault().toString();
		language = request.getHeader("Accept-Language"); //$NON-NLS-1$
		if (language == null)
			return Locale.getDefault().toString();

		// CR and LF are removed because this value is copied into an outgoing header, where a line
		// break would end the header early.
		return language.replaceAll("[\n\r]", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
    
    private ConfigurationElement createDescriptionConfigurationElementDTO(String nameSpace, String value) {
    	ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
    	dtoElement.setName("description"); //$NON-NLS-1$
    	dtoElement.setInternalNamespaceIdentifier(nameSpace);
    	dtoElement.setValue(value);
    	return dtoElement;
    }
    
    /**
     * Nested actions are converted recursively, so the element tree is as deep as the action tree
     * in the representation.
     */
    private ConfigurationElement createActionConfigurationElementDTO(String nameSpace, OperationActionsRepresentation.ActionRepresentation actionRep) {
    	ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
    	dtoElement.setName("action"); //$NON-NLS-1$
    	dtoElement.setInternalNamespaceIdentifier(nameSpace);
        Map/*<String,String>*/ attributeMap = dtoElement.getAttributes();
        attributeMap.put("id", actionRep.id); //$NON-NLS-1$
        // Actions keep their name under "label", while categories and operations use "name".
        attributeMap.put("label", actionRep.name); //$NON-NLS-1$
        List/*<ConfigurationElement>*/ internalChildren = dtoElement.getInternalChildren();
        if (actionRep.description != null) {
            internalChildren.add(createDescriptionConfigurationElementDTO(nameSpace, actionRep.description));
        }
        if (actionRep.actions != null && actionRep.actions.actions != null) {
            for (OperationActionsRepresentation.ActionRepresentation subAction : actionRep.actions.actions) {
                internalChildren.add(createActionConfigurationElementDTO(nameSpace, subAction));
            }
        }
    	
    	return dtoElement;
    }
    
    private ConfigurationElement createCategoryConfigurationElementDTO(String nameSpace, OperationCategoriesRepresentation.CategoryRepresentation categoryRep) {
    	ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
    	dtoElement.setName("category"); //$NON-NLS-1$
    	dtoElement.setInternalNamespaceIdentifier(nameSpace);
        Map/*<String,String>*/ attributeMap = dtoElement.getAttributes();
        attributeMap.put("id", categoryRep.id); //$NON-NLS-1$
        attributeMap.put("name", categoryRep.name); //$NON-NLS-1$
        if (categoryRep.description != null) {
            List/*<ConfigurationElement>*/ internalChildren = dtoElement.getInternalChildren();
            internalChildren.add(createDescriptionConfigurationElementDTO(nameSpace, categoryRep.description));
        }
    	
    	return dtoElement;
    }
    
    private ConfigurationElement createOperationConfigurationElementDTO(String nameSpace, OperationDeclarationRepresentation operationDeclarationRep) {
    	ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
    	// Only the exact type "project" gives a projectOperation. Any other value, including null,
    	// gives a plain operation.
    	if ("project".equals(operationDeclarationRep.type)) { //$NON-NLS-1$
    		dtoElement.setName("projectOperation"); //$NON-NLS-1$
    	} else {
    		dtoElement.setName("operation"); //$NON-NLS-1$
    	}
    	dtoElement.setInternalNamespaceIdentifier(nameSpace);
        Map/*<String,String>*/ attributeMap = dtoElement.getAttributes();
        attributeMap.put("id", operationDeclarationRep.id); //$NON-NLS-1$
        attributeMap.put("name", operationDeclarationRep.name); //$NON-NLS-1$
        attributeMap.put("id", operationDeclarationRep.id); //$NON-NLS-1$
        attributeMap.put("categoryId", operationDeclarationRep.categoryId); //$NON-NLS-1$
        // Concatenating with "" stores the flags as the strings "true" or "false", because the
        // attribute map holds strings.
        attributeMap.put("allowsBehaviorSpecification", operationDeclarationRep.allowsBehaviorSpecification + ""); //$NON-NLS-1$ //$NON-NLS-2$
        attributeMap.put("allowsPermissionSpecification", operationDeclarationRep.allowsPermissionSpecification + ""); //$NON-NLS-1$ //$NON-NLS-2$
        List/*<ConfigurationElement>*/ internalChildren = dtoElement.getInternalChildren();
        if (operationDeclarationRep.description != null) {
            internalChildren.add(createDescriptionConfigurationElementDTO(nameSpace, operationDeclarationRep.description));
        }
        if (operationDeclarationRep.actions != null && operationDeclarationRep.actions.actions != null) {
            for (OperationActionsRepresentation.ActionRepresentation actionRep : operationDeclarationRep.actions.actions) {
                internalChildren.add(createActionConfigurationElementDTO(nameSpace, actionRep));
            }
        }
    	
    	return dtoElement;
    }
    
    /**
     * Deep copy of an extension registry element into the transferable DTO form: name, namespace,
     * value, all attributes, and children recursively.
     */
    private ConfigurationElement createConfigurationElementDTO(IConfigurationElement element) {
        ConfigurationElement dtoElement = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
        dtoElement.setName(element.getName());
        dtoElement.setInternalNamespaceIdentifier(element.getNamespaceIdentifier());
        dtoElement.setValue(element.getValue());
        
        String[] attributeNames = element.getAttributeNames();
        Map/*<String,String>*/ attributeMap = dtoElement.getAttributes();
        for (int i = 0; i < attributeNames.length; i++) {
            attributeMap.put(attributeNames[i], element.getAttribute(attributeNames[i]));
        }
        IConfigurationElement[] children = element.getChildren();
        List/*<ConfigurationElement>*/ internalChildren = dtoElement.getInternalChildren();
        for (int i = 0; i < children.length; i++) {
            internalChildren.add(createConfigurationElementDTO(children[i]));
        }
        return dtoElement;
    }
    
    /**
     * The parent may be a project area or a team area. For a team area, its project area is
     * fetched as well, because the team hierarchy lives on the project area.
     */
    public ITeamArea[] findTeamAreaHierarchies(IContributor user, IProcessAreaHandle parent, String[] properties)
            throws TeamRepositoryException {

        IProcessArea processArea = (IProcessArea) getService(
                IRepositoryItemService.class).fetchItem(parent, computeProperties(parent));
        
        IProjectArea projectArea;
        if(processArea instanceof ITeamArea) {
        	IProjectAreaHandle projectAreaHandle = ((ITeamArea)processArea).getProjectArea();
        	projectArea = (IProjectArea) getService(IRepositoryItemService.class).fetchItem(projectAreaHandle, computeProperties(projectAreaHandle));
        } else {
        	projectArea = (IProjectArea) processArea;
        }
        
        ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchy();

        Set children;
        if (processArea instanceof ITeamArea) {
            children = teamAreaHierarchy.getChildren((ITeamArea)processArea);
        } else {
            // With a project area as parent, the top-level team areas are the candidates.
            children = teamAreaHierarchy.getRoots();
        }
        
        List filteredChildren = new ArrayList(children.size());
        
        Iterator childrenTeamAreas = children.iterator();
        while(childrenTeamAreas.hasNext()) {
        	ITeamAreaHandle child = (ITeamAreaHandle)childrenTeamAreas.next();
        	ITeamArea childTeamArea = (ITeamArea) getService(IRepositoryItemService.class).fetchItem(child, computeProperties(child));
        	// Only direct children are returned. Each child is fetched in full and kept only where
        	// hasMemberInHierarchy accepts it for this user within the hierarchy.
        	if(hasMemberInHierarchy(user, childTeamArea, teamAreaHierarchy)) {
        		filteredChildren.add(childTeamArea);
        	}
        }        
        return (ITeamArea[]) filteredChildren.toArray(new ITeamArea[filteredChildren.size()]);
    }

	public ITeamArea[] findTeamAreas(IContributor user, IProjectAreaHandle projectAreaHandle, String[] properties) throws TeamRepositoryException {
	    return findTeamAreas(user.getItemId(), projectAreaHandle, properties);
	}
	
	/**
	 * Team areas that list the contributor among their members, optionally limited to one project
	 * area. A null handle searches all project areas.
	 */
	private ITeamArea[] findTeamAreas(UUID contributorItemId, IProjectAreaHandle projectAreaHandle, String[] properties) throws TeamRepositoryException {
        BaseTeamAreaQueryModel.TeamAreaQueryModel model= BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT;
        IItemQuery query= IItemQuery.FACTORY.newInstance(model);
        IPredicate isMember = model.contributors().itemId()._eq(query.newUUIDArg());

        Object[] args = null;
        if (projectAreaHandle == null) {
        	// Arguments are bound in the order the query arguments were created. The contributor
        	// UUID argument was created first, so it comes first, followed by the project area
        	// handle.
        	args = new Object[] {contributorItemId};
    		query.filter(isMember);
        } else {
        	args = new Object[] {contributorItemId, projectAreaHandle};
        	query.filter(model.projectArea()._eq(query.newItemHandleArg())._and(isMember));
        }
		// Results are made distinct so each team area appears once in the result.
		query.distinct();
        
        IItemQueryResult result = getService(IServerQueryService.class).queryItems(query, args);
        
        IItemHandle[] handles = result.toHandleArray();
        IItem[] items = fetchItems(getService(IRepositoryItemService.class), handles, properties);
        // Copies into an ITeamArea[] so callers get the declared array type rather than IItem[].
        return (ITeamArea[]) Arrays.asList(items).toArray(new ITeamArea[items.length]);
	}
	
	/**
	 * Process areas of any kind where the user is a member, optionally limited to one project
	 * area. The query is read in pages of 100, and every item is fetched complete.
	 */
	public IProcessArea[] findProcessAreas(IContributor user, IProjectAreaHandle projectAreaHandle, String[] properties) throws TeamRepositoryException {
		BaseProcessAreaQueryModel.ProcessAreaQueryModel model=BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
        IItemQuery query= IItemQuery.FACTORY.newInstance(model);
        IPredicate isMember = model.contributors().itemId()._eq(query.newUUIDArg());
        
        Object[] args = null;
        if (projectAreaHandle == null) {
    		// The argument order follows the creation order of the query arguments, as in
    		// findTeamAreas.
    		query.filter(isMember);
        	args = new Object[] {user.getItemId()};
        } else {
	        args = new Object[] {user.getItemId(), projectAreaHandle};
        	query.filter(model.projectArea()._eq(query.newItemHandleArg())._and(isMember));
        }
        query.distinct();
        
        IQueryService queryService = (IQueryService) getService(IQueryService.class);
	    
	    // Pull the first page of items
        IItemQueryPage page = queryService.queryItems(query, args, 100);
        List userProcessAreas = new ArrayList();
	    IRepositoryItemService service = getService(IRepositoryItemService.class);
	    // With no results no fetch is made, and an empty array is returned.
	    if(page.getResultSize()>0){
		    List handles = page.getItemHandles();
		    IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service,(IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]),IRepositoryItemService.COMPLETE);
		    while(areaIterator.hasNext()){
		        userProcessAreas.add(areaIterator.next());
		    }
		    
		    // Pull subsequent pages
	        while(page.hasNext()){
	            // Get the next page of items contained in the query
	            page=(IItemQueryPage)queryService.fetchPage(page.getToken(),page.getNextStartPosition(),100);
	            // Each later page is requested with the previous page's token and next start
	            // position, so pages must be read in sequence.
	            handles=page.getItemHandles();
	            areaIterator=ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service,(IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]),IRepositoryItemService.COMPLETE);
	            while(areaIterator.hasNext()){
	                userProcessAreas.add(areaIterator.next());
	            }
	        }
	    }
        return (IProcessArea[]) userProcessAreas.toArray(new IProcessArea[userProcessAreas.size()]);
	}
}
