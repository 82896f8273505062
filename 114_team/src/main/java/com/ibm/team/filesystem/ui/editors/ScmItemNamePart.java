/*
 * Builds a "Name" label and text field in the header of a form and keeps the field in step with an
 * SCM item working copy. The constructor only stores the form, toolkit and working copy;
 * createNamePart must run before the other methods that use the text field. Subclasses supply how
 * the name is read and written and the listener registered on the working copy. Edits in the field
 * go to setName, and the working copy's state reaches the field through onBusyStateChanged and
 * onItemNameChanged.
 */
package com.ibm.team.filesystem.ui.editors;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.common.IChangeListener;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.actions.TextActionHandler;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class ScmItemNamePart extends AbstractFormPart {
    private ScmItemWorkingCopy fWorkingCopy;
    private IChangeListener fWorkingCopyChangeListener;
    private FormToolkit fToolkit;
    private IManagedForm fHeader;
    private Composite fNameBar;
    private Text fNameText;

    public ScmItemNamePart(IManagedForm header, ScmItemWorkingCopy workingCopy) {
        super();
        fHeader = header;
        fWorkingCopy = workingCopy;
        fToolkit = header.getToolkit();
    }

    public void createNamePart() {
        Form form = fHeader.getForm().getForm();
        fNameBar = fToolkit.createComposite(form.getHead());
        // Two columns hold the label and then the text field.
        GridLayoutFactory.fillDefaults().numColumns(2).extendedMargins(1, 1, 0, 4).spacing(LayoutConstants.getSpacing()).applyTo(fNameBar);
        fNameBar.setBackground(null);
        fToolkit.paintBordersFor(fNameBar);
        form.setHeadClient(fNameBar);

        Label label = fToolkit.createLabel(fNameBar, Messages.ScmItemNamePart_NameLabel);
        GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).applyTo(label);
        label.setBackground(null);

        fNameText = fToolkit.createText(fNameBar, ""); //$NON-NLS-1$
        // The width hint of 1 keeps the field's preferred width from widening the header, while
        // grab and FILL still stretch it over the free space.
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(1, -1).applyTo(fNameText);

        fWorkingCopyChangeListener = getWorkingCopyChangeListener();
        if(fWorkingCopyChangeListener!=null){
            fWorkingCopy.addListener(fWorkingCopyChangeListener);
        }
        // Sets the initial enabled state and text from the working copy before any change events
        // arrive.
        onBusyStateChanged(fWorkingCopy.isBusy());
        onItemNameChanged(getCurrentName());
        fNameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // The listener is removed while setName runs, so the part's own listener is not
                // told of the change that the user's edit makes.
                fWorkingCopy.removeListener(fWorkingCopyChangeListener);
                setName(fNameText.getText());
                fWorkingCopy.addListener(fWorkingCopyChangeListener);
            }
        });
    }
    
    public abstract String getCurrentName();
    
    public abstract void setName(String text);
    
    public abstract IChangeListener getWorkingCopyChangeListener();

    /**
     * Disables the field while the working copy is busy and gives it focus again once it is idle.
     */
    protected void onBusyStateChanged(boolean busy) {
        fNameText.setEnabled(!busy);
        if (!busy) {
            setFocus();
        }
    }

    protected void onItemNameChanged(String name) {
        fNameText.setText(name);
    }

    public void setFocus() {
        fNameText.setFocus();
    }

    public void dispose() {
        // Unregisters only if a listener was registered, then drops the reference to the working
        // copy.
        if (fWorkingCopy != null && fWorkingCopyChangeListener!=null) {
            fWorkingCopy.removeListener(fWorkingCopyChangeListener);
        }
        fWorkingCopy = null;
    }

    public void addTextControls(TextActionHandler textActionHandler) {
        textActionHandler.addText(fNameText);
    }
}
