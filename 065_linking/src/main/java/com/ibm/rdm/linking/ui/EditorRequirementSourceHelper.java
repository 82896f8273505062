/*
 * Presents an Element shown in a GEF edit part as an IRequirementSource. The title, description
 * and URI are read from the element. The links helper is built once on first request as an
 * EditorLinksHelper that labels itself as requirements, opens the manage-requirements control, and
 * sets the link relation to REQ_ARTIFACT on every create and modify.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.linking.requirements.IRequirementHelperBase;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.widgets.Shell;

/**
 * A requirement source backed by an editor element; its links are kept as
 * requirement artifact links on that element.
 */
public class EditorRequirementSourceHelper implements IRequirementSource {

	private GraphicalEditPart editPart;
	private Element element;
	private EditorLinksHelper linksHelper;

	public EditorRequirementSourceHelper(GraphicalEditPart editPart, Element element) {
		this.editPart = editPart;
		this.element = element;
	}

	public AbstractLinksHelper getAbstractLinksHelper() {
		// Created lazily, so every call after the first returns the same helper.
		if (linksHelper == null) {
			linksHelper = new EditorLinksHelper(editPart, element) {

				public String getLabel() {
					return BaseMessages.RequirementsSidebarSection_Reqs;
				}

				public IInformationControl createControl(Shell parent) {
					return LinkingFacade.getInstance().createManageRequirementsControl(parent, getAddMode());
				}

				@Override
				public ILink doCreateLink(Map<Object, Object> options) {
					// Overwrites any relation the caller supplied and changes the caller's map.
					options.put(RichtextPackage.Literals.LINK__RELATION, IRequirementHelperBase.REQ_ARTIFACT);
					return super.doCreateLink(options);
				}

				@Override
				public ILink doModifyLink(ILink lnk, Map<Object, Object> options) {
					// Writes the relation only when it differs, which gives the same result as
					// always setting it to REQ_ARTIFACT.
					if (!IRequirementHelperBase.REQ_ARTIFACT.equals(options.get(RichtextPackage.Literals.LINK__RELATION))) {
						options.put(RichtextPackage.Literals.LINK__RELATION, IRequirementHelperBase.REQ_ARTIFACT);
					}
					return super.doModifyLink(lnk, options);
				}
			};
		}
		return linksHelper;
	}

	public String getDescription() {
		return getElement().getDescriptionAsText();
	}

	public String getTitle() {
		return getElement().getName();
	}

	public URI getURI() {
		// EcoreUtil.getURI combines the URI of the element's resource with the element's fragment.
		return EcoreUtil.getURI(getElement());
	}

	protected Element getElement() {
		return element;
	}
}
