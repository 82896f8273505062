package com.ibm.rdm.rrcx.ui.internal.util;

import com.ibm.rdm.rrcx.ui.npapi.JavaWebPageHandle;
import com.ibm.rdm.rrcx.ui.npapi.PluginWindowBridge;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.swt.widgets.Shell;

/**
 * Adapts a shell carrying a bridge under its "bridge" data key to that bridge or to its web page
 * handle.
 */
public class RRCxAPIAdapterFactory implements IAdapterFactory {

	@Override
	public Object getAdapter(Object adaptableObject, Class adapterType)   {
		// If an object is a shell
		if (adaptableObject instanceof Shell) { 
			// A value under "bridge" that is not a PluginWindowBridge throws ClassCastException
			// here.
			PluginWindowBridge bridge = (PluginWindowBridge) ((Shell)adaptableObject).getData("bridge"); //$NON-NLS-1$ 
			if ( bridge != null) {
				// and the requested adapter type is our bridge 
				if (adapterType == PluginWindowBridge.class) {  
					// return the bridge object
					return bridge;
				} else if (adapterType == JavaWebPageHandle.class) {
					// Delegated to the bridge, which may itself return null.
					return bridge.getAdapter(JavaWebPageHandle.class);
				}
			}		 			
		}

		// Couldn't adapt the adaptableObject to the adapterType
		return null;
	}

	@Override
	public Class[] getAdapterList() {
		// Must stay in step with the types getAdapter answers for.
		return new Class[]{PluginWindowBridge.class, JavaWebPageHandle.class}; 
	}
}
