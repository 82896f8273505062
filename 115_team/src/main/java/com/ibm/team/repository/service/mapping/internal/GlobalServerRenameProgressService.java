/*
 * Tracks two flags, whether a global server rename is in progress and whether it is in validation
 * mode, and acts on every change to them. Activation derives the starting state in one of three
 * ways: both flags false while a local repotools command runs, the local server rename service's
 * answer when this is not the Jazz Team Server, or otherwise the rename statuses of the stored
 * MappingEvent items. Every write, whether from activation or from the public setters, goes
 * through one synchronized refresh method. That method logs the new state, republishes two OSGi
 * service properties and adds or removes a read-only mode lock. The getters read the atomic fields
 * directly, so they rely on activate or initializeGlobalRenameState having run, because the fields
 * are null until the first refresh.
 */
package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.repository.common.ServerRenameInProgressException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.AppRenameStatus;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.model.query.BaseMappingEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.mapping.IGlobalServerRenameProgressService;
import com.ibm.team.repository.service.mapping.IServerRenameProgressService;
import com.ibm.team.repository.service.mapping.QueryDuringServerRenameAccessController;
import com.ibm.team.repository.service.mapping.nls.Messages;

import java.sql.Connection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.osgi.util.NLS;

/**
 * Exposes the global rename state of a TeamRepository server. The following are the ways it affects the server: <br>
 * <ul>
 * <li>The service makes use of {@link IReadOnlyModeService#addLock(String, Class)} to prevent modification of persistent state while a
 * global repository rename is in progress, and removes the lock when the rename is no longer in progress.
 * <li>The service publishes OSGi service properties describing the in progress and validation state of the global repository rename.
 * </ul>
 */
public class GlobalServerRenameProgressService extends AbstractService implements IGlobalServerRenameProgressService,
        IInternalGlobalServerRenameProgressService {

    /**
     * The name of the OSGi service property that signals if a global repository rename is currently in progress.
     */
    private static final String IN_PROGRESS_FILTER = "globalRenameInProgress";

    /**
     * The name of the OSGi service property that signals if a global repository rename is currently in rename validation mode.
     */
    private static final String IN_VALIDATION_FILTER = "globalRenameInValidation";

    /**
     * Null until the first refresh creates it. After that the same object is only updated through
     * getAndSet, so a null check is enough to detect the very first refresh.
     */
    private AtomicBoolean isInProgress;

    /**
     * In every call path this is true only while isInProgress is also true. Clearing progress also
     * clears this flag, and setValidationMode refuses to run without a rename in progress.
     */
    private AtomicBoolean isInValidation;

    /** This is a common message pattern used to log info messages about the new global rename state. */
    private static final String NLS_NEW_GLOBAL_RENAME_STATE = "GlobalServerRenameProgressService.InfoNewState"; //$NON-NLS-1$

    private static final Logger LOGGER = Logger.getLogger(GlobalServerRenameProgressService.class);

    static {
        // Sets INFO only when no level is configured for this logger, so the state-change messages
        // are logged unless configuration chooses a level.
        if (LOGGER.getLevel() == null) {
            LOGGER.setLevel(Level.INFO);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void activate() {
        super.activate();
        try {
            initializeGlobalRenameState();
        } catch (TeamRepositoryException e) {
            // activate cannot throw the checked exception, so it is wrapped and activation fails
            // instead of running with null flags.
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializes the global rename state based on local and remote's global repository rename state.
     */
    public void initializeGlobalRenameState() throws TeamRepositoryException {
        // A local repotools command skips all service and database lookups and forces the state to
        // not in progress and not validating.
        if (!shouldInitializeGlobalRenameState()) {
            refreshGlobalServerRenameStateInternal(false, false);
            return;
        }

        // A server that is not the Jazz Team Server takes its progress flag from the local rename
        // service and never enters validation mode here.
        if (!isThisJazzTeamServer()) {
            refreshGlobalServerRenameStateInternal(getServerRenameProgressService().isServerRenameInProgress(), false);
            return;
        }

        // Maps the overall status to the two flags: COMPLETED gives (false, false), READ_ONLY
        // gives (true, true), and any other value, such as IN_PROGRESS, gives (true, false).
        AppRenameStatus overallMappingEventState = getOverallMappingEventStatus();
        if (AppRenameStatus.COMPLETED_LITERAL == overallMappingEventState) {
            refreshGlobalServerRenameStateInternal(false, false);
        } else if (AppRenameStatus.READ_ONLY_LITERAL == overallMappingEventState) {
            // The rename is still in progress, but in validation mode.
            refreshGlobalServerRenameStateInternal(true, true);
        } else {
            refreshGlobalServerRenameStateInternal(true, false);
        }
    }

    private boolean shouldInitializeGlobalRenameState() {
        boolean isRunningLocalRepotoolsCommand = RepositoryServiceProperties.INSTANCE.getBooleanProperty(
                "com.ibm.team.repository.service.internal.executingLocalRepotoolsCommand", Boolean.FALSE.booleanValue()); //$NON-NLS-1$
        if (isRunningLocalRepotoolsCommand)
            return false;
        return true;
    }

    /**
     * Returns COMPLETED without querying when the application migration package is not installed,
     * when no table map exists for MappingEvent, or when its table is not present in the database.
     * Otherwise it runs two queries. For example, statuses {2, 3} stop at the first query with
     * IN_PROGRESS, {2, 5} pass the first and stop at the second with READ_ONLY, and {2, 2} or no
     * items at all give COMPLETED.
     */
    private AppRenameStatus getOverallMappingEventStatus() throws TeamRepositoryException {
        IPersistentMappingService mappingService = getPersistentMappingService();
        if (!mappingService.getInstalledPackages().contains("com.ibm.team.applicationmigration")) { //$NON-NLS-1$
            // If the application migration package is not installed, no need to check the status of MappingEvent items.
            return AppRenameStatus.COMPLETED_LITERAL;
        }

        ItemTableMap mappingEventTableMap = getMappingService().getTableMapFor(MappingEvent.ITEM_TYPE);
        if (mappingEventTableMap == null) {
            return AppRenameStatus.COMPLETED_LITERAL;
        }

        Table mappingEventTable = mappingEventTableMap.getTable();
        if (mappingEventTable != null && doesTableExist(mappingEventTableMap.getTable())) {
            // Lets this thread query during a rename. The previous setting is kept and restored in
            // the outer finally, so a caller that had already set it is not reset to the default.
            Boolean oldValue = QueryDuringServerRenameAccessController.setCurrentThreadAllowedAccess();
            try {
                IServerQueryService queryService = getServerQueryService();

                BaseMappingEventQueryModel.MappingEventQueryModel model = BaseMappingEventQueryModel.MappingEventQueryModel.ROOT;

                IPredicate completedRenameStatus = model.appRenameStatus()._eq(2).
                        _or(model.appRenameStatus()._eq(5));
                IItemQuery query = IItemQuery.FACTORY.newInstance(model);
                query.filter(query.not(completedRenameStatus));

                // If any MappingEvent items are in neither of the finished statuses (2 or 5), the overall status is in progress.
                IItemQueryResult result = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS);
                // Closes the result in a finally block so that it is released on the early return
                // too.
                try {
                    if (result.hasNext()) {
                        return AppRenameStatus.IN_PROGRESS_LITERAL;
                    }
                } finally {
                    result.close();
                }

                // Rebuilds the query from the same model with a narrower predicate. Only status 2
                // now counts as done, so any item in status 5 is enough to give READ_ONLY.
                completedRenameStatus = model.appRenameStatus()._eq(2);
                query = IItemQuery.FACTORY.newInstance(model);
                query.filter(query.not(completedRenameStatus));

                // If any MappingEvent items are not in status 2, the overall status is read only.
                result = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS);
                try {
                    if (result.hasNext()) {
                        return AppRenameStatus.READ_ONLY_LITERAL;
                    }
                } finally {
                    result.close();
                }

                // All MappingEvent items are in status 2.
                return AppRenameStatus.COMPLETED_LITERAL;

            } finally {
                QueryDuringServerRenameAccessController.resetCurrentThreadAllowedAccess(oldValue);
            }
        } else {
            return AppRenameStatus.COMPLETED_LITERAL;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isApplicationRenameInProgress() throws TeamRepositoryException {
        return isInProgress.get();
    }

    /** {@inheritDoc} */
    @Override
    public void setApplicationRenameProgress(boolean isAppRenameInProgress) {
        // Clearing progress also clears validation mode, which keeps the flags from ending up as
        // (false, true). Setting progress keeps the current validation value, so (true, true)
        // stays as it is.
        if (!isAppRenameInProgress) {
            refreshGlobalServerRenameStateInternal(isAppRenameInProgress, false);
        } else {
            refreshGlobalServerRenameStateInternal(isAppRenameInProgress, isInValidation.get());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void resetApplicationRenameProgress() throws TeamRepositoryException {
        // Recomputes the state from the stored data and discards any values set earlier through
        // the setters.
        initializeGlobalRenameState();
    }

    /** {@inheritDoc} */
    @Override
    public void setValidationMode(boolean isValidationMode) throws TeamRepositoryException {
        // Validation mode is only allowed during a rename, which preserves the rule that
        // validation implies progress.
        if (!isInProgress.get()) {
            throw new TeamRepositoryException("The server cannot be put into a rename validation mode since there is no global rename in progress."); //$NON-NLS-1$
        }

        // Progress is passed as true, which is already known here, so only a change in the
        // validation flag can trigger publishing.
        refreshGlobalServerRenameStateInternal(true, isValidationMode);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidationMode() throws TeamRepositoryException {
        return isInValidation.get();
    }

    /**
     * Updates the internal fields and, if they changed, publishes the service properties and synchronizes the read only mode lock.
     */
    private synchronized void refreshGlobalServerRenameStateInternal(boolean isGlobalServerRenameInProgress,
            boolean isGlobalServerRenameInValidation) {
        // The method is synchronized so that updating the flags, publishing the properties and
        // syncing the lock happen as one step. filterChanged is true on the first call because the
        // fields are created then, so the initial state is always published.
        boolean filterChanged = false;

        if (isInProgress == null) {
            isInProgress = new AtomicBoolean(isGlobalServerRenameInProgress);
            filterChanged = true;
        } else {
            // getAndSet swaps in the new value and returns the old one in one step, and a change
            // is detected by comparing the two.
            boolean previousValue = isInProgress.getAndSet(isGlobalServerRenameInProgress);
            if (previousValue != isGlobalServerRenameInProgress)
                filterChanged = true;
        }

        if (isInValidation == null) {
            isInValidation = new AtomicBoolean(isGlobalServerRenameInValidation);
            filterChanged = true;
        } else {
            boolean previousValue = isInValidation.getAndSet(isGlobalServerRenameInValidation);
            if (previousValue != isGlobalServerRenameInValidation)
                filterChanged = true;
        }

        // Nothing is logged, published or locked when both values are unchanged. For example,
        // calling setApplicationRenameProgress(true) while the state is already (true, false) does
        // nothing.
        if (filterChanged) {
            String pattern = Messages.getServerString(NLS_NEW_GLOBAL_RENAME_STATE);
            LOGGER.info(NLS.bind(pattern, String.valueOf(isGlobalServerRenameInProgress),
                    String.valueOf(isGlobalServerRenameInValidation)));

            Dictionary<String, String> properties = new Hashtable<String, String>();
            properties.put(IN_PROGRESS_FILTER, Boolean.toString(isGlobalServerRenameInProgress));
            properties.put(IN_VALIDATION_FILTER, Boolean.toString(isGlobalServerRenameInValidation));

            // Replaces this service's registered properties with both flags as the strings "true"
            // or "false", so OSGi filters on these property names see the current state.
            setProvidedServiceProperties(IGlobalServerRenameProgressService.class, properties);

            try {
                // The lock follows only the progress flag, so entering or leaving validation mode
                // never adds or removes it. The lock is registered with
                // ServerRenameInProgressException as its exception type.
                if (isInProgress.get()) {
                    getReadOnlyModeService().addLock(READ_ONLY_MODE_LOCK_ID, ServerRenameInProgressException.class);
                } else {
                    getReadOnlyModeService().removeLock(READ_ONLY_MODE_LOCK_ID);
                }
            } catch (TeamRepositoryException e) {
                // By the time this is thrown, the flags are already updated and the properties
                // already published, and only the lock change has failed.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the check inside a transaction and casts its mediator to the RDB mediator, so that the
     * database provider can test the table on the transaction's own connection.
     */
    private boolean doesTableExist(final Table table) throws TeamRepositoryException {
        return getPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable<Boolean>() {
            @Override
            public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                IDbProvider provider = mediator.getProvider();
                Connection connection = mediator.getTxConnection();
                return provider.doesTableExist(table, connection);
            }
        });
    }

    private boolean isThisJazzTeamServer() {
        return getServerModeService().isThisJazzTeamServer();
    }

    /**
     * Each of these helpers looks up its service again on every call instead of caching it.
     */
    private IServerModeService getServerModeService() {
        return getService(IServerModeService.class);
    }

    private IServerQueryService getServerQueryService() {
        return getService(IServerQueryService.class);
    }

    private IServerRenameProgressService getServerRenameProgressService() {
        return getService(IServerRenameProgressService.class);
    }

    private IPersistentMappingService getPersistentMappingService() {
        return getService(IPersistentMappingService.class);
    }

    private IMappingService getMappingService() {
        return getService(IMappingService.class);
    }

    private IInternalPrimitiveTransactionService getPrimitiveTransactionService() {
        return getService(IInternalPrimitiveTransactionService.class);
    }

    private IReadOnlyModeService getReadOnlyModeService() {
        return getService(IReadOnlyModeService.class);
    }
}
