/*
 * Tests the query service's behaviour around a server rename. One test checks that an item query
 * fails with ServerRenameInProgressException while the rename-progress flags are set and works
 * again once they are cleared. The other performs a real rename, then builds a data query on link
 * items and checks that the generated SQL reads a single table without joining the mapping table.
 * Both rely on the base class for the rename services, the rename operation and the item fetch.
 */
package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.repository.common.ServerRenameInProgressException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItem;
import com.ibm.team.repository.internal.tests.jpimappingtest.query.BaseJPISimpleItemQueryModel;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.query.sqlgen.SqlQueryGenerator;
import com.ibm.team.repository.service.tests.internal.urlmapping.AbstractJPIMappingServiceTest;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a test of URIMapping aspects of the Query Service.
 */
@Secure
public class ServerRenameQueryServiceTests extends AbstractJPIMappingServiceTest {

    public ServerRenameQueryServiceTests(String name) {
        super(name);
    }

    public void testQueryDuringServerRename() throws Exception {

        String uri = "test";
        
        // This baseline fetch runs before any flag is set, so a failure here points at the query
        // itself and not at the rename check.
        fetchJPISimpleItem(uri);
        
        try {
            // All three flags are set together to put the server into the rename-in-progress state
            // the query service checks for.
            getInternalServerRenameProgressService().setServerDescriptionServiceActivationState(false);
            getInternalServerRenameProgressService().setServerRenameInProgress(true);
            getInternalGlobalServerRenameProgressService().setApplicationRenameProgress(true);
            
            // this should throw a server rename exception
            fetchJPISimpleItem(uri);
            // If no exception is thrown, fail() raises an assertion error, which the catch below
            // does not handle, so it reaches JUnit.
            fail("Should have thrown a server rename in progress exception");
        } catch (ServerRenameInProgressException e) {
                // success
        } finally {
            // Resetting in finally means a failure in the test cannot leave the shared services in
            // rename mode for later tests.
            getInternalServerRenameProgressService().setServerDescriptionServiceActivationState(false);
            getInternalServerRenameProgressService().setServerRenameInProgress(false);
            getInternalGlobalServerRenameProgressService().setApplicationRenameProgress(false);
        }
        
        // This repeats the first fetch after the flags are cleared, to show that queries work
        // again once the rename ends.
        fetchJPISimpleItem(uri);
    }
    
    /**
     * Builds an item query whose only filter is uri equal to the given value, and casts the single
     * fetched result to JPISimpleItem.
     */
    private JPISimpleItem fetchJPISimpleItem(String uri) throws TeamRepositoryException {
        IItemQuery query = 
            (IItemQuery)IItemQuery.FACTORY.newInstance(BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel.ROOT);
        query.filter(BaseJPISimpleItemQueryModel.JPISimpleItemQueryModel.ROOT.uri()._eq(uri));
        return (JPISimpleItem) fetchItemBypassCache(query);
    }
    
    @SuppressWarnings("unchecked")
	public void testUriIsNullQueryDoesNotJoin() throws TeamRepositoryException{
        // A rename is done first so that the SQL below is generated after a mapping event exists.
        doServerRename();
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        IMappingService mappingService = getService(IMappingService.class);
        final ItemType itemType = (ItemType) AuditableLink.ITEM_TYPE;
        IDynamicItemQueryModel itemQueryModel = itemType.getQueryModel();
        // The uri field is reached through the sourceRef reference.
        IField attributeField = itemQueryModel.getReference("sourceRef").getField("uri");
        IDateTimeField modifiedField = (IDateTimeField)itemQueryModel.getField(RepositoryPackage.eINSTANCE.getItem_Modified().getName());
        AstQuery query = (AstQuery) IDataQuery.FACTORY.newInstance(itemQueryModel);
        IDateTimeInputArg arg1 = query.newDateTimeArg();
        IDateTimeInputArg arg2 = query.newDateTimeArg();
        // Gives sourceRef.uri is null AND modified <= arg1 AND modified > arg2. The two date
        // arguments get no values here, since only the SQL text is checked.
        IPredicate predicate = attributeField._isNull().
        		_and(modifiedField._ltOrEq(arg1)).
        		_and(modifiedField._gt(arg2));
        
        query.filter(predicate);
        query.select(itemQueryModel.getField(RepositoryPackage.eINSTANCE.getItemHandle_ItemId().getName()),
                modifiedField);
        query.orderByAsc(modifiedField);
        query.distinct();        
        SqlQueryGenerator generator = new SqlQueryGenerator(cmpms,mappingService, query);
	    
    	// The SQL is upper-cased so both checks below match "JOIN" and the table name in any case.
    	String sqlStr =generator.generate().query().toUpperCase();
		    
        // verify this is a single table select no Join statement
	    assertTrue("Unexpected SQL:  " + sqlStr, sqlStr.indexOf("JOIN") <0);
	    assertTrue("Unexpected SQL:  " + sqlStr, sqlStr.indexOf("QUERYABLE_JPI_MAPPING") < 0);
    }
    
    /**
     * Renames with one origin/target pair, and passes the rename the event's own id and its
     * modified time in milliseconds.
     */
    private void doServerRename() throws TeamRepositoryException {
        List<URIPair> mappings = new ArrayList<URIPair>(1);
        URIPair pair = new URIPair("https://localhost:9443/jts","https://jtshost:9443/jts");
        mappings.add(pair);
        UUID eventId = UUID.generate(); 
        MappingEvent mappingEvent = createMappingEvent(mappings, eventId);
        serverRename(mappingEvent.getEventId().getUuidValue(), mappings, mappingEvent.getModified().getTime());
    }
}
