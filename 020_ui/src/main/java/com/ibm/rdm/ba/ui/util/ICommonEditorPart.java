/*
 * Editor contract that joins workbench editor behaviour, input display and EMF editing domain
 * access with the resource being edited.
 */
package com.ibm.rdm.ba.ui.util;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IShowEditorInput;

public interface ICommonEditorPart
	extends IEditorPart, IShowEditorInput, IEditingDomainProvider
{
	/**
	 * @return the resource edited by this editor
	 */
	public Resource getResource();
}
