/*
 * Supplies edit parts for embedded model objects: when asked for an EditPart, it maps diagrams,
 * collections and rich text to their own edit part classes, and any other request yields null.
 */
package com.ibm.rdm.ui.richtext.ex.editparts;

import com.ibm.rdm.richtext.model.ex.EmbeddedCollection;
import com.ibm.rdm.richtext.model.ex.EmbeddedDiagram;
import com.ibm.rdm.richtext.model.ex.EmbeddedRichtext;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.gef.EditPart;

public class ExtendedEditPartFactory implements IAdapterFactory {

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType) {
		// The checks run in order, and the first match creates a new edit part on each call.
		if ( adapterType == EditPart.class && adaptableObject instanceof EmbeddedDiagram )
			return new EmbeddedDiagramEditPart((EmbeddedDiagram)adaptableObject);
		
		if ( adapterType == EditPart.class && adaptableObject instanceof EmbeddedCollection )
			return new EmbeddedCollectionEditPart((EmbeddedCollection)adaptableObject);
		
		if ( adapterType == EditPart.class && adaptableObject instanceof EmbeddedRichtext )
			return new EmbeddedRichtextEditPart((EmbeddedRichtext)adaptableObject);

		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
	 */
	public Class[] getAdapterList() {
		// Returns null rather than listing the adapter types it supports.
		return null;
	}

}
