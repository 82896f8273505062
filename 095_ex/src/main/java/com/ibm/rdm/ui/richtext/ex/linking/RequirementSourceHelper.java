/*
 * Presents the element behind a rich text edit part as a requirement source, with link editing
 * handled by a LinksHelper specialised for requirement links. The constructor builds that helper
 * first and asks it for the element to edit. The title, description and URI getters all read that
 * one captured element.
 */
package com.ibm.rdm.ui.richtext.ex.linking;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.requirements.ui.ManageRequirementsControl;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.richtext.ex.Messages;

import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.widgets.Shell;

public class RequirementSourceHelper implements IRequirementSource {

	private Element element;
	private AbstractLinksHelper linksHelper;
	private GraphicalEditPart editPart;
	
	public RequirementSourceHelper(GraphicalEditPart part) {
		this.editPart = part;
		element = getAbstractLinksHelper().getElementToEdit();
	}
	
	/**
	 * Built lazily and cached, so every caller shares one helper bound to the same edit part.
	 */
	public AbstractLinksHelper getAbstractLinksHelper() {
		if (linksHelper == null) {
			linksHelper = new LinksHelper(editPart) {
				public String getLabel() {
					return Messages.RequirementSourceHelper_Label;
				}
				
				public IInformationControl createControl(Shell parent) {
					return new ManageRequirementsControl(parent, getAddMode());
				}
				
				@Override
				public ILink doCreateLink(Map<Object, Object> options) {
					// Each new link is tagged with the reqArtifact relation; the caller's options
					// map is changed in place.
					options.put(RichtextPackage.Literals.LINK__RELATION, "reqArtifact");
					return super.doCreateLink(options);
				}
				@Override
				public ILink doModifyLink(ILink link,
						Map<Object, Object> options) {
					// Modified links are forced to the reqArtifact relation too, and the map is
					// written only when the value differs.
					if (!"reqArtifact".equals(options.get(RichtextPackage.Literals.LINK__RELATION))) {
						options.put(RichtextPackage.Literals.LINK__RELATION, "reqArtifact");
					}
					return super.doModifyLink(link, options);
				}
			};
		}
		return linksHelper;
	}

	public String getDescription() {
		return element.getDescriptionAsText();
	}

	public String getTitle() {
		return element.getName();
	}

	public URI getURI() {
		return EcoreUtil.getURI(element);
	}

}
