/*
 * Gives the factory id, its class name, used by EditingDomainEditorInput.
 */
package com.ibm.rdm.ba.ui;

import org.eclipse.emf.common.ui.URIEditorInputFactory;

public class EditingDomainEditorInputFactory extends URIEditorInputFactory {
	public static final String ID = EditingDomainEditorInputFactory.class.getName();
}
