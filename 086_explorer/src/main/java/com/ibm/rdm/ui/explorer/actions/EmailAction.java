/*
 * Collects the parts of an outgoing e-mail through the IEmailProvider setters and opens an
 * EmailDialog with them when run. Callers fill in the entries, the subject and the recipients
 * first. run prefers the list of users and falls back to the single address only when that list is
 * empty. The action is enabled only while the repository's JFS repository reports mail as
 * configured.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.actions.EmailEntry;
import com.ibm.rdm.ui.actions.IEmailProvider;
import com.ibm.rdm.ui.explorer.dialogs.EmailDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Action for starting the sending of an e-mail message
 */
public class EmailAction extends SelectionAction implements IEmailProvider {
	
	private List<EmailEntry> entries;
	private String defaultSubject;
	private String toAddress;
	private List<User> toUsers;
	private Project project;

	private Repository repo;

	
	public EmailAction(IEditorPart editorPart, Repository repo) {
		super(editorPart);
		
		setText(RDMUIMessages.CreateEmailAction_Send_Email);
		setImageDescriptor(Icons.ENVELOPE);
				
		toUsers = new ArrayList<User>();
		
		this.repo = repo;
						
		// if in the user dashboard, we don't have an active editor
		if (editorPart == null) {
			// The listener removes itself on the first page activation, so the workbench part is
			// set once, from that page's active editor. The one-element array lets the anonymous
			// class refer to itself.
			final IPageListener[] listener = new IPageListener[1];
			
			listener[0] = new IPageListener() {
				public void pageActivated(IWorkbenchPage page) {
					setWorkbenchPart(page.getActiveEditor());
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().removePageListener(listener[0]);
				}
				public void pageClosed(IWorkbenchPage page) {
				}
				public void pageOpened(IWorkbenchPage page) {
				}			
			};
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().addPageListener(listener[0]);
		}
	}
			
	protected boolean calculateEnabled() {
		return repo.getJFSRepository().isMailConfigured();
	}
	
	protected Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}
	
	public void run() {
		EmailDialog dialog = null;
		
		// The workbench part is cast to an editor. When no editor was passed in, it comes from the
		// page listener, if a page has been activated.
		dialog = new EmailDialog(getShell(), (IEditorPart)getWorkbenchPart(), repo);
		
		dialog.setDefaultSubject(defaultSubject);
		dialog.setEntries(entries);
		// Users take precedence, so with a non-empty user list the address set through
		// setToAddress is ignored.
		if (toUsers != null && toUsers.size()>0 )
			dialog.setToUsers(toUsers);
		else
			dialog.setToAddress(toAddress);
		
		dialog.open();
	}
	
	@Override
	public void setEntries(List<EmailEntry> entries) {
		this.entries = entries;
	}
	
	@Override
	public void setSubject(String subject) {
		this.defaultSubject = subject;
	}

	@Override
	public void addToUser(User toUser) {
		// Users accumulate across calls, and nothing here clears the list, so later runs still
		// include earlier recipients.
		toUsers.add(toUser);
	}
	
	public void setProject(Project project) {
		this.project = project;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}
}
