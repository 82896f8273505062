/*
 * Turns one font attribute of a notation view on or off inside an EMF operation, choosing the
 * attribute by a style id string compared case-insensitively.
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

public class SetStyleCommand extends AbstractEMFOperation {

	View view;
	String styleID;
	/**
	 * Boxed from the constructor's primitive boolean, so it is never null.
	 */
	Boolean isSelected;
	
	public SetStyleCommand(TransactionalEditingDomainImpl domain, String label, View view, String styleID, boolean isSelected) {
		super(domain, label);
		this.view = view;
		this.styleID = styleID;
		this.isSelected = isSelected;
	}

	public boolean canExecute() {
		if (view == null){
			return false;
		}
		return super.canExecute();
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		
		// canExecute checks only the view, so a missing FontStyle is detected here, and the
		// command then returns OK without changing anything.
		FontStyle style = (FontStyle)view.getStyle(NotationPackage.Literals.FONT_STYLE);
		if (style != null){
			if (styleID.equalsIgnoreCase("ibm.rdm.style.bold")){ //$NON-NLS-1$
				style.setBold(isSelected.booleanValue());
			}else if (styleID.equalsIgnoreCase("ibm.rdm.style.italic")){ //$NON-NLS-1$
				style.setItalic(isSelected.booleanValue());
			}else {
				style.setUnderline(isSelected.booleanValue());
			}
		}
		return Status.OK_STATUS;
	}
}
