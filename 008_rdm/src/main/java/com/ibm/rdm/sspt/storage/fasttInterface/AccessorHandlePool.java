/*
 * Keeps at most one started AccessorHandle per storage address in a HashMap. getHandle returns the
 * cached handle or creates and initialises a new one. clean stops every cached handle and empties
 * the map.
 */
package com.ibm.rdm.sspt.storage.fasttInterface;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccessorHandlePool {

	private HashMap handles = new HashMap();

	private static Log log = LogFactory.getLog(AccessorHandlePool.class);

	public AccessorHandlePool() {
	}

	public AccessorHandle getHandle(String ipAddress, String userName,
			String password) {

		log.debug(new StringBuffer("getHandle to :").append(ipAddress)
				.toString());

		// The lookup uses the address only, so once a handle is cached the user name and password
		// of a later call are ignored; a new handle whose init failed is still returned.
		AccessorHandle ah = (AccessorHandle) handles.get(ipAddress);

		if (ah == null) {

			log.debug(new StringBuffer("creating a new Handle to ").append(
					ipAddress).toString());

			ah = new AccessorHandle(ipAddress, userName, password);
			// Only a handle whose process started is cached, so a later call launches it again.
			if (ah.init() == 0)
				handles.put(ipAddress, ah);
		}

		return ah;
	}

	public void clean() {
		log.debug(new StringBuffer("Clean the ").append(handles.size())
				.append(" open handles").toString());
		for (Iterator i = handles.values().iterator(); i.hasNext();) {
			AccessorHandle ah = (AccessorHandle) i.next();

			ah.stop();

		}

		handles.clear();

	}
}
