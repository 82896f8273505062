/*
 * Manages the Link list of one Element. Create, delete and modify each copy the element's current
 * list and change the copy. They then apply it by executing a SetLinksCommand on the part's viewer
 * command stack, so the element's list is never edited in place. initLink copies option values
 * onto a Link, turning the href string into a URI, and new or changed links are returned wrapped
 * by ILinkAdapterFactory.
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
 * Default implementation for an editor that contains links.
 * 
 * The links are obtained from the edited element.
 */
public class EditorLinksHelper extends AbstractLinksHelper {

	private Element element;
	
	public EditorLinksHelper(GraphicalEditPart part, Element element) 
	{
		super(part);
		this.element = element;
	}

	@Override
	public ILink doCreateLink(Map<Object, Object> options) 
	{
		Link link = RichtextFactory.eINSTANCE.createLink();
		// Only option keys that are EStructuralFeatures are applied; any other key is ignored.
		initLink(link, options);
		List<Link> links = new ArrayList<Link>(getElement().getLinks());
		links.add(link);			
		SetLinksCommand cmd = new SetLinksCommand(BaseMessages.ManageLinksControl_AddLink, getElement(), links);
	    getCommandStack().execute(cmd);
				
		return ILinkAdapterFactory.INSTANCE.adapt(link);
	}
	
	public boolean doDeleteLink(ILink link) 
	{
		List<Link> links = new ArrayList<Link>(getElement().getLinks());
		// Removal matches the underlying Link by equality; if it is not in the list, no command
		// runs and false is returned.
		if (links.remove(link.getLinkObject()))
		{
			SetLinksCommand cmd = new SetLinksCommand(BaseMessages.ManageLinksControl_DeleteLink, getElement(), links);
		    getCommandStack().execute(cmd);
		    return true;
		}

		return false;
	}	
	
	public List<ILink> getLinks() 
	{
		// Read from the element on every call, so the result reflects the latest executed command.
		return toILinks(getElement().getLinks());
	}
	
	public ILink doModifyLink(ILink link, Map<Object, Object> options) 
	{
		List<Link> links = new ArrayList<Link>(getElement().getLinks());
		int idx = links.indexOf(link.getLinkObject());
		// When the link is not found, no command runs and the given link is returned unchanged.
		if (idx != -1)
		{			
			EcoreUtil.Copier copier = new EcoreUtil.Copier();
			// The copy keeps every attribute of the old link, so only features named in the
			// options change, and the old Link object is left as it was.
			Link newLink = (Link) copier.copy((Link)link.getLinkObject());
			initLink(newLink, options);
			//add new link and remove old
			links.add(idx, newLink);
			// The insert pushed the old link from idx to idx + 1; for example, replacing c at 2 in
			// [a,b,c,d] gives [a,b,new,c,d] and then [a,b,new,d].
			links.remove(idx + 1);
			SetLinksCommand cmd = new SetLinksCommand(BaseMessages.ManageLinksControl_EditLink, getElement(), links);
		    getCommandStack().execute(cmd);
		    return ILinkAdapterFactory.INSTANCE.adapt(newLink);
		}

		return link;
	}
	
	private void initLink(Link link, Map<Object, Object> options)
	{
		for (Map.Entry<Object,Object> option : options.entrySet())
		{
			if (option.getKey() instanceof EStructuralFeature)
			{
				// The href value is cast to String before it becomes a URI, so callers must pass
				// the href as a string.
				EStructuralFeature feature = (EStructuralFeature) option.getKey();
				Object value = option.getValue();
				//convert stringuri to URI
				if (feature == RichtextPackage.Literals.LINK__HREF)
					value = URI.createURI((String)value);
				link.eSet(feature, value);
			}
		}
	}
	
	private CommandStack getCommandStack()
	{
		// The part must already be in a viewer with an edit domain, or this lookup fails.
		return getPart().getViewer().getEditDomain().getCommandStack();
	}
	
	private Element getElement()
	{
		return element;
	}
	
}
