/*
 * Turns move and resize requests on flow nodes and notes into commands that write new bounds into
 * their models, and turns create requests into commands that add notes, workspace connections or
 * new workspaces to the diagram. getConstraintFor computes the new bounds, starting from the
 * model's stored constraint instead of the figure, and createChangeConstraintCommand records them.
 * getCreateCommand builds something only when the host edit part is the diagram part. Node and
 * note children get a drag policy, and feedback is drawn on the scaled feedback layer.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.editpolicies;

import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.WorkspaceSyncContext;
import com.ibm.team.filesystem.ui.WORKSPACES_OR_STREAMS;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.AddConnectionDialogCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.AddConnectionsCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.CreateNoteCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.CreateWorkspaceCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.SetPropertyCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.FlowNodeEditPart;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.FlowVisDiagramEditPart;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.NoteEditPart;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisDiagram;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Note;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

@SuppressWarnings("restriction")
public class FlowVisLayoutEditPolicy extends XYLayoutEditPolicy {

	/**
	 * Only a Rectangle constraint on a node or note part becomes a SetPropertyCommand on its
	 * model; any other child or constraint type is handed to the superclass.
	 */
	@Override
	protected Command createChangeConstraintCommand(ChangeBoundsRequest request, EditPart child, Object constraint) {
		// Flow nodes and notes store their bounds in the model
		if (constraint instanceof Rectangle) {
			Rectangle r = (Rectangle)constraint;
			if (child instanceof FlowNodeEditPart) {
				FlowNodeEditPart fnp = (FlowNodeEditPart)child;
				return new SetPropertyCommand(fnp.getModel(), FlowNode.PropertyId.CONSTRAINT, r, Messages.FlowVisLayoutEditPolicy_0);
			}
			if (child instanceof NoteEditPart) {
				NoteEditPart np = (NoteEditPart)child;
				return new SetPropertyCommand(np.getModel(), Note.PropertyId.CONSTRAINT, r, Messages.FlowVisLayoutEditPolicy_0);
			}
		}
		return super.createChangeConstraintCommand(request, child, constraint);
	}

	/**
	 * Nodes and notes start from their model constraint, other parts from their figure bounds; the
	 * move and size deltas are applied in absolute coordinates, then the result is mapped back
	 * relative to the figure and layout origin and held to the minimum size.
	 */
	protected Object getConstraintFor(ChangeBoundsRequest request, GraphicalEditPart child)  {
		Rectangle rect = null;
		// Begin FlowVis
		PrecisionRectangle r = null;
		if (child instanceof FlowNodeEditPart) {
			FlowNodeEditPart np = (FlowNodeEditPart)child;
			r = new PrecisionRectangle(np.getModel().getConstraint());
		} else if (child instanceof NoteEditPart) {
			NoteEditPart np = (NoteEditPart)child;
			r = new PrecisionRectangle(np.getModel().getConstraint());
		} else {
			r = new PrecisionRectangle(child.getFigure().getBounds());
		}
		// End FlowVis
		Dimension sizeDelta = request.getSizeDelta();
		Point moveDelta = request.getMoveDelta();
		// Begin FlowVis
		Rectangle original = r.getCopy();
		// End FlowVis
		child.getFigure().translateToAbsolute(r);
		rect = r.getCopy().translate(moveDelta).resize(sizeDelta);

		child.getFigure().translateToRelative(rect);
		rect.translate(getLayoutOrigin().getNegated());

		/*
		 * No resize was requested, so keep the current size.
		 */
		if (sizeDelta.width == 0 && sizeDelta.height == 0) {
			Rectangle cons = getCurrentConstraintFor(child);
			if (cons != null)
				rect.setSize(cons.width, cons.height);
		} else {
			Dimension minSize = getMinimumSizeFor(child);
			if (rect.width < minSize.width) {
				rect.width = minSize.width;
				// Begin FlowVis
				if (rect.x > (original.right() - minSize.width)) {
					rect.x = original.right() - minSize.width;
				}
				// End FlowVis
			}
			if (rect.height < minSize.height) {
				rect.height = minSize.height;
				// Begin FlowVis
				if (rect.y > (original.bottom() - minSize.height)) {
					rect.y = original.bottom() - minSize.height;
				}
				// End FlowVis
			}
		}
		return getConstraintFor(rect);
	}

	/**
	 * 
	 * Constraint change is done using {@link #createChangeConstraintCommand(ChangeBoundsRequest, EditPart, Object)}
	 */
	protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Command getCreateCommand(CreateRequest request) {
		FlowVisDiagram diagram = getDiagram();
		if (diagram == null) {
			return null;
		}
		// The new object type is either an Object[] whose first element is a Class naming the kind
		// and whose second element is its parameter, or a List of dropped items.
		Object obj = request.getNewObjectType();
		if (obj instanceof Object[]) {
			Object[] objArr = (Object[])obj;
			Class type = (Class)objArr[0];
			// Notes take the whole computed rectangle; the connection and workspace commands use
			// only its location.
			Rectangle r = (Rectangle)getConstraintFor(request);
			Point location = r.getLocation();
			if (type == Note.class) {
				return new CreateNoteCommand(diagram, r, (Note)request.getNewObject());
			} else if (type == WORKSPACES_OR_STREAMS.class) {
				WORKSPACES_OR_STREAMS whichType = (WORKSPACES_OR_STREAMS)objArr[1];
				AddConnectionDialogCommand command = new AddConnectionDialogCommand(whichType, location);
				command.setDiagram(diagram);
				return command;
			} else if (type == IWorkspaceConnection.class) {
				Boolean isStream = (Boolean)objArr[1];
				CreateWorkspaceCommand newCommand = new CreateWorkspaceCommand(isStream, location);
				newCommand.setDiagram(diagram);
				return newCommand;
			}
		} else if (obj instanceof List) {
			List objects = (List)obj;
			AddConnectionsCommand newCommand = new AddConnectionsCommand();
			newCommand.setDiagram(diagram);
			Rectangle r = (Rectangle)getConstraintFor(request);
			newCommand.setLocation(r.getLocation());
			// Items of other types are skipped, so an empty or unmatched list still yields a
			// command with nothing added.
			for (Object o : objects) {
				if (o instanceof AbstractPlaceWrapper) {
					AbstractPlaceWrapper c = (AbstractPlaceWrapper)o;
					newCommand.add((IWorkspaceHandle)c.getWorkspace().getItemHandle());
				} else if (o instanceof WorkspaceSyncContext) {
					IWorkspaceSyncContext context = (IWorkspaceSyncContext)o;
					newCommand.add(context.getLocal().getResolvedWorkspace());
				}
			}
			return newCommand;
		}
		return null;
	}

	/**
	 * Null when the host is not the diagram edit part, which makes getCreateCommand refuse the
	 * request.
	 */
	private FlowVisDiagram getDiagram() {
		EditPart p = getHost();
		FlowVisDiagram diagram = null;
		if (p instanceof FlowVisDiagramEditPart) {
			FlowVisDiagramEditPart fvdep = (FlowVisDiagramEditPart)p;
			diagram = (FlowVisDiagram)fvdep.getModel();
		}
		return diagram;
	}

	protected org.eclipse.gef.EditPolicy createChildEditPolicy(EditPart child) {
		if (child instanceof FlowNodeEditPart) {
			return new DragFigureEditPolicy();
		} else if (child instanceof NoteEditPart) {
			return new DragFigureEditPolicy();
		}
		return super.createChildEditPolicy(child);
	};

	/**
	 * The scaled layer keeps drag feedback in step with the diagram zoom.
	 */
	protected IFigure getFeedbackLayer() {
		return getLayer(LayerConstants.SCALED_FEEDBACK_LAYER);
	}
}
