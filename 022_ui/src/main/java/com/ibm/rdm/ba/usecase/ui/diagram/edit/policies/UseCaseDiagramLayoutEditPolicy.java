/*
 * Layout policy for the top-level use case diagram. Use case references, actor references and
 * system boundaries each get their own undoable creation command, and every other request goes to
 * the inherited logic. getContainedEObjects lists the context's existing actor and use case
 * references, which the inherited naming code uses to pick unique autonames.
 */
package com.ibm.rdm.ba.usecase.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.commands.CompositeTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.commands.ConfigureElementCommand;
import com.ibm.rdm.ba.ui.diagram.commands.CreateViewCommand;
import com.ibm.rdm.ba.ui.diagram.commands.RDCommandProxy;
import com.ibm.rdm.ba.ui.diagram.commands.SetConstraintCommand;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.commands.SelectSharedResourceCommand;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.osgi.util.NLS;

/**
 * Basic layout edit policy for usecase diagrams
 *
 */
public class UseCaseDiagramLayoutEditPolicy extends
		UseCaseContainerLayoutEditPolicy {

	@Override
	protected Command getCreateCommand(CreateRequest request) {
		Object createType = request.getNewObjectType();
		// Returns before any command is built, so a drop that would overlap existing shapes can
		// never run.
		if (wouldCollide(request))
			return UnexecutableCommand.INSTANCE;

		// Only an EClass type gets the custom commands below; a created instance or any other type
		// goes to the superclass.
		if (createType instanceof EClass) {
			EObject newObject = (EObject) request.getNewObject();
			IGraphicalEditPart host = (IGraphicalEditPart) getHost();
			TransactionalEditingDomainImpl domain = host.getEditingDomain();
			PreferencesHint hint = host.getDiagramPreferencesHint();
			View containerView = host.getNotationView();
			EObject container = containerView.getElement();
			
			/* make a copy of the request extended data for the commands */
			Map<Object, Object> options = new HashMap<Object, Object>(request.getExtendedData());

			// The three branches build the same chain in one transaction: configure the new
			// element under the context's matching containment feature, create its notation view,
			// then set its bounds. Only the type and the feature differ, and the two reference
			// types add a shared-resource selection step first. Every step gets the same options
			// map.
			if (createType == UsecasecontextPackage.Literals.USECASE_REF) {
				CompositeTransactionalCommand txCmd = new CompositeTransactionalCommand(
						domain, NLS.bind(
								Messages.CreateCommand_labelPrefix,
								UsecasecontextPackage.Literals.USECASE_REF
										.getName()));
				// The system boundary branch has no such step, so only actor and use case
				// references go through shared-resource selection.
				txCmd.add(new SelectSharedResourceCommand(domain,
						newObject,
						UsecasecontextPackage.Literals.USE_CASE_CONTEXT__USECASEREF,
						container, options));
				txCmd
						.add(new ConfigureElementCommand(
								domain,
								newObject,
								UsecasecontextPackage.Literals.USE_CASE_CONTEXT__USECASEREF,
								container, options));
				txCmd
						.add(new CreateViewCommand(domain, request,
								containerView, getViewFactory(), null, hint));
				// The constraint is worked out from the request when the command is built, not
				// when it runs.
				txCmd
						.add(new SetConstraintCommand(domain, request,
								getConstraintFor(request)));

				// The proxy wraps the transactional command so it can be returned as a GEF
				// Command.
				return new RDCommandProxy(txCmd);

			} else if (createType == UsecasecontextPackage.Literals.SYSTEM_BOUNDARY) {
				CompositeTransactionalCommand txCmd = new CompositeTransactionalCommand(
						domain, NLS.bind(
								Messages.CreateCommand_labelPrefix,
								UsecasecontextPackage.Literals.SYSTEM_BOUNDARY
										.getName()));
				txCmd
						.add(new ConfigureElementCommand(
								domain,
								newObject,
								UsecasecontextPackage.Literals.USE_CASE_CONTEXT__SYSTEMBOUNDARY,
								container, options));
				txCmd
						.add(new CreateViewCommand(domain, request,
								containerView, getViewFactory(), null, hint));
				txCmd
						.add(new SetConstraintCommand(domain, request,
								getConstraintFor(request)));

				return new RDCommandProxy(txCmd);
				
			} else if (createType == UsecasecontextPackage.Literals.ACTOR_REF) {
				CompositeTransactionalCommand txCmd = new CompositeTransactionalCommand(
						domain, NLS.bind(
								Messages.CreateCommand_labelPrefix,
								UsecasecontextPackage.Literals.ACTOR_REF
										.getName()));
				txCmd.add(new SelectSharedResourceCommand(domain,
						newObject,
						UsecasecontextPackage.Literals.USE_CASE_CONTEXT__ACTORREF,
						container, options));
				txCmd
						.add(new ConfigureElementCommand(
								domain,
								newObject,
								UsecasecontextPackage.Literals.USE_CASE_CONTEXT__ACTORREF,
								container, options));
				txCmd
						.add(new CreateViewCommand(domain, request,
								containerView, getViewFactory(), null, hint));
				txCmd
						.add(new SetConstraintCommand(domain, request,
								getConstraintFor(request)));

				return new RDCommandProxy(txCmd);
			}
		}

		// Reached for EClasses other than the three above and for any non-EClass type.
		return super.getCreateCommand(request);
	}

	@Override
	protected List<? extends EObject> getContainedEObjects() {
		// Actor references come before use case references; both lists come from the
		// UseCaseContext behind the host's view, so the host's model must be a View whose element
		// is a UseCaseContext, or the casts fail.
		List<EObject> list = new ArrayList<EObject>();
		list.addAll(((UseCaseContext) ((View) getHost().getModel()).getElement())
			.getActorref());
		list.addAll(((UseCaseContext) ((View) getHost().getModel()).getElement())
			.getUsecaseref());
		return list;
	}

	protected Rectangle getContainerBoundsRestriction() {
		// no restriction on the container bounds
		return NULL_BOUNDS_RESTRICTION;
	}
	
}
