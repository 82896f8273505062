package com.ibm.rdm.fronting.server.services.types.internal;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEvent;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.types.WorkflowTypeUpdated;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.workflow.IWorkflowConfigService;
import com.ibm.rdm.fronting.server.services.workflow.dto.State;
import com.ibm.rdm.fronting.server.services.workflow.dto.WorkflowDefinition;
import com.ibm.rdm.fronting.server.services.workflow.dto.WorkflowsDTO;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Lazily creates workflow types on first get and then stores in the
 * cache from then on.
 *
 */
public class WorkflowTypeCache {
	
	private static final Log log = LogFactory.getLog(WorkflowTypeCache.class);
	
	/**
	 * Not volatile, and getInstance reads it without the lock. A thread may keep seeing the old
	 * instance after setWorkflowTypeCache.
	 */
	private static WorkflowTypeCache INSTANCE = new WorkflowTypeCache();
	
	/*
	 * The first map is for project => attribute type was created for workflow
	 * The second map is for attribute type URL => attribute type
	 */
	private final LoadingCache<String, Map<String, BaseType>> workflowTypes =
			CacheBuilder.newBuilder().recordStats().build(getCacheLoader());

	public static final String WORKFLOW_URL_SEGMENT = "workflow";     //$NON-NLS-1$
	public static final String ATTR_TYPE_URL_SEGMENT = "attrtype";    //$NON-NLS-1$
	public static final String ATTR_DEF_URL_SEGMENT = "attrdef";      //$NON-NLS-1$
	
	protected WorkflowTypeCache() {
		// Registration happens in the constructor, so every instance, including a replacement
		// passed to setWorkflowTypeCache, registers its own cache.
		RRSConcurrency.registerLoadingCache(workflowTypes, "Workflow Types Cache"); //$NON-NLS-1$
	}
	
	/**
	 * Replaces the shared workflow type cache instance
	 * @param newCache
	 */
	public static void setWorkflowTypeCache(WorkflowTypeCache newCache) {
		synchronized (WorkflowTypeCache.class) {
			INSTANCE = newCache;
		}
	}

	/**
	 * @return The loader for the workflow type cache
	 */
	private CacheLoader<String, Map<String, BaseType>> getCacheLoader() {
		return new CacheLoader<String, Map<String, BaseType>>() {
	
			@Override
			public Map<String, BaseType> load(String projectUrl) {
					
				log.debug("Getting workflow types for project " + projectUrl + ".\n"); //$NON-NLS-1$ //$NON-NLS-2$
				
				long t1 = System.currentTimeMillis();
				
				Map<String, BaseType> workflowMap = Maps.newHashMap();
				IWorkflowConfigService workflowConfigService = (IWorkflowConfigService)
						ServiceManager.getService(this, IWorkflowConfigService.class);				
				try {
					WorkflowsDTO workflows = workflowConfigService.getWorkflows(projectUrl);
					
					IConfigurationCacheService configurationService = (IConfigurationCacheService)
							ServiceManager.getService(this, IConfigurationCacheService.class);
					
					
					// Streams and baselines are included but designations are not, so events go
					// only to those configurations.
					Collection<String> allConfigs = configurationService.findConfigurationsForProject_ComponentAware(projectUrl, true /*streams*/, false /*designations*/, true /*baselines*/);
					Collection<RRSEvent> typeEvents = new ArrayList<RRSEvent>();

					for (WorkflowDefinition workflowDef : workflows.getWorkflowDefinitions()) {
	
						String workflowId = workflowDef.getId();
						
						// the attribute type necessary for workflows
						AttributeType newType = new AttributeType();
						newType.setWorkflow(true);
						newType.setEnumeration(true);
						newType.setTitle(workflowDef.getWorkflow().getName());
						// sameAs is the workflow namespace, then the encoded workflow id, then
						// "/attrtype". Each list item below uses the same base with "#" and the
						// encoded state id instead.
						newType.setSameAs(XmlNamespaces.RMWorkflow.getURL() + URIUtil.safeURLEncode(workflowDef.getId()) + "/" + ATTR_TYPE_URL_SEGMENT); //$NON-NLS-1$
						
						String typeUrl = generateAttrTypeUrl(projectUrl, workflowId);
						newType.setUrl(typeUrl);
						newType.setValueType(XSD.xstring);
										
						List<ListItem> listItems = new ArrayList<ListItem>();
						for (State state : workflowDef.getWorkflow().getStates()){
							ListItem listItem = new ListItem();
							listItem.setValue(state.getId());
							listItem.setId(state.getId());
							listItem.setTitle(state.getName());
							// The item id and value are the raw state id, while the URL fragment
							// is the encoded one. Code that matches items by URL must encode the
							// state id first.
							listItem.setUrl(typeUrl + "#" + URIUtil.safeURLEncode(state.getId())); //$NON-NLS-1$
							listItem.setSameAs(XmlNamespaces.RMWorkflow.getURL() + URIUtil.safeURLEncode(workflowDef.getId()) + "#" + URIUtil.safeURLEncode(state.getId()));  //$NON-NLS-1$
							listItems.add(listItem);
						}
						newType.addListItems(listItems);
						workflowMap.put(typeUrl ,newType);
						
						
						// the attribute definition necessary for workflows
						AttributeDefinition attrDef = new AttributeDefinition();
						attrDef.setWorkflow(true);
						String attrDefTitle = NLS.bind(RRSNLS.getNLS(ServerMessages.class).State_Attribute_Definition_Name,
								workflowDef.getWorkflow().getName());
						attrDef.setTitle(attrDefTitle);
						attrDef.setMatchingProperty(
							XmlNamespaces.RMWorkflow.getURL() + URIUtil.safeURLEncode(workflowDef.getId()));
						attrDef.setSameAs(
							XmlNamespaces.RMWorkflow.getURL() + URIUtil.safeURLEncode(workflowDef.getId()));				    	    	    				    	    					    	
						// The range points at the type URL built above, which links the definition
						// to its enumeration in the same map.
						attrDef.setRange(typeUrl);
						attrDef.setMandatory(false);
						attrDef.setMultiValued(false);
						// The action id is a random UUID's String.hashCode, so it differs on every
						// load of the project, including after clear(). A negative hash is negated
						// so the id is normally non-negative. Integer.MIN_VALUE stays negative,
						// because negating it overflows back to itself.
						int hashCode = UUID.randomUUID().toString().hashCode();
						if (hashCode < 0)
							hashCode = hashCode * -1;
						attrDef.setActionId(String.valueOf(hashCode));			
					
						String attrDefUrl = generateAttrDefUrl(projectUrl, workflowId);
						attrDef.setUrl(attrDefUrl);
						workflowMap.put(attrDefUrl ,attrDef);
						
						// create RRSEvents of updated types except broadcast it once to all the configs at the end
							for (String config : allConfigs) {
								typeEvents.add(new WorkflowTypeUpdated(typeUrl,newType.getRdfType(), projectUrl, config));
								typeEvents.add(new WorkflowTypeUpdated(attrDefUrl, attrDef.getRdfType(), projectUrl, config));
							}
						
					}
					
					// broadcast the RRSEvents of updated types for all configs of this project
						RRSEventDispatcher dispatcher =
							(RRSEventDispatcher)Activator.getInstance().getService(RRSEventDispatcher.class);						
									
						// Events for every workflow and every config are sent in one batch, after
						// all types are built. If getWorkflows or the config lookup throws,
						// nothing is posted.
						dispatcher.postAllEvents(typeEvents);
				} catch (TeamRepositoryException e) {
					// A repository failure is logged and rethrown, so nothing is cached for the
					// project and the next request loads it again.
					log.error(e.getMessage());
					throw com.google.common.base.Throwables.propagate(e);
				} 
							
				if (log.isDebugEnabled()) {
					long latency = System.currentTimeMillis() - t1;
					log.debug(NLS.bind("Getting workflow types took : {0}ms", latency)); //$NON-NLS-1$
				}
				
				// The cached map is unmodifiable, so callers of getWorkflowTypes and
				// getWorkflowType cannot change the shared entry.
				return Collections.unmodifiableMap(workflowMap);
			}

			@Override
			public Map<String, Map<String, BaseType>> loadAll(Iterable<? extends String> projects) {
				
				log.debug("Getting workflow types for projects " + projects + ".\n"); //$NON-NLS-1$ //$NON-NLS-2$
				
				Map<String, Map<String, BaseType>> projectsMap = Maps.newHashMap();
				
				for (String project : projects) {				
					
					// Each project is loaded in turn on the calling thread. A repository failure
					// for any project ends the whole call.
					Map<String, BaseType> typesMap = this.load(project);		
					projectsMap.put(project, typesMap);					
				}
					
				return projectsMap;
			}
		};
	}

	
	
	/**
	 * Get the instance of the workflow types cache
	 * @return
	 */
	public static WorkflowTypeCache getInstance() {
		return INSTANCE;
	}
		
	/**
	 * Clear the workflow types for the given project
	 * @param project The project URL
	 */
	public void clear(String project) {
		workflowTypes.invalidate(project);		
	}
	
	/**
	 * Result has the form frontURL/typesService/workflow/attrtype/projectGUID/encodedWorkflowId.
	 * isWorkflowTypeUrl and getProjectUrlFromWorkflowTypeUrl depend on this segment order.
	 */
	public static String generateAttrTypeUrl(String projectUrl, String workflowId) {
		StringBuilder sb = new StringBuilder();
		String projectGUID = URIUtil.parse(projectUrl).toLastSegment();
		
		sb.append(Config.getInstance().getRDMFrontSideURL())
		.append("/") //$NON-NLS-1$
		.append(RRCConstants.Service.Types.getName())
		.append("/") //$NON-NLS-1$
		.append(WORKFLOW_URL_SEGMENT)
		.append("/") //$NON-NLS-1$
		.append(ATTR_TYPE_URL_SEGMENT)
		.append("/") //$NON-NLS-1$
		.append(projectGUID)
		.append("/") //$NON-NLS-1$		
		.append(URIUtil.safeURLEncode(workflowId));
		return sb.toString();
	}
	
	/**
	 * Same layout as generateAttrTypeUrl, but with the attrdef segment, so the two URLs differ
	 * only in that segment.
	 */
	public static String generateAttrDefUrl(String projectUrl, String workflowId) {
		StringBuilder sb = new StringBuilder();

		// form the attribute extension url
		String projectGUID = URIUtil.parse(projectUrl).toLastSegment();

		sb.append(Config.getInstance().getRDMFrontSideURL())
		.append("/") //$NON-NLS-1$
		.append(RRCConstants.Service.Types.getName())
		.append("/") //$NON-NLS-1$
		.append(WORKFLOW_URL_SEGMENT)
		.append("/") //$NON-NLS-1$
		.append(ATTR_DEF_URL_SEGMENT)
		.append("/") //$NON-NLS-1$
		.append(projectGUID)
		.append("/") //$NON-NLS-1$		
		.append(URIUtil.safeURLEncode(workflowId));
		return sb.toString();
	}
	
	/**
	 * Get the workflow type for the attribute extension on the requirement.
	 * @param projectUrl The project URL or null. If null, then the typeUrl must have a projectUUID
	 * value in it which can be extracted from the typeUrl internally.
	 * @param typeUrl The workflow type URL
	 * @return The workflow type or null if the type doesn't exist
	 */
	public BaseType getWorkflowType(String projectUrl, String typeUrl) {
		// When no project URL is given, the project is found through a repository fetch on every
		// call, before the cache is consulted.
		if(projectUrl == null)
			projectUrl = getProjectUrlFromWorkflowTypeUrl(typeUrl);
		try {
			Map<String, BaseType> workflowTypesForProject = workflowTypes.get(projectUrl);
			// Returns null when the project has no workflow with this URL.
			return workflowTypesForProject.get(typeUrl);
		} catch (ExecutionException e) {
			// Load failures reach callers as unchecked exceptions.
			throw com.google.common.base.Throwables.propagate(e);
		}
		
	} 

	/**
	 * Get the BaseTypes for the workflow for the given project
	 * @param projectUrl The project URL
	 * @return A map of URLs to workflow types
	 */
	public Map<String, BaseType> getWorkflowTypes(String projectUrl) {
		if(projectUrl == null)
			throw DefaultValidatorsService.buildValidationErrorException(
					new RequirementValidationError("No project defined"));
		try {
			return workflowTypes.get(projectUrl);
		} catch (ExecutionException e) {
			throw com.google.common.base.Throwables.propagate(e);
		}
	}
	
	/**
	 * Loads the workflow types for each of the given projects.
	 * 
	 * @param projects
	 * @return
	 */
	public Map<String, Map<String, BaseType>> getAllWorkflowTypes(
			Iterable<String> projects) {
		if(projects == null)
			throw DefaultValidatorsService.buildValidationErrorException(
					new RequirementValidationError("No projects defined"));
		try {
			// Projects missing from the cache are loaded through loadAll. The returned map holds
			// one entry per distinct project.
			return workflowTypes.getAll(projects);
		} catch (ExecutionException e) {
			throw com.google.common.base.Throwables.propagate(e);
		}
	}
	
	/**
	 * Populate the cache with workflow types for the new project asynchronously
	 * @param projectUrl The new project URL
	 */
	public void onProjectAdded(final String projectUrl) {
		
		// Populate the workflow types asynchronously
		Task addWorkflows = new Task() {

			@Override
			protected RDMStatus execute(IProgressMonitor monitor) throws Exception {
				// Loading goes through the cache, so a later getWorkflowTypes call for this
				// project reuses the result instead of reloading.
				getWorkflowTypes(projectUrl);				
				return RDMStatus.OK;		
			}

			public String getName() {
				return "Populating workflow types for new project"; //$NON-NLS-1$
			}

			public String getComment() {
				return String.format("Project: %s", projectUrl); //$NON-NLS-1$
			}
		};
		addWorkflows.schedule();
	}
	
	/**
	 * Get true if the provided URL is for a workflow type 
	 * @param url
	 * @return
	 */
	public static boolean isWorkflowTypeUrl(String url) {
		URIUtil.ParsedURI parsedUri = URIUtil.parse(url);
		// The literal segments must match WORKFLOW_URL_SEGMENT and ATTR_TYPE_URL_SEGMENT. The
		// check is a substring test on the path, so the segments may appear anywhere in it.
		if(parsedUri.path.contains("/workflow/") && parsedUri.path.contains("/attrtype/")) //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		return false;
	}
	
	/**
	 * Get true if the provided URL is for a workflow attribute definition
	 * @param url
	 * @return
	 */
	public static boolean isWorkflowAttrDefUrl(String url) {
		URIUtil.ParsedURI parsedUri = URIUtil.parse(url);
		if(parsedUri.path.contains("/workflow/") && parsedUri.path.contains("/attrdef/")) //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		return false;
	}	
	
	/**
	 *  Get true if the provided URL is for an workflow attribute definition or an   
	 *  attribute type.
	 * @param url
	 * @return
	 */
	public static boolean isWorkflowUrl(String url) {
		URIUtil.ParsedURI parsedUri = URIUtil.parse(url);
		if(!parsedUri.path.contains("/workflow/")) //$NON-NLS-1$
			return false;
		// Accepts either kind of workflow URL. It is true exactly when isWorkflowTypeUrl or
		// isWorkflowAttrDefUrl is true.
		if (!(parsedUri.path.contains("/attrtype/") || parsedUri.path.contains("/attrdef/"))) //$NON-NLS-1$ //$NON-NLS-2$
			return false;			
		return true;
	}	
	
	/**
	 * Retrieves the project URL from the provided workflow attribute type URL
	 * @param workflowTypeUrl
	 * @return
	 */
	public String getProjectUrlFromWorkflowTypeUrl(String workflowTypeUrl) {
		try {
			// strip off the workflow id; the segment before it is the project UUID
			URIUtil.ParsedURI parsedUri = URIUtil.parse(workflowTypeUrl);

			// The second-to-last segment must be a repository UUID string, which
			// generateAttrTypeUrl places there.
			parsedUri = parsedUri.stripLastSegment(false);
			String projectUUID = parsedUri.toLastSegment();

			com.ibm.team.repository.common.UUID uuid = com.ibm.team.repository.common.UUID
					.valueOf(projectUUID);
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
					.createItemHandle(uuid, null);

			IRepositoryItemService serviceRepositoryItem = (IRepositoryItemService) ServiceManager
					.getService(this, IRepositoryItemService.class);
			IProcessServerService serviceProcessServer = (IProcessServerService) ServiceManager
					.getService(this, IProcessServerService.class);

			IProjectArea projectArea = (IProjectArea) serviceRepositoryItem
					.fetchItem(projectAreaHandle, null);
			String sProjectUri = serviceProcessServer
					.getURIForProcessArea(projectArea);

			return sProjectUri;

		} catch (TeamRepositoryException e) {
			throw com.google.common.base.Throwables.propagate(e);
		}
	}
	
	public static String getWorkflowIdFromWorkflowTypeUrl(String workflowTypeUrl) {
		URIUtil.ParsedURI parsedUri = URIUtil.parse(workflowTypeUrl);
		// The last segment is the workflow id that generateAttrTypeUrl encoded, so it is decoded
		// here to return the raw id.
		return URIUtil.safeURLDecode(parsedUri.toLastSegment());
	}
	
}
