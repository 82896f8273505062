/*
 * Provides a GEF connection edit part for diagram connections backed by a semantic Element, adding
 * highlight feedback, links tracking and lazily built helper adapters. getAdapter creates each
 * helper on first request and caches it in a field. The fragment helper supplies a location id,
 * and refreshHighlight matches that id against the highlight entries of the workbench part's
 * goto-fragment adapter, then shows the result as source feedback on activation and after each
 * visual refresh. Changes to an element's links fire highlight count events once a count provider
 * exists. Name changes, and adding or removing the part outside viewer initialization, tell the
 * editor's outgoing-links helper to recompute.
 */
package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.ConnectionNodeEditPart;
import com.ibm.rdm.ba.infra.ui.parts.DiagramGraphicalViewer;
import com.ibm.rdm.ba.ui.diagram.decoration.CommentingHelper;
import com.ibm.rdm.ba.ui.diagram.decoration.ElementDescriptionHelper;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BaseObjectCreationEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.DropURIsEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.LinksManagementEditPolicy;
import com.ibm.rdm.ba.ui.util.LinksHelper;
import com.ibm.rdm.ba.ui.util.RequirementSourceHelper;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.ui.gef.editor.IFragment;
import com.ibm.rdm.ui.gef.editor.IGotoFragment;
import com.ibm.rdm.ui.gef.editpolicies.DecorationEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.FragmentHoverEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.SelectionNotifierEditPolicy;
import com.ibm.rdm.ui.gef.highlight.Highlight;
import com.ibm.rdm.ui.gef.highlight.HighlightEditPolicy;
import com.ibm.rdm.ui.gef.highlight.HighlightEntry;
import com.ibm.rdm.ui.gef.highlight.HighlightRequest;
import com.ibm.rdm.ui.gef.highlight.IHighlightCountProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.requests.SelectionRequest;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Base class for connections that can be the source of a link or requirement element
 */
public abstract class DecoratedElementConnectionEditPart extends ConnectionNodeEditPart
{
    protected AbstractLinksHelper linksHelper;
    protected ElementDescriptionHelper descriptionHelper;
    protected CommentingHelper commentingHelper;
    /**
     * Stays null until IHighlightCountProvider is requested through getAdapter, and
     * handleNotificationEvent fires count changes only while it is set.
     */
    protected IHighlightCountProvider highlightCountProvider;
    protected RequirementSourceHelper requirementSourceHelper;
    /**
     * Caches the workbench part's adapter lookup; a null result is not cached, so getGotoFragment
     * repeats the lookup on every call until it finds one.
     */
    protected IGotoFragment gotoFragment = null;

    public DecoratedElementConnectionEditPart(View view) 
    {
        super(view);
    }
    
    /**
     * Highlighting is refreshed after super.activate because refreshHighlight does nothing while
     * isActive() is false.
     */
    public void activate()
    {
        super.activate();
        refreshHighlight();
    }

    /**
     * The creation policy is installed before the inherited defaults and the rest after them, so a
     * role installed later replaces any policy super put under the same role key.
     */
    protected void createDefaultEditPolicies()
    {
        installEditPolicy("CreationPolicy", new BaseObjectCreationEditPolicy());
        super.createDefaultEditPolicies();
        installEditPolicy("HandleDecoration", new DecorationEditPolicy());
        installEditPolicy("LinksManagement", new LinksManagementEditPolicy());
        installEditPolicy("Highlight", new HighlightEditPolicy());
        installEditPolicy("drop_uris_role", new DropURIsEditPolicy());
        installEditPolicy("FragmentHover", new FragmentHoverEditPolicy());
        installEditPolicy("SelectionNotifier", new SelectionNotifierEditPolicy());
    }
    
    /**
     * The fragment and requirement-source helpers need a resolved semantic Element. When it is
     * null they return null and are built again on the next request, while the other helpers are
     * always created.
     */
    public Object getAdapter(Class key) 
    {
        if(ElementDescriptionHelper.class.equals(key)) 
        {
            if(descriptionHelper == null) 
            {
                descriptionHelper = new ElementDescriptionHelper(this);
            }
            return descriptionHelper;
        } 
        
        if(AbstractLinksHelper.class.equals(key)) 
        {
            if(linksHelper == null) 
            {
                linksHelper = new LinksHelper(this);
            }
            return linksHelper;
        } 
        
        if(IFragment.class == key) 
        {
            if(commentingHelper == null) 
            {
                Element element = (Element)resolveSemanticElement();
                if(element != null)
                    commentingHelper = new CommentingHelper(element);
            }
            return commentingHelper;
        }
        
        if(key == IRequirementSource.class) 
        {
            if(requirementSourceHelper == null)
            {
                Element element = (Element)resolveSemanticElement();
                if(element != null)
                    requirementSourceHelper = new RequirementSourceHelper(this, element);
            }
            return requirementSourceHelper;
        }

        if(key == IHighlightCountProvider.class)
        {
            if(highlightCountProvider == null)
            {
                // Provider creation is handed to the linking facade; once it is cached, link
                // additions and removals start firing count changes.
                highlightCountProvider = LinkingFacade.getInstance().createHighlightCountProvider(this);
            }
            return highlightCountProvider;
        }

        return super.getAdapter(key);
    }
    
    /**
     * Reconciles children with model children by object identity, creating missing parts through
     * createChildOverride. Example: children [A,B,C], model [B,C]: at index 0 B is found in the
     * map and moved to 0, giving [B,A,C]; at index 1 C is moved to 1, giving [B,C,A]; the loop
     * ends at 2, so A is removed.
     */
    protected void refreshChildren() 
    {
        Map modelToEditPart = new HashMap();
        List children = getChildren();
        int i; 
        // The model-to-part map is built first so that a part already present at another index can
        // be moved rather than recreated.
        for (i = 0; i < children.size(); i++) {
            EditPart editPart = (EditPart) children.get(i);
            modelToEditPart.put(editPart.getModel(), editPart);
        }
        
        List modelObjects = getModelChildren();
        for (i = 0; i < modelObjects.size(); i++) {
            Object model = modelObjects.get(i);

            // Do a quick check to see if editPart[i] == model[i]
            if (i < children.size()
                && ((EditPart)children.get(i)).getModel() == model)
                continue;

            // Look to see if the EditPart is already around but in the wrong location
            EditPart editPart = (EditPart)modelToEditPart.get(model);
            if (editPart != null) {
                reorderChild(editPart, i);
            } else {
                // An editpart for this model doesn't exist yet.  Create and insert one.
                editPart = createChildOverride(model);
                addChild(editPart, i);
            }
        }
        // Parts from the last model index onward are copied out before removal, because removing
        // while indexing the same children list would shift positions.
        List trash = new ArrayList();
        for (; i < children.size(); i++) {
            trash.add(children.get(i));
        }
        for (i = 0; i < trash.size(); i++) {
            EditPart ep = (EditPart) trash.get(i); 
            removeChild(ep);
        }
        
    }

    protected EditPart createChildOverride(Object model) 
    {
        // creates the child through the viewer's edit part factory
        return getViewer().getEditPartFactory().createEditPart(this, model);
    }
    
    /**
     * Highlighting is reapplied after each visual refresh so the feedback matches the current
     * state.
     */
    protected void refreshVisuals() 
    {
        super.refreshVisuals();
        refreshHighlight();
    }
    
    protected IGotoFragment getGotoFragment()
    {
        if(gotoFragment == null)
        {
            // The viewer stores the workbench part under the string form of the IWorkbenchPart
            // class, not under the class object.
            IWorkbenchPart part = (IWorkbenchPart) getViewer().getProperty(IWorkbenchPart.class.toString());
            gotoFragment = (part == null) ? null : part.getAdapter(IGotoFragment.class); 
        }
        return gotoFragment;
    }

    protected IFragment getFragment() 
    {
        return (IFragment) getAdapter(IFragment.class);
    }    

    /**
     * The local gotoFragment shadows the field and is filled through the lazy getter. Feedback is
     * shown only when the part is active and the fragment, goto-fragment and location id all
     * exist; otherwise nothing is sent.
     */
    protected void refreshHighlight()
    {
        if(isActive()) 
        {
            HighlightRequest r = new HighlightRequest();
            IGotoFragment gotoFragment = getGotoFragment();
            IFragment fragment = getFragment();
            if(fragment != null)
            {
                String id = fragment.getLocationId(); 
                if((gotoFragment != null) && (id != null)) 
                {
                    // For each Highlight kind, every entry whose id equals this fragment's
                    // location id sets that kind's occurrence count on the request, so when
                    // several entries match, the last one visited wins.
                    for(Highlight highlight : Highlight.values())
                    {
                        Set<HighlightEntry> entries = gotoFragment.getHighlightEntries(highlight); 
                        if(entries != null)
                        {
                            for(HighlightEntry entry : entries)
                            {
                                if(entry.getId().equals(id))
                                    r.setHighlightInfo(highlight, entry.getOccurrences());
                            }
                        }
                    }
                    
                    showSourceFeedback(r);    
                }
            }
        }
    }

    /**
     * Only single ADD and REMOVE events on the links feature carry a Link here; other event types
     * leave link null and fire nothing.
     */
    protected void handleNotificationEvent(Notification event)
    {
        if(highlightCountProvider != null && event.getFeature() == BasePackage.Literals.ELEMENT__LINKS)
        {
            Link link = null;
            if(event.getEventType() == Notification.ADD) 
            {
                link = (Link) event.getNewValue();
            } else if(event.getEventType() == Notification.REMOVE) 
            {
                link = (Link) event.getOldValue();
            }
            if(link != null)
            {
                // Requirement links are counted under REQUIREMENT, and every other link under
                // LINK.
                Highlight highlight = LinkingFacade.getInstance().isRequirementLink(ILinkAdapterFactory.INSTANCE.adapt(link))
                        ? Highlight.REQUIREMENT
                        : Highlight.LINK;
                LinkingFacade.getInstance().fireHighlightCountChanged(highlightCountProvider, highlight);
            }
        }
        //if the source's name changes, make sure to update the links outline
        if (event.getFeature() == BasePackage.Literals.ELEMENT__NAME)
        {
            // The outgoing-links helper is taken from the editor part of the viewer's edit domain,
            // which must be a DefaultEditDomain for this cast.
            AbstractLinksOutgoingHelper helper = ((DefaultEditDomain)this.getViewer().getEditDomain()).getEditorPart().getAdapter(AbstractLinksOutgoingHelper.class);
            if (helper != null)
            {
                helper.linksChanged();
            }
        }

        // The superclass still receives every event, including those handled above.
        super.handleNotificationEvent(event);
    }
    
    /**
     * Register this model's EditPart in the EditPartRegistry
     */
    protected void registerModel() {
        // Besides the inherited registration, the part is also entered under elementGuid so it can
        // be looked up by that key.
        super.registerModel();
        // If this model has an entity ID in the registry, use it as a key. 
        if (elementGuid != null)
            getViewer().getEditPartRegistry().put(elementGuid, this);          
    }
    
    /**
     * Unregister this model's EditPart from the EditPartRegistry
     */
    protected void unregisterModel() {
        Map registry = getViewer().getEditPartRegistry();
        // If this model has an entity ID in the registry, remove it as a key. 
        if (elementGuid != null && registry.get(elementGuid) == this)
            registry.remove(elementGuid);
        super.unregisterModel();
    }
    
    /**
     * A selection request on this connection is turned into a direct edit request
     * on the primary child, if there is one; otherwise the request is handled normally.
     */
    public void performRequest(Request request) {
        if (request instanceof org.eclipse.gef.requests.SelectionRequest) {
            EditPart editPart = this.getPrimaryChildEditPart();
            if (editPart != null) {
                // The child is revealed before it receives a request of type "direct edit"; the
                // original selection request then goes no further.
                this.getViewer().reveal(editPart);

                DirectEditRequest req = new DirectEditRequest();
                req.setType("direct edit");
                editPart.performRequest(req);
                return;
            }
        }
        super.performRequest(request);
    }
    
    /**
     * Fires AbstractLinksOutgoingHelper.linksChanged when the connection part is removed.
     */
    public void removeNotify() {
        // No outgoing-links notification is sent while a diagram viewer is still initializing, and
        // the helper is told before super.removeNotify runs.
        if (this.getViewer() instanceof DiagramGraphicalViewer) {
            if ( !((DiagramGraphicalViewer)this.getViewer()).isInitializing()) {
                AbstractLinksOutgoingHelper helper = ((DefaultEditDomain)this.getViewer().getEditDomain()).getEditorPart().getAdapter(AbstractLinksOutgoingHelper.class);
                if (helper != null) {
                    helper.linksChanged();
                }
            }
        }
        super.removeNotify();
    }
    
    /**
     * Makes sure the AbstractLinksOutgoingHelper knows about the 
     * links to elements on restore
     */
    public void addNotify() {
        super.addNotify();
        
        // The notification happens after super.addNotify, so the part is already in place when the
        // helper recomputes.
        if (this.getViewer() instanceof DiagramGraphicalViewer) {
            //during restore the connection has not been attached to the links, but it has
            //been created, this will make sure that the helper gets the opportunity to 
            //recalculate the links, looking up guids 
            if ( !((DiagramGraphicalViewer)this.getViewer()).isInitializing()) {
                AbstractLinksOutgoingHelper helper = ((DefaultEditDomain)this.getViewer().getEditDomain()).getEditorPart().getAdapter(AbstractLinksOutgoingHelper.class);
                if (helper != null) {
                    //only fire if the element has links
                    if (this.getNotationView() != null) {                      
                        // Notification is limited to views whose element is an Element with a
                        // non-empty links list; a view with no element or no links sends nothing.
                        if (this.getNotationView().getElement() instanceof Element) {
                            Element element = (Element)this.getNotationView().getElement();
                            if ( ! element.getLinks().isEmpty()) {
                                helper.linksChanged();                    
                            }
                        }
                    }
                }
                
            }
        }
    }
    
}
