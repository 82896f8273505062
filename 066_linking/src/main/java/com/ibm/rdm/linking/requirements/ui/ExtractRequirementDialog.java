/*
 * Requirement dialog that opens on the new-requirement panel with linking and refactoring turned
 * off, so finishing only records the user's choice. Its existing panel is fixed in append mode, so
 * choosing an existing requirement always reports appending.
 */
package com.ibm.rdm.linking.requirements.ui;

import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ExtractRequirementDialog extends CreateRequirementDialog {

	/**
	 * A narrower record than the inherited FinalStateInfo: it carries no create type and no append
	 * flag.
	 */
	public static class FinalStateInfo {
		public final String defaultLinkDescription;
		public final String linkDescription;
		public final URI sourceURI;
		public final Repository repository;
		public final URI requirementURI;
		public final boolean embeddedLink;
		public final String requirementText;
		public final String reqTypeNamespace;
		public final boolean refactoring;
		
		private FinalStateInfo(CreateLinkDialog.LinkCreateType type, String defaultLinkDescription, String linkDescription, URI sourceURI, Repository repository, URI requirementURI, String requirementText, boolean embeddedLink, boolean shouldAppend, String reqTypeNamespace, boolean refactoring) {
			this.defaultLinkDescription = defaultLinkDescription;
			this.linkDescription = linkDescription;
			this.sourceURI = sourceURI;
			this.repository = repository;
			this.requirementURI = requirementURI;
			this.requirementText = requirementText;
			this.embeddedLink = embeddedLink;
			this.reqTypeNamespace = reqTypeNamespace;
			this.refactoring = refactoring;
		}
	}

	public ExtractRequirementDialog(Shell parentShell, String requirementText, String name, URI sourceURI, Repository defaultRepository, URI defaultSelectedURI, boolean allowEmbedding) {
		// Passing false for performLinking means the inherited perform methods never call
		// IRequirementHelper; they only build the inherited final state.
		super(parentShell, requirementText, name, sourceURI, defaultRepository, CreateLinkDialog.LinkCreateType.NEW, defaultSelectedURI, allowEmbedding, false, false);
	}

	protected Composite createExistingPanel(Composite parent) {
		// Passing true removes the append checkbox, so shouldAppend always returns true for this
		// panel.
		ExistingRequirementPanel existingPanel = new ExistingRequirementPanel(parent, SWT.NONE, true);
		existingPanel.addPanelListener(new PanelChangeListener() {
			public void panelChanged(PanelChangeEvent event) {
				setCompleted(CreateLinkDialog.LinkCreateType.EXISTING, event.isComplete());
				checkCompletion();
			}
		});
		return existingPanel;
	}
}
