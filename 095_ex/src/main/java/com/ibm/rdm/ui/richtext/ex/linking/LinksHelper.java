package com.ibm.rdm.ui.richtext.ex.linking;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.richtext.ex.commands.SetLinksCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;

public class LinksHelper extends AbstractLinksHelper {


	public LinksHelper(GraphicalEditPart part) {
		super(part);
	}
	
	/**
	 * Creates a link
	 * @param options key is an EStructuralFeature, value is the option value
	 * @return the created link
	 */
	public ILink createLink(Map<Object, Object> options) {
		return doCreateLink(options);
	}
	
	@Override
	public ILink modifyLink(ILink link, Map<Object, Object> options) {
		return doModifyLink(link, options);
	}

	/**
	 * Deletes a link
	 * @param link contains the link to delete
	 * @return true if the link has been deleted, else false
	 */
	public boolean deleteLink(ILink link) {
		return doDeleteLink(link);
	}
	
	/**
	 * Creates and adds a new link to the existing links.
	 * @param options key is an EStructuralFeature, value is the option value
	 * @return the new link
	 */
	public ILink doCreateLink(Map<Object, Object> options) {
		Link link = RichtextFactory.eINSTANCE.createLink();
		
		initLink(link, options);
		
		// getLinks returns null when the edit part model is not a Body, and this method then fails
		// at add.
		List<ILink> links = getLinks();		
		ILink iLink = ILinkAdapterFactory.INSTANCE.adapt(link);
		links.add(iLink);
		
		// Changes go through the command stack, so each create, modify or delete is undoable.
		updateLinks(Messages.LinksHelper_Create, links);
		return iLink;
	}
	
	/**
	 * Removes an existing link.
	 * @param link contains the link to delete
	 * @return true if the link has been deleted, else false
	 */
	public boolean doDeleteLink(ILink link) {
		List<ILink> links = getLinks();
		// Nothing is executed when the link is absent, so no empty command reaches the stack.
		if (!links.contains(link)) {
			return false;
		}
		
		links.remove(link);
		
		updateLinks(Messages.LinksHelper_Delete, links);
		
		return true;
	}
	
	/**
	 * Gets a copy of the current links . 
	 * @return null if there is no current element with links
	 */
	public List<ILink> getLinks() {
		if (getElement() != null) {
			return AbstractLinksHelper.toILinks(getElement()
				.getLinks());
		}
		else {
			return null;
		}
	}
	
	/**
	 * Modify an existing link
	 * @param options key is an EStructuralFeature, value is the option value
	 * @return the modified link, or the given link if it has not been modified
	 */
	public ILink doModifyLink(ILink link, Map<Object, Object> options) {
		List<ILink> links = getLinks();
		
		// Relies on ILink equality to find the existing entry; with no match the link is returned
		// unchanged.
		int index = links.indexOf(link);
		if (index == -1) {			
			return link;
		}
		
		if (!(link.getLinkObject() instanceof Link)) {
			return link;
		}
		
		// The original link is copied and edited, not changed in place, so the command can restore
		// the old one on undo.
		Link newLink = (Link) new EcoreUtil.Copier().copy(((Link)link.getLinkObject()));
		initLink(newLink, options);
		ILink newILink = ILinkAdapterFactory.INSTANCE.adapt(newLink);
		// Inserting before removing keeps the new link at the same position in the list.
		links.add(index, newILink);
		links.remove(index + 1);
		
		updateLinks(Messages.LinksHelper_Modify, links);
		return newILink;
	}
	
	private void initLink(Link link, Map<Object, Object> options) {
		Iterator<Entry<Object, Object>> entries = options.entrySet().iterator();
		while(entries.hasNext()) {
			Entry<Object, Object> entry = entries.next();
			// Keys that are not structural features are ignored.
			if (entry.getKey() instanceof EStructuralFeature) {
				EStructuralFeature feature = (EStructuralFeature) entry.getKey();
				Object value = entry.getValue();
				if (feature == RichtextPackage.Literals.LINK__HREF) {
					// The href option is given as a String and turned into a URI; a non-String
					// value makes this cast fail.
					value = URI.createURI((String)value);
				}
				
				link.eSet(feature,  value);
			}
		}
	}
	
	private CommandStack getCommandStack() {
		return getPart().getViewer().getEditDomain().getCommandStack();
	}

	private void updateLinks(String name, List<ILink> links) {
		// Links whose object is not a rich text Link are dropped by toLinks when the list is
		// written back.
		Command cmd = new SetLinksCommand(name, getElement(), toLinks(links));
		
		getCommandStack().execute(cmd);
	}
	
	private Element getElement() {
		Element retElement = null;
		
		if (getPart().getModel() instanceof Body) {
			Body body = (Body) getPart().getModel();
			
			// The element owning the links is the container of the Body shown by this edit part.
			retElement = (Element) body.eContainer();
		}
		
		return retElement;
	}
	
	private List<Link> toLinks(List<ILink> ilinks) {
		List<Link> links = new ArrayList<Link>();
		
		for(ILink ilink : ilinks) {
			if (ilink.getLinkObject() instanceof Link) {
				links.add((Link) ilink.getLinkObject());
			}
		}
		
		return links;
	}
}
