/*
 * Manages the links of one richtext Element. Every add, edit and delete copies the element's
 * current link list, changes the copy, and replaces the whole list by running a SetLinksCommand on
 * the edit part's command stack. initLink applies the caller's options, keyed by
 * EStructuralFeature, to a Link and turns href strings into URIs.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.CommandStack;

/**
 * A link helper that manages the links of a richtext element.
 */
public class EditorLinksHelper extends AbstractLinksHelper {

	private Element element;

	public EditorLinksHelper(GraphicalEditPart editPart, Element element) {
		super(editPart);
		this.element = element;
	}

	public ILink doCreateLink(Map<Object, Object> options) {

		Link link = RichtextFactory.eINSTANCE.createLink();
		initLink(link, options);

		// Works on a copy, so the element's list changes only when the command runs.
		List<Link> newLinks = new ArrayList<Link>(getElement().getLinks());
		newLinks.add(link);
		SetLinksCommand cmd = new SetLinksCommand(BaseMessages.ManageLinksControl_AddLink, getElement(), newLinks);
		getCommandStack().execute(cmd);

		return ILinkAdapterFactory.INSTANCE.adapt(link);
	}

	public boolean doDeleteLink(ILink lnk) {
		List<Link> links = new ArrayList<Link>(getElement().getLinks());
		// If the link object is not among this element's links, nothing is executed and false is
		// returned.
		if (links.remove(lnk.getLinkObject())) {
			SetLinksCommand cmd = new SetLinksCommand(BaseMessages.ManageLinksControl_DeleteLink, getElement(), links);
			getCommandStack().execute(cmd);
			return true;
		}
		return false;
	}

	public List<ILink> getLinks() {
		return toILinks(getElement().getLinks());
	}

	public ILink doModifyLink(ILink lnk, Map<Object, Object> options) {

		List<Link> links = new ArrayList<Link>(getElement().getLinks());
		int index = links.indexOf(lnk.getLinkObject());
		if (index != -1) {
			// The edit is made on a copy, so the original Link stays unchanged in the element
			// until the command swaps the list.
			Link lnkObj = (Link) new EcoreUtil.Copier().copy((Link) lnk.getLinkObject());

			initLink(lnkObj, options);
			// Replaces the link in place. For example, editing B in [A,B,C] gives [A,B',B,C] after
			// the add, and removing index 2 leaves [A,B',C].
			links.add(index, lnkObj);
			links.remove(index + 1);

			SetLinksCommand cmd = new SetLinksCommand(BaseMessages.ManageLinksControl_EditLink, getElement(), links);
			getCommandStack().execute(cmd);

			return ILinkAdapterFactory.INSTANCE.adapt(lnkObj);
		} else {
			// A link that is not found is returned unchanged, and no command runs.
			return lnk;
		}
	}

	private void initLink(Link lnkObj, Map<Object, Object> options) {
		// Entries whose key is not an EStructuralFeature are skipped. An href value must be a
		// String, or the cast fails.
		for (Map.Entry<Object, Object> entry : options.entrySet()) {
			if (entry.getKey() instanceof EStructuralFeature) {
				EStructuralFeature feature = (EStructuralFeature) entry.getKey();
				Object value = entry.getValue();
				if (feature == RichtextPackage.Literals.LINK__HREF) {
					value = URI.createURI((String) value);
				}
				lnkObj.eSet(feature, value);
			}
		}
	}

	private CommandStack getCommandStack() {
		// Runs commands on the stack of the edit domain that the part's viewer belongs to.
		return getPart().getViewer().getEditDomain().getCommandStack();
	}

	private Element getElement() {
		return element;
	}
}
