/*
 * Toggles whether a flow node's components are shown, loading them from the repository the first
 * time. When the node is collapsed and its components are not loaded, createAndExecute marks the
 * figure busy and enqueues a background operation running createArg, which adds the updates from
 * getComponents to this command. Back on the UI thread, it then clears busy, marks the components
 * loaded and calls execute again. In every other case it flips COMPONENTS_EXPANDED directly.
 * getComponents compares the repository's component list with the model's, reusing existing
 * Component objects by UUID, and returns updates for names, additions and removals, the count and
 * timestamps.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.FlowVisUtil;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.FlowNodeEditPart;
import com.ibm.team.internal.filesystem.ui.views.flowvis.figures.FlowNodeFigure;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Component;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.widgets.Display;

public class ExpandComponentsCommand extends FlowVisCommand {
	/**
	 * Source of both the model node and its figure for every step of this command.
	 */
	private FlowNodeEditPart flowNodeEditPart;
	
	/**
	 * The label is chosen once from the expanded state at construction and is not changed later.
	 */
	public ExpandComponentsCommand(FlowNodeEditPart flowNodeEditPart) {
		this.flowNodeEditPart = flowNodeEditPart;
		FlowNode flowNode = flowNodeEditPart.getModel2();
		boolean componentsExpanded = flowNode.isComponentsExpanded();
		String label = componentsExpanded ? Messages.ExpandComponentsCommand_0 : Messages.ExpandComponentsCommand_1;
		setLabel(label);
	}




	/**
	 * Component updates are added first, and the COMPONENTS_EXPANDED update, given false then
	 * true, is added last.
	 */
	private void createArg(IProgressMonitor monitor) throws TeamRepositoryException,
			OperationFailedException {
		FlowNode flowNode = flowNodeEditPart.getModel2();
		List<UpdateArg> updates = getComponents(flowNode, monitor);
		
		for (UpdateArg updateArg : updates) {
			add(updateArg);
		}
		add(new UpdateArg(flowNode, FlowNode.PropertyId.COMPONENTS_EXPANDED, false, true));
		
	}
	
	/**
	 * Fetch the components for a flow node and return a list of update arguments
	 * to apply the updates to model
	 * @param flowNode
	 * @param monitor
	 * @return the update arguments for the flow node and its components
	 * @throws TeamRepositoryException 
	 */
	public static List<UpdateArg> getComponents(FlowNode flowNode, IProgressMonitor monitor) throws TeamRepositoryException {
		// Three units are allotted; one goes to the connection lookup and one to the fetch.
		SubMonitor sub = SubMonitor.convert(monitor, 3);
		IItemManager itemManager = flowNode.getTeamRepository().itemManager();
		IWorkspaceConnection workspaceConnection = flowNode.getWorkspaceConnection(sub.newChild(1));
		// The retrieved list can hold null entries, which every loop below skips.
		List<IComponent> newComponents = itemManager.fetchCompleteItemsPermissionAware(workspaceConnection.getComponents(), 0, sub.newChild(1)).getRetrievedItems();
		Set<UUID> newComponentIds = new HashSet<UUID>();
		for (IComponent component : newComponents) {
			if (component != null) {
				newComponentIds.add(component.getItemId());
			}
		}
		// Maps each UUID to the model Component that will be present afterwards, both kept and
		// newly created.
		Map<UUID, Component> components = new HashMap<UUID, Component>();
		// Remove any old components that are no longer there
		List<Component> toRemove = new ArrayList<Component>();
		// Example: the model has A and B and the repository returns B and C; A goes to toRemove
		// and B to the map, then C is created into toAdd.
		for (Component component : flowNode.getComponents()) {
			UUID uuid = component.getUUID();
			if (!newComponentIds.contains(uuid)) {
				toRemove.add(component);
			} else {
				components.put(uuid, component);
			}
		}
		// Add any new components
		List<Component> toAdd = new ArrayList<Component>();
		// This loop skips null entries, like the loop above.
		for (IComponent component : newComponents) {
			if (component == null) {
				continue;
			}
			UUID uuid = component.getItemId();
			if (!components.containsKey(uuid)) {
				Component newComponent = new Component(flowNode, component);
				toAdd.add(newComponent);
				components.put(uuid, newComponent);
			}
		}
		List<UpdateArg> updates = new ArrayList<UpdateArg>();
		Date now = new Date();
		for (IComponent component : newComponents) {
			if (component == null) {
				continue;
			}
			// The lookup finds every non-null component, since each id was put into the map above.
			Component componentModel = components.get(component.getItemId());
			updates.add(new UpdateArg(componentModel, Component.PropertyId.NAME, component.getName()));
			updates.add(new UpdateArg(componentModel, Component.PropertyId.NAME_DATE, now));
		}
		// The same two lists are passed to addRemove in opposite orders for the two values.
		updates.add(new UpdateArg(flowNode, FlowNode.PropertyId.COMPONENTS, addRemove(toRemove,toAdd), addRemove(toAdd,toRemove)));
		// The count is the size of the fetched list, including any null entries.
		updates.add(new UpdateArg(flowNode, FlowNode.PropertyId.COMPONENT_COUNT, newComponents.size()));
		// The name dates and the components date share one timestamp.
		updates.add(new UpdateArg(flowNode, FlowNode.PropertyId.COMPONENTS_DATE, now));
		return updates;
	}

	@Override
	protected void createAndExecute() {
		final FlowNode flowNode = flowNodeEditPart.getModel2();
		final FlowNodeFigure flowNodeFigure = flowNodeEditPart.getFigure2();
		final FlowVisUtil util = flowNode.getDiagram().getUtil();
		IOperationRunner runner = util.getOperationRunner();
		final Display display = util.getDisplay();
		boolean componentsExpanded = flowNode.isComponentsExpanded();
		// Only the collapsed-and-unloaded case goes to the repository; every other case just flips
		// the flag.
		if (!componentsExpanded && !flowNode.isComponentsLoaded()) {
			flowNodeFigure.setBusy(true);
			final Rectangle constraint = flowNode.getConstraint();
			// The constraint is resized to the figure's preferred size and set through
			// setPropertyValue.
			constraint.setSize(flowNodeFigure.getPreferredSize());
			flowNode.setPropertyValue(FlowNode.PropertyId.CONSTRAINT, constraint);
			ITeamRepository flowNodeRepo = null;
			// If the repository lookup throws, the operation is enqueued with a null repository.
			try {
				flowNodeRepo = flowNode.getTeamRepository();
			} catch (TeamRepositoryException e) {
				// ignored; the operation is enqueued without a repository
			}
			runner.enqueue(Messages.ExpandComponentsCommand_2, new RepositoryOperation(flowNodeRepo) {
				@Override
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
					monitor.setTaskName(Messages.ExpandComponentsCommand_2);
					// The finally block clears busy and marks components loaded even when
					// createArg throws. Because loaded is set before execute, a run that reaches
					// createAndExecute again skips the loading branch.
					try {
						createArg(monitor);
					} finally {
						SWTUtil.greedyExec(display, new Runnable() {
							public void run() {
								flowNodeFigure.setBusy(false);
								flowNode.setComponentsLoaded(true);
								ExpandComponentsCommand.this.execute(); // re-execute with loaded components 
							}
						});									
					}
				}
			});
		} else {
			// This branch is reached when expanded, or when collapsed with components already
			// loaded.
			flowNode.setPropertyValue(FlowNode.PropertyId.COMPONENTS_EXPANDED, !componentsExpanded);
		}
	}
}
