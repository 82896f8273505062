/*
 * Builds a notation view for the semantic object produced by a GEF create request, using the given
 * view factory, type and preferences hint. It then publishes the new view in the request's
 * extended data so later commands in the same chain can find it. SetConstraintCommand reads the
 * view from there, so this command must run first, and the request must already hold its new
 * object when doExecute runs.
 */
package com.ibm.rdm.ba.ui.diagram.commands;

import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Creates a view for the new object of a create request and stores it in the
 * request's extended data under {@link #DATA_NEW_VIEW}.
 */
public class CreateViewCommand extends AbstractEMFOperation {

	/**
	 * Key in the request's extended data, shared with SetConstraintCommand, so renaming it on only
	 * one side breaks the hand-off.
	 */
	public static final String DATA_NEW_VIEW = "New View"; //$NON-NLS-1$
	
	protected CreateRequest request;
	protected View containerView;
	protected View newView;
	protected String type;
	protected PreferencesHint hint;

	protected ViewFactory factory;

	public CreateViewCommand(TransactionalEditingDomainImpl domain, CreateRequest request, View containerView, ViewFactory factory, String type, PreferencesHint hint) {
		super(domain, "Create View"); //$NON-NLS-1$
		this.request = request;
		this.containerView = containerView;
		this.factory = factory;
		this.type = type;
		this.hint = hint;
	}

	/**
	 * Replaces the request after construction; doExecute uses whichever request is set when it
	 * runs.
	 */
	public void setRequest(CreateRequest request) {
		this.request = request;
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		EObject result = (EObject) request.getNewObject();
		// -1 appends the new view to the container's children
		newView = factory.createView(result, containerView, type, -1, hint);
		
		if (newView != null) {
			request.getExtendedData().put(DATA_NEW_VIEW, newView);
			return Status.OK_STATUS;
		}
		// When the factory returns null, the extended data is left untouched and an error status
		// is returned, so a following constraint command finds no view and sets nothing.
		return new Status(IStatus.ERROR, "com.ibm.rdm.ba.ui", "View Creation Failed"); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
