/*
 * Asks the user which status to apply when setting a participant to done. It is an OK/Cancel
 * message dialog with a read-only combo of three entries. The combo index is kept in a field, and
 * getArtifactStatus maps it to Abstained, Approved or Disapproved.
 */
package com.ibm.rdm.review.ui.dialogs;

import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.ui.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SetParticpantStatusToDoneDialog extends MessageDialog {

    /**
     * The entry order must match the switch in getArtifactStatus. The second and third entries
     * each bind two display texts into one label, for example the approved and reviewed texts.
     */
    public static String[] STATUS = new String[] { ArtifactStatus.Abstained.getDisplayText(),
            NLS.bind(Messages.OverrideArtifactStatusDialog_Review_Multi_State,
                    ArtifactStatus.Approved.getDisplayText(), ArtifactStatus.Reviewed.getDisplayText()),
            NLS.bind(Messages.OverrideArtifactStatusDialog_Review_Multi_State,
                    ArtifactStatus.Disapproved.getDisplayText(), ArtifactStatus.Reviewed.getDisplayText()) };

    private int selection = 0;

    private static final String[] LABELS = { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL };

    public SetParticpantStatusToDoneDialog(Shell parentShell) {
        // No title image, dialog type 0, and OK at index 0 as the default button.
        super(parentShell, Messages.Set_Participant_Status, null, Messages.SetParticpantStatusToDoneDialog_Dialog_Content, 0, LABELS, 0);
    }

    protected Control createCustomArea(Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));

        Label label = new Label(composite, SWT.NONE);
        label.setText(Messages.SetParticpantStatusToDoneDialog_Combo_Label);
        final Combo combo = new Combo(composite, SWT.READ_ONLY);
        combo.setItems(STATUS);
        combo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selection = combo.getSelectionIndex();
            }
        });
        // select does not fire the selection listener, so the field's initial 0 is what keeps it
        // in step with the entry shown.
        combo.select(0);

        return composite;
    }
    
    public ArtifactStatus getArtifactStatus() {
        // Any index other than 0 or 1 yields Disapproved.
        switch (selection) {
        case 0:
            return ArtifactStatus.Abstained;
        case 1:
            return ArtifactStatus.Approved;
        default:
            return ArtifactStatus.Disapproved;
        }
    }
}
