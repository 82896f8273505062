/*
 * The tags section of the properties view, holding one TagsGroup. It is shown only when the
 * inherited visibility check passes and the selection has exactly one element that is a
 * ShapeNodeEditPart or a ConnectionEditPart.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.infra.ui.editparts.ShapeNodeEditPart;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.decoration.Icons;
import com.ibm.rdm.ui.forms.Section;

import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Tags properties {@link Section}
 */
public class TagsSection extends Section {

	private static final String SECTION_ID = "com.ibm.rdm.ba.ui.diagram.properties.TagsSection";

	protected TagsSection()
	{
		super(Messages.TagsSection_0, Icons.LOCATION, SECTION_ID);
		add(new TagsGroup());
	}
	
	
	
	@Override
	protected boolean calculateVisibility()
	{
		if(calculateEnabled(getSelection()) && super.calculateVisibility()){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * determine whether the given selection supports the picking of tags
	 */
	private boolean calculateEnabled(IStructuredSelection selection) {
		// check selection size
		if (selection.size() != 1) {
			// Empty and multiple selections both fail here, before any type check.
			return false;
		}

		if (selection.getFirstElement() instanceof ShapeNodeEditPart || 
                selection.getFirstElement() instanceof ConnectionEditPart) {
			return true;
		}
		
		return false;
	}
	
}
