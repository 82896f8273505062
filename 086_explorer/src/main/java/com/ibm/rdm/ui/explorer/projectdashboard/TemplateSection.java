/*
 * Provides the project dashboard's template section. addSection builds and keeps a
 * TemplateComposite for the project, refresh forwards to it, and the name and order come from
 * constants.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionChangeListener;
import com.ibm.rdm.ui.explorer.projectsection.IProjectSectionProvider;
import com.ibm.rdm.ui.widget.ICustomSectionContainer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

public class TemplateSection extends IProjectSectionProvider {

	private TemplateComposite templateComposite;
	
	private static final String NAME = ExplorerMessages.TemplateSection_0;
	private static final int ORDER = 3;
	
	public Composite addSection(Composite parent, ICustomSectionContainer container, Project project) {
		templateComposite = new TemplateComposite(parent, container, SWT.NONE, project);
		return templateComposite;
	}

	/**
	 * Listeners passed here are discarded.
	 */
	public void addListener(IProjectSectionChangeListener listener) {}

	/**
	 * Relies on addSection having run first, because the composite field stays null until then.
	 */
	public void refresh() {
		templateComposite.refresh();
	}

	@Override
	public void createSectionButtons(Composite buttonsComp) {
		
	}

	@Override
	public Color getContentColor() {
		// Returns null rather than a color.
		return null;
	}

	public String getName() {
		return NAME;
	}

	public int getOrder() {
		return ORDER;
	}

}
