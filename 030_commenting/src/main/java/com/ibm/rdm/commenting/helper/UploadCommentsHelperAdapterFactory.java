/*
 * Adapter factory that returns a new UploadCommentsHelper for each IUploadCommentsHelper request
 * and null for any other adapter type.
 */
package com.ibm.rdm.commenting.helper;

import com.ibm.rdm.ui.upload.IUploadCommentsHelper;

import org.eclipse.core.runtime.IAdapterFactory;

public class UploadCommentsHelperAdapterFactory implements IAdapterFactory {

	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adapterType == IUploadCommentsHelper.class) {
			return new UploadCommentsHelper();
		}
		return null;
	}

	public Class[] getAdapterList() {
		return new Class[] { IUploadCommentsHelper.class };
	}

}
