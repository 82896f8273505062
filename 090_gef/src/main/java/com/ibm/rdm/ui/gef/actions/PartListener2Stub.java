/*
 * Gives eight IPartListener2 callbacks empty bodies, so a subclass can be added as a workbench
 * part listener while overriding only the callbacks it needs. Each callback receives the reference
 * of the part concerned.
 */
package com.ibm.rdm.ui.gef.actions;

import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * An {@link IPartListener2} that does nothing; subclasses override the events they need.
 */
public class PartListener2Stub implements IPartListener2 {

	public void partActivated(IWorkbenchPartReference partRef) {
	}

	public void partBroughtToTop(IWorkbenchPartReference partRef) {
	}

	public void partClosed(IWorkbenchPartReference partRef) {
	}

	public void partDeactivated(IWorkbenchPartReference partRef) {
	}

	public void partOpened(IWorkbenchPartReference partRef) {
	}

	public void partHidden(IWorkbenchPartReference partRef) {
	}

	public void partVisible(IWorkbenchPartReference partRef) {
	}

	public void partInputChanged(IWorkbenchPartReference partRef) {
	}
}
