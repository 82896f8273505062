/*
 * Declares the XML element structure of the state based modification precondition for the base
 * converter. The root element has a checks child and an options child. Checks holds check elements
 * with type, state and resolution attributes. Options carries the allowActions,
 * doNotAllowParentLink and doNotAllowChildLink attributes. getRootXmlMemento stamps the root with
 * a fixed advisor id.
 */
package com.ibm.team.workitem.service.process.internal.converters.operationbehavior;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.rtc.common.service.process.AbstractXMLConverter;

public class StateBasedModificationPreconditionXMLConverter extends AbstractXMLConverter {

	// check
	private static final String[] CHECK_ATTRIBUTES = { "type", "state", "resolution" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static final String[] OPTION_ATTRIBUTES = { "allowActions", "doNotAllowParentLink", "doNotAllowChildLink" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Check elements are leaves: they declare attributes but no child elements.
	 */
	private static final XMLElementDetails CHECK_DETAILS = new XMLElementDetails("check", //$NON-NLS-1$
																			   	false, 
																				CHECK_ATTRIBUTES, 
																				new XMLElementDetails[0]);

	// checks
	private static final XMLElementDetails[] CHECKS_CHILDREN = { CHECK_DETAILS };

	private static final XMLElementDetails CHECKS_DETAILS = new XMLElementDetails("checks", //$NON-NLS-1$
																				  true,
																				  new String[0], 
																				  CHECKS_CHILDREN);

	// options
	private static final XMLElementDetails OPTION_DETAILS = new XMLElementDetails("options", //$NON-NLS-1$
																				  true,
																				  OPTION_ATTRIBUTES, 
																				  new XMLElementDetails[0]);

	/**
	 * Returned by getChildrenForRootElement as the direct children of the precondition root,
	 * listed checks first, then options.
	 */
	private static final XMLElementDetails[] PRECONDITION_CHILDREN = { CHECKS_DETAILS, OPTION_DETAILS };

	@Override
	public XMLElementDetails[] getChildrenForRootElement() {
		return PRECONDITION_CHILDREN;
	}

	/**
	 * Builds the root from the base class helper and then sets the same constant id string on
	 * every root produced here.
	 */
	@Override
	public XMLMemento getRootXmlMemento() {
		XMLMemento rootXmlMemento = createPreconditionRootXMLMemento();
		rootXmlMemento.putString("id", "com.ibm.team.workitem.advisor.stateBasedModification"); //$NON-NLS-1$ //$NON-NLS-2$
		return rootXmlMemento;
	}

}
