/*
 * Dialog for marking text as a requirement, either by choosing an existing requirement or by
 * creating a new one, each in its own panel. The constructor derives the defaults: link
 * description, name, repository, project and target folder. Each panel's listener feeds its
 * completion state back to the dialog. When the user finishes, the matching perform method may ask
 * IRequirementHelper to do the linking (only when performLinking is set) and records the outcome
 * in a FinalStateInfo that callers read afterwards.
 */
package com.ibm.rdm.linking.requirements.ui;

import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.linking.requirements.IRequirementHelper;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.linking.ui.RDMLinkingPlugin;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class CreateRequirementDialog extends CreateLinkDialog {

	/**
	 * Immutable record of the user's final choice, built by the perform methods and exposed
	 * through getFinalStateInfo.
	 */
	public static class FinalStateInfo {
		public final LinkCreateType type;
		public final String defaultLinkDescription;
		public final String linkDescription;
		public final URI sourceURI;
		public final Repository repository;
		public final URI requirementURI;
		public final boolean embeddedLink;
		public final boolean shouldAppend;
		public final String requirementText;
		public final String reqTypeNamespace;
		public final boolean refactoring;

		private FinalStateInfo(LinkCreateType type, String defaultLinkDescription, String linkDescription, URI sourceURI, Repository repository, URI requirementURI, String requirementText, boolean embeddedLink, boolean shouldAppend, String reqTypeNamespace, boolean refactoring) {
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
	 * Stays null until a perform method succeeds, so it remains null after a cancel or a failed
	 * link.
	 */
	private FinalStateInfo finalStateInfo;
	private String requirementText;
	private URI sourceURI;
	private boolean allowEmbeddedLinks;
	private boolean refactoring;
	/**
	 * When false, the perform methods only record the final state and never call
	 * IRequirementHelper.
	 */
	private boolean performLinking;
	private String name;
	private Project project;

	public CreateRequirementDialog(Shell parentShell, String requirementText, String name, URI sourceURI, Repository defaultRepository, LinkCreateType defaultPanelType, URI defaultSelectedURI, boolean allowEmbeddedLinks, boolean performLinking) {
		// Delegates with refactoring set to false.
		this(parentShell, requirementText, name, sourceURI, defaultRepository, defaultPanelType, defaultSelectedURI, allowEmbeddedLinks, performLinking, false);
	}
	
	public CreateRequirementDialog(Shell parentShell, String requirementText, String name, URI sourceURI, Repository defaultRepository, LinkCreateType defaultPanelType, URI defaultSelectedURI, boolean allowEmbeddedLinks, boolean performLinking, boolean refactoring) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setDefaultCreateType(defaultPanelType);
		defaultExistingLinkURI = defaultSelectedURI;
		this.allowEmbeddedLinks = allowEmbeddedLinks;
		this.performLinking = performLinking;
		this.refactoring = refactoring;
		this.requirementText = requirementText;
		// A description is derived only for non-blank text; otherwise the inherited default is
		// kept.
		if (requirementText != null && requirementText.trim().length() > 0) {
			defaultLinkDescription = IRequirementHelper.INSTANCE.getDefaultLinkDescription(requirementText);
		}
		
		// A blank name falls back to the derived description.
		if(name == null || name.trim().length() == 0)
			this.name = defaultLinkDescription;
		else 
			this.name = name;
		this.sourceURI = sourceURI;
		try {
			// The fragment-free source URI must parse as a URL. A malformed or null source URI, or
			// any failure below, is rethrown as IllegalArgumentException.
			URL url = new URL(sourceURI.trimFragment().toString());
			// The repository is chosen in order: the explicit argument, then the repository owning
			// the URL, then the global default.
			this.defaultRepository = defaultRepository != null ? defaultRepository : RepositoryList.getInstance().findRepositoryForResource(url);
			if (this.defaultRepository == null) {
				this.defaultRepository = RepositoryList.getInstance().getDefaultRepository();
			}
			project = ProjectUtil.getInstance().getProject(url);
			// A remembered or default-named folder is preferred; otherwise the source's parent
			// folder in the project is used.
			defaultFolder = checkDefaultFolder();
			if (defaultFolder == null)
				defaultFolder = FolderUtil.getParentFolder(project, url);
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}
	
	/**
	 * Reuses the folder last chosen in NewRequirementPanel only when it belongs to this dialog's
	 * project. If that folder no longer exists, both remembered values are cleared and null is
	 * returned, which sends the constructor to the parent folder. Otherwise it searches from the
	 * project root for a folder named by Messages.CreateRequirementDialog_0.
	 */
	private FolderTag checkDefaultFolder() {
		if(NewRequirementPanel.lastFolderUsed!=null && NewRequirementPanel.lastProjectURLUsed!=null) {
			if(project.getURL().equals(NewRequirementPanel.lastProjectURLUsed)) {
				FolderTag ft = FolderUtil.getFolder(project, NewRequirementPanel.lastFolderUsed.getURL());
				if(ft==null) {
					NewRequirementPanel.lastFolderUsed=null;
					NewRequirementPanel.lastProjectURLUsed=null;
				}
				return ft;
			}
		}
		return FolderUtil.findFolder(project, FolderUtil.getRootProjectFolder(project), Messages.CreateRequirementDialog_0);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.CreateRequirementDialog_MarkReq);
	}

	protected String getButtonLabel(LinkCreateType type) {
		switch (type) {
		case EXISTING:
			return Messages.CreateRequirementDialog_ChooseReq;
		case NEW:
			return Messages.CreateRequirementDialog_CreateNewReq;
		}
		return null;
	}

	/**
	 * Only the existing and new panels are offered, in that order.
	 */
	protected LinkCreateType[] getTargetTypes() {
		return new LinkCreateType[]{ LinkCreateType.EXISTING, LinkCreateType.NEW};
	}

	protected Composite createNewPanel(Composite parent) {
		NewRequirementPanel newPanel = new NewRequirementPanel(parent, SWT.NONE, name, defaultRepository, defaultFolder, project, allowEmbeddedLinks);
		newPanel.addPanelListener(new PanelChangeListener() {
			public void panelChanged(PanelChangeEvent event) {
				// The dialog's overall completion is rechecked after this panel's state changes.
				setCompleted(LinkCreateType.NEW, event.isComplete());
				checkCompletion();
			}
		});
		return newPanel;
	}
	
	protected String getHelpContextId() {
		return RDMLinkingPlugin.MARK_AS_REQ_CSH;
	}

	protected Composite createExistingPanel(Composite parent) {
		ExistingRequirementPanel existingPanel = new ExistingRequirementPanel(parent, SWT.NONE);
		existingPanel.addPanelListener(new PanelChangeListener() {
			public void panelChanged(PanelChangeEvent event) {
				setCompleted(LinkCreateType.EXISTING, event.isComplete());
				checkCompletion();
			}
		});
		return existingPanel;
	}

	protected String getPanelLabel(LinkCreateType type) {
		String label = null;
		switch (type) {
		case EXISTING:
			label = Messages.CreateRequirementDialog_ExistingReq;
			break;
		case NEW:
			label = Messages.CreateRequirementDialog_NewReq;
			break;
		}
		return label;
	}

	/**
	 * Only the existing panel needs setup. Its browsing is limited to requirement and folder MIME
	 * types, and the default selection is applied.
	 */
	protected void initializePanelValues(LinkCreateType type) {
		switch (type) {
		case EXISTING:
			ExistingRequirementPanel existingPanel = getExistingRequirementPanel();
			existingPanel.setRepository(defaultRepository);
			existingPanel.setDefaultSelectedURI(defaultExistingLinkURI);
			ArrayList<MimeType> list = new ArrayList<MimeType> ();
			list.add(MimeTypeRegistry.REQUIREMENT);
			list.add(MimeTypeRegistry.FOLDER);
			existingPanel.setIncludeMimeTypes(list);
			break;
		}
	}

	public FinalStateInfo getFinalStateInfo() {
		return finalStateInfo;
	}

	protected String getCustomTextDefault() {
		return LinkUtil.DEFAULT_REQ_LINK_DESCRIPTION;
	}

	private NewRequirementPanel getNewRequirementPanel() {
		return (NewRequirementPanel) getPanel(LinkCreateType.NEW);
	}

	private ExistingRequirementPanel getExistingRequirementPanel() {
		return (ExistingRequirementPanel) getPanel(LinkCreateType.EXISTING);
	}

	/**
	 * Succeeds only when a URI is selected and either linking is off or the helper reports
	 * success. Requirement text is passed for appending only when the panel asks to append.
	 */
	protected boolean performLinkToExistingResource() {
		ExistingRequirementPanel panel = getExistingRequirementPanel();
		if (panel.getSelectedURI() != null) {
			if (!performLinking || IRequirementHelper.INSTANCE.handleExistingRequirement(sourceURI, panel.getSelectedURI(), panel.shouldAppend() ? requirementText : null)) {
				finalStateInfo = new FinalStateInfo(LinkCreateType.EXISTING, defaultLinkDescription, linkDescriptionText.getText(), sourceURI, panel.getRepository(), panel.getSelectedURI(), requirementText, false, panel.shouldAppend(), null, refactoring);
				return true;
			}
		}
		return false;
	}

	/**
	 * Requires the panel to create its resource and yield a non-null URI first. The append flag is
	 * always recorded as false here.
	 */
	protected boolean performLinkToNewResource() {
		NewRequirementPanel panel = getNewRequirementPanel();
		if (panel.createNewResource() && panel.getNewURI() != null) {
			if (!performLinking || IRequirementHelper.INSTANCE.handleNewRequirement(sourceURI, panel.getNewURI(), panel.getResourceNameText().getText(), requirementText, panel.getReqTypeNamespace())) {
				finalStateInfo = new FinalStateInfo(LinkCreateType.NEW, defaultLinkDescription, linkDescriptionText.getText(), sourceURI, panel.getRepository(), panel.getNewURI(), requirementText, panel.isEmbeddedLink(), false, panel.getReqTypeNamespace(), refactoring);
				return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * Fills the message pattern with a resource name. For the existing panel only the part after
	 * the last slash is used, so "Folder/Req1" gives "Req1"; for the new panel the panel's name is
	 * used as is.
	 */
	public String getGeneratedLinkDescription() {
		String description = Messages.CreateRequirementDialog_ReqLinkTo;
		
		String parm = "";
		switch (getCurrentPanelType()) {
		case EXISTING:
			String resourceName = getExistingResourcePanel().getResourceName();
			int index = resourceName.lastIndexOf("/");
			if(index!=-1)
				resourceName = resourceName.substring(index+1);
			parm = resourceName;
			break;
		case NEW:
			parm = getNewRequirementPanel().getResourceName();
			break;
		}
		return MessageFormat.format(description, parm);
	}
}
