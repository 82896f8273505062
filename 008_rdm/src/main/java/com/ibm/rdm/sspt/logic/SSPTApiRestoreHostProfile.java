/*
 * Restores a host's storage setup from an XML profile: it parses the profile, resolves the host's
 * name and FC ports, and then checks, for each storage system in the profile, that each listed LUN
 * exists by WWN and is not mapped unshared to another host. Once the host is confirmed powered
 * off, the host is deleted from every known storage system, matched by name or else by any of its
 * port WWPNs. The host, its ports and the LUN mappings are then recreated on each storage system
 * named in the profile. All checks run before any deletion, so a usage or LUN error leaves storage
 * untouched.
 */
package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTHostNotFoundException;
import com.ibm.rdm.sspt.SSPTLunNotFoundException;
import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTPortNotFoundException;
import com.ibm.rdm.sspt.SSPTProfile.LUNConfigType;
import com.ibm.rdm.sspt.SSPTProfile.LUNListType;
import com.ibm.rdm.sspt.SSPTProfile.SSPTProfile;
import com.ibm.rdm.sspt.SSPTProfile.StorageConfigType;
import com.ibm.rdm.sspt.SSPTProfile.StorageListType;
import com.ibm.rdm.sspt.SSPTStorageNotFoundException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.FCPort;
import com.ibm.rdm.sspt.storage.Host;
import com.ibm.rdm.sspt.storage.LUNMapping;
import com.ibm.rdm.sspt.storage.SANStorage;
import com.ibm.rdm.sspt.storage.StorageAPI;
import com.ibm.rdm.sspt.storage.StorageSystem;
import com.ibm.rdm.sspt.storage.StorageVolume;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * User's entry point for restoreHostProfile
 * 
 */
class SSPTApiRestoreHostProfile extends SSPTApiCall {

    /**
     * restoreHostProfile, restore all resources for a given host.
     * Create hosts/ports and mappings
     * 
     * @param input
     *            InputStream containing the XML profile.
     * @exception SSPTUsageException
     *                when input profile is invalid
     * @exception SSPTNativeException
     *                when internal error occurs
     * @throws SSPTLunNotFoundException
     *             Lun with given wwn and storage name was not found
     * @throws SSPTHostNotFoundException
     *             When host is not found.
     * @throws SSPTStorageNotFoundException
     *             When Storage system not found.
     */
    protected static void execSSPTApi(InputStream input) throws SSPTUsageException, SSPTNativeException,
            SSPTLunNotFoundException, SSPTHostNotFoundException, SSPTPortNotFoundException,
            SSPTStorageNotFoundException {

        // check that the server is initialized
        SSPTApiUtils.checkInit("restoreHostProfile");

        log.trace("restoreHostProfile - Entered");

        // unmarshalled profile
        SSPTProfile profile = null;

        // A null result counts as an unusable profile; the usage error below is raised before any
        // storage system is read or changed.
        profile = new SSPTProfileMapping().parseProfile(input);

        if (profile == null) {
            String strErr = ExceptionMessage.formatMessage("USAGE_WRONG_PROFILE");
            log.warn("restoreHostProfile - " + strErr);
            throw new SSPTUsageException(strErr);
        }

        String physicalServerHost = profile.getServerProfile().getName();
        long lHost = 0;

        log.debug("restoreProfile : " + profile.getProfileName() + " to server :" + physicalServerHost);

        // resolve the host index and host name
        log.trace("restoreProfile - host name is not an MOID");
        // The index resolved from the profile's server name drives both the name used on storage
        // and the port lookup; hostName_STR is then the single name used for every later deletion,
        // creation and mapping.
        lHost = SSPTApiUtils.getHostIndex(physicalServerHost);
        String hostName_STR = SSPTApiUtils.restoreHostName(lHost, physicalServerHost);

        java.util.Vector virtualPorts = SSPTApiUtils.getHostPorts(hostName_STR, lHost);

        // Holds just the WWPN of each host port; the same vector is used for the power-off check
        // and as the port list for host creation.
        Vector virtualWWPN = new Vector();

        for (Iterator iter = virtualPorts.iterator(); iter.hasNext();) {
            FCPort port = (FCPort) iter.next();
            virtualWWPN.add(port.getWwpn());
        }

        // ---------------------------- check that LUN are on the correct host

        StorageListType list = profile.getStorageList();
        for (int i = 0; i < list.getStorageConfigCount(); i++) {

            StorageConfigType storage = list.getStorageConfig(i);

            StorageSystem ss = SANStorage.getInstance().getSystemByName(storage.getStorageName());
            log.trace("restoreProfile - restoring profile from storage " + ss.getName());

            String virtualhost = hostName_STR;

            // When the storage does not know the host by name, each host port is tried and the
            // last port that matches decides; e.g. if port 1 belongs to hostA and port 2 to hostB,
            // virtualhost ends up as hostB.
            if (ss.getHostByName(hostName_STR) == null) {
                // host is not known by name, look it up by its ports
                for (Iterator iter = virtualPorts.iterator(); iter.hasNext();) {
                    FCPort port = (FCPort) iter.next();
                    Host host = ss.getHostByWWPN(port.getWwpn());
                    if (host != null) {
                        log.trace("restoreProfile - Host :" + hostName_STR + " is configured as " + host.getName() + " within storage "
                                + ss.getName());
                        virtualhost = host.getName();
                    }
                }
            }

            LUNListType luns = storage.getLunList();

            for (int j = 0; j < luns.getLUNCount(); j++) {
                LUNConfigType lun = luns.getLUN(j);

                String lun_name = lun.getLDName();
                String lun_wwpn = lun.getLDWWN();

                log.debug("restoreProfile - LUN number " + j + ": name=" + lun_name + ", wwn=" + lun_wwpn);
                log.debug("restoreProfile - look for this lun in the storage system by wwn");
                // The volume is found by its WWN, not by the LD name from the profile; the LD name
                // is only logged here and reported in the mapping error.
                StorageVolume sv = ss.getStorageVolumeByWWN(lun_wwpn);

                if (sv == null) {
                    String strErr = ExceptionMessage.formatMessage("LUN_NOT_FOUND_WWN", lun_wwpn, ss.getName());
                    log.warn("restoreProfile - " + strErr);
                    throw new SSPTLunNotFoundException(strErr);
                }

                log.trace("restoreProfile - restoring LUN " + sv.getName() + " from storage " + ss.getName());

                Iterator iter = ss.getMappingsForVolume(sv.getName()).iterator();

                while (iter.hasNext()) {
                    LUNMapping mapping = (LUNMapping) iter.next();
                    // Host names are compared case-insensitively, so a mapping to "HOST1" passes
                    // for virtualhost "host1"; any mapping to another host fails unless it is
                    // marked shared, and the first such mapping aborts the whole restore.
                    if ((mapping.getHostName().equalsIgnoreCase(virtualhost) == false) && (mapping.isShared() == false)) {
                        // this LUN is used by another host, it is not shared.
                        String strErr = ExceptionMessage.formatMessage("USAGE_WRONG_MAPPING_5", lun.getLDName(), mapping.getHostName());
                        log.warn("restoreHostProfile - " + strErr);
                        throw new SSPTUsageException(strErr);
                    }
                }
            }
        }

        // --------------------------- host should be powered off

        SSPTApiUtils.verifyHostPoweredOff(virtualWWPN, hostName_STR);

        // --------------------------- clean host from all storage systems

        Iterator iter = SANStorage.getInstance().getSystemsIterator();

        // Every storage system known to SANStorage is cleaned, including ones the profile does not
        // list, so no stale copy of the host remains anywhere.
        while (iter.hasNext()) {
            StorageSystem storage = (StorageSystem) iter.next();

            Host host = storage.getHostByName(hostName_STR);

            if (host != null) {
                // remove the host from this storage system
                log.trace("restoreProfile - remove host from storage" + storage.getName());
                // Deletion uses hostName_STR, and the system is rescanned right after a successful
                // delete.
                int status = StorageAPI.deleteHost(storage.getName(), hostName_STR);

                if (status != 0) {
                    SSPTApiUtils.rcToException("restoreProfile", ExceptionMessage.formatMessage("DELETE_HOST_ERROR", hostName_STR,
                            storage.getName()), StorageAPI.getFailureReason(), status);
                }
                SSPTApiUtils.rescanStorageSystem(storage.getName());
            } else {
                // check if a different named host has any of the virtual ports.
                for (Iterator iterator = virtualPorts.iterator(); iterator.hasNext();) {
                    // Only reached when no host carries hostName_STR; each port held by a host
                    // under another name causes that host to be deleted.
                    FCPort port = (FCPort) iterator.next();
                    host = storage.getHostByWWPN(port.getWwpn());
                    if (host != null) {
                        log.warn("restoreProfile: found host by ports and not by host name ");
                        int status = StorageAPI.deleteHost(storage.getName(), host.getName());
                        if (status != 0) {
                            SSPTApiUtils.rcToException("restoreProfile", ExceptionMessage.formatMessage("DELETE_HOST_ERROR", host
                                    .getName(), storage.getName()), StorageAPI.getFailureReason(), status);
                        }
                        SSPTApiUtils.rescanStorageSystem(storage.getName());
                    }
                }
            }
        }

        // Second pass over the same storage list, now creating resources; by this point the host
        // has been removed from every system where it was found.
        StorageListType listCreate = profile.getStorageList();
        for (int i = 0; i < listCreate.getStorageConfigCount(); i++) {

            StorageConfigType storage = listCreate.getStorageConfig(i);
            
            StorageSystem ss = SANStorage.getInstance().getSystemByName(storage.getStorageName());

            boolean checkOnStorage = false;
            // The flag is true when the system has no host named after the storage system itself;
            // it is passed unchanged to createHostAndPorts.
            if (ss.getHostByName(storage.getStorageName()) == null) {
                checkOnStorage = true;
            }

            log.trace("restoreProfile - creating host " + storage.getStorageName() + " in group " + storage.getHostGroup()
                    + " in storage system  " + ss.getName());
            // The host is recreated under hostName_STR in the profile's host group, even where the
            // storage previously knew it under another name found by port.
            int status = StorageAPI.createHostAndPorts(storage.getStorageName(), storage.getHostGroup(), hostName_STR, virtualWWPN,
                    checkOnStorage);
            if (status != 0) {
                SSPTApiUtils.rcToException("restoreProfile", ExceptionMessage.formatMessage("CREATE_HOSTnPORTS_ERROR", hostName_STR,
                        storage.getStorageName()), StorageAPI.getFailureReason(), status);
            }

            // ----------- create the mappings
            LUNListType luns = storage.getLunList();

            for (int j = 0; j < luns.getLUNCount(); j++) {
                LUNConfigType lun = luns.getLUN(j);

                log.trace("restoreProfile - creating mapping " + ss.getName() + ": " + hostName_STR + '-' + lun.getLDName() + " - LUN"
                        + lun.getLUN());
                // The mapping names the volume by the profile's LD name (validation matched it by
                // WWN) and uses the profile's LUN number; a failure here leaves the host and any
                // earlier mappings in place.
                status = StorageAPI.createMapping(storage.getStorageName(), lun.getLDName(), null, hostName_STR, lun.getLUN());
                if (status != 0) {
                    SSPTApiUtils.rcToException("restoreProfile", ExceptionMessage.formatMessage("MAPPING_ERROR", hostName_STR, storage
                            .getStorageName()), StorageAPI.getFailureReason(), status);
                }
            }
        }

        log.debug("restoreHostProfile - Successfully ended");
    }
    private static Log log;
    static Class logOwnerClass;
    static {
        // logOwnerClass is not set before this block runs, so the class is always looked up here
        // and then cached in the field.
        Class class_ = logOwnerClass;
        if (class_ == null) {
            // The name is the array descriptor for this class; with false, loadClass returns the
            // array's component type, so the logger is named after this class.
            class_ = loadClass("[Lcom.ibm.rdm.sspt.logic.SSPTApiRestoreHostProfile;", false);
            logOwnerClass = class_;
        }
        log = SSPTLogFactory.getLog(class_.getName());
    }

    static final Class loadClass(String name, boolean staticInitOnLoad) {
        try {
            // Class.forName on an array descriptor returns the array class, and getComponentType
            // then gives its element class; with staticInitOnLoad true, the class loaded by name
            // is returned as is.
            Class _cls = Class.forName(name);
            if (!staticInitOnLoad) {
                _cls = _cls.getComponentType();
            }
            return _cls;
        } catch (ClassNotFoundException e) {
            // The checked lookup failure is rethrown as an Error, so callers and the static
            // initializer need no catch.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
