/*
 * Sets the fill colour of a notation view's FillStyle inside an EMF operation, and is runnable
 * only when the view exists and has that style.
 */
package com.ibm.rdm.ba.ui.diagram.commands;

import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gmf.runtime.notation.FillStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

public class SetFillColorCommand extends AbstractEMFOperation {

	private View view;
	private Integer fillColor;

	public SetFillColorCommand(TransactionalEditingDomainImpl domain, String label, View view, Integer fillColor) {
		super(domain, label);
		this.view = view;
		this.fillColor = fillColor;
	}

	/**
	 * Looks up the FillStyle by its EClass; a view without one disables the command, which lets
	 * doExecute use the style with no null check.
	 */
	public boolean canExecute() {
		if (view == null){
			return false;
		}
		
		FillStyle style = (FillStyle)view.getStyle(NotationPackage.Literals.FILL_STYLE);
		if (style == null){
			return false;
		}
		return super.canExecute();
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		
		FillStyle style = (FillStyle)view.getStyle(NotationPackage.Literals.FILL_STYLE);
		// fillColor is unboxed here, so it must be non-null when the command runs, because
		// canExecute does not check it.
		style.setFillColor(fillColor.intValue());
		return Status.OK_STATUS;
	}
}
