/*
 * Migration-export tests that record repository database state and run a full repository export.
 * testTableSizes gathers table sizes and per-type state id collections and prints them. It then
 * stores them, together with snapshots of several repository tables, into a separate temporary
 * database reached through connectToTempDb. testExportItemsFromDb exports the repository to a
 * temporary tar file and checks that a new, non-empty file was written. The private type lists
 * supply the column types used when those snapshots are stored.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.db.util.DBType;
import com.ibm.team.repository.service.internal.db.util.DataSet;
import com.ibm.team.repository.service.tests.RdbTableSnapshot;
import com.ibm.team.repository.service.tests.StateIdCollection;
import com.ibm.team.repository.service.tests.TableSizes;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ServerMigrationExportTest extends AbstractServerMigrationTest {

   public void testTableSizes() throws TeamRepositoryException, SQLException  {
      TableSizes sizesBefore = tableSizes();
      print(sizesBefore.tableSizes().toTableString());
      
      List stateIdsBefore = fetchAllIds();
      
      Iterator it = stateIdsBefore.iterator();
      // Builds one row per state id collection with three values: target type name, number of ids
      // and whether it is a simple item; typesForNoOfIds supplies the matching three column types
      // in the same order.
      DataSet aDS = new DataSet("repo.ids",colsForIds());
      while(it.hasNext()) {
         StateIdCollection each= (StateIdCollection)it.next();
         Object[] aRow = new Object[3];
         aRow[0] = each.target().getName();
         aRow[1] = (Integer)each.size();
         aRow[2] = (Boolean)each.isSimpleItem();
         aDS.add(aRow);
      }
      
      print(aDS.toTableString());
      
      File dbFile = new File("d:\\jazz-workspaces\\testdatadb");
      
      // Any existing database at that location is removed first, so the snapshots go into a fresh
      // database; the test fails if the delete does not succeed.
      if (dbFile.exists()) {
         print("deleting temp db...");
         assertTrue("unable to delete db",deleteDirOrFile(dbFile));
      }
      
      Connection c = connectToTempDb();
      // Column names and types are set before store, so the table-size rows get a varchar name
      // column and an integer size column.
      RdbTableSnapshot aSnap = new RdbTableSnapshot(getService(IInternalTransactionService.class ), sizesBefore.tableSizes(),"repo.tablesizes");
      aSnap.columnNames(Arrays.asList(colsForTableSizes()));
      aSnap.dbTypes(this.typesForTableSizes());
      aSnap.store(c);

      aSnap = new RdbTableSnapshot(getService(IInternalTransactionService.class ), aDS,aDS.name());
      aSnap.dbTypes(this.typesForNoOfIds());
      aSnap.store(c);
      
      RdbTableSnapshot allTypesBefore = this.snapshotAllTypesTable();
      RdbTableSnapshot itemTypesBefore = this.snapshotItemTypesTable();
      RdbTableSnapshot itemStatesBefore = this.snapshotItemStatesTable();
      RdbTableSnapshot contentStorageBefore = this.snapshotContentStorageTable();
      RdbTableSnapshot auditableCurrentsBefore = this.snapshotAuditableCurrentsTable();
      
      print(allTypesBefore.data().toTableString());
      print(itemTypesBefore.data().toTableString());
      print(itemStatesBefore.data().toTableString());
      print(contentStorageBefore.data().toTableString());
      print(auditableCurrentsBefore.data().toTableString());
      
      allTypesBefore.store(c);
      itemTypesBefore.store(c);
      itemStatesBefore.store(c);
      contentStorageBefore.store(c);
      auditableCurrentsBefore.store(c);

      
      // The first iterator is already exhausted, so a new one walks the collections again; each
      // collection is stored as its own table named by tableName.
      it = stateIdsBefore.iterator();
      while(it.hasNext()) {
         StateIdCollection each= (StateIdCollection)it.next();
         RdbTableSnapshot eachTS = new RdbTableSnapshot(getService(IInternalTransactionService.class), each.toDataSet(),each.tableName());
         eachTS.dbTypes(this.typesForIds());
         eachTS.store(c);
      }
      
   }

   /**
    * A single CHAR column of length 23, used for every per-collection id table.
    */
   private List typesForIds() {
      List types = new ArrayList();
      DBType aType = new DBType(java.sql.Types.CHAR);
      aType.name( "char");
      aType.length(23);
      types.add(aType);
      return types;
   }

   private List typesForNoOfIds() {
      List types = new ArrayList();
      DBType aType = new DBType(java.sql.Types.VARCHAR);
      aType.name( "varchar");
      aType.length(250);
      types.add(aType);
      aType = new DBType(java.sql.Types.INTEGER);
      aType.name( "integer");
      types.add(aType);
      aType = new DBType(java.sql.Types.BIT);
      aType.name( "boolean");
      types.add(aType);
      return types;
   }

   private List typesForTableSizes() {
      List types = new ArrayList();
      DBType aType = new DBType(java.sql.Types.VARCHAR);
      aType.name( "varchar");
      aType.length(250);
      types.add(aType);
      aType = new DBType(java.sql.Types.INTEGER);
      aType.name( "integer");
      types.add(aType);
      return types;
   }

	public void testExportItemsFromDb() throws Exception {
      setUpRepoAccess();
      File tempExport = File.createTempFile("jazzExportTest", ".tar");
      try {
         // createTempFile has already created an empty file, so it is deleted here so that the
         // existence check after the export only passes if the export itself writes the file.
         if (tempExport.exists()) {
            print("deleting export file...");
            assertTrue("not able to delete export file!!",tempExport.delete());
         }
         title("repo export test");
         
         long start = now();
         migrationService().exportRepository( tempExport.getAbsolutePath(), false , true );
         long stop = now();
         showTime("finished export", stop-start);
         assertTrue("exported zip file should exist",(tempExport.exists() && tempExport.isFile()));
         // Compares against the start time taken just before exportRepository, confirming the file
         // was written during this run and not left over from an earlier one.
         assertTrue("exported zip file created on this run",tempExport.lastModified() >= start);
         assertTrue("exported zip file should be larger than zero",tempExport.length() > 0);
		}finally {
		  if (tempExport.exists()) {
		    tempExport.delete();
		  }
		}
	}

}
