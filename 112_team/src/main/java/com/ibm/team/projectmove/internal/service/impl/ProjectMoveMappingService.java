/*
 * Maps a source URL, or an item handle turned into one, to a target URL, where each pairing is a
 * URL mapping item in the repository. The public entry points check their arguments and then reach
 * an UnsupportedOperationException. addItemIdMapping builds a URL from each handle and passes both
 * to addURLMapping. The private helpers build queries filtered on the source URL and run them
 * through the server query service from the service container. They also build new mapping items
 * in the public context.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.projectmove.common.IURLMapping;
import com.ibm.team.projectmove.common.IURLMappingHandle;
import com.ibm.team.projectmove.internal.projectmove.query.BaseURLMappingQueryModel;
import com.ibm.team.projectmove.service.IProjectMoveMappingService;
import com.ibm.team.projectmove.util.ProjectMoveUtils;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

public class ProjectMoveMappingService extends AbstractService implements IProjectMoveMappingService {

	/**
	 * This compile-time true constant makes addURLMapping throw on every call. Any path through
	 * addItemIdMapping that gets past its own checks fails the same way.
	 */
	private final static boolean DISABLE_PROJECT_MOVE_APIS = true;
	
	/* (non-Javadoc)
	 * @see com.ibm.team.projectmove.service.IProjectMoveMappingService#addItemIdMapping(com.ibm.team.repository.common.IItemHandle, com.ibm.team.repository.common.IItemHandle, java.lang.String, java.lang.String, com.ibm.team.projectmove.common.IProjectMoveStatusHandle)
	 */
	public void addItemIdMapping(IItemHandle sourceHandle,
			IItemHandle targetHandle,
			String sourceRepositoryURL,
			String targetRepositoryURL,
			IProjectMoveStatusHandle projectMoveStatus)
			throws TeamRepositoryException {
		
		// Both handles and both repository URLs are checked before any URL is built. The status
		// handle is not checked here and is passed on as is.
		if (sourceHandle == null) {
			throw new IllegalArgumentException("Source handle must not be null"); //$NON-NLS-1$
		}
		
		if (targetHandle == null) {
			throw new IllegalArgumentException("Target handle must not be null"); //$NON-NLS-1$
		}
		
		if (sourceRepositoryURL == null) {
			throw new IllegalArgumentException("Source public repo url must not be null"); //$NON-NLS-1$
		}
		
		if (targetRepositoryURL == null) {
			throw new IllegalArgumentException("Target public repo url must not be null"); //$NON-NLS-1$
		}
		
		// Each handle's URL is built against its own repository URL, not a shared one.
		String sourceURL = ProjectMoveUtils.getURLFromItemHandle(sourceHandle,sourceRepositoryURL);
		String targetURL = ProjectMoveUtils.getURLFromItemHandle(targetHandle,targetRepositoryURL);
		
		addURLMapping(sourceURL, targetURL, projectMoveStatus);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.projectmove.service.IProjectMoveMappingService#addURLMapping(String, String, com.ibm.team.projectmove.common.IProjectMoveStatusHandle)
	 */
	public void addURLMapping(String sourceURL,
			String targetURL,
			IProjectMoveStatusHandle projectMoveStatus)
			throws TeamRepositoryException {
		
		if( DISABLE_PROJECT_MOVE_APIS ) throw new UnsupportedOperationException("Project move is not supported in 3.0"); //$NON-NLS-1$
	}
	
	private IURLMappingHandle getURLMapping (String sourceURL) throws TeamRepositoryException{
		IItemQuery query = createURLMappingQuery(sourceURL);
		
		IServerQueryService queryService = getServerQueryService();
		
		IItemQueryResult queryResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
		
		try {
			// Only the first matching handle is returned. If several mappings share a source URL
			// the rest are ignored, and no match yields null.
			if( ! queryResult.hasNext() ) return null;
			return (IURLMappingHandle)queryResult.nextHandle();
		} finally {
			// The result is closed on both return paths and when an exception is thrown.
			if( queryResult != null ) queryResult.close();
		}
	}
	
	private IURLMapping createURLMapping(String sourceURL, String targetURL,
			IProjectMoveStatusHandle projectMoveStatusHandle) {
		
		// The new item exists only in memory; nothing here saves it, and the status handle
		// argument is not stored on it.
		IURLMapping urlMapping = (IURLMapping)IURLMapping.ITEM_TYPE.createItem();
		urlMapping.setContextId(IContext.PUBLIC);
		urlMapping.setSourceURL(sourceURL);
		urlMapping.setTargetURL(targetURL);
		return urlMapping;
	}
	
	private boolean isSameURLMapping(String sourceURL, String targetURL,
			IProjectMoveStatusHandle projectMoveStatus,
			IURLMapping urlMapping) {
		
		// Only the target URLs are compared, so targetURL must be non-null or equals throws
		// NullPointerException.
		return	targetURL.equals(urlMapping.getTargetURL());		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.projectmove.service.IProjectMoveMappingService#getTargetURL(String)
	 */
	public String getTargetURL(String sourceURL) throws TeamRepositoryException {

		// The null check runs before the unsupported-operation throw, so a null argument surfaces
		// as IllegalArgumentException instead.
		if (sourceURL == null) {
			throw new IllegalArgumentException("Source url must not be null"); //$NON-NLS-1$
		}
		
		throw new UnsupportedOperationException("Project move is not supported in 3.0"); //$NON-NLS-1$
	}
	
	private String doGetTargetRepositoryURL(String sourceURL) throws TeamRepositoryException {
		IDataQuery query = createGetTargetRepositoryURLQuery(sourceURL);
		IServerQueryService queryService = getServerQueryService();
		IDataQueryResult result = queryService.queryData(query, IServerQueryService.EMPTY_PARAMETERS);
		
		// The data query selects one column, the target URL, so column 0 of the first row is that
		// URL. When no row matches, the result is null.
		if(result.hasNext()) {
			return result.nextDataRow().getString(0);
		}else {
			return null;
		}
	}
	
	/**
	 * The permission service throws PermissionDeniedException when the current caller lacks the
	 * named permission, and returns normally otherwise.
	 */
	protected void assertPermission(String roleName) throws PermissionDeniedException {
		IPermissionService permissionService  = getService(IPermissionService.class);
		permissionService.assertPermission(roleName);
	}
	
	/**
	 * Filters on exact equality of the source URL and yields item handles. The data query below
	 * uses the same filter but projects just the target URL column.
	 */
	protected IItemQuery createURLMappingQuery(String sourceURL) {
		BaseURLMappingQueryModel.URLMappingQueryModel model = BaseURLMappingQueryModel.URLMappingQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.sourceURL()._eq(sourceURL));
		
		return query;
	}
	
	private IDataQuery createGetTargetRepositoryURLQuery(String sourceURL) {
		BaseURLMappingQueryModel.URLMappingQueryModel model = BaseURLMappingQueryModel.URLMappingQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		query.filter(model.sourceURL()._eq(sourceURL));
		query.select(model.targetURL());
		
		return query;
	}

	/**
	 * Both accessors look the service up again on each call rather than keeping a reference.
	 */
	private IRepositoryItemService getItemService() {
		return getService(IRepositoryItemService.class);
	}
	
	private IServerQueryService getServerQueryService() {
		return getService(IServerQueryService.class);
	}
}
