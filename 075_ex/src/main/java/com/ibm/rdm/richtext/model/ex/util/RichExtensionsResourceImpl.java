/*
 * An XML resource with no behaviour beyond XMLResourceImpl; RichExtensionsResourceFactoryImpl sets
 * its default options.
 */
package com.ibm.rdm.richtext.model.ex.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

public class RichExtensionsResourceImpl extends XMLResourceImpl {

	public RichExtensionsResourceImpl(URI uri) {
		super(uri);
	}

}
