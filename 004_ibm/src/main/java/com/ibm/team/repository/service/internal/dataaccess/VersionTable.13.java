package com.ibm.team.repository.service.internal.dataaccess;

import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.vvc.IChangeSetService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

@SuppressWarnings({"unchecked", "rawtypes"})
public class VersionTable {

    /**
     * Whether the coverage of the changes should be based on the change set (meaning the 
     * exact ones the change set says it covers), on the parent stream of the change set, 
     * or on the state of the change set.
     */
    public enum ChangesCoverage {
		CHANGE_SET,
		PARENT_CHANGES,
		STATE_BASED
	}

	private final IDbProvider provider;
	private final Table versionTable;
	private final ICounterService	counterService;

	private String sqlSelectPushedStatesAndTypeIds;

    /**
     * Gets the configuration for the given item handle in the given composite.  If it cannot get one without version skew,
     * throws.  Returns {@code null} if no result.
     * 
     * @param connection A connection to the database.  Must not be {@code null}
     * @param itemHandle Must not be {@code null}
     * @param composite either a composite stream or baseline.  Must not be {@code null} and must be composite
     * @return the configuration handle for the item in the given composite, or {@code null} if there is none
     * @throws TeamRepositoryException if an error occurred accessing the database.
     */
    public IConfigurationHandle getConfigurationForItemInComposite(final Connection connection, final IItemHandle itemHandle, final IConfiguration composite ) throws TeamRepositoryException {
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        Preconditions.checkArgument(itemHandle != null, "itemHandle must not be null");
        Preconditions.checkArgument(composite != null && composite.isComposite(), "composite must not be null and must be a composite");
        
        return CounterHelper.call(counterService, "VersionTable", "getConfigurationForItemInComposite",  //$NON-NLS-1$//$NON-NLS-2$
            new CounterHelper.Callable<IConfigurationHandle,TeamRepositoryException>() {

                @Override
                public IConfigurationHandle call(CounterHelper helper) throws TeamRepositoryException {
                    // find the configurations for the item, ordered by contribution ordering.  if more than one, there was version skew, so throw.
                    String sql = 
                        "select {v.CONFIG_ID} from {repository.VERSION v}\n" +
                        "join {REPOSITORY.CONTRIBUTIONS d} on {v.CONFIG_ID}={d.CONFIG_ID}\n" +
                        "where {v.ITEM_ID} = ? and {d.COMPOSITE_ID} = ? and {v.IS_CURRENT} = 1\n" +
                        "order by {d.ORDERING} asc";
                    
                    // The braced table and column names must be rewritten into real SQL before the
                    // statement is prepared.
                    sql = rewriteQuery(sql);
                    
                    try {
                        PreparedStatement ps = connection.prepareStatement(sql);
                        try {
                            ps.setString(1, itemHandle.getItemId().getUuidValue());
                            ps.setString(2, composite.getItemId().getUuidValue());
                            
                            ResultSet rs = ps.executeQuery();
                            try {
                                // No row means the item has no current version in any contributor
                                // of the composite.
                                if (!rs.next())
                                    return null;
                                
                                String configIdString = rs.getString(1);
                                // A second row means two contributors both hold a current version
                                // of the item. This is reported as version skew rather than
                                // picking the first by ordering.
                                if (rs.next())
                                    throw new TeamRepositoryException("Probable version skew in composite: " + composite);
                                
                                return getHandleForConfigId(configIdString);
                            } finally {
                                if (rs != null)
                                    rs.close();
                            }
                        } finally {
                            if (ps != null)
                                ps.close();
                        }
                    } catch (SQLException e) {
                        throw TeamRepositoryExceptionHelper.wrapInternalException(e);
                    }
                }
            });
    }

    
    /**
     * Gets the subconfiguration in the given aggregate for the given item, or {@code null} if there isn't one.
     * @param connection Must not be {@code null}
     * @param itemHandle
     * @param aggregateConfiguration Must be an aggregate stream or an aggregate baseline.
     * @param subconfigurationTable 
     * @return the subconfiguration handle or {@code null} if there isn't one
     * @throws TeamRepositoryException if an error occurred accessing the database.
     */
    public IConfigurationHandle getSubconfigurationForItem(final Connection connection, final IItemHandle itemHandle, final IConfiguration aggregateConfiguration, final Table subconfigurationTable) throws TeamRepositoryException {
        
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        
        return CounterHelper.call(counterService, "VersionTable", "getSubconfigurationForItem",  //$NON-NLS-1$//$NON-NLS-2$
            new CounterHelper.Callable<IConfigurationHandle,TeamRepositoryException>() {

                @Override
                public IConfigurationHandle call(CounterHelper helper) throws TeamRepositoryException {
                    
                    // Streams are checked before baselines. Anything that is neither fails at call
                    // time, not in the precondition check.
                    if (aggregateConfiguration.isAggregateStream()) {
                        return getSubconfigurationForItemInStream(connection, itemHandle, aggregateConfiguration, subconfigurationTable);
                    }
                    if (aggregateConfiguration.isAggregateBaseline()) {
                        return getSubconfigurationForItemInBaseline(connection, itemHandle, aggregateConfiguration, subconfigurationTable);
                    }
                    throw new TeamRepositoryException("aggregateConfiguration parameter must be an aggregate stream or an aggregate baseline");
                }
        });
    }
    
    /**
     * Gets the subconfiguration in the given aggregate stream for the given item.
     * Assumes precondition checks have been performed
     */
    private IConfigurationHandle getSubconfigurationForItemInStream(Connection connection, IItemHandle itemHandle, IConfiguration aggregateStream, Table subconfigurationTable) throws TeamRepositoryException {
        
        // the subselect should only return one result
        String sql = getSqlSubconfigurationForItemInStream(subconfigurationTable);
        
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            try {    
                ps.setString(1, itemHandle.getItemId().getUuidValue());
                ps.setString(2, aggregateStream.getItemId().getUuidValue());
                
                ResultSet rs = ps.executeQuery();
                try {
                    if (!rs.next()) 
                        return null;
                    
                    String subconfigIdString = rs.getString(1);
                    if (rs.next())
                        throw new TeamRepositoryException("Should not be two results.  Possible version skew.");
                    
                    return getHandleForConfigId(subconfigIdString);
                } finally {
                    if (rs != null)
                        rs.close();
                }
            } finally {
                if (ps != null)
                    ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }
    
    /**
     * Gets the subconfiguration in the given aggregate baseline for the given item.
     * Assumes precondition checks have been performed
     */
    private IConfigurationHandle getSubconfigurationForItemInBaseline(Connection connection, IItemHandle itemHandle, IConfiguration aggregateBaseline, Table subconfigurationTable) throws TeamRepositoryException {
        
        // the sql takes the baseline's parent stream as the aggregate id argument
        IConfigurationHandle parentStream = aggregateBaseline.getParent();  
        
        String sql = getSqlSubconfigurationForItemInBaseline(subconfigurationTable);
        
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            try {    
                // Arguments 1 and 2 and arguments 4 and 5 repeat the item and the parent stream.
                // The statement text refers to each pair twice, and the baseline's creation time
                // (argument 3) places the lookup at that point in the stream's history.
                ps.setString(1, itemHandle.getItemId().getUuidValue());
                ps.setString(2, parentStream.getItemId().getUuidValue());
                provider.setTimestampArg(ps, 3, aggregateBaseline.getCreationTime());
                ps.setString(4, itemHandle.getItemId().getUuidValue());
                ps.setString(5, parentStream.getItemId().getUuidValue());                
                ResultSet rs = ps.executeQuery();
                try {
                    if (!rs.next()) 
                        return null;
                    
                    String subconfigIdString = rs.getString(1);
                    if (rs.next())
                        throw new TeamRepositoryException("Should not be two results.  Possible version skew.");
                    
                    return getHandleForConfigId(subconfigIdString);
                } finally {
                    if (rs != null)
                        rs.close();
                }
            } finally {
                if (ps != null)
                    ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

	/**
	 * Answers the question - is this a Microsoft SQL Server database?
	 */
	private boolean isSqlServer() {
		return "sqlserver".equalsIgnoreCase(provider.getName()); //$NON-NLS-1$
	}
    private boolean isOracle() {
        return "oracle".equalsIgnoreCase(provider.getName()); //$NON-NLS-1$
    }
    private boolean isAnyDB2() {
        return provider.getName().toLowerCase().startsWith("db2"); //$NON-NLS-1$
    }

	/**
	 * Answers the question - is this the Derby embedded SQL database?
	 */
	private boolean isDerby() {
		return "derby".equalsIgnoreCase(provider.getName()); //$NON-NLS-1$
	}
	
	
    private String getSqlSelectPushedStates() {
        // The query is built lazily once and cached. Concurrent first calls may each build it,
        // which only produces equal strings.
        if (sqlSelectPushedStatesAndTypeIds == null) {
            sqlSelectPushedStatesAndTypeIds = 
            	rewriteQuery("select {v.ITEM_ID}, {v.STATE_ID}, {v.ITEM_TYPE_DBID} from {REPOSITORY.VERSION v} " +  
                    "where {v.CONFIG_ID} = ? and {v.CREATED} = ?"); //$NON-NLS-1$
        }
        return sqlSelectPushedStatesAndTypeIds;
    }

	public static final UUID	DELETE_MARKER							= UUID.valueOf("_m1Ht8C4bEeSKoLkWde670w");

    private String sqlInsertChangeSetCurrentsAndDeletedIntoStream;
    private String sqlUpdateCurrentsInStreamToPushChangeSetStatesOverStream;

    /**
     * Insert copying the change set's currents and latest deletions into the target stream,
     * using the target stream id and the push time for the CONFIG_ID and CREATED columns.
     */
    private String getSqlInsertChangeSetCurrentsAndDeletedIntoStream() {
        if (sqlInsertChangeSetCurrentsAndDeletedIntoStream == null) {
        	// The argument text for CONFIG_ID and CREATED may carry a cast for the column's
        	// database type. It is placed in the select list, where some databases cannot infer a
        	// bare parameter's type.
        	String configIdArg = provider.getArgumentWithCastIfNecessary(versionTable.findColumn("CONFIG_ID").getDbType());
        	String createdArg = provider.getArgumentWithCastIfNecessary(versionTable.findColumn("CREATED").getDbType());
			sqlInsertChangeSetCurrentsAndDeletedIntoStream =
        			rewriteQuery("insert into {repository.VERSION} %n"+
   							"select distinct {v.ITEM_ID}, {v.STATE_ID}, %s, {v.IS_CURRENT}, %s, " +
								"{v.PREV_CONFIG_ID}, {v.CHANGE_SET_ID}, {v.CONTRIBUTOR_ID}, {v.CURRENT_UUID}, {v.IGNORED}, {v.INTERNAL}, {v.ITEM_TYPE_DBID} %n" +
    						"from  {repository.VERSION v} %n" +
    						"where {v.CONFIG_ID}=? and ( %n" + 
    							"( %n" +
       								"{v.IS_CURRENT}=1 %n" +
       								" and not exists ( %n" +
        							    "select 1 from {repository.VERSION w} where {w.CONFIG_ID}=? and {w.ITEM_ID}={v.ITEM_ID} and {w.IS_CURRENT}=1 %n" +
       							     ") %n" +
    							") or ( %n" +
    							    // items whose stream currents were replaced by this push
    							    "exists ( %n" +
        								"select 1 from {repository.VERSION u} where {u.CONFIG_ID}=? and {u.CURRENT_UUID}=? and {u.ITEM_ID}={v.ITEM_ID} and ( %n" + 
            								"( %n" +
                								"{v.IS_CURRENT}=1 and {u.STATE_ID}!={v.STATE_ID} %n" + // where the states don't match
            								") or ( %n" +
                    							"\t{v.IS_CURRENT}=2 %n" +            // or belongs to a deleted item,
                    	                        "and {v.CREATED} = ( %n" +           // at its latest deletion in the change set
        			                                "select max( {x.CREATED} ) from {repository.VERSION x} where " +
        			                                "({x.CONFIG_ID}=? and {x.ITEM_ID}={v.ITEM_ID} and {x.IS_CURRENT}=2) %n" +
            							        ") %n" +
            							    ") %n" +
            							") %n" +
    								") %n" + 
    							") %n" + 
    						")"); //$NON-NLS-1$
        }
        return sqlInsertChangeSetCurrentsAndDeletedIntoStream;
    }
    
    // Marks the stream currents of items that the change set replaces or deletes as no longer current,
    // tagging them with the marker given as the first argument.
	private String getSqlUpdateCurrentsInStreamToPushChangeSetStatesOverStream() {
        if (sqlUpdateCurrentsInStreamToPushChangeSetStatesOverStream == null) {
			sqlUpdateCurrentsInStreamToPushChangeSetStatesOverStream = 
                rewriteQuery("update {repository.VERSION} \n" +
                     "set \n" +
                            "{IS_CURRENT}=0, \n" +
        			        "{CURRENT_UUID}=? \n" +
			         "where {CONFIG_ID}=? \n" +
			         "and {IS_CURRENT}=1 \n" +
			         "and {ITEM_ID} in ( \n" +
			                    // stream currents whose state differs from the change set's latest entry, or whose item it deletes
			            "select distinct {v.ITEM_ID} from {repository.VERSION v} \n" +
				        "inner join ( \n" +   // latest entry time per item in the change set configuration
				                       "select {x.ITEM_ID} as iid, {x.CONFIG_ID} as changeconf, max({x.CREATED}) as maxcreated from {repository.VERSION x} \n" +
				                       "where {x.CONFIG_ID} = ? \n" +
				                       "and {x.IS_CURRENT} in (1,2) \n" + 
				                       "group by {x.ITEM_ID},{x.CONFIG_ID} \n" +
				            ") z \n" +
			             "on {v.ITEM_ID} = z.iid \n" +
			             "inner join ( \n" + // states and current flags of the change set entries
			                       "select {a.ITEM_ID} as itemid, {a.STATE_ID} as stateid, {a.IS_CURRENT} as iscurrent, {a.created} as created from {repository.VERSION a} \n" +
                                   "where {a.CONFIG_ID} = ? \n" +
                                   "and {a.IS_CURRENT} in (1, 2) \n" +
                           ") b \n" +
			             "on z.iid = b.itemid and z.maxcreated = b.created \n" +
					     "where {v.CONFIG_ID} = ? and {v.IS_CURRENT} = 1 and ( (b.iscurrent=1 and {v.STATE_ID} != b.stateid) or b.iscurrent = 2)\n"+
                    ") \n");
                    
		}
        return sqlUpdateCurrentsInStreamToPushChangeSetStatesOverStream;
	}

    /** 
     * Pushes the current and deleted item states of a change set configuration into the target stream.<br>
     * Stream currents replaced by the push are first marked as no longer current, tagged with a newly generated
     * marker; then the change set's states are inserted into the stream with the given timestamp.
     * @return the number of item states inserted into the target stream
     * @throws TeamRepositoryException
     */
    public Integer pushChangeSetStatesToStream(final Connection connection, final UUID changeSetConfigurationId, final UUID targetStreamId, final Timestamp timestamp) throws TeamRepositoryException {
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        
        return CounterHelper.call(counterService, "VersionTable", "pushChangeSetStatesToStream",  //$NON-NLS-1$//$NON-NLS-2$
            new CounterHelper.Callable<Integer,TeamRepositoryException>() {
                @Override
                public Integer call(final CounterHelper helper) throws TeamRepositoryException{
                    
                    // Zero is returned when the change set adds nothing new; the update may still
                    // have retired currents in that case.
                    int pushCount = 0;
                    
                    debug("pushChangeSetStatesToStream Pushing change set states in version table %s from change set configuration %s to stream %s at time %s", versionTable.getQualifiedName(), changeSetConfigurationId, targetStreamId, timestamp); 
                    final String targetStreamUuid = targetStreamId.getUuidValue();
                    final String changeSetConfigurationUuid = changeSetConfigurationId.getUuidValue();
                    // a fresh marker identifies the stream currents replaced by this push; the insert uses it to find them.
                    final UUID nonCurrentMarkerId = UUID.generate();
                    final String nonCurrentMarkerUuid = nonCurrentMarkerId.getUuidValue();
                    debug("pushChangeSetStatesToStream Using marker %s to replace currents in target stream configuration %s for change set configuration %s", nonCurrentMarkerUuid, targetStreamUuid, changeSetConfigurationUuid); 
                    // Mark existing current states as no longer current.
                    
                    int targetStreamCurrentsChanged = 0;
                    String sqlUpdateCurrentsInStreamStatement = getSqlUpdateCurrentsInStreamToPushChangeSetStatesOverStream();
                    // This must run before the insert. The insert's "not exists" check looks for
                    // stream rows still current (IS_CURRENT=1), so replaced currents have to be
                    // flagged 0 first, or changed items would be treated as already present and
                    // left out.
                    try (PreparedStatement ps = connection.prepareStatement(sqlUpdateCurrentsInStreamStatement)) {
                        // Argument order follows the placeholders in the update text: marker,
                        // target stream, change set configuration twice (subqueries z and b), then
                        // target stream for the outer v filter. Reordering the SQL means
                        // reordering these.
                        ps.setString(1, nonCurrentMarkerUuid);
                        ps.setString(2, targetStreamUuid);
                        ps.setString(3, changeSetConfigurationUuid);
                        ps.setString(4, changeSetConfigurationUuid);
                        ps.setString(5, targetStreamUuid);
                        targetStreamCurrentsChanged = ps.executeUpdate();
                    } catch (SQLException sqle ) {
                    		String message = String.format("SQL usage to update stream item state currents ->{ %n %s %n }<- resulted in an error. ", sqlUpdateCurrentsInStreamStatement); //$NON-NLS-1$
                    		debug("pushChangeSetStatesToStream %s. message:\t %n %s %n ", message, sqle.getMessage()); //$NON-NLS-1$
                    		throw TeamRepositoryExceptionHelper.wrapInternalException(message, sqle);
                    }
                    
                    debug("pushChangeSetStatesToStream Removed %d item state currents in target stream %s for change set configuration %s", targetStreamCurrentsChanged, targetStreamUuid, changeSetConfigurationUuid); //$NON-NLS-1$
                    
                    // The counter records the number of retired stream currents, not the number
                    // pushed.
                    helper.setValue("itemIds", targetStreamCurrentsChanged); //$NON-NLS-1$
                    
                    // Insert the change set's currents and deletions into the stream.
                    String sqlInsertChangeSetCurrentsAndDeletedIntoStreamStatement = getSqlInsertChangeSetCurrentsAndDeletedIntoStream();
                    try (PreparedStatement ps = connection.prepareStatement(sqlInsertChangeSetCurrentsAndDeletedIntoStreamStatement)) {
                    	// The insert reads the marker written by the update: rows matched through
                    	// {u.CURRENT_UUID}=? are exactly the stream currents this push replaced.
                    	// Running the insert first, or with a different marker, would skip items
                    	// whose stream state changed.
                    	ps.setString(1, targetStreamUuid);
                        // Arguments 1 and 2 fill the two %s slots in the select list, so the
                        // copied rows take the target stream as CONFIG_ID and the push timestamp
                        // as CREATED. The rest follow the placeholders in order: source
                        // configuration, stream for the "not exists" check, stream and marker for
                        // the "exists" check, source configuration for the max(CREATED) subquery.
                        provider.setTimestampArg(ps, 2, timestamp);
                        ps.setString(3, changeSetConfigurationUuid);
                        ps.setString(4, targetStreamUuid);
                        ps.setString(5, targetStreamUuid);
                        ps.setString(6, nonCurrentMarkerUuid);
                        ps.setString(7, changeSetConfigurationUuid);
                        pushCount = ps.executeUpdate();
                    } catch (SQLException sqle ) {
                		String message = String.format("SQL usage to push change set to stream  ->{ %n %s %n }<- resulted in an error. ", sqlInsertChangeSetCurrentsAndDeletedIntoStreamStatement); //$NON-NLS-1$
                		debug("pushChangeSetStatesToStream %s message:\t %n %s %n ", message, sqle.getMessage()); //$NON-NLS-1$
                		throw TeamRepositoryExceptionHelper.wrapInternalException(message, sqle);
                    } 
                    
                    debug("pushChangeSetStatesToStream Pushed %d change set item states into target stream %s for change set configuration %s", pushCount, targetStreamUuid, changeSetConfigurationUuid); //$NON-NLS-1$

                    
                    return pushCount;
                }
        });
    }
    
    /**
     * Builds the query selecting the changes of the given change sets, optionally together with
     * the previous state of each changed item.
     *
     * @param changeSetCount
     * @param itemHandleCount
     * @param scope
     * @param includePrevious
     * @param coverage
     * @param tempTable temporary table holding the change set ids, or {@code null} to bind them as arguments
     * @return the rewritten query
     */
    private String getSqlGetChangesInChangeSets(int changeSetCount, int itemHandleCount, IChangeSetService.ChangesScope scope, boolean includePrevious, ChangesCoverage coverage, String tempTable) {
        
        StringBuilder builder = new StringBuilder();

        // With one change set, "= ?" is used; otherwise an IN list with one placeholder per change
        // set. For example, 3 change sets bind 3 arguments here and again in the outer where
        // clause when the earliest or latest scope is used.
        String changeSetCondition = changeSetCount == 1 ? " = ?" : " in " + inArgList(changeSetCount) ;

        builder.append("select {v.ITEM_ID}, {v.STATE_ID}, {v.CONFIG_ID}, {v.CHANGE_SET_ID}, {v.CONTRIBUTOR_ID}, {v.CREATED}, {v.IS_CURRENT}, {v.IGNORED}, {v.INTERNAL} \n");
        
        if (includePrevious) {
            builder.append(", {w.ITEM_ID}, {w.STATE_ID}, {w.CONFIG_ID}, {w.CHANGE_SET_ID}, {w.CONTRIBUTOR_ID}, {w.CREATED}, {w.IS_CURRENT}, {w.IGNORED}, {w.INTERNAL} \n");
        }
        builder.append(", {t.ITEM_TYPE_DBID} \nfrom {repository.VERSION v} \n"); 
        builder.append("inner join {vvcmodel.CHANGESET s} on {v.CHANGE_SET_ID}={s.itemId} \n");
        if (coverage == ChangesCoverage.PARENT_CHANGES) {
	        // delivered change sets: entries in the parent stream
	        builder.append("and {s.state} = 2 and {v.CONFIG_ID} = {s.parentStream.itemId} \n");
        } else if (coverage == ChangesCoverage.STATE_BASED) {
	        // here, the ChangesCoverage.STATE_BASED, we get the state of the change set, whether in the parent stream (for delivered change sets)
		    // or in the change set itself
            builder.append("and ( ({s.state} = 2 and {v.CONFIG_ID} = {s.parentStream.itemId}) or ({s.state} in (0, 1) and {v.CONFIG_ID} = {s.configuration.itemId} ) ) \n");
        } else {
        	// by the change set's own configuration
        	builder.append("and {v.CONFIG_ID} = {s.configuration.itemId} \n");
        }
        
        builder.append("inner join {repository.ITEM_TYPES t} on {v.ITEM_ID} = {t.ITEM_UUID} \n");
        
        if (scope == IChangeSetService.ChangesScope.earliest || scope == IChangeSetService.ChangesScope.latest) {
            
            // condition to select the earliest/latest change, restricted to the selected change sets of course.
            
            if (tempTable != null) {           
                // For earliest or latest scope, each item and configuration pair is reduced to its
                // min or max CREATED among the selected change sets, and the join keeps only the
                // row with that time. Ties on CREATED keep every tied row.
                builder.append(" inner join ( select {vx.ITEM_ID}, {vx.CONFIG_ID}, ").append(scope == IChangeSetService.ChangesScope.earliest ? "min" : "max").append("({vx.CREATED}) as {~vx.CREATED} from {repository.VERSION vx} \n")
                    .append(" where  exists (select 1 from ").append(tempTable).append(" X1 where X1.INPUT_ARG_COL = {vx.CHANGE_SET_ID} and X1.ID_COLUMN = ?)")
                    .append(" group by {vx.ITEM_ID}, {vx.CONFIG_ID}) z \n on {v.ITEM_ID} = z.{~vx.ITEM_ID} and {v.CONFIG_ID} = z.{~vx.CONFIG_ID} and {v.CREATED} = z.{~vx.CREATED} \n");
            } else { 
                builder.append(" inner join ( select {vx.ITEM_ID}, {vx.CONFIG_ID}, ").append(scope == IChangeSetService.ChangesScope.earliest ? "min" : "max").append("({vx.CREATED}) as {~vx.CREATED} from {repository.VERSION vx} \n")
                    .append(" where {vx.CHANGE_SET_ID}").append(changeSetCondition)
                    .append(" group by {vx.ITEM_ID}, {vx.CONFIG_ID}) z \n on {v.ITEM_ID} = z.{~vx.ITEM_ID} and {v.CONFIG_ID} = z.{~vx.CONFIG_ID} and {v.CREATED} = z.{~vx.CREATED} \n");
            }
        }
        
        if (includePrevious) {
            builder.append("join {vvcmodel.CHANGESET c} on {v.CHANGE_SET_ID}={c.itemId} \n");
            // A left join keeps changes that have no earlier entry; their w columns come back
            // null.
            builder.append("left join {repository.VERSION w} on {v.ITEM_ID} = {w.ITEM_ID} \n");
            // For undelivered change sets (state 0 or 1), the previous state may also come from
            // the parent stream.
            builder.append("and ({v.CONFIG_ID} = {w.CONFIG_ID} or ({c.state} in (0,1) and {c.parentStream.itemId} = {w.CONFIG_ID})) \nand {w.CREATED}<{v.CREATED} \n");
        }
        
        if (tempTable != null) {
            builder.append(" where  exists (select 1 from ").append(tempTable)
            .append(" X2 where X2.INPUT_ARG_COL = {v.CHANGE_SET_ID} and X2.ID_COLUMN = ?)").append(" \n");
        } else {
            builder.append(" where {v.CHANGE_SET_ID} ").append(changeSetCondition).append(" \n");
        }
        
        // Zero item handles means no item filter, so all items are returned.
        if (itemHandleCount > 0) {
            String itemCondition = itemHandleCount == 1 ? " = ?" : " in " + inArgList(itemHandleCount) ;
            builder.append(" and {t.ITEM_UUID}").append(itemCondition).append("\n");
        }
        
        if (includePrevious) {
        	// the previous state is the latest entry of the same item and configuration created before the change
            builder.append(" and not exists (select 1 from {repository.VERSION u} \n" +
                           " where {u.ITEM_ID} = {w.ITEM_ID} and {u.CONFIG_ID} = {w.CONFIG_ID} and {u.CREATED} > {w.CREATED} and {u.CREATED} < {v.CREATED})\n");
        }
        
        // Newest changes come first.
        builder.append(" order by {v.CREATED} desc");

        return rewriteQuery(builder.toString());
    }
    
}
