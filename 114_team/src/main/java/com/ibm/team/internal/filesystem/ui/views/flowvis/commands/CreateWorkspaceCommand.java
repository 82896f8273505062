/*
 * Creates a new stream or workspace in the repository from a name the user enters, optionally
 * modeled on an existing flow node, then passes the result to the inherited connection-adding
 * logic. getHandles opens the dialog on the display thread with syncExec and creates the item.
 * Where a template is present, it also copies components and flow-table entries from it, and it
 * registers the new workspace with add before delegating to super.getHandles. addTemplateFlows
 * copies deliver and accept flows, with their component scopes, into a working copy of the new
 * flow table and saves it with a single setFlowTable call. Only the FlowNode constructor sets the
 * template; otherwise no copying happens.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.dialogs.NewStreamDialog;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.FlowUtils;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IFlowTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;

/**
 * Command to create a new stream or workspace
 *
 */
public class CreateWorkspaceCommand extends AddConnectionsCommand {
	/**
	 * Selects the branch in getHandles: true uses NewStreamDialog and createStream, false uses
	 * InputDialog and createWorkspace.
	 */
	private boolean isStream;
	/**
	 * Stays null when built from a Point, in which case getHandles creates an empty stream or
	 * workspace.
	 */
	private FlowNode template;

	/**
	 * @param isStream true if we should create a stream, false if we are creating a workspace.
	 * @param template Flow node if we are creating based on elements or properties of another
	 *  flow node.
	 */
	public CreateWorkspaceCommand(boolean isStream, FlowNode template) {
		// The template must be non-null here, since its constraint supplies the new node's
		// location before the field is set.
		this(isStream, template.getConstraint().getLocation());
		this.template = template;
	}
	
	/**
	 * With no template, the template field stays null, so the created item gets no copied
	 * components or flows.
	 */
	public CreateWorkspaceCommand(boolean isStream, Point location) {
		setLocation(location);
		this.isStream = isStream;
	}


	@Override
	protected List<? extends IFlowEntry> getHandles(IProgressMonitor monitor)
	throws TeamRepositoryException {
		// Each earlier step takes one unit, and the final 99 go to the inherited handle lookup.
		SubMonitor sub = SubMonitor.convert(monitor, 100);
		final ITeamRepository repo = getDiagram().getUtil().getRepository();
		IWorkspaceConnection connection = null;
		// The template connection is fetched before any dialog opens, so its name can be the
		// dialog's initial value.
		IWorkspaceConnection templateConnection = template == null ? null : template.getWorkspaceConnection(sub.newChild(1));
		if (isStream) {
			final String initialValue = templateConnection == null ? Messages.CreateWorkspaceCommand_0 : templateConnection.getName();
			// One-element arrays let the anonymous Runnable pass results back, because captured
			// locals must be final.
			final String[] nameArray = new String[1];
			final IProcessArea[] areaArray = new IProcessArea[1];
			// syncExec waits until the blocking dialog closes, so the arrays are filled on OK, or
			// still null on cancel, before they are read below.
			getDiagram().getUtil().getDisplay().syncExec(new Runnable() {
				public void run() {
					NewStreamDialog dialog = new NewStreamDialog(getDiagram().getUtil().getShell(), initialValue);
					dialog.setInput(repo);
					dialog.setBlockOnOpen(true);
					dialog.open();
					if (dialog.getReturnCode() == Window.OK) {
						nameArray[0] = dialog.getName();
						areaArray[0] = dialog.getSelectedProcessArea();
					}
				}
			});
			String name = nameArray[0];
			IProcessArea area = areaArray[0];
			// A null name means the dialog was cancelled; nothing is created, connection stays
			// null and only the inherited handles are returned.
			if (name != null) {
				connection = SCMPlatform.getWorkspaceManager(repo).createStream(area, name, "", sub.newChild(1));
				if (templateConnection != null) {
					//We need to copy the components
					IFlowNodeConnection.IComponentOpFactory factory = connection.componentOpFactory();
					List<IFlowNodeConnection.IComponentAdditionOp> compAdds = new ArrayList<IFlowNodeConnection.IComponentAdditionOp>();
					// getComponents yields untyped elements, so only IComponentHandle entries
					// become addition operations.
					for (Object o : templateConnection.getComponents()) {
						if (o instanceof IComponentHandle) {
							IComponentHandle handle = (IComponentHandle)o;
							compAdds.add(factory.addComponent(handle, templateConnection, false));
						}
					}
					// All component additions are applied together in one call, before any flows
					// are set up.
					connection.applyComponentOperations(compAdds, sub.newChild(1));
					// A stream template has its flows copied; a workspace template instead gets
					// the new stream as a flow target, with the flag true only when the template
					// has no current accept flow.
					if (templateConnection.isStream()) {
						addTemplateFlows(connection, templateConnection, sub.newChild(1));
					} else {
						//Add currently deliverable workspace to this stream
						FlowUtils.addFlowTarget(templateConnection, connection, templateConnection.getFlowTable().getCurrentAcceptFlow() == null, sub.newChild(1));
					}
				}
			}
		} else {
			// Need to create a workspace
			IContributor owner = repo.loggedInContributor();
			// Without a template, the owner's name is bound into the default message.
			final String initialValue = templateConnection == null ? NLS.bind(Messages.CreateWorkspaceCommand_2, owner.getName()) : templateConnection.getName();
			final InputDialog dialog = new InputDialog(
					getDiagram().getUtil().getShell(),
					Messages.CreateWorkspaceCommand_3,
					Messages.CreateWorkspaceCommand_4,
					initialValue,
					new IInputValidator() {
						// Returning a message marks the input invalid; null accepts it, so empty
						// or null names are rejected.
						public String isValid(String newText) {
							if (newText == null || newText.length() == 0) {
								return Messages.CreateWorkspaceCommand_5;
							}
							return null;
						}
					});
			dialog.setBlockOnOpen(true);
			// The return code is read after syncExec returns, which is only once the blocking open
			// has finished.
			getDiagram().getUtil().getDisplay().syncExec(new Runnable() {
				public void run() {
					dialog.open();
				}
			});
			if (dialog.getReturnCode() == Window.OK) {
				String name = dialog.getValue();
				if (templateConnection != null) {
					// The template is passed in both positions only when it is a stream; a
					// workspace template goes in the second position only. Its flows are copied
					// afterwards.
					connection = SCMPlatform.getWorkspaceManager(repo).createWorkspace(owner, name, "", (templateConnection.isStream() ? templateConnection : null), templateConnection, sub.newChild(1));
					addTemplateFlows(connection, templateConnection, sub.newChild(1));
				} else {
					connection = SCMPlatform.getWorkspaceManager(repo).createWorkspace(owner, name, "", sub.newChild(1));
				}
			}
		}

		// connection is null when either dialog was cancelled, so nothing is added.
		if (connection != null) {
			// Registering the resolved workspace lets super.getHandles include the new node.
			add(connection.getResolvedWorkspace());
		}
		return super.getHandles(sub.newChild(99));
	}
	

	/**
	 * After the inherited update, records an update raising the target's incoming count by one;
	 * for example, 2 becomes 3.
	 */
	@Override
	protected void updateAddTargetCollaboration(FlowNode flowNode,
			FlowNode targetFlowNode, boolean addingTarget) throws OperationFailedException, TeamRepositoryException {
		super.updateAddTargetCollaboration(flowNode, targetFlowNode,
				addingTarget);
		int count = targetFlowNode.getIncomingCount() + 1;
		add(new UpdateArg(targetFlowNode, FlowNode.PropertyId.INCOMING_COUNT, count));
	}

	/**
	 * Add the flow table entries in the template to the new flow table
	 * @param target Workspace connection being added
	 * @param templateSource source workspace connection to copy from
	 * @param monitor Progress monitor
	 * @throws TeamRepositoryException
	 */
	private static void addTemplateFlows(IWorkspaceConnection target,
			IWorkspaceConnection templateSource, IProgressMonitor monitor) throws TeamRepositoryException  {
		// Edits go into a working copy and persist only through the setFlowTable call at the end.
		IFlowTable flowTable = target.getFlowTable().getWorkingCopy();
		IFlowTable streamFlowTable = templateSource.getFlowTable();
		// Add deliver targets
		List<IFlowEntry> entries = streamFlowTable.deliverTargets();
		for (IFlowEntry entry : entries) {
			IFlowNodeHandle flowNode = entry.getFlowNode();
			// Each deliver target keeps its remote repository identifier and URI, and its
			// component scopes are copied from the template's table.
			flowTable.addDeliverFlow(flowNode, entry.getRemoteRepositoryIdentifier(), entry.getRemoteRepositoryURI(), Collections.EMPTY_LIST, null);
			flowTable.setComponentScopes(flowNode, streamFlowTable.getComponentScopes(flowNode));
		}
		// Add accept sources
		entries = streamFlowTable.acceptSources();
		for (IFlowEntry entry : entries) {
			IFlowNodeHandle flowNode = entry.getFlowNode();
			// Accept sources are copied the same way as the deliver targets above.
			flowTable.addAcceptFlow(flowNode, entry.getRemoteRepositoryIdentifier(), entry.getRemoteRepositoryURI(), Collections.EMPTY_LIST, null);
			flowTable.setComponentScopes(flowNode, streamFlowTable.getComponentScopes(flowNode));
		}
		// setup current and default
		if (flowTable.acceptSources().size() == 1) {
			IFlowEntry entry = (IFlowEntry) flowTable.acceptSources().iterator().next();
			IFlowEntry acceptFlow = flowTable.getAcceptFlow(entry.getFlowNode());
			flowTable.setCurrent(acceptFlow);
			flowTable.setDefault(acceptFlow);			
		} else {
			// A workspace created from a stream takes the stream's own accept flow as current and
			// default.
			if (!target.isStream() && templateSource.isStream()) {
				// If we are creating a workspace from a stream, make the stream the current and default accept flow
				flowTable.setCurrent(flowTable.getAcceptFlow(templateSource.getResolvedWorkspace()));
				flowTable.setDefault(flowTable.getAcceptFlow(templateSource.getResolvedWorkspace()));							
			} else {
				// Set current and defaults based on streamFlowTable
				IFlowEntry currentAcceptFlow = streamFlowTable.getCurrentAcceptFlow();
				if (currentAcceptFlow != null) {
					flowTable.setCurrent(flowTable.getAcceptFlow(currentAcceptFlow.getFlowNode()));
				}
				IFlowEntry currentDefaultFlow = streamFlowTable.getDefaultAcceptFlow();
				if (currentDefaultFlow != null) {
					flowTable.setDefault(flowTable.getAcceptFlow(currentDefaultFlow.getFlowNode()));
				}
			}
		}
		//Save the flow table
		target.setFlowTable(flowTable, monitor);
	}		
}
