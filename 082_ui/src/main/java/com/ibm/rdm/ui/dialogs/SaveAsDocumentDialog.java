/*
 * Save-as dialog where the user picks a target repository and enters a document name, and getURI
 * then builds the target URI from both. createDialogArea must run before getURI, because it fills
 * the cached repository URL and file name. The repository control's listener keeps the URL in step
 * with the user's choice, and the text listener keeps the name in step with typing.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.repository.RepositoryControl;
import com.ibm.rdm.ui.repository.RepositoryControlEvent;
import com.ibm.rdm.ui.repository.RepositoryControlListener;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SaveAsDocumentDialog extends DocumentDialog
{
    public static final String RESOURCE_PATH = "resources/rdm/";

    private String     repoURI;
    private String     fileName;

    private RepositoryControl fRepoControl;

    private Text       fileNameText;

    public SaveAsDocumentDialog(Shell parent, String historyId,
                                String initialURIText, String[] filterExtensions) {
        super(parent, RDMUIMessages.SaveAsDocumentDialog_title, historyId,
              8192,
              initialURIText);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        setShellStyle(style);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        
        fRepoControl = new RepositoryControl(composite, SWT.NONE);
        // When the user picks another repository, the cached URL is refreshed and focus goes back
        // to the name field so typing can continue.
        fRepoControl.addRepositoryControlListener(new RepositoryControlListener() {
        	public void repositoryChanged(final RepositoryControlEvent rcEvent) {
        		updateRepoURL();
        		fileNameText.setFocus();
        	}
        });
        // Caches the URL of the repository that is active when the control is created. This runs
        // before fileNameText exists, which works because only the listener touches the text
        // field, and it fires only on later changes.
        updateRepoURL();

        Composite nextPlate = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        nextPlate.setLayout(layout);
        nextPlate.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Label label = new Label(nextPlate, SWT.NONE);
        label.setText(RDMUIMessages.SaveAsDocumentDialog_document_name);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.LEFT, false, false));
        fileNameText = new Text(nextPlate, SWT.BORDER);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.widthHint = 300;
        fileNameText.setLayoutData(data);
        fileNameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e)
            {
                // Keeps fileName current on every edit, so getURI can read the name without
                // touching the widget.
                fileName = fileNameText.getText();
            }});

        // The proposed name is "Copy_of_" plus the last segment of the initial URI, so a URI
        // ending in "spec" proposes "Copy_of_spec". setText also fires the modify listener, which
        // stores the same value.
        fileName = "Copy_of_" + URI.createURI(initialURIText, true).lastSegment();
        fileNameText.setText(fileName);

        fileNameText.setFocus();
        
        return composite;
    }
    
    /**
     * Both fields are null until createDialogArea has run. A repository URL starting with "http"
     * gets RESOURCE_PATH appended directly after it and then the name. Any other URL gets a single
     * '/' before the name. The buffer size is only a capacity hint.
     */
    public URI getURI() {
        StringBuffer buffer = new StringBuffer(fileName.length() + repoURI.length() + RESOURCE_PATH.length());
        buffer.append(repoURI);
        if(repoURI.startsWith("http")) {
            buffer.append(RESOURCE_PATH);
        } else {
            buffer.append('/');
        }
        buffer.append(fileName);
        return URI.createURI(buffer.toString(), true);
    }

    private void updateRepoURL() {
        // Stores the URL string of whichever repository the control reports as active.
        repoURI = fRepoControl.getActiveRepository().getUrl().toString();
    }
}
