/*
 * Collects per-item-type storage statistics: for each item type it counts unique items and item
 * states through the migration mediator, and sums the size of the content that type owns with a
 * direct SQL query. getItemTypeSizeMap drives the whole pass. It walks component packages in
 * dependency order, expands each package into its item types and calls the three per-type methods,
 * each of which runs its own transaction. Only the content-size method and the map builder check
 * the JazzAdmins permission.
 */
package com.ibm.team.repository.migration.internal.stats;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.migration.internal.dataaccess.IMigrationMediator;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.replication.util.ReplicationUtil;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EPackage;

public class DBTableSizeService extends AbstractService implements IDBTableSizeService {
    /**
     * Braced names are placeholders that the query rewriter replaces before the statement is
     * prepared. The join ties each content row to the item type that owns it, and dividing
     * FILE_SIZE by 1024 before summing gives a total in 1024-byte units. The single parameter is
     * the string built by getItemTypeDbId. Because the filter fixes one item type and the grouping
     * is by that type, at most one row comes back.
     */
    private static final String QUERY_CONTENT_SUM="SELECT {A.ITEM_TYPE}, SUM({B.FILE_SIZE}/1024) AS TOTAL_SIZE FROM {REPOSITORY.ALL_TYPES A}, {REPOSITORY.CONTENT_STORAGE B} WHERE {A.DBID}={B.OWNER_ITEM_TYPE_DBID} AND {A.ITEM_TYPE}=? group by {A.ITEM_TYPE}";

    public DBTableSizeService() {
        super();
    }

    /**
     * Runs the count inside a transaction, and the mediator handed to the runnable must be an
     * IMigrationMediator or the cast fails. The result is unboxed as a Long, so the mediator must
     * return a non-null Long.
     */
    public long getNumberOfUniqueItemsForType(final IItemType itemType) throws TeamRepositoryException {
        if (itemType == null) {
            throw new IllegalArgumentException("itemType must not be null"); //$NON-NLS-1$
        }

        Object finalResult = this.getTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
                return migrationMediator.getNumberOfUniqueItemsForType((ItemType) itemType);
            }
        });
        return ((Long) finalResult).longValue();
    }

    /**
     * Follows the same pattern as the unique-item count but counts the stored states of the type.
     * A null type is rejected before any transaction starts.
     */
    public long getNumberOfItemStatesForType(final IItemType itemType) throws TeamRepositoryException {

        if (itemType == null) {
            throw new IllegalArgumentException("itemType must not be null"); //$NON-NLS-1$
        }

        Object finalResult = this.getTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
                return migrationMediator.getNumberOfItemStatesForType((ItemType) itemType);
            }
        });

        return ((Long) finalResult).longValue();

    }

    public long getTotalSizeOfContentReferencesForType(final IItemType itemType) throws TeamRepositoryException {
        if (itemType == null) {
            throw new IllegalArgumentException("itemType must not be null"); //$NON-NLS-1$
        }
        this.getPermissionsService().assertPermissionWithMessage("JazzAdmins", "Only JazzAdmins may invoke this service");

        Object finalResult = this.getTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            @Override
            public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                String result = null;
                // This local shadows the constant, and the rewritten text is recomputed on every
                // call.
                final String QUERY_CONTENT_SUM = DBTableSizeService.this.getComponentMetadataProviderManagerService()
                    .getMediatorDependencies().getQueryRewriter().rewriteQuery(DBTableSizeService.QUERY_CONTENT_SUM);
                try {
                    RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
                    // Requires the relational mediator, because the statement runs on its
                    // transaction connection. The finally block closes the statement even if the
                    // query throws.
                    PreparedStatement ps = mediator.getTxConnection().prepareStatement(QUERY_CONTENT_SUM);
                    try {
                        ps.setString(1, DBTableSizeService.getItemTypeDbId(itemType));
                        ResultSet rs = ps.executeQuery();
                        // Keeps the total from the last row. If there are no content rows, result
                        // stays null.
                        while (rs.next()) {
                            result = rs.getString(2);
                        }
                    } finally {
                        ps.close();
                    }
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                }
                return result;
            }
        });
        // The total arrives as text and may carry a fraction, so it is parsed as a Float and
        // truncated: 12.75 becomes 12. A type with no content yields 0.
        if (finalResult != null) {
            Float result = new Float(finalResult.toString());
            return result.longValue();
        } else {
            return 0;
        }
    }

    public Map<ItemType, QueryStatsResult> getItemTypeSizeMap() throws TeamRepositoryException {

        this.getPermissionsService().assertPermissionWithMessage("JazzAdmins", "Only JazzAdmins may invoke this service");
        Collection<EPackage> comps = getComponentService().getComponentPackages();

        EPackage[] packagesToExport = sortPackages(comps);

        // Insertion order follows package dependency order, so callers iterating the map see types
        // from earlier packages first.
        LinkedHashMap<ItemType, QueryStatsResult> map = new LinkedHashMap<ItemType, QueryStatsResult>(
            packagesToExport.length * 8);

        for (EPackage pkg : packagesToExport) {
            List<ItemType> itemTypeList = new ArrayList<ItemType>();
            // The same list is passed for all three output collections, so every item type
            // computed for the package ends up in one list.
            ReplicationUtil.INSTANCE.computeItemTypes(pkg, itemTypeList,
                itemTypeList, itemTypeList);
            // Each type costs three transactions, and the content-size call repeats the permission
            // check. A type listed twice is overwritten by map.put with the later result.
            for (ItemType type : itemTypeList) {
                QueryStatsResult resultWrapper = new QueryStatsResult();
                resultWrapper.setItemCount(getNumberOfUniqueItemsForType(type));
                resultWrapper.setStateCount(getNumberOfItemStatesForType(type));
                resultWrapper.setContentSize(getTotalSizeOfContentReferencesForType(type));
                map.put(type, resultWrapper);
            }
        }
        return map;
    }

    /**
     * Copies the collection into an array and returns it ordered by package dependencies.
     */
    private EPackage[] sortPackages(Collection<EPackage> packagesToExport) {
        return EMFPackageUtil.INSTANCE
            .asDependencySortedArray(packagesToExport.toArray(new EPackage[packagesToExport.size()]), true);
    }

    /**
     * Get the component service
     */
    private IComponentService getComponentService() {
        return getService(IComponentService.class);
    }

    private IInternalTransactionService getTransactionService() {
        return this.getService(IInternalTransactionService.class);
    }

    private IPermissionService getPermissionsService() {
        return this.getService(IPermissionService.class);
    }

    private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        return getService(IComponentMetadataProviderManagerService.class);
    }

    /**
     * Builds the value matched against ITEM_TYPE in the form namespace, '#', name. For example,
     * "ns" and "Foo" give "ns#Foo", and a null namespace becomes the text "null".
     */
    static private String getItemTypeDbId(IItemType itemType) {
        return new StringBuilder(String.valueOf(itemType.getNamespaceURI())).append("#").append(itemType.getName())
            .toString();
    }
}
