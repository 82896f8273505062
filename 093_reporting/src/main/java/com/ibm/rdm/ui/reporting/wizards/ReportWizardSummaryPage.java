/*
 * Shows a two-label summary of the report about to be generated, built once in createControl and
 * refilled each time the page becomes visible. On each show, setVisible reads the chosen template
 * from the wizard's type page and the name, output format, location and tags from its location
 * page. A project permission check picks between the repository location with tags and a local
 * output folder without tags. The page is marked complete only after it has been shown.
 */
package com.ibm.rdm.ui.reporting.wizards;

import com.ibm.rdm.ui.reporting.Messages;
import com.ibm.rdm.ui.reporting.utils.OutputFormat;

import java.io.IOException;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
* Client Reporting wizard page that display summary information on run time.
*/
public class ReportWizardSummaryPage extends ReportWizardPage {

    /**
     * Written in both createControl and setVisible, so it follows any template change made after
     * the page was first built.
     */
    Label messageLabel;
    Label infoLabel;
    GridData infoLabelGridData;
    GridData messageLabelGridData;
    Composite composite;

    public ReportWizardSummaryPage(String pageName, String title,
            ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
    }

    public ReportWizardSummaryPage(String pageName) {
        super(pageName);
    }

    public void createControl(Composite parent)
    {
        composite = new Composite(parent, SWT.NONE);
        GridLayout gridLayoutComposite = new GridLayout();
        composite.setLayout(gridLayoutComposite);

        //  Create a label with basic message
        messageLabelGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        messageLabel = new Label(composite, SWT.WRAP | SWT.H_SCROLL);
        // The type page must already hold a selected template at creation time, because its name
        // is read right here.
        messageLabel.setText(NLS.bind(Messages.ReportSummaryWizardPage_ClickFinishMessage,((ReportClientWizard)getWizard()).getTypePage().getSelectedTemplate().getName()));
        messageLabel.setLayoutData(messageLabelGridData);

        //  Create another label to describe report artifact name, location and tags
        //Note: Actual data will be filled during setVisible method. Right here just a blank label created.
        infoLabelGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        infoLabel = new Label(composite, SWT.WRAP);
        infoLabel.setText("");
        infoLabel.setLayoutData(infoLabelGridData);

        setControl(composite);
    }

    @Override
    public void setVisible(boolean visible) {

        super.setVisible(visible);
        String info = null;
        // Hiding the page leaves both labels and the completion state as they were.
        if(visible){
            ReportClientWizard wizard = (ReportClientWizard)getWizard();
            messageLabel.setText(NLS.bind(Messages.ReportSummaryWizardPage_ClickFinishMessage,wizard.getTypePage().getSelectedTemplate().getName()));
            OutputFormat reportType = wizard.getLocationPage().getReportType();
            String uploadName = reportType.getUploadFilename(wizard.getLocationPage().getReportName());
            // Splits at the last dot: "Q1.sales.pdf" gives name "Q1.sales" and extension "pdf";
            // ".pdf" (dot at index 0) keeps the whole string as the name; "report." gives name
            // "report" and an empty extension.
            int idx = uploadName.lastIndexOf('.');
            String reportName = uploadName;
            String reportExt = "";//$NON-NLS-1$
            if (idx > 0) {
                reportName = reportName.substring(0, idx);
                if (idx < uploadName.length() - 1) {
                    reportExt = uploadName.substring(idx + 1);
                }
            }
            //If user uses can save resource set the available artifact path. Otherwise, use temporary folder
            if(wizard.getLocationPage().getProject().getPermission("com.ibm.rrs.saveResource").getIsAllowed()){
                info = NLS.bind(Messages.ReportWizardSummaryPage_SummaryInfo,
                        new Object [] {reportName,reportExt,wizard.getLocationPage().getReportLocation(), wizard.getLocationPage().getTags()});
                infoLabel.setText(info);
            }
            else{
                String outPath = null;
                try {
                    // If the folder lookup throws, outPath stays null and is passed to the message
                    // as is.
                    outPath = ReportClientWizard.getOutPathFolder().getAbsolutePath();
                } catch (IOException e) {
                }
                info = NLS.bind(Messages.ReportWizardSummaryPage_SummaryInfo,
                        new Object [] {reportName,reportExt, outPath, ""});//$NON-NLS-1$
                // Every '/' in the whole bound text is removed, including any in the report name
                // or path, so "/tmp/out" appears as "tmpout".
                infoLabel.setText(info.replaceAll("[/]", ""));//$NON-NLS-1$ //$NON-NLS-2$
            }
            setPageComplete(true);
        }
    }

    @Override
    protected void restorePageSettings() {
        // Restoring only sets the restored flag; savePageSettings stores nothing, so this page
        // keeps no state between runs.
        this.setRestored(true);
    }


    @Override
    protected void savePageSettings() {
    }



}
