package com.ibm.rdm.emf.resource.common;

import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * Common resource set.
 */
public interface CommonResourceSet extends ResourceSet {
}
