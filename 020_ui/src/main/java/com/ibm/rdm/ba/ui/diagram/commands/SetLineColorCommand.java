/*
 * Sets the line colour of a notation view's LineStyle inside an EMF operation, and is runnable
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
import org.eclipse.gmf.runtime.notation.LineStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

public class SetLineColorCommand extends AbstractEMFOperation {

	private View view;
	private Integer lineColor;

	public SetLineColorCommand(TransactionalEditingDomainImpl domain, String label, View view, Integer lineColor) {
		super(domain, label);
		this.view = view;
		this.lineColor = lineColor;
	}

	/**
	 * Looks up the LineStyle by its EClass; a view without one disables the command, which lets
	 * doExecute use the style with no null check.
	 */
	public boolean canExecute() {
		if (view == null){
			return false;
		}
		
		LineStyle style = (LineStyle)view.getStyle(NotationPackage.Literals.LINE_STYLE);
		if (style == null){
			return false;
		}
		return super.canExecute();
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		
		LineStyle style = (LineStyle)view.getStyle(NotationPackage.Literals.LINE_STYLE);
		// lineColor is unboxed here, so it must be non-null when the command runs, because
		// canExecute does not check it.
		style.setLineColor(lineColor.intValue());
		return Status.OK_STATUS;
	}
}
