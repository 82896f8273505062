/*
 * Stand-in for com.ibm.sysmgt.platform.PlatformFactory of the systems-management server's platform
 * support, which can't be had: finds platforms and updates their inventory. The inventory lives in
 * the server's database; this stand-in keeps what it is given on the platform object of this
 * process, under its attribute names.
 */
package com.ibm.sysmgt.platform;

import com.tivoli.twg.engine.TWGObject;
import com.tivoli.twg.libs.TWGString;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class PlatformFactory {

	/** The platform of this UUID, or null. */
	public static Platform getPlatformByID(String uuid) {
		for (Enumeration e = TWGObject.AllObjects(Platform.class); e.hasMoreElements();) {
			Platform p = (Platform) e.nextElement();
			if (uuid != null && uuid.equalsIgnoreCase(p.getUUID()))
				return p;
		}
		return null;
	}

	/**
	 * Stores the inventory values on the platform with this id. Returns true on failure (no such
	 * platform), false when stored.
	 */
	public static boolean updatePlatformInventory(long moid, Properties inventory) {
		TWGObject o = TWGObject.FindObject(moid);
		if (!(o instanceof Platform))
			return true;
		Platform p = (Platform) o;
		for (Iterator it = inventory.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			p.setAttributeValue((String) e.getKey(), new TWGString(String.valueOf(e.getValue())));
		}
		return false;
	}
}
