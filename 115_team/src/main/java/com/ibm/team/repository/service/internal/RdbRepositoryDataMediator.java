package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;
import com.ibm.team.repository.common.ContentStorageException;
import com.ibm.team.repository.common.DatabaseResourceExhaustedException;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.internal.validation.GenericItemValidator;
import com.ibm.team.repository.common.internal.validation.IInternalItemValidator;
import com.ibm.team.repository.common.internal.validation.StringSizeConstraintErrorStatus;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorRecordHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.model.RepositoryRootHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.repository.common.model.UnmanagedItemHandle;
import com.ibm.team.repository.common.model.query.BaseRepositoryRootQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import com.ibm.team.repository.migration.internal.blackboard.dataaccess.BlackboardMigrationMediatorService;
import com.ibm.team.repository.migration.internal.dataaccess.IMigrationMediator;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.internal.dataaccess.FlushingMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IBlackboardMigrationMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IGenericMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMigrationMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.MediatorUtils;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.dataaccess.VersionTable;
import com.ibm.team.repository.service.internal.dataaccess.delete.UnclaimedContentCleanup;
import com.ibm.team.repository.service.internal.db.filestorage.CompressionMethod;
import com.ibm.team.repository.service.internal.db.filestorage.ContentStorage;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.db.util.JdbcDBBuilder;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.permission.read.content.IContentReadPermissionChecker;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediator;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediatorService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdb.TransactionalCurrentStateCache;
import com.ibm.team.repository.service.internal.rdb.ConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionProvider;
import com.ibm.team.repository.service.internal.rdb.PluggableJdbcDbBuilder;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdb.TransactionalStateCache;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.internal.util.ItemURLRewriter;
import com.ibm.team.repository.service.internal.util.PreSaveCopier;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.internal.vvc.UnpersistedConfiguration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelFactory;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.internal.util.AbstractQueryableJPIMappingHelper;
import com.ibm.team.repository.service.mapping.internal.util.PotentialMappingURLCollector;
import com.ibm.team.repository.service.mapping.internal.util.QueryableItemURLUpdateHelper;
import com.ibm.team.repository.service.mapping.internal.util.QueryableJPIMappingInsertHelper;
import com.ibm.team.repository.service.mapping.internal.util.QueryableJPIMappingRemover;
import com.ibm.team.repository.service.mapping.internal.util.QueryableJPIMappingUpdateHelper;
import com.ibm.team.repository.service.mapping.internal.util.QueryableJPIURLToURLMappingRemover;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Holds mutable state for the transaction in progress: the connection, the queued changes, the
 * optimistic locks, the change marks and the listeners. rolledBack clears all of these. On the
 * commit path, preCommitNotify clears the queued changes, locks and marks, and postCommitNotify
 * clears the marks again and drops the listeners.
 */
public class RdbRepositoryDataMediator implements IRdbRepositoryDataMediator, IMigrationMediator, IItemContextMediator, IURLMappingMediator {

	/**
	 * Outer message used when preCommitNotify rewraps a failure from replaying deferred work. The
	 * exception type is kept, and the request-origin exception is attached as the cause.
	 */
	private final static String DEFERRED_OPERATION_FAILED = "Deferred operation failed"; //$NON-NLS-1$
	
	/**
	 * SAVE is set by queuePendingState and DELETE by queuePendingDelete. INCOMPLETE_SAVE is set by
	 * invalidateCachedItemAfterTxn. Only INCOMPLETE_SAVE entries are acted on at the end of
	 * preCommitNotify, where their cached copies are invalidated. The DELETE mark is what
	 * hasBeenDeletedFromRepoInTxn reads.
	 */
	private static enum ChangeType { SAVE, INCOMPLETE_SAVE, DELETE };
	
	protected static final Log logger = LogFactory.getLog(RdbRepositoryDataMediator.class);
	/**
	 * Fixed false flag that saveItemInTxn passes to PreSaveCopier.copy.
	 */
	private static final boolean UNCLAIMED_CONTENT = false;
	/**
	 * removeHistoricalContent compares this by identity with the target class of each containment
	 * reference, to pick out the references that hold Content values.
	 */
	private static final EClass CONTENT = RepositoryPackage.eINSTANCE.getContent();
	/**
	 * Shared zero-length result returned by the history fetches when nothing is left to report.
	 * Because its length is zero, callers cannot change its contents.
	 */
	private final static Item EMPTY_HISTORIED_ITEMS[] = new Item[] {};
	private final IComponentMetadataProviderManagerService cmpms;
	/**
	 * Transactional cache of current states, keyed by managed item handle. It is read by
	 * internalFetchCurrentState and fetchItems and updated by queuePendingState,
	 * queuePendingDelete and the invalidation methods.
	 */
	private final TransactionalCurrentStateCache currentCache2;
	/**
	 * Transactional cache of individual item states, used by fetchState and fetchStates. Every
	 * queued save adds to it and every queued delete removes from it, for managed and unmanaged
	 * items alike.
	 */
	private final TransactionalStateCache stateCache2;
	/**
	 * txConnection and connProvider are each derived lazily from the other by their getters, so
	 * setting either one is enough before the first data access.
	 */
	private Connection txConnection;
	private IConnectionProvider connProvider;
	/**
	 * Deferred changes, keyed by configuration and then by item id. Filled by saveItemInTxn and
	 * deleteItemInTxn and emptied after executePendingChanges has replayed them.
	 */
	private PendingRepositoryChanges pendingRepositoryChanges = new PendingRepositoryChanges();
	/**
	 * Keyed by item id, so a second abortTxnIfModified call for the same item replaces the first
	 * lock. A save or delete of that item through this mediator removes the lock.
	 */
	private Map<UUID, OptimisticItemLock> optimisticLocks = new HashMap<UUID, OptimisticItemLock>();
	/**
	 * Change mark per item for the whole transaction. It outlives the replay of pending changes
	 * and is cleared by preCommitNotify, postCommitNotify and rolledBack.
	 */
	private Map<IItemHandle, ChangeType> pendingChangeTypes = ItemUtil.createItemIdKeyMap();
	/**
	 * Memo for serviceFor(EClass), so cmpms is consulted once per EClass. Only non-null services
	 * are stored, because a missing service throws.
	 */
	private Map<EClass, IMediatorService> services = new HashMap<EClass, IMediatorService>();
	private final PreSaveCopier preSaveCopier = new PreSaveCopier();
	/**
	 * Memo for serviceFor(IItemHandle), keyed by item type rather than EClass. It is sized for 128
	 * types.
	 */
	private Map<IItemType, IMediatorService> mediators = new HashMap<IItemType, IMediatorService>(128);
	private BlackboardMigrationMediatorService blackboardMediator;
	/**
	 * Defaults to true and can be switched off through a repository service property. Even when it
	 * is false, the fetch methods still ask for a copy whenever a partial property set is
	 * requested, so that reducing the item never changes the cached instance.
	 */
	private final boolean makeCopiesOfCachedItems = RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.performance.copyItemOnCacheFetch", true);
	private ReadAccessHelper readAccessHelper = new ReadAccessHelper();
	/**
	 * Notified before commit, after pending writes, after commit and after rollback. The list is
	 * emptied after commit or rollback, so a registration lasts only to the end of the current
	 * transaction.
	 */
	private ArrayList<IRepositoryDataMediatorListener> listeners = new ArrayList<IRepositoryDataMediatorListener>();

    /**
     * Only the blackboard service is built here. The per-type services are resolved lazily through
     * serviceFor, and the connection is supplied later through setTxConnection or
     * setConnectionProvider.
     */
    public RdbRepositoryDataMediator(IComponentMetadataProviderManagerService cmpms, TransactionalCurrentStateCache currentCache2, TransactionalStateCache stateCache2) throws InternalRepositoryException {
		this.cmpms = cmpms;
		this.currentCache2 = currentCache2;
		this.stateCache2 = stateCache2;
	    blackboardMediator = new BlackboardMigrationMediatorService(cmpms);
	}

	/**
	 * Obtains a connection from the provider the first time it is needed and then reuses it. When
	 * neither a connection nor a provider has been set, this returns null, and that null is what
	 * the mediator services receive.
	 */
	public Connection getTxConnection() throws InternalRepositoryException {
	    if ((txConnection == null) && (connProvider != null))
	        txConnection = connProvider.getConnection();
		return txConnection;
	}
	public void setTxConnection(Connection txConnection) {
	    this.txConnection = txConnection;
	}
	
	/**
	 * Wraps an explicitly set connection in a StandardConnectionProvider. The caches load through
	 * this provider, so they read on the same connection the writes use. Returns null only when
	 * nothing has been set.
	 */
	public IConnectionProvider getConnectionProvider() {
        if ((connProvider == null) && (txConnection != null))
            connProvider = new ConnectionPoolService.StandardConnectionProvider(txConnection);
        return connProvider;
    }
	
    public void setConnectionProvider(IConnectionProvider connProvider) {
        this.connProvider = connProvider;
    }
	
	public RepositoryQueryRewriter getQueryRewriter() throws InternalRepositoryException {
	    return cmpms.getMediatorDependencies().getQueryRewriter();
	}
	
	public IDbProvider getProvider() {
		return cmpms.getDbProvider();
	}
	
	public MediatorDependencies getDependencies() throws InternalRepositoryException{
		return cmpms.getMediatorDependencies();
	}
	
	/**
	 * Returns the memoized service when there is one, and otherwise asks cmpms. A type without a
	 * service is logged as an error and rejected with InternalRepositoryException, so every caller
	 * gets back either a service or an exception.
	 */
	public IMediatorService serviceFor(EClass aType) throws InternalRepositoryException {
		if (services.containsKey(aType)) {
			return services.get(aType);
		}
		IMediatorService service = cmpms.getMediatorService(aType);
		if (service == null) {
			String aMsg = Msg.create("no service found for ", aType);
			logger.error(aMsg);
			throw new InternalRepositoryException(aMsg);
		}
		services.put(aType, service);
		return service;
	}
	
	/**
	 * Resolves the service in three steps, each with its own failure message: handle to item type,
	 * item type to EClass through its adapter, and EClass to service through cmpms. The result is
	 * memoized per item type. Only fetchStatesForExport uses this overload.
	 */
	private IMediatorService serviceFor(IItemHandle handle) throws InternalRepositoryException {
        IItemType type = handle.getItemType();
        if (type == null) {
            String s = handle.toString();
            String msg = NLS.bind("Unable to find Item Type for handle: {0}", s); //$NON-NLS-1$
            throw new InternalRepositoryException(msg);
        }
        IMediatorService svc = mediators.get(type);
        if (svc != null)
            return svc;
        EClass cls = (EClass)type.getAdapter(EClass.class);
        if (cls == null) {
            String s = handle.toString();
            String msg = NLS.bind("Unable to find EClass for handle: {0}", s); //$NON-NLS-1$
            throw new InternalRepositoryException(msg);
        }
        svc = cmpms.getMediatorService(cls);
        if (svc == null) {
            String s = handle.toString();
            String msg = NLS.bind("Unable to find IMediatorService for handle: {0}", s); //$NON-NLS-1$
            throw new InternalRepositoryException(msg);
        }
        mediators.put(type, svc);
        return svc;
    }

	/**
	 * Casts the general service for the type. A service registered for the type that does not
	 * implement the migration interface fails with ClassCastException instead of a repository
	 * exception.
	 */
	public IMigrationMediatorService migrationServiceFor(EClass aType) throws InternalRepositoryException {
		return (IMigrationMediatorService) serviceFor(aType);
	}
	
    public IBlackboardMigrationMediatorService blackboardMigrationService() {
        return blackboardMediator;
    }
    
    /**
     * Every item-context operation below goes through the service registered for
     * ContributorRecord, cast to the context interface.
     */
    public IItemContextMediatorService itemContextService() throws InternalRepositoryException{
    	return (IItemContextMediatorService) serviceFor(RepositoryPackage.eINSTANCE.getContributorRecord());
    }

	/**
	 * Reads the root's item id and state id with a query, then loads the full root through
	 * fetchItem, which goes through the current-state cache. Returns null when the query finds no
	 * root row. When there are several rows, only the first is used.
	 */
	public RepositoryRoot getRepositoryRoot(IComponentMetadataProviderManagerService cmpmService, IMappingService mappingService) throws TeamRepositoryException {
		if (logger.isDebugEnabled())
			logger.debug("-- start getRepositoryRoot"); //$NON-NLS-1$
		BaseRepositoryRootQueryModel.RepositoryRootQueryModel r = BaseRepositoryRootQueryModel.RepositoryRootQueryModel.ROOT;
		AstQuery q = (AstQuery)IItemQuery.FACTORY.newInstance(r);
		q.select(r.itemId(), r.stateId());
		
		// Passing null for the read-access override lets queryData decide by calling
		// isReadAccessControlled on this query.
		Object[] result = queryData(cmpmService, mappingService, q, new Object[] {}, null, null).toArray();
		if ((result == null) || (result.length == 0)) {
			if (logger.isDebugEnabled())
				logger.debug("-- end getRepositoryRoot"); //$NON-NLS-1$
			return null;
		}
		// Each result row is an Object[] whose columns follow the select order above: index 0 is
		// the item id and index 1 is the state id, both as strings.
		String rootItemId = (String)((Object[])result[0])[0];
		String rootStateId = (String)((Object[])result[0])[1];
		RepositoryRootHandle rootHandle = RepositoryFactory.eINSTANCE.createRepositoryRootHandle();
		rootHandle.setItemId(UUID.valueOf(rootItemId));
		rootHandle.setStateId(UUID.valueOf(rootStateId));
		RepositoryRoot root = (RepositoryRoot) fetchItem(rootHandle, IRepositoryItemService.COMPLETE);
		
		if (logger.isDebugEnabled())
			logger.debug("-- end getRepositoryRoot"); //$NON-NLS-1$
		
		return root;
	}
	
	/**
	 * Answers from the point of view of this transaction. A queued deferred change decides first:
	 * a pending delete means false and any other pending change means true. Unmanaged items are
	 * then checked in the database through their service, and managed items through the
	 * current-state cache, which loads missing entries.
	 */
	public boolean itemExists(IItemHandle handle) throws TeamRepositoryException {
	    PendingRepositoryChange prc = pendingRepositoryChanges.getPendingChange(handle);
	    if (prc != null) {
	        if (prc.isDelete()) {
	            return false; // Will be deleted from repository
	        }
	        return true; // Will exist in repository
	    }
	    // Unmanaged items are not kept in the current-state cache, so their existence is asked of
	    // the mediator service directly.
	    if (handle.isUnmanaged()) {
	        Connection conn = getTxConnection();
	        EClass clazz = getEClassForHandle(handle);
	        IMediatorService svc = serviceFor(clazz);
	        if (svc.itemExists(conn, (ItemHandle)handle)) {
	            return true;
	        }
	        return false;
	    }
	    // Loads without copying, because only the null check is needed. A missing item yields null
	    // and therefore false.
	    ManagedItem curState = internalFetchCurrentState((IManagedItemHandle)handle, false, IRepositoryItemService.COMPLETE);
    	if (curState == null) {
    	    return false;
    	}
    	return true;
	}

	/**
	 * Goes straight to the migration service on the transaction connection. Deferred changes that
	 * have not been replayed yet are not taken into account here.
	 */
	public boolean itemStateExists(IItemHandle itemHandle) throws InternalRepositoryException {
        Connection conn = getTxConnection();
        EClass clazz = getEClassForHandle(itemHandle);
        
        IMigrationMediatorService migrationService = migrationServiceFor(clazz);
        return migrationService.itemStateExists(conn, (ItemHandle)itemHandle);
	}
	
	/**
	 * Runs the constraint validator. A failed status goes through failIfNecessary, which may still
	 * let size-only failures pass when ignoreSizeConstraint is set.
	 */
	private void validateItem(IItem item, boolean ignoreSizeConstraint) throws PropertyConstraintException {
		IStatus status = IInternalItemValidator.INSTANCE.validateConstraints(item);
		if (!status.isOK()) {
			failIfNecessary(status, item, ignoreSizeConstraint);
		}
	}
	
	/**
	 * Variant that skips one feature. The import path uses it to leave the context id unchecked.
	 */
	private void validateItem(IItem item, EStructuralFeature featureToIgnore, boolean ignoreSizeConstraint) throws PropertyConstraintException {
		// The feature-ignoring overload exists only on GenericItemValidator, so the shared
		// validator instance is cast to it.
		GenericItemValidator itemValidator = (GenericItemValidator)IInternalItemValidator.INSTANCE;
		IStatus status = itemValidator.validateConstraints(item, featureToIgnore);			
		if (!status.isOK()) {
			failIfNecessary(status, item, ignoreSizeConstraint);
		}
	}

    /**
     * If the rewritten item fails validation but the original passes, the URL rewrite caused the
     * overflow and a distinct error is thrown. If the original fails too, its own constraint error
     * is thrown. A failure without a rewrite is rethrown as is.
     */
    private void validateItemWithPossibleRewrites(IItem itemToValidate, IItem itemBeforeRewrite, boolean isRewrite) throws TeamRepositoryException {
	    try {
            validateItem(itemToValidate, false);
        } catch (PropertyConstraintException e1) {
            if (isRewrite) {
                try {
                    // Validates the state from before the URL rewrite. If that state passes, the
                    // failure came from the rewrite, and the InternalRepositoryException thrown
                    // next is not caught by the PropertyConstraintException handler below, so it
                    // reaches the caller.
                    validateItem(itemBeforeRewrite, false);
                    String message = Messages.getServerString("RdbRepositoryDataMediator.URLRewriterFailedStringOverflow"); //$NON-NLS-1$
                    throw new InternalRepositoryException(message, e1);
                }
                catch (PropertyConstraintException e2) {
                    throw e2;
                }
            }
            throw e1;
        }
	}

	/**
	 * Tolerates a failure only when ignoreSizeConstraint is set, the status is a MultiStatus, and
	 * every child is a StringSizeConstraintErrorStatus. For example, children [size, size] return
	 * quietly, while [size, other] throw. A MultiStatus with no children also counts as size-only.
	 */
	private void failIfNecessary(IStatus status, IItem anItem, boolean ignoreSizeConstraint) throws PropertyConstraintException{
		if (status.isOK()) {
			return;
		}
		// Tolerate failures due to size constraints if requested
	    if (ignoreSizeConstraint && (status instanceof MultiStatus)) {
	    	boolean sizeIssue = true;
	        for (IStatus child : ((MultiStatus) status).getChildren()) {
	            if (!(child instanceof StringSizeConstraintErrorStatus)) {
	            	sizeIssue = false;
	            	break;
	            }
	        }
	        if (sizeIssue)
	        	return;
	    }
		
		// statusToString casts the status to MultiStatus, so a status reaching this point is
		// expected to be one. A null message, meaning no children, returns without throwing. The
		// exception carries the item's handle as data.
		String msg = statusToString(status);
		if (msg != null) {
			PropertyConstraintException ex = new PropertyConstraintException(msg);
			ex.setData(anItem.getItemHandle());
			throw ex;
		}
	}
	
	/**
	 * Builds the parent message followed by one tab-indented line per child. It returns null when
	 * there are no children, which makes failIfNecessary accept that status.
	 */
	private String statusToString(IStatus status) {
		final StringBuffer sb = new StringBuffer();
		sb.append(status.getMessage());
		boolean shouldReport = false;
		for (IStatus child : ((MultiStatus) status).getChildren()) {
			shouldReport = true;
			sb.append("\n\t").append(child.getMessage()); //$NON-NLS-1$
		}
		if (shouldReport) {
			return sb.toString();
		}
		return null;
	}

    /**
     * Decides whether URL rewriting runs on save. Without a JPI mapping service, or with one that
     * holds no mappings, nothing is rewritten.
     */
    private boolean hasMappings() throws TeamRepositoryException {
		IJPIMappingService mappingService = getDependencies().getJPIMappingService();
		if (mappingService == null)
		    return false;
		return mappingService.hasMappings();
	}

	/**
	 * Convenience overload for an ordinary deferred save, with deleteHistory set to false so that
	 * predecessor and staleness checks apply.
	 */
	public UUID saveItemInTxn(IItem workingCopy, IContributorHandle contrib, IInternalContentService contentSvc) throws TeamRepositoryException {
	    return saveItemInTxn(workingCopy, contrib, contentSvc, false);
	}

    /**
     * Queues a save for replay at commit instead of writing now, but updates the caches at once so
     * that reads later in the transaction see the new state. Returns the state id of the copy that
     * will be persisted.
     */
    public UUID saveItemInTxn(IItem workingCopy, IContributorHandle contrib, IInternalContentService contentSvc, boolean deleteHistory) throws TeamRepositoryException {
		// Looks up the deferred change for this item under the current configuration, or under the
		// non-configuration-aware group when the item is not treated as configuration aware.
		PendingRepositoryChange prc = pendingRepositoryChanges.getPendingChange(workingCopy);
		Item predecessorState = null;
		// With deleteHistory set, every predecessor and staleness check is skipped and
		// predecessorState stays null. The copier then receives no predecessor, and the change is
		// queued with addSave.
		if (!deleteHistory) {
		    if (prc != null) {
		        // The item already has a queued delete in this transaction, so saving it again is
		        // treated as saving an item that no longer exists.
		        if (prc.isDelete()) {
		            throw new ItemNotFoundException(workingCopy);
		        }
				if (!workingCopy.isUnmanaged()) {
					// For managed items, the last state queued in this transaction becomes the
					// predecessor, so several deferred saves chain one after another: save 1
					// produces S1, and save 2 must name S1 as its predecessor.
					predecessorState = prc.getLatestChange();
				}
		    }
		    else { 
		        // Catches items deleted earlier in this transaction through the direct delete
		        // path, which sets the DELETE mark but queues no deferred change.
		        if (hasBeenDeletedFromRepoInTxn(workingCopy)) {
		            throw new ItemNotFoundException(workingCopy);
		        }
		        if (workingCopy.isUnmanaged() || ((ManagedItem)workingCopy).isNewItem()) {
                    // creates do not need to fetch current state to check predecessor
                }
                else  {
                    IManagedItemHandle handle = (IManagedItemHandle)workingCopy.getItemHandle();
                    // For an existing managed item with no queued change, the predecessor is its
                    // current state from the cache. An item that cannot be found there is reported
                    // as not found.
                    predecessorState = internalFetchCurrentState(handle, false, IRepositoryItemService.COMPLETE);
                    if (predecessorState == null) {
                        throw new ItemNotFoundException(workingCopy);
                    }
                }
		    }
	        // The working copy records the state it was based on: the working-copy predecessor for
	        // auditables and the predecessor for simple items. For example, if the current state
	        // is S2 and the copy was based on S1, this raises StaleDataException unless the
	        // deferred-inserts branch applies.
	        if (predecessorState != null) {
                UUID wcPredStateId;
                if (workingCopy.isAuditable()) {
                    Auditable a = (Auditable) workingCopy;
                    wcPredStateId = a.getWorkingCopyPredecessor();
                } else {
                    SimpleItem s = (SimpleItem) workingCopy;
                    wcPredStateId = s.getPredecessor();
                }
            // Working on an already saved working copy, might be able to keep the same predecessor id
            // and at least allow another save, if an auditable.

                        if (!predecessorState.getStateId().equals(wcPredStateId)) {

                            // The system property is read on every call. When it is set and the
                            // item is auditable, a mutable copy of the predecessor is relabelled
                            // with the working copy's predecessor id, so the mismatch is accepted
                            // instead of rejected.
                            boolean deferredItemInsertsMode = Boolean.getBoolean("com.ibm.team.repository.service.internal.deferredItemInsertsMode"); //$NON-NLS-1$

                            if (deferredItemInsertsMode && workingCopy.isAuditable()) {
                                Auditable a = (Auditable) workingCopy;
                                predecessorState = (Auditable) predecessorState.getWorkingCopy();
                                predecessorState.setStateId(a.getPredecessor());
                            }
                        	else 
	        					throw new StaleDataException(workingCopy, predecessorState);
	        			}
            }
        }
        // The modification time is the row receiver's transaction time for this connection. When
        // that is not available, the current time from the time service is used.
        Timestamp modified = IRowReceiver.Locator.getRowReceiver(getTxConnection(), this.cmpms.getMediatorDependencies()).transactionTime();
        if (modified == null)
            modified = this.cmpms.getMediatorDependencies().getTimeService().getCurrentTimestamp();
		Collection<IContent> foundContent = new ArrayList<IContent>();
		// Builds the new state from the predecessor and the working copy. Content references found
		// along the way are collected into foundContent, and contrib and the timestamp are passed
		// in.
		Item itemToCache = preSaveCopier.copy(predecessorState, workingCopy, foundContent,
                modified, contrib, UNCLAIMED_CONTENT, getTxConnection(), getDependencies().getJPIMappingService(), this.cmpms,deleteHistory);
        // When URL mappings exist, a second copy is made with rewritten URLs and then validated.
        // That rewritten copy is what gets persisted and claims content, while itemToCache,
        // without the rewrite, goes into the caches.
        Item readyToSave = hasMappings() ? createImmutablePersistentCopyForSave(getTxConnection(), itemToCache, true) : itemToCache;
        if (!foundContent.isEmpty()) {
			// Content is saved only when the copier found content references, and it is saved
			// against the copy that will be persisted.
			contentSvc.saveAllContent(readyToSave, this);
        }
		
		// The first deferred change for the item creates its entry. Later changes append to that
		// same entry.
		if (prc == null) {
			prc = new PendingRepositoryChange(readyToSave, (ContributorHandle) contrib);
			pendingRepositoryChanges.addPendingChange(readyToSave, prc);
		}
		
        // Created now only to capture this caller's stack. If replaying the change fails in
        // preCommitNotify, findRequestOrigin returns this exception so the failure points back to
        // the request that queued it.
        TeamRepositoryException origin = new TeamRepositoryException("deferred save failed"); //$NON-NLS-1$
        // Unmanaged items, existing items and history-deleting saves are queued with addSave. A
        // new managed item is queued with addCreate, which fails if the entry already holds states
        // or a delete.
        if (workingCopy.isUnmanaged() || !((ManagedItem)workingCopy).isNewItem() ||deleteHistory) {  
            prc.addSave(readyToSave, predecessorState, origin);
        }
        else {  
            prc.addCreate(readyToSave, origin);
		}
        // A save through this path supersedes any optimistic lock taken on the item, so
        // preCommitNotify will not check that lock against the new state.
        removeOptimisticLock(workingCopy);
        // The caches are updated with the unrewritten state straight away. Current-state
        // replacement is requested only for managed items. Passing isImmutable as true caches the
        // copier's result without copying it again.
        queuePendingState(itemToCache, predecessorState, !itemToCache.isUnmanaged(), true);
		return readyToSave.getStateId();
	}
	
	/**
	 * Lists a handle carrying a state id for every state queued by deferred saves. Items with a
	 * queued delete are skipped. The order follows the iteration of the hash maps, so it is
	 * unspecified.
	 */
	public List<IItemHandle> statesSavedInTxn() {
	    List<IItemHandle> result = new ArrayList<IItemHandle>();
	    Iterator<PendingRepositoryChange> it = pendingRepositoryChanges.iterator();
	    while (it.hasNext()) {
	        PendingRepositoryChange prc = it.next();
	        if (prc.isDelete()) 
	            continue;
	        prc.statesSavedInTxn(result);
	    }
	    return result;
	}
	
	/**
	 * Queues a delete for replay at commit. If the item has no entry yet, an item already deleted
	 * directly in this transaction is rejected. Otherwise a new entry is created, owned by this
	 * contributor.
	 */
	public void deleteItemInTxn(IItemHandle handle, IContributorHandle contrib) throws TeamRepositoryException {
	    PendingRepositoryChange prc = pendingRepositoryChanges.getPendingChange(handle);
	    if (prc == null) {
		    if (hasBeenDeletedFromRepoInTxn(handle))
		        throw new ItemNotFoundException(handle);
	        prc = new PendingRepositoryChange((ItemHandle)handle, (ContributorHandle) contrib);
	        pendingRepositoryChanges.addPendingChange(handle, prc);
	    }
	    // addDelete rejects a second delete, and also a contributor that differs from the one that
	    // created the entry. It drops any states queued earlier for the item.
	    prc.addDelete(contrib, new TeamRepositoryException("deferred delete failed")); //$NON-NLS-1$
	    removeOptimisticLock(handle);
	    // Removes cache entries now, using the entry's handle stripped of full state, so later
	    // fetches in this transaction no longer see the item.
	    queuePendingDelete(prc.handle, true);
	}
	
	/**
	 * Lists one handle without a state id for each item whose deferred change is a delete.
	 */
	public List<IItemHandle> itemsDeletedInTxn() { 
	    List<IItemHandle> result = new ArrayList<IItemHandle>();
	    Iterator<PendingRepositoryChange> it = pendingRepositoryChanges.iterator();
	    while (it.hasNext()) {
	        PendingRepositoryChange prc = it.next();
	        if (prc.isDelete()) {
	            ItemHandle handle = prc.handle;
	            IItemType type = handle.getItemType();
	            result.add(type.createItemHandle(handle.getItemId(), null));
    	    }
	    }
	    return result;
	}
	
	/**
	 * Fails at once if the item is missing or its current state differs from the one required.
	 * Otherwise it records a lock that preCommitNotify checks again. For example, if S3 is
	 * required and current, the call succeeds, but if another writer commits S4 before this
	 * transaction commits, applyLock raises StaleDataException.
	 */
	public void abortTxnIfModified(IManagedItemHandle requiredItemState) throws TeamRepositoryException {
		ManagedItem curState = internalFetchCurrentState(requiredItemState, false, IRepositoryItemService.COMPLETE);
		if (curState == null) {
			throw new ItemNotFoundException(requiredItemState);
		}
		UUID requiredStateId = requiredItemState.getStateId();
		UUID curStateId = curState.getStateId();
		if (!requiredStateId.equals(curStateId)) {
			throw new StaleDataException(requiredItemState, curState);
		}
		// The exception is created now only to carry this caller's stack. Its data is set to the
		// handle so findRequestOrigin can match a later failure back to this request.
		TeamRepositoryException ex = new TeamRepositoryException(""); //$NON-NLS-1$
		ex.setData(requiredItemState);
		OptimisticItemLock lockData = new OptimisticItemLock(requiredItemState, ex);
		UUID itemId = requiredItemState.getItemId();
		optimisticLocks.put(itemId, lockData);
	}
	
	private void removeOptimisticLock(IItemHandle handle) {
		optimisticLocks.remove(handle.getItemId());
	}
	
	/**
	 * Walks every deferred change in every configuration. A delete reports its handle, and a save
	 * reports each queued state, with a flag on the last one.
	 */
	public void visitPendingChanges(PendingChangesVisitor visitor) {
		Iterator<PendingRepositoryChange> it = pendingRepositoryChanges.iterator();
		while (it.hasNext()) {
			PendingRepositoryChange prc = it.next();
			prc.visitPendingChanges(visitor);
		}
	}
	
	public boolean hasPendingChanges(IItemHandle handle) {
	    return pendingRepositoryChanges.hasPendingChange(handle);
	}

	/**
	 * Every direct-write and import method calls this first, so an item cannot be written
	 * immediately through one path and through the deferred queue in the same configuration.
	 */
	private void assertHasNoPendingRepositoryChange(IItemHandle handle) throws InternalRepositoryException {
	    if (pendingRepositoryChanges.hasPendingChange(handle)) {
			String message = NLS.bind("Item {0} already has deferred changes, use new API methods.", handle.toString()); //$NON-NLS-1$
			throw new InternalRepositoryException(message);
		}
	}
	
	/**
	 * Sees only deferred deletes. Deletes made through the direct path are tracked by the DELETE
	 * mark that hasBeenDeletedFromRepoInTxn reads.
	 */
	private boolean willBeDeletedFromRepoInTxn(IItemHandle handle) {
	    PendingRepositoryChange prc = pendingRepositoryChanges.getPendingChange(handle);
	    if (prc == null) {
	        return false;
	    }
		return prc.isDelete();
	}
	
	/**
	 * Writes a new simple item at once. The unrewritten copy is made for the caches, and a
	 * rewritten, validated copy is made for the database.
	 */
	public void createSimpleItem(SimpleItem anItem) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start createSeimpleItem"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", anItem)); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(anItem);

		IMediatorService svc = getMediatorServiceFor(anItem);
	    // Both copies are taken from the caller's item before anItem is reassigned, so the cache
	    // copy keeps the URLs exactly as the caller gave them.
	    Item itemToCache = createImmutablePersistentCopyForCache(anItem, false);
	    Connection conn = getTxConnection();
	    Item itemToSave = createImmutablePersistentCopyForSave(conn, anItem, true);
	    anItem = (SimpleItem)itemToSave;
		svc.saveNew(conn, anItem);
	    // A new simple item has no predecessor. It is cached as the current state and also added
	    // to the state cache.
	    queuePendingState(itemToCache, null, true, true);
		
		if (logger.isDebugEnabled())
			logger.debug(Msg.create("-- end createSeimpleItem ==> ", anItem)); //$NON-NLS-1$
	}

	/**
	 * Resolves the service through the item's EObject adapter, so the concrete EClass decides, not
	 * the declared interface.
	 */
	private IMediatorService getMediatorServiceFor(IItem item) throws TeamRepositoryException {
		EObject object = (EObject)item.getAdapter(EObject.class);
		EClass clazz = object.eClass();
		return serviceFor(clazz);
	}
	
	public void createAuditable(Auditable anItem) throws TeamRepositoryException {
	    createAuditable(anItem, false);
	}
	
	public void createAuditableStateOnly(Auditable anItem) throws TeamRepositoryException {
	    createAuditable(anItem, true);
	}
	
	/**
	 * Shares one path between creating a full item and creating only its state row. The flag picks
	 * saveItemStateOnly or saveNew, and the caches are updated the same way in both cases.
	 */
	private void createAuditable(Auditable anItem, boolean itemStateTableOnly) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start createAuditable"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", anItem)); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(anItem);
		IMediatorService svc = getMediatorServiceFor(anItem);
	    Item itemToCache = createImmutablePersistentCopyForCache(anItem, false);
	    Connection conn = getTxConnection();
	    Item itemToSave = createImmutablePersistentCopyForSave(conn, anItem, true);
	    anItem = (Auditable)itemToSave;
	    if (itemStateTableOnly)
	        svc.saveItemStateOnly(conn, anItem);
	    else
	        svc.saveNew(conn, anItem);
	    queuePendingState(itemToCache, null, true, true);
		if (logger.isDebugEnabled())
			logger.debug(Msg.create("-- end createAuditable ==> ", anItem)); //$NON-NLS-1$
	}

	/**
	 * Updates an existing auditable at once, after checking its predecessor against the current
	 * state. The caches are updated only after the database update succeeds.
	 */
	public void saveAuditable(Auditable anItem) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start saveAuditable"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", anItem)); //$NON-NLS-1$
		}
		long start = now();
		// Read before anItem is replaced by the save copy below, so the check further on can
		// accept the predecessor the working copy started from.
		final UUID originalWorkingCopyPredecessor = anItem.getWorkingCopyPredecessor();

		assertHasNoPendingRepositoryChange(anItem);
		IMediatorService svc = getMediatorServiceFor(anItem);
		Item itemToCache = createImmutablePersistentCopyForCache(anItem, false);
	    Connection conn = getTxConnection();
	    Item itemToSave = createImmutablePersistentCopyForSave(conn, anItem, true);
	    anItem = (Auditable)itemToSave;
		
		// The current state, fetched through the cache using the item itself as the handle,
		// becomes the predecessor that the update is checked against.
		Auditable predecessorState = (Auditable)fetchItem(anItem, IRepositoryItemService.COMPLETE);
        boolean deferredItemInsertsMode = Boolean.getBoolean("com.ibm.team.repository.service.internal.deferredItemInsertsMode"); //$NON-NLS-1$

        // When the deferred-inserts property is set, a mutable copy of the current state is
        // relabelled with the item's predecessor id, so the staleness check below passes against
        // that id.
        if (deferredItemInsertsMode && (anItem.getPredecessor()!=null) && (predecessorState != null)) {
            predecessorState = (Auditable) predecessorState.getWorkingCopy();
            predecessorState.setStateId(UUID.valueOf(anItem.getPredecessor().getUuidValue()));
        }

		if ( predecessorState == null ) {
			throw new ItemNotFoundException(anItem);
		}
		// The initial working copy predecessor is accepted as well
		if (!predecessorState.getStateId().equals(anItem.getPredecessor()) && 
			!predecessorState.getStateId().equals(originalWorkingCopyPredecessor)
			) {
			throw new StaleDataException(anItem, predecessorState);
		}
		try {
			// The service can also detect staleness at row level, for example when the cached
			// state no longer matches the database.
			svc.update(conn, predecessorState, anItem);
		}
		catch(StaleDataException e){
			// If the item is out of sync with the database, invalidate the cache and then rethrow the exception.
			this.currentCache2.invalidateGlobal(anItem.getItemHandle());
			if (RdbRepositoryDataMediator.logger.isDebugEnabled()){
				RdbRepositoryDataMediator.logger.debug("Flushed an entry from the cache because of a StaleDataException: item handle=" + anItem.getItemHandle() + ", id=" + anItem.getItemId()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			throw e;
		}
		long elapsed = now() - start;
		if (logger.isDebugEnabled())
			logger.debug(Msg.create("--> save Auditable write took: ", Long.valueOf(elapsed))); //$NON-NLS-1$
        	// The caches receive the unrewritten copy, with the checked predecessor, and the
        	// optimistic lock is dropped, but only once the update has succeeded.
        	queuePendingState(itemToCache, predecessorState, true, true);
        	removeOptimisticLock(anItem);
        if (logger.isDebugEnabled())
        	logger.debug("-- end saveAuditable"); //$NON-NLS-1$
	}

	/**
	 * Deletes a simple item at once. Only the current state is removed.
	 */
	public void delete(SimpleItemHandle itemHandle, ContributorHandle contributor) throws TeamRepositoryException {
		doDelete(itemHandle, contributor, false);
	}

	/**
	 * Deletes an auditable at once, through the same path as simple items.
	 */
	public void delete(AuditableHandle auditableHandle, ContributorHandle contributor) throws TeamRepositoryException {
	    doDelete(auditableHandle, contributor, false);	    
	}
	
	/**
	 * Removes every state of the item, then removes content that is no longer referenced by any
	 * item. The empty keep list means no content of this item is kept.
	 */
	public void deleteAllStates(IConfigurationAwareItemHandle handle, ContributorHandle contributor) throws TeamRepositoryException {
	    doDelete((ItemHandle) handle, contributor, true);
	    ContentStorage contentStorage = newContentStorage();
	    contentStorage.removeUnreferencedContent(handle, Collections.emptyList());
	}

	/**
	 * Direct delete. The cache entries are removed and the DELETE mark is set before the service
	 * call, so they are already in place if the service reports the item as missing. The exception
	 * is logged at debug level and rethrown.
	 */
	private void doDelete(ItemHandle handle, ContributorHandle contributor, boolean deleteAllStates) throws TeamRepositoryException {
	    assertHasNoPendingRepositoryChange(handle);
		if (logger.isDebugEnabled()) {
			logger.debug("start delete"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", handle)); //$NON-NLS-1$
		}
		EClass clazz = getEClassForHandle(handle);
		try {
		    queuePendingDelete(handle, true);
		    if (deleteAllStates) {
                serviceFor(clazz).deleteAllStates(getTxConnection(), handle, contributor);
            } else {
                serviceFor(clazz).delete(getTxConnection(), handle, contributor);
            }
		}
		catch (ItemNotFoundException e) {
		    logger.debug(e);
            throw e;
        }
        removeOptimisticLock(handle);
		if (logger.isDebugEnabled())
			logger.debug("-- end delete"); //$NON-NLS-1$
	}

    /**
     * Removes the history of an auditable and keeps its current state. The handle's state id, if
     * it has one, must name the current state.
     */
    public void deleteHistory(AuditableHandle auditableHandle, ContributorHandle contributor) throws TeamRepositoryException {
        // Loads the current state without copying. It is needed for its state id and for the set
        // of content to keep.
        IAuditable auditable = (IAuditable)internalFetchCurrentState(auditableHandle, false, IRepositoryItemService.COMPLETE);

        if(!isAuditableCurrent(auditableHandle, auditable)) {
            String errorMessage = Messages.getServerString("RdbRepositoryDataMediator.DeleteHistoryItemNotCurrent"); //$NON-NLS-1$
            throw new IllegalArgumentException(errorMessage);
        }

        // A missing item is passed by isAuditableCurrent and is ignored here without error.
        if (auditable == null)
            return;
        if (logger.isDebugEnabled()) {
            logger.debug("start deleteHistory"); //$NON-NLS-1$
            logger.debug(Msg.create("parm => ", auditableHandle)); //$NON-NLS-1$
        }

        EClass clazz = getEClassForHandle(auditableHandle);
        try {
            // The configurations that contain the item are gathered before the delete, and only
            // for configuration-aware handles on a configuration-aware server, so their cache
            // entries can be invalidated afterwards.
            List<IConfigurationHandle> configsContainingItem = shouldTreatHandleAsConfigurationAware(auditableHandle) ?
                      getConfigurationsContainingItem((IConfigurationAwareItemHandle)auditableHandle, true, false) : Collections.<IConfigurationHandle>emptyList();
            // With deleteCurrent false, the current-state cache entry survives and only the state
            // cache entry goes. The DELETE mark is still set for the item, so later saves in this
            // transaction treat it as deleted.
            queuePendingDelete(auditableHandle, false);
            serviceFor(clazz).deleteHistory(getTxConnection(), auditableHandle, auditable.getStateId());
            ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
            IConfiguration currentConfig = TeamServiceContext.getCurrent().getConfiguration();
            try {
                // The cached current state is kept per configuration, so the context configuration
                // is switched to each containing configuration in turn before invalidating. The
                // finally block restores the caller's configuration.
                for (IConfigurationHandle configHandleContainingItem : configsContainingItem) {
                    IConfiguration configContainingItem = (IConfiguration)fetchItem((ItemHandle)configHandleContainingItem, IRepositoryItemService.COMPLETE);
                    TeamServiceContext.getCurrent().setConfiguration(configContainingItem);
                    currentCache2.invalidate(auditableHandle, curTxnStatus);
                }
            }
            finally {
                TeamServiceContext.getCurrent().setConfiguration(currentConfig);
            }
            // Content still referenced by the current state is kept, and other content tied to the
            // item is removed.
            removeHistoricalContent(auditable);
        }
        catch (ItemNotFoundException e) {
            logger.debug(e);
            throw e;
        }
        removeOptimisticLock(auditableHandle);
        if (logger.isDebugEnabled())
            logger.debug("-- end deleteHistory"); //$NON-NLS-1$
    }

    /**
     * A handle without a state id, or an item that could not be found, is treated as current.
     * Otherwise the state ids must be equal.
     */
    private boolean isAuditableCurrent(AuditableHandle auditableHandle, IAuditable auditable) {
        UUID auditableStateId = auditableHandle.getStateId();
        if(auditableStateId == null || auditable == null) {
            return true;
        }
        if(!auditable.getStateId().equals(auditableStateId)) {
        	return false;
        }
        return true;
    }

    /**
     * Collects every Content held in set containment references of the current state,
     * single-valued or many-valued, as the keep list. For example, a single reference to C1 and a
     * list [C2, C3] give the keep list [C1, C2, C3].
     */
    private void removeHistoricalContent(IAuditable auditable) throws TeamRepositoryException {
        if (auditable == null)
            return;
        ContentStorage contentStorage = newContentStorage();
        EObject eitem = (EObject)auditable;
        List<EReference> features = eitem.eClass().getEAllReferences();
        List<Content> contentToSave = new ArrayList<Content>();
        for (int i=0; i<features.size();i++) {
            EReference reference = features.get(i);
            if (!(reference.isContainment() && eitem.eIsSet(reference))) 
                continue;
            Object value = eitem.eGet(reference);
            boolean isContent = ItemUtil.getTargetClassIfFacade(reference)==CONTENT;
            List<?> values = null;
            if (reference.isMany()) {
                values = (List<?>) value;
                for (int j = 0; j < values.size(); j++) {
                    if (isContent)
                        contentToSave.add((Content) values.get(j));                
                }
            }
            else {
                if (value != null && isContent) {
                    contentToSave.add((Content) value);
                }
            }
        }
        contentStorage.removeUnreferencedContent(auditable, contentToSave);
    }

	/**
	 * Used only when the caller passes null as the read-access override.
	 */
	private boolean isReadAccessControlled(AstQuery query) {
	    return readAccessHelper.isReadAccessControlled(query);
	}

    
    
	/**
	 * Each call builds a new ExecuteDataQuery on the transaction connection. A null override is
	 * replaced by the answer from isReadAccessControlled.
	 */
	public List<Object[]> queryData(IComponentMetadataProviderManagerService cmpmService, IMappingService mappingService, AstQuery query, Object[] parms, Boolean overrideReadAccessControl, UUID[] contextIds)
    throws InternalRepositoryException, TeamRepositoryException {
	    ExecuteDataQuery anExec = new ExecuteDataQuery(cmpmService, mappingService, getTxConnection());
	    if (overrideReadAccessControl == null) {
	        overrideReadAccessControl = isReadAccessControlled(query);
	    }
		return anExec.doQueryData(query,parms, overrideReadAccessControl, contextIds);
	}
	
	/**
	 * Same setup as queryData, but returns a row fetcher from doServerQueryData instead of a
	 * materialized list.
	 */
	public QueryFetchRows serverQueryData(IComponentMetadataProviderManagerService cmpmService, IMappingService mappingService, AstQuery query, Object[] parms, Boolean overrideReadAccessControl, UUID[] contextIds)
    throws InternalRepositoryException, TeamRepositoryException {
	    ExecuteDataQuery anExec = new ExecuteDataQuery(cmpmService, mappingService, getTxConnection());
	    if (overrideReadAccessControl == null) {
	        overrideReadAccessControl = isReadAccessControlled(query);
	    }
		return anExec.doServerQueryData(query,parms, overrideReadAccessControl, contextIds);		
	}
	

	/**
	 * Creates an unmanaged item at once. It is queued with isCurrent false, so only the state
	 * cache is updated, because the current-state cache holds managed items only.
	 */
	public void createUnmanagedItem(UnmanagedItem anItem) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("-- start createVersionable");			 //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", anItem)); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(anItem);
		IMediatorService svc = getMediatorServiceFor(anItem);
    	Item itemToCache = createImmutablePersistentCopyForCache(anItem, false);
    	Connection conn = getTxConnection();
	    Item itemToSave = createImmutablePersistentCopyForSave(conn, anItem, true);
	    anItem = (UnmanagedItem)itemToSave;
		svc.saveNew(conn, anItem);
        queuePendingState(itemToCache, null, false, true);
		if (logger.isDebugEnabled()){
			logger.debug(Msg.create("-- end createVersionable ==> ", anItem)); //$NON-NLS-1$
		}
	}
	/**
	 * Saves an unmanaged item through the service's save with no predecessor check, then adds the
	 * new state to the state cache.
	 */
	public void saveUnmanagedItem(UnmanagedItem anItem) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("-- start saveVersionable"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", anItem)); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(anItem);
		IMediatorService svc = getMediatorServiceFor(anItem);
    	Item itemToCache = createImmutablePersistentCopyForCache(anItem, false);
    	Connection conn = getTxConnection();
	    Item itemToSave = createImmutablePersistentCopyForSave(conn, anItem, true);
	    anItem = (UnmanagedItem)itemToSave;
		svc.save(conn, anItem);
        queuePendingState(itemToCache, null, false, true);
		
		if (logger.isDebugEnabled())
			logger.debug("-- end saveVersionable"); //$NON-NLS-1$
	}
	
	/**
	 * Returns item ids as strings, in the same order as the handles. An empty array gives an empty
	 * array.
	 */
	static public String[] toItemIdValues(UnmanagedItemHandle[] handles) {
		String[] values = new String[handles.length];
		for (int i = 0; i < handles.length; i++ ) {
			UnmanagedItemHandle handle = handles[i];
			values[i] = handle.getItemId().getUuidValue();
		}
		return values;
	}
	
	/**
	 * A new ContentStorage is built on every call and bound to the current transaction connection.
	 */
	private ContentStorage newContentStorage() throws InternalRepositoryException {
	    return new ContentStorage(getTxConnection(), this.cmpms.getMediatorDependencies());
	}
	
	/**
	 * Storage failures are logged and rethrown as InternalRepositoryException with the content id
	 * in the message.
	 */
	public boolean contentExists(UUID contentID) throws InternalRepositoryException {
		boolean result = false;
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- start contentExists ==> ", contentID)); //$NON-NLS-1$
		}
		try {
		    ContentStorage fs = newContentStorage();
		    result = fs.contentExists(contentID);
		}
		catch (ContentStorageException e) {
			String msg = NLS.bind(Messages.getServerString("RdbRepositoryDataMediator.FailedToCheckContentExists"), contentID); //$NON-NLS-1$
			logger.error(msg, e);
			throw new InternalRepositoryException(msg, e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("-- end contentExists, returning =>" + result); //$NON-NLS-1$
		}
		return result;
	}
	
	/**
	 * Returns the id that ContentStorage reports for the updated content. Storage failures are
	 * wrapped the same way as in contentExists.
	 */
	public UUID updateContent(StoredContent aContent) throws InternalRepositoryException {
		UUID updatedUUID = null;
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- start updateFileContents ==> ", aContent)); //$NON-NLS-1$
		}
		ContentStorage fs = newContentStorage();
		try {
			updatedUUID = fs.updateContent(aContent);
		}
		catch (ContentStorageException e) {
			String msg = NLS.bind(Messages.getServerString("RdbRepositoryDataMediator.FailedToUpdate"), aContent); //$NON-NLS-1$
			logger.error(msg, e);
			throw new InternalRepositoryException(msg, e);
		}
		if (logger.isDebugEnabled()){
			logger.debug("--end updateFileContents"); //$NON-NLS-1$
		}
		return updatedUUID;
	}

    /**
     * Rewrites a stored state in place, keeping its state id, modified time and modifier. The item
     * must currently exist, and the state must be either the current one or a simple item's.
     */
    public void updateState(Item originalState, Item workingCopy) throws TeamRepositoryException {
        if (logger.isDebugEnabled()) {
            logger.debug(Msg.create("-- start updateState ==> ", workingCopy)); //$NON-NLS-1$
        }
        IManagedItemHandle handle = (IManagedItemHandle)workingCopy.getItemHandle();
        Item currentState = internalFetchCurrentState(handle, false, IRepositoryItemService.COMPLETE);
        if (currentState == null) {
            throw new ItemNotFoundException(workingCopy);
        }
        boolean isCurrent;
        // Simple items have only one stored state, so it is current by definition. An auditable is
        // current only when the working copy's state id equals the current state's.
        if (originalState.isSimple()) {
        	isCurrent = true;
        }
        else {
        	isCurrent = currentState.sameStateId(workingCopy);
        }
        IItem predecessor = null;
        if(originalState.isAuditable()) {
            // For an auditable, its own predecessor state is handed to the copier. Other kinds get
            // null.
            predecessor = (IItem)((IAuditable)originalState).getPredecessorState();
        }
        boolean isRewrite = hasMappings();
        Collection<IContent> foundContent = new ArrayList<IContent>();
        // copyForUpdate keeps the original state id, modification time and modifier, and rewrites
        // URLs when mappings exist.
        Item readyToSave = preSaveCopier.copyForUpdate(predecessor, workingCopy, foundContent,
                originalState.getModified(), 
                originalState.getModifiedBy(), 
                originalState.getStateId(),
                isRewrite, getTxConnection(), getDependencies().getJPIMappingService(), this.cmpms);

        // With a rewrite, a validation failure is checked against the original state, to tell
        // whether the rewrite caused it.
        validateItemWithPossibleRewrites(readyToSave, originalState, isRewrite);
        IMediatorService mediatorService = getMediatorServiceFor(readyToSave);
        Connection conn = getTxConnection();
        mediatorService.updateState(conn, originalState, readyToSave, isCurrent);

        // need to update the cache...
        ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
        // The rewritten state must not be served from the caches. The state entry is always
        // invalidated, and the current entry only when this state is current.
        stateCache2.invalidateState(originalState, curTxnStatus);
        if (isCurrent){
            currentCache2.invalidate((IManagedItemHandle)(originalState), curTxnStatus);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(Msg.create("-- end update state ==> ", workingCopy)); //$NON-NLS-1$
        }
    }

	/**
	 * ContentStorage must report exactly one stored row. A count of 0, or of 2, is treated as
	 * failure and raised as InternalRepositoryException.
	 */
	public void saveContent(StoredContent aContent) throws InternalRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- start saveFileContents ==> ", aContent)); //$NON-NLS-1$
		}
		ContentStorage fs = newContentStorage();
		try {
			final int i = fs.saveContent(aContent); 
			if (i != 1) {
				String msg = NLS.bind(Messages.getServerString("RdbRepositoryDataMediator.UnableToSave"), aContent); //$NON-NLS-1$
				logger.error(msg);
				throw new InternalRepositoryException(msg);
			}
		}
		catch (ContentStorageException e) {
			String msg = NLS.bind(Messages.getServerString("RdbRepositoryDataMediator.FailedToSave"), aContent); //$NON-NLS-1$
			logger.error(msg, e);
			throw new InternalRepositoryException(msg, e);
		}
		if (logger.isDebugEnabled()){
			logger.debug("--end saveFileContents"); //$NON-NLS-1$
		}
	}

	/**
	 * Streams stored content to the extractor. Any repository failure is logged and wrapped with
	 * the content id.
	 */
	public void readContent(UUID uuid, IStoredContentExtractor ex) throws InternalRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- start readFileContents ==> ", uuid.getUuidValue())); //$NON-NLS-1$
		}
		try {

		    ContentStorage fs = newContentStorage();
		    fs.readContent(uuid, ex);
			if (logger.isDebugEnabled()){
				logger.debug("--end saveFileContents"); //$NON-NLS-1$
			}
			
		} catch (TeamRepositoryException e) {
			String msg = NLS.bind(Messages.getServerString("RdbRepositoryDataMediator.FailedToRead"), uuid.getUuidValue()); //$NON-NLS-1$
			logger.error(msg, e);
			throw new InternalRepositoryException(msg, e);
		}
	}
	
	/**
	 * Returns the content's delta predecessor as reported by ContentStorage. Storage failures are
	 * wrapped.
	 */
	public UUID getContentDeltaPredecessor(UUID uuid) throws InternalRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- start getContentDeltaPredecessor ==> ", uuid.getUuidValue())); //$NON-NLS-1$
		}
		try {
		    ContentStorage fs = newContentStorage();
		    UUID predID = fs.getDeltaPredecessor(uuid);
			if (logger.isDebugEnabled()) {
				logger.debug("--end getContentDeltaPredecessor"); //$NON-NLS-1$
			}
			return predID;
		}
		catch (ContentStorageException e) {
			String msg = NLS.bind(Messages.getServerString("RdbRepositoryDataMediator.FailedToGetDeltaPredecessor"), uuid.getUuidValue()); //$NON-NLS-1$
			logger.error(msg, e);
			throw new InternalRepositoryException(msg, e);
		}
	}

	/**
	 * Stores incoming content with the current contributor record and its item type's database id
	 * as owner, then saves it through saveContent, which requires exactly one row written.
	 */
	public void rememberFutureContent(String contentType, LineDelimiter lineDelimiter, UUID contentId, UUID parentId, InputStream in, long length, long storedLength, CompressionMethod compressionMethod, HashCode contentHashCode, String encoding) throws TeamRepositoryException {
		final UUID contributorId = TeamServiceContext.getCurrent().getContributorRecordUUID();
		final int contributorTypeDBId = ItemTypesToDBIDs.INSTANCE.getDBID(IContributorRecord.ITEM_TYPE);
		StoredContent storedContent = new StoredContent(contentId, false, contributorId, contributorTypeDBId, in, length, storedLength, contentType, lineDelimiter, null, parentId, compressionMethod, contentHashCode, encoding);
		saveContent(storedContent);
	}

	/**
	 * Asks ContentStorage to claim the content for this item, or confirm an existing claim. A
	 * false answer means the content is missing and fails with a message naming the item and the
	 * content.
	 */
	public void claimOrConfirmContent(Item item, Content content, boolean isImport) 
	       throws TeamRepositoryException 
	{
		ContentStorage fs = newContentStorage();
		int owningItemTypeDBId = ItemTypesToDBIDs.INSTANCE.getDBID(item.getItemType());
		boolean contentExists = fs.claimOrConfirmContent(content, item.getItemId(), owningItemTypeDBId, isImport);
		if (!contentExists) {
		    String message = NLS.bind("Referenced content does not exist\n  item = {0}\n  content = {1}", //$NON-NLS-1$
		                              item.toString(), new Object[] {content.toString()});
		    throw new TeamRepositoryException(message);
		}
	}

	public List<StoredContent> getContentMetadata(List<?> contents) throws TeamRepositoryException {
		ContentStorage fs = newContentStorage();
		return fs.getContentMetadata(contents);
	}

    /**
     * The permission checker is given this mediator before the visit, so its checks can read items
     * through the same transaction. Failures are logged at debug level and wrapped with the
     * content id.
     */
    public void fetchContent(UUID contentId, IContentReceiver callback, IContentReadPermissionChecker contentReadPermissionChecker) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- start fetchContent ==> ", contentId)); //$NON-NLS-1$
		}
		try {
		    ContentStorage fs = newContentStorage();
		    List contentIdList = Collections.singletonList(contentId);
		    contentReadPermissionChecker.setRepositoryDataMediator(this);
		    fs.visitContentById(contentIdList, true, callback, contentReadPermissionChecker);
			if (logger.isDebugEnabled()){
				logger.debug("--end fetchContent"); //$NON-NLS-1$
			}
			
		} catch (TeamRepositoryException e) {
			String msg = NLS.bind(Messages.getServerString("RdbRepositoryDataMediator.FailedToFetch"), contentId.getUuidValue()); //$NON-NLS-1$
			logger.debug(msg, e);
			throw new InternalRepositoryException(msg, e);
		}
    }
	
    /**
     * Runs the cleanup on the transaction connection with the current query rewriter. SQL failures
     * are wrapped as repository exceptions.
     */
    public void cleanupUnclaimedContent(long maxUnclaimedAgeMs) throws InternalRepositoryException {	    
        UnclaimedContentCleanup ucc = new UnclaimedContentCleanup(maxUnclaimedAgeMs);
        try {
            ucc.run(getTxConnection(), getQueryRewriter());
        }
        catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }
    
    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * Each of these migration lookups converts the service's raw list into a typed array. The
     * casts hold only if the service's list contains UUID elements.
     */
    public UUID[] findAllItemIdsForType(EClass type) throws InternalRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start findAllItemIdsForType"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", type)); //$NON-NLS-1$
		}
		List uuidList = migrationServiceFor(type).findAllItemIds(getTxConnection());
		UUID[] uuidArray = new UUID[uuidList.size()];
		if (logger.isDebugEnabled())
			logger.debug("-- end findAllItemIdsForType"); //$NON-NLS-1$
		return (UUID[]) uuidList.toArray(uuidArray);
	}

    /**
     * Ids of items of this type modified before the given time, taken from the migration service.
     */
    public UUID[] findItemIdsModifiedBeforeForType(EClass type, Timestamp modifiedBefore)throws InternalRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start findItemIdsModifiedBefore"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", type)); //$NON-NLS-1$
		}
		List modifiedItems = migrationServiceFor(type).findItemIdsModifiedBefore(getTxConnection(), modifiedBefore);
		if (logger.isDebugEnabled())
			logger.debug("-- end findItemIdsModifiedBefore"); //$NON-NLS-1$

    UUID[] modifiedItemIds = new UUID[modifiedItems.size()];
    return (UUID[]) modifiedItems.toArray(modifiedItemIds);
	}
    
    /**
     * Ids of items of this type modified between the two given times.
     */
    public UUID[] findItemIdsModifiedBetweenForType(EClass type, Timestamp modifiedSince, Timestamp modifiedBefore) throws InternalRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start findModifiedItemIdsForType"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", type)); //$NON-NLS-1$
		}
		List modifiedItems = migrationServiceFor(type).findItemIdsModifiedBetween(getTxConnection(), modifiedSince, modifiedBefore);
		if (logger.isDebugEnabled())
			logger.debug("-- end findModifiedItemIdsForType"); //$NON-NLS-1$
		
		UUID[] modifiedItemIds = new UUID[modifiedItems.size()];
		return (UUID[]) modifiedItems.toArray(modifiedItemIds);
	}
    
	/**
	 * Ids of deleted items of this type within the given time range.
	 */
	public UUID[] findDeletedItemIdsForType(EClass type, Timestamp modifiedSince, Timestamp modifiedBefore) throws InternalRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start findDeletedItemsForType"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", type)); //$NON-NLS-1$
		}
		List deletedItems = migrationServiceFor(type).findDeletedItemIds(getTxConnection(), modifiedSince, modifiedBefore);
		if (logger.isDebugEnabled())
			logger.debug("-- end findDeletedItemsForType"); //$NON-NLS-1$
		
		UUID[] deletedItemIds = new UUID[deletedItems.size()];
		return (UUID[]) deletedItems.toArray(deletedItemIds);
	}

	/**
	 * The item type is mapped to its EClass through its adapter, and the work is delegated on the
	 * transaction connection.
	 */
	public IItemQueryResult fetchDeletedItems(IItemType itemType, Timestamp deletedAfter, Timestamp deletedBefore) throws TeamRepositoryException {
        if (logger.isDebugEnabled()) {
            logger.debug("start fetchDeletedItems"); //$NON-NLS-1$
            logger.debug(Msg.create("parm => ", itemType)); //$NON-NLS-1$
        }
        EClass eClass = (EClass)itemType.getAdapter(EClass.class);
        IItemQueryResult result = serviceFor(eClass).fetchDeletedItems(getTxConnection(), itemType, deletedAfter, deletedBefore);
        if (logger.isDebugEnabled())
            logger.debug("-- end fetchDeletedItems"); //$NON-NLS-1$
        return result;
    }

	/**
	 * Returns the states of one item modified before the given time, as handles.
	 */
	public IItemHandle[] fetchModifiedStatesBefore(EClass type, UUID itemId, Timestamp modifiedBefore) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start fetchModifiedStates"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", type)); //$NON-NLS-1$
		}
		List modifiedStates = migrationServiceFor(type).fetchModifiedStatesBefore(getTxConnection(), itemId, modifiedBefore);
		if (logger.isDebugEnabled())
			logger.debug("-- end fetchModifiedStatesBefore"); //$NON-NLS-1$
		
		IItemHandle[] modifiedStateHandles = new IItemHandle[modifiedStates.size()];
		return (IItemHandle[]) modifiedStates.toArray(modifiedStateHandles);
	}
	
	/**
	 * Same as the method above, with a lower time bound added.
	 */
	public IItemHandle[] fetchModifiedStates(EClass type, UUID itemId, Timestamp modifiedSince, Timestamp modifiedBefore) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start fetchModifiedStates"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", type)); //$NON-NLS-1$
		}
		List modifiedStates = migrationServiceFor(type).fetchModifiedStates(getTxConnection(), itemId, modifiedSince, modifiedBefore);
		if (logger.isDebugEnabled())
			logger.debug("-- end fetchModifiedStates"); //$NON-NLS-1$
		
		IItemHandle[] modifiedStateHandles = new IItemHandle[modifiedStates.size()];
		return (IItemHandle[]) modifiedStates.toArray(modifiedStateHandles);
	}
	
	/**
	 * Items are tracked by identity, so an instance listed more than once is processed once. Null
	 * entries, for states not found, are left in place.
	 */
	private <T extends Item> void reduceAndProtect(ArrayList<T> items, String[] properties) throws InternalRepositoryException  {
	    IdentityHashMap<T, Boolean> processed = new IdentityHashMap<T, Boolean>();
	    ListIterator<T> itr = items.listIterator();
	    while (itr.hasNext()) {
            T item = itr.next();
            if (item == null)
                continue;
            if (processed.containsKey(item))
                continue;
            processed.put(item, Boolean.TRUE);
			// Reference comparison: only the exact COMPLETE array skips reduction. An equal but
			// separate array is treated as a partial request.
			if (properties != IRepositoryItemService.COMPLETE)
				item = (T)MediatorUtils.reduceItemToRequestedProperties(item, properties);
            item.makeImmutable();
	    	item.protect(); // cached quantity, don't allow tampering
            // The reduced result is written back into the caller's list.
            itr.set(item);
        }
	}
	
	/**
	 * Freezes and protects each non-null element in place, without replacing any entry.
	 */
	private <T extends IItem> void makeImmutableAndProtect(Collection<T> items) {
        Iterator<T> itr = items.iterator();
        while (itr.hasNext()) {
            T item = itr.next();
            if (item == null)
                continue;
            item.makeImmutable();
	    	item.protect(); // cached quantity, don't allow tampering
        }
	}
	
	/**
	 * Single-item form, returning null for null so fetch results can be passed through directly.
	 */
	private <T extends IItem> T makeImmutableAndProtect(T item) {
		if (item == null)
			return null;
        item.makeImmutable();
    	item.protect(); // cached quantity, don't allow tampering
    	return item;
	}
	
	/**
	 * A request for a partial property set forces a copy, so reducing the item below cannot strip
	 * properties from the cached instance.
	 */
	private ManagedItem internalFetchCurrentState(IManagedItemHandle handle, boolean makeCopy, String[] properties) throws TeamRepositoryException {
        ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
        if (properties != IRepositoryItemService.COMPLETE)
            makeCopy = true;
        ManagedItem item = currentCache2.get(handle, getConnectionProvider(), curTxnStatus, makeCopy);
        if (item == null)
            return null;
        if (properties != IRepositoryItemService.COMPLETE)
            item = (ManagedItem)MediatorUtils.reduceItemToRequestedProperties(item, properties); // doesn't make a copy
        return item;
	}
	
	/**
	 * True after either a direct delete or a deferred delete in this transaction, until a later
	 * queued save replaces the mark with SAVE.
	 */
	private boolean hasBeenDeletedFromRepoInTxn(IItemHandle handle) {
	    ChangeType type = pendingChangeTypes.get(handle);
	    if (type == ChangeType.DELETE)
	        return true;
	    return false;
	}

	/**
	 * Copy for writing: URLs are rewritten when mappings exist, on the given connection.
	 */
	private Item createImmutablePersistentCopyForSave(Connection conn, Item anItem, boolean isValidateItem) throws TeamRepositoryException {
	    boolean isRewrite = true;
	    return createImmutablePersistentCopy(conn, anItem, isRewrite, isValidateItem);
	}
	
	/**
	 * Copy for caching: no rewrite, and no connection is needed.
	 */
	private Item createImmutablePersistentCopyForCache(Item anItem, boolean isValidateItem) throws TeamRepositoryException {
	    boolean isRewrite = false;
	    return createImmutablePersistentCopy(null, anItem, isRewrite, isValidateItem);
	}
	
	private Item createImmutablePersistentCopy(Connection conn, Item anItem, boolean isRewrite, boolean isValidateItem) throws TeamRepositoryException {
		// A redacted copy has properties removed, so persisting or caching it would store an
		// incomplete item.
		if (anItem.isRedactedCopy()) {
			throw new InternalRepositoryException("anItem redacted!"); //$NON-NLS-1$
		}
		Item itemCopy;
	    EObject original = (EObject)anItem.getAdapter(EObject.class);
		// The simple item's predecessor is set on the copy from the original explicitly, after the
		// persistent copy is made.
		EObject immutableCopy = ItemEmfUtils.copyPersistent(original);
		itemCopy = (Item)immutableCopy;
        if(anItem.isSimple())
    		((SimpleItem)itemCopy).setPredecessor(((SimpleItem) anItem).getPredecessor());
        // Validation runs after the rewrite, against the original, so a failure can be traced to
        // the rewrite when that is its cause.
        if(isRewrite) 
            rewriteItemOnSave(itemCopy, conn);
        if(isValidateItem)
            validateItemWithPossibleRewrites(itemCopy, anItem, isRewrite);

		itemCopy.makeImmutable();
    	itemCopy.protect(); // cached quantity, don't allow tampering
		
		return itemCopy;
	}
	
    /**
     * Rewrites URLs in the item and records queryable JPI mappings, but only when mappings exist.
     */
    private void rewriteItemOnSave(Item item, Connection conn) throws TeamRepositoryException {
		boolean isRewrite = hasMappings();
        if (isRewrite) {
		    ItemURLRewriter.rewriteItemAndPopulateQueryableJPIMapping(item, getDependencies().getJPIMappingService(), true, this.cmpms, conn);
		}
    }

	/**
	 * Removes an item from the caches for this transaction and sets its DELETE mark. deleteCurrent
	 * false keeps the current-state entry, as deleteHistory needs.
	 */
	private void queuePendingDelete(ItemHandle handle, boolean deleteCurrent) throws TeamRepositoryException {
	    // The handle is normalized to the full-state-free form, so the mark and cache keys match
	    // the ones used elsewhere.
	    handle = getItemHandle(handle);
	    pendingChangeTypes.put(handle, ChangeType.DELETE);
		ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
        if (!handle.isUnmanaged()) {
            // Contributors of the record's identities are cached as well, so their entries are
            // dropped too. The record is looked up without copying, only to read its identities.
            if (handle instanceof ContributorRecordHandle) {
                // the contributors of the record's identities are cached as well
                ContributorRecord cr = (ContributorRecord) currentCache2.get(
                        (IManagedItemHandle) handle, getConnectionProvider(), curTxnStatus, false);
                if (cr != null) {
                    for (Object o1 : cr.getIdentities()) {
                        ContributorIdentity id = (ContributorIdentity) o1;                        
                        ContributorHandle ch = (ContributorHandle) IContributor.ITEM_TYPE.createItemHandle(id.getId(), null);
                        if (deleteCurrent)
                            currentCache2.delete(ch, curTxnStatus);
                        stateCache2.delete(ch, curTxnStatus);
                    }
                }
            }
            if (deleteCurrent) {
                currentCache2.delete((IManagedItemHandle)handle, curTxnStatus);
                // Items of a type that can be stored in the common configuration may also be
                // cached under it. The entry is removed there too, and the caller's configuration
                // is restored in finally.
                if (SimpleServerDescription.INSTANCE.isConfigurationAware() && handle.getItemType().isStoreableInCommonConfiguration()) {
                    TeamServiceContext currentTSC = TeamServiceContext.getCurrent();
                    IConfiguration oldConfiguration = currentTSC.getConfiguration();
                    currentTSC.setConfiguration(UnpersistedConfiguration.COMMON_CONFIGURATION);
                    try {
                        currentCache2.delete((IManagedItemHandle)handle, curTxnStatus);
                    } finally {
                        currentTSC.setConfiguration(oldConfiguration);
                    }
    
                }
            }
        }
        // The state cache entry is removed for managed and unmanaged items alike.
        stateCache2.delete(handle, curTxnStatus);
	}


/**
 * Updates the caches, then marks the item as saved, replacing any earlier mark, including DELETE.
 */
public void queuePendingState(Item newItem, Item predecessorState, boolean isCurrent, boolean isImmutable) throws TeamRepositoryException {
	updateCachesWithPendingState(newItem, predecessorState, isCurrent, isImmutable);
	pendingChangeTypes.put(newItem.getItemHandle(), ChangeType.SAVE);
}

/**
 * Puts a newly written state into the caches of the active transaction. The current state is
 * replaced only when isCurrent is set, and the state cache gets the new state in every case.
 */
public void updateCachesWithPendingState(Item newItem, Item predecessorState, boolean isCurrent, boolean isImmutable) throws TeamRepositoryException {
	ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
	if (curTxnStatus == null)
	    throw new InternalRepositoryException("Must be in a transaction"); //$NON-NLS-1$	
    // A mutable item is first turned into a protected copy, so later edits by the caller cannot
    // reach the cache.
    if (!isImmutable) {
        Item temp = createImmutablePersistentCopyForCache(newItem, false);
        newItem = temp;
    }
	// Cached contributor entries depend on the record's identities. Both the old identities and
	// the new ones are invalidated. For example, {A} becoming {A, B} invalidates A and B, and {A}
	// becoming {B} also invalidates A and B.
	if (newItem instanceof ContributorRecord) {
	    ContributorRecord cr = (ContributorRecord)newItem;
	    if (predecessorState != null) {
    		ContributorRecord prevCr = (ContributorRecord)predecessorState;
    		for (Object o : prevCr.getIdentities()) {
    			ContributorIdentity id = (ContributorIdentity) o;                        
    			ContributorHandle ch = (ContributorHandle) IContributor.ITEM_TYPE.createItemHandle(id.getId(), null);
    			stateCache2.invalidate(ch, curTxnStatus);
    			currentCache2.invalidate(ch, curTxnStatus);
    		}
	    }
        for (Object o : cr.getIdentities()) {
            ContributorIdentity id = (ContributorIdentity) o;                        
            ContributorHandle ch = (ContributorHandle) IContributor.ITEM_TYPE.createItemHandle(id.getId(), null);
            stateCache2.invalidate(ch, curTxnStatus);
            currentCache2.invalidate(ch, curTxnStatus);
        }
	}
	if (isCurrent) {
		// Only managed items reach this point with isCurrent set, which the cast depends on.
		currentCache2.replace((ManagedItem)newItem, curTxnStatus);
	}
	stateCache2.add(newItem, curTxnStatus);
}

    /**
     * Rejects both a missing transaction and one already done. All cache work goes through the
     * status returned here.
     */
    private ITransactionStatus getCurrentTransactionStatus() {
		ITransactionStatus curTxnStatus = RepositoryDatabase.getCurrentDatabase().getCurrentTransactionStatus();
		if (((curTxnStatus != null) && !curTxnStatus.isDone()))
			return curTxnStatus;
		throw new IllegalStateException("Should be in an active transaction"); //$NON-NLS-1$		
	}
    
    /**
     * Called before commit. It notifies listeners, replays all deferred changes, checks every
     * optimistic lock, and then invalidates items marked INCOMPLETE_SAVE. Any failure is rewrapped
     * with the stack of the request that caused it.
     */
    public void preCommitNotify() throws TeamRepositoryException { 
        for (IRepositoryDataMediatorListener l : listeners) {
            l.preTransactionCommit();
        }
        // Identity keys: an origin is found by the same handle or state object that was registered
        // during replay or lock checking, unless findRequestOrigin's item-id fallback applies.
        Map<IItemHandle, TeamRepositoryException> requestOrigins = new IdentityHashMap<IItemHandle, TeamRepositoryException>();
        try {
            executePendingChanges(requestOrigins);
            Iterator<OptimisticItemLock> itr = optimisticLocks.values().iterator();
            while (itr.hasNext()) {
                OptimisticItemLock lockData = itr.next();
                // Locks are checked after the replay, so they are compared against the state that
                // includes this transaction's own writes.
                lockData.applyLock(requestOrigins);
            }
            optimisticLocks.clear();
        }
        catch (StaleDataException ex) {
            TeamRepositoryException wrapped = wrapWithOrigin(ex, requestOrigins);
            throw new StaleDataException(DEFERRED_OPERATION_FAILED, wrapped);
        } 
        catch (ItemNotFoundException ex) {
            TeamRepositoryException wrapped = wrapWithOrigin(ex, requestOrigins);
            throw new ItemNotFoundException(DEFERRED_OPERATION_FAILED, wrapped);
        }
        catch (DatabaseResourceExhaustedException ex) {
            TeamRepositoryException wrapped = wrapWithOrigin(ex, requestOrigins);
            DatabaseResourceExhaustedException wrapper =  new DatabaseResourceExhaustedException(DEFERRED_OPERATION_FAILED, wrapped);
            // Keeps the flag that tells callers whether the exhaustion could be a full transaction
            // log.
            wrapper.setCouldBeTransactionLogOverflow(ex.getCouldBeTransactionLogOverflow());
            throw wrapper;
        } 
        catch (InternalRepositoryException ex) {
            TeamRepositoryException wrapped = wrapWithOrigin(ex, requestOrigins);
            throw new InternalRepositoryException(DEFERRED_OPERATION_FAILED, wrapped);
        }
        catch (TeamRepositoryException ex) {
            TeamRepositoryException wrapped = wrapWithOrigin(ex, requestOrigins);
            throw new TeamRepositoryException(DEFERRED_OPERATION_FAILED, wrapped);
        }
        catch (UncheckedRepositoryException ex) {
            TeamRepositoryException wrapped = wrapWithOrigin(ex, requestOrigins);
            throw new UncheckedRepositoryException(wrapped);
		}
        // Runs only after replay and lock checks have succeeded. The invalidation uses the current
        // transaction status, so other readers reload those items.
        Iterator<Map.Entry<IItemHandle, ChangeType>> itr = pendingChangeTypes.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<IItemHandle, ChangeType> entry = itr.next();
            IItemHandle handle = entry.getKey();
            ChangeType type = entry.getValue();
            if (type != ChangeType.INCOMPLETE_SAVE)
                continue;
            invalidateCachedItem(handle);
        }
        pendingChangeTypes.clear();
    }
    
    /**
     * Replays deferred changes on demand, for example before setPredecessorConfiguration touches
     * version rows. The origins collected here are not used.
     */
    public void executePendingChanges() throws TeamRepositoryException {
        Map<IItemHandle, TeamRepositoryException> requestOrigins = new HashMap<IItemHandle, TeamRepositoryException>();
        executePendingChanges(requestOrigins);
    }
    
    private void executePendingChanges(final Map<IItemHandle, TeamRepositoryException> requestOrigins) throws TeamRepositoryException {
        final Connection conn = getTxConnection();
        try {
            // Flushing is suspended for the whole replay and re-enabled in finally, even when a
            // change fails.
            FlushingMediatorService.disableFlush();
            PendingRepositoryChanges.PerConfigurationVisitor visitor = new PendingRepositoryChanges.PerConfigurationVisitor() {
                @Override
                public void visitConfiguration(IConfiguration configuration, Collection<PendingRepositoryChange> changes) throws TeamRepositoryException {
                    // Each group of changes runs with its own configuration as the context
                    // configuration. The group for items not treated as configuration aware gets
                    // null. The caller's configuration is restored after each group.
                    IConfiguration currentConfig = TeamServiceContext.getCurrent().getConfiguration();
                    try {
                        TeamServiceContext.getCurrent().setConfiguration(configuration);
                        Iterator<PendingRepositoryChange> itr = changes.iterator();
                        while (itr.hasNext()) {
                            PendingRepositoryChange change = itr.next();
                            change.execute(conn, requestOrigins);
                        }
                    }
                    finally {
                        TeamServiceContext.getCurrent().setConfiguration(currentConfig);
                    }
                }
            };
            pendingRepositoryChanges.visitConfigurations(visitor);
            // The queue is emptied only after every change has been executed, so a failure part
            // way leaves the remaining entries queued.
            pendingRepositoryChanges.clear();
            for (IRepositoryDataMediatorListener l : listeners) {
                l.writtenPendingChanges();
            }
        }
        finally {
            FlushingMediatorService.enableFlush();
        }
        // The row receiver's buffered writes are executed only after flushing has been re-enabled.
        IRowReceiver.Locator.executePendingChanges(conn);        
    }
    
    /**
     * Attaches the failure as the cause of the request-origin exception and returns that origin.
     * Without a match, the failure is wrapped in an exception saying the origin is unknown.
     */
    private TeamRepositoryException wrapWithOrigin(Throwable t, Map<IItemHandle, TeamRepositoryException> requestOrigins) {
        TeamRepositoryException origin = findRequestOrigin(t, requestOrigins);
        if (origin == null)
            return new TeamRepositoryException("Unknown origin", t); //$NON-NLS-1$
        origin.initCause(t);
        return origin;
    }
    
    /**
     * Walks the cause chain and returns the first exact origin for a handle carried as exception
     * data. Otherwise it falls back to an entry with the same item id. For example, if one cause
     * points to item X's origin O1 and another to item Y's origin O2, the result is null, because
     * O1 and O2 differ; an exact match later in the chain still wins.
     */
    private static TeamRepositoryException findRequestOrigin(Throwable t, Map<IItemHandle, TeamRepositoryException> requestOrigins) {
        boolean tooManyApproxOrigins = false;
        TeamRepositoryException approxOrigin = null;
        while (t != null) {
            if (t instanceof TeamRepositoryException) {
                TeamRepositoryException ex = (TeamRepositoryException)t;
                Object data = ex.getData();
                if ((data != null) && (data instanceof ItemHandle)) {
                    ItemHandle handle = (ItemHandle)data;
                    TeamRepositoryException origin = requestOrigins.get(handle);
                    if (origin != null)
                        return origin;
                    // The fallback inspects only the first entry with a matching item id, in map
                    // iteration order, for each cause.
                    if (!tooManyApproxOrigins) {
                        Iterator<Map.Entry<IItemHandle, TeamRepositoryException>> itr = requestOrigins.entrySet().iterator();
                        while (itr.hasNext()) {
                            Map.Entry<IItemHandle, TeamRepositoryException> entry = itr.next();
                            IItemHandle h = entry.getKey();
                            TeamRepositoryException val = entry.getValue();
                            if (!h.sameItemId(handle))
                                continue;
                            if (approxOrigin == null) {
                                approxOrigin = val;
                                break;
                            }
                            if (approxOrigin != val)
                                tooManyApproxOrigins = true;
                            break;
                        }
                    }
                }
            }
            t = t.getCause();
        }
        if (approxOrigin == null)
            return null;
        if (tooManyApproxOrigins)
            return null;
        return approxOrigin;
    }
    
    /**
     * Only the change marks are reset here. Queued changes and locks have already been emptied by
     * preCommitNotify.
     */
    private void postTxnCacheCleanup() {
		pendingChangeTypes.clear();
    }
    
    /**
     * Listener failures are logged and swallowed so that each listener is called. The listeners
     * are then dropped in every case.
     */
    public void postCommitNotify() throws TeamRepositoryException {
        try {
    		postTxnCacheCleanup();
        }
        finally {
            for (IRepositoryDataMediatorListener l : listeners) {
                try {
                    l.transactionCommitted();
                }
                catch (Throwable t) {
                    logger.error(t.getMessage(), t);
                }
            }
            listeners.clear();
        }
	}
    
	/**
	 * Defers invalidation to preCommitNotify by marking the item INCOMPLETE_SAVE. An item already
	 * marked DELETE keeps its mark, because it has been removed from the caches already.
	 */
	public void invalidateCachedItemAfterTxn(IManagedItemHandle itemHandle) {
	    ItemHandle handle = getItemHandle(itemHandle);
	    ChangeType type = pendingChangeTypes.get(handle);
		if (type == ChangeType.DELETE)
			return;
		pendingChangeTypes.put(handle, ChangeType.INCOMPLETE_SAVE);
	}
	
	/**
	 * Invalidates now. For a contributor record, the cached contributors of its identities are
	 * invalidated too. Unmanaged handles touch only the state cache.
	 */
	public void invalidateCachedItem(IItemHandle itemHandle) throws TeamRepositoryException {
		ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
		if (!itemHandle.isUnmanaged()) {
			if (itemHandle instanceof ContributorRecordHandle) {
				// the contributors of the record's identities are cached as well
				ContributorRecord cr = (ContributorRecord) currentCache2.get(
						(IManagedItemHandle) itemHandle, getConnectionProvider(), curTxnStatus, false);
				if (cr != null) {
					for (Object o : cr.getIdentities()) {
						ContributorIdentity id = (ContributorIdentity) o;                        
						ContributorHandle ch = (ContributorHandle) IContributor.ITEM_TYPE.createItemHandle(id.getId(), null);
						currentCache2.invalidate(ch, curTxnStatus);
						stateCache2.invalidate(ch, curTxnStatus);
					}
				}
			}
			currentCache2.invalidate((IManagedItemHandle)itemHandle, curTxnStatus);
		}
		stateCache2.invalidate(itemHandle, curTxnStatus);
	}
	
	/**
	 * Only unmanaged items are accepted. Managed handles are rejected with
	 * IllegalArgumentException.
	 */
	public void invalidateCachedState(IItemHandle itemHandle)throws TeamRepositoryException {
	    if (!itemHandle.isUnmanaged())
	        throw new IllegalArgumentException();
	    stateCache2.invalidateState(itemHandle, getCurrentTransactionStatus());
	}

    /**
     * Discards row-receiver writes not yet sent, then clears the marks, queued changes and locks.
     * Listeners are notified and dropped even if that cleanup throws.
     */
    public void rolledBack() {
        try {
            if (txConnection != null)
                IRowReceiver.Locator.discardPendingChanges(txConnection);
            postTxnCacheCleanup();
            pendingRepositoryChanges.clear();
            optimisticLocks.clear();
        }
        finally {
            for (IRepositoryDataMediatorListener l : listeners) {
                try {
                    l.transactionRolledBack();
                }
                catch (Throwable t) {
                    logger.error(t.getMessage(), t);
                }
            }
            listeners.clear();
        }
    }
    
    /**
     * Updates a complete simple item at once. It returns the rewritten, immutable copy that was
     * saved, not the caller's instance.
     */
    public SimpleItem updateSimpleItem(SimpleItem anItem) throws TeamRepositoryException {
        if (logger.isDebugEnabled()) {
            logger.debug("start saveSimpleItem"); //$NON-NLS-1$
            logger.debug(Msg.create("parm => ", anItem)); //$NON-NLS-1$
        }
        if (!anItem.isComplete()) {
        	throw new InternalRepositoryException("Expected item to be complete, not partial"); //$NON-NLS-1$
        }
        long start = now();
        assertHasNoPendingRepositoryChange(anItem);

        EClass clazz = ((EObject)anItem).eClass();
        IMediatorService svc = serviceFor(clazz);
        Connection conn = getTxConnection();
        // Read before the copies are made, so the staleness check compares the id the caller's
        // item was based on.
        UUID predecessorStateId = anItem.getPredecessor();
	    Item itemToCache = createImmutablePersistentCopyForCache(anItem, false);
	    Item itemToSave = createImmutablePersistentCopyForSave(conn, anItem, true);
	    anItem = (SimpleItem) itemToSave;
	    SimpleItem predecessorState = (SimpleItem)fetchItem(anItem, IRepositoryItemService.COMPLETE);
        if (predecessorState == null) {
            throw new ItemNotFoundException(anItem);
        }
        // For example, if the current state is S7 and the item's predecessor is S6, this raises
        // StaleDataException before anything is written.
        if (!predecessorState.getStateId().equals(predecessorStateId)) {
            throw new StaleDataException(anItem, predecessorState);
        }
        try {
			svc.update(conn, predecessorState, anItem);
		}
		catch(StaleDataException e){
			// If the item is out of sync with the database, invalidate the cache and then rethrow the exception.
			this.currentCache2.invalidateGlobal(anItem.getItemHandle());
			if (RdbRepositoryDataMediator.logger.isDebugEnabled())
				RdbRepositoryDataMediator.logger.debug("Flushed an entry from the cache because of a StaleDataException: item handle=" + anItem.getItemHandle() + ", id=" + anItem.getItemId()); //$NON-NLS-1$ //$NON-NLS-2$
			throw e;
		}
        // isImmutable is false here, so updateCachesWithPendingState makes one more protected copy
        // before caching.
        queuePendingState(itemToCache, predecessorState, true, false);
        removeOptimisticLock(anItem);
        long elapsed = now() - start;
        if (logger.isDebugEnabled())
            logger.debug(Msg.create("--> save SimpleItem write took: ", Long.valueOf(elapsed))); //$NON-NLS-1$
        if (logger.isDebugEnabled())
            logger.debug("-- end saveSimpleItem"); //$NON-NLS-1$
        return anItem;
    }
    
    /**
     * Looks only in the current-state cache and never loads from the database. Copying follows the
     * copy-on-fetch setting.
     */
    public ManagedItem fetchItemIfCached(IManagedItemHandle handle) throws TeamRepositoryException {
    	ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
    	return currentCache2.getIfPresent(handle, curTxnStatus, makeCopiesOfCachedItems);
    }
    
	/**
	 * The handles are cast to managed handles without checking. The cache loads any that are
	 * missing through the connection provider, and each returned item is frozen and protected.
	 * Null entries are skipped by that step.
	 */
	@SuppressWarnings("unchecked")
	public List<Item> fetchItems(List<IItemHandle> handles) throws TeamRepositoryException {
        List<IManagedItemHandle> correctHandles = (List)handles;
        ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
        List<ManagedItem> managedItems = currentCache2.get(correctHandles, getConnectionProvider(), curTxnStatus, makeCopiesOfCachedItems);
        List<Item> items = new ArrayList<Item>(managedItems);
		makeImmutableAndProtect(items);
		return items;
    }
    
    /**
     * Simple handles are rejected before any fetch, because their states are not cached. The
     * remaining states are fetched from the state cache, then reduced and protected in place.
     */
    @SuppressWarnings("unchecked")
	public List<Item> fetchStates(List<? extends IItemHandle> stateHandles, String[] properties) throws TeamRepositoryException {

        ITransactionStatus curTxnStatus = getCurrentTransactionStatus();

		// Check for non historied-items, since they are not cached.
		Iterator iterator = stateHandles.iterator();
		while (iterator.hasNext()){
			IItemHandle stateHandle = (IItemHandle) iterator.next();
			if (stateHandle.isSimple()){
				throw new TeamRepositoryException("Handle must be for Auditable or UnmanagedItem"); //$NON-NLS-1$
			}
		}
		
        Collection<IItemHandle> stateHandles2 = (Collection)stateHandles;
        ArrayList<Item> itemStates = stateCache2.get(stateHandles2, getConnectionProvider(), curTxnStatus, makeCopiesOfCachedItems || (properties != IRepositoryItemService.COMPLETE));
        reduceAndProtect(itemStates, properties);

	    return itemStates;
    }

	/**
	 * The handle is cast to a managed handle. Returns null when the item is missing, and otherwise
	 * a frozen, protected item, copied when the copy-on-fetch setting is on or properties are
	 * partial.
	 */
	public Item fetchItem(ItemHandle itemHandle, String[] properties) throws TeamRepositoryException {
        Item item = internalFetchCurrentState((IManagedItemHandle)itemHandle, makeCopiesOfCachedItems || (properties != IRepositoryItemService.COMPLETE), properties);
    	item = makeImmutableAndProtect(item); // cached quantity, don't allow tampering
        return item;
	}

	/**
	 * Reads the current row by item id straight from the service, skipping both caches. The
	 * rewrite flag is passed through, and the result is returned without being frozen.
	 */
	private Item doFetchItemBypassCache(IItemHandle itemHandle, String[] properties, boolean rewrite) throws InternalRepositoryException {
        long start = now();
		EClass clazz = getEClassForHandle (itemHandle);
        IMediatorService mediatorService = serviceFor(clazz);
        Connection conn = getTxConnection();
        UUID itemId = itemHandle.getItemId();
        Item item = mediatorService.fetchCurrent(conn, itemId, properties, rewrite);
        long elapsed = now() - start;
        if (logger.isDebugEnabled())
            logger.debug(new StringBuilder().append("--> fetchItem read took: ").append(elapsed).toString()); //$NON-NLS-1$
        return item;
	}
	
	/**
	 * Loads current states for ids of one managed type through the cache.
	 */
	public List<ManagedItem> fetchItems(ItemType itemType, List<UUID> itemIds, String[] properties) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("-- start fetchItems"); //$NON-NLS-1$
			logger.debug(Msg.create("class => ", itemType.getName())); //$NON-NLS-1$
			logger.debug(Msg.create("parms => ", itemIds)); //$NON-NLS-1$
		}
		
		List<ManagedItem> items = doFetchItems(itemType, itemIds, properties);
		
		if (logger.isDebugEnabled())
			logger.debug("-- end fetchItems"); //$NON-NLS-1$
		return items;
	}

	@SuppressWarnings("unchecked")
	private List<ManagedItem> doFetchItems(ItemType itemType, List<UUID> itemIds, String[] properties) throws TeamRepositoryException {

		// Only managed types have current-state cache entries, so unmanaged types are refused.
		if ( itemType.isUnmanaged() ) {
			throw new InternalRepositoryException("Must be a ManagedItem type: " + itemType); //$NON-NLS-1$
		}
		
		List<IManagedItemHandle> handles = new ArrayList<IManagedItemHandle>(itemIds.size());
		for(UUID uuid: itemIds){
			// Handles are built without a state id, so the cache returns the current state for
			// each id.
			IManagedItemHandle handle = (IManagedItemHandle) itemType.createItemHandle(uuid, null);
			handles.add(handle);
		}
		
        ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
        // The returned list is the cache's list, in id order, possibly with nulls for missing
        // items. Each distinct instance is reduced and protected once.
        List<ManagedItem> items = currentCache2.get(handles, getConnectionProvider(), curTxnStatus, makeCopiesOfCachedItems || (properties != IRepositoryItemService.COMPLETE));
        IdentityHashMap<ManagedItem, Boolean> fixed = new IdentityHashMap<ManagedItem, Boolean>();
        for (ManagedItem managedItem : items) {
            if (managedItem == null)
                continue;
            if (fixed.containsKey(managedItem))
                continue;
            fixed.put(managedItem, Boolean.TRUE);
			ManagedItem aCopy = managedItem;
            if (properties != IRepositoryItemService.COMPLETE)
            	aCopy = (ManagedItem)MediatorUtils.reduceItemToRequestedProperties(aCopy, properties);
            aCopy.makeImmutable();
            aCopy.protect(); // cached quantity, don't allow tampering
        }		
		return items;
	}
	
    /**
     * Returns null rather than loading when the state is not cached. Null handles and simple
     * handles are rejected.
     */
    public Item fetchStateIfCached(IItemHandle historiedItemHandle) throws TeamRepositoryException {
        if (historiedItemHandle == null) {
			String aMsg = "Historied Item Handle must not be null!"; //$NON-NLS-1$
			logger.error(aMsg);
			throw new InternalRepositoryException(aMsg);
        }
        if (historiedItemHandle.isSimple()) {
            throw new TeamRepositoryException("Handle must be for Auditable or UnmanagedItem"); //$NON-NLS-1$
        }
        ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
        return stateCache2.getIfPresent(historiedItemHandle, curTxnStatus, makeCopiesOfCachedItems);	
    }
    
	/**
	 * Loads one state through the state cache. A copy is requested for partial properties, so
	 * reduction does not touch the cached instance. Returns null when the state is missing.
	 */
	public IItem fetchState(ItemHandle historiedItemHandle, String[] properties) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start fetchState"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", historiedItemHandle)); //$NON-NLS-1$
		}
		if (historiedItemHandle == null) {
			String aMsg = "Historied Item Handle must not be null!"; //$NON-NLS-1$
			logger.error(aMsg);
			throw new InternalRepositoryException(aMsg);
		}
		if (historiedItemHandle.isSimple()) {
			throw new TeamRepositoryException("Handle must be for Auditable or UnmanagedItem"); //$NON-NLS-1$
		}
        ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
        Item itemState = stateCache2.get(historiedItemHandle, getConnectionProvider(), curTxnStatus, makeCopiesOfCachedItems || (properties != IRepositoryItemService.COMPLETE));
        if (itemState != null) {
            if (properties != IRepositoryItemService.COMPLETE)
    			itemState = MediatorUtils.reduceItemToRequestedProperties(itemState, properties); // doesn't make a copy
            itemState.makeImmutable();
            itemState.protect(); // item states are cached and must be protected from modification
        }
		if (logger.isDebugEnabled())
			logger.debug("end fetchState"); //$NON-NLS-1$
		return itemState;	
	}
	
	/**
	 * Returns handles for every state of an item. An item with a queued deferred delete has none
	 * in this transaction.
	 */
	public IItemHandle[] fetchAllStates(ItemHandle historiedItemHandle) throws InternalRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start fetchAllStates"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", historiedItemHandle)); //$NON-NLS-1$
		}
		if (willBeDeletedFromRepoInTxn(historiedItemHandle)) {
			if (logger.isDebugEnabled()) {
				logger.debug("-- end fetchAllStates"); //$NON-NLS-1$
			}
			return EMPTY_HISTORIED_ITEMS;
		}
		EClass aClass = getEClassForHandle(historiedItemHandle);
		// The handle EClass, the first direct supertype whose name ends in Handle, is used to
		// filter out results of any other type.
		EClass handleClass = getHandleEClassForClass(aClass);
		IMediatorService mediatorService = serviceFor(aClass);
		ItemHandle[] items = null;
		
		// On a multi-configuration server, history for a configuration-aware item is limited to
		// the current configuration and its chain of parent baselines.
		if(shouldTreatHandleAsConfigurationAwareForHistoryFetch(historiedItemHandle))
		{
			List<IConfiguration> configurations;
			try
			{
				configurations = gatherCurrentConfigurationAndParentBaselines();
			}
			catch(InternalRepositoryException e)
			{
				throw e;
			}
			catch(TeamRepositoryException e)
			{
				// Other repository failures are wrapped, so this method can keep its narrower
				// declared exception.
				throw new InternalRepositoryException(e);
			}
			items = mediatorService.fetchAllStatesWithConfigurations(getTxConnection(), historiedItemHandle.getItemId(), configurations, null);
		}
		else
		{
			items = mediatorService.fetchAllStates(getTxConnection(), historiedItemHandle.getItemId());	
		}
		if (logger.isDebugEnabled()) {
			logger.debug("-- end fetchAllStates"); //$NON-NLS-1$
		}
		return filterHistoriedItemsByType(handleClass, items);
	}
	
	/**
	 * Decides whether deferred changes for the handle are grouped under the context configuration.
	 * On a server that is not configuration aware, every handle falls into the shared group.
	 */
	private static boolean shouldTreatHandleAsConfigurationAware(ItemHandle handle) {
		if (!SimpleServerDescription.INSTANCE.isConfigurationAware())
		{
			// Simple server or multi config server running in single config mode.  Do old legacy code behavior.
			return false;
		}
		else
		{
		    return handle.isConfigurationAware();
		}
	}
	
	/**
	 * History fetches need multiple configurations to be enabled, which is a stricter test than
	 * configuration awareness of the server alone.
	 */
	private static boolean shouldTreatHandleAsConfigurationAwareForHistoryFetch(ItemHandle handle)
	{
		if ( handle.isConfigurationAware() && SimpleServerDescription.INSTANCE.isMultipleConfigurationsEnabled())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Builds [current, parent baseline, that baseline's stream's parent baseline, and so on]. For
	 * stream S1 whose parent is baseline B1, whose stream S0 has parent baseline B0, whose stream
	 * has no parent, the result is [S1, B1, B0]. Returns an empty list when there is no context
	 * configuration.
	 */
	private List<IConfiguration> gatherCurrentConfigurationAndParentBaselines() throws TeamRepositoryException
	{
		IConfiguration currentConfig = TeamServiceContext.getCurrent().getConfiguration();
		if(currentConfig == null)
		{
			return Collections.emptyList();
		}
		List<IConfiguration> configs = new LinkedList<IConfiguration>();
		configs.add(currentConfig);
		IConfigurationHandle parentBaselineHandle = currentConfig.getParent();
		
		// If the configuration is a baseline, then we need to change the parentBaselineHandle
		// to be the current configurations parent (parent stream).
		if(currentConfig.isBaseline())
		{
			// A baseline's parent is its stream, so the walk starts from that stream's parent
			// baseline instead.
			parentBaselineHandle = ((IConfiguration)fetchItem((ItemHandle)parentBaselineHandle, IRepositoryItemService.COMPLETE)).getParent();
		}
		while(parentBaselineHandle != null)
		{
			IConfiguration parentBaseline = (IConfiguration)fetchItem((ItemHandle)parentBaselineHandle, IRepositoryItemService.COMPLETE);
			configs.add(parentBaseline);
			IConfiguration grandparentStream = ((IConfiguration)fetchItem((ItemHandle)parentBaseline.getParent(), IRepositoryItemService.COMPLETE));
			parentBaselineHandle = grandparentStream.getParent();
		}
		return configs;
	}

	/**
	 * Fetches every state of several items in one call. Entries whose item has a queued deferred
	 * delete are set to null in the caller's array.
	 */
	public IItemHandle[] fetchAllStates(ItemHandle[] handles) throws InternalRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start fetchAllStates"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", handles)); //$NON-NLS-1$
		}
		if (handles.length == 0)
			return new IItemHandle[0];
		for (int i = 0; i < handles.length; i++) {
            if (willBeDeletedFromRepoInTxn(handles[i]))
                handles[i] = null;
        }
		// The type is taken from the first handle that is not pending delete.
		ItemHandle firstHandle = null;
		for (ItemHandle h : handles) {
		    if (h != null) {
		        firstHandle = h;
		        break;
		    }
		}
		if (firstHandle == null)
			return EMPTY_HISTORIED_ITEMS;
		EClass aClass = getEClassForHandle(firstHandle);
		EClass handleClass = getHandleEClassForClass(aClass);
		IMediatorService mediatorService = serviceFor(aClass);
		// A set, so repeated handles for one item are fetched once.
		Set<UUID> itemIds = new HashSet<UUID>();
		for (ItemHandle h : handles) {
		    if ((h != null) && !willBeDeletedFromRepoInTxn(h))
		        itemIds.add(h.getItemId());
		}
		ItemHandle[] items = mediatorService.fetchAllStates(getTxConnection(), itemIds.toArray(new UUID[itemIds.size()]));
		if (logger.isDebugEnabled()) {
			logger.debug("-- end fetchAllStates"); //$NON-NLS-1$
		}
		return filterHistoriedItemsByType(handleClass, items);
	}
	
	/**
	 * Like fetchAllStates, limited to states modified since the given time. On a
	 * multi-configuration server the time is passed into the configuration-aware fetch.
	 */
	public IItemHandle[] fetchStatesModifiedSince(ItemHandle historiedItemHandle, Timestamp modifiedSince) throws InternalRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start fetchStatesModifiedSince"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", historiedItemHandle)); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", modifiedSince));
		}
		if (willBeDeletedFromRepoInTxn(historiedItemHandle)) {
			if (logger.isDebugEnabled()) {
				logger.debug("-- end fetchStatesModifiedSince"); //$NON-NLS-1$
			}
			return EMPTY_HISTORIED_ITEMS;
		}
		EClass aClass = getEClassForHandle(historiedItemHandle);
		EClass handleClass = getHandleEClassForClass(aClass);
		IMediatorService mediatorService = serviceFor(aClass);
		ItemHandle[] items = null;

		if(shouldTreatHandleAsConfigurationAwareForHistoryFetch(historiedItemHandle))
		{
			List<IConfiguration> configurations;
			try
			{
				configurations = gatherCurrentConfigurationAndParentBaselines();
			}
			catch(InternalRepositoryException e)
			{
				throw e;
			}
			catch(TeamRepositoryException e)
			{
				throw new InternalRepositoryException(e);
			}
			items = mediatorService.fetchAllStatesWithConfigurations(getTxConnection(), historiedItemHandle.getItemId(), configurations, modifiedSince);
		}
		else
		{
			items = mediatorService
				.fetchStatesModifiedSince(getTxConnection(), historiedItemHandle.getItemId(), modifiedSince);			
		}
		if (logger.isDebugEnabled())
			logger.debug("-- end fetchStatesModifiedSince"); //$NON-NLS-1$
		return filterHistoriedItemsByType(handleClass, items);
	}
	
	/**
	 * Keeps only results that are instances of the given class, using EcoreUtil.getObjectsByType.
	 * An empty input or an empty result gives the shared empty array.
	 */
	private IItemHandle[] filterHistoriedItemsByType(EClass clazz, ItemHandle[] items){
		if (items.length == 0)
			return EMPTY_HISTORIED_ITEMS;
		final Collection list = new ArrayList(items.length);
			for (int i = 0; i < items.length; i++){
			    list.add(items[i]);
			}
			final List historiedItems = (List)EcoreUtil.getObjectsByType(list, clazz);
			if (historiedItems.isEmpty())
				return EMPTY_HISTORIED_ITEMS;
			else
				return (IItemHandle[])(historiedItems.toArray(new IItemHandle[historiedItems.size()]));
	}

	/**
	 * Maps a handle class to its item class by dropping a trailing Handle from the name and
	 * looking that name up in the same package. For example, AuditableHandle becomes Auditable.
	 * Names without the suffix are returned unchanged.
	 */
	private EClass getEClassForHandle(IItemHandle handle){
		final EClass clazz = ((EObject) handle).eClass();
		// Assume *Handle convention.
		final String name = clazz.getName();
		if (name.endsWith("Handle")) { //$NON-NLS-1$
    		return (EClass) clazz.getEPackage().getEClassifier(name.substring(0, name.length() - "Handle".length())); //$NON-NLS-1$
		}
		return clazz;
	}

	/**
	 * Returns the first direct supertype named with the Handle suffix, or null when there is none.
	 */
	private EClass getHandleEClassForClass (EClass clazz) {
		final List<EClass> superTypes = clazz.getESuperTypes();
		for (int i = 0; i < superTypes.size(); i++){
			EClass superType = superTypes.get(i);
			if (superType.getName().endsWith("Handle")) //$NON-NLS-1$
				return superType;
		}
		return null;
	}

    /**
     * These overloads default to all properties and to URL rewriting on.
     */
    public Item fetchStateBypassCache(IItemHandle itemOrStateHandle) throws InternalRepositoryException {
        return fetchStateBypassCache(itemOrStateHandle, IRepositoryItemService.COMPLETE);
    }
    
    public Item fetchStateBypassCache(IItemHandle itemOrStateHandle, boolean rewrite) throws InternalRepositoryException {
        return fetchStateBypassCache(itemOrStateHandle, IRepositoryItemService.COMPLETE, rewrite);
    }
    
	public Item fetchStateBypassCache(IItemHandle itemOrStateHandle, String[] properties) throws InternalRepositoryException {
	    return fetchStateBypassCache(itemOrStateHandle, properties, true);
	}
	
    public Item fetchStateBypassCache(IItemHandle itemOrStateHandle, String[] properties, boolean rewrite) throws InternalRepositoryException {
	    // An item with a queued deferred delete is treated as absent for the rest of the
	    // transaction.
	    if (willBeDeletedFromRepoInTxn(itemOrStateHandle)) {
	        return null;
	    }
        Item item;
        if (shouldUseFetchItemToFetchState(itemOrStateHandle)) {
            item = doFetchItemBypassCache(itemOrStateHandle, properties, rewrite);
        } else {
            EClass clazz = getEClassForHandle (itemOrStateHandle);
            IMediatorService service = serviceFor(clazz);
            Connection conn = getTxConnection();
            item = service.fetchState(conn, itemOrStateHandle, properties, rewrite);
        }
        if (item != null)
            item = makeImmutableAndProtect(item);
        return item;
	}
    
	/**
	 * Picks a current-item read when the handle names no specific state or belongs to a simple
	 * item. A configuration-aware handle with no context configuration goes to the state read in
	 * every case.
	 */
	private boolean shouldUseFetchItemToFetchState(IItemHandle itemOrStateHandle) {
		// If the state handle is configuration aware, and the current configuration is null,
		// then do not use fetch to fetch state, because the state fetch will include configuration
		// information to restrict the item state that is fetched.
		if(itemOrStateHandle.isConfigurationAware())
		{
			if(TeamServiceContext.getCurrent().getConfiguration() == null)
			{
				return false;
			}
		}
		if (itemOrStateHandle.isSimple())
            return true;
        if (itemOrStateHandle.getStateId() == null)
            return true;
        return false;
    }

    /**
     * Groups the handles by service: generic services fetch their states in one list call, and the
     * others in one array call each. The result follows that grouping rather than the input order,
     * and null states are left out.
     */
    public List<IItem> fetchStatesForExport(List<IItemHandle> handles) throws TeamRepositoryException {
        Map<IGenericMediatorService, List<IItemHandle>> generic = new HashMap<IGenericMediatorService, List<IItemHandle>>();
        Map<IMediatorService, List<IItemHandle>> nonGeneric = new HashMap<IMediatorService, List<IItemHandle>>();
        for (IItemHandle handle : handles) {
            IMediatorService svc = serviceFor(handle);
            IGenericMediatorService gSvc = svc.getGenericMediatorService();
            if (gSvc == null) {
                List<IItemHandle> list = nonGeneric.get(svc);
                if (list == null) {
                    list = new ArrayList<IItemHandle>();
                    nonGeneric.put(svc, list);
                }
                list.add(handle);
            } else {
                List<IItemHandle> list = generic.get(gSvc);
                if (list == null) {
                    list = new ArrayList<IItemHandle>();
                    generic.put(gSvc, list);
                }
                list.add(handle);
            }
        }
        Connection conn = getTxConnection();
        List<IItem> results = new ArrayList<IItem>(handles.size());
        Iterator<Map.Entry<IGenericMediatorService, List<IItemHandle>>> gItr = generic.entrySet().iterator();
        while (gItr.hasNext()) {
            Map.Entry<IGenericMediatorService, List<IItemHandle>> gEntry = gItr.next();
            IGenericMediatorService gSvc = gEntry.getKey();
            List<IItemHandle> list = gEntry.getValue();
            List<Item> itemStates = gSvc.fetchStates(conn, list);
            results.addAll(itemStates);
        }
        Iterator<Map.Entry<IMediatorService, List<IItemHandle>>> nItr = nonGeneric.entrySet().iterator();
        while (nItr.hasNext()) {
            Map.Entry<IMediatorService, List<IItemHandle>> nEntry = nItr.next();
            IMediatorService svc = nEntry.getKey();
            List<IItemHandle> list = nEntry.getValue();
            IItemHandle[] stateHandles = list.toArray(new IItemHandle[list.size()]);
            Item[] itemStates = svc.fetchMultipleStates(conn, stateHandles, IMediatorService.COMPLETE);
            if ((itemStates == null) || (itemStates.length == 0))
                continue;
            for (int i = 0; i < itemStates.length; i++) {
                Item item = itemStates[i];
                if (item != null)
                    results.add(item);
            }
        }
        return results;
    }

	/**
	 * Finds the EClass from the type's name and namespace, then counts distinct items through the
	 * migration service.
	 */
	public long getNumberOfUniqueItemsForType(ItemType itemType) throws InternalRepositoryException {
		EClass eClass = ItemUtil.getEClass(itemType.getName(), itemType.getNamespaceURI());
		IMigrationMediatorService mediatorService = migrationServiceFor(eClass);
    	Connection conn = getTxConnection();
        return mediatorService.getNumberOfUniqueItems(conn);
    }
    
    /**
     * Same lookup as the method above, counting stored states instead of items.
     */
    public long getNumberOfItemStatesForType(ItemType itemType) throws InternalRepositoryException {
		EClass eClass = ItemUtil.getEClass(itemType.getName(), itemType.getNamespaceURI());
		IMigrationMediatorService mediatorService = migrationServiceFor(eClass);
    	Connection conn = getTxConnection();
        return mediatorService.getNumberOfItemStates(conn);
    }

	/**
	 * Imports the current state of an auditable directly. Size-only validation failures are
	 * tolerated. The caches are not touched.
	 */
	public void importAuditableCurrent(Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("-- start import auditable current"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", auditable)); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(auditable);
		validateItem(auditable, true);
		EObject object = (EObject) auditable.getAdapter(EObject.class);
		EClass clazz = object.eClass();
		IMigrationMediatorService migrationMediatorService = migrationServiceFor(clazz);
		Connection conn = getTxConnection();
		migrationMediatorService.importAuditableCurrent(conn, auditable, itemStatus);
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- end import auditable current ==> ", auditable)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Like importAuditableCurrent, but afterwards invalidates the cached entries for the item so
	 * they are reloaded from the imported rows.
	 */
	public void importNewAuditableCurrent(Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("-- start new auditable item current"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", auditable)); //$NON-NLS-1$
		}		
		assertHasNoPendingRepositoryChange(auditable);
		validateItem(auditable, true);
		EObject object = (EObject) auditable.getAdapter(EObject.class);
		EClass clazz = object.eClass();
		IMigrationMediatorService migrationMediatorService = migrationServiceFor(clazz);
		Connection conn = getTxConnection();
		migrationMediatorService.importNewAuditableCurrent(conn, auditable, itemStatus);
		invalidateCachedItem(auditable);
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- end import new auditable current ==> ", auditable)); //$NON-NLS-1$
		}	
	}

	/**
	 * Uses the same tolerance for size-only validation failures as the other imports.
	 */
	public void importPreviousCurrent(Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException {
		// The context feature is not validated here.
		importItemDontValidateContextFeature(auditable, itemStatus);
	}
	
	
	/**
	 * Shares the validated import path with unmanaged items.
	 */
	public void importSimpleItem(SimpleItem simpleItem, ItemImportStatus itemStatus) throws TeamRepositoryException {
		importItem(simpleItem, itemStatus);
	}
	
    public void importVersionable(UnmanagedItem versionable, ItemImportStatus itemStatus) throws TeamRepositoryException {
    	importItem(versionable, itemStatus);
    }
		
	/**
	 * Imports without checking the context id feature. It still refuses items with deferred
	 * changes.
	 */
	private void importItemDontValidateContextFeature(Item item, ItemImportStatus itemStatus) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("-- start save item"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", item)); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(item);
		validateItem(item, RepositoryPackage.eINSTANCE.getItem_ContextId(), true);
		doImportItem(item, itemStatus);
	}
	
	/**
	 * Imports with full validation, tolerating size-only failures.
	 */
	private void importItem(Item item, ItemImportStatus itemStatus) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("-- start save item"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", item)); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(item);
		validateItem(item, true);
		doImportItem(item, itemStatus);
	}

	/**
	 * Writes the item through the migration service of its concrete EClass. No cache update
	 * happens here.
	 */
	private void doImportItem(Item item, ItemImportStatus itemStatus) throws TeamRepositoryException {
		EObject object = (EObject) item.getAdapter(EObject.class);
		EClass clazz = object.eClass();
		IMigrationMediatorService migrationMediatorService = migrationServiceFor(clazz);
		Connection conn = getTxConnection();
		migrationMediatorService.importItem(conn, item, itemStatus);
		if (logger.isDebugEnabled()) {
			logger.debug(Msg.create("-- end import item ==> ", item)); //$NON-NLS-1$
		}
	}

	/**
	 * Writes the update directly from oldState to newState. There is no staleness check against
	 * the current state and no cache update.
	 */
	public void importSimpleItemUpdate(SimpleItem oldState, SimpleItem newState) throws TeamRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start saveSimpleItem"); //$NON-NLS-1$
			logger.debug(Msg.create("parms => ", new Object[] {oldState, newState })); //$NON-NLS-1$
		}
		assertHasNoPendingRepositoryChange(newState);
		validateItem(newState, true);
		
		EClass clazz = ((EObject)newState).eClass();
		long start = now();
		IMediatorService mediator = serviceFor(clazz);
		mediator.update(getTxConnection(), oldState, newState);
		long elapsed = now() - start;
		if (logger.isDebugEnabled())
			logger.debug(Msg.create("--> save SimpleItem write took: ", Long.valueOf(elapsed))); //$NON-NLS-1$
		if (logger.isDebugEnabled())
			logger.debug("-- end saveSimpleItem"); //$NON-NLS-1$
	}

	/**
	 * Defaults to rewriting URLs when exporting.
	 */
	public Item exportSimpleItem(SimpleItemHandle simpleItemHandle, String[] properties) throws InternalRepositoryException {
		return exportSimpleItem(simpleItemHandle, properties, true);
	}

	/**
	 * Reads the current row directly, skipping the caches. The returned item is not frozen or
	 * protected.
	 */
	public Item exportSimpleItem(SimpleItemHandle simpleItemHandle, String[] properties, boolean rewrite) throws InternalRepositoryException {
		if (logger.isDebugEnabled()) {
			logger.debug("start export simple item"); //$NON-NLS-1$
			logger.debug(Msg.create("parm => ", simpleItemHandle)); //$NON-NLS-1$
		}
		Item item = doFetchItemBypassCache(simpleItemHandle, properties, rewrite);
		if (logger.isDebugEnabled())
			logger.debug("-- end export simple item"); //$NON-NLS-1$
		
		return item;
	}

	/**
	 * This method and the blackboard methods that follow delegate to the single
	 * BlackboardMigrationMediatorService on the transaction connection, without caching.
	 */
	public DynamicItem fetchUnknownItem(DynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		UUID itemId = dynamicItemHandle.getItemId();
		return mediatorService.fetchUnknownItem(conn, itemId);
	}

	public void storeUnknownItem(DynamicItem dynamicItem) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.storeUnknownItem(conn, dynamicItem);
	}
	
	public void storeDeferredItem(Item item, boolean isCurrent, UnknownProperties unknownProperties) throws TeamRepositoryException {
        IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
        Connection conn = getTxConnection();
		mediatorService.storeDeferredItem(conn, item, isCurrent,  unknownProperties);
	}
	
	public void storeDeletedItem(IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
        IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
        Connection conn = getTxConnection();
        mediatorService.storeDeletedItem(conn, dynamicItemHandle);
	}
	
	/**
	 * A null list from the service is turned into an empty array.
	 */
	public IItemHandle[] fetchDeferredItemsForType(ItemType itemType) throws TeamRepositoryException {
	    IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		List<IItemHandle> itemHandles = mediatorService.fetchDeferredItemsForType(conn, itemType);
		if (itemHandles == null) {
			return new IItemHandle[0];
		} else {
			return itemHandles.toArray(new IItemHandle[itemHandles.size()]);
		}
	}
	
	public IItemHandle[] fetchDeferredItemStates(ItemHandle itemHandle) throws TeamRepositoryException {
	    IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		List<IItemHandle> deferredItemHandles = mediatorService.fetchDeferredItemStates(conn, itemHandle);
		if (deferredItemHandles == null) {
			return new IItemHandle[0];
		} else {
			return deferredItemHandles.toArray(new IItemHandle[deferredItemHandles.size()]);
		}
	}
	
	public ExportedItem fetchDeferredItemState(ItemHandle itemHandle) throws TeamRepositoryException {
        IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.fetchDeferredItemState(conn, itemHandle);
	}
	
	public UnknownProperties fetchDeferredUnknownProperties(ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.fetchDeferredUnknownProperties(conn, itemHandle);
	}

	public boolean deferredItemExists(ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.deferredItemExists(conn, itemHandle);
	}

	public boolean deferredItemStateExists(ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.deferredItemStateExists(conn, itemHandle);
	}

	public void storeReplacement(DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.storeReplacement(conn, dynamicItemHandle, itemHandle);
	}
	
	public boolean isReplacementItemPresent(DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.isReplacementItemPresent(conn, dynamicItemHandle, itemHandle);
	}

	
	public ItemHandle fetchReplacement(DynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.fetchReplacement(conn, dynamicItemHandle);
	}

	public void removeAllReplacementItems() throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.removeAllReplacementItems(conn);
	}
	
	public void storeUnknownProperties(ItemHandle itemHandle, UnknownProperties unknownProperties) throws TeamRepositoryException {
        IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
        Connection conn = getTxConnection();
        mediatorService.storeUnknownProperties(conn, itemHandle, unknownProperties);
	}

	/**
	 * The unknown properties are looked up by the handle's state id, not its item id.
	 */
	public UnknownProperties fetchUnknownProperties(ItemHandle itemHandle) throws TeamRepositoryException {
        IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
        Connection conn = getTxConnection();
        return mediatorService.fetchUnknownProperties(conn, itemHandle.getStateId());
	}
	
	public void storeArbitraryProperties(String key, ArbitraryProperties arbitraryProperties) throws TeamRepositoryException {
        IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
        Connection conn = getTxConnection();
		mediatorService.storeArbitraryProperties(conn, key, arbitraryProperties);
	}
	
	public IArbitraryProperties fetchArbitraryProperties(String key) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.fetchArbitraryProperties(conn, key);
	}
	
	public boolean isItemDeleted(String itemId) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		return mediatorService.isItemDeleted(conn, itemId);
	}

	public void storeNewDeferredItem(Item item, boolean isCurrent, UnknownProperties unknownProperties) throws TeamRepositoryException {
        IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
        Connection conn = getTxConnection();
		mediatorService.storeNewDeferredItem(conn, item, isCurrent, unknownProperties);
	}

	public void storeNewReplacement(DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.storeNewReplacement(conn, dynamicItemHandle, itemHandle);
	}

	public void storeNewArbitraryProperties(String key, ArbitraryProperties arbitraryProperties) throws TeamRepositoryException {
		IBlackboardMigrationMediatorService mediatorService = blackboardMigrationService();
		Connection conn = getTxConnection();
		mediatorService.storeNewArbitraryProperties(conn, key, arbitraryProperties);
	}

	/**
	 * This method and the context methods that follow delegate to the context mediator service on
	 * the transaction connection.
	 */
	public void addUsersToContext(IContributorHandle[] contributor, UUID context) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.addUsersToContext(connection, contributor, context);
	}
	
	/**
	 * Only the contributor's item id is passed on.
	 */
	public void addUserToContext(IContributorHandle contributor, UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.addUserToContext(connection, contributor.getItemId(), contextId);

	}

	public void addUserToContext(UUID contributorId, UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.addUserToContext(connection, contributorId, contextId);
	}

	public void removeUserFromContext(IContributorHandle contributor, UUID context) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.removeUserFromContext(connection, contributor, context);
	}

	public void removeUsersFromContext(IContributorHandle[] contributors, UUID context) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.removeUsersFromContext(connection, contributors, context);
	}

	public List<String> setPublic(UUID context, boolean isPublic) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.setPublic(connection, context, isPublic);
	}

	public List<String> fetchUserContexts(UUID contributorId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.fetchUserContexts(connection, contributorId);
	}

	public boolean isUserInContext(UUID contributorId, UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.isUserInContext(connection, contributorId, contextId);
	}

	public List<String> fetchMemberContexts(ContextMember member) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.fetchMemberContexts(connection, member);
	}

	public List<String> fetchAllContexts() throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.fetchAllContexts(connection);
	}

	public List<String> fetchPublicContexts() throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.fetchPublicContexts(connection);
	}

	public List<String> fetchPubliclyVisibleContexts() throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.fetchPubliclyVisibleContexts(connection);
	}

	/**
	 * Drops the context's own id and the public context id from the member list. For example,
	 * [context, PUBLIC, U1] gives a single contributor handle for U1. A null list from the service
	 * is passed back as null.
	 */
	public List<IContributorHandle> fetchContextMembers(UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		List<String> contributorIds = mediatorService.fetchContextMembers(connection, contextId);
		if (contributorIds == null) return null;
		List<IContributorHandle> contributors = new ArrayList<IContributorHandle>(contributorIds.size());
		for (String contributorId : contributorIds) {
			if (contributorId.equals(contextId.getUuidValue()) || isPublicContext(contributorId))
					continue;
			IContributorHandle handle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(contributorId), null);
			contributors.add(handle);
		}
		return contributors;
	}

	private boolean isPublicContext(String memberId) {
		return memberId.equals(IContext.PUBLIC.getUuidValue());
	}

	public UUID fetchContextId(String contextURL) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.fetchContextId(connection, contextURL);
	}

	public List<String> fetchContextURLsForID(UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.fetchContextURLsForID(connection, contextId);
	}

	public void addContextURLMapping(String contextURL, UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.addContextURLMapping(connection, contextURL, contextId);
	}

	public void removeContextURLMapping(String contextURL) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.removeContextURLMapping(connection, contextURL);
	}

	public List<String> removeContextURLMapping(UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.removeContextURLMapping(connection, contextId);
	}

	/**
	 * Runs only when the database provider needs URL hashes. It resolves the JPI mapping table and
	 * its two column names, then runs the update helper over each URL column that needs hashing in
	 * each component.
	 */
	public void updateURLsWithHashes(List<String> components) throws TeamRepositoryException {
	    if (this.cmpms.getDbProvider().needsUrlHashes()) {
	        ItemTableMap jpiMappingTable = getJPIItemTableMap();
	        String jpiMappingTableDBName = jpiMappingTable.getQualifiedName();
	        FeatureMap jpiAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Jpi());
	        String jpiAttributeDBColumnName = jpiAttributeMap.getFirstAttributeColumn().getDbName();
	        FeatureMap urlAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Url());
	        String urlAttributeDBColumnName = urlAttributeMap.getFirstAttributeColumn().getDbName();
	    	QueryableItemURLUpdateHelper updateHelper = 
	    			new QueryableItemURLUpdateHelper(this.cmpms.getMediatorDependencies(), 
	    					jpiMappingTableDBName, 
	    					jpiAttributeDBColumnName, 
	    					urlAttributeDBColumnName); 
	    	for (String component : components) {
	    		doLoadMappingForComponent(component, updateHelper);
	    	}
	    }
	}

	/**
	 * Does nothing unless the database provider needs URL hashes. Otherwise it walks every root
	 * table of each component.
	 */
	public void indexItemURLColumnsWithHashes(List<String> componentIds) throws TeamRepositoryException {
        if (!getProvider().needsUrlHashes()) {
		    return;
        }
        for (String componentId : componentIds) {
            ensureURLsAreIndexed(componentId);
        }
    }

    private void ensureURLsAreIndexed(String componentId) throws TeamRepositoryException {
        IComponentMetadataProvider provider = cmpms.getProviderForPackage(componentId);
        List<ItemTableMap> itemTableMaps = provider.getSchemaMap().getRoots();
        for (ItemTableMap itemTableMap : itemTableMaps) {
            String packageNsUri = itemTableMap.getItemClass().getEPackage().getNsURI();
            ensureURLsAreIndexed(itemTableMap, packageNsUri);
        }
    }

    /**
     * Checks each feature of the table in turn.
     */
    private void ensureURLsAreIndexed(TableMap tableMap, String packageNsUri) throws TeamRepositoryException {
        List<FeatureMap> featureMaps = tableMap.getFeatureMaps();
        for (FeatureMap featureMap : featureMaps) {
            ensureURLsAreIndexed(tableMap, featureMap, packageNsUri);
        }
    }

    /**
     * Item references are skipped. A single-valued helper is stored in the same table, so its
     * features are checked against that table. A multi-valued helper has its own child table,
     * which is walked. For a URL column that needs hashing, conditional indexes are updated and
     * any indexes not yet present are created.
     */
    private void ensureURLsAreIndexed(TableMap tableMap, FeatureMap featureMap, String packageNsUri) throws TeamRepositoryException {
        if (featureMap.isItemRef()) {
            return;
        }
        if (featureMap.isHelperRef()) {
            if (!featureMap.isMany()) {
                // in line
                for (FeatureMap inlinedHelperFeatureMap : featureMap.getFeatureMaps()) {
                    ensureURLsAreIndexed(tableMap, inlinedHelperFeatureMap, packageNsUri);
                }
                return;
            }
            // separate child table
            ensureURLsAreIndexed(((MultivaluedFeatureMap)featureMap).getChildTableMap(), packageNsUri);
            return;
        }
        boolean isURLStringToHash = featureMap.isURLStringAttributeToHash();
        if (isURLStringToHash) {
            ISchema schema = tableMap.getTable().getSchema();
            Connection connection = getTxConnection();
            JdbcDB db = new JdbcDB(connection);
            JdbcDBBuilder aBuilder =  new PluggableJdbcDbBuilder(db, schema, getProvider());
            try {
                cmpms.updateConditionalIndexes(tableMap, featureMap, packageNsUri);
                aBuilder.createOnlyNewIndicesForTable(tableMap.getTable());
            } catch(SQLException e) {
                String message = NLS.bind("Failed to create hash column indices for {0}", tableMap.getTable().getName()); //$NON-NLS-1$
                throw TeamRepositoryExceptionHelper.wrapException(message, e);
            }
        }
    }

    /**
     * The property defaults to true, and any capitalization of true gives true. For example, TRUE
     * gives true and yes gives false.
     */
    protected boolean isDebugEnabled() {
        String isDebugEnabled = System.getProperty("com.ibm.team.serverrename.debug", Boolean.TRUE.toString()); //$NON-NLS-1$
        return isDebugEnabled.equalsIgnoreCase(Boolean.TRUE.toString());
	}

	/**
	 * Loads mappings for each component in two passes: first with the helper built with false,
	 * then with the one built with true. The true helper is the one the other methods name for
	 * URL-to-URL mappings.
	 */
	public void loadInitialQueryableURLMappingsForComponents(List<String> components) throws TeamRepositoryException {
        ItemTableMap jpiMappingTable = getJPIItemTableMap();        
        FeatureMap jpiAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Jpi());
        FeatureMap urlAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Url());
        String jpiMappingTableDBName = jpiMappingTable.getQualifiedName();
        String jpiAttributeDBColumnName = jpiAttributeMap.getFirstAttributeColumn().getDbName();
        String urlAttributeDBColumnName = urlAttributeMap.getFirstAttributeColumn().getDbName();
    	QueryableJPIMappingInsertHelper insertHelper = 
    			new QueryableJPIMappingInsertHelper(this.cmpms.getDbProvider(),
    					jpiMappingTableDBName, 
    					jpiAttributeDBColumnName, 
    					urlAttributeDBColumnName,
    					false);

    	QueryableJPIMappingInsertHelper insertURLToURLMappingHelper = 
    			new QueryableJPIMappingInsertHelper(this.cmpms.getDbProvider(),
    					jpiMappingTableDBName, 
    					jpiAttributeDBColumnName, 
    					urlAttributeDBColumnName,
    					true);
    	
    	for (String component : components) {
    		doLoadMappingForComponent(component, insertHelper);
    		doLoadMappingForComponent(component, insertURLToURLMappingHelper);
        }		
	}

	/**
	 * Inserts only the given JPI mappings for each component.
	 */
	public void addQueryableURLMappingsForComponents(List<String> components, String[] newJPIMappings) throws TeamRepositoryException {
	    ItemTableMap jpiMappingTable = getJPIItemTableMap();
	    FeatureMap jpiAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Jpi());
	    FeatureMap urlAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Url());
	    String jpiMappingTableDBName = jpiMappingTable.getQualifiedName();
	    String jpiAttributeDBColumnName = jpiAttributeMap.getFirstAttributeColumn().getDbName();
	    String urlAttributeDBColumnName = urlAttributeMap.getFirstAttributeColumn().getDbName();
	    QueryableJPIMappingInsertHelper insertHelper = 
	        new QueryableJPIMappingInsertHelper(this.cmpms.getDbProvider(),
	                                            jpiMappingTableDBName, 
	                                            jpiAttributeDBColumnName, 
	                                            urlAttributeDBColumnName,
	                                            newJPIMappings);

	    for (String component : components) {
	        doLoadMappingForComponent(component, insertHelper);
	    }       
	}
	
	/**
	 * Inserts only the URL-to-URL mappings for each component.
	 */
	public void addQueryableURLIdentityMappingsForComponents(List<String> components) throws TeamRepositoryException {
        ItemTableMap jpiMappingTable = getJPIItemTableMap();
        FeatureMap jpiAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Jpi());
        FeatureMap urlAttributeMap = jpiMappingTable.getFeatureMap(RepositoryPackage.eINSTANCE.getJPIMapping_Url());
        String jpiMappingTableDBName = jpiMappingTable.getQualifiedName();
        String jpiAttributeDBColumnName = jpiAttributeMap.getFirstAttributeColumn().getDbName();
        String urlAttributeDBColumnName = urlAttributeMap.getFirstAttributeColumn().getDbName();         
        QueryableJPIMappingInsertHelper insertURLToURLMappingHelper =
            new QueryableJPIMappingInsertHelper(this.cmpms.getDbProvider(),
                    jpiMappingTableDBName,
                    jpiAttributeDBColumnName,
                    urlAttributeDBColumnName,
                    true);
        
        for (String component : components) {
            doLoadMappingForComponent(component, insertURLToURLMappingHelper);
        }     
    }
	
	/**
	 * Queues one delete row and executes it at once instead of waiting for commit.
	 */
	public void removeAllQueryableURLIdentityMappings() throws TeamRepositoryException {
		IRow row = new QueryableJPIURLToURLMappingRemover();
		IRowReceiver.Locator.getRowReceiver(getTxConnection(), this.cmpms.getMediatorDependencies()).receiveDelete(row, 1, false);
		IRowReceiver.Locator.executePendingChanges(getTxConnection(), true);
	}
	
	/**
	 * Same immediate pattern as the method above, clearing all queryable JPI mappings.
	 */
	public void removeAllQueryableMappings() throws TeamRepositoryException {
        IRow row = new QueryableJPIMappingRemover();    
        IRowReceiver.Locator.getRowReceiver(getTxConnection(), this.cmpms.getMediatorDependencies()).receiveDelete(row, 1, false);
        IRowReceiver.Locator.executePendingChanges(getTxConnection(), true);
	}

	/**
	 * Resolves the table and columns of a mapping event's URL changes, then updates stored URLs
	 * from old to new for the given event's rows.
	 */
	public void updateQueryableURLMappings(UUID mappingEventId) throws TeamRepositoryException {
		IComponentMetadataProvider jpiMappingMetadataProvider = this.cmpms.getProviderForPackage("com.ibm.team.repository"); //$NON-NLS-1$
        ItemTableMap mappingEventTable = jpiMappingMetadataProvider.getSchemaMap().getTableMap(RepositoryPackage.eINSTANCE.getMappingEvent());        
        MultivaluedFeatureMap urlChangesRef = (MultivaluedFeatureMap)mappingEventTable.getFeatureMap(RepositoryPackage.eINSTANCE.getMappingEvent_URLChanges());
        ChildTableMap urlChangesChildMap = urlChangesRef.getChildTableMap();    
        FeatureMap oldURLColumnMap = urlChangesChildMap.getFeatureMap(RepositoryPackage.eINSTANCE.getURLChangeEvent_OldURL());
        FeatureMap newURLColumnMap = urlChangesChildMap.getFeatureMap(RepositoryPackage.eINSTANCE.getURLChangeEvent_NewURL());
        String urlChangesTableName = urlChangesChildMap.getQualifiedName();
        String oldURLColumnName = oldURLColumnMap.getFirstAttributeColumn().getDbName();
        String newURLColumnName = newURLColumnMap.getFirstAttributeColumn().getDbName();
        String parentKeyColumnName = urlChangesChildMap.getParentKeyColumn().getDbName();
        String positionKeyColumnName = urlChangesChildMap.getPositionColumn().getDbName();
        QueryableJPIMappingUpdateHelper updater2 = 
        		new QueryableJPIMappingUpdateHelper(this.cmpms.getDbProvider(), this.cmpms.getMediatorDependencies(),
        				urlChangesTableName, 
        				oldURLColumnName, 
        				newURLColumnName,
        				parentKeyColumnName,
        				positionKeyColumnName,
        				mappingEventId.getUuidValue());
        IRowReceiver rowReceiver = IRowReceiver.Locator.getRowReceiver(getTxConnection(), this.cmpms.getMediatorDependencies());
        updater2.execute(rowReceiver, getTxConnection());
	}

	/**
	 * The JPI mapping table belongs to the repository component.
	 */
	private ItemTableMap getJPIItemTableMap() throws MappingException {
		IComponentMetadataProvider jpiMappingMetadataProvider = this.cmpms.getProviderForPackage("com.ibm.team.repository"); //$NON-NLS-1$
        return jpiMappingMetadataProvider.getSchemaMap().getTableMap(RepositoryPackage.eINSTANCE.getJPIMapping());
	}
	
	/**
	 * Walks the root table maps of the component and hands each URL column to the helper.
	 */
	private void doLoadMappingForComponent(String componentId, AbstractQueryableJPIMappingHelper queryableJPIMappingHelper) throws TeamRepositoryException {
		IComponentMetadataProvider provider = this.cmpms.getProviderForPackage(componentId);
        List<ItemTableMap> itemTableMaps = provider.getSchemaMap().getRoots();
        for (ItemTableMap itemTableMap : itemTableMaps) {
        	doLoadMappingForTable(itemTableMap, queryableJPIMappingHelper);
        }
	}
	
	private void doLoadMappingForTable(TableMap tableMap, AbstractQueryableJPIMappingHelper queryableJPIMappingHelper) throws TeamRepositoryException {
        List<FeatureMap> featureMaps = tableMap.getFeatureMaps();
        doLoadMappingForFeatureList(tableMap, featureMaps, queryableJPIMappingHelper);
	}
	
	/**
	 * Item references are skipped. A helper reference is recursed into its child table or its
	 * inlined features, and then the helper feature itself is still tested. Helpers for hashed
	 * URLs select only columns that need hashing, and other helpers select every URL string
	 * column.
	 */
	private void doLoadMappingForFeatureList(TableMap tableMap, List<FeatureMap> featureMaps, AbstractQueryableJPIMappingHelper queryableJPIMappingHelper) throws TeamRepositoryException {
		for (FeatureMap featureMap : featureMaps) {
            if (featureMap.isItemRef()) 
                continue;
            if (featureMap.isHelperRef()) {
                if (featureMap.isMany()) {
                    ChildTableMap childTableMap = ((MultivaluedFeatureMap)featureMap).getChildTableMap();
                    doLoadMappingForTable(childTableMap, queryableJPIMappingHelper);
                } else {
                    List<FeatureMap> inlinedHelperFeatures = featureMap.getFeatureMaps();
                    doLoadMappingForFeatureList(tableMap, inlinedHelperFeatures, queryableJPIMappingHelper);
                }
            }
            
            boolean shouldLoad = 
            		queryableJPIMappingHelper.isHelperForHashURLs() ?
            				featureMap.isURLStringAttributeToHash() :
            		    	featureMap.isURLStringAttribute();
            if (shouldLoad) {
                doLoadMappingForFeature(featureMap, tableMap, queryableJPIMappingHelper);
            }
        }
	}
	
	/**
	 * The helper works on the first attribute column of the feature.
	 */
	private void doLoadMappingForFeature(FeatureMap featureMap, TableMap tableMap, AbstractQueryableJPIMappingHelper queryableJPIMappingHelper) throws TeamRepositoryException {
		ColumnMap columnMap = featureMap.getFirstAttributeColumn();
		String dbNameOfColumn = columnMap.getDbName();
		queryableJPIMappingHelper.execute(getTxConnection(), this.cmpms.getMediatorDependencies(), tableMap.getQualifiedName(), dbNameOfColumn);
	}
	
	

	/**
	 * A handle that carries its item's full state is replaced by that item's own handle. The
	 * caches and change maps are keyed with plain handles.
	 */
	private static ItemHandle getItemHandle(IItemHandle handle) {
	    ItemHandle result = null;
	    if (handle.hasFullState()) {
	        IItem item = handle.getFullState();
	        result = (ItemHandle) item.getItemHandle();
	    }
	    else {
	        result = (ItemHandle) handle;
	    }
		return result;
	}
	
    /**
     * Two-level index of deferred changes: configuration, then item id. Lookups resolve the
     * configuration from the handle and the current context, so the same item can have separate
     * changes in different configurations.
     */
    static class PendingRepositoryChanges implements Iterable<PendingRepositoryChange> {
        
        private PendingRepositoryChanges() {
        }

        public interface PerConfigurationVisitor {
            public void visitConfiguration(IConfiguration configuration, Collection<PendingRepositoryChange> changes) throws TeamRepositoryException;
        }
        
        /**
         * Key for changes to items not treated as configuration aware. visitConfigurations hands
         * these to the visitor with a null configuration.
         */
        private static final IConfiguration NON_CONFIG_AWARE = VvcmodelFactory.eINSTANCE.createConfiguration();
        final Map<IConfiguration, Map<UUID, PendingRepositoryChange>> changes = new HashMap<IConfiguration, Map<UUID, PendingRepositoryChange>>();
        
        public boolean hasPendingChange(IItemHandle handle) {
            Map<UUID, PendingRepositoryChange> perConfigMap = getPerConfigMapForHandle(handle);
            if (perConfigMap == null) {
                return false;
            }
            return perConfigMap.containsKey(handle.getItemId());
        }

        public PendingRepositoryChange getPendingChange(IItemHandle handle) {
            Map<UUID, PendingRepositoryChange> perConfigMap = getPerConfigMapForHandle(handle);
            if (perConfigMap == null) {
                return null;
            }
            return perConfigMap.get(handle.getItemId());
        }  
        
        /**
         * A configuration-aware item needs a context configuration before it can be queued.
         * Otherwise this throws. A later change for the same item replaces the earlier entry.
         */
        public void addPendingChange(IItemHandle handle, PendingRepositoryChange prc) throws TeamRepositoryException {
            IConfiguration config = getConfigurationForHandle(handle);
            if (config == null) {
                throw new TeamRepositoryException("Attempt to manipulate a config aware item without setting context config");
            }
            Map<UUID, PendingRepositoryChange> perConfigMap = changes.get(config);
            if (perConfigMap == null) {
                perConfigMap = new HashMap<UUID, PendingRepositoryChange>(25);
                changes.put(config, perConfigMap);
            }
            perConfigMap.put(handle.getItemId(), prc);
        }
        
        /**
         * In the common single-configuration case this returns the live key set of that map, not a
         * copy. With several configurations it returns a new union.
         */
        public Set<UUID> allItemIds() {
            if (changes.size() == 1) { // common case
                Iterator iterator = changes.values().iterator();
                if (iterator.hasNext()) {
                    @SuppressWarnings("unchecked")
                    Map<UUID, PendingRepositoryChange> perConfigMap = (Map<UUID, PendingRepositoryChange>) iterator.next();
                    return perConfigMap.keySet();
                }
            }
            Set<UUID> allItemIds = new HashSet<UUID>();
            Iterator<Map<UUID, PendingRepositoryChange>> itr = changes.values().iterator();
            while (itr.hasNext()) {
                Map<UUID, PendingRepositoryChange> perConfigMap = itr.next();
                allItemIds.addAll(perConfigMap.keySet());
            }
            return allItemIds;
        }
        
        public void visitConfigurations(PerConfigurationVisitor visitor) throws TeamRepositoryException {
            Iterator<Map.Entry<IConfiguration, Map<UUID, PendingRepositoryChange>>> itr = changes.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<IConfiguration, Map<UUID, PendingRepositoryChange>> perConfigChange = itr.next();
                IConfiguration config = perConfigChange.getKey();
                if (config.equals(NON_CONFIG_AWARE)) {
                    visitor.visitConfiguration(null, perConfigChange.getValue().values());
                }
                else {
                    visitor.visitConfiguration(config, perConfigChange.getValue().values());
                }
            }
        }
        
        /**
         * next calls hasNext first, so it moves on to the next non-empty configuration even when
         * the caller did not call hasNext. remove acts on the current configuration's map.
         */
        public Iterator<PendingRepositoryChange> iterator() {
            // iterates the pending changes of all configurations in turn
            return new Iterator<PendingRepositoryChange>() {
                private final Iterator<Map<UUID, PendingRepositoryChange>> configItr = changes.values().iterator();
                private Iterator<PendingRepositoryChange> current = Collections.<PendingRepositoryChange>emptyList().iterator();

                public boolean hasNext() {
                    while (!current.hasNext() && configItr.hasNext()) {
                        current = configItr.next().values().iterator();
                    }
                    return current.hasNext();
                }

                public PendingRepositoryChange next() {
                    hasNext();
                    return current.next();
                }

                public void remove() {
                    current.remove();
                }
            };
        }
        
        public void clear() {
            changes.clear();
        }
                
        private Map<UUID, PendingRepositoryChange> getPerConfigMapForHandle (IItemHandle handle) {
            IConfiguration config = getConfigurationForHandle(handle);
            return (config == null) ? null : changes.get(config);
        }
        
        /**
         * Returns null only for a configuration-aware handle while no context configuration is
         * set. Callers treat that as no pending change.
         */
        private IConfiguration getConfigurationForHandle (IItemHandle handle) {
            if (!shouldTreatHandleAsConfigurationAware((ItemHandle)handle)) {
                return NON_CONFIG_AWARE;
            }
            IConfiguration config = TeamServiceContext.getCurrent().getConfiguration();
            if (config == null) {
                return null;
            }
            return config;
        }
        
    }

    /**
     * The deferred work for one item in one configuration: either a delete, or an ordered list of
     * states with the stack captured for each. It is an inner class, so replay uses the mediator's
     * services and caches.
     */
    class PendingRepositoryChange {

        private static final String ITEM_WAS_ALREADY_DELETED = "Item {0} was already deleted."; //$NON-NLS-1$
        private final ItemHandle handle;
		private final ContributorHandle contrib; 
		private boolean newItem = false;
		private TeamRepositoryException deleteStack = null;
		private Item firstPredecessor = null; 
		private List<Item> states = new ArrayList<Item>();
		private List<TeamRepositoryException> saveStacks = new ArrayList<TeamRepositoryException>();

		PendingRepositoryChange(ItemHandle handle, ContributorHandle contrib) {
			this.handle = getItemHandle(handle); // We require full-state-free handle
			this.contrib = contrib;
		}

		boolean isNew() {
			return newItem;
		}

		boolean isDelete() {
			if (deleteStack != null) {
				return true;
			}
			return false;
		}

		boolean hasStates() {
			return !states.isEmpty();
		}

		/**
		 * A create must be the first action on the entry. Any existing state or delete makes it
		 * fail as stale.
		 */
		void addCreate(Item initialState,
				TeamRepositoryException stack) throws StaleDataException {
			if (isDelete() || hasStates()) {
				throw new StaleDataException(NLS.bind("Item {0} already exists (or existed)", handle.toString()), handle); //$NON-NLS-1$
			}
			states.add(initialState);
			saveStacks.add(stack);
			newItem = true;
		}

		/**
		 * The predecessor given with the first save is kept as firstPredecessor for the final
		 * update. For auditables and unmanaged items, every state is kept, so three saves give
		 * three states.
		 */
		void addSave(Item newState, Item predecessor,
				TeamRepositoryException stack) throws StaleDataException {
			if (isDelete()) {
				String message = NLS.bind(ITEM_WAS_ALREADY_DELETED, handle.toString());
				throw new StaleDataException(message, handle);
			}
			if (!hasStates()) {
				firstPredecessor = predecessor;
			}
			else if (handle.isSimple()) {
				// Since they predecessor will remain constant, we only need to
				// keep the last state.
				states.clear();
				saveStacks.clear();
			}
			states.add(newState);
			saveStacks.add(stack);
		}
		
		/**
		 * A delete replaces any queued states. The contributor must be the one that created the
		 * entry, compared by item id.
		 */
		void addDelete(IContributorHandle contribHandle, 
				TeamRepositoryException stack) throws ItemNotFoundException,
				InternalRepositoryException {
		    if (isDelete()) {
				throw new ItemNotFoundException(NLS.bind(ITEM_WAS_ALREADY_DELETED, handle.toString()));
			}
			if (!contrib.sameItemId(contribHandle)) {
				throw new InternalRepositoryException("Wrong contributor"); //$NON-NLS-1$
			}
			deleteStack = stack;
			states.clear();
			saveStacks.clear();
		}

		/**
		 * Writes the queued work and registers each state, or the delete, with its request stack
		 * in requestOrigins first, so a failure during the write can be traced back.
		 */
		void execute(Connection conn, Map<IItemHandle, TeamRepositoryException> requestOrigins) throws TeamRepositoryException {
			EClass eClass = (EClass)handle.getItemType().getAdapter(EClass.class);
			IMediatorService svc = serviceFor(eClass);
			if (isDelete()) {
				// Created and deleted in the same transaction: nothing exists in the database, so
				// nothing is written.
				if (isNew())
					return; // Just don't do anything
				requestOrigins.put(handle, deleteStack);
				queuePendingDelete(handle, true);
				svc.delete(conn, handle, contrib);
				return;
			}
			int limit = states.size() - 1;
			for (int ndx = 0; ndx <= limit; ++ndx) {
				Item newState = states.get(ndx);
				TeamRepositoryException saveStack = saveStacks.get(ndx);
				requestOrigins.put(newState, saveStack);
			}
			// For unmanaged items each state is written in order: saveNew for the first state of a
			// new item, save for all others.
			if (handle.isUnmanaged()) {
				for (int ndx = 0; ndx <= limit; ++ndx) {
					Item newState = states.get(ndx);
					if (!isNew() || (ndx > 0)) {
						svc.save(conn, newState);
					} else {
						svc.saveNew(conn, newState);
					}
				}
				return;
			}
			// A simple item writes only its last state, as an update from firstPredecessor or as a
			// new item.
			if (handle.isSimple()) {
				Item newState = states.get(limit);
				if (isNew()) {
					svc.saveNew(conn, newState);
				} else {
					svc.update(conn, firstPredecessor, newState);
				}
			} else if (handle.isAuditable()) {
				// An auditable writes all of its states in one service call, so the whole chain of
				// states is persisted.
				if (isNew()) {
					svc.saveNew(conn, states);
				} else {
					Auditable[] newStates = states.toArray(new Auditable[0]);
					svc.update(conn, firstPredecessor, newStates);
				}
			}
		}
		
		/**
		 * The most recent queued state, or null after a delete or before any save.
		 */
		public Item getLatestChange() {
			if (!hasStates()) 
				return null;
			return states.get(states.size() - 1);
		}
		
		/**
		 * Appends one handle per queued state, carrying that state's id, in queue order.
		 */
		public void statesSavedInTxn(Collection<IItemHandle> output) {
			int limit = states.size();
			for (int ndx = 0; ndx < limit; ++ndx) {
				Item item = states.get(ndx);
				IItemHandle theHandle = item.getItemType().createItemHandle(item.getItemId(), item.getStateId());
				output.add(theHandle);
			}
		}
		
		public void visitPendingChanges(PendingChangesVisitor visitor) {
			if (isDelete()) {
				visitor.acceptDelete(handle);
				return;
			}
			int limit = states.size() - 1;
			for (int ndx = 0; ndx <= limit; ++ndx) {
				Item state = states.get(ndx);
				visitor.acceptState(state, ndx == limit);
			}
		}
    }

	/**
	 * An optimistic lock: at commit, the current state must still be the state seen when the lock
	 * was taken.
	 */
	private class OptimisticItemLock {
		private final IManagedItemHandle stateHandle;
		private final TeamRepositoryException origin;
			
		/**
		 * A handle carrying full state is reduced to the item's state handle, and the origin
		 * exception's data points at it for findRequestOrigin.
		 */
		public OptimisticItemLock(IItemHandle stateHandle, TeamRepositoryException origin) {
		    if (stateHandle.hasFullState()) {
		        IItem item = stateHandle.getFullState();
		        stateHandle = item.getStateHandle();
		    }
			this.stateHandle = (IManagedItemHandle) stateHandle;
			this.origin = origin;
			origin.setData(stateHandle);
		}
		
		/**
		 * Registers the origin before checking, so a missing or changed item reports this
		 * request's stack.
		 */
		public void applyLock(Map<IItemHandle, TeamRepositoryException> requestOrigins) throws TeamRepositoryException {
			requestOrigins.put(stateHandle, origin);
			Item state = internalFetchCurrentState(stateHandle, false, IRepositoryItemService.COMPLETE);
			if (state == null)
				throw new ItemNotFoundException(stateHandle);
			if (stateHandle.sameStateId(state))
				return;
			throw new StaleDataException(stateHandle, state);
		}
	}

	/**
	 * This method and the context membership methods that follow delegate to the context mediator
	 * service on the transaction connection.
	 */
	public void addMembersToContext(ContextMember[] members, UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();		
		mediatorService.addMembersToContext(connection, members, contextId);
	}
	
	public boolean isMemberInContext(ContextMember member, UUID contextId,boolean includeSubContexts) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.isMemberInContext(connection, member, contextId, includeSubContexts);
	}

	public ContextMember[] getContextMembers(UUID contextId,boolean includeSubContexts) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		return mediatorService.getContextMembers(connection, contextId, includeSubContexts);
	}

	public void removeMembersFromContext(ContextMember[] members, UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.removeMembersFromContext(connection, members, contextId);
	}

	public void removeContext(UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.removeContext(connection, contextId);

	}
	
	public void acquireLock(UUID contextId) throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.acquireLock(connection, contextId);
	}
	
	public void initializeLock() throws TeamRepositoryException {
		IItemContextMediatorService mediatorService = itemContextService();
		Connection connection = getTxConnection();
		mediatorService.initializeLock(connection);

	}

	/**
	 * Invalidates every entry in both caches for the current transaction.
	 */
	public void invalidateCache() throws TeamRepositoryException{
        ITransactionStatus curTxnStatus = getCurrentTransactionStatus();
        this.stateCache2.invalidateAllStates(curTxnStatus);
        this.currentCache2.invalidateAll(curTxnStatus);
	}

	/**
	 * Removes the links component from the caller's collection, which changes it in place. It
	 * collects URLs from every URL column of the remaining components, then from auditable links.
	 */
	public List<URLInfo> getAllPotentialMappingURLs(Collection<String> components,
            Collection<String> ignorePrefixes, String urlDescription) throws TeamRepositoryException {
        // make sure the base links model is not included
        components.remove("com.ibm.team.links"); //$NON-NLS-1$
        PotentialMappingURLCollector collector = new PotentialMappingURLCollector(getDependencies(), ignorePrefixes, urlDescription);
        for (String component : components) {
            doLoadMappingForComponent(component, collector);
        }
        collector.executeForAuditableLinks(getTxConnection(), getDependencies());
        return collector.getCollectedUrls();
    }

    /**
     * Returns claim information for the content. Storage failures are logged and wrapped with the
     * content id.
     */
    public IContentClaimInfo fetchContentClaimInfo(UUID contentID)
            throws InternalRepositoryException {
        IContentClaimInfo ci = null;
        if (logger.isDebugEnabled()) {
            logger.debug(Msg.create("-- start fetchContentClaimInfo ==> ", contentID)); //$NON-NLS-1$
        }
        try {
            ContentStorage fs = newContentStorage();
            ci = fs.getClaimInfo(contentID);
        }
        catch (ContentStorageException e) {
            String msg = NLS.bind(Messages.getServerString("RdbRepositoryDataMediator.FailedToFetchContentClaimInfo"), contentID); //$NON-NLS-1$
            logger.error(msg, e);
            throw new InternalRepositoryException(msg, e);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("-- end fetchContentClaimInfo, returning =>" + ci); //$NON-NLS-1$
        }
        return ci;
    }

    /**
     * Null listeners are rejected at once, so notification loops never meet one.
     */
    public void addListener(IRepositoryDataMediatorListener l) {
        if (l == null)
            throw new NullPointerException();
        this.listeners.add(l);
    }

    /**
     * The fetcher reads items through fetchItem, so storage decides what is still referenced using
     * this transaction's cached view.
     */
    public void findAndRemoveOldUnreferencedContent()
            throws TeamRepositoryException {
        ContentStorage fs = newContentStorage();
        ContentStorage.ItemFetcher fetcher = getFetcher();
        fs.findAndRemoveOldUnreferencedContent(fetcher);
    }

    private ContentStorage.ItemFetcher getFetcher() {
        return new ContentStorage.ItemFetcher() {
            public Item doFetchItem(ItemHandle itemHandle) throws TeamRepositoryException {
               return RdbRepositoryDataMediator.this.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            }
        };
    }

    /**
     * Releases the claim on the content through ContentStorage.
     */
    public void unclaimContent(UUID contentId) throws TeamRepositoryException {
        ContentStorage fs = newContentStorage();
        fs.unclaimContent(contentId);
    }

	/**
	 * An item with a queued change in this configuration has no version rows yet, so null is
	 * returned without a database read.
	 */
	public IConfigurationHandle getPredecessorConfiguration(IConfigurationAwareItemHandle itemHandle) throws TeamRepositoryException {
		PendingRepositoryChange prc = pendingRepositoryChanges.getPendingChange(itemHandle);
		if (prc != null) {
		    return null;
		}
        List<Table> vTableList = Collections.singletonList(getVersionTable(itemHandle));
        VersionTable vt = new VersionTable(getTxConnection(), getProvider(), vTableList, null);
        return vt.getPredecessorConfiguration(itemHandle, TeamServiceContext.getCurrent().getConfiguration());
	}
	
    /**
     * A missing item is tolerated when it has a queued change, and yields an empty list. Otherwise
     * the not-found error is rethrown.
     */
    public List<IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp> getPredecessorConfigurations(IConfigurationAwareItemHandle stateHandle, IConfiguration configuration) 
            throws TeamRepositoryException 
    {
        List<Table> vTableList = Collections.singletonList(getVersionTable(stateHandle));
        VersionTable vt = new VersionTable(getTxConnection(), getProvider(), vTableList, null);
        try {
            return vt.getPredecessorConfigurations(stateHandle, configuration);
        } catch (ItemNotFoundException e) {
            PendingRepositoryChange prc = pendingRepositoryChanges.getPendingChange(stateHandle);
            if (prc == null) {
                throw e;
            }
            return Collections.emptyList();
        }
    }

    /**
     * Queued changes are replayed first, so the version rows this call updates already exist.
     */
    public void setPredecessorConfiguration(IConfigurationAwareItemHandle itemHandle, IConfigurationHandle predecessorConfiguration) throws TeamRepositoryException {
		PendingRepositoryChange prc = pendingRepositoryChanges.getPendingChange(itemHandle);
		if (prc != null) {
		    executePendingChanges();
		}
        List<Table> vTableList = Collections.singletonList(getVersionTable(itemHandle));
        VersionTable vt = new VersionTable(getTxConnection(), getProvider(), vTableList, null);
        vt.setPredecessorConfiguration(itemHandle, TeamServiceContext.getCurrent().getConfiguration(), predecessorConfiguration);
	}
	
	public IConfigurationHandle getOriginalStreamForState(IConfigurationAwareItemHandle stateHandle) throws TeamRepositoryException {
        List<Table> vTableList = Collections.singletonList(getVersionTable(stateHandle));
        VersionTable vt = new VersionTable(getTxConnection(), getProvider(), vTableList, null);
        return vt.getOriginalStreamForState(stateHandle);
	}

	/**
	 * The configuration table comes from the vvc component, so the version table can be joined
	 * with it.
	 */
	public List<IConfigurationHandle> getConfigurationsContainingItem(IConfigurationAwareItemHandle itemHandle, boolean includeBaselines, boolean findSpecificState) throws TeamRepositoryException {
        List<Table> vTableList = Collections.singletonList(getVersionTable(itemHandle));
        IComponentMetadataProvider vvcMetadataProvider = this.cmpms.getProviderForPackage("com.ibm.team.vvc"); //$NON-NLS-1$
        Table configTable = vvcMetadataProvider.getSchemaMap().getTableMap(VvcmodelPackage.eINSTANCE.getConfiguration()).getTable();
        VersionTable vt = new VersionTable(getTxConnection(), getProvider(), vTableList, null);
        return vt.getConfigurationsContainingItem(itemHandle, includeBaselines, findSpecificState, configTable);
	}
	
	public boolean isStateInConfiguration(IConfigurationAwareItemHandle stateHandle, IConfiguration configuration) throws TeamRepositoryException {
        List<Table> vTableList = Collections.singletonList(getVersionTable(stateHandle));
        VersionTable vt = new VersionTable(getTxConnection(), getProvider(), vTableList, null);
        return vt.isStateInConfiguration(stateHandle, configuration);
	}

	public List<IConfigurationAwareItemHandle> getCurrentStatesInConfiguration(IConfigurationHandle configuration) throws TeamRepositoryException {
		// the version tables of every component that has configuration-aware item types
		Set<String> namespaces = new LinkedHashSet<String>();
		for (IItemType type : IItemType.IRegistry.INSTANCE.getAllItemTypes()) {
			if (type.isConfigurationAware()) {
				namespaces.add(type.getNamespaceURI());
			}
		}
		List<Table> vTableList = new ArrayList<Table>();
		for (String namespace : namespaces) {
			IComponentMetadataProvider provider = this.cmpms.getProviderForPackage(namespace);
			if (provider != null) {
				vTableList.addAll(provider.getAllVersionTables(Collections.<String>emptyList()));
			}
		}
		VersionTable vt = new VersionTable(getTxConnection(), getProvider(), vTableList, null);
		return vt.getCurrentStatesInConfiguration(configuration.getItemId());
	}

	/**
	 * The item's own table map, found through its namespace's provider, supplies the version
	 * table.
	 */
	private Table getVersionTable(IItemHandle itemHandle) throws MappingException {
        IComponentMetadataProvider provider = this.cmpms.getProviderForPackage(itemHandle.getItemType().getNamespaceURI());
        EClass eClass = ItemUtil.getItemEClass((ItemType)itemHandle.getItemType());
        ItemTableMap map = provider.getSchemaMap().getTableMap(eClass);
        return map.getVersionTable();
	}

}
