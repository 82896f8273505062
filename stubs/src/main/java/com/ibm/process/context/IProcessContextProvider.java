/*
 * Stand-in for the process advisor's provider interface (com.ibm.process.context, a host plug-in that is
 * not on Maven Central): the advisor asks a provider for the context of a perspective, a workbench part
 * or a selection in a part; null means no context.
 */
package com.ibm.process.context;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public interface IProcessContextProvider {

	IProcessContext getProcessContext(String perspectiveId);

	IProcessContext getProcessContext(IWorkbenchPart part);

	IProcessContext getProcessContext(IWorkbenchPart part, ISelection selection);

	void init();
}
