/*
 * Lets the user choose new reviewers for a review and a participant type for them.
 * createDialogArea loads the project's users, drops those whose user ID matches an existing
 * participant, and lists the rest in a multi-select table; selecting rows enables OK. On OK, the
 * User data of the selected rows is copied into a field read by getSelectedUsers, and getType
 * reads the type composite. If no user is left, or loading failed, a message replaces the table
 * and the button bar hides OK and relabels Cancel, so the dialog can only close as cancelled.
 */
package com.ibm.rdm.review.ui.dialogs;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantType;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class AddReviewersDialog extends Dialog {

	private ClientSideReview review;
	private Table table;
	private ReviewerTypeComposite typesComposite;
	private User [] users;
	/**
	 * Cleared by createDialogArea, which JFace runs before createButtonsForButtonBar, so the
	 * button bar knows whether there is anything to select.
	 */
	private boolean hasUsers = true;
	
	public AddReviewersDialog(Shell parent, ClientSideReview review) {
		super(parent);
		this.review = review;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText(Messages.AddReviewersDialog_Select_Reviewers);
		super.configureShell(newShell);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());
		// A null array means the project's users could not be loaded; an empty array after
		// filtering means every user already takes part in the review.
		User [] users = getUsers();
		if (users != null) {
			users = getNewUsers(users);
			if (users.length == 0) {
				Label label = new Label(composite, SWT.NONE);
				label.setText(Messages.AddReviewersDialog_No_Users_To_Add);
				hasUsers = false;
			} else {
				createReviewerContent(composite, users);
			}
		} else {
			Label label = new Label(composite, SWT.NONE);
			label.setText(Messages.AddReviewersDialog_Error);
			hasUsers = false;
		}
		return composite;
	}
	
	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}
	
	/**
	 * Works only when the reviewer content was built, because the type composite exists only then.
	 */
	public ParticipantType getType() {
		return typesComposite.getTypeSelection();
	}
	
	public User [] getSelectedUsers() {
		return users;
	}
	
	private void createReviewerContent(Composite composite, User [] users) {
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.AddReviewersDialog_Select_New_Reviewers);
		table = new Table(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		GridData gd =new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 75;
		table.setLayoutData(gd);
		table.addSelectionListener(new SelectionAdapter () {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button ok = getButton(IDialogConstants.OK_ID);
				// OK is enabled only while at least one row is selected, so clearing the selection
				// disables it again.
				boolean enable = table.getSelectionCount() > 0;
				ok.setEnabled(enable);
			}
		});
		for (int i=0; i < users.length; i++) {
			TableItem ti = new TableItem(table, SWT.NONE);
			ti.setText(new String[] {  users[i].getName() });
			// Each row keeps its User so okPressed can map the selection back without looking up
			// names.
			ti.setData(users[i]);
		}
		
		typesComposite = new ReviewerTypeComposite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		typesComposite.setLayout(layout);
		typesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	}
	
	/**
	 * A malformed review URI is logged, naming the project if one is known and otherwise the raw
	 * URI, and yields null.
	 */
	private User [] getUsers() {
		String uri = review.getReviewInfo().getURI();
		Project project = null;
		try {
			project = ProjectUtil.getInstance().getProject(new URL(uri));
			return project.getUsers();
		} catch (MalformedURLException e) {
			RDMPlatform.log(ReviewUIPlugin.getPluginId(),
					NLS.bind(Messages.AddReviewersDialog_1, project != null ? project.getName() : uri), e, IStatus.ERROR);
			return null;
		} 
	}
	
	/**
	 * Keeps the project's order and drops only users already listed as participants. For example,
	 * 5 users with 2 of them reviewing gives an array of 3.
	 */
	private User [] getNewUsers(User [] users) {
		List<User> newUsers = new ArrayList<User>();
		for (int i=0; i < users.length; i++) {
			if (!isReviewing(users[i])) {
				newUsers.add(users[i]);
			}
		}
		User [] result = new User [newUsers.size()];
		newUsers.toArray(result);
		return result;
	}
	
	/**
	 * Linear scan comparing user IDs, so filtering costs users times participants; 20 users and 5
	 * participants take up to 100 comparisons.
	 */
	private boolean isReviewing(User user) {
		List<ParticipantInfo> reviewers = review.getReviewInfo().getParticipants();
		for (int i=0; i< reviewers.size(); i++) {
			ParticipantInfo reviewer = reviewers.get(i);
			if (user.getUserId().equals(reviewer.getUserId())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void okPressed() {
		TableItem [] items = table.getSelection();
		users = new User [ items.length ];
		for (int i = 0; i < items.length; i++) {
			users[i] = (User) items[i].getData();
		}
		super.okPressed();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		Button ok = getButton(IDialogConstants.OK_ID);
		// Starts disabled until the table's selection listener sees a selection.
		ok.setEnabled(false);
		if (!hasUsers) {
			ok.setVisible(false);
			Button cancel = getButton(IDialogConstants.CANCEL_ID);
			// The button now reads as OK but still closes with the cancel code.
			cancel.setText(IDialogConstants.OK_LABEL);
		}
	}
	
	protected void updateButtonsEnableState(IStatus status) {
		//do nothing
	}

}
