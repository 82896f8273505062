/*
 * Base edit part for diagram element shapes: it stacks a subclass-supplied shape inside a
 * subclass-supplied plate, installs a fixed set of edit policies, and creates helper adapters
 * lazily in getAdapter. Every command from the superclass is wrapped in a transactional composite
 * on the editing domain. Each visual refresh pulls highlight entries from the workbench part's
 * IGotoFragment adapter. Changes to the element's links or name, and adding or removing the part
 * outside viewer initialization, tell the editor's outgoing-links helper that links changed.
 * Deactivation clears every cached helper and figure field.
 */
package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.commands.CommandProxy;
import com.ibm.rdm.ba.infra.ui.commands.CompositeTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.ShapeNodeEditPart;
import com.ibm.rdm.ba.infra.ui.editpolicies.OpenEditPolicy;
import com.ibm.rdm.ba.infra.ui.figures.ConstrainedToolbarLayout;
import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.parts.DiagramGraphicalViewer;
import com.ibm.rdm.ba.ui.diagram.decoration.CommentingHelper;
import com.ibm.rdm.ba.ui.diagram.decoration.ElementDescriptionHelper;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BAHaloEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BAResizableShapeEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.BaseObjectCreationEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.DropURIsEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.policies.LinksManagementEditPolicy;
import com.ibm.rdm.ba.ui.diagram.figures.IElementFigure;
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

import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.LayoutEditPolicy;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.ui.IWorkbenchPart;

public abstract class DecoratedElementShapeEditPart extends ShapeNodeEditPart{

	/**
	 * The helper fields below start null, are created on first request in getAdapter, and are
	 * reset to null in deactivate.
	 */
	protected AbstractLinksHelper linksHelper;
	
	protected ElementDescriptionHelper descriptionHelper;
	
	protected CommentingHelper commentingHelper;
	
	protected RequirementSourceHelper requirementSourceHelper;
	
	protected IHighlightCountProvider highlightCountProvider;
	
	/**
	 * Set by createNodeFigure; while null, getContentPane falls back to the superclass pane.
	 */
	protected IFigure contentPane;
	/**
	 * Never assigned here; addFixedChild reuses the name label only when this holds an
	 * IElementFigure.
	 */
	protected IFigure primaryShape;
        
       
	/**
	 * Cached by getGotoFragment; it stays null when the viewer has no workbench part, so the
	 * lookup repeats on each call.
	 */
	protected IGotoFragment gotoFragment = null;
	
    public DecoratedElementShapeEditPart(View view) {
        super(view);
    }

    
    public void activate() {
    	super.activate();
    }

	protected void createDefaultEditPolicies() {
		// Installed before the superclass defaults; a default installed under the same role key
		// would replace it.
		installEditPolicy("CreationPolicy", new BaseObjectCreationEditPolicy());
		super.createDefaultEditPolicies();
		installEditPolicy("HandleDecoration", new DecorationEditPolicy());
		installEditPolicy("LinksManagement", new LinksManagementEditPolicy());
		installEditPolicy("Highlight", new HighlightEditPolicy());
		installEditPolicy(EditPolicy.LAYOUT_ROLE, createLayoutEditPolicy());
		installEditPolicy("drop_uris_role", new DropURIsEditPolicy());
		// Open requests delegate to this part's getOpenCommand, so overriding that method changes
		// what opening does.
		installEditPolicy("OpenPolicy", new OpenEditPolicy() {
			protected Command getOpenCommand(Request request) {
				return DecoratedElementShapeEditPart.this.getOpenCommand(request);
			}
		});
		installEditPolicy("Selection Feedback", new BAHaloEditPolicy());
		installEditPolicy("FragmentHover", new FragmentHoverEditPolicy());
		installEditPolicy("SelectionNotifier", new SelectionNotifierEditPolicy());
	}
	
	public EditPolicy getPrimaryDragEditPolicy() {
		return new BAResizableShapeEditPolicy();
	}
	
	/**
	 * Opening runs a direct edit on the primary "Name" child; if there is no such child, executing
	 * the command does nothing.
	 */
	public Command getOpenCommand(Request request) {
		return new Command("Open") {
			public void execute() {
				performDirectEditRequest(new DirectEditRequest());
			}
		};
	}

	/**
	 * The special keys are answered only while a semantic element resolves; otherwise, and for any
	 * other key, the superclass answers.
	 */
	public Object getAdapter(Class key) {
		if(resolveSemanticElement() != null){
			if (Element.class.equals(key) && resolveSemanticElement() instanceof Element) {
				return resolveSemanticElement();
			}
			if (ElementDescriptionHelper.class.equals(key)) {
				if(descriptionHelper == null)
					descriptionHelper = new ElementDescriptionHelper(this);
				return descriptionHelper;
			}
			if (AbstractLinksHelper.class.equals(key)) {
				if(linksHelper == null)
					linksHelper = new LinksHelper(this);
				return linksHelper;
			}
			if(IFragment.class == key) {
				// Left null when the element does not resolve, so callers asking for IFragment
				// must handle a null result.
				if(commentingHelper == null){
					Element element = (Element)resolveSemanticElement();
					if(element != null)
						commentingHelper = new CommentingHelper(element);
				}
				return commentingHelper;
			}
			if(key == IRequirementSource.class) {
				if(requirementSourceHelper == null){
					Element element = (Element)resolveSemanticElement();
					requirementSourceHelper = new RequirementSourceHelper(this, element);
				}
				return requirementSourceHelper;
			}
			if(key == IHighlightCountProvider.class) {
				if(highlightCountProvider == null){
					// Once this provider exists, handleNotificationEvent starts firing
					// highlight-count changes for link additions and removals.
					highlightCountProvider = LinkingFacade.getInstance().createHighlightCountProvider(this);
					return highlightCountProvider;
				}
				return highlightCountProvider;
			}
		}
		return super.getAdapter(key);
	}
	
	/**
	 * 
	 * @return layout edit policy for this edit-part
	 * 
	 */
	protected LayoutEditPolicy createLayoutEditPolicy() {		
		
		// Move and create requests get no command, and getTargetEditPart returns null for them, so
		// this part is never their target; children keep their own primary drag policy or else get
		// a non-resizable one.
		LayoutEditPolicy result = new LayoutEditPolicy() {

			protected EditPolicy createChildEditPolicy(EditPart child) {
					EditPolicy result = child.getEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE);
				if (result == null) {					
					result = new NonResizableEditPolicy();
				}
				return result;
			}		
			
			protected Command getMoveChildrenCommand(Request request) {
				return null;
			}			
			
			
			protected Command getCreateCommand(CreateRequest request) {
				return null;
			}

			public EditPart getTargetEditPart(Request request) {
				if (RequestConstants.REQ_MOVE.equals(request.getType())
					|| RequestConstants.REQ_CREATE.equals(request.getType())) {
					return null;
				}
				return super.getTargetEditPart(request);
			}
		};
		return result;
	}


	protected abstract IFigure createNodeShape();
	
	/**
	 * For "fixed" children like the name label, the label of the primary
	 * shape is handed to the child edit part instead of adding a new visual.
	 */
	protected boolean addFixedChild(EditPart childEditPart) {
		// The name label child is bound to the label already inside the primary shape, and true
		// tells addChildVisual to add no figure.
		if (childEditPart instanceof ElementNameEditPart) {
			if (getPrimaryShape() instanceof IElementFigure) {
				((ElementNameEditPart) childEditPart)
						.setLabel(((IElementFigure) getPrimaryShape())
								.getNameLabel());
				return true;
			}
		}
		return false;
	}

	/**
	 * For "fixed" children like the name label a figure will
	 * exist and no removal operations are needed.
	 */
	protected boolean removeFixedChild(EditPart childEditPart) {
		// Always false, so removeChildVisual always falls through to the superclass.
		return false;
	}

	protected void addChildVisual(EditPart childEditPart, int index) {

		if (addFixedChild(childEditPart)) {
			return;
		}
		// The requested index is ignored; -1 appends the child figure at the end of the content
		// pane.
		super.addChildVisual(childEditPart, -1);
	}

	/**
	 * For "fixed" children like the name label a figure will
	 * exist and no removal operations are needed.
	 */

	protected void removeChildVisual(EditPart childEditPart) {

		if (removeFixedChild(childEditPart)) {
			return;
		}
		super.removeChildVisual(childEditPart);
	}

	protected abstract NodeFigure createNodePlate();
	
	protected NodeFigure createNodeFigure() {
		NodeFigure figure = createNodePlate();

		// StackLayout makes the shape fill the plate; the shape itself then becomes the content
		// pane.
		figure.setLayoutManager(new StackLayout());

		IFigure shape = createNodeShape();
		figure.add(shape);
		contentPane = setupContentPane(shape);
		return figure;
	}

	protected IFigure setupContentPane(IFigure nodeShape) {
		// An existing layout on the shape is kept; otherwise children are stacked with 5 device
		// pixels of spacing, converted to logical units.
		if (nodeShape.getLayoutManager() == null) {
			ConstrainedToolbarLayout layout = new ConstrainedToolbarLayout();
			layout.setSpacing(HiMetricMapMode.INSTANCE.DPtoLP(5));
			nodeShape.setLayoutManager(layout);
		}
		return nodeShape; // use nodeShape itself as contentPane
	}

	public IFigure getContentPane() {
		if (contentPane != null) {
			return contentPane;
		}
		return super.getContentPane();
	}

	public IFigure getPrimaryShape() {
		return primaryShape;
	}

	public EditPart getPrimaryChildEditPart() {
		return getChildBySemanticHint("Name");
	}
	
	
	protected void performDirectEditRequest(Request request) {
		EditPart editPart = getPrimaryChildEditPart();
		if (editPart != null) {
			// The child is scrolled into view before it receives the request.
			getViewer().reveal(editPart);
			editPart.performRequest(request);
		}
	}

	public Command getCommand(Request request) {
		// A non-null command keeps its label inside the composite; a null result passes through
		// unchanged.
		Command cmd = super.getCommand(request);
		if (cmd != null) {
			CompositeTransactionalCommand tcmd = new CompositeTransactionalCommand(getEditingDomain(), cmd.getLabel());
			tcmd.add(new CommandProxy(cmd));
			return new ICommandProxy(tcmd);
		}
		return cmd;
	}
	
	protected void refreshVisuals() {
		
		super.refreshVisuals();
		
		// Runs after the superclass refresh, so highlights are recomputed on every visual refresh.
		refreshHighlight();
	}

	protected IGotoFragment getGotoFragment() {
		if(gotoFragment == null) {
			// The viewer stores the workbench part as a property keyed by the IWorkbenchPart class
			// name string.
			IWorkbenchPart part = (IWorkbenchPart)getViewer().getProperty(IWorkbenchPart.class.toString());
			gotoFragment = part == null?null:part.getAdapter(IGotoFragment.class);
		}
		return gotoFragment;
	}
	
	protected IFragment getFragment() {
		return (IFragment)getAdapter(IFragment.class);
	}
	
	protected void refreshHighlight() {
		// Only active parts with a fragment, a goto-fragment adapter and a non-null location id
		// show feedback.
		if(isActive()) {
			HighlightRequest highlightRequest = new HighlightRequest();
			IGotoFragment gotoFragment = getGotoFragment();
			IFragment fragment = getFragment();
			if(fragment != null) {
				String id = fragment.getLocationId();
				if(gotoFragment != null && id != null) {
					// For each highlight type, an entry whose id equals the location id sets that
					// type's occurrences; a later match for the same type overwrites an earlier
					// one, and feedback is shown even when nothing matched.
					for(Highlight highlight : Highlight.values()) {
						Set<HighlightEntry> entries = gotoFragment.getHighlightEntries(highlight);
						if(entries != null) {
							for(HighlightEntry entry : entries) {
								if(entry.getId().equals(id)) {
									highlightRequest.setHighlightInfo(highlight, entry.getOccurrences());
								}
							}
						}
					}
					showSourceFeedback(highlightRequest);
				}
			}				
		}
	}

	protected void handleNotificationEvent(Notification notification) {
		
		// Only single ADD and REMOVE events on the links feature yield a link; other event types
		// fire nothing.
		if(highlightCountProvider != null){
			if(notification.getFeature() == BasePackage.Literals.ELEMENT__LINKS){
				Link link = null;
				if(notification.getEventType() == Notification.ADD)
					link =  (Link)notification.getNewValue();
				else if(notification.getEventType() == Notification.REMOVE)
					link = (Link)notification.getOldValue();
				if(link != null){
					// Requirement links update the REQUIREMENT count, all other links the LINK
					// count.
					Highlight type = LinkingFacade.getInstance().isRequirementLink(ILinkAdapterFactory.INSTANCE.adapt(link)) ? Highlight.REQUIREMENT : Highlight.LINK; 
					LinkingFacade.getInstance().fireHighlightCountChanged(highlightCountProvider, type);
				}
			}
		}
				
		// A rename also counts as a links change for the editor's outgoing-links helper.
		if (notification.getFeature() == BasePackage.Literals.ELEMENT__NAME) {
			AbstractLinksOutgoingHelper abstractLinksOutgoingHelper = ((DefaultEditDomain)this.getViewer().getEditDomain()).getEditorPart().getAdapter(AbstractLinksOutgoingHelper.class);
			if (abstractLinksOutgoingHelper != null){
				abstractLinksOutgoingHelper.linksChanged();
			}
		}
		
		// The superclass handles the notification last, after the link-count and name checks.
		super.handleNotificationEvent(notification);
	}
	
    protected void registerModel() {
        super.registerModel();
        // Also registers the part under its element GUID, so registry lookups by GUID find this
        // part.
        if( elementGuid != null )
        	getViewer().getEditPartRegistry().put(elementGuid, this);
    }

    protected void unregisterModel() {
		Map registry = getViewer().getEditPartRegistry();
		// The GUID entry is removed only while it still maps to this part, so another part
		// registered under the same GUID stays.
		if (elementGuid != null && registry.get(elementGuid) == this)
			registry.remove(elementGuid);
		
        super.unregisterModel();
    }
	
	@Override
	public void removeNotify() {
		// The links helper is not notified while the diagram viewer is still initializing.
		if(getViewer() instanceof DiagramGraphicalViewer && ! ((DiagramGraphicalViewer)getViewer()).isInitializing()){
			AbstractLinksOutgoingHelper abstractLinksOutgoingHelper = ((DefaultEditDomain)this.getViewer().getEditDomain()).getEditorPart().getAdapter(AbstractLinksOutgoingHelper.class);
			if (abstractLinksOutgoingHelper != null)
				abstractLinksOutgoingHelper.linksChanged();
		}
		super.removeNotify();
	}

	
	@Override
	public void deactivate() {
		super.deactivate();
		
		// Clearing these makes the next getAdapter call create fresh helpers.
		gotoFragment = null;
		linksHelper = null;
		descriptionHelper = null;
		commentingHelper = null;
		requirementSourceHelper = null;
		highlightCountProvider = null;
		contentPane = null;
		primaryShape = null;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		if(getViewer() instanceof DiagramGraphicalViewer && ! ((DiagramGraphicalViewer)getViewer()).isInitializing()){
			AbstractLinksOutgoingHelper abstractLinksOutgoingHelper = ((DefaultEditDomain)this.getViewer().getEditDomain()).getEditorPart().getAdapter(AbstractLinksOutgoingHelper.class);
			// Adding a part notifies only when its semantic element already has at least one link.
			if (abstractLinksOutgoingHelper != null && getNotationView() != null && (resolveSemanticElement() instanceof Element) && !((Element)resolveSemanticElement()).getLinks().isEmpty()) {
				abstractLinksOutgoingHelper.linksChanged();
			}
		}
	}
	
	
}
