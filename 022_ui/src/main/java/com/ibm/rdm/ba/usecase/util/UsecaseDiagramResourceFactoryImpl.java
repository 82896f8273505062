package com.ibm.rdm.ba.usecase.util;

import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.ba.resource.DocumentResourceFactoryImpl;
import com.ibm.rdm.emf.resource.common.CommonResource;

import org.eclipse.emf.common.util.URI;

/**
 * Makes the document resources of use case diagrams: document resources whose new elements are
 * named by the use case autoname helper.
 */
public class UsecaseDiagramResourceFactoryImpl extends DocumentResourceFactoryImpl {

	public static final UsecaseDiagramResourceFactoryImpl INSTANCE = new UsecaseDiagramResourceFactoryImpl();

	@Override
	public CommonResource doCreateResource(URI uri) {
		// The superclass result must be a DocumentResource; any other type fails the cast below.
		CommonResource result = super.doCreateResource(uri);
		((DocumentResource) result).setAutonameHelper(UsecaseAutonameHelper.HELPER_INSTANCE);
		return result;
	}
}
