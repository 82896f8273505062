/*
 * Hosts a DownloadPanel for the selected objects and passes its state to the download wizard. The
 * panel reports changes through panelChanged, which sets the page message and whether the page is
 * complete. The accessors forward to the panel, so they need createControl to have run first.
 * Dialog settings seed the panel when it is created and are written back by
 * saveDownloadPanelSettings, which also fills the upload wizard's settings section.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dialogs.RepositoryDialogChecker;
import com.ibm.rdm.ui.download.DownloadPanel;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.util.Iterator;
import java.util.List;
import java.util.jar.Manifest;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.PlatformUI;

/**
*   Wizard page to download resource(s) from the repository
*
*/
public class DownloadPage extends WizardPage implements PanelChangeListener {

	private DownloadPanel downloadPanel;
	/**
	 * Objects chosen for download; passed to the panel and scanned by isProjectSelected.
	 */
	private List selectedObjects;

    public DownloadPage(List selectedObjects) {
        super("DownloadRDMFile"); //$NON-NLS-1$

        setTitle(RDMUIMessages.DownloadWizardPage_Title);
        setDescription(RDMUIMessages.DownloadWizardPage_Description);
        // The page starts incomplete; only a panel change event can mark it complete.
        setPageComplete(false);
        this.selectedObjects = selectedObjects;
    }

    /**
     * Message priority: an invalid non-empty destination shows an error. Otherwise, while the
     * total is still being calculated, an information message is shown. Otherwise both messages
     * are cleared. Completeness comes from the event alone, whichever message is chosen.
     */
    public void panelChanged(PanelChangeEvent event) {
    	boolean complete = event.isComplete();
        String path = downloadPanel.getDestinationPath();
        //  If a destination path is given but can't be resolved correctly, show an error
        if(path != null && !path.isEmpty() && !downloadPanel.isDestinationPathValid()) {
            setErrorMessage(RDMUIMessages.DownloadWizardPage_ERROR_Destination_Invalid);
        } else if(!downloadPanel.isTotalCalculated()) {
            setMessage(RDMUIMessages.DownloadWizardPage_ERROR_Calculation_In_Progress, IMessageProvider.INFORMATION);
        } else {
            setErrorMessage(null);
            setMessage(null);
        }
		setPageComplete(complete);
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		composite.setLayout(new GridLayout());

		createDownloadPanel(composite);

		setControl(composite);
		
		//  Prompt for Repository settings if not set 
		//
		RepositoryDialogChecker.showRepositoryDialog(composite.getShell());
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, RDMUIPlugin.DOWNLOAD_FROM_SERVER_CSH);
}

	protected void createDownloadPanel(Composite parent) {
		downloadPanel = new DownloadPanel(parent, selectedObjects);
		// This page listens for panel changes until dispose removes it.
		downloadPanel.addPanelListener(this);
		initializeDownloadPanel();
	}

    /**
     * Requires that createControl ran, since downloadPanel is only set there.
     */
    public void dispose() {
        downloadPanel.removePanelListener(this);
        super.dispose();
    }

	public String getResourcePath() {
		return downloadPanel.getResourcePath();
	}

	public void setResourcePath(String resourcePath) {
		downloadPanel.setResourcePath(resourcePath);
	}

	public String getDestinationPath() {
		return downloadPanel.getDestinationPath();
	}

	public Manifest getDownloadManifest() {
		return downloadPanel.getDownloadManifest();
	}

	public boolean getShouldArchive() {
		return downloadPanel.getShouldArchive();
	}

    public boolean getDownloadComments() {
        return downloadPanel.getDownloadComments();
    }

    public boolean getDownloadTags() {
        return downloadPanel.getDownloadTags();
    }

	public void setDestinationPath(String destinationPath) {
		downloadPanel.setDestinationPath(destinationPath);
	}

	public ProgressBar getBar() {
		return downloadPanel.getBar();
	}
	
	/**
	 * Restores the last destination and check-box choices. A missing destination leaves the
	 * panel's value as it is. IDialogSettings.getBoolean reads missing flags as false, so they
	 * start unchecked.
	 */
	protected void initializeDownloadPanel() {
        IDialogSettings fDialogSettings = getDialogSettings();
        if (fDialogSettings != null) {
            String destinationPath = fDialogSettings.get("DOWNLOAD_PAGE_FILE_LOCATION_DIALOG_SETTING_ID"); //$NON-NLS-1$
            if (destinationPath != null)
                downloadPanel.setDestinationPath(destinationPath);
            boolean shouldArchive = fDialogSettings.getBoolean("DOWNLOAD_PAGE_SHOULD_ARCHIVE_DIALOG_SETTING_ID"); //$NON-NLS-1$
            downloadPanel.setShouldArchive(shouldArchive);
            boolean downloadComments = fDialogSettings.getBoolean("DOWNLOAD_PAGE_DOWNLOAD_COMMENTS_DIALOG_SETTING_ID"); //$NON-NLS-1$
            downloadPanel.setDownloadComments(downloadComments);
            boolean downloadTags = fDialogSettings.getBoolean("DOWNLOAD_PAGE_DOWNLOAD_TAGS_DIALOG_SETTING_ID"); //$NON-NLS-1$
            downloadPanel.setDownloadTags(downloadTags);
        }
	}
	
	/**
	 * Saves the panel's choices under the same keys initializeDownloadPanel reads. It then writes
	 * to the upload wizard's section, creating it if absent: the given string becomes that
	 * wizard's file location and the archive flag is copied over.
	 */
	public void saveDownloadPanelSettings(String downloadStatus) {
		IDialogSettings fDialogSettings = getDialogSettings();
		fDialogSettings.put(
                "DOWNLOAD_PAGE_FILE_LOCATION_DIALOG_SETTING_ID", //$NON-NLS-1$
                downloadPanel.getDestinationPath());
		fDialogSettings.put(
                "DOWNLOAD_PAGE_SHOULD_ARCHIVE_DIALOG_SETTING_ID", //$NON-NLS-1$
                downloadPanel.getShouldArchive());
        fDialogSettings.put(
                "DOWNLOAD_PAGE_DOWNLOAD_COMMENTS_DIALOG_SETTING_ID", //$NON-NLS-1$
                downloadPanel.getDownloadComments());
        fDialogSettings.put(
                "DOWNLOAD_PAGE_DOWNLOAD_TAGS_DIALOG_SETTING_ID", //$NON-NLS-1$
                downloadPanel.getDownloadTags());
		//	Record the given path as the upload file location
		IDialogSettings wizardSettings = RDMUIPlugin.getDefault().getDialogSettings().getSection("com.ibm.rdm.ui.wizards.UploadWizard"); //$NON-NLS-1$
		if ( null == wizardSettings )
			wizardSettings = RDMUIPlugin.getDefault().getDialogSettings().addNewSection("com.ibm.rdm.ui.wizards.UploadWizard"); //$NON-NLS-1$
		wizardSettings.put("UPLOAD_PAGE_FILE_LOCATION_DIALOG_SETTING_ID", downloadStatus); //$NON-NLS-1$
		//	Also record our upload settings as if we were the UploadWizardPage so that
		//	we can pre-populate the UploadWizard nicely
		wizardSettings.put(
			"UPLOAD_PAGE_SHOULD_ARCHIVE_DIALOG_SETTING_ID", //$NON-NLS-1$
			downloadPanel.getShouldArchive());
	}

	/**
	 * True as soon as any selected object's string form contains the marker; an empty list gives
	 * false.
	 */
	public boolean isProjectSelected(){
		Iterator iter = selectedObjects.iterator();
         while(iter.hasNext()) {
             Object obj = iter.next();
             //  Selection is a project when its URL contains "project-areas" 
             //
             if(obj.toString().contains("project-areas")) //$NON-NLS-1$
                 return true;
         }
		return false;
	}

}
