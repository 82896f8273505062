/*
 * Keeps one process-wide model of the SAN: the storage systems found, the connection settings used
 * to reach them, and the storage interfaces (accessors) that talk to the hardware. getInstance
 * builds the single object on first use and calls init, which registers one FAStT accessor.
 * Connections are keyed loosely by IP address or storage name, both compared ignoring case. A
 * second add with either key updates the stored connection in place instead of adding a duplicate.
 * Storage systems are created from an accessor plus a connection and found again by name.
 */
package com.ibm.rdm.sspt.storage;

import com.ibm.rdm.sspt.SSPTConstants;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.storage.fasttInterface.FAStTAccessor;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * The SAN topology
 */
public class SANStorage implements SSPTConstants {
    
	/**
	 * The single shared instance, created lazily by getInstance.
	 */
	private static SANStorage objRef = null; 
    
    private static Log log = SSPTLogFactory.getLog(SANStorage.class.getName());

    /** storage systems */
    private java.util.Vector storageSystems;
    
    /**
     * StorageConnection objects, at most one per IP address or storage name when added through
     * addconnection.
     */
    private Vector connections;

    /**
     * Accessors registered by init, exposed through getInterfaces.
     */
    private Vector storageInterfaces;
    
    /**
     * Set on the first init call, so that later calls return at once without adding a second
     * accessor.
     */
    boolean bInit;

    /**
     * Always returns 0. Only the first call creates a FAStTAccessor, runs its init and adds it to
     * storageInterfaces.
     */
    public int init() {
    	log.trace("init -- enter");
    	if (bInit) {	
    		return 0;
    	}
    	bInit = true;
    	log.trace("initialize FAStT Accessor");
        FAStTAccessor fAccessor = new FAStTAccessor();
        fAccessor.init();
        storageInterfaces.add(fAccessor);
    	log.trace("init -- exit");
    	return 0;
    }

    /**
     * 
     * @return the SANTopology instance
     */
    public static SANStorage getInstance() {
        // On the first call this constructs the object and runs init before returning it, so
        // callers never see an instance without its accessor.
        if (objRef == null){
            log.trace("getInstance -- creating instance, objRef = " + objRef);
            objRef = new SANStorage();
            objRef.init();
        }
        return objRef;
    }

    /**
     * adds the connection, or updates an existing one with the same ip address or storage name
     * 
     * @param connection
     */
    public void addconnection(StorageConnection connection){
        // Each stored connection is checked first by IP address, then by storage name, and the
        // first match in insertion order wins. On an IP match the stored object takes the new
        // storage name. On a name match it takes the new IP address. In both cases host name,
        // secondary IP, credentials and type are copied as well, and the caller's object itself is
        // not stored.
        Iterator iter1 = getConnectionsIterator();
        StorageConnection localConnection = null;        
        while (iter1.hasNext()){
            localConnection = (StorageConnection)iter1.next();
            if (localConnection.getIpAddress().equalsIgnoreCase(connection.getIpAddress())){
                log.debug("addconnection - Connection was already added - update");
                localConnection.setStorageName(connection.getStorageName());
                localConnection.setHostName(connection.getHostName());
                localConnection.setSecIpAddress(connection.getSecIpAddress());
                localConnection.setPassword(connection.getPassword());
                localConnection.setUserName(connection.getUserName());
                localConnection.setType(connection.getType());                
                return;
            }
            if (localConnection.getStorageName().equalsIgnoreCase(connection.getStorageName())){
                log.debug("addconnection - Connection was already added - update");
                localConnection.setHostName(connection.getHostName());
                localConnection.setIpAddress(connection.getIpAddress());
                localConnection.setSecIpAddress(connection.getSecIpAddress());
                localConnection.setPassword(connection.getPassword());
                localConnection.setUserName(connection.getUserName());
                localConnection.setType(connection.getType());                
                return;
            }            
        }
        // Reached only when no stored connection shares the IP address or storage name.
        connections.add(connection);
        log.debug("addconnection - Connection was added. Num of connections " + connections.size());
    }
    
    
    /**
     * deletes the specified connection.
     * @param storageName
     * not thread safe
     */
    public void removeConnection(String storageName) {
        
        // The lookup by storage name ignores case. If nothing matches, only a warning is logged.
        StorageConnection conn = getConnectionByName(storageName);
        if(conn != null)
        {
            boolean bremove = connections.remove(conn);
            log.debug("remove connection returned " + bremove);
        }
        else
        {
            log.warn("could not find connection to remove: " + storageName);
        }
   }
    

    /**
     * creates a new storage system
     * 
     * @param accessor
     *            accessor of the storage system
     * @param connection
     *            connection to the storage system
     */
    public StorageSystem createStorageSystem(StorageAccessor accessor, StorageConnection connection) {
        StorageSystem system = new StorageSystem(accessor, connection);
        storageSystems.add(system);
        log.debug("createStorageSystem - system "+system.getName()+" added. number of systems: " + storageSystems.size());
        return system;
    }
    
    /**
     * removes the storage system 
     * 
     * @param sSystem
     * @return 0 if removed otherwise -1 
     */
    public int removeStorageSystem(StorageSystem sSystem) {
        
        // Returns -1 without changing the list when the system is absent, and 0 after removing it.
        if(!storageSystems.contains(sSystem)) {
            log.warn("removeStorageSystem - system was not found. number of systems: " + storageSystems.size());
            return -1;
        }
        
        storageSystems.remove(sSystem);
        log.debug("removeStorageSystem - system removed. number of systems: " + storageSystems.size());
        return 0;
        
    }

    /**
     * retrieves a storage system by name
     * 
     * @param storageName
     *            name of system to find
     * @return StorageSystem
     */
    public StorageSystem getSystemByName(String storageName) {
        // A null storageName, or systems whose name is null, never match. The loop then runs to
        // the end and the method returns null.
        StorageSystem res = null;
        Iterator iter = storageSystems.iterator();
        while (iter.hasNext()) {
            res = (StorageSystem) iter.next();
            if (storageName != null){
	            if (res.getName() != null){
	                if (res.getName().equalsIgnoreCase(storageName)) {
	                    return res;
	                }
	            } 
	        }                                
        }
        return null;
    }
    
    /**
     * retrieves a storage connection by storage name
     * 
     * @param connectionName
     *            storage name of the connection to find
     * @return StorageConnection, or null if not found
     */
    public StorageConnection getConnectionByName(String connectionName) {
        StorageConnection res = null;
        Iterator iter = getConnectionsIterator();
        while (iter.hasNext()) {
            res = (StorageConnection) iter.next();
            // A null connectionName makes equalsIgnoreCase return false for every connection, so
            // the result is null.
            if (res.getStorageName().equalsIgnoreCase(connectionName)) {
                return res;
            }
        }
        return null;
    }
    
    /**
     * @return Iterator over the storage connections
     */
    public Iterator getConnectionsIterator(){
        // The iterator runs over the live vector. Adding or removing connections while it is in
        // use makes its next call throw ConcurrentModificationException.
        return connections.iterator();
    }

    /**
     * @return Iterator over the storageSystems
     */
    public Iterator getSystemsIterator(){
        return storageSystems.iterator();
    }

    /**
     * @return Iterator over the storageProviders (interfaces)
     */
    public Iterator getInterfaces(){
        return storageInterfaces.iterator();
    }

    /**
     * Private so that instances come only from getInstance. It leaves bInit false, so init still
     * has to register the accessor.
     */
    private SANStorage() {
    	log.trace("constructor -- enter");
        storageSystems = new Vector();
        connections = new Vector();
        storageInterfaces = new Vector();
        bInit = false;
    	log.trace("constructor -- exit");
    }

}
