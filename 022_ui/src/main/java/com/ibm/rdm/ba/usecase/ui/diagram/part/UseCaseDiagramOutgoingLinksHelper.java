/*
 * Supplies the source icon shown for an outgoing link of a use case diagram element. It maps the
 * link's element class to a palette image through UseCasePaletteFactory, and uses the inherited
 * lookup when no element is found or the class has no palette image.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.part;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.OutgoingLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public class UseCaseDiagramOutgoingLinksHelper extends OutgoingLinksHelper
{

	public UseCaseDiagramOutgoingLinksHelper( IWorkbenchPart editor, Element element, String linkType )
	{
		super(editor, element, linkType);
	}

	@Override
	public ImageDescriptor getSourceImageDescriptor( ILink link )
	{
		ImageDescriptor image = null;
		EObject element = getEObject(link);
		if (element != null)
		{
			image = UseCasePaletteFactory.getPaletteImageDescriptor((String) null, element.eClass());
			// The factory returns the shared missing-image descriptor when it has no icon for the
			// class, so an identity check is enough to detect that and fall back.
			if(ImageDescriptor.getMissingImageDescriptor() != image)
			{
				return image;
			}
		}
		return super.getSourceImageDescriptor(link);
	}


}
