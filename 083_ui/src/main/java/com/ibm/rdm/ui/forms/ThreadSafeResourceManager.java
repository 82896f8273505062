/*
 * Reference-counted JFace resource manager that shares one SWT resource per descriptor across
 * callers and creates it on the display from DisplayService. create and destroy both lock the map,
 * so the lookup, the count change and any allocation or disposal happen as one step. Each create
 * must be matched by one destroy, and the last destroy destroys the resource and removes its
 * entry. dispose destroys every cached resource at once and empties the map, and instance()
 * exposes one shared manager.
 */
package com.ibm.rdm.ui.forms;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.DeviceResourceDescriptor;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;

public class ThreadSafeResourceManager extends ResourceManager {

	/**
	 * Holds one shared resource and the number of callers currently holding it; the resource is
	 * allocated lazily on the first checkout.
	 */
	class Entry {
		Object resource;
		int count = 0;
		
		synchronized Object checkout(DeviceResourceDescriptor descriptor) {
			count++;
			if(resource == null) {	
				resource = allocate(descriptor);
			}
			return resource;
		}
		
		/**
		 * Returns true only when the count reaches zero after the decrement, so the release
		 * that disposes matches the last checkout.
		 */
		synchronized boolean checkin() {
			if(--count == 0)
				return true;
			return false;		
		}
		
		synchronized void dispose(DeviceResourceDescriptor descriptor) {
			descriptor.destroyResource(resource);
		}
	}
	
	Map<DeviceResourceDescriptor, Entry> map = new HashMap<DeviceResourceDescriptor, Entry>();
	final static ResourceManager INSTANCE = new ThreadSafeResourceManager();
	
	protected Object allocate(DeviceResourceDescriptor descriptor) throws DeviceResourceException {
		return descriptor.createResource(DisplayService.getDisplay());
	}

	public final Object create(DeviceResourceDescriptor descriptor) throws DeviceResourceException {
		Entry e;
		synchronized(map) {
			e = map.get(descriptor);
			if(e == null)
				map.put(descriptor, e = new Entry());
			return e.checkout(descriptor);
		}
	}
	
	public final void destroy(DeviceResourceDescriptor descriptor) {
		synchronized(map) {		
			Entry e = map.get(descriptor);
			// An entry that is disposed here is removed from the map.
			if(e.checkin()) {
				e.dispose(descriptor);
				map.remove(descriptor);
			}
		}
	}

	public void dispose() {
		synchronized(map) {		
			for(Map.Entry<DeviceResourceDescriptor, Entry> e : map.entrySet()) {
				e.getKey().destroyResource(e.getValue().resource);
			}
			map.clear();
		}
	}
	
	public Object find(DeviceResourceDescriptor descriptor) {
		if(map == null)
			return null;
		Entry e = map.get(descriptor);
		if(null == e)
			return null;
		return e.resource;
	}
	
	public static ResourceManager instance() {
		return INSTANCE;
	}

	public Device getDevice() {
		return null;
	}

	Image missingImage;

	/**
	 * The missing-image fallback is created once on first use and then reused.
	 */
	protected synchronized Image getDefaultImage() {
		if(missingImage == null)
			missingImage = ImageDescriptor.getMissingImageDescriptor().createImage();
		return missingImage;
	}
}
