/*
 * Stand-in for com.tivoli.twg.engine.TWGManagedObject, a system the systems-management server
 * manages; the server can't be had. A managed object has a name and named attributes (such as
 * "MO.SerialNumber" or "MO.MachineTypeModel") and can be found by id or by attribute value among
 * the objects created in this process.
 */
package com.tivoli.twg.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.tivoli.twg.libs.DataValue;
import com.tivoli.twg.libs.TWGString;

public class TWGManagedObject extends TWGPersistentObject {

	private static final List lifeCycleListeners = new ArrayList();

	private String name;
	private final Map attributes = new HashMap();

	public TWGManagedObject() {
	}

	public TWGManagedObject(String name) {
		this.name = name;
		attributes.put("MO.name", new TWGString(name));
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		attributes.put("MO.name", new TWGString(name));
	}

	public void setAttributeValue(String attribute, DataValue value) {
		attributes.put(attribute, value);
	}

	public DataValue getAttributeValue(String attribute, Locale locale) {
		return (DataValue) attributes.get(attribute);
	}

	public String getAttributeValueString(String attribute, Locale locale) {
		Object v = attributes.get(attribute);
		return v == null ? null : v.toString();
	}

	/** The managed object of that id; null when there is none. */
	public static TWGManagedObject getManagedObjectByID(long id) {
		TWGObject o = FindObject(id);
		return o instanceof TWGManagedObject ? (TWGManagedObject) o : null;
	}

	/** The managed objects of the named class whose attribute has (or holds) the given value. */
	public static List FindByAttributeValue(String className, String attribute, Object value) {
		List found = new ArrayList();
		Class c;
		try {
			c = Class.forName(className);
		} catch (ClassNotFoundException e) {
			return found;
		}
		for (Iterator it = all().iterator(); it.hasNext();) {
			Object o = it.next();
			if (c.isInstance(o) && o instanceof TWGManagedObject) {
				DataValue v = (DataValue) ((TWGManagedObject) o).attributes.get(attribute);
				if (v != null && v.matches(value))
					found.add(o);
			}
		}
		return found;
	}

	public static void RegisterLifeCycleListener(TWGManagedObjectLifeCycleListener l) {
		synchronized (lifeCycleListeners) {
			lifeCycleListeners.add(l);
		}
	}

	public static void UnregisterLifeCycleListener(TWGManagedObjectLifeCycleListener l) {
		synchronized (lifeCycleListeners) {
			lifeCycleListeners.remove(l);
		}
	}
}
