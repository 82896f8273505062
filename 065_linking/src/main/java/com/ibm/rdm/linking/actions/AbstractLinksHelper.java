/*
 * Manages the links popup for one graphical edit part, on top of the figure geometry and model
 * access that DecorationTargetHelper provides. Subclasses supply the links and the create, modify
 * and delete work. The public createLink, modifyLink and deleteLink wrap those hooks and then
 * report the change to the editor's AbstractLinksOutgoingHelper, which is found once through the
 * editor part's adapter and then kept. Opening a link resolves its HREF to a URI, normalizes it
 * through the link object's resource set when there is one, and opens an editor on the result.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.linking.ui.BaseMessages;
import com.ibm.rdm.linking.ui.LinkManagementControl;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

public abstract class AbstractLinksHelper extends DecorationTargetHelper {

	/**
	 * Written only through setAddMode and read back through getAddMode.
	 */
	boolean addMode = false;
	/**
	 * Filled lazily by getOutgoingHelper and kept once non-null; while the lookup fails it stays
	 * null, and the next notification tries again.
	 */
	private AbstractLinksOutgoingHelper helper;

	public AbstractLinksHelper(GraphicalEditPart editPart) {
		super(editPart);
	}

	@Override
	public String getLabel() {
		return BaseMessages.AbstractLinksHelper_LinksTitle;
	}

	/**
	 * The editor input wins when the edit domain is a DefaultEditDomain with an editor part, and
	 * that input must be a URIEditorInput for the cast to succeed.
	 */
	public URI getSourceURI() {
		URI uri = null;
		EditDomain editDomain = getPart().getViewer().getEditDomain();
		IEditorPart editorPart = null;
		if (editDomain instanceof DefaultEditDomain) {
			editorPart = ((DefaultEditDomain) editDomain).getEditorPart();
		}
		if (editorPart != null) {
			uri = ((URIEditorInput) editorPart.getEditorInput()).getURI();
		} else if (getPart().getModel() instanceof EObject) {
			Resource resource = ((EObject) getPart().getModel()).eResource();
			if (resource != null) {
				uri = resource.getURI();
			}
		}
		return uri;
	}

	@Override
	public IInformationControl createControl(Shell parent) {
		return new LinkManagementControl(parent);
	}

	public abstract List<ILink> getLinks();

	/**
	 * A null link from doCreateLink is returned as is and sends no notification. The relation
	 * "reqArtifact" sends a REQUIREMENT event; any other relation, including null, sends a LINK
	 * event.
	 */
	public ILink createLink(Map<Object, Object> options) {
		ILink link = doCreateLink(options);
		if (link == null)
			return null;
		if (link.getRelation() != null && link.getRelation().equals("reqArtifact"))
			notifyRequirementsChanged();
		else
			notifyLinksChanged();

		return link;
	}

	protected abstract ILink doCreateLink(Map<Object, Object> options);

	/**
	 * The notification fires whatever doModifyLink returns, even null. The relation is read from
	 * the link argument after the modification has run.
	 */
	public ILink modifyLink(ILink link, Map<Object, Object> options) {
		ILink returnValue = doModifyLink(link, options);
		if (link.getRelation() != null && link.getRelation().equals("reqArtifact"))
			notifyRequirementsChanged();
		else
			notifyLinksChanged();
		return returnValue;
	}

	protected abstract ILink doModifyLink(ILink link, Map<Object, Object> options);

	/**
	 * Listeners are notified even when doDeleteLink reports false.
	 */
	public boolean deleteLink(ILink link) {
		boolean returnValue = doDeleteLink(link);
		if (link.getRelation() != null && link.getRelation().equals("reqArtifact"))
			notifyRequirementsChanged();
		else
			notifyLinksChanged();
		return returnValue;
	}

	/**
	 * Returns the outgoing helper, looking it up from the editor while it is not yet known. Only a
	 * DefaultEditDomain exposes the editor part, so other edit domains produce no notification.
	 */
	private AbstractLinksOutgoingHelper getOutgoingHelper() {
		if (helper == null) {
			EditDomain domain = getPart().getViewer().getEditDomain();
			if (domain instanceof DefaultEditDomain) {
				IEditorPart part = ((DefaultEditDomain) domain).getEditorPart();
				if (part != null)
					helper = (AbstractLinksOutgoingHelper) part.getAdapter(AbstractLinksOutgoingHelper.class);
			}
		}
		return helper;
	}

	/**
	 * The outgoing helper compares its cached links before passing the event on, so listeners may
	 * hear nothing if the link set is unchanged.
	 */
	protected void notifyRequirementsChanged() {
		AbstractLinksOutgoingHelper outgoingHelper = getOutgoingHelper();
		if (outgoingHelper != null) {
			com.ibm.rdm.linking.actions.LinksChangeListener.LinkChangeEvent event = new LinksChangeListener.LinkChangeEvent(
					LinksChangeListener.LinkChangeEvent.LinkChangeType.REQUIREMENT);
			outgoingHelper.linksChanged(event);
		}

	}

	protected void notifyLinksChanged() {
		AbstractLinksOutgoingHelper outgoingHelper = getOutgoingHelper();
		if (outgoingHelper != null) {
			LinksChangeListener.LinkChangeEvent event = new LinksChangeListener.LinkChangeEvent(
					LinksChangeListener.LinkChangeEvent.LinkChangeType.LINK);
			outgoingHelper.linksChanged(event);
		}
	}

	/**
	 * Uses the event-less path, so listeners receive linksChanged() with no change type.
	 */
	protected void fireLinkChanged() {
		AbstractLinksOutgoingHelper outgoingHelper = getOutgoingHelper();
		if (outgoingHelper != null) {
			outgoingHelper.linksChanged();
		}
	}

	protected abstract boolean doDeleteLink(ILink link);

	/**
	 * Base implementation has no query key.
	 */
	public String getQueryKey() {
		return null;
	}

	public URI getResolvedURI(ILink link) {
		return URI.createURI(link.getHREF(), true);
	}

	/**
	 * Both target lookups hand this helper to the LinkingFacade singleton along with the link.
	 */
	public ImageDescriptor getTargetImageDescriptor(ILink link) {
		return LinkingFacade.getInstance().getTargetImageDescriptor(this, link);
	}

	public String getTargetName(ILink link) {
		return LinkingFacade.getInstance().getTargetName(this, link);
	}

	/**
	 * Uses the edit part itself when it is an IFragment, otherwise its IFragment adapter. The
	 * result is null when neither applies.
	 */
	public IFragment getSelectedFragment() {
		IFragment fragment = null;
		GraphicalEditPart editpart = getPart();
		if (editpart instanceof IFragment) {
			fragment = (IFragment) editpart;
		} else {
			fragment = (IFragment) editpart.getAdapter(IFragment.class);
		}
		return fragment;
	}

	/**
	 * A null URI from normalize ends the call quietly, without opening an editor.
	 */
	public void openLink(ILink link) {
		URI uri = normalize(link, getResolvedURI(link));
		if (uri == null) {
			return;
		}
		EditorInputHelper.openEditor(uri);
	}

	/**
	 * For an EObject link object, the URI goes through its resource set's URIConverter, which
	 * needs that object to sit in a resource inside a resource set. Any other link object leaves
	 * the URI unchanged.
	 */
	private URI normalize(ILink link, URI uri) {
		Object linkObject = link.getLinkObject();
		if (linkObject instanceof EObject) {
			return ((EObject) linkObject).eResource().getResourceSet().getURIConverter().normalize(uri);
		}
		return uri;
	}

	/**
	 * Generates a zero-sized area offset from the reference point, or falls
	 * back to the figure's extent when no point is given.
	 */
	@Override
	public Rectangle getSubjectArea(Point referencePoint) {
		if (referencePoint != null) {
			// For example, a reference point of (300, 200) yields Rectangle(200, 175, 0, 0).
			return new Rectangle(referencePoint.x - 100, referencePoint.y - 25, 0, 0);
		} else {
			return super.getSubjectArea(referencePoint);
		}
	}

	/**
	 * Set true if the helper is being used to add a new link instead of
	 * managing existing links
	 */
	public void setAddMode(boolean addMode) {
		this.addMode = addMode;
	}

	/**
	 * @return true if the helper is in add mode
	 */
	public boolean getAddMode() {
		return addMode;
	}

	/**
	 * Resolve all the links to ILinks and return as a new List.
	 * 
	 * @param links
	 *            - a list of links computed somewhere
	 * @return - a list of ILink resolved objects
	 */
	public static List<ILink> toILinks(List links) {
		// Order is kept and elements that the adapter factory cannot turn into an ILink are
		// dropped, so the result can be shorter than the input.
		List<ILink> list = new ArrayList<ILink>();
		for (Object link : links) {
			ILink ilink = ILinkAdapterFactory.INSTANCE.adapt(link);
			if (ilink != null)
				list.add(ilink);
		}
		return list;
	}

}
