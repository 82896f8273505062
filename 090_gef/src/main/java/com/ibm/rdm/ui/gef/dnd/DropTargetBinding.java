/*
 * Binds each droptarget extension to a list of DropTargetContribution objects built from its
 * multi-valued "dropTarget" elements.
 */
package com.ibm.rdm.ui.gef.dnd;

import com.ibm.rdm.ui.gef.extensions.ExtensionBinding;

import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

public class DropTargetBinding extends ExtensionBinding.ContextBased<DropTargetContribution>{

	@Override
	protected List<DropTargetContribution> bindTo(IConfigurationElement config) {
		return multiValuedElement("dropTarget", DropTargetContribution.class); //$NON-NLS-1$
	}
}
