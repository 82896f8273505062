/*
 * Hands out one shared LinkFixerImpl for any EObject, with no fixer for other objects or for
 * documents, at priority 1.
 */
package com.ibm.rdm.linking.adapter;

import com.ibm.rdm.ui.projects.ILinkFixer;
import com.ibm.rdm.ui.projects.ILinkFixerFactory;

import org.eclipse.emf.ecore.EObject;

public class BaseLinkFixerFactory implements ILinkFixerFactory {
	private final static ILinkFixer FIXER = new LinkFixerImpl();
	
	public ILinkFixer getFixer(Object adaptableObject)
	{
		if(adaptableObject instanceof EObject)
		{
			return FIXER;	
		}
		return null;
	}

	public int getPriority()
	{
		return 1;
	}
	
	public ILinkFixer getDocumentFixer(String mime)
	{
		return null;
	}
}
