package com.ibm.rdm.ui.header.customizations;

import com.ibm.rdm.repository.client.query.model.Entry;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorPart;

/**
 * Contributes actions to the header.
 * 
 *
 */
public interface IHeaderActionContributor {
	
	/**
	 * Creates the actions to contribute to the header.
	 * 
	 * @param part
	 * @param element
	 * @param sel
	 * @return the created actions
	 */
	IAction[] createActions(IEditorPart part, Entry element, ISelectionProvider sel);
}
