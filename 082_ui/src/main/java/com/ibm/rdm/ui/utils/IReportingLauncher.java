/*
 * A single-method contract that starts a run given a workbench, a parent shell, a repository
 * project and a structured selection.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.repository.client.Project;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;

public interface IReportingLauncher {
	public void run(IWorkbench workbench, Shell shell, Project project, IStructuredSelection selection);
}
