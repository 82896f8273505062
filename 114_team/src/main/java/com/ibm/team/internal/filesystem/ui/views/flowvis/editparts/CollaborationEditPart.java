/*
 * Displays and edits one collaboration connection between two flow nodes in the flow visualization
 * diagram. Edit policies supply the endpoint handles, turn a delete request into hiding the
 * collaboration, and add selection highlighting. The figure takes its initial highlight from the
 * source node's figure, or else from the target's. refreshVisuals copies the current-flow,
 * visibility and default-flow state from the model and the diagram settings into the figure. An
 * observer notification carrying the VISIBLE property only recomputes visibility, and a lazily
 * cached accessible name describes both endpoints.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.editparts;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.SetPropertyCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editpolicies.HighlightSelectionEditPolicy;
import com.ibm.team.internal.filesystem.ui.views.flowvis.figures.CollaborationFigure;
import com.ibm.team.internal.filesystem.ui.views.flowvis.figures.FlowNodeFigure;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Collaboration;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Collaboration.PropertyId;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;
import org.eclipse.gef.handles.ConnectionEndpointHandle;
import org.eclipse.gef.handles.ConnectionHandle;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.accessibility.AccessibleEvent;

/**
 * Edit part for a collaboration between two flow nodes in the model.
 */
public class CollaborationEditPart extends FlowVisConnectionEditPart<Collaboration, CollaborationFigure> {

	/**
	 * Creates a new CollaborationEditPart for the given resource manager.
	 *
	 * @param resourceManager
	 *               the resource manager
	 */
	public CollaborationEditPart(ResourceManager resourceManager) {
		super(resourceManager);
	}

	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		
		installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, new ConnectionEndpointEditPolicy() {
			@Override
			@SuppressWarnings("rawtypes")
			protected List createSelectionHandles() {
				List<ConnectionHandle> list = new ArrayList<ConnectionHandle>();
				list.add(new ConnectionEndpointHandle(CollaborationEditPart.this, true, ConnectionLocator.SOURCE));
				// The second constructor argument marks a handle as fixed, so the source end is
				// always fixed and the target end is fixed only when this collaboration is not the
				// current flow.
				boolean reverse = !getModel2().isCurrentFlow();
				list.add(new ConnectionEndpointHandle(CollaborationEditPart.this, reverse, ConnectionLocator.TARGET));
				return list;
			}
		});
		
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new ComponentEditPolicy() {
			@Override
			protected Command createDeleteCommand(GroupRequest deleteRequest) {
				// Deleting does not remove the collaboration from the model; the command sets
				// VISIBLE to false so that refreshCurrent hides the figure.
				return new SetPropertyCommand(getModel2(), PropertyId.VISIBLE, false, null);
			}
		});
		
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, new HighlightSelectionEditPolicy());
	}

	@Override
	protected IFigure createFigure() {
		CollaborationFigure connector = new CollaborationFigure(getResourceManager());
		EditPart editPart = getSource();
		// If either endpoint's figure is highlighted, the connector is highlighted too. The target
		// is checked only when the source gave no highlight, and an endpoint that is not a
		// FlowNodeEditPart leaves the highlight unchanged.
		initHighlight(connector, editPart);
		if (!connector.isHighlighted()) {
			initHighlight(connector, getTarget());
		}
		return connector;
	}

	private void initHighlight(CollaborationFigure connector, EditPart editPart) {
		if (editPart instanceof FlowNodeEditPart) {
			FlowNodeEditPart flowNodeEditPart = (FlowNodeEditPart) editPart;
			FlowNodeFigure figure = flowNodeEditPart.getFigure2();
			connector.setHighlight(figure.isHighlighted());
		}
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		refreshCurrent();
		refreshDefault();
	}

	/**
	 * Visibility starts from the model flag and is narrowed by the diagram setting. For example, a
	 * visible collaboration that is not the current flow ends up hidden when the diagram shows
	 * only current flows.
	 */
	private void refreshCurrent() {
		Collaboration collaboration = getModel2();
		final FlowNode source = collaboration.getSource();
		final CollaborationFigure collaborationFigure = getFigure2();
		boolean isCurrent = collaboration.isCurrentFlow();
		collaborationFigure.setCurrent(isCurrent);
		boolean visible = collaboration.isVisible();
		if (source.getDiagram().isShowOnlyCurrent()) {
			visible &= isCurrent;
		}
		collaborationFigure.setVisible(visible);
	}

	/**
	 * Visibility depends on the current-flow state, so the full current refresh is reused here.
	 */
	private void refreshVisible() {
		refreshCurrent();
	}

	private void refreshDefault() {
		Collaboration collaboration = getModel2();
		final FlowNode source = collaboration.getSource();
		final CollaborationFigure collaborationFigure = getFigure2();
		collaborationFigure.setDefault(collaboration.isDefaultFlow());
		// The label appears only when the collaboration is the default flow and the diagram has
		// default labels switched on.
		collaborationFigure.setDefaultLabelVisible(collaboration.isDefaultFlow() 
				&& source.getDiagram().isShowDefaultLabels());
	}

	@Override
	public void refresh(Observable o, Object arg) {
		// The PropertyId is null when the argument names no Collaboration property; that case goes
		// to the superclass refresh, while any property other than VISIBLE causes no update.
		PropertyId id = FlowVisEditPart.getArg(PropertyId.class, arg);
		if (id == null) {
			super.refresh(o, arg);
		}
		if (id != null) {
			switch (id) {
			case VISIBLE:
				refreshVisible();
				break;
			default:
				break;
			}
		} else {
			super.refresh(o, arg);
		}
	}


	/**
	 * Created on first request and reused afterwards, so each edit part keeps a single accessible
	 * wrapper.
	 */
	private AccessibleEditPart fAccessibleEditPart;

	@Override
	protected AccessibleEditPart getAccessibleEditPart() {
		if (fAccessibleEditPart == null) {
			fAccessibleEditPart = new AccessibleGraphicalEditPart() {
				@Override
				public void getName(AccessibleEvent e) {
					// Each endpoint that is not a FlowNodeEditPart keeps CollaborationEditPart_1
					// as its name. Otherwise the endpoint's name is built from its node kind,
					// chosen by isStream, together with its name. Both endpoint names are then
					// combined into the final text together with the edit part type.
					String editPartType = Messages.CollaborationEditPart_0;
					String sourceName = Messages.CollaborationEditPart_1;
					if (getSource() instanceof FlowNodeEditPart) {
						FlowNodeEditPart flowNode = (FlowNodeEditPart) getSource();
						String flowNodeType = flowNode.getModel2().isStream() ? Messages.CollaborationEditPart_3 : Messages.CollaborationEditPart_4; 
						String flowNodeName = flowNode.getModel2().getName();
						sourceName = NLS.bind(Messages.CollaborationEditPart_2, flowNodeType, flowNodeName);
					}
					String targetName = Messages.CollaborationEditPart_1;
					if (getTarget() instanceof FlowNodeEditPart) {
						FlowNodeEditPart flowNode = (FlowNodeEditPart) getTarget();
						String flowNodeType = flowNode.getModel2().isStream() ? Messages.CollaborationEditPart_3 : Messages.CollaborationEditPart_4;
						String flowNodeName = flowNode.getModel2().getName();
						targetName = NLS.bind(Messages.CollaborationEditPart_2, flowNodeType, flowNodeName);
					}
					e.result = NLS.bind(Messages.CollaborationEditPart_6, editPartType, NLS.bind(Messages.CollaborationEditPart_5,
							sourceName, targetName));
				}
			};
		}
		return fAccessibleEditPart;
	}
}
