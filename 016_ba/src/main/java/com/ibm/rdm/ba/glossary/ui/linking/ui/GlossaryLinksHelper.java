/*
 * Creates, updates and deletes links on a glossary edit part by sending typed GEF requests ("link
 * create", "link update", "link delete") to the part, then running the command it returns on the
 * editor's command stack so the change can be undone. Each such command is wrapped between two
 * LinksChangedCommand markers so listeners get fireLinkChanged after the model change on execute,
 * redo and undo alike. Exceptions while executing are logged to the EMF common UI plugin log
 * instead of thrown. The reading methods list the links held by the part's Element and resolve a
 * link's relative href against its containing resource.
 */
package com.ibm.rdm.ba.glossary.ui.linking.ui;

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

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.ui.CommonUIPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

public class GlossaryLinksHelper extends AbstractLinksHelper {

	/**
	 * Marker command with no model effect whose only job is to call fireLinkChanged; refreshOnUndo
	 * decides whether it fires on undo or on execute/redo, so one instance of each kind brackets a
	 * real command.
	 */
	private class LinksChangedCommand extends Command {

		private boolean refreshOnUndo = true;

		public LinksChangedCommand(boolean refreshOnUndo) {
			super("LinksChanged");
			this.refreshOnUndo = refreshOnUndo;
		}

		/**
		 * Execute delegates to redo so a first run and a redo behave the same.
		 */
		public void execute() {
			redo();
		}

		public void redo() {
			if (!refreshOnUndo)
				fireLinkChanged();
		}

		public void undo() {
			if (refreshOnUndo)
				fireLinkChanged();
		}
	}

	public GlossaryLinksHelper(GraphicalEditPart editPart) {
		super(editPart);
	}

	public ILink createLink(Map<Object, Object> options) {
		return doCreateLink(options);
	}

	public ILink doCreateLink(Map<Object, Object> options) {
		CreateRequest request = new CreateRequest();
		// The factory builds a richtext Link; the caller's options are copied into the request's
		// extended data so the part's command sees attributes such as href and title.
		request.setFactory(new EMFCreationFactory(RichtextPackage.Literals.LINK));
		request.setType("link create");
		request.getExtendedData().putAll(options);
		Object href = request.getExtendedData().get(RichtextPackage.Literals.LINK__HREF);

		// A String href is replaced by an EMF URI in the request, e.g. "terms/t1" becomes URI
		// terms/t1; any other value, including an existing URI or null, passes through unchanged.
		if (href instanceof String) {
			href = URI.createURI((String) href);
			request.getExtendedData().put(RichtextPackage.Literals.LINK__HREF, href);
		}

		Command command = getPart().getCommand(request);
		// Order is leading marker, real command, trailing marker: on execute the trailing marker
		// fires after the link exists, and on undo the chain runs in reverse so the leading marker
		// fires after the link is gone.
		command = new LinksChangedCommand(true).chain(command).chain(new LinksChangedCommand(false));

		// Execution errors are logged under the EMF common UI plugin's bundle name rather than
		// propagated, so the caller still gets a return value.
		try {
			getPart().getViewer().getEditDomain().getCommandStack().execute(command);
		} catch (Exception exc) {
			Status status = new Status(IStatus.ERROR, CommonUIPlugin.getPlugin().getBundle().getSymbolicName(), "Failed to execute command", exc);
			CommonUIPlugin.getPlugin().getLog().log(status);
		}
		// The new object is taken from the request's creation factory and adapted to an ILink for
		// the caller.
		return ILinkAdapterFactory.INSTANCE.adapt(request.getNewObject());
	}

	public boolean deleteLink(ILink link) {
		return doDeleteLink(link);
	}

	public boolean doDeleteLink(ILink link) {
		Request request = new Request();
		// The link's underlying object is passed under the Element links feature key so the part's
		// command knows which link to remove.
		request.getExtendedData().put(BasePackage.Literals.ELEMENT__LINKS, link.getLinkObject());
		request.setType("link delete");

		Command command = getPart().getCommand(request);
		// Marker order matches create and modify; the leading marker fires on undo and the
		// trailing one on execute/redo.
		command = new LinksChangedCommand(true).chain(command).chain(new LinksChangedCommand(false));

		try {
			getPart().getViewer().getEditDomain().getCommandStack().execute(command);
		} catch (Exception exc) {
			Status status = new Status(IStatus.ERROR, CommonUIPlugin.getPlugin().getBundle().getSymbolicName(), "Failed to execute command", exc);
			CommonUIPlugin.getPlugin().getLog().log(status);
		}

		return true;
	}

	public ILink modifyLink(ILink link, Map<Object, Object> options) {
		return doModifyLink(link, options);
	}

	public ILink doModifyLink(ILink link, Map<Object, Object> options) {
		Request request = new Request();
		// Options go in first and the links key last, so an options entry under that key is
		// overwritten by the link being modified.
		request.getExtendedData().putAll(options);
		request.getExtendedData().put(BasePackage.Literals.ELEMENT__LINKS, link.getLinkObject());
		request.setType("link update");

		Command command = getPart().getCommand(request);
		command = new LinksChangedCommand(true).chain(command).chain(new LinksChangedCommand(false));

		try {
			getPart().getViewer().getEditDomain().getCommandStack().execute(command);
		} catch (Exception exc) {
			Status status = new Status(IStatus.ERROR, CommonUIPlugin.getPlugin().getBundle().getSymbolicName(), "Failed to execute command", exc);
			CommonUIPlugin.getPlugin().getLog().log(status);
		}

		// Returns the link that was passed in rather than a new adapter.
		return link;
	}

	public List<ILink> getLinks() {
		// The part is asked for its Element adapter; a part without one yields an empty list
		// instead of null.
		Element elt = getPart().getAdapter(Element.class);
		if (elt == null)
			return Collections.emptyList();
		return AbstractLinksHelper.toILinks(elt.getLinks());
	}

	public URI getResolvedURI(ILink link) {
		URI uri = URI.createURI(link.getHREF());
		if (uri == null) {
			return null;
		}
		// resolve against doc url
		if (uri.isRelative() && link.getLinkObject() instanceof EObject) {
			Resource resource = ((EObject) link.getLinkObject()).eResource();
			if (resource == null) {
				return null;
			}
			return uri.resolve(resource.getURI());
		} else {
			return uri;
		}
	}

}
