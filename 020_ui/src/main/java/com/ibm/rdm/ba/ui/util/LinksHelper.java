/*
 * Turns link creation, deletion and update on a graphical edit part into GEF requests, asks the
 * part for the matching command, and runs it on the command stack of the part's edit domain.
 * Execution errors are logged to the EMF common UI plugin log rather than thrown. Create and
 * delete wrap the command between two marker commands that fire the links-changed event. The read
 * side lists an element's links and resolves their relative hrefs.
 */
package com.ibm.rdm.ba.ui.util;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.palette.EMFCreationFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.ui.CommonUIPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

public class LinksHelper extends AbstractLinksHelper {

	/**
	 * A fake command that dispatches a links changed event
	 *
	 */
	private class LinksChangedCommand extends Command {

		/**
		 * True for the marker placed before the real command, which notifies on undo; false for
		 * the one after it, which notifies on redo.
		 */
		private boolean refreshOnUndo = true;;
		
		/**
		 * A fake command that dispatches a links changed event only in undo or redo mode
		 * @param refreshOnUndo 
		 */
		public LinksChangedCommand(boolean refreshOnUndo) {
			super("LinksChanged"); //$NON-NLS-1$
			this.refreshOnUndo = refreshOnUndo;
		}
		
		@Override
		public void redo() {
			if(!refreshOnUndo)
				fireLinkChanged();
		}

		@Override
		public void undo() {
			if(refreshOnUndo)
				fireLinkChanged();
		}
		
	}
	
	public LinksHelper(GraphicalEditPart editPart) {
		super(editPart);
	}
	
	protected Command getCommand(Request request){
		return getPart().getCommand(request);
	}

	public ILink doCreateLink(Map<Object, Object> options) {
		CreateRequest request = new CreateRequest();
		
		request.setFactory(new EMFCreationFactory(RichtextPackage.Literals.LINK));
		request.setType("link create");  //$NON-NLS-1$
		request.getExtendedData().putAll(options);
		
		// An href passed as text is turned into an EMF URI before the part builds its command.
		Object href = request.getExtendedData().get(RichtextPackage.Literals.LINK__HREF);
		if(href instanceof String) {
			href = org.eclipse.emf.common.util.URI.createURI((String) href);
			request.getExtendedData().put(RichtextPackage.Literals.LINK__HREF, href);
		}
		
		Command command = getCommand(request);
		// The chain runs marker(true), then the command, then marker(false). Undo runs in reverse,
		// so the first marker fires after the link change is undone. Redo runs forward, so the
		// last marker fires after the change is reapplied. The first execution fires from neither
		// marker, since only undo and redo are overridden.
		command = (new LinksChangedCommand(true)).chain(command);
		command =command.chain(new LinksChangedCommand(false));
		try
		{
		    this.getPart().getViewer().getEditDomain().getCommandStack().execute(command);
		}
		catch (Exception exc)
		{
		    Status status = new Status(Status.ERROR, CommonUIPlugin.getPlugin().getBundle().getSymbolicName(), "Failed to execute command", exc); //$NON-NLS-1$
		    CommonUIPlugin.getPlugin().getLog().log(status);
		}
		// Adapts whatever the request reports as its new object, even when execution threw.
		return ILinkAdapterFactory.INSTANCE.adapt(request.getNewObject());
	}

	public boolean doDeleteLink(ILink link) {
		Request request = new Request();
		request.getExtendedData().put(BasePackage.Literals.ELEMENT__LINKS, link.getLinkObject());
		request.setType("link delete");  //$NON-NLS-1$
		
		Command command = getCommand(request);
		// The markers are ordered as in link creation so that undo and redo both notify after the
		// link change has been applied.
		command = (new LinksChangedCommand(true)).chain(command);
		command = command.chain(new LinksChangedCommand(false));
		try
        {
            this.getPart().getViewer().getEditDomain().getCommandStack().execute(command);
        }
        catch (Exception exc)
        {
            Status status = new Status(Status.ERROR, CommonUIPlugin.getPlugin().getBundle().getSymbolicName(), "Failed to execute command", exc); //$NON-NLS-1$
            CommonUIPlugin.getPlugin().getLog().log(status);
        }
		// True is returned whether or not execution threw.
		return true;
	}

	public ILink doModifyLink(ILink link, Map<Object, Object> options) {
		Request request = new Request();
		request.getExtendedData().putAll(options);
		// Put after the options are copied, so the link object replaces any links entry the
		// options contain.
		request.getExtendedData().put(BasePackage.Literals.ELEMENT__LINKS, link.getLinkObject());
		request.setType("link update");  //$NON-NLS-1$
		
		// Unlike create and delete, no marker commands are chained here, so undoing or redoing an
		// update fires no links-changed event.
		Command command = getCommand(request);
		
		
		try
        {
            this.getPart().getViewer().getEditDomain().getCommandStack().execute(command);
        }
        catch (Exception exc)
        {
            Status status = new Status(Status.ERROR, CommonUIPlugin.getPlugin().getBundle().getSymbolicName(), "Failed to execute command", exc); //$NON-NLS-1$
	         CommonUIPlugin.getPlugin().getLog().log(status);
	    } 
		return link;
	}

	@SuppressWarnings("unchecked")
	public List<ILink> getLinks() {
		Element elt = getPart().getAdapter(Element.class);
		// Parts that do not adapt to Element have no links.
		if(elt == null)
			return Collections.emptyList();
		return AbstractLinksHelper.toILinks(elt.getLinks());
	}
	
	public URI getResolvedURI(ILink link)
	{
		URI uri = URI.createURI(link.getHREF());
		if(uri == null)
			return null;
		// A relative href is resolved against the URI of the resource holding the link object. If
		// that object is in no resource, there is nothing to resolve against and null is returned.
		if (uri.isRelative() && link.getLinkObject() instanceof EObject)
		{
			Resource r = ((EObject) link.getLinkObject()).eResource();
			if (r == null)
				return null;
			uri = uri.resolve(r.getURI());
		}
		return uri;
	}
}
