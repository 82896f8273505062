/*
 * Acts as the GEF edit part for one flow node in the flow visualization diagram and keeps its
 * FlowNodeFigure in step with the FlowNode model. Model notifications arrive in
 * refresh(Observable, Object) and are mapped to specific figure updates, often followed by
 * resizing the stored layout constraint to the figure's preferred size. The model's outgoing and
 * incoming lists become source and target connections, and its components become child edit parts
 * inside the figure's components pane. A custom drag tracker hit-tests the mouse under zoom to
 * drive the incoming and outgoing drop-down buttons and the components expand label, running
 * undoable commands on the diagram's command stack. Every connection end shares one lazily built
 * anchor.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.editparts;

import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.FlowVisUtil;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.ExpandComponentsCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.ExpandIncomingCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.ExpandOutgoingCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.RemoveFlowNodesCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editpolicies.FlowNodeGraphicalEditPolicy;
import com.ibm.team.internal.filesystem.ui.views.flowvis.figures.DropDown;
import com.ibm.team.internal.filesystem.ui.views.flowvis.figures.FlowNodeFigure;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Collaboration;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class FlowNodeEditPart extends FlowVisEditPart<FlowNode, FlowNodeFigure> implements NodeEditPart {
    
    /**
     * Supplied by the constructor and used for the figure, the graphical edit policy and the
     * pop-up menu icons.
     */
    private ResourceManager fResourceManager;
    /**
     * Built on first request by getAccessibleEditPart and reused afterwards.
     */
    private AccessibleEditPart fAccessibleEditPart;
    
    /**
     * Runs ExpandOutgoingCommand through the diagram's command stack, so the expansion can be
     * undone.
     */
    private Listener expandOutgoingListener = new Listener() {
        public void handleEvent(Event event) {
            FlowVisUtil util = getModel2().getDiagram().getUtil();
            util.getCommandStack().execute(new ExpandOutgoingCommand(FlowNodeEditPart.this));
        }

    };

    /**
     * Collects the target of every outgoing collaboration and removes them in one
     * RemoveFlowNodesCommand. When no collaboration is visible nothing is executed. For example,
     * two outgoing collaborations give a single command removing two target nodes.
     */
    private Listener collapseOutgoingListener = new Listener() {
        public void handleEvent(Event event) {
            FlowVisUtil util = getModel2().getDiagram().getUtil();
            List<FlowNode> nodes = new ArrayList<FlowNode>();
            List<Collaboration> collaborations = getModel2().getCollaborations();
            for (Collaboration collaboration : collaborations) {
                nodes.add(collaboration.getTarget());
            }
            if (nodes.size() > 0) {
                util.getCommandStack().execute(new RemoveFlowNodesCommand(FlowNodeEditPart.this.getModel2().getDiagram(), nodes));
            }
            
        }
    };
    
    /**
     * Incoming counterpart of expandOutgoingListener, running ExpandIncomingCommand on the same
     * command stack.
     */
    private Listener expandIncomingListener = new Listener() {
        public void handleEvent(Event event) {
            FlowVisUtil util = getModel2().getDiagram().getUtil();
            util.getCommandStack().execute(new ExpandIncomingCommand(FlowNodeEditPart.this));
        }
    };

    /**
     * Mirrors collapseOutgoingListener but removes the source node of each incoming collaboration.
     */
    private Listener collapseIncomingListener = new Listener() {
        public void handleEvent(Event event) {
            FlowVisUtil util = getModel2().getDiagram().getUtil();
            List<Collaboration> collaborations = getModel2().getIncomingCollaborations();
            List<FlowNode> nodes = new ArrayList<FlowNode>(); 
            for (Collaboration collaboration : collaborations) {
                nodes.add(collaboration.getSource());
            }
            if (nodes.size() > 0) {
                util.getCommandStack().execute(new RemoveFlowNodesCommand(FlowNodeEditPart.this.getModel2().getDiagram(), nodes));
            }
        }
    };
    
    /**
     * Created lazily by getAnchor; null until the first anchor request.
     */
    private ConnectionAnchor anchor;
    
    public FlowNodeEditPart(ResourceManager resourceManager) {
        fResourceManager = resourceManager;
    }
    
    public ResourceManager getResourceManager() {
        return fResourceManager;
    }

    @Override
    protected IFigure createFigure() {
    	// The stream and remote flags are passed only at construction, so the figure keeps them
    	// for its lifetime; the components-expanded state is set here and re-synced later by
    	// setConstraintToFigurePreferredSize.
    	FlowNode flowNode = getModel2();
    	boolean isStream = flowNode.isStream();
    	FlowNodeFigure flowNodeFigure = new FlowNodeFigure(fResourceManager, isStream, flowNode.isRemote());
        flowNodeFigure.setComponentsExpanded(flowNode.isComponentsExpanded());
        return flowNodeFigure;
    }

    @Override
    protected void createEditPolicies() {
        // A delete request on this part removes only this node from its diagram, using a
        // one-element set.
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentEditPolicy() {
            protected Command createDeleteCommand(GroupRequest deleteRequest) {
                return new RemoveFlowNodesCommand(FlowNodeEditPart.this.getModel2().getDiagram(), Collections.singleton(FlowNodeEditPart.this.getModel2()));
            }
        });
        installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new FlowNodeGraphicalEditPolicy(fResourceManager));
    }

    @Override
    public DragTracker getDragTracker(Request req) {
        // The tracker turns clicks on the figure's sub-figures into actions while still passing
        // every event to DragEditPartsTracker so normal selection and dragging keep working.
        return new DragEditPartsTracker(this) {
            
            protected boolean handleButtonDown(int button) {
            	// On press, a DropDown under the mouse is set to state 2 for button 1, the left
            	// button, and to state 0 for any other button.
            	FlowNodeFigure f = FlowNodeEditPart.this.getFigure2();
                FlowVisUtil util = getModel2().getDiagram().getUtil();
                double zoom = util.getZoomManager().getZoom();
                IFigure target = getFigure(f, zoom);
                if (target != null) {
                	if (target.getParent() instanceof DropDown) {
	                    DropDown dropDown = (DropDown) target.getParent();
	                    dropDown.setState(button == 1 ? 2 : 0);
                	}
                }
                return super.handleButtonDown(button);
            }

            protected boolean handleDragStarted() {
                // Clear button state if a drag operation is started
            	FlowNodeFigure f = FlowNodeEditPart.this.getFigure2();
                ((DropDown) f.getIncomingButton()).setState(0);
                ((DropDown) f.getOutgoingButton()).setState(0);
                return super.handleDragStarted();
            }

            protected boolean handleButtonUp(int button) {
            	// In DragEditPartsTracker, STATE_DRAG means the button went down but no drag has
            	// begun, so this branch handles plain left clicks; a real drag has already reset
            	// the buttons in handleDragStarted.
            	if (button == 1 && isInState(STATE_DRAG)) {
            		final Listener expand;
            		final Listener collapse; 
            		FlowNodeFigure f = FlowNodeEditPart.this.getFigure2();
            		FlowVisUtil util = getModel2().getDiagram().getUtil();
                    double zoom = util.getZoomManager().getZoom();
                    IFigure target = getFigure(f, zoom);
                    if (target != null && target.getParent() instanceof DropDown) {
                        DropDown dropDown = (DropDown) target.getParent();
                    	if (dropDown == f.getIncomingButton()) {
                    		expand = expandIncomingListener;
                    		collapse = collapseIncomingListener;
                    		// The down-arrow part opens a menu. Expand is enabled while some
                    		// incoming flows are hidden and collapse while at least one is shown.
                    		// For example, a count of 5 with 2 visible enables both, while 3 of 3
                    		// enables only collapse.
                    		if (target == dropDown.getDownButton()) {
                    			int count = getModel2().getIncomingCount();
                    			int visible = getModel2().getIncomingCollaborations().size();
                    			openMenu(dropDown, util, 
                    					Messages.FlowNodeFigure_6, Messages.FlowNodeFigure_5, 
                    					expand, collapse,
                    					visible != count, visible != 0);
                    		} else if (target == dropDown.getLeftFigure()) {
                    			// Clicking the left part expands at once; the listener ignores its
                    			// event, so null is passed.
                    			expand.handleEvent(null);
                    		}
                    		// The button goes back to state 0 once the click is handled, whichever
                    		// part was hit.
                    		dropDown.setState(0);
                    	} else if (dropDown == f.getOutgoingButton()) {
                    		expand = expandOutgoingListener;
                    		collapse = collapseOutgoingListener;
                    		// Same rule as the incoming branch, using the outgoing count and the
                    		// outgoing collaborations.
                    		if (target == dropDown.getDownButton()) {
                    			int count = getModel2().getOutgoingCount();
                    			int visible = getModel2().getCollaborations().size();
                    			openMenu(dropDown, util, 
                    					Messages.FlowNodeFigure_8, Messages.FlowNodeFigure_7, 
                    					expand, collapse,
                    					visible != count, visible != 0);
                    		} else if (target == dropDown.getLeftFigure()) {
                    			expand.handleEvent(null);
                    		}
                    		dropDown.setState(0);
                    	} else {
                    		// we're hitting the actual node, set it back to hovering
                    		dropDown.setState(1);
                    	}
                    } else if (target == f.getExpandCollapseLabel()) {
                        util.getCommandStack().execute(new ExpandComponentsCommand(FlowNodeEditPart.this));
                    }
            	}
            	// Called on every path so the tracker's own state machine completes the click or
            	// drag.
            	return super.handleButtonUp(button);
            }
            
            /**
            * Using the CurrentInput, we get the current mouse x/y location and find the figure.
            */
            private IFigure getFigure(FlowNodeFigure f, double zoom) {
                // Copied so the adjustments below do not change the tracker's stored mouse
                // location.
                Point p = getCurrentInput().getMouseLocation().getCopy();
                
                // the following dance warrants some explanation.
                // basically we have to translate the mouse point to the original absolute coordinate.
                // the figure has a transform on it which transforms the location to the zoom point.
                // duplicating a point and translating it with respect to the figure gives us the inverse,
                // but its scaled by zoom. we then get the difference, scale that appropriately back
                // to the 1.0 zoom scale, and then adjust the mouse point. end result being an accurate
                // mouse location given the zoom scaling and the current transform.
                Point p2 = p.getCopy();
                // As a worked case with zoom 2 and a mouse at (100,60): p2 becomes (50,30); if
                // translateToAbsolute moves it to (70,40), p becomes (130,80) and then (65,40)
                // after scaling by 0.5.
                p2.scale(1.0/zoom);
                f.translateToAbsolute(p2);
                p.x += (p.x - p2.x);
                p.y += (p.y - p2.y);
                p.scale(1.0/zoom);
                
                // May return null when the point lies outside the node figure, which is why both
                // callers check for null.
                return f.findFigureAt(p.x, p.y);
            }
            
            // Builds a pop-up menu with an expand item and a collapse item, each wired to its
            // listener and enabled from the flags. The menu opens under the bottom-left corner of
            // the target, and a selection later runs the chosen listener.
            private void openMenu(IFigure target, FlowVisUtil util, String expandLabel, String collapseLabel, Listener expand, Listener collapse, boolean expandEnabled, boolean collapseEnabled) {
                Menu menu = new Menu(util.getShell(), SWT.POP_UP);
                MenuItem item = new MenuItem(menu, SWT.PUSH);
                item.setImage(fResourceManager.createImage(ImagePool.EXPANDALL_ICON));
                item.setText(expandLabel);
                item.setEnabled(expandEnabled);
                item.addListener(SWT.Selection, expand);
                item = new MenuItem(menu, SWT.PUSH);
                item.setImage(fResourceManager.createImage(ImagePool.COLLAPSEALL_ICON));
                item.setText(collapseLabel);
                item.setEnabled(collapseEnabled);
                item.addListener(SWT.Selection, collapse);
                Rectangle b = target.getBounds().getCopy();
                target.translateToAbsolute(b);
                Control control = util.getGraphicalViewer().getControl();
                // Menu.setLocation takes display coordinates, so the corner is mapped from the
                // viewer control's coordinates to the display with a null target.
                org.eclipse.swt.graphics.Point loc = control.getDisplay().map(control, null, b.x, b.bottom());
                menu.setLocation(loc.x, loc.y);
                menu.setVisible(true);
            }
            
        };
    }

    @Override
    public void refresh(Observable observable, Object arg) {
        FlowNode.PropertyId nodeId = getArg(FlowNode.PropertyId.class, arg);
        FlowVisNode.PropertyId visNodeId = getArg(FlowVisNode.PropertyId.class, arg);
        if (nodeId != null) {
            switch (nodeId) {
                // Name, owner and display-choice changes alter the title text, so the constraint
                // is resized to the figure's new preferred size.
                case NAME:
                    refreshName();
                    setConstraintToFigurePreferredSize();
                    break;
                case OWNER:
                    refreshName();
                    setConstraintToFigurePreferredSize();
                    break;
                case DESCRIPTION:
                    refreshToolTip();
                    break;
                case OUTGOING_COUNT:
                    refreshOutgoingCount();
                    setConstraintToFigurePreferredSize();
                    break;
                case INCOMING_COUNT:
                    refreshIncomingCount();
                    setConstraintToFigurePreferredSize();
                    break;
                case SHOW_STREAM_OWNER:
                    refreshName();
                    setConstraintToFigurePreferredSize();
                    break;
                case SHOW_REPOSITORY_WORKSPACE_NAME:
                    refreshName();
                    setConstraintToFigurePreferredSize();
                    break;
                // CONSTRAINT is the property setConstraintToFigurePreferredSize writes, so this
                // case only pushes the stored rectangle to the layout and does not resize again.
                case CONSTRAINT:
                    refreshConstraint();
                    break;
                case COMPONENT_COUNT:
                    refreshComponentCount();
                    setConstraintToFigurePreferredSize();
                    break;
                case COMPONENTS_EXPANDED:
                    setConstraintToFigurePreferredSize();
                    break;
                case COMPONENTS:
                    // Child edit parts are rebuilt from getModelChildren; the size is recomputed
                    // only while components are shown expanded.
                    refreshChildren();
                    if (getModel2().isComponentsExpanded()) {
                        setConstraintToFigurePreferredSize();
                    }
                    break;
                case DEFAULT_FLOW:
                    refreshDefaultFlow();
                    break;
                case CURRENT_FLOW:
                    refreshCurrentFlow();
                    break;
                default:
                    break;
            }
        } else if (visNodeId != null) {
            // These cases rebuild connection edit parts, and the overrides below then update the
            // count shown on the matching button.
            switch (visNodeId) {
                case OUTGOING:
                    refreshSourceConnections();
                    break;
                case INCOMING:
                    refreshTargetConnections();
                    break;
                default:
                    break;
            }
        } else {
            super.refresh(observable, arg);
        }
    }


    /**
     * Sets the expanded flag on the figure before reading its preferred size, so the size matches
     * the current expanded state. Only the rectangle's size changes; its location is kept, and the
     * result is stored back through setPropertyValue under CONSTRAINT.
     */
    private void setConstraintToFigurePreferredSize() {
        FlowNode flowNode = getModel2();
        Rectangle constraint = flowNode.getConstraint();
        FlowNodeFigure flowNodeFigure = getFigure2();
        flowNodeFigure.setComponentsExpanded(flowNode.isComponentsExpanded());
        constraint.setSize(flowNodeFigure.getPreferredSize());
        getModel2().setPropertyValue(FlowNode.PropertyId.CONSTRAINT, constraint);
    }

    protected void refreshDefaultFlow() {
        // Default and current flow changes need the same update: each outgoing connection redraws
        // itself.
        refreshCurrentFlow();
    }
    
    protected void refreshCurrentFlow() {
        // Each source connection that is an EditPart is refreshed so its figure reflects the
        // model's flow settings.
        Iterator sourceConnections = getSourceConnections().iterator();
        while (sourceConnections.hasNext()) {
            Object object = (Object) sourceConnections.next();
            if (object instanceof EditPart) {
                EditPart editPart = (EditPart) object;
                editPart.refresh();
            }
            
        }
    }

    @Override
    protected List getModelSourceConnections() {
        // Outgoing model links become this part's source connections; incoming links become target
        // connections below.
        return getModel2().getOutgoing();
    }

    @Override
    protected List getModelTargetConnections() {
        return getModel2().getIncoming();
    }

    @Override
    protected List getModelChildren() {
        // Returns a new list holding the components, which GEF then reconciles against the
        // existing child edit parts.
        return new ArrayList(getModel2().getComponents());
    }

    @Override
    protected void refreshSourceConnections() {
        // The superclass adds and removes connection parts first, and then the count label is
        // updated.
        super.refreshSourceConnections();
        refreshOutgoingCount();
    }
    
    private void refreshOutgoingCount() {
        FlowNode flowNode = getModel2();
        // Passes both the total outgoing count and the number of collaborations currently visible.
        getFigure2().setOutgoingCount(flowNode.getOutgoingCount(), flowNode.getCollaborations().size());
    }

    @Override
    protected void refreshTargetConnections() {
        super.refreshTargetConnections();
        refreshIncomingCount();
    }

    private void refreshIncomingCount() {
        FlowNode flowNode = getModel2();
        getFigure2().setIncomingCount(flowNode.getIncomingCount(), flowNode.getIncomingCollaborations().size());
    }

    protected void refreshConstraint() {
        FlowNodeFigure flowNodeFigure = getFigure2();
        // Applies the model rectangle as the figure's layout constraint; the figure must already
        // have a parent.
        flowNodeFigure.getParent().setConstraint(flowNodeFigure, getModel2().getConstraint());
    }

    protected void refreshName() {
        FlowNode flowNode = getModel2();
        
        // For streams the owner is shown when the node or the whole diagram asks for it, otherwise
        // the name. Workspaces invert this: the name is shown only when requested, otherwise the
        // owner. For example, a workspace with neither flag set shows its owner.
        if(flowNode.isStream()) {
        	//display name choices only for streams
        	boolean showOwner = false;
        	showOwner = flowNode.isShowStreamOwner()
            	|| flowNode.getDiagram().isShowStreamOwner();
        	
        	getFigure2().setTitle(showOwner ? flowNode.getOwner() : flowNode.getName());
        } else { //display name choices for workspaces 
	        boolean showName = false;
	        showName = flowNode.isShowRepositoryWorkspaceName() || flowNode.getDiagram().isShowRepositoryWorkspaceName();
	        
	        getFigure2().setTitle(showName ? flowNode.getName() : flowNode.getOwner());
        }
        
        // The tooltip always holds name, owner and description regardless of which one the title
        // shows.
        refreshToolTip();
    }

    protected void refreshToolTip() {
        FlowNode flowNode = getModel2();
        getFigure2().setTitleTooltip(flowNode.getName(), flowNode.getOwner(), flowNode.getDescription());
    }
    
    protected void refreshComponentCount() {
    	FlowNode flowNode = getModel2();
    	FlowNodeFigure flowNodeFigure = getFigure2();
    	// Copies the model's component count to the figure.
    	flowNodeFigure.setComponentCount(flowNode.getComponentCount());
    }


    @Override
    public IFigure getContentPane() {
        FlowNodeFigure flowNodeFigure = getFigure2();
        // Child component figures are added to the components figure rather than directly to the
        // node figure.
        return flowNodeFigure.getComponentsFigure();
    }

    @Override
    protected void refreshVisuals() {
        // Counts, title and tooltip are set before refreshConstraint, which applies the model
        // rectangle to the layout last.
        refreshOutgoingCount();
        refreshIncomingCount();
        refreshComponentCount();
        refreshName();
        refreshToolTip();
        refreshConstraint();
    }
    
    private ConnectionAnchor getAnchor() {
        if (anchor == null) {
            // A chopbox anchor whose box is shrunk by 2 pixels on each side, so a 100x40 figure
            // box becomes 96x36 and connection ends sit just inside the border.
            anchor = new ChopboxAnchor(getFigure()) {
                @Override
                protected Rectangle getBox() {
                    return super.getBox().getCopy().shrink(2, 2);
                }
            };
        
        }
        return anchor;
    }
    
    @Override
    public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
        // All four anchor requests, whether from a connection part or a request, return the same
        // shared anchor.
        return getAnchor();
    }

    @Override
    public ConnectionAnchor getSourceConnectionAnchor(Request request) {
        return getAnchor();
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
        return getAnchor();
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(Request request) {
        return getAnchor();
    }

    protected AccessibleEditPart getAccessibleEditPart() {
        if (fAccessibleEditPart == null) {
            // The accessible name binds a stream or workspace label and the node name into one
            // message.
            fAccessibleEditPart = new AccessibleGraphicalEditPart() {
                public void getName(AccessibleEvent e) {
                    String editPartType = getModel2().isStream() ? Messages.FlowNodeEditPart_1 : Messages.FlowNodeEditPart_2;
                    e.result = NLS.bind(Messages.FlowNodeEditPart_0, editPartType, getModel2()
                            .getName());
                }
            };
        }
        return fAccessibleEditPart;
    }

}
