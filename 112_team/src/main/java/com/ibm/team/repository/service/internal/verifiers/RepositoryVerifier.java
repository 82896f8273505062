/*
 * Checks a repository database for consistency in three passes. The first pass requires exactly
 * one repository root item. The second requires that each contributor's details handle points to
 * an existing item. The third requires that each simple and auditable item carries an item id and
 * context id that pass the context check. The context pass reads those id pairs either with direct
 * SQL inside a transaction or through the query service, chosen by a system property, and rebuilds
 * each pair into a bare item for ContextVerifier. Services are fetched in initializeServices on
 * activation and must be set before any verify method runs. Non-OK statuses are gathered into
 * lists and folded into one MultiStatus by verify.
 */
package com.ibm.team.repository.service.internal.verifiers;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.events.MigrationEventDispatcher;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.permission.read.ContextVerifier;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.replication.util.ReplicationUtil;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;
import com.ibm.team.repository.service.internal.verifiers.nls.Messages;
import com.ibm.team.repository.service.verifiers.AbstractRepositoryVerifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Repository verifier whose verify entry point runs all three checks and returns their combined
 * status.
 */
public class RepositoryVerifier extends AbstractRepositoryVerifier {
	
	/**
	 * Message keys resolved through Messages.getString when a status is built; keys with a {0}
	 * placeholder are filled with NLS.bind.
	 */
	private static final String NLS_DETAILS_ASSOCIATED_WITH_CONTRIBUTOR_NOT_PRESENT = "RepositoryVerifier.DetailsAssociatedWithContributorNotPresent"; //$NON-NLS-1$
	private static final String NLS_ERROR_VERIFYING_CONTRIBUTORS = "RepositoryVerifier.ErrorVerifyingContributors"; //$NON-NLS-1$
	private static final String NLS_ERROR_VERIFYING_DETAILS_ASSOCIATED_WITH_CONTRIBUTOR = "RepositoryVerifier.ErrorVerifyingDetailsAssociatedWithContributor"; //$NON-NLS-1$
	private static final String NLS_ERROR_VERIFYING_REPOSITORY_ROOT = "RepositoryVerifier.ErrorVerifyingRepositoryRoot"; //$NON-NLS-1$
	private static final String NLS_INCONCISTENT_CONTRIBUTOR_DATA = "RepositoryVerifier.InconcistentContributorData"; //$NON-NLS-1$
	private static final String NLS_INCONSISTENT_REPOSITORY_DATA = "RepositoryVerifier.InconsistentRepositoryData"; //$NON-NLS-1$
	private static final String NLS_MULTIPLE_REPOSITORY_ROOTS_DETECTED = "RepositoryVerifier.MultipleRepositoryRootsDetected"; //$NON-NLS-1$
	private static final String NLS_NULL_REPOSITORY_ROOT = "RepositoryVerifier.NullRepositoryRoot"; //$NON-NLS-1$
	private static final String NLS_VERIFICATION_SUCCESSFUL = "RepositoryVerifier.VerificationSuccessful"; //$NON-NLS-1$

	// Status strings
	private static final String EMPTY_STRING = "";    //$NON-NLS-1$
    /**
     * Plug-in id given to every status this class creates.
     */
    private static final String PLUGIN_ID = "com.ibm.team.repository"; //$NON-NLS-1$

	// Names of query variables
    private static final String ITEM_ID = "itemId"; //$NON-NLS-1$
    private static final String CONTEXT_ID = "contextId"; //$NON-NLS-1$

	// Per component services
	private IRepositoryItemService repositoryItemService;
	/**
	 * All service fields stay null until initializeServices runs; the verify methods dereference
	 * them without null checks.
	 */
	private IServerQueryService queryService;
	private IRepositoryImportService repositoryImportService;
	private IInternalContextManagerService internalContextManagerService;

	private IComponentService componentService;

	// Service for accessing internal mapping information
	private IMappingService mappingService;

	// Service for running a db query
	private IInternalTransactionService transactionService;

	
	/**
	 * Services are resolved once when the component activates, which is what makes verify usable
	 * afterwards.
	 */
	@Override
	protected void activate() {
		initializeServices();
	}

	/**
	 * Acquire the repository services used by this verifier.
	 * 
	 */
	public void initializeServices()
	{
		repositoryItemService = getService(IRepositoryItemService.class);
		queryService = getService(IServerQueryService.class);
		repositoryImportService = getService(IRepositoryImportService.class);
		// Get the internal context manager service needed for context verification
		internalContextManagerService = getService(IInternalContextManagerService.class);
		mappingService = getService(IMappingService.class);
		transactionService = getService(IInternalTransactionService.class);
		componentService = getService(IComponentService.class);
	}

	/**
	 * All three checks always run before the results are combined, even when an earlier check
	 * fails.
	 */
	public IStatus verify(int verifyLevel) {
		IStatus repositoryRootStatus = verifyRepositoryRoot();
		IStatus contributorDetailsStatus = verifyContributorDetailsAssociatedWithContributor();
		IStatus verifyItemContextsStatus = verifyItemContexts();
		
		// Children are kept in a fixed order (root, contributors, contexts), and all three are
		// included whatever their severity.
		IStatus[] multiStatus = new IStatus[3];
		multiStatus[0]=repositoryRootStatus;
		multiStatus[1]=contributorDetailsStatus;
		multiStatus[2]=verifyItemContextsStatus;

		// Errors take precedence over warnings, warnings over a successful result
		if (repositoryRootStatus.getSeverity() == IStatus.ERROR || contributorDetailsStatus.getSeverity() == IStatus.ERROR) {
			return new MultiStatus(PLUGIN_ID, IStatus.ERROR, multiStatus, Messages.getString(NLS_INCONSISTENT_REPOSITORY_DATA), null);
		}
		else {
			if (repositoryRootStatus.getSeverity() == IStatus.WARNING || contributorDetailsStatus.getSeverity() == IStatus.WARNING) {
				return new MultiStatus(PLUGIN_ID, IStatus.WARNING, multiStatus, Messages.getString(NLS_INCONSISTENT_REPOSITORY_DATA), null);
			}
			else {
				if (verifyItemContextsStatus.getSeverity() == IStatus.ERROR) {
					return new MultiStatus(PLUGIN_ID, IStatus.ERROR, multiStatus, Messages.getString(NLS_INCONSISTENT_REPOSITORY_DATA), null);
				}
				else {
					return new MultiStatus(PLUGIN_ID, IStatus.OK, multiStatus, Messages.getString(NLS_VERIFICATION_SUCCESSFUL), null);
				}
			}
		}
	}
	
	/**
	 * Counts root items by type through the import service, then confirms that the item service
	 * also returns a root; an exception from either call becomes an ERROR status carrying the
	 * cause.
	 */
	private IStatus verifyRepositoryRoot() {
		try {
			UUID[] repoRootItemIds = repositoryImportService.findItemIdsForType((ItemType) IRepositoryRoot.ITEM_TYPE);
			// Only one repository root item is allowed.
			if (repoRootItemIds == null || repoRootItemIds.length == 0) {
				return createNullRepositoryRootStatus();
			} else if (repoRootItemIds.length != 1) {
				return createMultipleRepositoryRootStatus();
			}
			// The following call makes the additional assumption that there is only one repository root item but it should work.
			IRepositoryRoot repoRoot = repositoryItemService.getRepositoryRoot();
			if (repoRoot == null)
				return createNullRepositoryRootStatus();
			// An OK result carries an empty message.
			return new Status(IStatus.OK, PLUGIN_ID, EMPTY_STRING);
		} catch (TeamRepositoryException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, Messages.getString(NLS_ERROR_VERIFYING_REPOSITORY_ROOT), e);
		}
	}

	private IStatus createNullRepositoryRootStatus() {
		return new Status(IStatus.ERROR, PLUGIN_ID, Messages.getString(NLS_NULL_REPOSITORY_ROOT));
	}

	private IStatus createMultipleRepositoryRootStatus() {
		return new Status(IStatus.ERROR, PLUGIN_ID, Messages.getString(NLS_MULTIPLE_REPOSITORY_ROOTS_DETECTED));
	}
	
	/**
	 * Walks every contributor handle, fetches the full item and keeps only non-OK results. Any
	 * exception aborts the whole pass with one ERROR status, discarding the statuses gathered so
	 * far.
	 */
	public IStatus verifyContributorDetailsAssociatedWithContributor() {
		List<IStatus> statusList = new ArrayList<IStatus>();
		try {
			IItemQueryResult aResult = null;
			// Verify contributor details corresponding to every contributor in the db.
			try {
				IItemQuery allContributorsQuery = createAllContributorsQuery();
				aResult = queryService.queryItems(allContributorsQuery, IServerQueryService.EMPTY_PARAMETERS);
	
				while (aResult.hasNext()) {
					IItem item = repositoryItemService.fetchItem(aResult.nextHandle(), null);
					IStatus status = verifyContributor(item);
					if (status.getSeverity() != IStatus.OK)
						statusList.add(status);
				}
				
			} finally {
				if (aResult != null) {
					aResult.close();
				}
			}			
		} catch (Exception e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, Messages.getString(NLS_ERROR_VERIFYING_CONTRIBUTORS), e);
		}
		// Return OK if everything is OK
		if (statusList.size() == 0)
			return createOKStatus();
		// If there is atleast one contributor w/o details then report warning.
		IStatus[] statusArray = new IStatus[statusList.size()];
		statusArray = statusList.toArray(statusArray);
		// The WARNING constant is the code; severity is the highest child's, so a single ERROR
		// child from a failed existence check makes this status ERROR.
		return new MultiStatus(PLUGIN_ID, IStatus.WARNING, statusArray, Messages.getString(NLS_INCONCISTENT_CONTRIBUTOR_DATA), null);
	}
	
	/**
	 * The root of the contributor query model with no filter, so the query returns every
	 * contributor.
	 */
	private IItemQuery createAllContributorsQuery() {
		BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		return IItemQuery.FACTORY.newInstance(contributorQueryModel);
	}
	
	/**
	 * The cast relies on items coming from the all-contributors query. A missing handle counts as
	 * OK, a failed existence check gives an ERROR naming the user id, and a handle with no item
	 * gives a WARNING.
	 */
	private IStatus verifyContributor(IItem item) {
		IStatus status;
		IContributor contributor = (IContributor) item;
		// First verify that a contributor details handle is associated with the contributor.
		IContributorDetailsHandle details = contributor.getDetails();
		
		// If details handle is not set simply return OK
		if (details == null)
			return createOKStatus();
		
		boolean detailsExists = false;
		try {
			// Now check if an item exists with that details handle.
			detailsExists = repositoryItemService.itemExists(details);
		} catch (Exception e) {
			String userId = contributor.getUserId();
			String pattern = Messages.getString(NLS_ERROR_VERIFYING_DETAILS_ASSOCIATED_WITH_CONTRIBUTOR);
			String message = NLS.bind(pattern, userId);
			return new Status(IStatus.ERROR, PLUGIN_ID, message, e);
		}

		// Return warning if the details corresponding to a details handle does not exist.
		if (!detailsExists) {
			status=createDetailsDoesNotExistsStatus(contributor);
		}
		else {
			status=createOKStatus();
		}
		
		return status;
	}

	private IStatus createDetailsDoesNotExistsStatus(IContributor contributor) {
		String userId = contributor.getUserId();
		String pattern = Messages.getString(NLS_DETAILS_ASSOCIATED_WITH_CONTRIBUTOR_NOT_PRESENT);
		String message = NLS.bind(pattern, userId);
		return new Status(IStatus.WARNING, PLUGIN_ID, message);
	}
	
	/**
	 * Verify the context id of the items of every simple and auditable item type in the repository database.
	 * @return an error status listing every inconsistency detected, an OK status otherwise.
	 */
	private IStatus verifyItemContexts() {
		// Get the component packages in the correct order.
		EPackage[] packages = getPackages();
		// Get the contributor identities of the current user.
		UUID[] loggedInContributorIdentities=TeamServiceContext.getCurrent().getContributorIdentities();

		// Packages are visited in the order getPackages returns, and within each package simple
		// types are checked before auditable ones.
		List<IStatus> allStatuses = new ArrayList<IStatus>();
		for (EPackage ePackage: packages) {
			List<ItemType> auditableItemTypeList=new ArrayList<ItemType>();
			List<ItemType> versionableItemTypeList=new ArrayList<ItemType>();
			List<ItemType> simpleItemTypeList=new ArrayList<ItemType>();
			
			// Splits the package's item types into the three lists by category; only the simple
			// and auditable lists are verified below.
			ReplicationUtil.INSTANCE.computeItemTypes(ePackage, auditableItemTypeList, versionableItemTypeList, simpleItemTypeList);
			
			List<IStatus> simpleItemStatuses = verifyContext(simpleItemTypeList, loggedInContributorIdentities);
			addStatusesToList(simpleItemStatuses, allStatuses);
			
			List<IStatus> auditableItemStatuses = verifyContext(auditableItemTypeList, loggedInContributorIdentities);
			addStatusesToList(auditableItemStatuses, allStatuses);
		}
		// Any non-OK status yields an ERROR-coded MultiStatus whose severity again comes from its
		// children.
		if (allStatuses.size() != 0) {
			String message=Messages.getString("_NoId.RepositoryVerificationService.InvalidItemContext");
			return new MultiStatus(PLUGIN_ID, IStatus.ERROR, allStatuses.toArray(new IStatus[allStatuses.size()]), message, null);
		}
		return createOKStatus();
	}

	/**
	 * Gathers the packages of all components and orders them through asDependencySortedArray.
	 */
	private EPackage[] getPackages() {
		Collection<EPackage> ePackages = componentService.getComponentPackages();
		return EMFPackageUtil.INSTANCE.asDependencySortedArray(ePackages.toArray(new EPackage[ePackages.size()]), true);
	}

	/**
	 * Verify that context is set correctly for the item types provided
	 * 
	 * @param itemTypes
	 * @return List of statuses containing the information of any inconsistency found in the repository. A status message is returned
	 * for every inconsistency found during a context verification.
	 */
	private List<IStatus> verifyContext(List<ItemType> itemTypes, UUID[] loggedInContributorIdentities) {
		List<IStatus> allStatuses = new ArrayList<IStatus>();
		for (ItemType itemType: itemTypes) {
			// Application-managed and internal types are skipped entirely and produce no progress
			// message.
			if (itemType.isApplicationManaged() || itemType.isInternal()) {
				continue;
			}
			String pattern=Messages.getString("_NoId.RepositoryVerificationService.VerifyingContextOfType");
			String message = NLS.bind(pattern, itemType.getNamespaceURI(), itemType.getName());
			// The progress message is fired before each type's check, so a long-running type can
			// be seen in the event stream.
			MigrationEventDispatcher.INSTANCE.fireVerifierInfoMessage(message);
			
			List<IStatus> statuses = verifyContextForType(itemType, loggedInContributorIdentities);
			addStatusesToList(statuses, allStatuses);
		}
		return allStatuses;
	}

	private List<IStatus> verifyContextForType(IItemType itemType, UUID[] loggedInContributorIdentities) {
		// The property defaults to "true", and only that exact, case-sensitive string selects SQL.
		// Example: "TRUE" or "false" both select the query API path.
		String useSQLQuery = System.getProperty("com.ibm.team.repository.verify.useSQLQuery", Boolean.TRUE.toString());
		
		List<IStatus> statuses = null;

		if (useSQLQuery.equals(Boolean.TRUE.toString())) {
			statuses = doVerifyContextForTypeUsingSQL(itemType, loggedInContributorIdentities);
		}
		else {
			statuses = doVerifyContextForTypeUsingQueryAPI(itemType, loggedInContributorIdentities);
		}

		return statuses;
	}	
	
	/**
	 * Runs inside a transaction so that a JDBC connection can be taken from the mediator; the cast
	 * assumes an RDB mediator. If the transaction throws, the result is a one-element list holding
	 * an ERROR status.
	 */
	private List<IStatus> doVerifyContextForTypeUsingSQL(final IItemType itemType, final UUID[] loggedInContributorIdentities) {
		try {
			Object finalResult = transactionService.runInTransaction(true, new IRepositoryRunnable() {
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					Connection connection = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
					return doVerifyItemsOfTypeUsingSQL(connection, itemType, loggedInContributorIdentities);
				}
			});
			// Unchecked cast; the runnable returns the list built by doVerifyItemsOfTypeUsingSQL.
			return (List<IStatus>) finalResult;
		} catch(Exception e) {
			String pattern=Messages.getString("_NoId.RepositoryVerificationService.ErrorVerifyingContextForType");
			String message=NLS.bind(pattern, itemType.getName());
			List<IStatus> statuses=new ArrayList<IStatus>(1);
			IStatus status=new Status(IStatus.ERROR, PLUGIN_ID, message, e);
			statuses.add(status);
			return statuses;
		}
	}
	
	/**
	 * Builds the query from the type's table map, using the column names mapped to the itemId and
	 * contextId features and the table's qualified name. Example: columns A and B in table T give
	 * "select distinct A, B from T".
	 */
	public List<IStatus> doVerifyItemsOfTypeUsingSQL(Connection connection, IItemType itemType, UUID[] loggedInContributorIdentities) {
		ItemTableMap itemTableMap = mappingService.getTableMapFor(itemType);

		String contextIdColumn = featureToDbName(itemTableMap, RepositoryPackage.eINSTANCE.getItem_ContextId());
		String itemIdColumn = featureToDbName(itemTableMap, RepositoryPackage.eINSTANCE.getItemHandle_ItemId());

		String qualifiedName = itemTableMap.getQualifiedName();
		
		String pattern = "select distinct %s, %s from %s";
		// Locale.ENGLISH keeps the formatting independent of the default locale.
		String query = String.format(Locale.ENGLISH, pattern, itemIdColumn, contextIdColumn, qualifiedName);

		List<IStatus> statuses = new ArrayList<IStatus>(1);

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {			
			ps = prepareQuery(connection, query, IServerQueryService.EMPTY_PARAMETERS);
			
			rs = ps.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					String itemId = rs.getString(1);
					String contextId= rs.getString(2);
					// Rows with a null in either column become an ERROR status and skip the
					// context check.
					if (itemId == null || contextId==null) {
						String pattern2="Item Type : {0} Item id and context id must not be null";
						String message=NLS.bind(pattern2, itemType.getName());
						IStatus status=new Status(IStatus.ERROR, PLUGIN_ID, message, null);
						addStatusToList(status, statuses);
						continue;
					}
					// Any exception inside the loop ends the scan; statuses gathered so far are
					// kept and one ERROR status is appended.
					IStatus status=doVerifyContext(itemType, UUID.valueOf(itemId), UUID.valueOf(contextId), loggedInContributorIdentities);
					addStatusToList(status, statuses);
				}
			}
			return statuses;
		} catch(Exception e) {
			String pattern2=Messages.getString("_NoId.RepositoryVerificationService.ErrorVerifyingContextForType");
			String message=NLS.bind(pattern2, itemType.getName());
			IStatus status=new Status(IStatus.ERROR, PLUGIN_ID, message, e);
			statuses.add(status);
			return statuses;
		} finally {
			// Closes the result set before its statement; both helpers accept null and swallow
			// close errors.
			closeResultSet(rs);
			closePreparedStatement(ps);
		}		
	}
	
	/**
	 * Takes the first attribute column of the feature's map, so the feature is expected to map to
	 * at least one column.
	 */
	private String featureToDbName(ItemTableMap map, EStructuralFeature feature) {
		FeatureMap fmap = map.getFeatureMap(feature);
		ColumnMap cmap = fmap.getFirstAttributeColumn();
		return cmap.getDbName();
	}
	
	/**
	 * Parameters are bound 1-based in array order, a null array skips binding, and an empty array
	 * binds nothing. On a bind failure the statement is closed before throwing, and the message
	 * names the failing index. Example: a failure on the second element reports parameter number
	 * 2.
	 */
	public PreparedStatement prepareQuery(Connection conn, String sqlQuery, Object[] nonNullParameters) throws InternalRepositoryException {
			PreparedStatement ps;
			try {
				ps = conn.prepareStatement(sqlQuery);
			} catch (SQLException e1) {
				String message = NLS.bind("Error preparing statement {0}", sqlQuery);
				throw new InternalRepositoryException(message, e1);
			}

			if (nonNullParameters != null) {
				int i = 0;
				try {
					for (i = 1; i <= nonNullParameters.length; ++i) {
						Object parameter = nonNullParameters[i-1];
						ps.setObject(i, parameter);
					}
				} catch (SQLException e) {
					closePreparedStatement(ps);
					String message = NLS.bind("Error setting parameter number {0} of statement \"{1}\"", Integer.valueOf(i), sqlQuery);
					throw new InternalRepositoryException(message, e);
				}
			}
			return ps;
		}
	
	/**
	 * Returns null when the type has no query model; addStatusesToList ignores a null list, so
	 * such types add nothing.
	 */
	private List<IStatus> doVerifyContextForTypeUsingQueryAPI(IItemType itemType, UUID[] loggedInContributorIdentities) {
		List<IStatus> statuses = null;
		IDynamicQueryModel queryModel=itemType.getQueryModel();
		if (queryModel != null) {
			IDataQuery query=constructContextVerifierQuery(queryModel);
			statuses = executeQueryAndVerifyContext(query, itemType, loggedInContributorIdentities);
		}
		return statuses;
	}

	/**
	 * Uses the query service rather than raw SQL and checks each returned row in turn.
	 */
	private List<IStatus> executeQueryAndVerifyContext(IDataQuery query, IItemType itemType, UUID[] loggedInContributorIdentities) {
		List<IStatus> allStatuses = new ArrayList<IStatus>();
		try {
			IDataQueryResult aResult = null;
			try {
				aResult = queryService.queryData(query, IServerQueryService.EMPTY_PARAMETERS);
				
				// On success this inner list is returned; allStatuses is used only on the
				// exception path, which discards any partial results.
				List<IStatus> statuses = new ArrayList<IStatus>();
				while (aResult.hasNext()) {
					IStatus status = verifyContext(aResult.nextDataRow(), itemType, loggedInContributorIdentities);
					addStatusToList(status, statuses);
				}
				return statuses;
				
			} finally {
				if (aResult != null) {
					aResult.close();
				}
			}			
		} catch (Exception e) {
			String pattern=Messages.getString("_NoId.RepositoryVerificationService.ErrorVerifyingContextForType");
			String message=NLS.bind(pattern, itemType.getName());
			IStatus status=new Status(IStatus.ERROR, PLUGIN_ID, message, e);
			allStatuses.add(status);
			return allStatuses;
		}
	}

	/**
	 * Selects only the item id and context id fields, looked up by the same names that
	 * verifyContext reads back.
	 */
	private IDataQuery constructContextVerifierQuery(IDynamicQueryModel queryModel) {
		IDataQuery query = IDataQuery.FACTORY.newInstance((IItemQueryModel) queryModel);
		IField itemIdFild = queryModel.getField(ITEM_ID);
		IField contextIdField = queryModel.getField(CONTEXT_ID);
		
		query.select(itemIdFild);
		query.select(contextIdField);
		return query;
	}
	
	private IStatus verifyContext(IDataRow dataRow, IItemType itemType, UUID[] loggedInUserIds) {
		UUID itemId = dataRow.getUUID(ITEM_ID);
		UUID contextId = dataRow.getUUID(CONTEXT_ID);
		return doVerifyContext(itemType, itemId, contextId, loggedInUserIds);
	}

	/**
	 * Builds a fresh item of the type carrying only the context id and item id, which is all the
	 * context check is given. The Item cast is needed for setItemId.
	 */
	private IStatus doVerifyContext(IItemType itemType, UUID itemId, UUID contextId,
			UUID[] loggedInUserIds) {
		IItem item = itemType.createItem();
		item.setContextId(contextId);
		((Item)item).setItemId(itemId);
		
		// Do the context check. Any exception raised by the check is reported as an error status.
		try {
			ContextVerifier.INSTANCE.checkContext(item, loggedInUserIds, queryService, internalContextManagerService);
			return createOKStatus();
		} catch (Exception e) {
			String pattern=Messages.getString("_NoId.RepositoryVerificationService.ItemContextError");
			// The message binds, in order, the exception text, the type's namespace URI, the type
			// name, the item id and the context id.
			String message = NLS.bind(pattern, e.getMessage(), itemType.getNamespaceURI(), itemType.getName(), itemId, contextId);
			return new Status(IStatus.ERROR, PLUGIN_ID, message, e);
		}
	}

	
	/**
	 * A null list is ignored, and each element goes through the same OK and null filter.
	 */
	private void addStatusesToList(List<IStatus> statuses, List<IStatus> allStatuses) {
		if (statuses == null) {
			return;
		} 

		for (IStatus status: statuses) {
			addStatusToList(status, allStatuses);
		}
	}
	
	/**
	 * Only non-null, non-OK statuses are kept, so the result lists hold just the problems found.
	 */
	private void addStatusToList(IStatus status, List<IStatus> allStatuses) {
		if (status != null && !status.isOK()) {
			allStatuses.add(status);
		}
	}
	
	/**
	 * Close failures are swallowed so that cleanup in a finally block cannot replace the result or
	 * exception of the query.
	 */
	private void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				rs = null;
			}
		}
	}
	
	private void closePreparedStatement(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				ps = null;
			}
		}
	}
}
