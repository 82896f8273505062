package com.ibm.team.collaboration.internal.ui.trim;

import com.ibm.team.collaboration.internal.ui.CollaborationUIPlugin;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * Contribute our Change Presence menu to the Eclipse workbench window toolbar.
 */
public final class ChangePresenceWorkbenchTrim extends WorkbenchWindowControlContribution {

    /**
     * Group id under which the presence trim is contributed.
     */
    public static final String CHANGE_PRESENCE_TRIM_GROUP = "com.ibm.team.collaboration.rcp.ui.ChangePresenceGroup"; //$NON-NLS-1$
    /**
     * Preference key shared by the trim, its Close menu item and the IM accounts page; all three
     * must use this constant.
     */
    public static final String PREFERENCE_SHOW_PRESENCE_TRIM = "com.ibm.team.collaboration.show.presence.trim"; //$NON-NLS-1$

    /* User interface widgets */
    private Control fControl = null;

    /**
     * Create the Change Presence drop-down menu. 
     */
    public ChangePresenceWorkbenchTrim() {
        // default implementation.
    }

    // Inherit doc.
    @Override
    public void dispose() {
        // The control is only disposed if it still exists, so repeated dispose calls do nothing,
        // and the field is cleared afterward.
        if (fControl != null && !fControl.isDisposed()) {
            fControl.dispose();
            fControl = null;
        }
    }

    // Inherit doc.
    @Override
    protected Control createControl(Composite parent) {

        // check preconditions
        Assert.isNotNull(parent);

        // Each call makes a new control and replaces the field, so dispose only reaches the latest
        // control created.
        fControl = new ChangePresenceControl(parent);
        
        IPreferenceStore preferenceStore = CollaborationUIPlugin.getInstance().getPreferenceStore();
        // Registers true as the default, so the trim shows until the user turns it off.
        preferenceStore.setDefault(PREFERENCE_SHOW_PRESENCE_TRIM, true);

        // return the shared control
        return fControl;
    }
}
