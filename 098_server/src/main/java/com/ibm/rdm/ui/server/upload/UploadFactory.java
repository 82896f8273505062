/*
 * Adapter factory that returns a new RemoteResourceUploader for each ResourceUploader request and
 * null for every other type.
 */
package com.ibm.rdm.ui.server.upload;

import com.ibm.rdm.ui.dnd.ResourceUploader;

import org.eclipse.core.runtime.IAdapterFactory;

public class UploadFactory implements IAdapterFactory {
	
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if(adapterType == ResourceUploader.class) {
			return new RemoteResourceUploader();
		}
		return null;
	}
	
	public Class[] getAdapterList() {
		return null;
	}

}
