/*
 * Lets a generic links UI list, add, change and remove the links of the element an edit part
 * shows. getLinks wraps the element's own links as ILinks, and each change edits that list. The
 * edited list goes to updateLinks, which unwraps it back to Link objects and sets the element's
 * links feature as one command on the editor's command stack. Options keyed by structural features
 * become attribute values on a link.
 */
package com.ibm.sid.ui.rdm.linking;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.commands.SetStructuralFeatureCommand;
import com.ibm.sid.ui.rdm.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.GraphicalEditPart;

/**
 * The links of the sketching document (or element) an edit part shows: they are the element's own
 * links, changed through the editor's command stack.
 */
public class LinksHelper extends AbstractLinksHelper {

	public LinksHelper(GraphicalEditPart part) {
		super(part);
	}

	protected Element getElement() {
		Object model = getPart().getModel();
		// Null when the shown model is not an Element, in which case getLinks is null too.
		return model instanceof Element ? (Element) model : null;
	}

	public List<ILink> getLinks() {
		Element element = getElement();
		return element == null ? null : AbstractLinksHelper.toILinks(element.getLinks());
	}

	protected ILink doCreateLink(Map<Object, Object> options) {
		Link link = RichtextFactory.eINSTANCE.createLink();
		// The new link gets its attributes from the options and is appended after the existing
		// links.
		initLink(link, options);
		ILink iLink = ILinkAdapterFactory.INSTANCE.adapt(link);
		List<ILink> links = getLinks();
		links.add(iLink);
		updateLinks(Messages.LinksHelper_Create, links);
		return iLink;
	}

	protected ILink doModifyLink(ILink link, Map<Object, Object> options) {
		List<ILink> links = getLinks();
		int index = links.indexOf(link);
		// An unknown link, or one not backed by a rich-text Link, is returned unchanged and no
		// command runs.
		if (index == -1 || !(link.getLinkObject() instanceof Link))
			return link;
		// The change is made on a copy, which keeps any attributes the options do not name; the
		// stored link itself is not altered.
		Link newLink = EcoreUtil.copy((Link) link.getLinkObject());
		initLink(newLink, options);
		ILink newILink = ILinkAdapterFactory.INSTANCE.adapt(newLink);
		// The replacement keeps the old link's position in the list.
		links.set(index, newILink);
		updateLinks(Messages.LinksHelper_Modify, links);
		return newILink;
	}

	protected boolean doDeleteLink(ILink link) {
		List<ILink> links = getLinks();
		// Removing a link that is not in the list returns false and runs no command.
		if (!links.remove(link))
			return false;
		updateLinks(Messages.LinksHelper_Delete, links);
		return true;
	}

	private static void initLink(Link link, Map<Object, Object> options) {
		for (Map.Entry<Object, Object> entry : options.entrySet()) {
			// Keys other than structural features are ignored.
			if (entry.getKey() instanceof EStructuralFeature) {
				Object value = entry.getValue();
				// An href given as a string is turned into a URI before it is set.
				if (entry.getKey() == RichtextPackage.Literals.LINK__HREF && value instanceof String)
					value = URI.createURI((String) value);
				link.eSet((EStructuralFeature) entry.getKey(), value);
			}
		}
	}

	private void updateLinks(String label, List<ILink> iLinks) {
		List<Link> links = new ArrayList<Link>();
		for (ILink iLink : iLinks) {
			// ILinks not backed by a rich-text Link are left out of the stored list.
			if (iLink.getLinkObject() instanceof Link)
				links.add((Link) iLink.getLinkObject());
		}
		// One command sets the whole links list and carries the given label.
		getPart().getViewer().getEditDomain().getCommandStack().execute(
				new SetStructuralFeatureCommand(label, getElement(), BasePackage.Literals.ELEMENT__LINKS, links));
	}
}
