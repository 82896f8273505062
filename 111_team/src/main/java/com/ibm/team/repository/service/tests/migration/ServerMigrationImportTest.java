/*
 * Checks that a repository exported to a tar file and then imported into a freshly created
 * database matches the data read through the connection from connectToTempDb. The single test
 * exports, records table sizes, rebuilds the database and imports. It then runs a fixed chain of
 * checks, each of which snapshots a table from the running repository and the same table through
 * the static CONN, and compares column values, counts or sets. CONN must be assigned before any
 * check runs, and compareNoOfIds must run before compareIds because it supplies the state-id
 * collections that compareIds verifies. checkItemTypesTable returns the ServerVersionRecord count
 * that the item-states and auditable-currents checks reuse.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.db.util.DataSet;
import com.ibm.team.repository.service.tests.RdbTableSnapshot;
import com.ibm.team.repository.service.tests.StateIdCollection;
import com.ibm.team.repository.service.tests.TableSizes;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ServerMigrationImportTest extends AbstractServerMigrationTest {

    /**
     * Every check method takes its comparison snapshots through this connection, so the checks
     * depend on being called after testImportItemsFromZip assigns it.
     */
    static Connection CONN;

    public void testImportItemsFromZip() throws Exception {
        title("repo import test");
        File tempExport = File.createTempFile("jazzExportTest", ".tar");
        migrationService().exportRepository(tempExport.getAbsolutePath(), false, true);
        assertTrue("exported zip file should exist", tempExport.exists() && tempExport.isFile());
        // Sizes are taken before cleanupDb, so they describe the exported repository and can be
        // compared after the import.
        TableSizes sizes = tableSizes();
        cleanupDb();
        section("recreate db");
        createDb();
        setUpRepoAccess();
        File dbFile = new File(getDBPath());
        assertTrue("db file exists", dbFile.exists());
        // The size is recorded after the database is recreated and before the import, so the
        // growth check below measures what the import wrote.
        long initDbFileSize = dirOrFileSize(dbFile);
        section("start import");
        long start = now();
        migrationService().importRepository(tempExport.getAbsolutePath());
        long stop = now();
        showTime("finished repo import", stop - start);
        long finalDbSize = dirOrFileSize(dbFile);
        print("change in db size on disk - init: " + initDbFileSize + " new: " + finalDbSize);
        assertTrue("db file should have changed: init size: " + initDbFileSize + " new: " + finalDbSize, finalDbSize > initDbFileSize);
        CONN = connectToTempDb();
        compareTableSizes(sizes);
        List stateIdList = compareNoOfIds();
        checkAllTypesTable();
        int serverVersionRecords = checkItemTypesTable();
        checkItemStatesTable(serverVersionRecords);
        checkContentStorageTable();
        checkAuditableCurrentsTable(serverVersionRecords);
        compareIds(stateIdList);
    }

    private void compareTableSizes(TableSizes before) throws Exception {
        TableSizes after = tableSizes();
        DataSet diffs = after.compareWith(before);
        print(before.toTableString());
        print(after.toTableString());
        showDiffs(diffs);
        String deleted = "REPOSITORY.DELETED_ITEMS";
        // Passes when the sizes match exactly, or when the only differing row has
        // REPOSITORY.DELETED_ITEMS in its first column; two differing rows fail even if one of
        // them is that table.
        assertTrue(diffs.isEmpty() || (diffs.size() == 1 && ((String) (diffs.getRow(0).get(0))).equals(deleted)));
    }

    private List compareNoOfIds() throws Exception {
        List stateIds = fetchAllIds();
        Iterator it = stateIds.iterator();
        // Expected rows hold each collection's target name, id count and simple-item flag, in the
        // same column layout used for the repo.ids snapshot.
        DataSet expectedDS = new DataSet("repo.ids", colsForIds());
        while (it.hasNext()) {
            StateIdCollection each = (StateIdCollection) it.next();
            expectedDS.add(new Object[] { each.target().getName(), each.size(), each.isSimpleItem() });
        }
        RdbTableSnapshot s = new RdbTableSnapshot(getService(IInternalTransactionService.class), "repo.ids", colsForIds());
        s.snapshot(CONN);
        // Both sides are sorted on column 0 first, so row order from the two sources does not
        // matter.
        assertTrue(expectedDS.toSortedDataSet(0).eqData(s.data().toSortedDataSet(0)));
        return stateIds;
    }

    private void checkAllTypesTable() throws Exception {
        print("===Differences in ALL_TYPES Table===");
        // Sorting both sides on column 1 lets rows be paired by position; only column 1 is
        // compared, so differences in other columns such as column 0 do not count.
        DataSet newDS = snapshotAllTypesTable().data().toSortedDataSet(1);
        print(newDS.toTableString());
        RdbTableSnapshot s = new RdbTableSnapshot(getService(IInternalTransactionService.class), newDS.name(), newDS.metadata());
        s.snapshot(CONN);
        DataSet oldDS = s.data().toSortedDataSet(1);
        // Equal sizes must hold first because the loop advances the second iterator without
        // checking hasNext.
        assertTrue(newDS.size() == oldDS.size());

        Iterator it1 = oldDS.iterator();
        Iterator it2 = newDS.iterator();
        int i = 1;
        boolean diffs = false;
        while (it1.hasNext()) {
            DataSet.Row each1 = (DataSet.Row) it1.next();
            DataSet.Row each2 = (DataSet.Row) it2.next();
            if (!each1.get(1).equals(each2.get(1))) {
                diffs = true;
                print("differences found in row " + i);
                print("         " + each1.toString());
                print("         " + each2.toString());
            }
            i++;
        }
        assertFalse("all_types tables are not the same!", diffs);
    }

    private int checkItemTypesTable() throws Exception {
        print("===Differences in ITEM_TYPES Table===");
        DataSet newDS = snapshotItemTypesTable().data();
        print(newDS.toTableString());
        RdbTableSnapshot s = new RdbTableSnapshot(getService(IInternalTransactionService.class), newDS.name(), newDS.metadata());
        s.snapshot(CONN);
        DataSet oldDS = s.data();

        // Both type tables are sorted on column 0 so that numberOfTypes can find a type's row at
        // index id - 1, which holds only when ids run contiguously from 1.
        DataSet newAllTypes = snapshotAllTypesTable().data().toSortedDataSet(0);
        RdbTableSnapshot s2 = new RdbTableSnapshot(getService(IInternalTransactionService.class), newAllTypes.name(), newAllTypes.metadata());
        s2.snapshot(CONN);
        DataSet oldAllTypes = s2.data().toSortedDataSet(0);
        // Adding the old column-0 values grows the set by exactly the number of values found only
        // in the old table; with two ServerVersionRecord rows in the old table, three old values
        // must be missing from the new one.
        HashSet newTypeNames = newDS.toSet(0);
        int urSize = newTypeNames.size();
        newTypeNames.addAll(oldDS.columnAt(0));
        int before = numberOfServerVersionRecords(oldDS, oldAllTypes);
        assertTrue("differing sets of types in item type table", newTypeNames.size() - urSize == before + 1);
        // Type names are kept as lists rather than sets so duplicates count, and the frequency
        // loop compares the two lists as multisets.
        List oldBag = numberOfTypes(oldDS, oldAllTypes);
        List newBag = numberOfTypes(newDS, newAllTypes);
        print("\nbefore => \n" + oldBag.toString());
        print("\nafter => \n" + newBag.toString());

        HashSet allBagValues = new HashSet();
        allBagValues.addAll(oldBag);
        allBagValues.addAll(newBag);
        Iterator it = allBagValues.iterator();
        boolean diffs = false;
        while (it.hasNext()) {
            Object each = it.next();
            if (Collections.frequency(oldBag, each) != Collections.frequency(newBag, each)) {
                diffs = true;
                print("differences found for " + each);
                print("   before => " + Collections.frequency(oldBag, each));
                print("   after => " + Collections.frequency(newBag, each));
            }
        }
        assertFalse("item_types tables are not the same!", diffs);

        return before;
    }

    private void checkItemStatesTable(int before) throws Exception {
        print("===Differences in ITEM_STATES Table===");
        DataSet newDS = snapshotItemStatesTable().data();
        print(newDS.toTableString());
        RdbTableSnapshot s = new RdbTableSnapshot(getService(IInternalTransactionService.class), newDS.name(), newDS.metadata());
        s.snapshot(CONN);
        DataSet oldDS = s.data();
        // Same union count as in checkItemTypesTable: the old table must hold exactly before + 1
        // column-0 values that the new table lacks.
        HashSet ids = newDS.toSet(0);
        int urSize = ids.size();
        ids.addAll(oldDS.columnAt(0));
        assertTrue("item_uuids are different", ids.size() - urSize == before + 1);
    }

    private void checkContentStorageTable() throws Exception {
        print("===Differences in CONTENT_STORAGE Table===");
        DataSet newDS = snapshotContentStorageTable().data();
        print(newDS.toTableString());
        RdbTableSnapshot s = new RdbTableSnapshot(getService(IInternalTransactionService.class), newDS.name(), newDS.metadata());
        s.snapshot(CONN);
        DataSet oldDS = s.data();
        HashSet ids = newDS.toSet(0);
        int urSize = ids.size();
        ids.addAll(oldDS.columnAt(0));
        // Here the old values may add nothing, so every old column-0 value must already appear in
        // the new table; extra new values are allowed.
        assertTrue("content_storage tables differ!!", ids.size() == urSize);
    }

    private void checkAuditableCurrentsTable(int before) throws Exception {
        print("===Differences in Auditable_Currents Table===");
        DataSet newDS = snapshotAuditableCurrentsTable().data();
        print(newDS.toTableString());
        RdbTableSnapshot s = new RdbTableSnapshot(getService(IInternalTransactionService.class), newDS.name(), newDS.metadata());
        s.snapshot(CONN);
        DataSet oldDS = s.data();
        // Same union rule as the item-states check: exactly before + 1 old column-0 values may be
        // absent from the new table.
        HashSet ids = newDS.toSet(0);
        int urSize = ids.size();
        ids.addAll(oldDS.columnAt(0));
        assertTrue("auditable_currents are not the same", ids.size() - urSize == before + 1);
    }

    /**
     * Maps each row's column-1 type id to the type name in column 1 of allTypes at row index id -
     * 1; for id 3 the name comes from row 2. One entry is kept per row, duplicates included.
     */
    private List numberOfTypes(DataSet items, DataSet allTypes) {
        Iterator it = items.columnIterator(1);
        List types = new ArrayList();
        while (it.hasNext()) {
            Integer each = (Integer) it.next();
            types.add(allTypes.getRow(each.intValue() - 1).get(1));
        }
        return types;
    }

    /**
     * Counts rows whose type name, looked up as in numberOfTypes, contains ServerVersionRecord
     * anywhere in the string.
     */
    private int numberOfServerVersionRecords(DataSet items, DataSet allTypes) {
        Iterator it = items.columnIterator(1);
        int i = 0;
        while (it.hasNext()) {
            Integer each = (Integer) it.next();
            if (((String) allTypes.getRow(each.intValue() - 1).get(1)).indexOf("ServerVersionRecord") > -1) {
                i++;
            }
        }
        return i;
    }

    /**
     * For each collection from compareNoOfIds, reads the uuid column of its table through CONN and
     * asks the collection which of its ids are missing; every table is checked and reported before
     * the single assertion.
     */
    private void compareIds(List stateIds) throws Exception {
        Iterator it = stateIds.iterator();
        String[] cols = { "uuid" };
        boolean diffs = false;
        while (it.hasNext()) {
            StateIdCollection each = (StateIdCollection) it.next();
            RdbTableSnapshot tableSnapshot = new RdbTableSnapshot(getService(IInternalTransactionService.class), each.tableName(),
                    cols);
            tableSnapshot.snapshot(CONN);
            List idsNotFound = each.checkIds(tableSnapshot.data().columnAt(0));
            if (!idsNotFound.isEmpty()) {
                print("differing stateIds before and after migration for " + each.tableName());
                print(idsNotFound.toString());
                diffs = true;
            }

        }
        assertFalse("differences in statIds before and after migration", diffs);
    }


}
