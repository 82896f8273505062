/*
 * Lets the user pick artifacts to add to a review. The dialog builds a ReviewArtifactsPanel for
 * the review's project and passes it the URLs of artifacts already in the review, plus itself, so
 * the panel can call updateOKButtonState as its selection changes. The OK button starts disabled
 * once the button bar exists. When OK is pressed, the panel's URIs are copied into a field that
 * getReviewURIs returns after the dialog closes; until then, or after Cancel, that getter returns
 * null.
 */
package com.ibm.rdm.review.ui.dialogs;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class AddArtifactsDialog extends Dialog {
	
	private ClientSideReview review;
	private ReviewArtifactsPanel panel;
	private URI [] uris;
	
	public AddArtifactsDialog(Shell parent, ClientSideReview review) {
		super(parent);
		this.review = review;
	}
	
	/**
	 * Resolves the project from the review's URI; a malformed URI is logged as an error and yields
	 * null.
	 */
	private Project getProject() {
		String uri = review.getReviewInfo().getURI();
		Project project = null;
		try {
			project = ProjectUtil.getInstance().getProject(new URL(uri));
		} catch (MalformedURLException e) {
			RDMPlatform.log(ReviewUIPlugin.getPluginId(),
					Messages.AddArtifactsDialog_Could_Not_Load_Project, e, IStatus.ERROR);
			return null;
		}
		return project;
	}
	
	/**
	 * Returns one slot per artifact, in review order, with the revision stripped from each URI, so
	 * the same artifact at another revision maps to one URL; a slot whose URI is malformed stays
	 * null rather than shrinking the array.
	 */
	protected URL [] getExistingResources() {
		List<ArtifactInfo> artifacts = review.getReviewInfo().getArtifacts();
		URL [] urls = new URL[artifacts.size()];
		for (int i=0; i< artifacts.size(); i++) {
			String uri = ResourceUtil.getUriWithoutRevision(artifacts.get(i).getURI());
			try {
				urls[i] = new URL(uri);
			} catch (MalformedURLException e) {
				//ignore
			}
		}
		return urls;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.AddArtifactsDialog_Select_Artifacts_To_Include);
		// The panel receives this dialog so it can turn the OK button on and off through
		// updateOKButtonState.
		panel = new ReviewArtifactsPanel(composite, SWT.NONE, getProject(), getExistingResources(), this);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		panel.setProject(getProject());
		
		return composite;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.AddArtifactsDialog_Select_Artifacts);
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(300, 400);
	}
	
	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}
	
	@Override
	protected void okPressed() {
		// Reads the selection before super.okPressed closes the dialog and disposes the panel's
		// widgets.
		uris = panel.getReviewURIs();
		super.okPressed();
	}
	
	public URI[] getReviewURIs() {
		return uris;
	}
	
	void updateOKButtonState(boolean enabled) {
		Button b = getButton(IDialogConstants.OK_ID);
		b.setEnabled(enabled);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Must run after super.createButtonsForButtonBar, because getButton finds the OK button
		// only once it exists; the panel enables it later.
		updateOKButtonState(false);
	}

}
