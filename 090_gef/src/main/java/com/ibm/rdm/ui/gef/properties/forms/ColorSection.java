/*
 * Form section that holds one content node and shows it in a ColorSectionFigure titled with the
 * section name and no expansion group.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.ui.forms.Node;
import com.ibm.rdm.ui.forms.Section;

import org.eclipse.draw2d.IFigure;

public class ColorSection extends Section {

	protected ColorSection(String sectionName, String sectionID, Node sectionContent) {
		super(sectionName, null, sectionID);
		add(sectionContent);
	}

	protected IFigure createPresentation() {
		return new ColorSectionFigure(getName(), null);
	}

}
