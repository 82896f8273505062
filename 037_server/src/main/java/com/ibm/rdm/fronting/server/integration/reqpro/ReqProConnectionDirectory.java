package com.ibm.rdm.fronting.server.integration.reqpro;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Lazily created singleton holding connections keyed by project name, plus a sync state and a
 * debug flag.
 */
public class ReqProConnectionDirectory {
	private static final long serialVersionUID = -5334050957385709234L;

	/*
	 * Key = Name of the Requirements Project
	 * Value = Contains the path to reqpro-server and the composer repository details
	 */
	private static Map<String, RecProSyncConnection> endPoints;

	private static ReqProConnectionDirectory lpd = null;
	
	private volatile SyncState state = SyncState.NORMAL;
	
	private volatile boolean debug = false;

	private ReqProConnectionDirectory() {
		// A synchronized map makes single calls safe, but iterating the key set or values still
		// needs manual locking on the map.
		endPoints = Collections.synchronizedMap(new HashMap<String, RecProSyncConnection>());
	}
	
	public static synchronized ReqProConnectionDirectory getInstance() {
		
		// This method is synchronized, so only one instance and one map are ever created.
		if(lpd == null){
			lpd = new ReqProConnectionDirectory();
			return lpd;
		}
		else
			return lpd;
	}

	/**
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	public boolean containsKey(String e) {
		return endPoints.containsKey(e);
	}

	public void clear() {
		endPoints.clear();
	}

	/**
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	public boolean containsValue(RecProSyncConnection epm) {
		return endPoints.containsValue(epm);
	}

	/**
	 * @see java.util.Map#get(java.lang.Object)
	 */
	public RecProSyncConnection get(String key) {
		return endPoints.get(key);
	}

	/**
	 * @see java.util.Map#isEmpty()
	 */
	public boolean isEmpty() {
		return endPoints.isEmpty();
	}

	/**
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	public RecProSyncConnection remove(String key) {
		return endPoints.remove(key);
	}

	/**
	 * @see java.util.Map#keySet()
	 */
	public Set<String> getComposerProjectNames() {
		// Returns a live view backed by the map, not a copy.
		return endPoints.keySet();
	}

	/**
	 * @see java.util.Map#size()
	 */
	public int size() {
		return endPoints.size();
	}

	/**
	 * @see java.util.Map#values()
	 */
	public Collection<RecProSyncConnection> values() {
		return endPoints.values();
	}
	
	public void setState(SyncState state) {
		this.state = state;
	}
	
	public SyncState getState() {
		return state;
	}

	/**
	 * Replaces any earlier connection under the same key.
	 */
	public void put(String key, RecProSyncConnection eps) {
		endPoints.put(key, eps);
		
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public boolean isDebug() {
		return debug;
	}

}
