/*
 * Creates a resource through a manager whose allocate calls the descriptor with a null device,
 * releases it, then creates it again. The descriptor records each destroyed resource, so the list
 * shows that releasing the only use destroyed the first object and that the next create made a new
 * one.
 */
package com.ibm.rdm.ui.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.DeviceResourceDescriptor;
import org.eclipse.swt.graphics.Device;
import org.junit.jupiter.api.Test;

/**
 * Reference counting of the shared resource manager; resources are plain objects here, so no
 * display is needed.
 */
class ThreadSafeResourceManagerTest {

	@Test
	void destroysAResourceWhenItsLastUserReleasesItAndMakesANewOneOnTheNextRequest() {
		final List<Object> destroyed = new ArrayList<Object>();
		DeviceResourceDescriptor<Object> descriptor = new DeviceResourceDescriptor<Object>() {
			public Object createResource(Device device) {
				return new Object();
			}

			public void destroyResource(Object resource) {
				destroyed.add(resource);
			}
		};
		// allocate is overridden so no Device is needed; this createResource ignores its argument.
		ThreadSafeResourceManager manager = new ThreadSafeResourceManager() {
			protected Object allocate(DeviceResourceDescriptor descriptor) {
				return descriptor.createResource(null);
			}
		};

		Object first = manager.create(descriptor);
		manager.destroy(descriptor);
		assertEquals(List.of(first), destroyed);

		// After the last release the cached object is gone, so a new one must be allocated.
		Object second = manager.create(descriptor);
		assertNotSame(first, second);
	}
}
