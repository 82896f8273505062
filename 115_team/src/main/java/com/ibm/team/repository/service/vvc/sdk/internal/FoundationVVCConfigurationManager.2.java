package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import java.sql.Timestamp;
import java.util.Collection;

import org.apache.log4j.Logger;

public class FoundationVVCConfigurationManager extends AbstractService
		implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

    /**
     * Selects which versions of a configuration setUnReferencedFlag queries: all, only current,
     * only non-current, or all narrowed to a given list.
     */
    public enum UnReferencedActionScope {
        allVersions,
        currentVersions,
        nonCurrentVersions,
        specifiedVersions
    }

	/**
	 * Prefix for performance counter names, the public interface name followed by a dot.
	 */
	public static final String PUBLIC_CLASS_NAME = ILocalConfigurationManagementService.class.getName() + ".";
	private LocalConfigMgmtCacheManager cacheManager;
			
	Logger LOGGER = Logger.getLogger(FoundationVVCConfigurationManager.class);
		
    @Override
    public String createRootStream(String parentComponentId,
			String title, String description) throws TeamRepositoryException {
		long start = startCounter();
        
        if (title == null)
            throw new TeamRepositoryException("Title is null");
        if (parentComponentId == null)
            throw new TeamRepositoryException("parentComponentId is null");

        // Validate parameters
        if (!isStreamNameUnique(title, parentComponentId))
            throw new TeamRepositoryException("Stream with name already exists: " + title);
		        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug( "Creating root stream using parent component : " + parentComponentId + " title: " + title + " description: " + description);
        }
               
        Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		// The stream id is the public repository URL plus the new item's UUID, so it is known
		// before the transaction and returned even though the item is saved inside it.
		final String stream = getPublicRepositoryURL() + "cm/stream/" + configuration.getItemId().getUuidValue();
		configuration.setId(stream);
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
            	internalCreateConfiguration(configuration, null, parentComponentId, CONFIG_TYPE_STREAM, title, description);
                return null;
            }        
        });
        updateCounter(PUBLIC_CLASS_NAME + "createRootStream", start);
        return stream;
    }
    
    @Override
    public String createHistoricalRootStream(String parentComponentId,
			String title, String description, IContributorHandle creator, Timestamp creationTime) throws TeamRepositoryException {
    	long start = startCounter();
    	try {
    		// Historical variants may only run during migration, because they accept a
    		// caller-supplied creator and creation time.
    		if (!isMigrationInProgress()) {
    			throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
    		}
    		
    		if (title == null) {
    			throw new TeamRepositoryException("Title is null");
    		}
    		if (parentComponentId == null) {
    			throw new TeamRepositoryException("parentComponentId is null");
    		}

    		// Validate parameters
    		if (!isStreamNameUnique(title, parentComponentId)) {
    			throw new TeamRepositoryException("Stream with name already exists: " + title);	
    		}
    		
    		if (LOGGER.isDebugEnabled()) {
    			LOGGER.debug( "Creating root stream using parent component : " + parentComponentId + " title: " + title + " description: " + description);
    		}

    		Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
    		final String stream = getPublicRepositoryURL() + "cm/stream/" + configuration.getItemId().getUuidValue();
    		configuration.setId(stream);
    		configuration.setCreator(creator);
    		configuration.setCreationTime(creationTime);
    		
    		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
    			@Override
    			public Void run() throws TeamRepositoryException {
    				internalCreateConfiguration(configuration, null, parentComponentId, CONFIG_TYPE_STREAM, title, description);
    				return null;
    			}        
    		});

    		return stream;
    	} finally {
    		updateCounter(PUBLIC_CLASS_NAME + "createHistoricalRootStream", start);
    	}
    }   

    /**
     * {@inheritDoc}
     */    
    @Override
    public String createHistoricalStreamFromBaseline(String parentBaselineId,
			String title, String description, Timestamp creationTime, IContributorHandle creator, boolean isArchived) throws TeamRepositoryException {
        long start = startCounter();
        // Validate parameters
        if (!isMigrationInProgress()) 
            throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
        
        if (title == null)
            throw new TeamRepositoryException("title is null");
        if (parentBaselineId == null)
            throw new TeamRepositoryException("parentBaselineId is null");

        // A stream created from a baseline belongs to that baseline's component, which is used for
        // the name uniqueness check.
        final String componentId = getComponent(parentBaselineId);
        if (componentId == null)
            throw new TeamRepositoryException("Parent baseline is not associated with a valid component");

        // Check if stream name is unique for the component id
        if (!isStreamNameUnique(title, componentId))
            throw new TeamRepositoryException("Stream with name already exists: " + title);
                
        Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		final String stream = getPublicRepositoryURL() + "cm/stream/" + configuration.getItemId().getUuidValue();
		configuration.setId(stream);
		// Only this historical variant can create a stream already archived.
		configuration.setArchived(isArchived);
		configuration.setCreationTime(creationTime);
        configuration.setCreator(creator);
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
            	internalCreateConfiguration(configuration, parentBaselineId, null, CONFIG_TYPE_STREAM, title, description);
                return null;
            }        
        });
        updateCounter(PUBLIC_CLASS_NAME + "createHistoricalStreamFromBaseline", start);
        return stream;
    }

	@Override
	public String createStreamFromBaseline(String parentBaselineId,
			String title, String description)
			throws TeamRepositoryException {
		long start = startCounter();
        // Validate parameters
        if (title == null)
            throw new TeamRepositoryException("title is null");
        if (parentBaselineId == null)
            throw new TeamRepositoryException("parentBaselineId is null");

        final String componentId = getComponent(parentBaselineId);
        if (componentId == null)
            throw new TeamRepositoryException("Parent baseline is not associated with a valid component");

        // Check if stream name is unique for the component id
        if (!isStreamNameUnique(title, componentId))
            throw new TeamRepositoryException("Stream with name already exists: " + title);
                
        Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		final String stream = getPublicRepositoryURL() + "cm/stream/" + configuration.getItemId().getUuidValue();
		configuration.setId(stream);
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
            	internalCreateConfiguration(configuration, parentBaselineId, null, CONFIG_TYPE_STREAM, title, description);
                return null;
            }        
        });
        updateCounter(PUBLIC_CLASS_NAME + "createStreamFromBaseline", start);
        return stream;
	}    	
	
	@Override
	public String createChangeSet(String parentStreamId, String title, String description) 
			throws TeamRepositoryException {
		// Creator and creation time are passed as null so the current user and next timestamp are
		// used.
		return createChangeSet(parentStreamId, title, description, null, null).getId();
	}
	
	private ChangeSet createChangeSet(String parentStreamId,
			final String title, final String description, Timestamp creationTime, IContributorHandle changesetCreator) throws TeamRepositoryException {
		long start = startCounter();
        try {
            // Validate parameters
            if (title == null)
                throw new TeamRepositoryException("title is null");
            if (parentStreamId == null)
                throw new TeamRepositoryException("parentStreamId cannot be null");

            Configuration result = (Configuration) IConfiguration.ITEM_TYPE.createItem();
            final String changeSetId = getPublicRepositoryURL() + "cm/changeset/" + result.getItemId().getUuidValue();
            result.setId(changeSetId);

            final Configuration configuration = result;

            return getTransactionService().runInTransaction(false, new ITransactionRunnable<ChangeSet>() {
                @Override
                public ChangeSet run() throws TeamRepositoryException {
                    internalCreateConfiguration(configuration, parentStreamId, null, CONFIG_TYPE_CHANGE_SET, title, description);

                    // Looked up after internalCreateConfiguration in the same transaction, so a
                    // missing parent stream throws and rolls back the new configuration as well.
                    Configuration parentStreamConfiguration = cacheManager.getConfigurationFromCache(parentStreamId);
                    if (parentStreamConfiguration == null)
                        throw new TeamRepositoryException("Parent stream does not exist: " + parentStreamId);

					ChangeSet changeSet = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
                    // The change set shares the id of the configuration just created, linking the
                    // two items.
                    changeSet.setId(configuration.getId());
                    // Null time or creator is left unset here so internalPopulateAndSaveChangeSet
                    // fills in the next timestamp and the authenticated contributor.
                    if (creationTime != null) {
                    	changeSet.setCreationTime(creationTime);
					}
                    if (changesetCreator != null) {
						changeSet.setCreator(changesetCreator);
					}
                    
					internalPopulateAndSaveChangeSet(changeSet, parentStreamConfiguration, title, true,
							ChangeSetState.OPEN_LITERAL);
                    return changeSet;
                }

            });
        }
        finally {
            updateCounter(PUBLIC_CLASS_NAME + "createChangeSet", start);
        }
    }	

    @Override
    public String createHistoricalChangeSet(String parentStreamId,
			String title, String description, Timestamp creationTime, IContributorHandle creator) throws TeamRepositoryException {
		long start = startCounter();
		
		if (!isMigrationInProgress()) 
			throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");

		if (creationTime == null)
			throw new TeamRepositoryException("creation time is null");
		if (creator == null)
			throw new TeamRepositoryException("Creator is null");

		// Validate parameters
		if (title == null)
			throw new TeamRepositoryException("title is null");
		if (parentStreamId == null)
			throw new TeamRepositoryException("parentStreamId cannot be null");
		
		Configuration result = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		final String changeSet = getPublicRepositoryURL() + "cm/changeset/" + result.getItemId().getUuidValue();
		result.setId(changeSet);
		result.setCreator(creator);
		result.setCreationTime(creationTime);

		final Configuration configuration = result;

		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			@Override
			public Void run() throws TeamRepositoryException {
				internalCreateConfiguration(configuration, parentStreamId, null, CONFIG_TYPE_CHANGE_SET, title, description);

				Configuration parentStreamConfiguration = cacheManager.getConfigurationFromCache(parentStreamId);
				if (parentStreamConfiguration == null)
					throw new TeamRepositoryException("Parent stream does not exist: " + parentStreamId);

				ChangeSet changeSet = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
				changeSet.setId(configuration.getId());
				changeSet.setCreationTime(creationTime);
				changeSet.setCreator(creator);

				internalPopulateAndSaveChangeSet(changeSet, parentStreamConfiguration, title, true,
						ChangeSetState.OPEN_LITERAL);
				return null;
			}

		});
		updateCounter(PUBLIC_CLASS_NAME + "createHistoricalChangeSet", start);
		// Returns the id string built before the transaction, not the saved change set item.
		return changeSet;
	}

	private IChangeSetHandle internalPopulateAndSaveChangeSet(ChangeSet workingCopy,
			Configuration parentStreamConfiguration, String title, boolean userCreated, ChangeSetState state)
			throws TeamRepositoryException {
		workingCopy.setName(title);
		workingCopy.setContextId(IContext.PUBLIC);
		workingCopy.setParentStream(parentStreamConfiguration);
		workingCopy.setUserCreated(userCreated);
		// Only fills values the caller did not already set, so historical change sets keep their
		// given time and creator.
		if (workingCopy.getCreationTime() == null) {
			workingCopy.setCreationTime(getNextTimestamp());
		}
		
		if (workingCopy.getCreator() == null) {
			workingCopy.setCreator(getAuthenticatedContributor());
		}
		// A new change set always starts with dependencies not computed.
		workingCopy.setDependenciesComputed(false);
		workingCopy.setState(state);
		// Saved within the caller's transaction, so this must run inside runInTransaction.
		return (IChangeSetHandle) getRepositoryItemService().saveItemInTxn(workingCopy);
	}

    // Type values 2 (open change set) and 3 (immutable change set)
    private final boolean isChangeSet(Configuration configuration) {
    	int type = configuration.getType().getValue();
    	if (type != 2 && type != 3) {
    		return false;
    	}
        return true;
    }
    
    private final boolean isOpenChangeSet(Configuration configuration) {
    	if (configuration.getType().getValue() == 2) {
    		return true;
    	}
    	return false;
    }
    
    private final boolean isImmutableChangeSet(Configuration configuration) {
    	if (configuration.getType().getValue() == 3){
    		return true;
    	}
    	return false;
    }

    // Type values 1 (immutable stream) and 3 (immutable change set)
    private final boolean isImmutable(Configuration configuration) {
    	int type = configuration.getType().getValue();
    	if (type != 1 && type != 3) {
    		return false;
    	}
        return true;
    }

    private void internalArchiveConfiguration(final String configurationId) throws TeamRepositoryException {
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
			@Override
			public Void run() throws TeamRepositoryException {
				Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
				if (configuration == null)
					throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
		    	// Change sets are rejected before the archiveable check, so the change set branch
		    	// of isConfigurationArchiveable is never reached from here.
		    	if (isChangeSet(configuration))
		    		throw new TeamRepositoryException("Cannot archive a changeset configuration: " + configurationId);
		        // Returns false both for an already archived configuration and for one with
		        // unarchived children; the branch below tells these apart so archiving twice is a
		        // quiet no-op while a blocked archive fails.
		        if (isConfigurationArchiveable(configuration)) { 
		            // The cached configuration is not edited directly; a working copy is saved and
		            // the saved item then replaces the cache entry.
		            configuration = (Configuration)configuration.getWorkingCopy();
		            ((Configuration)configuration).setArchived(true);
		            configuration = (Configuration) getRepositoryItemService().saveItem(configuration);
		            
		            // Mark all versions of the archived configuration as unreferenced
                    setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null, null);
                    cacheManager.handleReplaceConfiguration(configuration);               
		        } else if (!configuration.isArchived()) {
		        	throw new TeamRepositoryException("Child is unarchived");
		        }
				return null;
			}
		});
    }

	private boolean isConfigurationArchiveable(Configuration config) throws TeamRepositoryException {
    	// Don't attempt to archive if it is already archived
    	if (config.isArchived()) {
    		return false;
    	}
    	// Streams may be archived only when no child configuration is still unarchived; change
    	// sets only when nothing depends on them.
    	if (!isChangeSet(config)) {
    		// No unarchived streams
	        return !checkForUnarchivedChildren(config);
    	} else {
    		if (config.getDependents().size() > 0) {
    			return false;
    		} else {
    			return true;
    		}
    	}
    }

    /**
     * Configure the unreferenced flag on concepts for the given configuration and optionally remove the changeset reference.
     * 
     * @param configId The configuration for which all modified concepts should be configured.
     * @param scope Determine the set of versions which will be set as specified (current or non-current versions)
     * @param isReferenceable True if the unreferenced flag should be set to false.
     * @param versionsToBeSet The collection of version to be set as specified.
     * @param conceptsToDeleteFromChangeSet Concepts whose edits should be deleted from the change set.
     * @throws TeamRepositoryException
     */
    private void setUnReferencedFlag(Configuration configId, UnReferencedActionScope scope, boolean isReferenceable, Collection<String> versionsToBeSet, Collection<String> conceptsToDeleteFromChangeSet) throws TeamRepositoryException {
    	IItemQueryResult queryResult = null;
        // specifiedVersions queries every version of the configuration and relies on
        // versionsToBeSet below to narrow the set.
        if (scope == UnReferencedActionScope.allVersions || scope == UnReferencedActionScope.specifiedVersions){
            queryResult = getServerQueryService().queryItems(getItemQueryAllVersionsByConfiguration(), new Object[]{configId});
        }
        else if (scope == UnReferencedActionScope.nonCurrentVersions){
            queryResult = getServerQueryService().queryItems(getItemQueryNonCurrentVersionsByConfiguration(), new Object[]{configId});
        }
        else if (scope == UnReferencedActionScope.currentVersions){
            queryResult = getServerQueryService().queryItems(getItemQueryCurrentVersionsByConfiguration(), new Object[]{configId});
        }
        
        // An unrecognised or null scope matches no query and leaves every version unchanged.
        if (queryResult == null) {
            return;
        }
        
        boolean checkVersionsCollection = versionsToBeSet != null && !versionsToBeSet.isEmpty();
        boolean hasDeleteConcepts = conceptsToDeleteFromChangeSet != null && !conceptsToDeleteFromChangeSet.isEmpty();
        try {
            while (queryResult.hasNext()) {                
                // Handles are fetched in pages of 2048 so a configuration with many versions is
                // never loaded in one fetch; a configuration with 5000 versions takes three passes
                // of 2048, 2048 and 904.
                IItemHandle [] versionHandles = queryResult.nextHandles(2048);
                IItem [] dbVersions = getRepositoryItemService().fetchItems(versionHandles, IRepositoryItemService.COMPLETE);
                for (IItem item: dbVersions) {
	               Version version = (Version) item;
	               // A null or empty versionsToBeSet means no filtering, so every version the
	               // chosen query returns is considered.
	               if (checkVersionsCollection && !versionsToBeSet.contains(version.getVersion())) {
	                   continue;
	               }
	               // The XOR is true only when the stored flag differs from the target: with
	               // isReferenceable true, a version already referenced (unreferenced false) gives
	               // true ^ false = true? No: true ^ !false = true ^ true = false, so nothing
	               // changes; with isReferenceable false and unreferenced false it gives false ^
	               // true = true, so the flag is flipped to true.
	               boolean changeReferenceFlag = (isReferenceable ^ !version.isUnreferenced());
	               boolean delete = hasDeleteConcepts && conceptsToDeleteFromChangeSet.contains(version.getConcept());
	               // Save the working copy if needed
	               if (changeReferenceFlag || delete) {
						version = (Version) version.getWorkingCopy();
	                   if (delete) {
							version.setChangeSet(null);
	                   }
	                   if (changeReferenceFlag) {
	                	   version.setUnreferenced(!isReferenceable);
	                   }
	                   getRepositoryItemService().saveItemInTxn(version);
	               }
                }
            }
        }
        finally {
            // The result is closed even when a fetch or save throws, so the server-side cursor is
            // not leaked.
            queryResult.close();
        }        
    }
    
    private IDataQuery getDataQueryConfigurationChildren(){
        BaseConfigurationQueryModel.ConfigurationQueryModel config = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(config);
        // Arguments are bound in order: first the parent configuration handle, then the archived
        // flag.
        query.filter(config.parent()._eq(query.newItemHandleArg())._and(config.archived()._eq(query.newBooleanArg())));
        query.select(config.archived());
        return query;
    }

    private IItemQuery getItemQueryAllVersionsByConfiguration(){
        BaseVersionQueryModel.VersionQueryModel version = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(version);
        query.filter(version.configuration()._eq(query.newItemHandleArg()));
        return query;
    }

    private IItemQuery getItemQueryCurrentVersionsByConfiguration(){
        BaseVersionQueryModel.VersionQueryModel version = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(version);
        query.filter(version.configuration()._eq(query.newItemHandleArg()).
        		_and(version.current()._isTrue()));
        return query;
    }

    private IItemQuery getItemQueryNonCurrentVersionsByConfiguration(){
        BaseVersionQueryModel.VersionQueryModel version = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(version);
        query.filter(version.configuration()._eq(query.newItemHandleArg()).
        		_and(version.current()._isFalse()));
        return query;
    }
    
    /**
     * Returns true if the there are any unarchived children below the given configuration
     * 
     * @param configuration
     * @return true if at least one unarchived child exists
     * @throws TeamRepositoryException 
     */
    private boolean checkForUnarchivedChildren(Configuration configuration)
    		throws TeamRepositoryException {
        // The query binds the parent handle and archived = false, so any row means at least one
        // unarchived child; the row content is never read.
        IDataQueryResult queryResult = getServerQueryService().queryData(getDataQueryConfigurationChildren(), new Object[]{configuration.getItemHandle(), false});
        try {
            if (!queryResult.hasNext()) {
                return false;
            }
        }
        finally {
            queryResult.close();
        }
        return true;
    }

    /**
	 * {@inheritDoc}
	 */    
    @Override
    public void archiveConfiguration(String configurationId) throws TeamRepositoryException {
        long start = startCounter();
        // Null is rejected here; an unknown id fails later with ItemNotFoundException inside the
        // transaction.
        if (configurationId == null)
            throw new TeamRepositoryException("ConfigurationId cannot be null");

        internalArchiveConfiguration(configurationId);
        updateCounter(PUBLIC_CLASS_NAME + "archiveConfiguration", start);
    }
    
    
}
