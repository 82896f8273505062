/*
 * Service that, on init, adds drop targets to the context's graphical viewer. They come from every
 * registry contribution bound to the context id or to the ids it inherits. The enable, disable,
 * update and dispose hooks do nothing, so the listeners are only added, once per init.
 */
package com.ibm.rdm.ui.gef.contexts;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.InternalUtil;
import com.ibm.rdm.ui.gef.dnd.DropTargetContribution;
import com.ibm.rdm.ui.gef.dnd.DropTargetRegistry;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.util.TransferDropTargetListener;

public final class ExtensibleDropTargetService extends UIService {
	private final String[] targetTypes;

	public ExtensibleDropTargetService(String... targetTypes) {
		this.targetTypes = targetTypes;
	}
	
	protected void disable() {
	}

	protected void dispose() {
	}

	protected void enable() {
	}

	public void init(UIContext<?> context) {
		super.init(context);
		GraphicalViewer viewer = context.findAdapter(GraphicalViewer.class);
		Collection<String> inherited = InternalUtil.getContextTreeFor(context.getContextId());
		// If a contribution throws CoreException, the error is logged and the loop moves on to the
		// next contribution, so one failure does not stop the others from being installed.
		for (DropTargetContribution contribution : DropTargetRegistry.instance().getBindingsFor(inherited))
			try {
				for (TransferDropTargetListener listener : contribution.createDropTargets(viewer))
					viewer.addDropTargetListener(listener);
			} catch (CoreException e) {
				RDMPlatform.log("com.ibm.rdm.ui.gef", e);
			}
	}

	protected void update() {
	}

}
