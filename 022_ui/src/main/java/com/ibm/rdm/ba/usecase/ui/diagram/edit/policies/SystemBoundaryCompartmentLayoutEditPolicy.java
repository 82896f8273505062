package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.commands.CompositeTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.CreateViewCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.SetConstraintCommand;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.commands.SelectSharedResourceCommand;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseEditPart;
import com.ibm.rdm.ba.usecase.ui.diagram.view.factories.CompositeViewFactory;
import com.ibm.rdm.ba.usecasecontext.SystemBoundary;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.osgi.util.NLS;

/**
 * Layout for a system boundary compartment: only use case refs can be added, and moved children
 * are shifted so that none lands at negative coordinates.
 */
public class SystemBoundaryCompartmentLayoutEditPolicy extends
		UseCaseContainerLayoutEditPolicy {

	protected ViewFactory getViewFactory() {
		return CompositeViewFactory.INSTANCE;
	}

	protected Command getCreateCommand(CreateRequest request) {
		Object createType = request.getNewObjectType();

		// A new element that would overlap an existing child is refused.
		if (wouldCollide(request)) {
			return UnexecutableCommand.INSTANCE;
		}

		if (createType == UsecasecontextPackage.Literals.USECASE_REF) {
			// create the usecase
			EObject newObject = (EObject) request.getNewObject();
			IGraphicalEditPart host = (IGraphicalEditPart) getHost();
			TransactionalEditingDomainImpl domain = host.getEditingDomain();
			PreferencesHint hint = host.getDiagramPreferencesHint();
			View containerView = host.getNotationView();
			EObject container = containerView.getElement();

			// this map should be initialized with the extended data from
			// the request since it will contain stuff like the location
			// and/or the element to link to
			Map<Object, Object> options = new HashMap<Object, Object>(
					request.getExtendedData());
			// One transaction, so that create, link, containment, view and placement undo
			// together.
			CompositeTransactionalCommand txCmd = new CompositeTransactionalCommand(
					domain, NLS.bind(Messages.CreateCommand_labelPrefix,
							UsecasecontextPackage.Literals.USECASE_REF.getName()));

			// add the link information after the element is created
			txCmd.add(new SelectSharedResourceCommand(domain, newObject,
							UsecasecontextPackage.Literals.USE_CASE_CONTEXT__USECASEREF,
							container, options));

			// The ref belongs to the context that holds the boundary, so it is added to the
			// container's parent.
			txCmd.add(new ConfigureElementCommand(domain, newObject,
							UsecasecontextPackage.Literals.USE_CASE_CONTEXT__USECASEREF,
							container.eContainer(), options));
			// now add the new element to the Use Cases
			options = new HashMap<Object, Object>();
			options.put(UsecasecontextPackage.Literals.SYSTEM_BOUNDARY__USECASEREF,
					newObject);
			// The boundary only records the ref; the null feature lets the map entry name what to
			// set.
			txCmd.add(new ConfigureElementCommand(domain, container, null,
							null, options));
			// The view is created after the semantic element exists and is then placed at the
			// request's constraint.
			txCmd.add(new CreateViewCommand(domain, request, containerView, getViewFactory(), null, hint));
			txCmd.add(new SetConstraintCommand(domain, request,	getConstraintFor(request)));
			
			return new RDCommandProxy(txCmd);
		}
		
		return super.getCreateCommand(request);
	}

	/**
	 * Override Command for move.
	 */
	protected Command getAddCommand(Request generic) {
		// Each child's bounds go through absolute coordinates, the move transform and back into
		// layout coordinates.
		ChangeBoundsRequest request = (ChangeBoundsRequest) generic;
		List editParts = request.getEditParts();
		CompoundCommand command = new CompoundCommand();
		command.setDebugLabel("Add in ContextCompartmentLayoutEditPolicy");//$NON-NLS-1$

		Map<GraphicalEditPart, Object> childTranslation = new HashMap<GraphicalEditPart, Object>();
		// Starts at (0,0), so only negative minimums are recorded and children already at positive
		// positions stay put.
		Point minPoint = new Point(); // keep track of min X and Y with this point

		for (int i = 0; i < editParts.size(); i++) {
			GraphicalEditPart childPart = (GraphicalEditPart) editParts.get(i);
			Rectangle r = childPart.getFigure().getBounds().getCopy();
			childPart.getFigure().translateToAbsolute(r);
			r = request.getTransformedRectangle(r);
			getLayoutContainer().translateToRelative(r);
			getLayoutContainer().translateFromParent(r);
			r.translate(getLayoutOrigin().getNegated());
			Object constraint = getConstraintFor(r);

			// keep track of the minimum x & y to reset origin later
			if (r.x < minPoint.x) {
				minPoint.x = r.x;
			}

			if (r.y < minPoint.y) {
				minPoint.y = r.y;
			}

			childTranslation.put(childPart, constraint);
		}
		
		for (GraphicalEditPart part : childTranslation.keySet()) {
			
			// Calculate reset the origin
			Rectangle rect = (Rectangle) childTranslation.get(part);
			// check if the lowest values X and Y are less than zero, and if so update
			// the bounding rectangle accordingly
			if (minPoint.x < 0) {
					// The whole group is shifted by the same amount; for example a minimum x of
					// -15 moves every child right by 15.
					rect.setLocation(rect.x - minPoint.x, rect.y);
			}

			if (minPoint.y < 0) {
					rect.setLocation(rect.x, rect.y - minPoint.y);
			}

			// A child that is not a use case gets a null add command, which the compound command
			// ignores.
			command.add(createAddCommand(part, translateToModelConstraint(rect)));
		}
		
		return command.unwrap();
	}

	@Override
	protected Command createAddCommand(EditPart child, Object constraint) {
		// Only use cases may be moved into the boundary; other parts get no command.
		if (!(child instanceof UseCaseEditPart)) {
			return null;
		}
		return super.createAddCommand(child, constraint);
	}

	/**
	 * Returns the use case refs contained in the system boundary.
	 */
	protected List<? extends EObject> getContainedEObjects() {
		List<EObject> list = new ArrayList<EObject>();
		
		// Expects the host model to be a View whose element is a SystemBoundary.
		list.addAll(((SystemBoundary) ((View)getHost().getModel())
				.getElement()).getUsecaseref());
		
		return list;
	}

	/**
	 * Feedback is drawn in the parent figure, since the compartment figure clips to its own
	 * bounds.
	 */
	protected IFigure getFeedbackLayoutContainer() {
		return ((GraphicalEditPart) getHost().getParent()).getFigure();
	}
	
	 /*
	 * Return the top left corner of the compartment figure so that all
	 * position computation can be made in "client" - not bounding box -
	 * coordinates. Scrolling allows negative coordinates to be used since
	 * coordinate (0,0) is display in the top left corner.
	 */
	 protected Point getContainerFigureTopLeft() {
	 return ((GraphicalEditPart)
	 getHost().getParent()).getFigure().getBounds().getTopLeft();
	 }
	 /*
	 * Return the geometry restriction for a compartment, so that no child can be
	 * placed outside the container figure. Areas outside the parent ViewObjectEp
	 * bounds cannot be used since they would be hidden by the ViewObjectEp borders.
	 */
	 protected Rectangle getContainerBoundsRestriction() {
	 // The host figure bounds limit where children may be placed.
	 return getHostFigure().getBounds();
	 }
}
