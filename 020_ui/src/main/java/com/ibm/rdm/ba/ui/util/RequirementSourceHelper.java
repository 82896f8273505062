/*
 * Exposes a model element and its edit part as a requirement source. Title, description and URI
 * come from the element, and link handling goes to a LinksHelper specialized for requirement
 * links.
 */
package com.ibm.rdm.ba.ui.util;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.decoration.ElementDescriptionHelper;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.widgets.Shell;

public class RequirementSourceHelper implements IRequirementSource {
	
	private GraphicalEditPart editPart;
	private Element element;
	private AbstractLinksHelper linksHelper;
	
	public RequirementSourceHelper(GraphicalEditPart editPart, Element element) {
		this.editPart = editPart;
		this.element = element;
		
	}

	public AbstractLinksHelper getAbstractLinksHelper() {
		// Created on the first call and reused afterwards, so every caller shares one helper bound
		// to the edit part given at construction.
		if(linksHelper == null) {
			linksHelper = new LinksHelper(editPart) {
				
				@Override
				public String getLabel() {
					return Messages.Requirements_title;
				}
				
				@Override
				public IInformationControl createControl(Shell parent) {
					return LinkingFacade.getInstance().createManageRequirementsControl(parent, getAddMode());
				}
				
				public ILink doCreateLink(Map<Object, Object> options) {
					// Every created link gets the reqArtifact relation, overwriting any relation
					// in the caller's map, which is changed in place.
					options.put(RichtextPackage.Literals.LINK__RELATION, "reqArtifact"); //$NON-NLS-1$
					return super.doCreateLink(options);
				};
				
				public ILink doModifyLink(ILink link, Map<Object, Object> options) {
					// always have a relation
					if (!"reqArtifact".equals(options.get(RichtextPackage.Literals.LINK__RELATION))) //$NON-NLS-1$
						options.put(RichtextPackage.Literals.LINK__RELATION, "reqArtifact"); //$NON-NLS-1$
					// The options map is changed in place before the superclass copies it into the
					// update request.
					return super.doModifyLink(link, options);
				};
				
			};
		}
		return linksHelper;
	}

	public String getDescription() {
		// The element's rich-text description is flattened to a string by the shared description
		// helper.
		return ElementDescriptionHelper.toString(getElement().getDescription());
	}

	public String getTitle() {
		return getElement().getName();
	}

	public URI getURI() {
		return EcoreUtil.getURI(getElement());
	}

	protected Element getElement() {
		return element;
	}
}
