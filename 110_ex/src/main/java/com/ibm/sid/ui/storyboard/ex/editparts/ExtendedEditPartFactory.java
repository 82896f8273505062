/*
 * Adapts an EmbeddedStory model object to a new EmbeddedStoryEditPart when an EditPart is
 * requested; any other object or adapter type gives null.
 */
package com.ibm.sid.ui.storyboard.ex.editparts;

import com.ibm.rdm.richtext.model.ex.EmbeddedStory;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.gef.EditPart;

public class ExtendedEditPartFactory implements IAdapterFactory {

	public Object getAdapter(Object adaptableObject, Class adapterType) {
		if (adapterType == EditPart.class) {
			if (adaptableObject instanceof EmbeddedStory)
				return new EmbeddedStoryEditPart((EmbeddedStory)adaptableObject);
		}
		return null;
	}

	public Class[] getAdapterList() {
		return null;
	}

}
