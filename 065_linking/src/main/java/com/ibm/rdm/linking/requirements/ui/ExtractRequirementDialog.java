/*
 * Requirement dialog that opens on the NEW panel with linking and refactoring turned off. After
 * the inherited setup is complete, it creates a second, extract-specific facade. It also declares
 * its own FinalStateInfo, which hides the parent's type of the same name. Only createExistingPanel
 * uses the extract facade; every other hook still goes through the inherited facade.
 */
package com.ibm.rdm.linking.requirements.ui;

import com.ibm.rdm.linking.base.fascade.ExtractRequirementDialogFacade;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.IRepository;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Variant of the {@link CreateRequirementDialog} used to extract a requirement;
 * it opens on the {@link CreateLinkDialog.LinkCreateType#NEW} panel.
 */
public class ExtractRequirementDialog extends CreateRequirementDialog {

	/**
	 * Hides CreateRequirementDialog.FinalStateInfo inside this class. Because its constructor is
	 * private, only code inside ExtractRequirementDialog can create one.
	 */
	public static class FinalStateInfo {
		public final String defaultLinkDescription;
		public final String linkDescription;
		public final URI requirementURI;
		public final URI sourceURI;
		public final IRepository repository;
		public final String requirementText;
		public final boolean embeddedLink;
		public final String reqTypeNamespace;
		public final boolean refactoring;

		/**
		 * type and shouldAppend are accepted but not stored, so this snapshot has no fields for
		 * them.
		 */
		private FinalStateInfo(LinkCreateType type, String defaultLinkDescription, String linkDescription, URI sourceURI, IRepository repository,
				URI requirementURI, String requirementText, boolean embeddedLink, boolean shouldAppend,
				String reqTypeNamespace, boolean refactoring) {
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

	/**
	 * Hides the inherited protected facade field. It is assigned only after the super constructor
	 * returns, so createExistingPanel must not run before that.
	 */
	private ExtractRequirementDialogFacade facade;
	
	
	public ExtractRequirementDialog(Shell parentShell, String requirementText, String reqDescription, URI sourceURI,
			IRepository defaultRepository,  URI defaultSelectedURI, boolean allowEmbedded) {
		// Fixes the default panel to NEW and passes false for both performLinking and refactoring.
		super(parentShell, requirementText, reqDescription, sourceURI, defaultRepository, LinkCreateType.NEW,
				defaultSelectedURI, allowEmbedded, false, false);
		facade = LinkingFacade.getInstance().createExtractRequirementDialogFacade(this);
	}

	@Override
	protected Composite createExistingPanel(Composite panelArea) {
		return facade.createExistingPanel(panelArea);
	}
}
