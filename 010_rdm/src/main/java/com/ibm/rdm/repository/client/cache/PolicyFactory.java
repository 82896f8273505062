package com.ibm.rdm.repository.client.cache;

/**
 * Makes the caching policies and strategies again from the class name and memento they were saved
 * as.
 */
class PolicyFactory {

	private PolicyFactory() {
	}

	static <T> T create(Class<T> type, String className, String memento) {
		if (className == null) {
			throw new IllegalArgumentException("No " + type.getSimpleName() + " class given"); //$NON-NLS-1$
		}
		try {
			// The class is loaded through the base type's class loader, so a policy class must be
			// visible to it. asSubclass rejects a class of the wrong kind.
			Class<? extends T> clazz = Class.forName(className, true, type.getClassLoader()).asSubclass(type);
			if (memento != null) {
				return clazz.getConstructor(String.class).newInstance(memento);
			}
			return clazz.getConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create " + type.getSimpleName() + " " + className, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
