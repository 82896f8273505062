/*
 * Contract that the sidebar registry instantiates from each extension declaration's extensionClass
 * attribute, one instance per declaration.
 */
package com.ibm.rdm.ui.sidebar;

import com.ibm.rdm.repository.client.Project;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;

public interface OverviewExtension {
	/**
	 * Builds the figure contributed for this overview type and project.
	 */
	public OverviewExtensionFigure contributeOverviewExtension(String overviewType, Project project,
			IEditorPart editorPart, Composite parent, IFigure parentFigure, Font font);
}
