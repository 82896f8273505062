/*
 * Section listing an existing-annotation row, with a remove button, above a new-annotation row,
 * with an add button, identified by SECTION_ID.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.decoration.Icons;
import com.ibm.rdm.ui.forms.Section;

public class AnnotationSection extends Section {
	
	private static final String SECTION_ID = "com.ibm.rdm.ba.ui.diagram.properties.AnnotationSection"; //$NON-NLS-1$
	
	protected AnnotationSection() {
		super(Messages.AnnotationSection_0,Icons.LOCATION, SECTION_ID);
		add(new AnnotationEntry(false));
		add(new AnnotationEntry(true));
		
	}

}
