/*
 * Asks the user for a document location, either typed or picked with a file browser, and returns
 * it as an EMF URI. When OK is pressed, the combo's text is copied into uriText, so getURI keeps
 * working after the widgets are disposed. Picking a file in the browser fills the combo and closes
 * the dialog at once. uriStatusLabel is created empty with red text, and nothing in this class
 * writes to it.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.ui.RDMUIMessages;

import java.io.File;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DocumentDialog extends Dialog {
    
    protected String title;
    
    /**
     * SWT style handed to the FileDialog, such as SWT.OPEN or SWT.SAVE.
     */
    protected int style;
    
    protected String initialURIText;
    
    protected Combo uriCombo;

    /**
     * Holds the combo text saved by okPressed, for use once the combo has been disposed.
     */
    protected String uriText;
    
    protected Label uriStatusLabel;

    public DocumentDialog(Shell parent, String title, String historyId, int style) {
        this(parent, title, historyId, style,null);
    }
    
    /**
     * When initialURIText is non-null, it is placed in the combo as the starting value.
     */
    public DocumentDialog(Shell parent, String title, String historyId, int style,String initialURIText) {
        super(parent);
        this.title = title;
        this.style = style;
        this.initialURIText = initialURIText;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        // Two columns: the combo and the Browse button share a row, while the label and the status
        // line span both columns.
        int numColumns = 2;
        GridLayout layout = new GridLayout(numColumns, false);
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        composite.setLayout(layout);
        
        Label descriptorLabel = new Label(composite, SWT.HORIZONTAL);
        descriptorLabel.setText(RDMUIMessages.DocumentDialog_DocumentLabel_label);
        
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.horizontalSpan = numColumns;
        descriptorLabel.setLayoutData(data);

        uriCombo = new Combo(composite, SWT.DROP_DOWN);
        data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = 350;
        uriCombo.setLayoutData(data);
        if (initialURIText != null)
            uriCombo.setText(initialURIText);
          
        Button browseButton = new Button(composite, SWT.PUSH);
        data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        browseButton.setLayoutData(data);
        browseButton.setText(RDMUIMessages.DocumentDialog_BrowseButton_label);
        browseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doBrowse();
            }
        });
        
        uriStatusLabel = new Label(composite, SWT.LEFT);
        data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.horizontalSpan = numColumns;
        uriStatusLabel.setLayoutData(data);
        uriStatusLabel.setForeground(new Color(null, 255, 0, 0));
        
        // Added to parent rather than composite, so the separator sits below the whole dialog
        // area.
        Label separatorLabel = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        separatorLabel.setLayoutData(data);

        return composite;
    }

    protected void doBrowse() {
        FileDialog fileDialog = new FileDialog(getShell(), style);
        fileDialog.open();
        String filterPath = fileDialog.getFilterPath();
        String fileName = fileDialog.getFileName();
        // A cancelled FileDialog yields an empty file name; in that case the combo is left
        // unchanged and the dialog stays open.
        if (fileName != null && !"".equals(fileName)) { //$NON-NLS-1$
            // The path is joined with the platform separator and turned into a file URI; decode
            // then undoes percent escapes, so a space encoded as %20 is shown as a space in the
            // combo.
            uriCombo.setText(URI.decode(URI.createFileURI(filterPath + File.separator + fileName).toString()));
            closeOnBrowse();
        }
    }

    /**
     * By default a successful browse counts as pressing OK; an override can keep the dialog open
     * instead.
     */
    protected void closeOnBrowse() {
        okPressed();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    protected void okPressed() {
        // Must be copied before super.okPressed closes the dialog and disposes the combo.
        uriText = getURIText();
        super.okPressed();        
    }
    
    /**
     * Reads the live combo while it exists and otherwise falls back to the saved text, which is
     * null if OK was never pressed.
     */
    protected String getURIText() {
        return uriCombo != null && !uriCombo.isDisposed()?uriCombo.getText():uriText;
    }
    
    /**
     * Null when the text is null or empty, for example after Cancel; otherwise the text is parsed
     * as given.
     */
    public URI getURI() {
        String uriText = getURIText();
        return uriText != null && !"".equals(uriText)?URI.createURI(uriText, false):null; //$NON-NLS-1$
    }
    
}
