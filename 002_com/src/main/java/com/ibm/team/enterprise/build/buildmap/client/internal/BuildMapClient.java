/*
 * Client-side access to build maps: each public call runs one or two build map service requests
 * inside a cancelable service call made through the client library context. Every fetched map
 * passes through initUnsetCollections before it is returned, and a null map passes through as
 * null. Saving hands the map to the service and returns the handle the service gives back.
 */
package com.ibm.team.enterprise.build.buildmap.client.internal;

import com.ibm.team.enterprise.build.buildmap.client.IBuildMapClient;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class BuildMapClient implements IBuildMapClient {
	
	/**
	 * Supplies both the service interface and the cancelable call wrapper, so every method depends
	 * on it.
	 */
	private IClientLibraryContext context;

	public BuildMapClient(IClientLibraryContext context) {
		this.context = context;
	}

	/**
	 * Looked up from the context on each call rather than held in a field.
	 */
	protected IBuildMapService getService() {
		return (IBuildMapService) context.getServiceInterface(IBuildMapService.class);
	}
	
	public IBuildMap getBuildMap(final IBuildMapHandle handle, IProgressMonitor monitor) throws TeamRepositoryException {
		return context.callCancelableService(new IClientLibraryContext.IServiceRunnable<IBuildMap>() {
			public IBuildMap run(IProgressMonitor monitor) throws TeamRepositoryException {
				IBuildMap bm = getService().fetchComplete(handle);
				return initUnsetCollections(bm);
			}
		}, monitor);
	}
	
	
	/**
	 * Takes two service round trips: first resolve the handle from the buildable file and build
	 * definition UUIDs, then fetch the complete map.
	 */
	public IBuildMap getBuildMap(final UUID buildableFileUUID, final UUID buildDefinitionUUID, IProgressMonitor monitor) throws TeamRepositoryException {
		
		return context.callCancelableService(new IClientLibraryContext.IServiceRunnable<IBuildMap>() {
			public IBuildMap run(IProgressMonitor monitor) throws TeamRepositoryException {
				IBuildMapHandle handle = getService().getBuildMapHandle(buildableFileUUID, buildDefinitionUUID);
				
				// No map exists for this pair, so return null without making the second request.
				if (handle == null) {
					return null;
				}
				
				// Checking here means a cancel that arrives after the lookup skips the more costly
				// full fetch.
				if(monitor != null && monitor.isCanceled()) {
					throw new OperationCanceledException();
				}
				IBuildMap bm = getService().fetchComplete(handle);
				return initUnsetCollections(bm);
			}
		}, monitor);
	}
	

	public IBuildMapHandle saveBuildMap(final IBuildMap buildMap, IProgressMonitor monitor) throws TeamRepositoryException {
		return context.callCancelableService(new IClientLibraryContext.IServiceRunnable<IBuildMapHandle>() {
			public IBuildMapHandle run(IProgressMonitor monitor) throws TeamRepositoryException {
				return getService().save(buildMap);
			}

		}, monitor);
	}
	
	/**
	 * Same flow as getBuildMap by handle, but it fetches a stored state of the item through
	 * fetchStateComplete.
	 */
	public IBuildMap getBuildMapState(final IBuildMapHandle stateHandle, IProgressMonitor monitor) throws TeamRepositoryException {
		return context.callCancelableService(new IClientLibraryContext.IServiceRunnable<IBuildMap>() {
			public IBuildMap run(IProgressMonitor monitor) throws TeamRepositoryException {

				IBuildMap bm = getService().fetchStateComplete(stateHandle);
				return initUnsetCollections(bm);
			}
		}, monitor);
	}

	/**
	 * Sets every unset persistent many-valued feature of the build map to an
	 * empty list, then protects the item again.
	 */
	protected IBuildMap initUnsetCollections(IBuildMap bm) {
		if (bm == null) {
			return null;
		}
		// Fetched items are protected, so the item must be unprotected before eSet can change it.
		ItemUtil.unprotect((ItemHandle) bm);
		List<?> features = ((EObject) bm).eClass().getEAllStructuralFeatures();
		for (Iterator<?> iterator = features.iterator(); iterator.hasNext();) {
			EStructuralFeature feature = (EStructuralFeature) iterator.next();
			
			// A list feature that was never set comes back as an empty list, so callers can read
			// it without a null check; features already holding values keep what was fetched.
			if (feature.isMany() 
					&& !((EObject) bm).eIsSet(feature)
					&& ItemUtil.isPersistent(((EObject) bm).eClass(), feature)) {
				((EObject) bm).eSet(feature, Collections.emptyList());
			}
		}
		// Restores the protection removed above before the map reaches the caller.
		bm.protect();
		
		return bm;
	}
	
}
