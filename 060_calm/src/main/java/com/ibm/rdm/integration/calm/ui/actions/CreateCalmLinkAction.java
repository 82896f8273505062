/*
 * Lets the user pick remote items in a selection dialog and links the resource to each of them
 * with the configured link type. Construction fixes the label and icon from the link type and the
 * plan flag, and isEnabled gates the action on the resource's project. run opens the dialog, skips
 * targets already present in the optional links model, and runs one CreateCalmLinkOperation per
 * remaining target in the workbench window, updating the model on success. Targets that fail are
 * gathered and reported together in one error dialog.
 */
package com.ibm.rdm.integration.calm.ui.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.integration.calm.CalmUtil;
import com.ibm.rdm.integration.calm.ui.CalmLinksModel;
import com.ibm.rdm.integration.calm.ui.Icons;
import com.ibm.rdm.integration.calm.ui.dialogs.CalmSelectionDialog;
import com.ibm.rdm.linking.ui.LinksSidebarComposite;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CreateCalmLinkAction extends Action {

	public static final String ID = "com.ibm.rdm.integration.calm.ui.actions.CreateIntegrationLinkAction"; //$NON-NLS-1$
	private OSLCLinkType type = null;
	private URI sourceUri;
	private URL sourceUrl;
	/**
	 * May be null; then no duplicate check is made and no cached links are updated.
	 */
	private CalmLinksModel linksModel;
	private boolean isPlan;
	
	private String description;
	/**
	 * Name and description are only passed on to the selection dialog; the shorter constructor
	 * leaves both null.
	 */
	private String name;

	public CreateCalmLinkAction(CalmLinksModel linksModel, OSLCLinkType type, URI resourceUri, boolean isPlan) {
		this(linksModel, type, resourceUri, isPlan, null, null);
	}
	public CreateCalmLinkAction(CalmLinksModel linksModel, OSLCLinkType type, URI resourceUri, boolean isPlan, String name, String description) {
		setId(ID);
		this.linksModel = linksModel;
		this.isPlan = isPlan;
		this.name = name;
		this.description = description;
		this.sourceUri = resourceUri;
		try {
			// The URI must convert to a URL; otherwise construction fails with an
			// IllegalArgumentException that wraps the MalformedURLException.
			this.sourceUrl = resourceUri.toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		this.type = type;
		// Only ImplementedBy and ValidatedBy get a label and icon, chosen by isPlan; any other
		// type leaves both unset. The label is also handed to the dialog.
		switch (type) {
		case ImplementedBy:
			if (isPlan) {
				setText(CalmMessages.CreateCalmLinkAction_LinkToDevelopmentPlan);
				setImageDescriptor(Icons.LINK_TO_ITERATION_PLAN);
				} else {
					setText(CalmMessages.CreateCalmLinkAction_ImplementedBy);
					setImageDescriptor(Icons.WORK_ITEM);
				}
			break;
		case ValidatedBy:
			if (isPlan) {
				setText(CalmMessages.CreateCalmLinkAction_LinkToTestPlan);
				setImageDescriptor(Icons.LINK_TO_TEST_PLAN);
			} else {
				setText(CalmMessages.CreateCalmLinkAction_ValidatedBy);
				setImageDescriptor(Icons.TEST_CASE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * True only when isNotDevelopmentPlan and isAvailable both hold; for example, a plan action of
	 * type ImplementedBy is always disabled, whatever the project.
	 */
	public boolean isEnabled() {
		if (isNotDevelopmentPlan() && isAvailable()) {
			return true;
		}

		return false;

	}

	public boolean isAvailable() {
		
		Project project = ProjectUtil.getInstance().getProject(getResourceURL());
		if (project != null && CalmUtil.getInstance().hasLinksForType(project.getJFSProject(), type)) {
			return true;
		}
		return false;
	}
	
	/**
	 * False only for isPlan combined with ImplementedBy; a ValidatedBy plan or any non-plan action
	 * passes.
	 */
	public boolean isNotDevelopmentPlan() {
		return (!isPlan
				|| type != OSLCLinkType.ImplementedBy);
	}

	protected URL getResourceURL() {
		return sourceUrl;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		Collection<CalmSelectionDialog.RemoteLink> selectedItems = selectTargets();
		if (selectedItems == null || selectedItems.isEmpty()) {
			return;
		}
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(this.sourceUrl);
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		Collection<CalmSelectionDialog.RemoteLink> failedItems = new ArrayList<CalmSelectionDialog.RemoteLink>(selectedItems.size());
		List<LinksSidebarComposite.OutgoingLink> existingLinks = linksModel != null
				? linksModel.getLinks(type, true)
				: Collections.<LinksSidebarComposite.OutgoingLink>emptyList();
		for (CalmSelectionDialog.RemoteLink selectedItem : selectedItems) {
			//check if link exists
			boolean exists = false;
			// A target counts as already linked when an existing link's href string equals the
			// selected URI string exactly, and it is then skipped without a message.
			for (LinksSidebarComposite.OutgoingLink outgoingLink : existingLinks) {
				if (outgoingLink.target.getLink().getHref().toString().equals(selectedItem.getURI().toString())) {
					exists = true;
					break;
				}
			}
			if (exists) {
				continue;
			}
			try {				
				CreateCalmLinkOperation operation = new CreateCalmLinkOperation(repository.getJFSRepository(), type, sourceUri, selectedItem.getURI(), selectedItem.getLinkTitle());
				// run forked and non-cancelable
				window.run(true, false, operation);
				// A failed or throwing operation only marks this target; the loop goes on with the
				// remaining ones.
				if (!operation.wasSuccessful()) {
					failedItems.add(selectedItem);
				} else {
					if (linksModel != null) {
					// update cached links
						linksModel.addLink(selectedItem.getURI(), selectedItem.getLinkTitle(), type);
					}
				}
			} catch (InvocationTargetException e) {
				RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
				failedItems.add(selectedItem);
			} catch (InterruptedException e) {
				RDMPlatform.log("com.ibm.rdm.integration.calm", e); //$NON-NLS-1$
				failedItems.add(selectedItem);
			}
		}
		
		// The error dialog lists the link title of each failed target on its own line after the
		// message.
		if (!failedItems.isEmpty()) {
			StringBuilder message = new StringBuilder();
			message.append(CalmMessages.CreateCalmLinkAction_LinkCreationFailedMessage);
			message.append('\n');
			for (CalmSelectionDialog.RemoteLink failed : failedItems) {
				message.append('\n');
				message.append(failed.getLinkTitle());
			}
			MessageDialog.openError(window.getShell(), CalmMessages.CreateCalmLinkAction_LinkCreationFailedTitle, message.toString());
		}

	}

	private Collection<CalmSelectionDialog.RemoteLink> selectTargets() {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		CalmSelectionDialog dialog = new CalmSelectionDialog(shell,  getResourceURL(), type, getText(), isPlan, name, description);
		dialog.setBlockOnOpen(true);
		int rtc = dialog.open();
		// Cancel or closing the dialog yields null, which run treats like an empty selection and
		// returns without doing anything.
		if (rtc == Window.OK) {
			return dialog.getSelectedItems();
		} else {
			return null;
		}
	}
}
