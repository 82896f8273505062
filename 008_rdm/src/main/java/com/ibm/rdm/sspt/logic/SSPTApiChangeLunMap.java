/*
 * Both hosts are first resolved through SSPTApiUtils to a stored name and a vector of ports, and
 * the storage is rescanned once. Each storage system in SANStorage is then searched by port
 * vector, not by name. Every non-zero StorageAPI return code goes, with its failure reason, to
 * SSPTApiUtils.rcToException. If no system knows the old host, the call ends with
 * SSPTHostNotFoundException.
 */
package com.ibm.rdm.sspt.logic;

import com.ibm.rdm.sspt.SSPTHostNotFoundException;
import com.ibm.rdm.sspt.SSPTNativeException;
import com.ibm.rdm.sspt.SSPTPortNotFoundException;
import com.ibm.rdm.sspt.SSPTStorageNotFoundException;
import com.ibm.rdm.sspt.SSPTUsageException;
import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.nls.ExceptionMessage;
import com.ibm.rdm.sspt.storage.Host;
import com.ibm.rdm.sspt.storage.LUNMapping;
import com.ibm.rdm.sspt.storage.SANStorage;
import com.ibm.rdm.sspt.storage.StorageAPI;
import com.ibm.rdm.sspt.storage.StorageSystem;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * Implements the SSPT changeLunMap API (the SwapHosts command): the logical drives mapped to the
 * old host are mapped to the new host, with the same LUN numbers, on every storage system that
 * knows the old host. The new host is created in the old host's host group where the storage
 * system does not know it yet. With deleteLun the old host's mappings are removed.
 * Invoked by the SSPTServer
 * @see com.ibm.rdm.sspt.logic.SSPTServer
 */
class SSPTApiChangeLunMap extends SSPTApiCall {

	private static Log log = SSPTLogFactory.getLog(SSPTApiChangeLunMap.class.getName());

	protected static void execSSPTApi(String newHost, String oldHost, boolean deleteLun)
	throws SSPTUsageException, SSPTNativeException, SSPTHostNotFoundException, SSPTPortNotFoundException, SSPTStorageNotFoundException {
		SSPTApiUtils.checkInit("changeLunMap");
		log.trace("changeLunMap - enter, newHost=" + newHost + ", oldHost=" + oldHost + ", deleteLun=" + deleteLun);

		// Each lookup goes from index to stored name to ports; it is the ports, not the names
		// passed in, that each storage system is matched on below.
		long oldIndex = SSPTApiUtils.getHostIndex(oldHost);
		String oldName = SSPTApiUtils.restoreHostName(oldIndex, oldHost);
		Vector oldPorts = SSPTApiUtils.getHostPorts(oldName, oldIndex);
		long newIndex = SSPTApiUtils.getHostIndex(newHost);
		String newName = SSPTApiUtils.restoreHostName(newIndex, newHost);
		Vector newPorts = SSPTApiUtils.getHostPorts(newName, newIndex);

		SSPTApiUtils.rescanStorage();

		boolean found = false;
		for (Iterator systems = SANStorage.getInstance().getSystemsIterator(); systems.hasNext();) {
			StorageSystem storage = (StorageSystem) systems.next();
			Host storedOld = storage.getHostByPortVector(oldPorts);
			// Systems with no host holding the old ports are skipped; found records that at least
			// one system had such a host.
			if (storedOld == null)
				continue;
			found = true;
			String group = storedOld.getGroupName();
			Vector mappings = storage.getMappingsForHost(storedOld.getName());
			log.debug("changeLunMap - storage " + storage.getName() + " maps " + mappings.size() + " drives to " + storedOld.getName());

			Host storedNew = storage.getHostByPortVector(newPorts);
			// A system that already knows the new host keeps that host's own name and group;
			// otherwise the new host is created under newName in the old host's group. Example:
			// old host in group G and new host unknown, so the mappings go to G/newName.
			String newStoredName = storedNew != null ? storedNew.getName() : newName;
			String newGroup = storedNew != null ? storedNew.getGroupName() : group;
			if (storedNew == null) {
				int rc = StorageAPI.createHostAndPorts(storage.getName(), group, newName, newPorts, false);
				if (rc != 0) {
					String errMsg = ExceptionMessage.formatMessage("CREATE_HOSTnPORTS_ERROR", newName, storage.getName());
					SSPTApiUtils.rcToException("changeLunMap", errMsg, StorageAPI.getFailureReason(), rc);
				}
			}
			for (int i = 0; i < mappings.size(); i++) {
				LUNMapping mapping = (LUNMapping) mappings.elementAt(i);
				if (deleteLun) {
					// With deleteLun, each drive's old mapping is deleted just before its new one
					// is made, using the old host's group and stored name.
					int rc = StorageAPI.deleteMapping(storage.getName(), mapping.getVolumeName(), group, storedOld.getName(), mapping.getLUN());
					if (rc != 0) {
						String errMsg = ExceptionMessage.formatMessage("DELETE_MAP_ERROR", mapping.getVolumeName(), storedOld.getName(), storage.getName());
						SSPTApiUtils.rcToException("changeLunMap", errMsg, StorageAPI.getFailureReason(), rc);
					}
				}
				// The LUN number is kept: a drive at LUN 3 on the old host is mapped at LUN 3 to
				// the new host.
				int rc = StorageAPI.createMapping(storage.getName(), mapping.getVolumeName(), newGroup, newStoredName, mapping.getLUN());
				if (rc != 0) {
					String errMsg = ExceptionMessage.formatMessage("MAPPING_ERROR", newStoredName, storage.getName());
					SSPTApiUtils.rcToException("changeLunMap", errMsg, StorageAPI.getFailureReason(), rc);
				}
			}
		}
		// Checked only after every system is done, so a host that is missing from some systems but
		// present on one succeeds.
		if (!found) {
			String errMsg = ExceptionMessage.formatMessage("HOST_NOT_FOUND", oldName);
			log.warn("changeLunMap - " + errMsg);
			throw new SSPTHostNotFoundException(errMsg);
		}
		log.trace("changeLunMap - exit");
	}
}
