/*
 * Stand-in for the process advisor's context bundle base (com.ibm.process.context, a host plug-in that is
 * not on Maven Central): a resource bundle maps keys to the names of process contexts.
 */
package com.ibm.process.context;

import java.util.ResourceBundle;

public abstract class ProcessContextBundle {

	/**
	 * The context named by the bundle's value for the key, or null when the bundle has no such key.
	 */
	protected static IProcessContext getContext(ResourceBundle bundle, String key) {
		if (!bundle.containsKey(key)) {
			return null;
		}
		return new ProcessContext(bundle.getString(key));
	}
}
