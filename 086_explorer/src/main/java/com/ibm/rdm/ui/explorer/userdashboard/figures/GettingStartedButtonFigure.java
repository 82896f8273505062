/*
 * Dashboard button that shows an icon and a bold caption and opens the repository connection
 * dialog on mouse down. When the dialog validates a connection, the repository is added to the
 * shared repository list and its login details are saved. It supplies the image, the caption, no
 * drop-down, and its own icon-and-label building to the base dashboard button.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.RepositoryDialog;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.DashboardButtonFigure;
import com.ibm.rdm.ui.explorer.icons.Icons;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class GettingStartedButtonFigure extends DashboardButtonFigure {

	public GettingStartedButtonFigure(ResourceManager resourceManager, GraphicalEditPart ep, Font font) {	
		super(resourceManager, ep, font);
		// Three-pixel left margin only.
		setBorder(new MarginBorder(0, 3, 0, 0));
	}
	
	/**
	 * This button has no drop-down part.
	 */
	protected boolean needsDropDown() {
		return false;
	}

	protected ImageDescriptor getImageDescriptor() {
		return Icons.GS_BUTTON_IMAGE;
	}

	protected String getLabelText() {
		return ExplorerMessages.GettingStartedButtonFigure_0 ;
	}
	
	/**
	 * Any mouse down opens the dialog; the event itself is not inspected.
	 */
	public void mouseDown(MouseEvent me) {

		launchRepoDialog();

	}
	
	private void launchRepoDialog() {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// Runs once the dialog has validated a connection: the repository is registered in the
		// singleton list first, then its authentication info is saved.
		RepositoryDialog.OnFinish onFinish = new RepositoryDialog.OnFinish() {
			public void doConnectionValidated(String repoName, Repository repo) {
				RepositoryList.getInstance().addRepository(repo);
				repo.saveAuthenticationInfo();
			}
		};
		// Anonymous subclass whose only purpose is to set the window title to the new-repository
		// text.
		RepositoryDialog addRepositoryWizard = new RepositoryDialog(shell, onFinish) {
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText(RDMUIMessages.RepositoryDialog_new_repo);
			}
		};
		// create builds the dialog's shell before open shows it.
		addRepositoryWizard.create();
		addRepositoryWizard.open();

	}
	
	/**
	 * Builds two labels in a border layout: the icon on the left and the caption filling the
	 * centre.
	 */
	protected void createImageAndLabel(Font font) {
		Label label = new Label();
		Image image = resourceManager.createImage(getImageDescriptor());
		label.setIcon(image);
		label.setTextAlignment(PositionConstants.LEFT);
		add(label, BorderLayout.LEFT);
		
		label = new Label();
		label.setText(getLabelText());
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setFont(font);
		label.setForegroundColor(ColorConstants.black);
		// The caption's final font is created through the resource manager, which owns it and
		// frees it when the manager is disposed.
		FontDescriptor desc = FontDescriptor.createFrom("Myriad", 12, SWT.BOLD); //$NON-NLS-1$
		label.setFont(resourceManager.createFont(desc));
		add(label, BorderLayout.CENTER);			
	}

}
