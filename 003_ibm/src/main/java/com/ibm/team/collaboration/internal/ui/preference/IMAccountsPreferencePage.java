package com.ibm.team.collaboration.internal.ui.preference;

import com.ibm.team.collaboration.internal.ui.CollaborationMessages;
import com.ibm.team.collaboration.internal.ui.CollaborationUIPlugin;
import com.ibm.team.collaboration.internal.ui.trim.ChangePresenceWorkbenchTrim;
import com.ibm.team.collaboration.ui.preference.CollaborationAccountPreferencePage;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * IM account preference page implementation.
 */
public final class IMAccountsPreferencePage extends CollaborationAccountPreferencePage {

    /**
     * Identifies this page to the preference framework; changing it detaches any registration that
     * refers to the page by this id.
     */
    public static final String PAGE_ID = "com.ibm.team.collaboration.ui.imAccountsPage"; //$NON-NLS-1$
	
	/* User interface widgets */
    private Button fShowPresenceTrim;
	
	/**
	 * Create the account preference page.
	 */
	public IMAccountsPreferencePage() {
		// The page id is passed up so the base class can register the page under the same id that
		// PAGE_ID exposes.
		super(PAGE_ID, CollaborationMessages.IMAccountsPreferencePage_19);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.collaboration.ui.preference.CollaborationAccountPreferencePage#createAccountControls(org.eclipse.swt.widgets.Composite)
	 */
	protected Composite createAccountControls(Composite container) {

        // check preconditions
        Assert.isNotNull(container);

        //
        // Create check box for showing the Change Presence trim.
        //
        fShowPresenceTrim = new Button(container, SWT.CHECK);
        // The check box is loaded from the stored preference, which defaults to true.
        fShowPresenceTrim.setText(CollaborationMessages.IMAccountsPreferencePage_18);
        fShowPresenceTrim.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        IPreferenceStore preferenceStore = CollaborationUIPlugin.getInstance().getPreferenceStore();
        preferenceStore.setDefault(ChangePresenceWorkbenchTrim.PREFERENCE_SHOW_PRESENCE_TRIM, true);
        fShowPresenceTrim.setSelection(preferenceStore.getBoolean(ChangePresenceWorkbenchTrim.PREFERENCE_SHOW_PRESENCE_TRIM));
        
        //
        // Create an empty separator label.
        //
        createLabelSeparator(container);

        // return container reference
        return container;
	}

    /**
     * Help is attached to the container after the base class has filled it, so the whole page
     * shares one help context.
     */
    @Override
    protected Control createContents(Composite container) {
        
        // check preconditions
        Assert.isNotNull(container);
        
        // create page content
        Control result = super.createContents(container);
        
        // register help context
        PlatformUI.getWorkbench().getHelpSystem().setHelp(container,"com.ibm.team.collaboration.ui.im_account_preferences"); //$NON-NLS-1$

        // return content reference
        return result;

        
    }
    /**
     * Builds an invisible spacer that only reserves vertical room in the grid.
     */
    final Label createLabelSeparator(Composite composite) {
        
        // check preconditions
        Assert.isNotNull(composite);
        Label separator = new Label(composite, SWT.NONE);
        // Hidden so it takes up layout space without drawing anything.
        separator.setVisible(false);
        GridData gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.verticalAlignment = SWT.BEGINNING;
        // Four pixels of height give the gap between the check box and what follows.
        gridData.heightHint = 4;
        separator.setLayoutData(gridData);
        
        // return created separator
        return separator;
        
    }
    
	/* (non-Javadoc)
	 * @see com.ibm.team.collaboration.ui.preference.CollaborationAccountPreferencePage#getAddAccountTitle()
	 */
	protected String getAddAccountTitle() {

        // return result
		return CollaborationMessages.IMAccountsPreferencePage_21;
		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.collaboration.ui.preference.CollaborationAccountPreferencePage#getEditAccountTitle()
	 */
	protected String getEditAccountTitle() {
		
	    // return result
		return CollaborationMessages.IMAccountsPreferencePage_22;
		
	}
	
    /**
     * Returns a fixed capability value to the base class; what the value selects is decided there.
     */
    protected int getPrimaryCapabilities() {
        return 1;
    }
	
    /**
     * Restoring defaults turns the trim back on, matching the default of true set on the
     * preference.
     */
    @Override
    protected void performDefaults() {
        super.performDefaults();
        // The preference is written straight away, not when OK is pressed, and the check box is
        // checked to match.
        fShowPresenceTrim.setSelection(true);
        updateChangePresenceTrim(true);
    }

    @Override
    public boolean performOk() {
        // The box selection is stored before the base class saves the accounts.
        updateChangePresenceTrim(fShowPresenceTrim.getSelection());
        return super.performOk();
    }
    
    /**
     * Update the preference of whether or not the Change Presence trim item
     * should be active or not.
     * @param enabled
     */
    private void updateChangePresenceTrim(boolean enabled) {
        // The default is set on every write so that the stored value is compared with a true
        // default, wherever the store was first touched.
        IPreferenceStore preferenceStore = CollaborationUIPlugin.getInstance().getPreferenceStore();
        preferenceStore.setDefault(ChangePresenceWorkbenchTrim.PREFERENCE_SHOW_PRESENCE_TRIM, true);
        preferenceStore.setValue(ChangePresenceWorkbenchTrim.PREFERENCE_SHOW_PRESENCE_TRIM, enabled);
    }
}
