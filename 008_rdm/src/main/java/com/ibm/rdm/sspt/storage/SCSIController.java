package com.ibm.rdm.sspt.storage;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

public class SCSIController {

    private Vector volumes;

    private Vector fcPorts;

    private StorageSystem storageSystem;

    private String ipAddress;

    private String name;

    private String SN;

    private String caption;

    private String slot;

    private String status;
    
    private static final Log log = SSPTLogFactory.getLog(SCSIController.class.getName());

    /**
     * add wwnn to the last port, if that port has no wwnn yet.
     * 
     * @param wwnn
     */
    public void addPortWWNN(String wwnn) {
    	log.trace("addPortWWNN - enter");
        // Only the most recently added port can take the wwnn, and only while it still holds the
        // "none" default; otherwise the value is dropped with a warning.
        if (!fcPorts.isEmpty() && ((FCPort) fcPorts.lastElement()).getWwnn().equalsIgnoreCase(FCPort.PORT_NO_DATA)) {
            log.debug("found the port, setting wwnn");
            // we found the port, add the wwnn                
            ((FCPort) fcPorts.lastElement()).setWwnn(wwnn);
        } else {
            log.warn("no port is found to set the wwnn to");
        }
        log.trace("addPortWWNN - exit");
    }

    /**
     * set the wwpn on the last port if it has none, otherwise create a new port in the storage system and
     * add it to the controller
     * 
     * @param wwpn
     */
    public void addPortWWPN(String wwpn) {
        log.trace("addPortWWPN - enter");
        // A wwpn fills the last port if its wwpn is still "none"; otherwise a new port is created,
        // so wwpn and wwnn values must arrive in port order.
        if (!fcPorts.isEmpty() && ((FCPort) fcPorts.lastElement()).getWwpn().equalsIgnoreCase(FCPort.PORT_NO_DATA)) {
            log.debug("addPortWWPN - found the port, setting wwpn");                
            // we found the port, add the wwpn
            ((FCPort) fcPorts.lastElement()).setWwpn(wwpn);
        } else {
            log.debug("addPortWWPN - no port is found to set the wwnn to, creating new port to the storage system and the controller");
            // The new port is registered with the storage system as well as kept in this
            // controller's list.
            FCPort port = storageSystem.addFCPort(wwpn);
            fcPorts.add(port);
        }
        log.trace("addPortWWPN - exit");
    }

    /**
     * add new volume to the controller
     * 
     * @param volume
     *            the volume to add
     */
    public void addVolume(StorageVolume volume) {
        volumes.add(volume);
    }

    /**
     * @param volume
     *            the volume to look for
     * @return true if the volume is found
     */
    public boolean containsVolume(StorageVolume volume) {
        return volumes.contains(volume);
    }

    /**
     * @return scsi controller caption
     */
    public String getCaption() {
        return caption;
    }

    /**
     * @return scsi controller ip address
     */
    public String getIpAddress() {
        return ipAddress;
    }
    
    /**
     * @return scsi controller name
     */
    public String getName() {
        return name;
    }

    /**
     * @return ports connected to the fiber cards
     */
    public Vector getPorts() {
        // Returns the live vector, so changes made by the caller affect this controller.
        return fcPorts;
    }

    /**
     * @return wwpns of the ports connected to the fiber cards
     */
    public Vector getPortsWWPN() {
        Vector portsV = new Vector();
        Iterator iter = fcPorts.iterator();
        FCPort fcPort = null;
        while (iter.hasNext()) {
            fcPort = (FCPort) iter.next();
            // Ports added without a usable wwpn contribute "none" to this list.
            portsV.add(fcPort.getWwpn());
        }
        return portsV;
    }

    /**
     * @return the scsi controller slot
     */
    public String getSlot() {
        return slot;
    }
    
    /**
     * @return the scsi controller serial number
     */
    public String getSN() {
        return SN;
    }

    /**
     * @return the scsi controller status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return wwns of the volumes
     */
    public Vector getVolumesWWN() {
        Vector volumesV = new Vector();
        Iterator iter = volumes.iterator();
        StorageVolume volume = null;
        while (iter.hasNext()) {
            volume = (StorageVolume) iter.next();
            volumesV.add(volume.getWWN());
        }
        return volumesV;
    }

    /**
     * set the SCSI controller caption
     * @param caption The SCSI controller caption
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * @param ipAddress
     *            the scsi controller ip address
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * @param name
     *            the scsi controller name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param slot
     *            the scsi controller slot
     */
    public void setSlot(String slot) {
        this.slot = slot;
    }

    /**
     * @param sn the scsi controller SN to set
     */
    public void setSN(String sn) {
        SN = sn;
    }

    /**
     * @param status
     *            the scsi controller status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    
    /**
     * Creates a new SCSIController object
     * 
     * @param storageSystem
     */
    SCSIController(StorageSystem storageSystem) {
        // Package-private, so controllers are created only within the storage package; the system
        // is needed when addPortWWPN creates a port.
        this.storageSystem = storageSystem;
        fcPorts = new Vector();
        volumes = new Vector();
    }
}
