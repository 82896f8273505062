/*
 * Streams item states of the given old item type database ids in batches, ordered by modified time
 * and then by state UUID. peek fills the queue from the database when it is empty, and pop hands
 * out the head while recording its modified time and state id as the resume position. Each later
 * fill re-queries from that position and skips states at or before it, so a batch boundary or a
 * reset restarts the scan there. reset moves that position and discards the buffered entries.
 */
package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.StringUtils;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

public class ItemStateQueue {

	private static JazzLog log = JazzLog.getLog(NewTypeMigrationService.class);

	private LinkedList<ItemStateQueueEntry> queue = new LinkedList<ItemStateQueueEntry>();
	private String oldItemTypeDbIds;
	/**
	 * Resume position, taken from the last popped entry; a null time means the query has no lower
	 * bound.
	 */
	private Date modifiedOnLastStateProcessed;
	private UUID stateIdOnLastStateProcessed;
	// if true, skip states modified within the last day
	boolean leaveOneDayTimeWindow;
	/**
	 * Upper bound on entries buffered per fill, read from a system property with a default of
	 * 50000.
	 */
	private static final int BATCH_SIZE =
		Integer.getInteger("com.ibm.team.repository.migration.internal.service.ItemStateQueue.batchSize", 50000);
	
	protected ItemStateQueue(Collection<Integer> oldItemTypeIds, 
		Date modifiedOnLastStateProcessed, UUID stateIdOnLastStateProcessed,
		boolean leaveOneDayTimeWindow) {
		// Comma-separated list that String.format inserts into the IN clause of each query.
		oldItemTypeDbIds = StringUtils.join(oldItemTypeIds, ", ");
		this.modifiedOnLastStateProcessed = modifiedOnLastStateProcessed;
		this.stateIdOnLastStateProcessed = stateIdOnLastStateProcessed;
		this.leaveOneDayTimeWindow = leaveOneDayTimeWindow;
	}

	/**
	 * Queries only when the buffer is empty; null means the database has no further matching
	 * states.
	 */
	protected ItemStateQueueEntry peek(IRdbRepositoryDataMediator rrdm) throws TeamRepositoryException, SQLException {
		if (queue.isEmpty()) {
			fillQueue(rrdm);
			if (queue.isEmpty()) {
				return null;
			}
		}
		return queue.getFirst();
	}
	
	/**
	 * Must follow a non-null peek, since removeFirst throws NoSuchElementException on an empty
	 * list.
	 */
	protected ItemStateQueueEntry pop() {
		ItemStateQueueEntry e = queue.removeFirst();
		log.debug("ItemStateQueue - Popping: {0}", e.handle.getStateId());
		modifiedOnLastStateProcessed = e.modified;
		stateIdOnLastStateProcessed = e.handle.getStateId();
		
		return e;
	}
	
	protected void reset(Date modifiedOnLastStateProcessed, UUID stateIdOnLastStateProcessed) {
		this.modifiedOnLastStateProcessed = modifiedOnLastStateProcessed;
		this.stateIdOnLastStateProcessed = stateIdOnLastStateProcessed;
		queue.clear();
	}
	
	
	private void fillQueue(IRdbRepositoryDataMediator rrdm) throws TeamRepositoryException, SQLException {
		long startTime = System.currentTimeMillis();
		PreparedStatement ps = createItemStateQuery(rrdm);
		UUID lookingForState = stateIdOnLastStateProcessed;
		long modifiedTime = modifiedOnLastStateProcessed == null ? 0 : modifiedOnLastStateProcessed.getTime();
		boolean storesLongsForTimestamps = rrdm.getProvider().storesLongsForTimestamps();

		log.debug("ItemStateQueue - Filling queue.  stateIdOnLastStateProcessed={0}", stateIdOnLastStateProcessed);
		try {
			ResultSet rs = ps.executeQuery();
			try {
				// Rows past BATCH_SIZE are left unread; the next fill re-runs the query from the
				// last popped entry.
				while (rs.next() && queue.size() < BATCH_SIZE) {
					UUID itemId = UUID.valueOf(rs.getString(1));
					UUID stateId = UUID.valueOf(rs.getString(2));
					int typeDbId = rs.getInt(3);
					Date modified = storesLongsForTimestamps ? new Date(rs.getLong(4)) : rs.getTimestamp(4);
					UUID currentStateId = rs.getString(5) == null ? null : UUID.valueOf(rs.getString(5));
					boolean isCurrent = currentStateId != null && currentStateId.equals(stateId);
					// The query uses >= on modified time, so it also returns rows already handled,
					// and these are dropped until the last processed state is passed. Example with
					// last state S5 at time 100: (100,S3) is dropped, (100,S5) ends the search but
					// is not queued, and (100,S7) is queued; if S5 no longer exists, S7 is queued
					// directly because its id compares higher.
					if (lookingForState != null) {
						if (lookingForState.equals(stateId)) {
							// Found the state we were continuing from
							lookingForState = null;
						} else if (modified.getTime() > modifiedTime || stateId.compareTo(lookingForState) > 0) { 
							// Past the state we were continuing from; states at or before it
							// (same or earlier modified time and lower state id) are skipped.
							lookingForState = null;						

							ItemStateQueueEntry ise = new ItemStateQueueEntry(typeDbId, itemId, stateId, modified, isCurrent);
							log.debug("ItemStateQueue - Pushing: {0}", ise);
							queue.add(ise);
						}
					} else {
						ItemStateQueueEntry ise = new ItemStateQueueEntry(typeDbId, itemId, stateId, modified, isCurrent);
						log.debug("ItemStateQueue - Pushing: {0}", ise);
						queue.add(ise);
					}
				}
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}

		log.debug("ItemStateQueue - Filled item state queue with {0} items in {1}ms", queue.size(),
			(System.currentTimeMillis() - startTime));
	}

	private PreparedStatement createItemStateQuery(IRdbRepositoryDataMediator rrdm)
			throws TeamRepositoryException, SQLException {
		IDbProvider dbProvider = rrdm.getProvider();
		RepositoryQueryRewriter queryRewriter = rrdm.getQueryRewriter();
		Connection c = rrdm.getTxConnection();
		// Zero, when there is no prior state, leaves out the lower bound, so the first fill starts
		// from the oldest state.
		long prevModified = modifiedOnLastStateProcessed == null ? 0 : modifiedOnLastStateProcessed.getTime();
		boolean storesLongsForTimestamps = dbProvider.storesLongsForTimestamps();
		// On Oracle the key is ordered with NLSSORT UNICODE_BINARY, giving a binary order of key
		// values.
		boolean isOracle = "oracle".equalsIgnoreCase(dbProvider.getName());
		// The %% escape yields the LIKE pattern '-%', which excludes keys that begin with a
		// hyphen; each placeholder is added only when its condition holds.
		String sql = String.format(new StringBuilder(
			"select {A.ITEM_UUID}, {A.KEY_UUID}, {A.ITEM_TYPE_DBID}, {A.MODIFIED}, {B.STATE_UUID} ")
			.append("from {REPOSITORY.ITEM_STATES A} ")
			.append("left outer join {REPOSITORY.ITEM_CURRENTS B} on {A.ITEM_UUID}={B.ITEM_UUID} ")
			.append("where {A.ITEM_TYPE_DBID} in (%s)")
			.append(prevModified > 0 ? " and {A.MODIFIED} >= ? " : "")
			.append(leaveOneDayTimeWindow ? " and {A.MODIFIED} < ? ": "")
			.append(" and {A.KEY_UUID} not like '-%%'")
			.append(" order by {A.MODIFIED}, ")
			.append(isOracle ? "NLSSORT({A.KEY_UUID}, 'NLS_SORT=UNICODE_BINARY')" : "{A.KEY_UUID} ")
			.toString(), oldItemTypeDbIds);
		
		sql = queryRewriter.rewriteQuery(sql);
		// 24*60*60*1000 = 86,400,000 ms; with leaveOneDayTimeWindow set, states modified after
		// this point are excluded.
		long aDayAgo = System.currentTimeMillis() - 24L*60L*60L*1000;

		PreparedStatement ps = c.prepareStatement(sql);
		try {
			// Parameters are bound in the order their placeholders were appended, so i advances
			// only for clauses that were added.
			int i = 1;
			if (prevModified > 0) {
				Object ts = storesLongsForTimestamps ? Long.valueOf(prevModified) :
					new Timestamp(prevModified);
				
				ps.setObject(i++, ts);
			}
			if (leaveOneDayTimeWindow) {
				Object ts = storesLongsForTimestamps ? Long.valueOf(aDayAgo) :
					new Timestamp(aDayAgo);
				ps.setObject(i++, ts);
			}
			return ps;
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
	}
}
