/*
 * Lazily creates one shared directory that maps sync job keys to their RqSyncConnection, with a
 * volatile sync state and debug flag beside it. The map methods delegate straight to a
 * synchronized HashMap. shutdown switches the state to STOPPING and asks every registered
 * connection to stop its sync worker.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RqConnectionDirectory {
    
    
    private static final long serialVersionUID = -5334050957385709234L;
    /**
     * Static, but assigned in the constructor; getInstance runs that constructor once, so the map
     * exists only after the first getInstance call.
     */
    private static Map<String, RqSyncConnection> endPoints;   
    private static RqConnectionDirectory INSTANCE = null;
    private volatile RqSyncState state = RqSyncState.NORMAL;
    private volatile boolean debug = false;

    private RqConnectionDirectory() {
        endPoints = Collections.synchronizedMap(new HashMap<String,RqSyncConnection>());
    }

    /**
     * Synchronized so two threads racing on the first call cannot each build a directory and
     * replace the map.
     */
    public static synchronized RqConnectionDirectory getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RqConnectionDirectory();
            return INSTANCE;
        }
        else {
            return INSTANCE;
        }
    }

    public boolean containsKey(String key) {
        return endPoints.containsKey(key);
    }

    public void clear() {
        endPoints.clear();
    }

    public boolean containsValue(RqSyncConnection connection) {
        return endPoints.containsValue(connection);
    }

    public RqSyncConnection get(String key) {
        return endPoints.get(key);
    }

    public boolean isEmpty() {
        return endPoints.isEmpty();
    }

    public RqSyncConnection remove(String key) {
        return endPoints.remove(key);
    }

    /**
     * The key set and values view are backed by the map, so later puts and removes show through in
     * them.
     */
    public Set<String> getSyncJobkeys() {
        return endPoints.keySet();
    }


    public int size() {
        return endPoints.size();
    }


    public Collection<RqSyncConnection> values() {
        return endPoints.values();
    }

    public void setState(RqSyncState state) {
        this.state = state;
    }

    public RqSyncState getState() {
        return state;
    }

    public void put(String key, RqSyncConnection connection) {
               endPoints.put(key, connection);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Runs its body only when the state is not already STOPPING, so a second shutdown call does
     * not stop the workers again.
     */
    public void shutdown() {
        if (state != RqSyncState.STOPPING) {
            state = RqSyncState.STOPPING;
            for (String syncJobKey : endPoints.keySet()) {
                RqSyncConnection syncConnection = this.get(syncJobKey);
                syncConnection.stopSyncWorker();
            }
        }
    }
}
