/*
 * Keeps a one-to-one link between project areas and URL-encoded alias strings, each stored as a
 * project item. An alias is created when a process operation runs on a project area (run → doRun →
 * createProjectAlias) or lazily on the first getProjectAreaAlias. Creation checks for an existing
 * item and then checks again under a bucket lock. Inside the lock it replaces an oversized alias
 * with the new item's UUID and appends a numeric suffix until the alias is unique. Lookups in both
 * directions go first to two static caches shared by all instances, and deleteAlias evicts from
 * both.
 */
package com.ibm.rqm.process.deployment.internal;

import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.deployment.model.query.BaseProjectQueryModel;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.deployment.IProject;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.process.factory.ProjectAreas;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.runtime.IOperationParticipant;
import com.ibm.team.process.common.advice.runtime.IParticipantInfoCollector;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * 
 * Service to manage a projectAlias for retrieving the project alias from a project area handle.
 * Project aliases are valid URL paths so that a user can specify a project name as a path parameter.
 *
 */
public class ProjectAliasService extends AbstractService implements IProjectAliasService, IOperationParticipant {

	/**
	 * These queries are built once at class load and reused, with the argument values supplied on
	 * each call.
	 */
	private static final IItemQuery PROJECT_BY_PROJECT_AREA_QUERY = createProjectByProjectAreaQuery();
	private static final IItemQuery PROJECT_BY_ALIAS_QUERY = createProjectByAliasQuery();
	private static final IItemQuery ALL_PROJECT_AREAS_WITH_ALIAS_QUERY = createAllProjectAreasWithAliasQuery();

	// FIXME needs time-based bounding and eviction supported by testing and real aliases
	private static final Map<String, IProjectAreaHandle> projectAreaHandleByAliasCache = Collections.synchronizedMap(new HashMap<String, IProjectAreaHandle>());
	/**
	 * Maps project area UUID to alias. putIfAbsent keeps the first alias cached, and entries are
	 * removed when the alias is deleted.
	 */
	private static final ConcurrentHashMap<UUID, String> projectAliasByProjectAreaHandleCache = new ConcurrentHashMap<UUID, String>();
	
	/**
	 * Matches project items by project-area handle, ordered by ascending modified time. If several
	 * exist, getProject takes the earliest-modified one.
	 */
	private static IItemQuery createProjectByProjectAreaQuery() {
		BaseProjectQueryModel.ProjectQueryModel queryModel = BaseProjectQueryModel.ProjectQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		query.filter(queryModel.projectArea()._eq(query.newItemHandleArg()));
		query.orderByAsc(queryModel.modified());
		return query;
	}
	
	private static IItemQuery createProjectByAliasQuery() {
		BaseProjectQueryModel.ProjectQueryModel queryModel = BaseProjectQueryModel.ProjectQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		query.filter(queryModel.projectAreaAlias()._eq(query.newStringArg()));
		
		return query;
	}
	
	/**
	 * No filter: every project item, used to collect all existing aliases.
	 */
	private static IItemQuery createAllProjectAreasWithAliasQuery() {
		BaseProjectQueryModel.ProjectQueryModel model = BaseProjectQueryModel.ProjectQueryModel.ROOT;
		return IItemQuery.FACTORY.newInstance(model);
	}
	
	private IRepositoryItemService getRepositoryItemService() {
		return getService(IRepositoryItemService.class);
	}
	
	private IProject getProject(final IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		Object[] parmValues = new Object[] {projectAreaHandle};
		// Only the first handle of a page of at most 20 is used.
		IItemQueryPage page = getQueryService().queryItems(PROJECT_BY_PROJECT_AREA_QUERY, parmValues, 20);
		if (page.getSize() > 0) {
			return (IProject) getRepositoryItemService().fetchItem(page.handlesAsArray()[0], IRepositoryItemService.COMPLETE);
		}
		return null;
	}
	
	/**
	 * Returns the existing project item if there is one. Otherwise it URL-encodes the area name
	 * ("My Plan" → "My+Plan") and creates the item inside the locked transaction, keyed on the
	 * area, the item type name and the alias.
	 */
	private IProject createProjectAlias(final IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		IProject project = getProject(projectAreaHandle);
		if(project != null) {
			return project;
		}
		
		final IProject projectAlias = (IProject) IProject.ITEM_TYPE.createItem();
		try {
			// FIXME bulk load
			final String projectAreaName = makeProjectAreaRepository().readNameProperty(projectAreaHandle);
			final String alias = URLEncoder.encode(projectAreaName, "UTF-8");
			
			final IBucketLockService bucketLockService = (IBucketLockService) getService(IBucketLockService.class);
			//get exclusive lock on the bucket so we can calculate a unique name
			project = bucketLockService.runInTransactionSWithRetry(new ITransactionRunnable<IProject>(){
	
				@Override
				public IProject run() throws TeamRepositoryException {
					
					/**
					 * check again because project alias might already have been created 
					 * by another transaction while we were waiting to acquire the bucket lock
					 */
					IProject project = getProject(projectAreaHandle);
					if(project != null) {
						return project;
					}
					
					String uniqueAlias = alias;
					// The limit is the repository's maximum byte size for the alias feature,
					// compared here against the alias's character length.
					EStructuralFeature projectAreaAliasFeature = ((EObject)projectAliasItem).eClass().getEStructuralFeature("projectAreaAlias"); //$NON-NLS-1$
					int maxSize = (int)ItemUtil.getMaxSizeInBytes(projectAreaAliasFeature);
					if(uniqueAlias.length() > maxSize) {
						//Big project names or internationalized projects may exceed the maximum size. Save uuid in that case.
						uniqueAlias = projectAliasItem.getItemId().getUuidValue();
					}
					
					uniqueAlias = uniquifyAlias(uniqueAlias);
					projectAliasItem.setProjectArea(projectAreaHandle);
					projectAliasItem.setProjectAreaAlias(uniqueAlias);
					return TransactionUtils.saveItem(getRepositoryItemService(), projectAliasItem);
				}
				
				// Bound to the single item created before the transaction, so every retry of run()
				// fills in and saves that same item.
				IProject projectAliasItem = projectAlias;
				
				
			}, projectAreaHandle, IProject.ITEM_TYPE.getName(), alias);
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e); // will never happen
		}
		
		return project;
	}

	/**
	 * Modify original alias if it is non-unique
	 */
	private String uniquifyAlias(String originalAlias) throws TeamRepositoryException {
		String uniqueAlias = originalAlias;
		
		// our best bet for uniqueness is to load all project aliases and check the in-memory list
		IItemQueryPage page = getQueryService().queryItems(ALL_PROJECT_AREAS_WITH_ALIAS_QUERY, IQueryService.EMPTY_PARAMETERS, 2048);
		// Fetches every project item across all pages, because uniqueness is checked in memory.
		List results = getAllItemsForPages(page);
		IProject[] projects = (IProject[]) results.toArray(new IProject[results.size()]);
		List<String> existingAliases = new ArrayList<String>();
		for (IProject project : projects) {
			existingAliases.add(project.getProjectAreaAlias());
		}

		// Suffixes start at 2 and are always added to the original alias. If "Plan" and "Plan_2"
		// both exist, the result is "Plan_3", not "Plan_2_3".
		int i = 2;
		while(existingAliases.contains(uniqueAlias)) {
			uniqueAlias = originalAlias + "_" + i++; //$NON-NLS-1$
		}
		return uniqueAlias;
	}
	
	/**
	 * Cache first, then query, then create. putIfAbsent keeps the first alias cached if two
	 * threads race, though each caller returns the alias it loaded.
	 */
	public String getProjectAreaAlias(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		String alias = projectAliasByProjectAreaHandleCache.get(projectArea.getItemId());
		if (alias == null) {
			IProject project = getProject(projectArea);
			if(project == null) {
				project = createProjectAlias(projectArea);
			}
			alias = project.getProjectAreaAlias();
			projectAliasByProjectAreaHandleCache.putIfAbsent(projectArea.getItemId(), alias);
		}
		return alias;
	}
	
	public IProjectAreaHandle getProjectAreaByAlias(String alias) throws TeamRepositoryException {
		IProjectAreaHandle projectAreaHandle = projectAreaHandleByAliasCache.get(alias);
		if(projectAreaHandle == null) {
			if (getLog().isTraceEnabled()) {
				getLog().trace("attempting to resolve project area handle by using alias " + alias + " as a UUID");
			}
			try {
				// Tries the alias as a UUID first. Any Throwable is swallowed, and a handle built
				// this way is returned without being queried or cached.
				projectAreaHandle = ProjectAreas.makeHandle(alias);
			}	
			catch(Throwable e) {
			    if (getLog().isTraceEnabled()) {
			        getLog().trace("failed to resolve project area handle by using alias " + alias + " as a UUID");
	            }
				//ignore here so we try other search methods
			}
		}
		if(projectAreaHandle == null) {
			Object[] parmValues = new Object[] {alias};
			// Queries a second time when the first page is empty, and throws only if both are
			// empty.
			IItemQueryPage page = getQueryService().queryItems(PROJECT_BY_ALIAS_QUERY, parmValues, 10);
			if(page.getSize() < 1){
				// try a second time
				page = getQueryService().queryItems(PROJECT_BY_ALIAS_QUERY, parmValues, 10);
				if (page.getSize() < 1) {
					throw new TeamRepositoryException("invalid project alias : " + alias);
				}
			}
			List results = getAllItemsForPages(page);
			IProject[] projects = (IProject[]) results.toArray(new IProject[results.size()]);
			
			//Should only ever (unintentionally) result in 1 project
			if(projects.length>0){
				// Only the first match is used, and it is cached against the alias for later
				// lookups.
				projectAreaHandle = projects[0].getProjectArea();
				projectAreaHandleByAliasCache.put(alias, projectAreaHandle);
			}
		}
		return projectAreaHandle;
	}

	/**
	 * Fetches complete items page by page. After the first page it asks for the rest in one page
	 * of unbounded size, and stops when no next page remains.
	 */
	protected List<IItem> getAllItemsForPages(IItemQueryPage page) throws TeamRepositoryException {
		List<IItem> results = new ArrayList<IItem>(page.getResultSize());
		IRepositoryItemService rSvc = getRepositoryItemService();
		IQueryService qSvc = getService(IQueryService.class);
		do{
			IItem [] items = rSvc.fetchItems(page.handlesAsArray(), IRepositoryItemService.COMPLETE);
			for (IItem item : items) {
				results.add(item);
			}
			if(page.hasNext()){
				page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
			} else {
				return results;
			}
		} while (true);
	}

	private IQueryService getQueryService() {
		return getService(IQueryService.class);
	}

	/**
	 * A caller with the admin role runs the alias creation as the internal admin user through
	 * impersonation; any other caller runs it under their own identity. ExecutionException from
	 * that path is wrapped in a TeamRepositoryException.
	 */
	public void run(
	    final AdvisableOperation operation, 
	    IProcessConfigurationElement participantConfig,
		IParticipantInfoCollector collector, 
		IProgressMonitor monitor)
			throws TeamRepositoryException {

		try {			
			IPermissionService svc = getService(IPermissionService.class);
			if (svc.isJazzAdminRole()) {
			    getService(IImpersonationService.class).runAs(
		            IPermissionService.INTERNAL_ADMIN, 
		            new IImpersonationService.ImpersonationRunnable() {
		                public void run() throws Exception {
		                    doRun(operation.getProcessArea());
		                }
		            }
	            );
			} else {
				doRun(operation.getProcessArea());
			}
		}
		catch(ExecutionException e) {
			//repackage the checked ExecutionException into a more meaningful exception
			throw new TeamRepositoryException(e);
		}
	}

	private void doRun(IProcessAreaHandle processArea)
			throws TeamRepositoryException {
		// Only project areas get an alias; other process areas pass through unchanged.
		if (processArea instanceof IProjectAreaHandle) {
			createProjectAlias((IProjectAreaHandle) processArea);	
		}
	}
	
	/**
	 * Does nothing if there is no alias or if the project area still exists. Otherwise it deletes
	 * the project item and evicts both cache entries, so a later lookup by the old alias fails.
	 */
	public void deleteAlias(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IProject project = getProject(projectArea);
		if(project == null) {
			//no-op
			return;
		}
		
		//if the project area is still in use then do not remove the alias
		if(makeProjectAreaRepository().contains(projectArea)) {
			return;
		}
		getRepositoryItemService().deleteItem(project);
		projectAliasByProjectAreaHandleCache.remove(projectArea.getItemId());
		projectAreaHandleByAliasCache.remove(project.getProjectAreaAlias());
	}
	
	private ProjectAreaRepository makeProjectAreaRepository() {
		return ProjectAreaRepository.make(getRepositoryItemService());
	}

}
