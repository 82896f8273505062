/*
 * Sets the font name of a notation view's FontStyle inside an EMF operation, and is runnable only
 * when the view exists and has that style.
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

public class SetFontNameCommand extends AbstractEMFOperation {

	View view;
	String fontName;

	public SetFontNameCommand(TransactionalEditingDomainImpl domain, String label, View view, String fontName) {
		super(domain, label);
		this.view = view;
		this.fontName = fontName;
	}

	/**
	 * A view without a FontStyle disables the command; the font name itself is not checked.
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
		// The style is looked up and null-checked again, so if the view has lost its FontStyle
		// since canExecute, the command still returns OK without changing anything.
		if (style != null){
			style.setFontName(fontName);
		}
		
		return Status.OK_STATUS;
	}
}
