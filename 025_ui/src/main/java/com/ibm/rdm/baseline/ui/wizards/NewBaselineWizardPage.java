/*
 * Builds the single baseline page: name, a read-only date, links to reset the date or pick another
 * one, and a description. The page fetches the server's current time in a background Job and
 * applies it on the UI thread through updateDate, recording how far the client clock is from the
 * server clock. That offset shifts dates picked in the dialog onto the server clock. While a
 * server fetch is pending, selectedDate is null, which keeps the page incomplete. The name field
 * follows the date until the user types their own name.
 */
package com.ibm.rdm.baseline.ui.wizards;

import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.SelectDateDialog;
import com.ibm.rdm.ui.widget.LabelField;
import com.ibm.rdm.ui.wizards.NewDocumentWizardPage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;

/**
 * Wizard page for creating new baselines.
 */
public class NewBaselineWizardPage extends NewDocumentWizardPage {

    private String artifactDescription;
    private Date selectedDate;
    private LabelField dateField;
    private String previousDateString;
    /**
     * Client time minus server time in milliseconds, e.g. client 10:05 and server 10:00 give
     * 300000; it stays 0 until a fetch succeeds.
     */
    private long clientServerTimeDiff;

    /*
     *  Need to pull the server's time from somewhere. It is taken from the 'X-Last-Modified-XSD' response header.
     *  We invoke a GET on the /indexing URL for this purpose.
     */
    private Job loadServerDateJob = new Job("NewBaselineWizardPage$LoadServerDate") { //$NON-NLS-1$
        protected IStatus run(IProgressMonitor monitor) {
            try {
                // The body is not used; the GET on the /indexing URL is made only so the response
                // headers carry the server's time.
                RestResponse response = RRCRestClient.INSTANCE.performGet(repository.getJFSRepository().getJfsRepository(), repository.getJFSRepository().getJfsRepository().getUrlString() + "/indexing", Collections.emptyMap()); //$NON-NLS-1$
                // A non-OK code or missing body becomes an IOException and an ERROR status;
                // selectedDate then stays null, so the page cannot complete until the fetch
                // succeeds.
                if (HttpURLConnection.HTTP_OK != response.getResponseCode() || null == response.getStream()) {
                    throw new IOException(response.getStatusText());
                } else {
                    // Immediately close the stream
                    response.getStream().close();
                }
                String dateString = response.getResponseHeaders().get("X-Last-Modified-XSD"); //$NON-NLS-1$ 
                selectedDate = DateFormatUtil.parse(DateFormatUtil.DATE_FORMAT, dateString);
                clientServerTimeDiff = new Date().getTime() - selectedDate.getTime();
                // Widgets may only be touched on the UI thread; the dispose check covers a page
                // closed while the request was running.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        if (dateField != null && !dateField.isDisposed()) {
                            updateDate(selectedDate);
                        }
                    }
                });
            } catch (IOException e) {
                return new Status(IStatus.ERROR, "com.ibm.rdm.baseline.ui", e.getMessage()); //$NON-NLS-1$
            }
            return Status.OK_STATUS;
        }
    };

    /**
     * Create a NewBaselineWizardPage.
     * @param title The page title.
     */
    public NewBaselineWizardPage(String title) {
        super(title, null);
        setTitle(Messages.Baseline);
        setDescription(Messages.CreateBaselineOperation_Create_A_Baseline);
    }

    /**
     * Returns the user entered baseline description.
     */
    public String getArtifactDescription(){
        return artifactDescription;
    }

    /**
     * Returns the user selected date.
     */
    public Date getSelectedDate() {
        return selectedDate;
    }

    public void createControl(Composite parent) {
        super.createControl(parent);

        Composite composite = (Composite) getControl();

        int labelWidth = getNameLabelWidth();

        String dateString = selectedDate == null ? null : toString(selectedDate);
        previousDateString = dateString;
        if (dateString != null) {
            fileNameText.setResourceValue(dateString);
        }

        // Empty composite spanning both columns with a 4-pixel height hint, used as vertical
        // spacing.
        new Composite(composite, SWT.NONE).setLayoutData(createGridData(0, 4));

        dateField = new LabelField(composite, SWT.NONE, labelWidth, SWT.NONE);
        dateField.setLabelValue(Messages.NewBaselineWizardPage_Date);
        dateField.setEditable(false);
        if (dateString != null) {
            dateField.setResourceValue(dateString);
        }
        dateField.setLayoutData(createGridData());

        // Indents the links past the label column so they line up with the field text.
        int linkIndent = labelWidth + ((GridLayout) composite.getLayout()).horizontalSpacing;

        Link useCurrentLink = new Link(composite, SWT.NONE);
        useCurrentLink.setText(Messages.NewBaselineWizardPage_SetToCurrent);
        useCurrentLink.setLayoutData(createGridData(linkIndent));
        useCurrentLink.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                loadServerDate();
            }
        });

        Link chooseDateLink = new Link(composite, SWT.NONE);
        chooseDateLink.setText(Messages.NewBaselineWizardPage_SelectAnotherDate);
        chooseDateLink.setLayoutData(createGridData(linkIndent));        
        chooseDateLink.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                SelectDateDialog selectDateDialog = new SelectDateDialog(getShell());
                if (selectDateDialog.open() == Window.OK) {
                    // The dialog's date is read on the client clock; subtracting the offset moves
                    // it onto the server clock.
                    updateDate(correctForClientServerDifference(selectDateDialog.getSelectedDate()));
                }
            }
        });

        new Composite(composite, SWT.NONE).setLayoutData(createGridData(0, 4));

        final LabelField descriptionField = new LabelField(composite, SWT.NONE, labelWidth, SWT.NONE);
        descriptionField.setLabelValue(Messages.NewBaselineWizardPage_Description);
        descriptionField.addModifyListener(new ModifyListener(){
            public void modifyText(ModifyEvent e) {
                artifactDescription = descriptionField.getResourceValue();
                // Revalidates on each keystroke; isPageComplete still also requires a loaded date.
                setPageComplete(validatePage());                
            }
        });
        descriptionField.setLayoutData(createGridData());

        // On first display no date is known yet, so the server time is fetched right away.
        if (selectedDate == null) {
            loadServerDate();
        }
    }

    /**
     * e.g. a chosen 14:00 with an offset of +5 minutes becomes 13:55.
     */
    private Date correctForClientServerDifference(Date date) {
        return new Date(date.getTime() - clientServerTimeDiff);
    }

    private void loadServerDate() {
        // A click while the request is running is ignored; otherwise clearing selectedDate makes
        // the page incomplete until the job supplies a new date.
        if (Job.RUNNING != loadServerDateJob.getState()) {
            selectedDate = null;
            dateField.setResourceValue(RDMUIMessages.Loading);
            loadServerDateJob.schedule();
        }
    }

    protected void updateDate(Date date) {
        selectedDate = date;
        String dateString = toString(date);
        // The name is replaced only if it is blank or still equals the last date shown, so a name
        // the user typed stays; e.g. a name left at the old date string is updated to the new one.
        if (fileNameText.getResourceValue().trim().length() == 0 || fileNameText.getResourceValue().equals(previousDateString)) {
            fileNameText.setResourceValue(dateString);            
        }
        dateField.setResourceValue(dateString);
        previousDateString = dateString;
    }

    private String toString(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(selectedDate);
    }

    private Object createGridData() {
        return createGridData(0);
    }
    
    private Object createGridData(int horizontalIndent) {
        return createGridData(horizontalIndent, -1);
    }
    
    /**
     * Spans both columns of the parent layout; a heightHint of -1 equals SWT.DEFAULT, meaning no
     * fixed height.
     */
    private Object createGridData(int horizontalIndent, int heightHint) {
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 2;
        gridData.horizontalIndent = horizontalIndent;
        gridData.grabExcessHorizontalSpace = true;
        gridData.heightHint = heightHint;
        return gridData;
    }

    protected String getContentType(){
        return null;
    }

    protected boolean needsLocationGroup(){
        return false;
    }

    public String getSelectedProjectName() {
        return getProject().getName();
    }

    public void setDefaultProject(Project project){
        // The server-date job reads repository, so it must be set here before createControl
        // schedules that job.
        super.setDefaultProject(project, false);
        // set the repository as well
        if (repository == null && project != null){
            repository = project.getRepository();
        }
    }

    protected boolean needsTags(){
        return false;
    }

    /**
     * Calculate the width of regular labels on the wizard page
     */
    protected int getNameLabelWidth() {
        // Measures both label texts in the dialog font and takes the larger width, so the labels
        // share one column width; the GC is disposed because it holds a native resource.
        GC gc = new GC(getShell());
        gc.setFont(JFaceResources.getDialogFont());
        int nameLabelWidth = gc.textExtent(RDMUIMessages.NewDocumentWizardPage_name).x;
        int descrLabelWidth = gc.textExtent(Messages.NewBaselineWizardPage_Description).x;
        gc.dispose();
        return Math.max(nameLabelWidth, descrLabelWidth);
    }

    /**
     * @see org.eclipse.jface.wizard.WizardPage#isPageComplete()
     */
    public boolean isPageComplete() {
        // A null date means no date has loaded yet or a fetch is pending, so Finish stays disabled
        // whatever the base checks say.
        if (selectedDate == null) {
            return false;
        }
        return super.isPageComplete();
    }
    
    protected boolean validateFileName(String fileName) {
		// Names containing '&' or '<' are rejected with an error message, e.g. "Q1 & Q2"; null or
		// other names pass this check.
		if (fileName != null && (fileName.indexOf('&') != -1 || fileName.indexOf('<') != -1)) {
			setErrorMessage(RDMUIMessages.NewDocumentWizardPage_invalid);
			return false;
		} 
		return true;
    }

}
