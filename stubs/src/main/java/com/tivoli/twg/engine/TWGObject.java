/*
 * Stand-in for com.tivoli.twg.engine.TWGObject, the base of the objects that the
 * systems-management server keeps (systems, tasks, platforms); the server can't be had. Objects
 * are kept in a table in this process, keyed by their object id.
 */
package com.tivoli.twg.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TWGObject {

	private static final Map objects = new LinkedHashMap();
	private static long nextId = 1;

	private long objectId;

	public TWGObject() {
		synchronized (objects) {
			objectId = nextId++;
			objects.put(Long.valueOf(objectId), this);
		}
	}

	/** The object's id; the server throws InvalidObjectIDException for an object it no longer has. */
	public long ObjectID() throws InvalidObjectIDException {
		return objectId;
	}

	public static TWGObject FindObject(long id) {
		synchronized (objects) {
			return (TWGObject) objects.get(Long.valueOf(id));
		}
	}

	/** The objects of the given class (or a subclass of it). */
	public static Enumeration AllObjects(Class c) {
		List found = new ArrayList();
		synchronized (objects) {
			for (java.util.Iterator it = objects.values().iterator(); it.hasNext();) {
				Object o = it.next();
				if (c.isInstance(o))
					found.add(o);
			}
		}
		return Collections.enumeration(found);
	}

	static List all() {
		synchronized (objects) {
			return new ArrayList(objects.values());
		}
	}

	public void Destroy() throws TWGObjectDestroyException {
		synchronized (objects) {
			objects.remove(Long.valueOf(objectId));
		}
	}
}
