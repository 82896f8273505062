/*
 * Serves contributor reads by building Contributor items from stored contributor records, where
 * each record lists identities made of a contributor id and a state id. Requested contributor ids
 * are first mapped to record item ids by a direct SQL query on the identities child table. The
 * records are then loaded through the contributor record mediator obtained from
 * repositoryProvider. To find a specific contributor state, the record history is walked backwards
 * through predecessor and merge predecessor states until that state turns up. The matching records
 * and the wanted (contributor id, state id) pairs then go to a converter that copies record fields
 * into new Contributor objects and turns record predecessors into contributor state ids. Every
 * write method and fetchDeletedItems throws UnsupportedOperationException.
 */
package com.ibm.team.repository.service.internal.db.metadata;

import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.Auditable;
import org.eclipse.emf.ecore.EStructuralFeature;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.dataaccess.IGenericMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.QueryByBlocksFactory;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * Mediator for implementing contributor related queries on top of the existing infrastructure
 */
public class ContributorMediatorService implements IMediatorService {

	/**
	 * Key passed to repositoryProvider.getMediatorService to reach the mediator that actually
	 * loads ContributorRecord items.
	 */
	static final EClass CONTRIBUTOR_RECORD = RepositoryPackage.eINSTANCE.getContributorRecord();

	final IComponentMetadataProvider repositoryProvider;
	final IComponentMetadataProviderManagerService cmpms;
	
	final IMappingService ms;
	
	//local query for determining if an item exists in the component
	final String ITEM_EXISTS_QUERY;
	
	//local query for retrieving the contributor record/contributor ids for a desired contributor item id
	final String IDENTITY_TO_CONTRIBUTOR_RECORD_ITEM_ID_QUERY;
	
	/**
	 * Basic constructor
	 * @param cmpms
	 */
	public ContributorMediatorService(IComponentMetadataProvider repositoryProvider, IComponentMetadataProviderManagerService cmpms, IMappingService ms) {
		
		this.repositoryProvider = repositoryProvider;
		this.cmpms = cmpms;
		this.ms = ms;
		
		StringBuilder query = new StringBuilder();
		
		// Resolves the table that holds a record's identities list; both queries read only this
		// table and never the record table itself.
		TableMap idMap = ms.getMapForPath(IContributorRecord.ITEM_TYPE, new EStructuralFeature[] { RepositoryPackage.eINSTANCE.getContributorRecord_Identities() }).getTableMap();
		String CONTRIBUTOR_RECORD_IDENTITIES_TABLE = idMap.getQualifiedName();
		// The first column of the identity id feature is the one compared against contributor item
		// ids.
		String CONTRIBUTOR_RECORD_IDENTITIES_ID_COL = idMap.getFeatureMap(RepositoryPackage.eINSTANCE.getContributorIdentity_Id()).getColumnMaps().get(0).getDbName();
		
		query.append("select 1 from ");
		query.append(CONTRIBUTOR_RECORD_IDENTITIES_TABLE);
		query.append(" where ");
		query.append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL);
		query.append("=?");
		
		// The selected value is never read; itemExists only checks whether any row came back.
		ITEM_EXISTS_QUERY = query.toString();
		query.setLength(0);
		
		// The cast expects identities to be mapped to a child table; its parent key column holds
		// the owning record's item id, which fetchContributorRecordItemIds reads as column 1.
		String CONTRIBUTOR_RECORD_IDENTITIES_PARENT_COL = ((ChildTableMap)idMap).getParentKeyColumn().getDbName();
		
		query.append("select ");
		query.append(CONTRIBUTOR_RECORD_IDENTITIES_PARENT_COL);
		query.append(", ");
		query.append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL);
		query.append(" from ");
		query.append(CONTRIBUTOR_RECORD_IDENTITIES_TABLE);
		query.append(" where ");
		query.append(CONTRIBUTOR_RECORD_IDENTITIES_ID_COL);
		query.append(" in ");
		
		// The string stops at "in " with no value list; it is only run through
		// QueryByBlocksFactory.exec together with the id strings.
		IDENTITY_TO_CONTRIBUTOR_RECORD_ITEM_ID_QUERY = query.toString();
	}
	
	public void save(Connection conn, Item anItem)
			throws TeamRepositoryException {
		// Contributors can only be read through this mediator, so each mutating method, like this
		// one, rejects the call.
		throw new UnsupportedOperationException();
	}

	public void saveNew(Connection conn, Item anItem)
			throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public void saveNew(Connection conn, List<Item> statesOfNewItem)
			throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public void update(Connection conn, Item currentState, Item... newStates)
			throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public void updateState(Connection conn, Item oldItem, Item newItem,
			boolean isCurrent) throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public IItemQueryResult fetchDeletedItems(Connection conn, IItemType itemType,
			Timestamp deletedAfter, Timestamp deletedBefore)
			throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public void delete(Connection conn, ItemHandle anItemHandle,
			ContributorHandle contributor) throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public void backgroundDelete(Connection conn, ItemHandle anItemHandle)
			throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public void saveItemStateOnly(Connection conn, Auditable state)
			throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	public void deleteHistory(Connection conn, AuditableHandle auditable, UUID currentState)
			throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Determine if the provided handle exists.  Return <code>true</code>, if so, <code>false</code> otherwise.
	 */
	public boolean itemExists(Connection conn, ItemHandle handle) throws InternalRepositoryException {
		
		try {
			PreparedStatement ps = conn.prepareStatement(ITEM_EXISTS_QUERY);
			boolean result;
			try {
				// One row is enough to answer the question, so the driver need not return more.
				ps.setMaxRows(1);
				ps.setString(1, handle.getItemId().getUuidValue());
				ResultSet rs = ps.executeQuery();
				try {
					result = rs.next();
					rs.close();
					// Nulling after a normal close means the finally block closes only when
					// something threw first, and any failure there is swallowed so it cannot hide
					// the original exception.
					rs = null;
				} finally {
					if (rs != null)
						try {rs.close();} catch (Exception e){}
				}
				ps.close();
				// Same close-then-null pattern as the result set, applied to the statement.
				ps = null;
			} finally {
				if (ps != null)
					try {ps.close();} catch (Exception e) {}
			}
			return result;
		} catch (SQLException e) {
			throw new InternalRepositoryException(e);
		}
	}
	
	/**
	 * Query the ContributorRecord/ContributorIdentity to find the Contributor Record item id for an identity in the specific context
	 * @param identities
	 * @return map of contributor item id to contributor record item id
	 */
	private HashMap<UUID, UUID> fetchContributorRecordItemIds(Connection conn, UUID[] identities) throws InternalRepositoryException {
	
		// Capacity is the expected entry count divided by the default load factor, a sizing used
		// throughout this class.
		HashMap<UUID, UUID> result = new HashMap<UUID, UUID>(identities.length * 4 / 3);
	
		String[] ids = new String[identities.length];
		// Counts down from the end; the order does not matter because each slot is filled from the
		// same index.
		for (int i = ids.length; i-- != 0;)
			ids[i] = identities[i].getUuidValue();
		
		ResultSet rs = QueryByBlocksFactory.exec(conn, IDENTITY_TO_CONTRIBUTOR_RECORD_ITEM_ID_QUERY, null, ids, null);
		try {
			ids = null;
			while (rs.next()) {
				// Column 2 is the identity id and column 1 the parent record id, so the map goes
				// from contributor id to record item id. Ids with no row are absent, and an id in
				// several rows keeps the last row read.
				result.put(UUID.valueOf(rs.getString(2)),UUID.valueOf(rs.getString(1)));
			}
			rs.close();
			rs = null;
			return result;
		} catch (SQLException e) {
			throw new InternalRepositoryException(e);
		} finally {
			if (rs != null)
				try {rs.close();} catch (Exception e){}			
		}
	}
	
	/**
	 * Hash key for an (item id, state id) pair, used both for contributor identity pairs and for
	 * record item-and-state pairs; equals compares both parts and hashCode XORs them.
	 */
	static class UUIDPair {
		
		final UUID itemId, stateId;
		
		public UUIDPair(UUID itemId, UUID stateId) {
			this.itemId = itemId;
			this.stateId = stateId;
		}
		
		@Override
		public int hashCode() {
			return itemId.hashCode() ^ stateId.hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof UUIDPair))
				return false;
			UUIDPair other = (UUIDPair)obj;
			if (other.itemId.equals(itemId) && other.stateId.equals(stateId))
				return true;
			return false;
		}
	}
	
	/**
	 * Convert the given contributor records to contributors for the desired identities
	 * @param conn
	 * @param crs
	 * @param desiredIdentities
	 * @throws InternalRepositoryException
	 */
	private Contributor[] convertContributorRecordsToContributors(Connection conn, IItem[] crs, HashSet<UUIDPair> desiredIdentities) throws InternalRepositoryException {
		
		// Keyed by identity pair, so a pair listed by several records keeps the Contributor built
		// last.
		HashMap<UUIDPair, Contributor> result = new HashMap<UUIDPair, Contributor>(desiredIdentities.size() * 4 / 3);
		// Keyed by predecessor state id, so a predecessor shared by several records is fetched
		// only once.
		HashMap<UUID, IItemHandle> toFetch = new HashMap<UUID, IItemHandle>(crs.length * 4 / 3);
		
		for (Object o : crs) {
			ContributorRecord cr = (ContributorRecord)o;
			for (Object obj : cr.getIdentities()) {
				ContributorIdentity id = (ContributorIdentity)obj;
				UUID identity = id.getId();
				UUID contState = id.getStateId();
				
				UUIDPair up = new UUIDPair(identity, contState);
				// Only pairs the caller asked for become Contributors; other identities in the
				// same record are skipped.
				if (desiredIdentities.contains(up)) {
					
					Contributor c = RepositoryFactory.eINSTANCE.createContributor();
					c.setArchived(cr.isArchived());
					c.setContextId(cr.getContextId());
					c.setDetails(cr.getDetails());
					c.setEmailAddress(cr.getEmailAddress());
					c.setItemId(identity);
					c.setModified(cr.getModified());
					c.setModifiedBy(cr.getModifiedBy());
					c.setName(cr.getName());
					c.setStateId(contState);
					// The first user id listed on the record is used, or an empty string when
					// there is none.
					if (!cr.getUserIds().isEmpty())
						c.setUserId(((ContributorUserId)cr.getUserIds().get(0)).getUserId());
					else
						c.setUserId("");
					
					//do predecessor(s)
					if (cr.getPredecessor() == null)
						c.setPredecessor(null);
					else
						toFetch.put(cr.getPredecessor(), cr.getPredecessorState());
					
					// A null record predecessor leaves the contributor's link null. Otherwise the
					// record predecessor is a record state rather than a contributor state, so it
					// is queued in toFetch and resolved in the second pass.
					if (cr.getMergePredecessor() == null)
						c.setMergePredecessor(null);
					else
						toFetch.put(cr.getMergePredecessor(), cr.getMergePredecessorState());

					result.put(up, c);
				}
			}
		}
		
		// The second pass runs only when at least one matched record had a predecessor.
		if (!toFetch.isEmpty()) {
			
			//got to get the predecessor information as well
			Item[] pred = repositoryProvider.getMediatorService(CONTRIBUTOR_RECORD).fetchMultipleStates(conn, toFetch.values().toArray(new IItemHandle[toFetch.size()]), COMPLETE);
			toFetch = null;
			
			HashMap<UUID, ContributorRecord> resultMap = new HashMap<UUID, ContributorRecord>(pred.length * 4/ 3);
			
			for (Item predItem : pred) {
				// Keyed by state id, because record predecessor values are record state ids and
				// are looked up that way below.
				resultMap.put(predItem.getStateId(), (ContributorRecord)predItem);
			}
			
			//fix up the predecessor ids
			for (Object o : crs) {
				ContributorRecord cr = (ContributorRecord)o;
				
				for (Object obj : cr.getIdentities()) {
					ContributorIdentity id = (ContributorIdentity)obj;
					UUID identity = id.getId();
					UUID contState = id.getStateId();
					
					UUIDPair up = new UUIDPair(identity, contState);
					if (!desiredIdentities.contains(up))
						continue;
					
					// This always finds a Contributor, since the first pass built one for every
					// desired pair found in the same crs.
					Contributor c = result.get(new UUIDPair(identity, contState));
					
					if (cr.getPredecessor() != null) {
						ContributorRecord pr = resultMap.get(cr.getPredecessor());
						if (pr != null) {
							ContributorIdentity found = null;
							for (Object prObj : pr.getIdentities()) {
								ContributorIdentity crId = (ContributorIdentity)prObj;
								// Example: record R at state r2 has predecessor r1; if r1 lists
								// identity A with state a1, the contributor for A gets predecessor
								// a1. If r1 no longer lists A, or r1 was not returned, the link is
								// null.
								if (crId.getId().equals(identity)) {
									found = crId;
									break;
								}
							}
							if (found != null) {
								c.setPredecessor(found.getStateId());
							} else {
								c.setPredecessor(null);
							}
						} else {
							c.setPredecessor(null);
						}
					}
					
					if (cr.getMergePredecessor() != null) {
						ContributorRecord pr = resultMap.get(cr.getMergePredecessor());
						if (pr == null) {
							c.setMergePredecessor(null);
						} else {
							ContributorIdentity found = null;
							for (Object prObj : pr.getIdentities()) {
								ContributorIdentity crId = (ContributorIdentity)prObj;
								// The scan runs through every identity, so the last match is the
								// one used.
								if (crId.getId().equals(identity))
									found = crId;
							}
							if (found != null) {
								c.setMergePredecessor(found.getStateId());
							} else {
								c.setMergePredecessor(null);
							}
						}
					}
				}
			}
		}
				
		// Order follows the hash map, not the order of the request.
		return result.values().toArray(new Contributor[result.size()]); 
	}
	
	public Item fetchState(Connection conn, IItemHandle handle,
			String[] properties) throws InternalRepositoryException {
		
		// Yields null when the state cannot be found.
		Item[] result = fetchMultipleStates(conn, new IItemHandle[]{handle}, properties);
		if (result.length == 0)
			return null;
		return result[0];
	}

	public Item fetchCurrent(Connection conn, UUID itemId, String[] properties)
			throws InternalRepositoryException {
		
		Item[] result = fetchMultipleCurrents(conn, new UUID[]{itemId}, properties);
		if (result.length == 0)
			return null;
		return result[0];
	}

	public Item[] fetchMultipleCurrents(Connection conn, UUID[] itemIds,
			String[] properties) throws InternalRepositoryException {

		//look up the contributor record item ids for the requested identities
		HashMap<UUID, UUID> contToRecord = fetchContributorRecordItemIds(conn, itemIds);
		int size = contToRecord.size();
		// None of the ids has an identity row, so an empty array is returned without loading any
		// records.
		if (size == 0)
			return new Item[0];
		
		// Several contributors can share one record, so the set removes duplicate record ids
		// before fetching.
		HashSet<UUID> toFetch = new HashSet<UUID>(contToRecord.values());
		// The properties argument is not passed on; records are always loaded COMPLETE.
		Item[] records = repositoryProvider.getMediatorService(CONTRIBUTOR_RECORD).fetchMultipleCurrents(conn, toFetch.toArray(new UUID[toFetch.size()]), COMPLETE);
		if (records.length == 0)
			return records;
		
		//find contributor ids that we need to fetch
		HashSet<UUIDPair> desiredIdentities = new HashSet<UUIDPair>(size * 4 / 3);
		for (Item item : records) {
			ContributorRecord cr = (ContributorRecord)item;
			for (Object o : cr.getIdentities()) {
				ContributorIdentity ci = (ContributorIdentity)o;
				UUID id = ci.getId();
				// Only requested ids are kept; the state id comes from the current record, which
				// gives each contributor's current state.
				if (contToRecord.containsKey(id))
					desiredIdentities.add(new UUIDPair(id, ci.getStateId()));
			}
		}
		
		return convertContributorRecordsToContributors(conn, records, desiredIdentities);
	}

	public Item[] fetchMultipleStates(Connection conn, IItemHandle[] stateHandles,
			String[] properties) throws InternalRepositoryException {
		
		// Only item ids are used to find records; the requested state ids are matched during the
		// history walk below.
		UUID[] identities = new UUID[stateHandles.length];
		for (int i = identities.length; i-- != 0;)
			identities[i] = stateHandles[i].getItemId();
		
		//look up the contributor record item ids for the requested identities
		HashMap<UUID, UUID> contToRecord = fetchContributorRecordItemIds(conn, identities);
		int size = contToRecord.size();
		if (size == 0)
			return new Item[0];
		
		HashSet<UUID> toFetch = new HashSet<UUID>(contToRecord.values());
		IMediatorService contributorRecordMediator = repositoryProvider.getMediatorService(CONTRIBUTOR_RECORD);
		
		Item[] records = contributorRecordMediator.fetchMultipleCurrents(conn, toFetch.toArray(new UUID[toFetch.size()]), COMPLETE);
		if (records.length == 0)
			return records;
		
		HashSet<UUIDPair> desiredIdentities = new HashSet<UUIDPair>(size * 4 / 3);
		HashMap<UUIDPair, IItemHandle> toFetchNext = new HashMap<UUIDPair, IItemHandle>(records.length * 4 / 3);
		// stillNeeded maps contributor id to requested state ids not yet found; entries are
		// removed as they are found, and the walk stops once the map is empty.
		HashMap<UUID, HashSet<UUID>> stillNeeded = new HashMap<UUID, HashSet<UUID>>(size * 4 / 3);
		
		//create map used to determine if a desired contributor record needs to be walked
		for (IItemHandle h : stateHandles) {
			
			UUID itemId = h.getItemId();
			if (contToRecord.containsKey(itemId)) {
								
				// Several handles for the same contributor collect into one set.
				HashSet<UUID> needed = stillNeeded.get(itemId);
				if (needed == null) {
					needed = new HashSet<UUID>();
					stillNeeded.put(itemId, needed);
				}
				needed.add(h.getStateId());
			}
		}
		
		// recordsMap keeps each record state that supplied a requested pair, keyed by record item
		// and state, so a state reached twice is kept once. itemsPresent maps a record state id to
		// the contributor ids its successor passed down.
		HashMap<UUIDPair, ContributorRecord> recordsMap = new HashMap<UUIDPair, ContributorRecord>(size * 4/3);
		HashMap<UUID, HashSet<UUID>> itemsPresent = new HashMap<UUID, HashSet<UUID>>(size * 4/ 3);
		
		// Each round handles one generation of record states. Example: A is requested at states s1
		// and s0. Current record r2 lists A at s1, so s1 is found, and r2's predecessor r1 is
		// queued with {A}. Next round, r1 lists A at s0, so s0 is found and the walk ends.
		FetchStateLoop:
		while (true) {
			
			//process all values
			for (Item recItem : records) {
				ContributorRecord cr = (ContributorRecord)recItem;
				UUID crId = cr.getItemId();
				UUID crState = cr.getStateId();
				HashSet<UUID> foundIds = new HashSet<UUID>();
				
				HashSet<UUID> present = itemsPresent.get(crState);
				
				for (Object o : cr.getIdentities()) {
					
					ContributorIdentity ci = (ContributorIdentity)o;
					UUID contId = ci.getId();
					
					//skip identities that were not carried over from the successor record
					if ((present != null) && !present.contains(contId))
						continue;
					
					HashSet<UUID> neededStates = stillNeeded.get(contId);
					if (neededStates == null)
						continue;
					
					// The contributor counts as found even when this state is not a requested one,
					// so its history keeps being followed.
					foundIds.add(contId);
					
					UUID stateId = ci.getStateId();
					if (neededStates.remove(stateId)) {
						UUIDPair id = new UUIDPair(contId, stateId);
						desiredIdentities.add(id);
						recordsMap.put(new UUIDPair(crId, crState), cr);
						
						if (neededStates.isEmpty()) {
							stillNeeded.remove(contId);
							if (stillNeeded.isEmpty())
								break FetchStateLoop;
						}
					}
				}
				
				// Only records that still held a wanted contributor lead on to their predecessors;
				// the others end their branch.
				if (!foundIds.isEmpty()) {
					UUID pred = cr.getPredecessor();
					if (pred != null) {
						// Keyed by record item and predecessor state, so two records of the same
						// item that point to the same predecessor fetch it once.
						toFetchNext.put(new UUIDPair(crId, pred), cr.getPredecessorState());
						
						// A predecessor reached from two successors examines the union of what
						// both passed down. A new set is built for the union, so the foundIds set
						// shared with the merge predecessor is not changed.
						HashSet<UUID> old = itemsPresent.put(pred, foundIds);
						if (old != null) {
							HashSet<UUID> combined = new HashSet<UUID>((old.size() + foundIds.size()) * 4 / 3);
							combined.addAll(old);
							combined.addAll(foundIds);
							itemsPresent.put(pred, combined);
						}
					}
					
					pred = cr.getMergePredecessor();
					if (pred != null) {
						toFetchNext.put(new UUIDPair(crId, pred), cr.getMergePredecessorState());
						
						HashSet<UUID> old = itemsPresent.put(pred, foundIds);
						if (old != null) {
							HashSet<UUID> combined = new HashSet<UUID>((old.size() + foundIds.size()) * 4 / 3);
							combined.addAll(old);
							combined.addAll(foundIds);
							itemsPresent.put(pred, combined);
						}
					}
				}
			}
			
			//no more predecessors to walk
			if (toFetchNext.isEmpty())
				break;
			
			// The batch is replaced by the queued predecessor states and the queue is cleared for
			// the next round. Requested states that were never found are left out of the result.
			records = contributorRecordMediator.fetchMultipleStates(conn, toFetchNext.values().toArray(new IItemHandle[toFetchNext.size()]), COMPLETE);
			toFetchNext.clear();
		}
				
		// Only the record states that matched a request are converted.
		return convertContributorRecordsToContributors(conn, recordsMap.values().toArray(new IItem[recordsMap.size()]), desiredIdentities);
	}

	public ItemHandle[] fetchAllStates(Connection conn, UUID itemUuid) throws InternalRepositoryException {
		
		//retrieve the current version of the itemUuid
		Item current = fetchCurrent(conn, itemUuid, COMPLETE);
		// An unknown contributor has no states.
		if (current == null)
			return new ItemHandle[0];
		
		ArrayList<ItemHandle> result = new ArrayList<ItemHandle>();
		// Holds state ids already queued, so an ancestor reached through both a predecessor and a
		// merge predecessor is fetched once; it starts with the current state.
		HashSet<UUID> processed = new HashSet<UUID>();
		
		processed.add(current.getStateId());
		// The list is replaced each round by the newly fetched states.
		List<Item> toProcess = Arrays.asList(new Item[]{current});
		List<IItemHandle> next = new ArrayList<IItemHandle>();
		
		while (true) {
			
			//process the current set of data
			for (IItem item : toProcess) {
				Contributor c = (Contributor)item;
				// Handles are added in round order: the current state first, then each older
				// generation.
				result.add((ItemHandle)c.getStateHandle());
			
				// Here the predecessor is a contributor state id, as set by the converter.
				if (c.getPredecessor() != null && !processed.contains(c.getPredecessor())) {
					next.add(c.getPredecessorState());
					processed.add(c.getPredecessor());
				}
				if (c.getMergePredecessor() != null && !processed.contains(c.getMergePredecessor())) {
					next.add(c.getMergePredecessorState());
					processed.add(c.getMergePredecessor());
				}
			}
			
			//all processed?
			if (next.isEmpty())
				return result.toArray(new ItemHandle[result.size()]);
			
			//fetch the next set
			Item[] states = fetchMultipleStates(conn, next.toArray(new IItemHandle[next.size()]), COMPLETE);
			// States that fetchMultipleStates cannot find are dropped, which ends that branch of
			// the history.
			toProcess = Arrays.asList(states);
			next.clear();
		}
	}

	public IGenericMediatorService getGenericMediatorService() {
		// No generic mediator is offered; callers get null.
		return null;
	}
}
