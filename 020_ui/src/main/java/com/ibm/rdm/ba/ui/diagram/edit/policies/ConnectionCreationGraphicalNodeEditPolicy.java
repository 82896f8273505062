/*
 * Creates and reconnects diagram connections for a node edit part. Starting a connection builds a
 * connection-view command from the request's view type and stores it on the request as the start
 * command. Completing one is allowed only when an end is a note or text part, and it then always
 * creates a note attachment from a copy of the request. Both commands are built in the host's
 * editing domain against the whole diagram view. Reconnecting runs a transactional operation that
 * points the edge's source or target at the model of the part the request targets.
 */
package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.NoteEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.TextEditPart;
import com.ibm.rdm.ba.infra.ui.editpolicies.GraphicalNodeEditPolicy;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;
import com.ibm.rdm.ba.infra.ui.util.ViewType;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.ui.diagram.commands.CreateConnectionViewCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.figures.BAPolylineConnectionEx;
import com.ibm.rdm.ba.ui.diagram.util.BaseCompositeViewFactory;
import com.ibm.rdm.ba.ui.diagram.util.NotationDnDCreationFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

public class ConnectionCreationGraphicalNodeEditPolicy extends GraphicalNodeEditPolicy{

	protected IFigure getFeedbackLayer(){
		// Feedback is drawn on the scaled layer, so the dummy connection follows the diagram zoom.
		return getLayer("Scaled Feedback Layer");

	}
	protected Connection createDummyConnection(Request req) {
		
		// A dash-dot, light gray line is shown while the user drags, before the real connection
		// exists.
		BAPolylineConnectionEx c = new BAPolylineConnectionEx();
		c.setLineStyle(Graphics.LINE_DASHDOT);
		c.setForegroundColor(ColorConstants.lightGray);
		
		return c;
	}


	/**
	 * Always true, so any host may start a connection; the real check happens on completion.
	 */
	protected boolean canStartConnection(CreateConnectionRequest request) {
		return true;
	}
	
	protected boolean canCompleteConnection(CreateConnectionRequest request) {
		if(canStartConnection(request)){
			// One end being a note or text part is enough: note to shape passes, while shape to
			// shape returns false and gives a null complete command.
			if(request.getSourceEditPart() instanceof NoteEditPart || request.getTargetEditPart() instanceof NoteEditPart ||
			   request.getSourceEditPart() instanceof TextEditPart || request.getTargetEditPart() instanceof TextEditPart) {
		
				return true;
				
			}
		}
		return false;
		
	}
	
	/**
	 * Provides the <code>Command</code> that establishes a note attachment
	 * between the source and the target of the request.
	 * 
	 * @param connectionRequest
	 *            the connection request
	 * @return command the connection completion command
	 */
	protected Command getConnectionCompleteCommand(
		CreateConnectionRequest connectionRequest) {
		if (!canCompleteConnection(connectionRequest))
			return null;
		
		CreateConnectionRequest newConnectionRequest = null;
		
		// A new request is built so that the note-attachment factory replaces the original one,
		// while the location, size, ends, type and extended data are carried over.
		newConnectionRequest = new CreateConnectionRequest();
		newConnectionRequest.setFactory(new NotationDnDCreationFactory(ViewType.NOTEATTACHMENT));
		newConnectionRequest.getExtendedData().putAll(connectionRequest.getExtendedData());
		newConnectionRequest.setLocation(connectionRequest.getLocation());
		newConnectionRequest.setSize(connectionRequest.getSize());
		newConnectionRequest.setSourceEditPart(connectionRequest
			.getSourceEditPart());
		newConnectionRequest.setTargetEditPart(connectionRequest
			.getTargetEditPart());
		newConnectionRequest.setStartCommand(connectionRequest
			.getStartCommand());
		newConnectionRequest.setType(connectionRequest.getType());
	
		
		IGraphicalEditPart host = (IGraphicalEditPart) getHost();
	
		TransactionalEditingDomainImpl editingDomain = host.getEditingDomain();
	
		// The container is the diagram rather than the host, so the edge view is created at
		// diagram level.
		View containerView =  host.getNotationView().getDiagram();
	
		// The view type is fixed to a note attachment, whatever type the original request asked
		// for.
		IUndoableOperation command = new CreateConnectionViewCommand(
			editingDomain, newConnectionRequest, containerView,
			getViewFactory(), ViewType.NOTEATTACHMENT, host.getDiagramPreferencesHint());
		
		Command cmd = new RDCommandProxy(command);
		
		// Set on the copy, so the start command of the caller's request is left unchanged.
		newConnectionRequest.setStartCommand(cmd);
		
		return cmd;
	}
	
	/**
	 * @return <code>BaseCompositeViewFactory</code>.
	 */
	protected ViewFactory getViewFactory() {
		return BaseCompositeViewFactory.INSTANCE;
	}
	
	/**
	 * 
	 * Provides the <code>Command</code> that starts the creation of a new
	 * connection.
	 * 
	 * @param connectionRequest
	 *            the connection request
	 * @return the connection creation command
	 */
	protected Command getConnectionCreateCommand(
			CreateConnectionRequest connectionRequest) {
		if (canStartConnection(connectionRequest)) {
			

			// The semantic hint is read from the extended data under the view type key, and it is
			// null if the sender did not put one there.
			String semanticHint = (String)connectionRequest.getExtendedData().get(NotationPackage.Literals.VIEW__TYPE);

			IGraphicalEditPart host = (IGraphicalEditPart) getHost();
			
			TransactionalEditingDomainImpl editingDomain = host.getEditingDomain();
		
			View containerView =  host.getNotationView().getDiagram();
		
			IUndoableOperation command = new CreateConnectionViewCommand(
				editingDomain, connectionRequest, containerView,
				getViewFactory(), semanticHint, host.getDiagramPreferencesHint());
			
			Command cmd = new RDCommandProxy(command);
			
			// Stored on the request, which getConnectionCompleteCommand copies into its new
			// request.
			connectionRequest.setStartCommand(cmd);
			
			// A copy is saved so that the stored source location does not share the request's
			// mutable point.
			connectionRequest.getExtendedData().put(CreateConnectionViewCommand.DATA_SOURCE_LOCATION, connectionRequest.getLocation().getCopy());
			
			
			return cmd;

		}
		return null;
	}
	
	protected Command getReconnectSourceCommand(final ReconnectRequest request) {
		// The editing domain is taken from the part the drag ended on, which becomes the edge's
		// new source.
		AbstractEMFOperation exeCmd = new AbstractEMFOperation(((IGraphicalEditPart)request.getTarget()).getEditingDomain(), "ReconnectSourceCommand") {
			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				EditPart sourceEditPart = request.getTarget();
				ConnectionEditPart aep = request.getConnectionEditPart();
				Edge edge = (Edge) aep.getModel();
				// The change runs inside the operation, so it is applied as one transactional
				// model change.
				edge.setSource((View) sourceEditPart.getModel());
				
				return Status.OK_STATUS;
			}
			
		};
		return new RDCommandProxy(exeCmd);
	}
	protected Command getReconnectTargetCommand(final ReconnectRequest request) {
		AbstractEMFOperation exeCmd = new AbstractEMFOperation(((IGraphicalEditPart)request.getTarget()).getEditingDomain(), "ReconnectTargetCommand") {
			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				// Mirrors the source case, but points the edge's target at the view of the part
				// the drag ended on.
				EditPart targetEditPart = request.getTarget();
				ConnectionEditPart aep = request.getConnectionEditPart();
				Edge edge = (Edge) aep.getModel();
				edge.setTarget((View) targetEditPart.getModel());
				
				return Status.OK_STATUS;
			}
		};
		return new RDCommandProxy(exeCmd);
	}
}
