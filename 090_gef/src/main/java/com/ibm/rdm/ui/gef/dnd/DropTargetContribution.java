/*
 * Wraps one drop target configuration element and creates its "factory" executable extension on
 * first use. The cached factory then turns an EditPartViewer into drop listeners on each later
 * call.
 */
package com.ibm.rdm.ui.gef.dnd;

import com.ibm.rdm.ui.gef.extensions.ModeledConfigurationElement;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.util.TransferDropTargetListener;

public class DropTargetContribution extends ModeledConfigurationElement {

	static final DropTargetFactory NULL_FACTORY =  new DropTargetFactory() { };
	
	DropTargetFactory factory;


	public TransferDropTargetListener[] createDropTargets(EditPartViewer viewer) throws CoreException {
		// If createExecutableExtension throws a CoreException, the field stays null and the next
		// call tries again.
		if (factory == null)
			factory = (DropTargetFactory)
				config.createExecutableExtension("factory"); //$NON-NLS-1$

		return factory.createDropTargets(viewer);
	}
}
