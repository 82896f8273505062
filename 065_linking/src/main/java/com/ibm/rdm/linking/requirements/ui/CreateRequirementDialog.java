/*
 * Specializes the link dialog for requirements: it builds a requirement-specific facade, offers
 * only the EXISTING and NEW target panels, and forwards its other hooks to that facade.
 * Construction runs in two phases. The base constructor creates the facade through the overridden
 * doCreateFacade, then this class's constructor passes the requirement text, description, source,
 * repository, default panel and flags to the facade's init. When the dialog is done,
 * getFinalStateInfo returns the facade's FinalStateInfo, a read-only record of the chosen link
 * type, descriptions, URIs, repository and flags.
 */
package com.ibm.rdm.linking.requirements.ui;

import com.ibm.rdm.linking.base.fascade.CreateLinkDialogFacade;
import com.ibm.rdm.linking.base.fascade.CreateRequirementDialogFacade;
import com.ibm.rdm.linking.base.fascade.LinkingFacade;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.IRepository;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Extends the {@link CreateLinkDialog} dialog to support the Requirements case.
 */
public class CreateRequirementDialog extends CreateLinkDialog {

	/**
	 * Called from the CreateLinkDialog constructor before this class's constructor body runs, so
	 * it can rely only on this and not on any state set in this class's constructors.
	 */
	@Override
	protected CreateLinkDialogFacade doCreateFacade() {
		return LinkingFacade.getInstance().createCreateRequirementDialogFacade(this);
	}

	/**
	 * Read-only snapshot of the dialog's outcome; every field is public and final and is assigned
	 * exactly once in the constructor.
	 */
	public static class FinalStateInfo {
		public final LinkCreateType type;
		public final String defaultLinkDescription;
		public final String linkDescription;
		public final URI requirementURI;
		public final URI sourceURI;
		public final IRepository repository;
		public final String requirementText;
		public final boolean embeddedLink;
		public final boolean shouldAppend;
		public final String reqTypeNamespace;
		public final boolean refactoring;

		/**
		 * The parameter order differs from the field order: sourceURI and repository come before
		 * requirementURI, so positional callers must follow this signature and not the field list.
		 */
		public FinalStateInfo(LinkCreateType type, String defaultLinkDescription, String linkDescription, URI sourceURI, IRepository repository,
				URI requirementURI, String requirementText, boolean embeddedLink, boolean shouldAppend,
				String reqTypeNamespace, boolean refactoring) {
			this.type = type;
			this.defaultLinkDescription = defaultLinkDescription;
			this.linkDescription = linkDescription;
			this.sourceURI = sourceURI;
			this.repository = repository;
			this.requirementURI = requirementURI;
			this.requirementText = requirementText;
			this.embeddedLink = embeddedLink;
			this.shouldAppend = shouldAppend;
			this.reqTypeNamespace = reqTypeNamespace;
			this.refactoring = refactoring;
		}
	}

	/**
	 * Same as the full constructor with refactoring set to false.
	 */
	public CreateRequirementDialog(Shell parentShell, String requirementText, String reqDescription, URI sourceURI,
			IRepository defaultRepository, LinkCreateType defaultPanelType, URI defaultSelectedURI, boolean allowEmbeddedLinks, boolean performLinking) {
		this(parentShell, requirementText, reqDescription, sourceURI, defaultRepository, defaultPanelType,
				defaultSelectedURI, allowEmbeddedLinks, performLinking, false);
	}
	
	public CreateRequirementDialog(Shell parentShell, String requirementText, String reqDescription, URI sourceURI,
			IRepository defaultRepository, LinkCreateType defaultPanelType, URI defaultSelectedURI, 			
			boolean allowEmbeddedLinks, boolean performLinking, boolean refactoring) {
		super(parentShell);

		// The cast holds only if doCreateFacade returned a CreateRequirementDialogFacade. init can
		// run only here, after super(parentShell) has created the facade.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		((CreateRequirementDialogFacade)facade).init(requirementText, reqDescription, sourceURI, defaultRepository, defaultPanelType, defaultSelectedURI,
				allowEmbeddedLinks, performLinking, refactoring);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		facade.primConfigureShell(newShell);
	}

	@Override
	public String getButtonLabel(LinkCreateType type) {
		return facade.getButtonLabel(type);
	}

	@Override
	public LinkCreateType[] getTargetTypes() {
		// Unlike the base class, this does not ask the facade. It returns a new two-element array
		// on each call, so EXTERNAL and UPLOAD are never offered.
		return new LinkCreateType[] { LinkCreateType.EXISTING, LinkCreateType.NEW };
	}
	
	@Override
	protected Composite createNewPanel(Composite panelArea){
		return facade.createNewPanel(panelArea);
	}		

	@Override
	public String getHelpContextId() {
		return facade.getHelpContextId();
	}

	@Override
	protected Composite createExistingPanel(Composite panelArea) {
		return facade.createExistingPanel(panelArea);
	}

	@Override
	public String getPanelLabel(LinkCreateType type) {
		return facade.getPanelLabel(type);
	}
	@Override
	public void initializePanelValues(LinkCreateType type) {
		facade.initializePanelValues(type);
	}

	/**
	 * Uses the same cast as the constructor, so it depends on the facade created by
	 * doCreateFacade.
	 */
	public FinalStateInfo getFinalStateInfo() {
		return ((CreateRequirementDialogFacade) facade).getFinalStateInfo();
	}

	@Override
	public String getCustomTextDefault() {
		return facade.getCustomTextDefault();
	}
	@Override
	public boolean performLinkToExistingResource() {
		return facade.performLinkToExistingResource();
	}
	@Override
	public boolean performLinkToNewResource() {
		return facade.performLinkToNewResource();
	}
	@Override
	public String getGeneratedLinkDescription() {
		return facade.getGeneratedLinkDescription();
	}

	/**
	 * Public entry to the protected createDialogArea, which itself hands the work to the facade.
	 */
	public Control doCreateDialogArea(final Composite container) {
		return createDialogArea(container);
	}

}
