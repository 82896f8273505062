/*
 * Logs in as the ADMIN user by looking up a fixed set of services from TeamServiceRegistry, then
 * sets the ADMIN identity and repository URL on the current TeamServiceContext. If asked, it also
 * fetches the remote server's package descriptions and makes sure each package definition is
 * registered, pulling missing ones from the remote server. Those descriptions feed three lazily
 * built lists of auditable, versionable and simple item types. repoLock guards the package map,
 * the item-type caches and the service fields that logout clears. login must run before the
 * service getters or getNamespaceURI are used.
 */
package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.PackageDescription;
import com.ibm.team.repository.common.model.ServerDescription;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.internal.service.IIncrementalMigrationService;
import com.ibm.team.repository.migration.internal.service.IMigrationService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.rdb.IDatabaseStateService;
import com.ibm.team.repository.service.internal.replication.util.ReplicationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EPackage;

/**
 * Reached only through INSTANCE, so every caller shares the same service fields, package map and
 * caches.
 */
public class MigrationHelper {

    /**
     * This is a key into the server message bundle, not the message text; the service name is
     * bound into the text it resolves to.
     */
    private static final String UNABLE_TO_INITIALIZE_SERVICE = "MigrationHelper.UnableToInitializeService";
    
    /**
     * Repository URL that the no-argument login puts into the service context.
     */
    public static final String SERVER_URI_LOCAL = "local://com.ibm.team.repository.common"; //$NON-NLS-1$
    
    private IRepositoryItemService repositoryItemService;
    private IRepositoryRemoteService repositoryRemoteService;
    private IServerDescriptionService serverDescriptionService;
    private IComponentService componentService;
    private IQueryService queryService;
    private IMigrationService migrationService;
    private IIncrementalMigrationService incrementalMigrationService;
    /**
     * Guards packageDescriptions, the three item-type caches and the service fields cleared by
     * logout.
     */
    private Object repoLock = new Object();
    /**
     * Each list is null until first asked for, and is reset to null by refreshPackages so it is
     * rebuilt from the new packages.
     */
    private List auditableItemTypes;
    private List versionableItemTypes;
    private List simpleItemTypes;
    /**
     * Keyed by namespace URI, each key holding its PackageDescription; it is refilled only by
     * refreshPackages.
     */
    private final Map packageDescriptions = new HashMap();
    /**
     * Filled once on the first getNamespaceURI call and never rebuilt; unlike the other state, it
     * is not guarded by repoLock.
     */
    private Map nsPrefixToURI;
    // A singleton instance of the MigrationHelper class
    public static MigrationHelper INSTANCE = new MigrationHelper();
    
    private MigrationHelper() {
        // Singleton
    }

    public void login() throws TeamRepositoryException {
    	// Use the local server URI without resolving the EPackage definitions
        login(SERVER_URI_LOCAL, false);
    }
	
    /**
     * Login a user with the default ADMIN user.
     * 
     * @param serverURI the repository to call out to
     * @param initializePackages <i>true</i> to resolve and register EPackage 
     *                           definitions of the content being migrated; 
     *                           <i>false</i> otherwise. This involves an
     *                           extra call back to the repository
     *                           we want to migrate data from.
     * @throws TeamRepositoryException
     */
	public void login(String serverURI, boolean initializePackages) throws TeamRepositoryException {
	    // The repository item service step runs first because it also checks that the database
	    // exists, so a missing database fails before any other lookup.
	    initializeRepositoryItemService();
	    initializeServerDescriptionService();
	    initializeRepositoryRemoteService();
	    initializeRepositoryItemService();
	    initializeQueryService();
	    initializeComponentService();
	    initializeRepositoryMigrationService();
	    initializeIncrementalRepositoryMigrationService();

        // The identity is set only after every lookup succeeds, so a failed lookup leaves the
        // context untouched.
        TeamServiceContext tsc = TeamServiceContext.getCurrent(); 
        tsc.setContributorUUID(Contributor.ADMIN_UUID); 
        tsc.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);
        tsc.setContributorIdentities(new UUID[] {Contributor.ADMIN_UUID});
        tsc.setUserid("ADMIN");
        
        tsc.setRepositoryURL(serverURI);

        // describe() needs repositoryRemoteService, which was set above; skipping this leaves the
        // previous package descriptions in place.
        if (initializePackages) {
        	// Retrieve the server description of the repository we want to migrate data from
		    ServerDescription serverDescription = repositoryRemoteService.describe();
		    refreshPackages(serverDescription.getPackageDescriptions());
        }
	}

    private void initializeServerDescriptionService() throws TeamRepositoryException {
		serverDescriptionService = getService(IServerDescriptionService.class);
	    
		if (serverDescriptionService == null) {
	        String message = createUnableToInitializeMessage("server description service");
	        throw new TeamRepositoryException(message);
	    }
	}

	/**
	 * Fails with the DatabaseDoesNotExist message before looking up the item service.
	 */
	private void initializeRepositoryItemService() throws TeamRepositoryException {
		IDatabaseStateService databaseStateService = getService(IDatabaseStateService.class);
		if(!databaseStateService.databaseExists()) {
		    throw new TeamRepositoryException(Messages.getServerString("MigrationHelper.DatabaseDoesNotExist"));
		}

	    repositoryItemService = getService(IRepositoryItemService.class);
	    
	    if (repositoryItemService == null) {
	        String message = createUnableToInitializeMessage("repository item service");
	        throw new TeamRepositoryException(message);
	    }
	}

	private void initializeRepositoryRemoteService() throws TeamRepositoryException {
		repositoryRemoteService = getService(IRepositoryRemoteService.class);
	    
	    if (repositoryRemoteService == null) {
	        String message = createUnableToInitializeMessage("repository remote service");
	        throw new TeamRepositoryException(message);
	    }
	}

	private void initializeComponentService() throws TeamRepositoryException {
	        componentService = getService(IComponentService.class);
	        
	        if (componentService == null) {
	            String message = createUnableToInitializeMessage("component service");
	            throw new TeamRepositoryException(message);
	        }
	    }

	private void initializeQueryService() throws TeamRepositoryException {
	        queryService = getService(IQueryService.class);
	        
	        if (queryService == null) {
	            String message = createUnableToInitializeMessage("query service");
	            throw new TeamRepositoryException(message);
	        }
	    }

	private void initializeRepositoryMigrationService() throws TeamRepositoryException {
	        migrationService = getService(IMigrationService.class);
	        
	        if (migrationService == null) {
	            String message = createUnableToInitializeMessage("migration service");
	            throw new TeamRepositoryException(message);
	        }
	    }

	private void initializeIncrementalRepositoryMigrationService() throws TeamRepositoryException {
		incrementalMigrationService = getService(IIncrementalMigrationService.class);
        
        if (incrementalMigrationService == null) {
            String message = createUnableToInitializeMessage("incremental migration service");
            throw new TeamRepositoryException(message);
        }
    }

	/**
	 * @param messageValue the name of the service that could not be initialized
	 * @return the localized error message
	 */
	private String createUnableToInitializeMessage(String messageValue) {
		String pattern = Messages.getServerString(UNABLE_TO_INITIALIZE_SERVICE);
		// The service name fills the pattern's placeholder; for example, "query service" becomes
		// part of the localized "unable to initialize" text.
		return NLS.bind(pattern, messageValue, new Object[0]);
	}
	
	/*
     * Store the package descriptions and resolve the package definitions, retrieving
     * from the remote server only those that aren't already registered.
     */
    private void refreshPackages(List packageDescriptionsList) throws TeamRepositoryException {
    	// Gathers namespace URIs that have no registered package after the local load attempt;
    	// these are fetched in one batch below.
    	Set unknownPackageURIs = new HashSet();
    	synchronized (repoLock) {
            // Clearing first means descriptions from an earlier login don't survive into the
            // item-type computation.
            packageDescriptions.clear();
    		for (int i = 0; i < packageDescriptionsList.size(); i++) {
				PackageDescription description = (PackageDescription) packageDescriptionsList.get(i);
				// Tries to resolve the package locally first, so only packages still unregistered
				// afterwards cost a remote fetch.
				ReplicationUtil.INSTANCE.loadEPackageUsingJavaOrResourceURI(description);
				if (!ReplicationUtil.INSTANCE.isEPackageRegistered(description.getNsURI())) {
					// We don't have the definition anywhere else, so retrieve it from the remote server.
					unknownPackageURIs.add(description.getNsURI());
				}
				// If two descriptions share a namespace URI, the later one replaces the earlier in
				// the map, and the set records the URI only once.
				packageDescriptions.put(description.getNsURI(), description);
			}
    		if (!unknownPackageURIs.isEmpty()) {
    			// We retrieve the package definitions and register them
    			String[] packagesToRetrieve = (String[]) unknownPackageURIs.toArray(new String[unknownPackageURIs.size()]);
				// A single remote call fetches every unknown package. Each result is registered
				// under its own nsURI, not the requested one.
				EPackage[] newPackages = ReplicationUtil.INSTANCE.getPackages(repositoryRemoteService, packagesToRetrieve);
				for (int i = 0; i < newPackages.length; i++) {
					ReplicationUtil.INSTANCE.registerEPackage(newPackages[i].getNsURI(), newPackages[i]);
				}
    		}
    	}
    	synchronized (repoLock) {
            // Invalidates the caches so the next accessor rebuilds them from the new descriptions.
            // This happens even when nothing new was fetched.
            auditableItemTypes = versionableItemTypes = simpleItemTypes = null;
    	}
    }

	/**
	 * The cleared getters return null until the next login.
	 */
	public void logout(IProgressMonitor monitor) throws TeamRepositoryException {
		synchronized (repoLock) {
            repositoryItemService = null;
            repositoryRemoteService = null;
            queryService = null;
			migrationService = null;
			incrementalMigrationService = null;
        }
	}

	/**
	 * Computed on first call and then cached. Building it under repoLock keeps it consistent with
	 * packageDescriptions and the other two lists. The versionable and simple accessors below
	 * follow the same pattern.
	 */
	public List auditableItemTypes() {
		synchronized (repoLock) {
            if (auditableItemTypes == null) {
                initItemTypes();
            }
			return auditableItemTypes;
		}
	}

	public List versionableItemTypes() {
		synchronized (repoLock) {
            if (versionableItemTypes == null) {
            	initItemTypes();
            }
			return versionableItemTypes;
		}
	}

	public List simpleItemTypes() {
		synchronized (repoLock) {
            if (simpleItemTypes == null) {
            	initItemTypes();
            }
			return simpleItemTypes;
		}
	}

	/**
	 * Called only while repoLock is held. Each registered package contributes types only if
	 * checkVersion returns null, meaning its version matches its description. For example, with
	 * descriptions for URIs A and B where B has no registered EPackage, only A's types are added.
	 * An empty map, as after the no-argument login with no earlier refresh, yields three empty
	 * lists.
	 */
	private void initItemTypes() {
		List auditables = new ArrayList();
		List versionables = new ArrayList();
		List simpleItems = new ArrayList();
		Iterator i = packageDescriptions.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			String nsURI = (String) entry.getKey();
			PackageDescription description = (PackageDescription) entry.getValue();
			EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(nsURI);
			if (ePackage != null) {
				if (ReplicationUtil.INSTANCE.checkVersion(ePackage, description) == null) {
					ReplicationUtil.INSTANCE.computeItemTypes(ePackage, auditables, versionables, simpleItems);
				}
			}
		}
		// The unmodifiable wrappers stop callers from changing the shared cached lists. All three
		// are rebuilt together, so they always come from the same set of packages.
		auditableItemTypes = Collections.unmodifiableList(auditables);
		versionableItemTypes = Collections.unmodifiableList(versionables);
		simpleItemTypes = Collections.unmodifiableList(simpleItems);
	}
	
	/**
	 * @param nsPrefix
	 * @return the namespace URI for the given namespace prefix, <code>null</code>
	 * if there is no namespace URI corresponding to the given prefix.
	 */
	public String getNamespaceURI(String nsPrefix) {
	    // Needs componentService, which only login sets, so login must come first. The result is
	    // null for an unknown prefix.
	    initializePrefixToURIMap(getComponentService());
	    return (String) nsPrefixToURI.get(nsPrefix);
	}

	/**
	 * @param componentService the service providing the component packages
	 */
	private void initializePrefixToURIMap(IComponentService componentService) {
	    // The map is built only once, so component packages that change later are not reflected.
	    if (nsPrefixToURI == null) {
	        nsPrefixToURI = new HashMap(10);
	        Collection verticalPackages = componentService.getComponentPackages();
	        for (Iterator i = verticalPackages.iterator(); i.hasNext();) {
	            EPackage ePackage = (EPackage) i.next();
	            // Null packages are skipped. If two packages share a prefix, the one iterated last
	            // wins.
	            if (ePackage != null) {
	                nsPrefixToURI.put(ePackage.getNsPrefix(), ePackage.getNsURI());
	            }
	        }
	    }
	}
	
	/**
	 * Returns whatever the registry holds for the given type; the initialize methods treat null as
	 * "service not available" and throw.
	 */
	private <T> T getService(Class<T> classz) {
	    TeamServiceRegistry serviceRegistry = TeamServiceRegistry.INSTANCE; 
		return serviceRegistry.getService(classz);
	}

	private IComponentService getComponentService() {
	    return componentService;
	}

	public IRepositoryRemoteService getRemoteService() {
		return repositoryRemoteService;
	}

	public IQueryService getQueryService() {
		return queryService;
	}

	public IMigrationService getMigrationService() {
		return migrationService;
	}
	public IIncrementalMigrationService getIncrementalMigrationService() {
		return incrementalMigrationService;
	}
	
	public IServerDescriptionService getServerDescriptionService() {
		return serverDescriptionService;
	}

}
