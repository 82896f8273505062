/*
 * Specialises the generic link-management control so that it shows and edits only requirement
 * links. A static label table supplies requirement wording when no labels were set, and the table
 * filter hides links of any other relation. Creating or editing a link opens a
 * CreateRequirementDialog seeded from the link item and from the editor's IRequirementSource. The
 * requirement chosen in that dialog is then passed to the inherited doAddLink or doModifyLink.
 */
package com.ibm.rdm.linking.requirements.ui;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.requirements.IRequirementHelper;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.linking.ui.ManageLinksControl;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.linking.ui.RDMLinkingPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class ManageRequirementsControl extends ManageLinksControl {

	/**
	 * Keys are the action-label names the base control looks up, and values are localized Messages
	 * fields, so the table is filled once when the class loads; getActionLabels hands out this
	 * same map object to every instance that has no labels of its own.
	 */
	public static final Map<String,String> DEFAULT_REQ_ACTION_LABELS;
	
	
	
	static {
		DEFAULT_REQ_ACTION_LABELS = new HashMap<String, String>();
		DEFAULT_REQ_ACTION_LABELS.put("Create Link Action Name", Messages.ManageRequirementsControl_AddReq); //$NON-NLS-1$
		DEFAULT_REQ_ACTION_LABELS.put("Create Link Action Tooltip", Messages.ManageRequirementsControl_CreateRe); //$NON-NLS-1$
		DEFAULT_REQ_ACTION_LABELS.put("Edit Link Action Name", Messages.ManageRequirementsControl_EditReq); //$NON-NLS-1$
		DEFAULT_REQ_ACTION_LABELS.put("Edit Link Action Tooltip", Messages.ManageRequirementsControl_EditReq); //$NON-NLS-1$
		DEFAULT_REQ_ACTION_LABELS.put("Delete Link Action Name", Messages.ManageRequirementsControl_DeleteReq); //$NON-NLS-1$
		DEFAULT_REQ_ACTION_LABELS.put("Delete Link Action Tooltip", Messages.ManageRequirementsControl_DeleteLink); //$NON-NLS-1$
		DEFAULT_REQ_ACTION_LABELS.put("Open Link Action Name", Messages.ManageRequirementsControl_OpenReq); //$NON-NLS-1$
		DEFAULT_REQ_ACTION_LABELS.put("Open Link Action Tooltip", Messages.ManageRequirementsControl_OpenReq); //$NON-NLS-1$
	}

	
	/**
	 * Same as passing false for openInAddMode.
	 */
	public ManageRequirementsControl(Shell parent) {
		this(parent, false);
	}
	
	public ManageRequirementsControl(Shell parent, boolean openInAddMode) {
		super(parent, openInAddMode);
	}
	
	/**
	 * Falls back to the shared default table only while actionLabels is null; the static map
	 * itself is returned, so a change made through it reaches every instance using the default.
	 */
	@Override
	protected Map<String,String> getActionLabels( ) {
		if (actionLabels == null) 
			actionLabels = DEFAULT_REQ_ACTION_LABELS;
		
		return actionLabels;				
	}
	
	/**
	 * Builds the dialog's starting state from the link item and the requirement source, shows the
	 * dialog modally, and changes the link only when it closes with OK and yields a final state.
	 */
	@Override
	protected void openCreateLinkDialog(final LinkItem newLinkItem) {	  
		final AbstractLinksHelper linksHelper = getAbstractLinksHelper();
		// Source adapted from the editor part; it provides the fallback title and description for
		// new links and the source URI passed to the dialog.
		IRequirementSource reqSource = linksHelper.getPart().getAdapter(IRequirementSource.class);
		try {
			// The document URI must parse as a URL so that the owning repository can be found; a
			// MalformedURLException goes to the catch below, which only logs it, so no dialog
			// opens.
			URL currentURL = new URL(getDocumentURI().toString());
			Repository r = RepositoryList.getInstance().findRepositoryForResource(currentURL);
			boolean isAddLink = newLinkItem.isNewLink();			
			URI currentTargetURI = null;
			String initialLinkDescription = newLinkItem.getLinkDescription();
			String initialName = newLinkItem.getLinkName();
			
			CreateLinkDialog.LinkCreateType initialCreateType = CreateLinkDialog.LinkCreateType.NEW;
			// Existing links that are not placeholders open in EXISTING mode with their resolved
			// target preselected; new links and placeholder links open in NEW mode with no target.
			if (!isAddLink && !newLinkItem.isPlaceHolderLink()) {
				currentTargetURI = linksHelper.getResolvedURI(newLinkItem.getLink());
				initialCreateType = CreateLinkDialog.LinkCreateType.EXISTING;
			}
						
			// For a new link, a null or whitespace-only description or name is replaced by the
			// source's description or title; edited links keep the values the item already holds.
			if (isAddLink) {
				
				if (initialLinkDescription == null || initialLinkDescription.trim().length() == 0)
					initialLinkDescription = reqSource.getDescription();
				
				if (initialName == null || initialName.trim().length() == 0)
					initialName = reqSource.getTitle();					
			}
			
			CreateRequirementDialog dialog = new CreateRequirementDialog(getShell(), 
					initialLinkDescription, initialName, reqSource.getURI(),  r,
					initialCreateType, currentTargetURI, false, true);
			
			if (dialog.open() == Window.OK) {
				
				CreateRequirementDialog.FinalStateInfo finalStateInfo = dialog.getFinalStateInfo();			
				if (finalStateInfo != null) {
					String description = finalStateInfo.linkDescription;
					// An empty description falls back to the one the dialog generated; unlike the
					// earlier check, a description that is only whitespace is kept as is.
					if (description == null || description.length() == 0)
						description = dialog.getGeneratedLinkDescription();					
					// The same dialog result goes to doAddLink for a new item and to doModifyLink
					// otherwise, both carrying the requirement URI picked in the dialog.
					if (isAddLink) {
						doAddLink(newLinkItem, description, finalStateInfo.requirementURI);
					} else {
						doModifyLink(newLinkItem, description, finalStateInfo.requirementURI);
					}
				}
			}	
			
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMLinkingPlugin.getPluginId(), e);
		}
	}
	

	/**
	 * Keeps an item only if it has no link or its link's relation equals REQ_ARTIFACT; for
	 * example, an item whose link has any other relation is hidden, while an item with a null link
	 * stays visible.
	 */
	@Override	
	protected ViewerFilter[] getTableViewerFilters() {
		 return new ViewerFilter[]{new ViewerFilter(){
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				LinkItem li = (LinkItem)element;
				if(li.getLink() != null && !IRequirementHelper.REQ_ARTIFACT.equals(li.getLink().getRelation()))
					return false;
				return true;
			}
		}};
	}

}
