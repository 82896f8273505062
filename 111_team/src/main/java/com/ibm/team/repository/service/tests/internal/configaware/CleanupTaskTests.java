/*
 * Checks that the cleanup service removes ITEM_CURRENTS rows tied to the configuration-aware test
 * classes. The single test first tops up address, library and furniture items to 50 each in a new
 * root stream. It then writes ITEM_CURRENTS rows directly over JDBC for current versions of those
 * classes that lack one, and runs the cleanup until it reports completion. Finally it asserts that
 * no ITEM_CURRENTS row joins to any version row of the three classes. The inserted rows are what
 * the cleanup must remove, so the steps depend on this order.
 */
package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCAddressQueryModel;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCFurnitureQueryModel;
import com.ibm.team.repository.internal.tests.configaware.query.BaseCLibraryQueryModel;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.repair.ICleanupItemCurrentsAfterConfigAwareMigrationService;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

public class CleanupTaskTests extends AbstractConfigurationAwareTest {

  public CleanupTaskTests(String name) {
    super(name);
  }

  public void testTaskExecution() throws TeamRepositoryException {
    generateSomeData();
    addRowsToItemCurrents();
    executeCleanup();
    validateRowsRemoved();
  }

  /**
   * Builds items until each class has 50 in the stream. Each loop starts from the current count,
   * so a count of 12 builds 38 more, and a count of 50 or more builds none.
   */
  private void generateSomeData() throws TeamRepositoryException {
    IConfiguration stream = getTestStream(null);
    int itemCount = getItemCount(BaseCAddressQueryModel.CAddressQueryModel.ROOT, stream);
    for (int i = itemCount; i < 50; i++) {
      getModelUtils().addressBuilder().buildIt(stream);
    }
    itemCount = getItemCount(BaseCLibraryQueryModel.CLibraryQueryModel.ROOT, stream);
    for (int i = itemCount; i < 50; i++) {
      getModelUtils().libraryBuilder().buildIt(stream);
    }
    itemCount = getItemCount(BaseCFurnitureQueryModel.CFurnitureQueryModel.ROOT, stream);
    for (int i = itemCount; i < 50; i++) {
      getModelUtils().furnitureBuilder().buildIt(stream);
    }
  }

  /**
   * Runs a count query over the query model inside config and returns the integer in the first
   * column of the first row.
   */
  private int getItemCount(IQueryModel m, IConfiguration config)
    throws TeamRepositoryException {
    final IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance(m);
    q.select(q.count());
    IRepositoryRunnable<Integer> block = new IRepositoryRunnable<Integer>() {
      @Override
      public Integer run(IRepositoryDataMediator txMediator)
        throws TeamRepositoryException {
        IDataQueryResult result = getServerQueryService().queryData(q, new Object[0]);
        return result.nextDataRow().getInt(0);
      }
    };
    return executeBlockInConfiguration(block, config);
  }

  /**
   * Runs the three per-class inserts on the transaction's own JDBC connection. A SQLException is
   * wrapped as TeamRepositoryException so it leaves through the runnable's declared exception.
   */
  private void addRowsToItemCurrents() throws TeamRepositoryException {
    IRepositoryRunnable block = new IRepositoryRunnable<Object>() {
      @Override
      public Object run(IRepositoryDataMediator txMediator)
        throws TeamRepositoryException {
        IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator)txMediator;
        Connection c = mediator.getTxConnection();
        try {
          addRowsToItemCurrentsForTable("CAddress", c);
          addRowsToItemCurrentsForTable("CLibrary", c);
          addRowsToItemCurrentsForTable("CFurniture", c);
          return null;
        } catch (SQLException e) {
          throw TeamRepositoryExceptionHelper.wrapException(e);
        }
      }
    };
    getService(IInternalTransactionService.class).runInTransaction(false, block);
  }

  /**
   * Resolves the class by name in the com.ibm.team.repository.tests.configaware package and reads
   * its version table from the mapping service's table map. A name that is not in that package
   * gives a null classifier.
   */
  private Table getVersionTableForEClass(String eClassName) {
    // The version table is different for each EClass.
    EPackage testModelPackage = getService(IComponentService.class).getPackage("com.ibm.team.repository.tests.configaware");
    EClass eClass = (EClass)testModelPackage.getEClassifier(eClassName);
    ItemTableMap classMap = getService(IMappingService.class).getTableMapForEClass(eClass);
    return classMap.getVersionTable();
  }

  /**
   * Uses a left join with an is-null test to select distinct item and state ids of current
   * versions (IS_CURRENT=1) whose item id has no ITEM_CURRENTS row. It then inserts one
   * ITEM_CURRENTS row per item. Table and column names come from the mapped schema rather than
   * literals, so they match the database's naming.
   */
  private void addRowsToItemCurrentsForTable(String eClassName, Connection c)
    throws SQLException, MappingException {
    Table versionTable = getVersionTableForEClass(eClassName);
    StringBuilder querySB = new StringBuilder();
    querySB.append("select distinct ");
    querySB.append(versionTable.findColumn("ITEM_ID").getDbName());
    querySB.append(", ");
    querySB.append(versionTable.findColumn("STATE_ID").getDbName());
    querySB.append(" from ");
    querySB.append(versionTable.getQualifiedName());
    querySB.append(" v left join ");
    querySB.append(getItemCurrentsTable().getQualifiedName());
    querySB.append(" c on v.");
    querySB.append(versionTable.findColumn("ITEM_ID").getDbName());
    querySB.append(" = c.");
    querySB.append(getItemCurrentsTable().findColumn("ITEM_UUID").getDbName());
    querySB.append(" where v.");
    querySB.append(versionTable.findColumn("IS_CURRENT").getDbName());
    querySB.append("=1 and c.");
    querySB.append(getItemCurrentsTable().findColumn("ITEM_UUID").getDbName());
    querySB.append(" is null");

    StringBuilder insertSB = new StringBuilder();
    insertSB.append("insert into ");
    insertSB.append(getItemCurrentsTable().getQualifiedName());
    insertSB.append(" (");
    insertSB.append(getItemCurrentsTable().findColumn("ITEM_UUID").getDbName());
    insertSB.append(", ");
    insertSB.append(getItemCurrentsTable().findColumn("STATE_UUID").getDbName());
    insertSB.append(")");
    insertSB.append(" values (?, ?)");

    // The select is distinct on the id pair, so one item can appear with several state ids. This
    // set keeps only the first row seen for each item, so no item gets two inserted rows.
    HashSet<String> processedUUIDs = new HashSet<String>();
    PreparedStatement queryPS = c.prepareStatement(querySB.toString());
    try {
      PreparedStatement insertPS = c.prepareStatement(insertSB.toString());
      try {
        ResultSet rs = queryPS.executeQuery();
        try {
          int count = 0;
          // Stops after 50 inserts per class; rows skipped as duplicates do not count toward the
          // limit.
          while (rs.next() && count < 50) {
            String itemId = rs.getString(1);
            if (!processedUUIDs.contains(itemId)) {
              processedUUIDs.add(itemId);
              insertPS.setString(1, itemId);
              insertPS.setString(2, rs.getString(2));
              insertPS.executeUpdate();
              count++;
            }
          }
          // Commits on the connection directly instead of waiting for the surrounding transaction,
          // so the inserted rows are committed before executeCleanup runs.
          c.commit();
        } finally {
          rs.close();
        }
      } finally {
        insertPS.close();
      }
    } finally {
      queryPS.close();
    }
  }

  private Table getItemCurrentsTable() throws MappingException {
    return getService(IComponentMetadataProviderManagerService.class).getSchema(
        "com.ibm.team.repository").getTable("ITEM_CURRENTS");
  }

  /**
   * runCleanup returns false while work remains, and the empty-bodied loop keeps calling it with
   * the same arguments. There is no cap on the number of calls.
   */
  private void executeCleanup() throws TeamRepositoryException {
    // Reset the cleanup state, then run it until it reports completion.
    getService(ICleanupItemCurrentsAfterConfigAwareMigrationService.class).resetForUnitTesting();
    while (!getService(ICleanupItemCurrentsAfterConfigAwareMigrationService.class).runCleanup(5, 12));
  }

  /**
   * Runs the per-class checks on the transaction's connection and wraps SQL errors the same way
   * addRowsToItemCurrents does.
   */
  private void validateRowsRemoved() throws TeamRepositoryException {
    IRepositoryRunnable block = new IRepositoryRunnable<Object>() {
      @Override
      public Object run(IRepositoryDataMediator txMediator)
        throws TeamRepositoryException {
        IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator)txMediator;
        Connection c = mediator.getTxConnection();
        try {
          validateRowsRemovedForTable("CAddress", c);
          validateRowsRemovedForTable("CLibrary", c);
          validateRowsRemovedForTable("CFurniture", c);
          return null;
        } catch (SQLException e) {
          throw TeamRepositoryExceptionHelper.wrapException(e);
        }
      }
    };
    getService(IInternalTransactionService.class).runInTransaction(true, block);
  }

  /**
   * Uses an inner join to count ITEM_CURRENTS rows whose item id matches any version row of the
   * class, and asserts zero. The join is on item id alone, so a leftover row for any version of
   * these items, current or not, fails the test.
   */
  private void validateRowsRemovedForTable(String eClassName, Connection c)
    throws MappingException, SQLException {
    Table versionTable = getVersionTableForEClass(eClassName);
    StringBuilder sb = new StringBuilder();
    sb.append("select count(*) from ");
    sb.append(getItemCurrentsTable().getQualifiedName());
    sb.append(" c inner join ");
    sb.append(versionTable.getQualifiedName());
    sb.append(" v on c.");
    sb.append(getItemCurrentsTable().findColumn("ITEM_UUID").getDbName());
    sb.append(" = v.");
    sb.append(versionTable.findColumn("ITEM_ID").getDbName());

    PreparedStatement ps = c.prepareStatement(sb.toString());
    try {
      ResultSet rs = ps.executeQuery();
      try {
        // A count(*) query always yields one row, so the result of next is not checked.
        rs.next();
        int result = rs.getInt(1);
        assertEquals(0, result);
      } finally {
        rs.close();
      }
    } finally {
      ps.close();
    }
  }
}
