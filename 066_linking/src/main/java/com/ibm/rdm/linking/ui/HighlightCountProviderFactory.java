/*
 * Adapts an EditPart to an IHighlightCountProvider backed by the part's own AbstractLinksHelper.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.ui.gef.highlight.IHighlightCountProvider;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.gef.EditPart;

public class HighlightCountProviderFactory implements IAdapterFactory {

	/*
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
	 */
	@Override
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// Any adaptable that is not an EditPart throws a ClassCastException here.
		EditPart part = (EditPart) adaptableObject;
		if (adapterType == IHighlightCountProvider.class) {
			AbstractLinksHelper linksHelper = 
				part.getAdapter(AbstractLinksHelper.class);
			if (linksHelper != null) {
				return new HighlightCountProvider(linksHelper);
			}
		}
		// Null for any other adapter type, or when the part has no links helper.
		return null;
	}

	/*
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
	 */
	@Override
	public Class[] getAdapterList() {
		return null;
	}

}
