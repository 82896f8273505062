package com.ibm.rdm.ba.usecase.ui;

import com.ibm.rdm.ba.ui.diagram.properties.DiagramProperties;
import com.ibm.rdm.ui.forms.Section;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Overrides to allow us to return our own Core Section
 *
 */
public class UsecaseDiagramProperties extends DiagramProperties {

	/**
	 * Constructor
	 * @param input an adaptable instance to be associated with
	 */
	public UsecaseDiagramProperties(IAdaptable input) {
		// All setup is left to DiagramProperties; this subclass only replaces the core section and
		// help id.
		super(input);
	}

	/**
	 * Get our own Core section for UseCase Diagrams
	 * 
	 * @return UsecaseCoreSection implementation of Section
	 * @see com.ibm.rdm.ba.ui.diagram.properties.DiagramProperties#getCoreSection()
	 */
	protected Section getCoreSection() {
		// override to return our implementation of core section
		return new UsecaseCoreSection();
	}

	/**
	 * Help context shown for the use case diagram properties.
	 */
	public String getHelpContextId() {
		return "com.ibm.rdm.ba.usecase.ui.ucdproper0100";
	}

}
