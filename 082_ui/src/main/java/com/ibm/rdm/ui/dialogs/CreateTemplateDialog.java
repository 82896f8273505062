/*
 * Prompts for a name under which a resource is saved as a template in a project, and creates that
 * template when the user confirms. The constructor loads the project's existing templates for the
 * content type once. The validator checks each typed name against that list, rejecting blank or
 * invalid names and warning on duplicates. openDialog builds a JFace input dialog and blocks on
 * it; its OK handler calls performFinish, which asks before replacing a template of the same name
 * and then shows a confirmation or an error. The shared error flag links validate to the
 * overridden setErrorMessage, so only a hard error leaves OK disabled.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.template.TemplateEntry;
import com.ibm.rdm.template.util.TemplateUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.net.URL;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

public class CreateTemplateDialog {

    /**
     * Help page opened from the warning link shown for sketch and part content.
     */
    private final    String  helpURL = "http://help.example/topics/t_create_template.html"; //$NON-NLS-1$

    /**
     * Created anew by each openDialog call; validate and performFinish both read it, so neither
     * may run before openDialog.
     */
    protected InputDialog dialog;

    protected Project project;

    /**
     * Snapshot taken in the constructor and never refreshed, so later duplicate checks see the
     * templates as they were at construction.
     */
    protected final List<TemplateEntry> templateList;

    protected URL resource;

    protected String name;

    protected String contentType;

    /**
     * True only when the last validated name was blank or invalid; the overridden setErrorMessage
     * reads it to decide whether OK may be re-enabled.
     */
    protected boolean error;

    private IInputValidator validator;

    public CreateTemplateDialog (Project project, URL resource, String contentType) {
        this.project = project;
        this.resource = resource;
        this.contentType = contentType;
        this.error = false;
        templateList = TemplateUtil.getInstance().getAllTemplates(project, contentType);
    }


    public String getTitle() {
        return RDMUIMessages.CreateTemplateDialog_New_Doc_Template;
    }

    public String getMessage() {
        return RDMUIMessages.CreateTemplateDialog_Template_Name;
    }

    /**
     * Returns the message to show, or null when the name is acceptable. The flag and message are
     * cleared first so that a passing name drops any state left by the previous keystroke.
     * Example: "  " trims to empty, so error becomes true and Must_Select_Name is returned. A name
     * matching an existing entry returns Already_Exists but leaves error false, so the user can
     * still go on and replace it.
     */
    protected String validate (String newText) {
        error = false;
        dialog.setErrorMessage(null);
        if (newText == null || (newText.trim()).equals("") || !ResourceUtil.isValidResourceName(newText)) { //$NON-NLS-1$
            error = true;
            return RDMUIMessages.CreateTemplateDialog_Must_Select_Name;
        }
        // Relies on how TemplateEntry equality treats an entry built from the name alone.
        if (templateList.contains(new TemplateEntry(newText))) {
            return RDMUIMessages.CreateTemplateDialog_Already_Exists;
        }
        return null;
    }

    /**
     * Created lazily once and reused, so every dialog opened by this instance shares one validator
     * that delegates to validate.
     */
    public IInputValidator getValidator() {
        if (validator == null) {
            validator =  new IInputValidator() {
                public String isValid(String newText) {
                    return validate(newText);
                }
            };
        }
        return validator;
    }

    /**
     * Blocks until the dialog closes and returns its return code, distinguishing OK from Cancel.
     */
    public int openDialog (final String initialNameToDisplay) {

        // Fall back to the default template name when none is given
        if (initialNameToDisplay == null || initialNameToDisplay.equals("")) { //$NON-NLS-1$
            name = RDMUIMessages.CreateTemplateDialog_New_Doc_Template;
        } else {
            name = initialNameToDisplay;
        }

        dialog = new InputDialog(Display.getDefault().getActiveShell(), getTitle(), getMessage(), initialNameToDisplay, getValidator()) {
            @Override
            protected Control createDialogArea(final Composite parent) {
                Composite composite = (Composite)super.createDialogArea(parent);
                Composite childComposite=null;
                // The warning row is added only for sketch and part content types; other types get
                // no extra controls.
                if(MimeTypeRegistry.SKETCH.getMimeType().equals(contentType)||MimeTypeRegistry.PART.getMimeType().equals(contentType)){
                    childComposite= new Composite(composite, SWT.WRAP);
                    RowLayout layout = new RowLayout();
                    // Turning wrapping off keeps the icon and the text on a single row.
                    layout.wrap=false;
                    childComposite.setLayout(layout);
                    Label warningIcon = new Label(childComposite,SWT.NONE);
                    // This image belongs to the dialog; the dispose listener below frees it
                    // together with the icon label.
                    final Image imageWarningIcon= Icons.MEDIUM_INFORMATION_ICON.createImage(childComposite.getDisplay());
                    warningIcon.setImage(imageWarningIcon);
                    Link link = new Link(childComposite,SWT.WRAP);
                    link.setText(RDMUIMessages.CreateTemplateDialog_WarningMessage);
                    link.addListener(SWT.Selection, new Listener() {
                        public void handleEvent(Event event) {
                            EditorInputHelper.openEditor(URI.createURI(helpURL));
                            // After the help page opens, this disposes the container above the
                            // dialog area, which closes the input dialog without running
                            // okPressed.
                            parent.getParent().dispose();
                        }
                    });
                    childComposite.pack();
                    // Fixed size hints: 20 by 20 pixels for the icon and 370 by 40 pixels for the
                    // wrapping text.
                    RowData rowDataIcon = new RowData(20, 20);
                    RowData rowDataText = new RowData(370, 40);
                    warningIcon.setLayoutData(rowDataIcon);
                    link.setLayoutData(rowDataText);

                    warningIcon.addDisposeListener(new DisposeListener() {
                        public void widgetDisposed(DisposeEvent e) {
                           imageWarningIcon.dispose();
                        }});
                }
        return childComposite;
            }

            @Override
            protected void createButtonsForButtonBar(Composite parent) {
                super.createButtonsForButtonBar(parent);
                Button okButton = getOkButton();
                // OK is relabelled Finish, and setButtonLayoutData then recomputes the button's
                // width for the new label.
                okButton.setText(RDMUIMessages.CreateTemplateDialog_Finish);
                setButtonLayoutData(okButton);
            }


            @Override
            public void setErrorMessage(String errorMessage) {
                super.setErrorMessage(errorMessage);
                Control button = getButton(IDialogConstants.OK_ID);
                if (button != null) {
                    if (!error)
                        button.setEnabled(true);
                }
            }

            @Override
            protected void okPressed() {
                // Captured before the dialog closes so that the confirmation can name the
                // template.
                String value=getValue();
                // performFinish runs while the dialog is still open; on failure the error box is
                // shown and the dialog stays open so the name can be changed.
                if (performFinish()) {
                    super.okPressed();
                    if(value!=null){
                        showConfirm(value);
                    }
                }
                else{
                    showError();
                }
            }

        };

        dialog.setBlockOnOpen(true);
        return dialog.open();
    }

    protected void showConfirm(String value) {
        MessageDialog.openInformation(Display.getDefault().getActiveShell(), RDMUIMessages.CreateTemplateDialog_Confirmation_title, RDMUIMessages.bind(RDMUIMessages.CreateTemplateDialog_Confirmation_text, value));
    }


    protected void showError() {
        MessageDialog.openError(Display.getDefault().getActiveShell(), RDMUIMessages.CreateTemplateDialog_ErrorTitle, RDMUIMessages.CreateTemplateDialog_ErrorMessage);
    }

    /**
     * Returns true only when createTemplate returns a URL. The first template whose short name
     * exactly equals the input (case-sensitive) is offered for replacement. Declining returns
     * false, which makes okPressed show the generic error and keep the dialog open. Any exception
     * is logged and reported as failure.
     */
    protected boolean performFinish () {
        String newTemplateName = dialog.getValue();
        //Look for an existing template with the same name
        TemplateEntry templateToOverwrite = null;
        try
        {
        for(TemplateEntry entry : templateList) {
            if (entry.getShortName().equals(newTemplateName)) {
                templateToOverwrite = entry;
                break;
            }
        }
        if(templateToOverwrite != null) {
            //prompt for overwrite
            boolean overwrite = MessageDialog.openConfirm(
                    Display.getDefault().getActiveShell(),
                    RDMUIMessages.CreateTemplateDialog_Confrim_Replace,
                    NLS.bind(RDMUIMessages.CreateTemplateDialog_Replace_Message, newTemplateName));
            if (!overwrite) {
                return false;
            }
            // The old template is removed first, before createTemplate writes the new one under
            // the same name.
            TemplateUtil.getInstance().removeTemplate(project, templateToOverwrite.getUrl());
        }

        URL newTemplate = TemplateUtil.getInstance().createTemplate(project, resource, newTemplateName);
        if(newTemplate!=null){
            return true;
        }

        return false;
        }
        catch(Exception e)
        {
            RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
            return false;
        }
    }
}
