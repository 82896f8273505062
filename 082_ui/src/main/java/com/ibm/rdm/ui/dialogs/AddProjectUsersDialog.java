/*
 * Lets the user pick repository users who are not yet members of a project, plus one or more roles
 * to give them. createDialogArea builds a user list that shows a loading placeholder and a role
 * list. A background job then fetches the repository users, drops current project members, sorts
 * the rest and fills the list on the UI thread. Selecting in either list runs validate, which
 * rebuilds the chosen roles and users and sets the status. okPressed validates again and closes
 * only on an OK status, after which callers read getSelectedUsers and getSelectedRoles.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.client.api.Role;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.impl.UserImpl;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class AddProjectUsersDialog extends StatusDialog {

	private static final String title = RDMUIMessages.AddProjectUsersDialog_title;
	private static final String users_label = RDMUIMessages.AddProjectUsersDialog_users_label;
	private static final String role_label = RDMUIMessages.AddProjectUsersDialog_role;
	/**
	 * Despite its name, this holds the no-users message, which validate shows when no user is
	 * chosen or the list is still loading.
	 */
	private static final String select_user = RDMUIMessages.AddProjectUsersDialog_no_users;
	private static final String select_role = RDMUIMessages.AddProjectUsersDialog_select_role;
	
	private Project project;
	private List rolesList;
	private List usersList;
	private java.util.List<User> selectedUsers;
	/**
	 * validate clears and refills this same list object, and getSelectedRoles hands it out, so it
	 * reflects the most recent validation.
	 */
	private java.util.List<Role> roles = new ArrayList<Role>();
	/**
	 * Maps role labels to roles so that validate can turn selected labels back into Role objects;
	 * if two roles share a label, the later one wins.
	 */
	private Map<String,Role> nameToRoleMap; 
	/**
	 * Filled on the UI thread by populateUsers and read by findSelectedUsers, so it holds only
	 * names that appear as real list items.
	 */
	private Map userMap = new HashMap();
	/**
	 * Stays true until the job adds at least one user; while it is true the only list item is a
	 * placeholder with no entry in userMap.
	 */
	private boolean isLoading = true;
	/**
	 * Shared by both lists, so any selection change revalidates the whole dialog.
	 */
	private Listener validateListener = new Listener() {
		public void handleEvent(Event e) {
			validate();
		}
	};
	
	public AddProjectUsersDialog(Shell parentShell, Project p) {
	
		super(parentShell);
    	setShellStyle(getShellStyle() | SWT.RESIZE);
        
    	setStatusLineAboveButtons(true);
    	
    	this.project = p;
    	
		setTitle(title);
		
		nameToRoleMap = new HashMap<String, Role>();
	}
	
	private void populateUsers() {
		
        // The repository and project lookups run in this job so the dialog can open before the
        // user list arrives.
        Job job = new Job("Populate Users") {

        	protected IStatus run(IProgressMonitor monitor) {
        		
        		java.util.List<RepositoryUtil.RepositoryUser> users = RepositoryUtil.getInstance().getUsers(project.getRepository());
        		User[] projectUsers = project.getUsers();
        		
        		// Keyed by name, so removing project members works by name, and a repeated
        		// repository name keeps only its last user.
        		Map<String,RepositoryUtil.RepositoryUser> map = new HashMap<String,RepositoryUtil.RepositoryUser>();
        		
        		for(RepositoryUtil.RepositoryUser user : users)
        			map.put(user.getName(), user);
        		
        		// only show repository users that are not part of the project
        		for(User user : projectUsers)
        			map.remove(user.getName());
        		

        		// The values are copied into an array and wrapped as a list, so Collections.sort
        		// can reorder it in place.
        		final java.util.List<RepositoryUtil.RepositoryUser> userList = Arrays.asList(map.values().toArray(new RepositoryUtil.RepositoryUser[0]));
        		
        		Collections.sort(userList);
        		
        		// SWT widgets may only be touched on the UI thread, so the results are applied
        		// through asyncExec.
        		Display.getDefault().asyncExec(new Runnable() {

					public void run() {
						
	        			// Removes the placeholder that createUsersControl added before the job
	        			// started.
	        			usersList.remove(RDMUIMessages.Loading);
	        			
		        		for(RepositoryUtil.RepositoryUser user : userList) {
		        		
		        			usersList.add(user.getName());
		        			userMap.put(user.getName(), user);
		        		}
		        		
		        		// If every repository user is already in the project, userList is empty,
		        		// so the no-users message becomes the only item and isLoading stays true,
		        		// which keeps OK blocked.
		        		if(usersList.getItemCount() == 0)
		        			usersList.add(RDMUIMessages.AddProjectUsersDialog_No_Users_Available);
		        		else
		        			isLoading = false;
		        		
		        		// Programmatic selection sends no Selection event, so the status updates
		        		// only after the user clicks or presses OK.
		        		usersList.setSelection(0);
		    		}
        		});
        		
        		return Status.OK_STATUS;
        	}
        };
        
        job.schedule();	
	}
	
	/**
	 * Returns null until validate has run at least once.
	 */
	public java.util.List<User> getSelectedUsers() {
		return selectedUsers;
	}

	public java.util.List<Role> getSelectedRoles() {
		return roles;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		Composite composite = (Composite) super.createDialogArea(parent);
		
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		createUsersControl(composite); 
		createRolesControl(composite);

		return composite;
	}
	

	private void createUsersControl(Composite composite) {
		
		Label label = new Label(composite, SWT.NONE);
	    label.setText(users_label);
	    
	    usersList = new List(composite, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
	    GridData gd = new GridData(GridData.FILL_BOTH);
	    gd.heightHint = 200;
	    gd.widthHint = 250;
	    usersList.setLayoutData(gd);
	    usersList.add(RDMUIMessages.Loading);
	    usersList.addListener(SWT.Selection, validateListener);
	    
	    // Returns as soon as the job is scheduled, so the selection below applies to the
	    // placeholder.
	    populateUsers();
	    
	    usersList.setSelection(0);
	}
	
	private void createRolesControl(Composite composite) {
		
		Label label = new Label(composite, SWT.NONE);
	    label.setText(role_label);
	    
    	rolesList = new List(composite, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
	    rolesList.setLayoutData(new GridData(GridData.FILL_BOTH));
	    rolesList.addListener(SWT.Selection, validateListener);

	    Role roles[] = project.getJFSProject().getRoles();
	    
	    for(Role role : roles) {
	    	
	    	// Roles labelled default are never offered.
	    	if("default".equals(role.getLabel())) //$NON-NLS-1$
	    		continue;
	    
	    	rolesList.add(role.getLabel());	    	
    		nameToRoleMap.put(role.getLabel(), role);	    	
	    }
	    
    	// Preselects the first role without validating; okPressed's own validate call covers this.
    	rolesList.setSelection(0);
   
	}
	
	/**
	 * Turns each selected name into a new UserImpl bound to the project, using the repository
	 * user's name, id path, id and email.
	 */
	private java.util.List<User> findSelectedUsers() {

		String[] selectedRole = rolesList.getSelection();
		
		java.util.List<User> selectedUsers = new ArrayList<User>();
		
		if(selectedRole == null)
			return selectedUsers;
		
		// Returns early because the placeholder has no userMap entry, and looking it up would
		// yield null.
		if(isLoading)
			return selectedUsers;
		
		for(String name : usersList.getSelection()) {
			
			RepositoryUtil.RepositoryUser repoUser = (RepositoryUtil.RepositoryUser) userMap.get(name);

			selectedUsers.add(new UserImpl(project, repoUser.getName(), repoUser.getUserIdPath().toString(), repoUser.getUserId(), repoUser.getEmail(), null));
		}
		
		return selectedUsers;
	}

	/**
	 * The user check comes after the role check, so when both lists are empty the no-users message
	 * replaces the role message.
	 */
	protected void validate() {
		
		IStatus status = new Status(IStatus.OK, RDMUIPlugin.getPluginId(), ""); //$NON-NLS-1$
		
		java.util.List<String>newRoles = Arrays.asList(rolesList.getSelection());
		if(newRoles == null || newRoles.size() == 0)
			status = new Status(IStatus.ERROR, RDMUIPlugin.getPluginId(), select_role);
		
		// Roles are rebuilt even when the status is an error, so getSelectedRoles always mirrors
		// the current selection.
		roles.clear();
		for(String r: newRoles)
			roles.add(nameToRoleMap.get(r));
		
		
		selectedUsers = findSelectedUsers();
		if(isLoading || selectedUsers.isEmpty()) {
			status = new Status(IStatus.ERROR, RDMUIPlugin.getPluginId(), select_user);
		}

		
		updateButtonsEnableState(status);	
		updateStatus(status);
		
	}
	
	@Override
	protected void okPressed() {
		
		// Validating here catches selections that were made in code and never fired the listener.
		validate();
		
		if (getStatus().isOK())
			super.okPressed();
	}
}
