package com.ibm.rdm.ba.bpmn.extensions.util;

import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.ba.resource.DocumentResourceFactoryImpl;
import com.ibm.rdm.emf.resource.common.CommonResource;

import org.eclipse.emf.common.util.URI;

/**
 * Makes the document resources of process diagrams: document resources whose new elements are
 * named by the process autoname helper.
 */
public class ProcessDocumentResouceFactoryImpl extends DocumentResourceFactoryImpl {

	public static final ProcessDocumentResouceFactoryImpl INSTANCE = new ProcessDocumentResouceFactoryImpl();

	@Override
	public CommonResource doCreateResource(URI uri) {
		// The cast requires the parent factory to make a DocumentResource; any other kind throws
		// ClassCastException.
		CommonResource result = super.doCreateResource(uri);
		((DocumentResource) result).setAutonameHelper(ProcessAutonameHelper.PROCESS_INSTANCE);
		return result;
	}
}
