package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTStorageNotFoundException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.fabric.FabricException;
import com.ibm.rdm.sspt.fabric.Switch;
import com.ibm.rdm.sspt.fabric.fabricProfile.ActiveZoning;
import com.ibm.rdm.sspt.fabric.fabricProfile.Fabric;
import com.ibm.rdm.sspt.fabric.fabricProfile.Fabrics;
import com.ibm.rdm.sspt.fabric.fabricProfile.Zone;
import com.ibm.rdm.sspt.fabric.fabricProfile.Zoning;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.FCPort;
import com.ibm.rdm.sspt.storage.Host;
import com.ibm.rdm.sspt.storage.SANStorage;
import com.ibm.rdm.sspt.storage.StorageAPI;
import com.ibm.rdm.sspt.storage.StorageSystem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * User's entry point for switchWWPN
 * 
 */
class SSPTApiSwitchWWPN extends SSPTApiCall {

    /**
     * switchWWPN. Swap between old and new ports on the storage and switches
     * 
     * @param originalPorts
     * @param newPorts
     * @exception SSPTUsageException
     *                when the port arrays are invalid
     * @exception SSPTNativeException
     *                when internal error occurs
     */
    protected static void execSSPTApi(String[] originalPorts, String[] newPorts) throws SSPTUsageException, SSPTNativeException,
            SSPTStorageNotFoundException {

        SSPTApiUtils.checkInit("switchWWPN");

        log.trace("switchWWPN - Entered");

        String errmsg;

        // verify that arrays are of equal size
        log.debug("switchWWPN - verify the arrays are of the same size");

        // The arrays pair up by index: originalPorts[i] is replaced by newPorts[i]. So their
        // lengths must match before any change is made.
        int numPorts = originalPorts.length;

        if (numPorts != newPorts.length) {
            errmsg = ExceptionMessage.formatMessage("USAGE_WRONG_PORTS_1");
            log.warn("switchWWPN - " + errmsg);
            throw new SSPTUsageException(errmsg);
        }

        log.debug("switchWWPN - arrays are of the same size=" + numPorts);

        // sets for easy find/no duplicates on ports list
        log.debug("switchWWPN - build old ports set, verify old ports array has no duplicates");
        // Both sets hold lowercased WWPNs, so duplicates and later zone lookups are
        // case-insensitive. For example, "21AB" and "21ab" count as the same port.
        Set original = buildPortsSet(originalPorts);

        log.debug("switchWWPN - build new ports set, verify new ports array has no duplicates");
        Set newWWPNSet = buildPortsSet(newPorts);

        // rescan storage, will throw exception if failed
        log.debug("switchWWPN - rescan all storage systems, will throw exception if failed");
        // Storage and fabric are rescanned before any lookup, so the port and zoning checks below
        // work on current state. A failed rescan throws before any port is touched.
        SSPTApiUtils.rescanStorage();

        log.trace("switchWWPN - getting the switches connections, will fail if no switches configured");
        Switch[] fabricConnections = SSPTApiUtils.getFabricConnections(true);

        log.trace("switchWWPN - scanning all the fabrics");
        SSPTApiUtils.rescanFabric(fabricConnections);

        // delete any old or new ports from the storages
        log.debug("switchWWPN - traverse all storage systems");

        Iterator iter = SANStorage.getInstance().getSystemsIterator();
        while (iter.hasNext()) {

            StorageSystem storage = (StorageSystem) iter.next();
            log.debug("switchWWPN - switch ports on storage " + storage.getName());

            // delete all new ports
            for (int i = 0; i < newPorts.length; i++) {
                if (storage.getHostPort(newPorts[i]) != null) {
                    log.debug("about to delete port " + newPorts[i] + " from storage " + storage.getName());
                    int status = StorageAPI.deleteHostPort(storage.getName(), newPorts[i]);
                    if (status != 0) {
                        SSPTApiUtils.rcToException("switchWWPN", ExceptionMessage.formatMessage("DELETE_HOST_PORT_ERROR", newPorts[i],
                                storage.getName()), StorageAPI.getFailureReason(), status);
                    }
                }
            }

            // delete old, replace with new ports
            for (int i = 0; i < originalPorts.length; i++) {
                if (storage.getHostPort(originalPorts[i]) != null) {

                    // The owning host must be fetched before its port is deleted. After the
                    // deletion it can no longer be found by this WWPN.
                    Host host = storage.getHostByWWPN(originalPorts[i]);

                    // delete old port from storage
                    log.debug("about to delete old port " + originalPorts[i] + " from storage " + storage.getName());
                    int status = StorageAPI.deleteHostPort(storage.getName(), originalPorts[i]);

                    if (status != 0) {
                        SSPTApiUtils.rcToException("switchWWPN", ExceptionMessage.formatMessage("DELETE_HOST_PORT_ERROR", originalPorts[i],
                                storage.getName()), StorageAPI.getFailureReason(), status);
                    }

                    // add new port (newPorts[i]) to the host and group
                    // that owned the old port
                    Vector ports = new Vector();
                    // The port label comes from the array index; for example, index 1 gives
                    // "port1".
                    ports.add(new FCPort("port" + i, newPorts[i]));
                    log.debug("about to add new port " + newPorts[i] + " to host " + host.getGroupName() + '/' + host.getName()
                            + " in storage" + storage.getName());
                    // The new port is added to the same group and host name that owned the old
                    // one. A nonzero status raises an exception, and ports already swapped on
                    // earlier storage systems stay swapped.
                    status = StorageAPI.createHostAndPorts(storage.getName(), host.getGroupName(), host.getName(), ports, false);
                    if (status != 0) {
                        SSPTApiUtils.rcToException("switchWWPN", ExceptionMessage.formatMessage("CREATE_HOSTnPORTS_ERROR", host.getName(),
                                storage.getName()), StorageAPI.getFailureReason(), status);
                    }
                }
            }
        }

        // disconnect new ports in fabrics, if any are zoned there

        log.debug("switchWWPN - check whether new ports are zoned in fabrics");

        // New ports still zoned in a fabric are disconnected before the swap, so zones rewritten
        // from the old ports do not end up with the new WWPNs twice.
        String[] newPortsArray = findZonedPorts(SSPTServer.fabricManager.getFabrics(), newWWPNSet);

        if (newPortsArray.length == 0) {
            log.debug("switchWWPN - new ports are not zoned in fabrics, no need to delete");
        } else {
            log.debug("switchWWPN - new ports are zoned in fabrics, call fabric disconnectHost to delete them");
            // found zoned ports in fabric, call fabric disconnect on those
            // ports

            try {
                // An empty storage array is passed, so only the listed host ports are
                // disconnected.
                SSPTServer.fabricManager.disconnectHostStorage(fabricConnections, newPortsArray, new String[0]);
            } catch (FabricException fe) {
                log.warn("switchWWPN - FabricException in disconnectHostStorage", fe);
                SSPTApiUtils.handleFabricException("switchWWPN", ExceptionMessage.formatMessage("DISCONNECT_HOSTnSTORAGE_2"), fe);
            }
        }

        // call switchWWPN on old ports, if any were seen by fabric
        log.debug("switchWWPN - check whether old ports are zoned in fabrics");
        // The variable is reused for the zoned old ports, and only its emptiness matters. The
        // fabric swap is given the full original and new arrays, not just the zoned subset.
        newPortsArray = findZonedPorts(SSPTServer.fabricManager.getFabrics(), original);

        if (newPortsArray.length == 0) {
            log.debug("switchWWPN - old ports are not zoned in fabrics, no need to swap");
        } else {
            log.trace("switchWWPN - old ports are zoned in fabrics, about to call fabric switchWWPN");

            try {
                SSPTServer.fabricManager.switchWWPN(fabricConnections, originalPorts, newPorts);
            } catch (FabricException fe) {
                log.warn("switchWWPN - FabricException in switchWWPN", fe);
                SSPTApiUtils.handleFabricException("switchWWPN", ExceptionMessage.formatMessage("SWAP_PORTS_ERROR"), fe);
            }
        }

        log.debug("switchWWPN - Successfully ended");
    }

    /**
     * Build set for easy find, check for duplicates
     * 
     * @param ports
     * @return the set
     * @throws SSPTUsageException
     */
    private static final Set buildPortsSet(String[] ports) throws SSPTUsageException {
        log.trace("buildPortsSet - enter");

        final int numPorts = ports.length;

        // The capacity is sized to the number of ports, since each is added at most once.
        Set set = new java.util.HashSet(numPorts);
        String port;

        for (int i = 0; i < numPorts; i++) {
            port = ports[i];
            log.debug("switchWWPN - adding port " + port);
            // set.add returns false for a repeated lowercased WWPN, which is how duplicates in the
            // input are rejected.
            if (!set.add(port.toLowerCase())) {
                String errmsg = ExceptionMessage.formatMessage("USAGE_WRONG_PORTS_2", port);
                log.warn("switchWWPN - " + errmsg);
                throw new SSPTUsageException(errmsg);
            }
        }

        log.trace("buildPortsSet - exit");
        return set;
    }

    /**
     * Find zoned ports
     * 
     * @param fabrics
     *            fabrics
     * @param ports
     *            set of ports (String of wwpns), presumably to be found
     * @return array of zoned ports
     */
    private static final String[] findZonedPorts(Fabrics fabrics, Set ports) {

        Set subset;
        String[] portsSubset;
        String fabricName;
        Fabric fabric;

        int fabricCount;

        log.trace("findZonedPorts - enter");
        fabricCount = fabrics.getFabricCount();
        log.debug("findZonedPorts - there are " + fabricCount + " fabrics in profile");

        // to be returned result
        Set subsetFinal = new java.util.HashSet(ports.size());

        // Results from all fabrics are merged into one set, so a port zoned in several fabrics is
        // reported once, provided its spelling is the same in each.
        for (int i = 0; i < fabricCount; i++) {
            fabric = fabrics.getFabric(i);
            fabricName = fabric.getFabricName();
            log.debug("findZonedPorts - fabric at index " + i + ", name=" + fabricName);

            // set of single fabric
            subset = findZonedPorts(fabric, ports);

            // add single fabric set to final set
            subsetFinal.addAll(subset);
        }

        // turn to String array
        portsSubset = (String[]) subsetFinal.toArray(new String[0]);

        log.trace("findZonedPorts - exit");
        return portsSubset;
    }

    /**
     * Find zoned ports for a single fabric
     * 
     * @param fabric
     *            fabric
     * @param ports
     *            set of ports (String of wwpns), presumably to be found
     * @return subset of ports set, including only the ports zoned in fabric
     * 
     */
    private static final Set findZonedPorts(Fabric fabric, Set ports) {

        Set currentSet = new java.util.HashSet(ports.size());

        // needed to traverse zones
        ActiveZoning activeZoning;

        int zoneCount;
        Zone zone;
        String zoneName;
        int zoneMemberCount;
        String zoneMember;

        // get the active zoning
        log.trace("findZonedPorts - enter");

        // A fabric with no zoning, or with no active zoning, contributes an empty set.
        activeZoning = getActiveZoning(fabric);
        if (activeZoning != null) {
            zoneCount = activeZoning.getZoneCount();
            log.debug("findZonedPorts - number of active zones is " + zoneCount);

            for (int i = 0; i < zoneCount; i++) {

                // each zone holds its members
                zone = activeZoning.getZone(i);
                zoneMemberCount = zone.getZoneMemberCount();
                zoneName = zone.getName();

                log.debug("findZonedPorts - looking in zone " + zoneName + " with " + zoneMemberCount + " members");

                // go over zone members
                for (int j = 0; j < zoneMemberCount; j++) {
                    zoneMember = zone.getZoneMember(j);
                    log.debug("findZonedPorts - zoneMember=" + zoneMember);

                    // The lookup compares in lower case, but the member is added exactly as the
                    // zone spells it. The same WWPN written in two cases can therefore appear
                    // twice in the result.
                    if (ports.contains(zoneMember.toLowerCase())) {
                        log.debug("findZonedPorts - adding found port");
                        currentSet.add(zoneMember);
                    }
                }
            }
        } else {
            log.debug("findZonedPorts - no active zoning for this fabric");
        }

        log.trace("findZonedPorts - exit");
        return currentSet;
    }

    /**
     * Get the active zoning for the fabric.
     * 
     * @param fabric
     * @return active zoning or null if no zoning available
     */
    private final static ActiveZoning getActiveZoning(Fabric fabric) {

        ActiveZoning activeZoning;
        log.trace("getActiveZoning - enter");

        // get zoning
        Zoning zoning = fabric.getZoning();

        // get the active zoning
        if (zoning == null) {
            // no zoning at all
            log.debug("getActiveZoning - there is no zoning at all for this fabric");
            // A missing zoning object is reported as null, and the caller treats null as no zoned
            // ports.
            activeZoning = null;

        } else {
            activeZoning = zoning.getActiveZoning();
        }

        log.trace("getActiveZoning - exit");
        return activeZoning;
    }

    /**
     * For testing
     * 
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

        // This is a stand-alone driver. It initializes the server, deploys two LUNs and then calls
        // the swap through the server instance.
        System.out.println("initializing sspt server");
        SSPTServer.initialize();

        StringBuffer sbStorage = new StringBuffer();
        StringBuffer sbVolume = new StringBuffer();

        System.out.println("calling deploy lun 1");

        SSPTServer.getInstance().deployLUN("demoTest", 15, null, false, null, null, "blade6", false, sbStorage, sbVolume);

        System.out.println("done: storage=" + sbStorage.toString() + ", volume=" + sbVolume.toString());

        System.out.println("calling deploy lun 2");

        SSPTServer.getInstance().deployLUN("demoTest", 15, null, false, null, null, "blade5", false, sbStorage, sbVolume);

        System.out.println("done: storage=" + sbStorage.toString() + ", volume=" + sbVolume.toString());

        System.out.println("calling swap");
        String original[] = { "2100000000000001", "2100000000000002" };
        String newWWPN[] = { "2100000000000003", "2100000000000004" };

        SSPTServer.getInstance().switchWWPN(newWWPN, original);

        System.out.println("done");
    }
    private static Log log;
    static Class logOwnerClass;
    static {
        Class class_ = logOwnerClass;
        if (class_ == null) {
            class_ = loadClass("[Lcom.ibm.rdm.sspt.logic.SSPTApiSwitchWWPN;", false);
            logOwnerClass = class_;
        }
        log = SSPTLogFactory.getLog(class_.getName());
    }

    static final Class loadClass(String name, boolean staticInitOnLoad) {
        try {
            Class _cls = Class.forName(name);
            if (!staticInitOnLoad) {
                _cls = _cls.getComponentType();
            }
            return _cls;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
