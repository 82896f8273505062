/*
 * An action that can be given the entries to mail, recipients and a subject before it is run.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.repository.client.User;

import java.util.List;

import org.eclipse.jface.action.IAction;

public interface IEmailProvider extends IAction {
	
	public void setEntries(List<EmailEntry> selection);

	public void addToUser(User user);
	
	public void setToAddress(String address);
	
	public void setSubject(String subject);
}
