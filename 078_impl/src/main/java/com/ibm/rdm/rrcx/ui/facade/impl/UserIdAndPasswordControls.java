/*
 * Builds a two-column grid of a label and a text field for a user id and for a masked password.
 * Modify listeners copy each field's text into plain String fields, so getUserId and getPassword
 * return the latest typed values and still hold them after the widgets are disposed, which lets a
 * dialog read them after it has closed.
 */
package com.ibm.rdm.rrcx.ui.facade.impl;

import com.ibm.rdm.ui.RDMUIMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class UserIdAndPasswordControls extends Composite {
	
	/**
	 * Starts as the constructor argument, which may be null, and then follows each edit of the
	 * user id field.
	 */
	private String userId;
	private String password;
	
	private Text userIdText;
	private Text passwordText;
	
	public UserIdAndPasswordControls(Composite parent, int style, String userId) {
		this(parent, style, userId, null);
	}
	
	public UserIdAndPasswordControls(Composite parent, int style, String userId, String password) {
		super(parent, style);
		this.userId = userId;
		this.password = password;
		
		setLayout(new GridLayout(2,false));
		Label label = new Label(this, SWT.NONE);
		label.setText(RDMUIMessages.RepositoryDialog_UserID_label);
		userIdText = new Text(this, SWT.SINGLE | SWT.BORDER);
		if (userId!=null)
			userIdText.setText(userId);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		layoutData.widthHint = 300;
		userIdText.setLayoutData(layoutData);
		userIdText.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				UserIdAndPasswordControls.this.userId = ((Text)e.widget).getText();
			}});
		label = new Label(this, SWT.NONE);
		label.setText(RDMUIMessages.RepositoryDialog_Password_label);
		passwordText = new Text(this, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
		if (password != null)
			passwordText.setText(password);
		// When a user id is already known, the cursor goes straight to the password field, and an
		// existing password is selected so that typing replaces it.
		if(this.userId != null){
			passwordText.setFocus();
			if(password != null ){
				passwordText.selectAll();
			}
		}
		passwordText.setLayoutData(layoutData);
		passwordText.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				UserIdAndPasswordControls.this.password = ((Text)e.widget).getText();
			}});
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getPassword() {
		return password;
	}
	/**
	 * Moves focus to the password field and returns true only when the user id field has text;
	 * with an empty user id nothing gets focus and false is returned.
	 */
	public boolean setFocus(){
		if(userIdText.getText().length() !=0){
			passwordText.setFocus();
			if (passwordText.getText().length() !=0){
				passwordText.selectAll();
			}
			return true;
		}
		return false;
		
	}
}
