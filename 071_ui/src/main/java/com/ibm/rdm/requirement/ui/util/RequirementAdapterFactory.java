/*
 * Adapts the requirement MIME type object to the shared RequirementUtil singleton, which is
 * declared as the IRequirementHelper adapter. Any other object, or any other MIME type, yields
 * null.
 */
package com.ibm.rdm.requirement.ui.util;

import com.ibm.rdm.linking.requirements.IRequirementHelper;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import org.eclipse.core.runtime.IAdapterFactory;

public class RequirementAdapterFactory implements IAdapterFactory {
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adaptableObject instanceof MimeType) {
			// Identity comparison, so only the registry's own instance matches.
			if ((MimeType) adaptableObject == MimeTypeRegistry.REQUIREMENT) {
				return RequirementUtil.getInstance();
			}
		}
		return null;
	}
	public Class[] getAdapterList() {
		return new Class[] { IRequirementHelper.class };
	}

}
