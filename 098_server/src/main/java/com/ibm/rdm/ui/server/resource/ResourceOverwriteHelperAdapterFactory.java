/*
 * Adapter factory that returns a new ResourceOverwriteHelper for each IResourceOverwriteHelper
 * request, whatever the adaptable object, and null for other types.
 */
package com.ibm.rdm.ui.server.resource;

import com.ibm.rdm.ui.gef.operations.IResourceOverwriteHelper;

import org.eclipse.core.runtime.IAdapterFactory;

public class ResourceOverwriteHelperAdapterFactory implements IAdapterFactory {

    public Object getAdapter(Object adaptableObject, Class adapterType) {
        if (adapterType == IResourceOverwriteHelper.class){
            return new ResourceOverwriteHelper();
        }
        return null;
    }

    public Class[] getAdapterList() {
        return new Class[] {IResourceOverwriteHelper.class};
    }

}
