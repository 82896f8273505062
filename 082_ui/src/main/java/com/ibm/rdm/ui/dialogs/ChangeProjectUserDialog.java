/*
 * Lets the user change the roles of one existing project member. The constructor reads the user's
 * role list and the project's roles, and createRolesControl lists each role except default,
 * preselecting the ones the user holds. Nothing listens for selection, so validate runs only when
 * OK is pressed. When the selection is not empty, it writes the selection into the list object
 * that user.getRoles() returned, which is also what getSelectedRoles returns.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.client.api.Role;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class ChangeProjectUserDialog extends StatusDialog {

	private static final String title = RDMUIMessages.ChangeProjectUserDialog_modify;
	private static final String role_label = RDMUIMessages.ChangeProjectUserDialog_role;
	private static final String select_role = RDMUIMessages.ChangeProjectUserDialog_select_role;

	private List rolesList;
	/**
	 * The list object from user.getRoles(); validate edits it in place instead of replacing it.
	 */
	private java.util.List<Role> currentRoles;
	/**
	 * Read once in the constructor, so roles added to the project later are not shown.
	 */
	private Role[] projectRoles;
	
	private Map<String,Role> nameToRoleMap;
	private User user;

	public ChangeProjectUserDialog(Shell parentShell, User user) {

		super(parentShell);
    	setShellStyle(getShellStyle() | SWT.RESIZE);
        
    	setStatusLineAboveButtons(true);
    	
    	this.user = user;

		nameToRoleMap = new HashMap<String,Role>();
		currentRoles = user.getRoles();
		
		projectRoles = user.getProject().getJFSProject().getRoles();
    	
		// The user's name is appended directly to the title text.
		setTitle(title + user.getName());
	}
	
	public java.util.List<Role> getSelectedRoles() {
		return currentRoles;
	}
	
	protected Control createDialogArea(Composite parent) {
		
		Composite composite = (Composite) super.createDialogArea(parent);
		
		GridLayout layout = new GridLayout(1, false);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		createRolesControl(composite);

		return composite;
	}
	
	private void createRolesControl(Composite composite) {
		
		Label label = new Label(composite, SWT.NONE);
	    label.setText(role_label);
	    
    	rolesList = new List(composite, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
	    rolesList.setLayoutData(new GridData(GridData.FILL_BOTH));

	    // Example: with roles default, Admin and Reader and a user holding Reader, Reader becomes
	    // list item 1, which is the item selected, although it sits at array index 2.
	    for(int i = 0; i < projectRoles.length; i ++) {
	    	
	    	Role role = projectRoles[i];
	    	
	    	if("default".equals(role.getLabel())) //$NON-NLS-1$
	    		continue;
	    
	    	nameToRoleMap.put(role.getLabel(), role);	    	
	    	rolesList.add(role.getLabel());
	    	
	    	// skipped roles make the list index differ from the array index
	    	if(currentRoles.contains(role))
	    		rolesList.select(rolesList.getItemCount() - 1);
	    }
	}
	
	protected void validate() {		

		IStatus status = new Status(IStatus.OK, RDMUIPlugin.getPluginId(), ""); //$NON-NLS-1$
		
		java.util.List<String> newRoles = Arrays.asList(rolesList.getSelection());
		if(newRoles == null || newRoles.size() == 0)
			status = new Status(IStatus.ERROR, RDMUIPlugin.getPluginId(), select_role);
		
		// When nothing is selected the list is left as it was, so a later Cancel keeps the user's
		// roles; OK remains blocked by the error status.
		if(status.isOK()) {
			currentRoles.clear();
			for(String r: newRoles) {
				
				// If two roles share a label, the map yields only the last one, so the earlier
				// role cannot be chosen.
				currentRoles.add(nameToRoleMap.get(r));
			}
		}
		
		updateButtonsEnableState(status);	
		updateStatus(status);
	}
	
	@Override
	protected void okPressed() {
		
		// Because the list has no selection listener, this is the only point where an empty
		// selection is caught; it shows the error and keeps the dialog open.
		validate();
		
		if (getStatus().isOK())
			super.okPressed();
	}
}
