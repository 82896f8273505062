package com.ibm.rdm.sspt.storage;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * Host class
 */
public class Host {

    /** the host's group name  */
    private String hostGroupName;
    
    /** the host's name  */
    private String hostName;
    
    /** vector of ports the host owns */
    private Vector hostPorts;
    
    /**
     * Set per instance in the constructor through initLog, so it is never null after construction.
     */
    private Log log;

    /**
     * does host contain a port with the same wwpn
     * @param  wwpn of the port
     * @return true if host contains port with same wwpn,
     * 	otherwise false
     */
    public boolean containsPort(String wwpn) {
         log.debug("containsPort - looking for port with wwpn: " + wwpn);
         Iterator iter = hostPorts.iterator();
         while (iter.hasNext()){
             FCPort localPort = (FCPort)iter.next();
             // The argument is compared as given, but stored wwpns have colons removed, so a
             // colon-separated argument never matches; the case is ignored.
             if (localPort.getWwpn().equalsIgnoreCase(wwpn)){
                 log.debug("containsPort - return true");                 
                 return true;
             }
         }
         log.debug("containsPort - return false");
         return false;
    }

    /**
     * count the number of ports in the host
     * @return number of ports in host
     */
    public int countPorts() {
         return hostPorts.size();      
    }

    /**
     * create a port in the host
     * @param name
     * @param wwpn
     * @param hostType
     * @return the new port
     */
    public FCPort createPort(String name, String wwpn, String hostType) {
        log.debug("createPort - adding port, name=" + name + ", wwpn=" + wwpn  + ", host type=" + hostType);
        // The port is added even if another port already has this wwpn, so duplicates are
        // possible; callers check containsPort first if they need uniqueness.
        FCPort port = new FCPort(name, wwpn);
        port.setOwner(hostName);
        port.setHostType(hostType);
        hostPorts.add(port);
        return port;      
   }

    /**
     * @return Returns the hostGroupName.
     */
    public String getGroupName() {
        return hostGroupName;
    }

    /**
     * @return Returns the hostName.
     */
    public String getName() {
        return hostName;
    }

    public FCPort getPort(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to countPorts()-1.
        return (FCPort)hostPorts.elementAt(index);         
    }
    
    
    /**
     * gets port in the host
     * @param wwpn
     * @return the port with the given wwpn, or null if not found
     */
    public FCPort getPort(String wwpn) {
        Iterator iter = hostPorts.iterator();
        while (iter.hasNext()){
            FCPort localPort = (FCPort)iter.next();
            // Returns the first port in insertion order whose wwpn matches.
            if (localPort.getWwpn().equalsIgnoreCase(wwpn)){
                return localPort;
            }
        }
        
        return null;
   }
    
    /**
     * delete a port from the host
     * @param wwpn
     */
    public void deletePort(String wwpn) {
        log.trace("deletePort - enter, hostName = " + hostName + ", port number=" + wwpn);
        Iterator iter = hostPorts.iterator();
        while (iter.hasNext()){
            FCPort localPort = (FCPort)iter.next();
            // Only the first matching port is removed; later duplicates stay.
            if (localPort.getWwpn().equalsIgnoreCase(wwpn)){
                log.debug("deletePort - port found, deleting");
                iter.remove();
                break;
            }
        }
        log.trace("deletePort - exit");
   }
    
    /**
     * returns port wwpn in a given location
     * @param ind
     * @return port wwpn in a given location
     */
    public String getPortWWPN(int ind){
    	// Same index range as getPort(int).
    	return ((FCPort)hostPorts.elementAt(ind)).getWwpn();
    }

    /**
     * Set host's group name
     * @param hostGroupName The hostGroupName to set.
     */
    public void setGroupName(String hostGroupName) {
        log.debug("setGroupName - setting to " + hostGroupName);        
        this.hostGroupName = hostGroupName;
    }
    
    /**
     * Creates a new Host object.
     * 
     * @param name host name
     */
    public Host(String name) {
        initLog();
        hostPorts = new Vector();
        hostName = name;
    }

    private final void initLog(){
        log = SSPTLogFactory.getLog(Host.class.getName());
    }
}
