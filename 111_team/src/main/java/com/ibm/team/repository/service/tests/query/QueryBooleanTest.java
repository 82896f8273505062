/*
 * Exercises server-side data queries on a boolean attribute of PrimitiveItem. Each test saves one
 * new item with a known flag value and builds a data query rooted at the PrimitiveItem query
 * model. It runs the query through the shared queryData helpers, checks the first row, and deletes
 * the item in a finally block. The filter tests combine a boolean predicate (a literal, a bound
 * argument on either side, isTrue or isFalse) with an item-id match and read back the id. The
 * getter tests select the flag itself and read it as an object or as a boolean.
 */
package com.ibm.team.repository.service.tests.query;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.primitiveattributes.PrimitiveItem;
import com.ibm.team.repository.internal.tests.primitiveattributes.query.BasePrimitiveItemQueryModel;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

public class QueryBooleanTest extends AbstractRemoteServiceTestCase {

    /**
     * Used to save and delete the test items; assigned in setUp together with the query service.
     */
    private IUnlockedRepositoryItemService repoService;
    private IQueryService queryService;

    public QueryBooleanTest() {
    }

    public QueryBooleanTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        // Both services are looked up before the superclass setUp runs, and every test method
        // relies on these fields being non-null.
        repoService = getService(IUnlockedRepositoryItemService.class);
        queryService = getService(IQueryService.class);
        super.setUp();
    }
    
    /**
     * Runs the query with positional values for its argument placeholders and casts the result to
     * a page of at most 100 rows; the tests only read row 0, since their item-id filter leaves a
     * single candidate.
     */
    protected IDataQueryPage queryData(IDataQuery query, Object[] parameters) throws TeamRepositoryException {
        return (IDataQueryPage)queryService.queryData(query, parameters, 100);
    }

    /**
     * Same as the two-argument form, for queries without placeholders, passing the service's empty
     * parameter array.
     */
    protected IDataQueryPage queryData(IDataQuery query) throws TeamRepositoryException {
        return (IDataQueryPage)queryService.queryData(query, IQueryService.EMPTY_PARAMETERS, 100);
    }
    
    public void testEqConstant() throws TeamRepositoryException {
        PrimitiveItem item = (PrimitiveItem)PrimitiveItem.ITEM_TYPE.createItem();
        item.setBoolAttr(true);
        // The item is saved before the try block, so the deletion in finally only runs for an item
        // that was actually stored.
        repoService.saveItem(item);
        try {
            BasePrimitiveItemQueryModel.PrimitiveItemQueryModel t = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
            IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);
            // Only the item id is selected, so column 0 of each row holds the UUID compared below.
            qc.select(t.itemId());
            IPredicate compare = t.boolAttr()._eq(true);
            // The item-id term keeps other stored items with the flag set from appearing as row 0.
            // If the boolean term failed to match, no row would come back and the check on row 0
            // could not pass.
            qc.filter(qc.and(compare, t.itemId()._eq(item.getItemId())));
            IDataQueryPage data = queryData(qc);
            assertNotNull(item.getItemId());
            assertEquals(item.getItemId(), data.getRow(0).getUUID(0));
        } finally {
            // Runs even when an assertion fails, so items from failed runs do not pile up in the
            // repository.
            repoService.deleteItem(item);
        }
    }

    public void testEqArg() throws TeamRepositoryException {
        PrimitiveItem item = (PrimitiveItem)PrimitiveItem.ITEM_TYPE.createItem();
        item.setBoolAttr(true);
        repoService.saveItem(item);
        try {
            BasePrimitiveItemQueryModel.PrimitiveItemQueryModel t = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
            IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);
            qc.select(t.itemId());
            // The boolean value is not fixed in the query; a placeholder is bound at execution
            // time from the parameters array.
            IPredicate compare = t.boolAttr()._eq(qc.newBooleanArg());
            qc.filter(qc.and(compare, t.itemId()._eq(item.getItemId())));
            // The single element fills the only placeholder; the autoboxed true becomes
            // Boolean.TRUE.
            IDataQueryPage data = queryData(qc, new Object[] {true});
            assertNotNull(item.getItemId());
            assertEquals(item.getItemId(), data.getRow(0).getUUID(0));
        } finally {
            repoService.deleteItem(item);
        }
    }

    public void testEqArgOnLeft() throws TeamRepositoryException {
        PrimitiveItem item = (PrimitiveItem)PrimitiveItem.ITEM_TYPE.createItem();
        item.setBoolAttr(true);
        repoService.saveItem(item);
        try {
            BasePrimitiveItemQueryModel.PrimitiveItemQueryModel t = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
            IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);
            qc.select(t.itemId());
            // Here the placeholder is the left operand of the comparison and the attribute is on
            // the right.
            IPredicate compare = qc.newBooleanArg()._eq(t.boolAttr());
            qc.filter(qc.and(compare, t.itemId()._eq(item.getItemId())));
            IDataQueryPage data = queryData(qc, new Object[] {true});
            assertNotNull(item.getItemId());
            assertEquals(item.getItemId(), data.getRow(0).getUUID(0));
        } finally {
            repoService.deleteItem(item);
        }
    }

    public void testEqLiteral() throws TeamRepositoryException {
        PrimitiveItem item = (PrimitiveItem)PrimitiveItem.ITEM_TYPE.createItem();
        item.setBoolAttr(true);
        repoService.saveItem(item);
        try {
            BasePrimitiveItemQueryModel.PrimitiveItemQueryModel t = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
            IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);
            qc.select(t.itemId());
            // Uses the boxed Boolean.TRUE rather than the primitive true passed in testEqConstant.
            IPredicate compare = t.boolAttr()._eq(Boolean.TRUE);
            qc.filter(qc.and(compare, t.itemId()._eq(item.getItemId())));
            IDataQueryPage data = queryData(qc);
            assertNotNull(item.getItemId());
            assertEquals(item.getItemId(), data.getRow(0).getUUID(0));
        } finally {
            repoService.deleteItem(item);
        }
    }

    public void testEqLiteralOnLeft() throws TeamRepositoryException {
        PrimitiveItem item = (PrimitiveItem)PrimitiveItem.ITEM_TYPE.createItem();
        item.setBoolAttr(true);
        repoService.saveItem(item);
        try {
            BasePrimitiveItemQueryModel.PrimitiveItemQueryModel t = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
            IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);
            qc.select(t.itemId());
            // Same predicate shape as testEqLiteral: the attribute on the left and the boxed
            // Boolean.TRUE on the right.
            IPredicate compare = t.boolAttr()._eq(Boolean.TRUE);
            qc.filter(qc.and(compare, t.itemId()._eq(item.getItemId())));
            IDataQueryPage data = queryData(qc);
            assertNotNull(item.getItemId());
            assertEquals(item.getItemId(), data.getRow(0).getUUID(0));
        } finally {
            repoService.deleteItem(item);
        }
    }

    public void testIsTrue() throws TeamRepositoryException {
        PrimitiveItem item = (PrimitiveItem)PrimitiveItem.ITEM_TYPE.createItem();
        item.setBoolAttr(true);
        repoService.saveItem(item);
        try {
            BasePrimitiveItemQueryModel.PrimitiveItemQueryModel t = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
            IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);
            qc.select(t.itemId());
            // Matches through the attribute's own true test instead of a comparison with a value.
            IPredicate compare = t.boolAttr()._isTrue();
            qc.filter(qc.and(compare, t.itemId()._eq(item.getItemId())));
            IDataQueryPage data = queryData(qc);
            assertNotNull(item.getItemId());
            assertEquals(item.getItemId(), data.getRow(0).getUUID(0));
        } finally {
            repoService.deleteItem(item);
        }
    }

    public void testIsFalse() throws TeamRepositoryException {
        PrimitiveItem item = (PrimitiveItem)PrimitiveItem.ITEM_TYPE.createItem();
        // Saved as false so that the isFalse predicate below has a row to match.
        item.setBoolAttr(false);
        repoService.saveItem(item);
        try {
            BasePrimitiveItemQueryModel.PrimitiveItemQueryModel t = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
            IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);
            qc.select(t.itemId());
            IPredicate compare = t.boolAttr()._isFalse();
            qc.filter(qc.and(compare, t.itemId()._eq(item.getItemId())));
            IDataQueryPage data = queryData(qc);
            assertNotNull(item.getItemId());
            assertEquals(item.getItemId(), data.getRow(0).getUUID(0));
        } finally {
            repoService.deleteItem(item);
        }
    }

    public void testGetObjectFalse() throws TeamRepositoryException {
        PrimitiveItem item = (PrimitiveItem)PrimitiveItem.ITEM_TYPE.createItem();
        item.setBoolAttr(false);
        repoService.saveItem(item);
        try {
            BasePrimitiveItemQueryModel.PrimitiveItemQueryModel t = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
            IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);
            // Selects the flag itself, so column 0 holds the stored boolean, and filters by item
            // id alone.
            qc.select(t.boolAttr());
            qc.filter(t.itemId()._eq(item.getItemId()));
            IDataQueryPage data = queryData(qc);
            assertNotNull(item.getItemId());
            // getObject returns the value as an object, which equals Boolean.FALSE only if it is a
            // Boolean holding false.
            assertEquals(Boolean.FALSE, data.getRow(0).getObject(0));
        } finally {
            repoService.deleteItem(item);
        }
    }

    public void testGetObjectTrue() throws TeamRepositoryException {
        PrimitiveItem item = (PrimitiveItem)PrimitiveItem.ITEM_TYPE.createItem();
        item.setBoolAttr(true);
        repoService.saveItem(item);
        try {
            BasePrimitiveItemQueryModel.PrimitiveItemQueryModel t = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
            IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);
            qc.select(t.boolAttr());
            qc.filter(t.itemId()._eq(item.getItemId()));
            IDataQueryPage data = queryData(qc);
            assertNotNull(item.getItemId());
            assertEquals(Boolean.TRUE, data.getRow(0).getObject(0));
        } finally {
            repoService.deleteItem(item);
        }
    }

    public void testGetBooleanFalse() throws TeamRepositoryException {
        PrimitiveItem item = (PrimitiveItem)PrimitiveItem.ITEM_TYPE.createItem();
        item.setBoolAttr(false);
        repoService.saveItem(item);
        try {
            BasePrimitiveItemQueryModel.PrimitiveItemQueryModel t = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
            IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);
            qc.select(t.boolAttr());
            qc.filter(t.itemId()._eq(item.getItemId()));
            IDataQueryPage data = queryData(qc);
            assertNotNull(item.getItemId());
            // Reads the same column through the typed boolean getter instead of getObject.
            assertEquals(false, data.getRow(0).getBoolean(0));
        } finally {
            repoService.deleteItem(item);
        }
    }

    public void testGetBooleanTrue() throws TeamRepositoryException {
        PrimitiveItem item = (PrimitiveItem)PrimitiveItem.ITEM_TYPE.createItem();
        item.setBoolAttr(true);
        repoService.saveItem(item);
        try {
            BasePrimitiveItemQueryModel.PrimitiveItemQueryModel t = BasePrimitiveItemQueryModel.PrimitiveItemQueryModel.ROOT;
            IDataQuery qc = (IDataQuery)IDataQuery.FACTORY.newInstance(t);
            qc.select(t.boolAttr());
            qc.filter(t.itemId()._eq(item.getItemId()));
            IDataQueryPage data = queryData(qc);
            assertNotNull(item.getItemId());
            // Counterpart of testGetBooleanFalse, with the item saved as true.
            assertEquals(true, data.getRow(0).getBoolean(0));
        } finally {
            repoService.deleteItem(item);
        }
    }

}
