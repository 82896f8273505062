package com.ibm.team.repository.migration.internal.stats;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.migration.internal.dataaccess.IMigrationMediator;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IComponentService;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EPackage;

/**
 * Service that reports per item type counts and content sizes read from the repository database.
 * Every query runs in a read-only transaction.
 */
public class DBTableSizeService extends AbstractService implements IDBTableSizeService
{
   
   
   /**
    * Returns the total number of unique items in the database for this type.
    */
   public long getNumberOfUniqueItemsForType(IItemType itemType) throws TeamRepositoryException
   {

      if(itemType == null)
        throw new IllegalArgumentException("itemType must not be null"); //$NON-NLS-1$

      final IItemType finalType = itemType;
      // The runnable returns a boxed Long, which is unboxed below. The mediator passed in is cast
      // to IMigrationMediator, so this only works where the transaction service supplies a
      // migration-capable mediator.
      Object finalResult = getTransactionService().runInTransaction(true,
            new IRepositoryRunnable()
            {

               public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
               {
                  // The cast to ItemType means a caller passing some other IItemType
                  // implementation gets a ClassCastException, not a count.
                  IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;
                  long numberOfItemStates  = migrationMediator.getNumberOfUniqueItemsForType((ItemType)finalType);
                  return numberOfItemStates;
             
               }
               
            
            });
      return ((Long)finalResult).longValue();
      
   }
   
   /**
    * Returns the number of item states for the type, counting historical states as well as current
    * ones.
    */
   public long getNumberOfItemStatesForType(IItemType itemType) throws TeamRepositoryException
   {

      if(itemType == null)
        throw new IllegalArgumentException("itemType must not be null"); //$NON-NLS-1$
/**
 * Returns the total number of item states in the database for this type, including 
 * historical states.
 */
final IItemType finalType = itemType;
      Object finalResult = getTransactionService().runInTransaction(true,
            new IRepositoryRunnable()
            {

               public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
               {
                  IMigrationMediator migrationMediator = (IMigrationMediator) txMediator;

                  long numberOfItemStates = migrationMediator.getNumberOfItemStatesForType((ItemType)finalType);
                  return numberOfItemStates;
               }
               
            
            });
      return ((Long)finalResult).longValue();
      

   }

 /**
  * Returns the total size in kilobytes of all content of this type. 
   */
   public long getTotalSizeOfContentReferencesForType(IItemType itemType) throws TeamRepositoryException
  {

    if(itemType == null)
      throw new IllegalArgumentException("itemType must not be null"); //$NON-NLS-1$
    // The permission is asserted before any transaction is opened, so an unauthorized caller never
    // reaches the database.
    getPermissionsService().assertPermissionWithMessage("JazzAdmins", "Only JazzAdmins may invoke this service"); //$NON-NLS-1$ //$NON-NLS-2$
    //  this will compute the total size in kilobytes of all content stored for the given item type

   
    final IItemType finalType = itemType;  // creates a final copy because we cannot access an ordinary variable from an anonymous inner class.
    Object finalResult = getTransactionService().runInTransaction(true,
          new IRepositoryRunnable()
          {

             public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
             {
              
              String finalQuery = null;
              String result = null;
              // FILE_SIZE is divided by 1024 per row before summing, so the result is in
              // kilobytes. Each row's share is rounded by the database's division rules, not the
              // total once.
              String query = "SELECT {A.ITEM_TYPE}, SUM({B.FILE_SIZE}/1024) AS TOTAL_SIZE FROM {REPOSITORY.ALL_TYPES A}, "  //$NON-NLS-1$
                                +"{REPOSITORY.CONTENT_STORAGE B} WHERE {A.DBID}={B.OWNER_ITEM_TYPE_DBID} AND {A.ITEM_TYPE}=? group by {A.ITEM_TYPE}";  //$NON-NLS-1$
             
              
              // The braced table and column names are placeholders; the query rewriter turns them
              // into real database names. Executing the raw string would fail.
              finalQuery =  getComponentMetadataProviderManagerService().getMediatorDependencies().
            getQueryRewriter().rewriteQuery(query);
              
            try {
                // Direct JDBC needs the RDB mediator's transactional connection, so this fails
                // with a ClassCastException under any other mediator type.
                RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
                PreparedStatement ps = mediator.getTxConnection().prepareStatement(finalQuery);
                try {
                    // Types are matched by the string "namespaceURI#name", built by
                    // getItemTypeDbId.
                    ps.setString(1, getItemTypeDbId(finalType));
                    ResultSet rs = ps.executeQuery();
                    // GROUP BY on the single filtered type yields at most one row. If no content
                    // exists there is no row, and result stays null.
                    while(rs.next()) {
                        result = rs.getString(2);
                    }
                } 
                finally
                {
                    // Only the statement is closed explicitly; the result set is left to close
                    // along with it.
                    ps.close();
                }
                
                return result;
              }
            catch (SQLException e) 
            {
              throw new TeamRepositoryException(e);
            } 
  
             }
             
          
          });
    
   // A null result means no stored content, which is reported as 0. The value is parsed as a Float
   // because the database may return a decimal string for the SUM. For example "2048.0" becomes
   // 2048. A Float holds about 7 significant digits, so very large totals lose precision.
   if (finalResult != null)
    {
      Float result = new Float (finalResult.toString());
      return result.longValue(); 
    }
   
  return 0L;
 }
   

   
  /**
    * Returns a map ItemType --> (total number of items in the db of that type, total number of item states of that type,
    * the total size of all content of that type in kilobytes).
    */
   
   public Map<ItemType, QueryStatsResult> getItemTypeSizeMap() throws TeamRepositoryException
   {
       getPermissionsService().assertPermissionWithMessage("JazzAdmins", "Only JazzAdmins may invoke this service"); //$NON-NLS-1$ //$NON-NLS-2$
         
      // Types are visited package by package in dependency order. The LinkedHashMap keeps that
      // order for the caller.
      Collection<EPackage> comps = getComponentService().getComponentPackages();

      EPackage[] packagesToExport = sortPackages(comps);  // component packages sorted by their dependencies
        
      Map<ItemType, QueryStatsResult> map = new LinkedHashMap<ItemType, QueryStatsResult>(packagesToExport.length * 8);  // initial capacity estimate
      
      for(EPackage pkg : packagesToExport) {
          
          List<ItemType> typesToExport = new ArrayList<ItemType>();
          // The same list is passed for all three output collections, so every kind of type
          // computeItemTypes reports lands in one list.
          ReplicationUtil.INSTANCE.computeItemTypes(pkg, typesToExport, typesToExport, typesToExport);
          for(Iterator<ItemType> it = typesToExport.iterator(); it.hasNext();) {
              ItemType type = it.next();
              QueryStatsResult resultWrapper = new QueryStatsResult();
              // Each type costs three separate read transactions, and the size call re-checks the
              // permission each time.
              resultWrapper.setItemCount(getNumberOfUniqueItemsForType(type)); // computes number of items in the db for this type 
              resultWrapper.setStateCount(getNumberOfItemStatesForType(type));  // this compute the number of item states for this type
              resultWrapper.setContentSize(getTotalSizeOfContentReferencesForType(type));  // this will get the total size for this type
              map.put(type, resultWrapper);
          }
          
      }
    
      
      return map;
   }
   
   private EPackage[] sortPackages(Collection<EPackage> packagesToExport)
   { // sorts the given packages by their dependencies

     // The true flag is passed straight through to asDependencySortedArray.
     return (EPackage[])EMFPackageUtil.INSTANCE.asDependencySortedArray(
     packagesToExport.toArray(new EPackage[packagesToExport.size()]), true);
   }
   
   
   ////////////////////////////////////////
    //        helpers to get services
    ///////////////////////////////////////
   
    private IComponentService getComponentService()
    {
      return (IComponentService) getService(IComponentService.class);
    }

    private IInternalTransactionService getTransactionService()
    {
      return (IInternalTransactionService) getService(IInternalTransactionService.class);
    }

    private IPermissionService getPermissionsService()
    {
      return (IPermissionService) getService(IPermissionService.class);
    }

    private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService()
    {
      return (IComponentMetadataProviderManagerService)getService(IComponentMetadataProviderManagerService.class);
    }

    
    private static String getItemTypeDbId(IItemType itemType)
        {
           // String.valueOf turns a null namespace into the text "null" instead of throwing.
           return new StringBuilder(String.valueOf(itemType.getNamespaceURI())).append("#").append(itemType.getName()).toString(); 
        }

    
}
