/*
 * Collects the outgoing links of a rich text document and tells the base helper when they change.
 * Links come from two places: the links on the element that contains the body, and every flow node
 * in the body that the link adapter factory can adapt. The node links are also recorded in
 * linkToContainer, so that an icon can be chosen by node type. A domain listener, registered on
 * the edit model in the constructor, decides whether an edit touches a link. It calls linksChanged
 * at once, or once at the end of a batch. dispose removes that listener.
 */
package com.ibm.rdm.ui.richtext.ex.parts;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.linking.actions.LinksChangeListener;
import com.ibm.rdm.linking.actions.OutgoingLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.Embed;
import com.ibm.rdm.ui.gef.editmodel.DomainListener;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;
import com.ibm.rdm.ui.richtext.ex.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchPart;

public class RichTextLinksOutgoingHelper extends OutgoingLinksHelper {
	
	 
	protected FlowType contents;
	protected List<LinksChangeListener> listeners;
	

	/**
	 * Kept so that dispose removes the same instance that the constructor registered.
	 */
	private DomainListener linksListener;
	private GraphicalViewer localGraphicalViewer;
    /**
     * Adapted from the part in the constructor; it supplies the resource and the fallback body,
     * and it carries the listener.
     */
    private EditModel editModel;

	/**
	 * The part must adapt to an EditModel, because the listener is added to it straight away.
	 */
	public RichTextLinksOutgoingHelper(IWorkbenchPart part) {
		super(part, null, null);
        editModel = part.getAdapter(EditModel.class);
        editModel.addDomainListener(linksListener = createLinksListener());
	}
   
	@Override
    protected Resource getResource() {
        return editModel.getResource();
    }
    
    protected EObject getEObject() {
        return getResource().getEObject(null);
    }
	
	/**
	 * Called once from the constructor, so an override runs before any field initializers of the
	 * subclass.
	 */
	protected DomainListener createLinksListener() {
		return new LinksListener();
	}
	
	@Override
	public void dispose() {
		editModel.removeDomainListener(linksListener);
	}
	
	/**
	 * Returns the element-level links first, then the inline links of the body. The inline links
	 * are also put into the caller's map, which is not cleared here, so keys already in it are
	 * returned as well. Element links count only when the body's container is an Element.
	 */
	public static List<ILink> gatherLinks (Body body, Map<ILink,EObject> linkToContainer) {
		List<ILink> links = new ArrayList<ILink>();
		if (body.eContainer() instanceof Element) {
			links.addAll(AbstractLinksHelper.toILinks(((Element)body.eContainer()).getLinks()));
		}
		gatherLinksRecursively(body, linkToContainer);
		links.addAll(linkToContainer.keySet());
		return links;
	}

	/**
	 * Depth-first walk. A child that adapts to a link is recorded and not descended into, so links
	 * nested inside a link node are skipped. A node that is not a container, or has a null child
	 * list, ends the branch.
	 */
	private static void gatherLinksRecursively (FlowType flowType, Map<ILink,EObject> linkToContainer) {
		if (flowType instanceof FlowContainer) {
			List<FlowType> children = ((FlowContainer)flowType).getChildren();
			if (children != null) {
				for (FlowType child : children) {
					if (ILinkAdapterFactory.INSTANCE.canAdapt(child)) {
						ILink link = ILinkAdapterFactory.INSTANCE.adapt(child);
						linkToContainer.put(link, child);
					} else {
						gatherLinksRecursively(child, linkToContainer);
					}
				}
			}
		}
	}
	
    /**
     * Climbs from the link's model object to the nearest FlowType that has an id. For example, an
     * anchor without an id inside a paragraph with id p1 gives p1. Returns null for objects that
     * are not flow nodes, or when no ancestor has an id.
     */
    @Override
	public String getElementId(ILink link) {
    	EObject eObj = getEObject(link);
    	
        if(eObj instanceof FlowType){            
            FlowType current = (FlowType)eObj;
            while(current != null && current.getId() == null)
                current = (FlowType) (current.getParent());
                        
            if(current != null) {
                return current.getId();
            } else {
                return null;
            }
        }
        else {
            return null;
        }
	}
    
    @Override
	public String getHighlightAllId(ILink link){
    	return getElementId(link);
	}
    
    /**
     * Caches the part's text viewer once it is found. While the part returns null, every call asks
     * again.
     */
    private GraphicalViewer getLocalGraphicalViewer(){
    	if(localGraphicalViewer == null)
    		localGraphicalViewer = (GraphicalViewer)getPart().getAdapter(GraphicalTextViewer.class);	
    	
    	return localGraphicalViewer;
    }
    
	/**
	 * The map is cleared first, so that links removed since the last call do not linger as keys.
	 */
	public List<ILink> getOutgoingLinks() {
		linkToContainer.clear();
		return gatherLinks(getBody(editModel), linkToContainer);
	}
	
	/**
	 * Prefers the root model of the viewer. Without a viewer it reads the body from the first root
	 * object of the resource, which must be a DocumentRoot.
	 */
	protected Body getBody(EditModel editModel) {
		if(getLocalGraphicalViewer() != null)
			return (Body)getLocalGraphicalViewer().getContents().getModel();
		else
			return ((DocumentRoot)editModel.getResource().getContents().get(0)).getText().getBody();
	}

    /**
     * Delegates to the links helper adapted from the body's edit part, found in the registry of
     * the inherited viewer. Returns null when the body has no edit part.
     */
    @Override
	public ILink modifyLink(ILink link, Map<Object, Object> options) {
		Map registry = getGraphicalViewer().getEditPartRegistry();
		EditPart editPart = (EditPart)registry.get(getBody(editModel));
		if(editPart != null){
			AbstractLinksHelper helper = editPart.getAdapter(AbstractLinksHelper.class);
			return helper.modifyLink(link, options);
		}
		
		return null;
	}
    
    /**
     * The icon follows the kind of node that carries the link. Links that are not in the map, such
     * as element-level links, get null here and so fall through to the generic rich text icon.
     */
    @Override
    public ImageDescriptor getSourceImageDescriptor(ILink link) {
        EObject model = linkToContainer.get(link);

        if (model instanceof Anchor){
            return RichTextActionIds.ICON_HYPERLINK;
        }
        else if (model instanceof Embed) {
            return LinkUtil.getImageDescriptor(((Embed) model).getUri());
        }
        else if (model instanceof ImageType){
            return RichTextActionIds.ICON_INSERT_IMAGE;
        }
        else {
            return LinkUtil.getImageDescriptor(null, MimeTypeRegistry.RICHTEXT);
        }
    }

    /**
     * An alternative text longer than 50 characters is cut to its first 30 and bound into the
     * ellipsis message. A 60-character text becomes 30 characters wrapped by that pattern, while a
     * text of exactly 50 characters is kept whole.
     */
    @Override
	public String getSourceName(ILink link) {
		String text = link.getAlternative();
		if (text.length() > 50) {
			text = text.substring(0, 30);
			text = NLS.bind(Messages.RichTextLinksOutgoingHelper_Dot_Dot_Dot, text);
		}
		return text;
	}
   
	/**
	 * The link is ignored; every link gets the URI of the part's edit model.
	 */
	public URI getSourceURI(ILink link) {
        EditModel editModel = this.getPart().getAdapter(EditModel.class);
        return editModel.getURI();
	}
	
	
	/**
	 * linksChanged, once set, skips further inspection until the change is reported and the flag
	 * is reset. beginBatching holds that report back until endBatchProcessing.
	 */
	protected class LinksListener implements DomainListener {

		protected boolean linksChanged;
		protected boolean beginBatching;
		
		public void beginBatchProcessing() {
			beginBatching = true;
		}

		/**
		 * Checks the node itself, then its descendants depth-first, and stops at the first node
		 * that adapts to a link.
		 */
		private boolean containsLink(FlowType node) {
			if (ILinkAdapterFactory.INSTANCE.canAdapt(node)) {
				return true;
			}
			if (node instanceof FlowContainer) {
				for (FlowType child : ((FlowContainer)node).getChildren()) {
					if (containsLink(child)) {
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Reports at most one change for the whole batch, then leaves batch mode.
		 */
		public void endBatchProcessing() {
			if (linksChanged) {
				linksChanged = false;
				RichTextLinksOutgoingHelper.this.linksChanged();
			}
			beginBatching = false;
		}

		/**
		 * Climbs from the element itself through its parents until a BlockEntity or the root.
		 * Meeting an Anchor first means the edit is inside hyperlink content. For example, text
		 * inside an anchor inside a paragraph gives true, while the paragraph itself stops the
		 * search.
		 */
		private boolean isInsideAnchor(FlowType element){
			FlowType current = element;
			while(current != null){
				if(current instanceof BlockEntity)
					break;
				
				if(current instanceof Anchor){
					return true;
				}
				
				current = current.getParent();
			}
			
			return false;
		}
		
		/**
		 * Three cases mark a change: any edit on a node inside an anchor; a single ADD or REMOVE
		 * in a container's children list, where the added or removed node holds a link; and any
		 * change to an element's links feature. The second case only checks the ADD and REMOVE
		 * event types.
		 */
		public void notifyChanged(Notification notification) {
			if (!linksChanged && notification.getNotifier() instanceof FlowType)  {
				FlowType element  = (FlowType)notification.getNotifier();

				if (isInsideAnchor(element)) {
					linksChanged = true;
				}
				else if (element instanceof FlowContainer) {
					Object feature = notification.getFeature();
					
					if (feature == RichtextPackage.Literals.MIXED_CONTAINER__CHILDREN || 
							feature == RichtextPackage.Literals.ELEMENT_CONTAINER__CHILDREN) {
						if (notification.getEventType() == Notification.ADD) {
							if (containsLink((FlowType)notification.getNewValue())) {
								linksChanged = true;
							}
						} else if (notification.getEventType() == Notification.REMOVE) {
							if (containsLink((FlowType)notification.getOldValue())) {
								linksChanged = true;
							}
						}
					}
				}
			} else if(!linksChanged && notification.getFeature() == BasePackage.Literals.ELEMENT__LINKS) {
				linksChanged = true;
			}
			// Outside a batch the change is reported at once and the flag is reset. Inside a batch
			// it waits for endBatchProcessing.
			if (linksChanged && !beginBatching) {
				linksChanged = false;
				RichTextLinksOutgoingHelper.this.linksChanged();
			}
		}
	}
}
