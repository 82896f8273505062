/*
 * Sets the font colour of a notation view's FontStyle inside an EMF operation, and is runnable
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
import org.eclipse.gmf.runtime.notation.FontStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

public class SetFontColorCommand extends AbstractEMFOperation {

	private View view;
	/**
	 * Holds the value written as the font colour, even though the name is lineColor.
	 */
	private Integer lineColor;

	public SetFontColorCommand(TransactionalEditingDomainImpl domain, String label, View view, Integer lineColor) {
		super(domain, label);
		this.view = view;
		this.lineColor = lineColor;
	}

	/**
	 * A view without a FontStyle disables the command, which lets doExecute use the style with no
	 * null check.
	 */
	public boolean canExecute() {
		if (view == null){
			return false;
		}
		
		FontStyle style = (FontStyle)view.getStyle(NotationPackage.Literals.FONT_STYLE);
		if (style == null){
			return false;
		}
		return super.canExecute();
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		
		FontStyle style = (FontStyle)view.getStyle(NotationPackage.Literals.FONT_STYLE);
		// The colour is unboxed here, so a null value throws a NullPointerException; canExecute
		// does not check it.
		style.setFontColor(lineColor.intValue());
		return Status.OK_STATUS;
	}
}
