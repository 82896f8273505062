/*
 * Presents a sketching element to the requirements UI as a requirement source. Its title and
 * description come from the element, and its URI locates it. Its links are managed through a
 * LinksHelper on the element's edit part, which is made on first use and tags each link it creates
 * or modifies with the requirement relation.
 */
package com.ibm.sid.ui.rdm.linking;

import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.sid.model.diagram.ModelElement;
import com.ibm.sid.ui.rdm.Messages;

import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.GraphicalEditPart;

/**
 * A sketching element as the source of requirements: its requirement links are its links of the
 * "reqArtifact" relation.
 */
public class RequirementSourceHelper implements IRequirementSource {

	/**
	 * Relation value stamped on every link this helper creates or modifies.
	 */
	private static final String REQUIREMENT_RELATION = "reqArtifact"; //$NON-NLS-1$

	private final GraphicalEditPart editPart;
	private final ModelElement element;
	private AbstractLinksHelper linksHelper;

	public RequirementSourceHelper(GraphicalEditPart editPart, ModelElement element) {
		this.editPart = editPart;
		this.element = element;
	}

	public AbstractLinksHelper getAbstractLinksHelper() {
		// Created once and reused by later calls.
		if (linksHelper == null) {
			linksHelper = new LinksHelper(editPart) {
				public String getLabel() {
					return Messages.RequirementSourceHelper_Label;
				}

				protected ILink doCreateLink(Map<Object, Object> options) {
					// This overwrites any relation the caller put in the options, so links made
					// here carry the requirement relation.
					options.put(RichtextPackage.Literals.LINK__RELATION, REQUIREMENT_RELATION);
					return super.doCreateLink(options);
				}

				protected ILink doModifyLink(ILink link, Map<Object, Object> options) {
					options.put(RichtextPackage.Literals.LINK__RELATION, REQUIREMENT_RELATION);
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
		// The element's URI, including its fragment within the resource.
		return EcoreUtil.getURI(element);
	}
}
