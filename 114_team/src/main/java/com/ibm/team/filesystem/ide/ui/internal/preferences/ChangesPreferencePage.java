/*
 * Builds a preference page of four framed groups, created in fixed order: two checkbox settings, a
 * filtering group, a refresh group and a set of label decoration checkboxes. Most settings are
 * PrefInfo entries handed to the inherited createPreferencesGroup or setPrefInfo. The maximum
 * number of changes per change set is an IntegerFieldEditor that the page manages itself. That
 * editor reads and writes the core preference store, not the page store set in init, so
 * performDefaults and performOk reset and store it explicitly. performOk also saves the
 * preferences of two plugins.
 */
package com.ibm.team.filesystem.ide.ui.internal.preferences;

import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.internal.filesystem.ui.Messages;

import java.util.ArrayList;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Global preferences related to showing changes.
 */
public class ChangesPreferencePage extends PrefInfoPreferencePage implements IWorkbenchPreferencePage {

    public static final String ID = "com.ibm.team.filesystem.ui.preferences.ChangesPreferencePage"; //$NON-NLS-1$

    /**
     * Each CheckPrefInfo pairs a message label with a preference key and a boolean flag; both
     * entries here pass true.
     */
    static final PrefInfo[] activationInfos = { 
        new CheckPrefInfo(Messages.ChangesPreferencePage_1, "com.ibm.team.filesystem.ide.ui.prefs_show_pending_view_on_changes", true), //$NON-NLS-1$
        new CheckPrefInfo(Messages.ChangesPreferencePage_2, "com.ibm.team.filesystem.ide.ui.prefs_show_conflict_prompt_dialog_on_conflict", true), //$NON-NLS-1$
    };

    /**
     * Not final: the constructor reassigns it on every instantiation, so all page instances share
     * the array built last. It is read by index 0 to 4 in
     * createPreferencesGroupFilterPendingChangesView, so reordering entries moves rows.
     */
    static PrefInfo[] filteringInfos;

    static final PrefInfo[] labelDecorationInfos = { 
        new CheckPrefInfo(Messages.ChangesPreferencePage_9, "ACTIVITY_MODIFIED_DECORATION", true), //$NON-NLS-1$
        new CheckPrefInfo(Messages.ChangesPreferencePage_10, "ACTIVITY_LINK_DECORATION", true), //$NON-NLS-1$
        new CheckPrefInfo(Messages.ChangesPreferencePage_11, "ACTIVITY_MODIFIED_BY_DECORATION", true), //$NON-NLS-1$
        new CheckPrefInfo(Messages.ChangesPreferencePage_12, "CHANGE_SUMMARY_TYPE_DECORATION", true), //$NON-NLS-1$
        new CheckPrefInfo(Messages.ChangesPreferencePage_13, "CHANGE_SUMMARY_CONFLICT_TYPE_DECORATION", true), //$NON-NLS-1$
        new CheckPrefInfo(Messages.ChangesPreferencePage_14, "BASIS_COMPONENT_DECORATION", true), //$NON-NLS-1$
        new CheckPrefInfo(Messages.ChangesPreferencePage_15, "COMPONENT_TEAM_PLACES_DECORATION_PREFERENCE", true), //$NON-NLS-1$
        new CheckPrefInfo(Messages.ChangesPreferencePage_16, "SHOW_ALL_OCCURRENCES", true), //$NON-NLS-1$
        new CheckPrefInfo(Messages.ChangesPreferencePage_22, "SOURCE_CONNECTION_STATUS_DECORATION_PREFERENCE", true), //$NON-NLS-1$
    };

    /**
     * Assigned only in createPreferencesGroupFilterPendingChangesView, so performDefaults and
     * performOk depend on createFieldEditors having run first.
     */
    private IntegerFieldEditor efd;

    public ChangesPreferencePage() {
        super(Messages.ChangesPreferencePage_17, FieldEditorPreferencePage.FLAT);
        // Radio options are {label, value} pairs; the values are the strings "false" and "true",
        // so show_all_flow_targets is chosen through two radio buttons rather than a checkbox.
        ArrayList<String[]> flowTargetPref = new ArrayList<String[]>();
        flowTargetPref.add(new String[] {Messages.ChangesPreferencePage_23, "false"}); //$NON-NLS-1$
        flowTargetPref.add(new String[] {Messages.ChangesPreferencePage_24, "true"}); //$NON-NLS-1$
        filteringInfos = new PrefInfo[] { 
                new CheckPrefInfo(Messages.ChangesPreferencePage_4, "com.ibm.team.filesystem.ide.ui.show_not_loaded_components", true), //$NON-NLS-1$
                new CheckPrefInfo(Messages.ChangesPreferencePage_5, "com.ibm.team.filesystem.ide.ui.prefs_show_with_no_changes", true), //$NON-NLS-1$
                new CheckPrefInfo(Messages.ChangesPreferencePage_21, "com.ibm.team.filesystem.ide.ui.prefs_use_currentproject_workitem_prompts", true), //$NON-NLS-1$
                new CheckPrefInfo(Messages.ChangesPreferencePage_7, "show_all_baselines", false), //$NON-NLS-1$
                new RadioPrefInfo(Messages.ChangesPreferencePage_8, "show_all_flow_targets", flowTargetPref, false)}; //$NON-NLS-1$
    }

    public void init(IWorkbench workbench) {
        setPreferenceStore(UiPlugin.getDefault().getPreferenceStore());
    }

    protected void createFieldEditors() {
        Composite parent = getFieldEditorParent();
        
        // SWT lays children out in creation order, so this call order fixes the order of the four
        // groups.
        createPreferencesGroup(parent, Messages.ChangesPreferencePage_18, activationInfos);
        createPreferencesGroupFilterPendingChangesView(parent); 
        createPreferencesGroupRefreshingPendingChangesView(parent); 
        createPreferencesGroup(parent, Messages.ChangesPreferencePage_20, labelDecorationInfos);
        
        // use the standard vertical spacing
        GridLayout layout = (GridLayout) parent.getLayout();
        // The cast requires the field editor parent to use a GridLayout. Spacing is set once all
        // groups exist, and applyDialogFont then sets the dialog font across the whole subtree.
        layout.verticalSpacing = LayoutConstants.getSpacing().y;
        applyDialogFont(parent);
    }
    
    private Group createPreferencesGroupFilterPendingChangesView(Composite composite) {
        Group group = new Group(composite, SWT.NONE);
        group.setText(Messages.ChangesPreferencePage_19); 
        GridDataFactory.fillDefaults().grab(true, false).applyTo(group);
        
        // Each row gets its own Composite that fills the group's width but not its height; entries
        // 0 and 1 share this first one.
        Composite prefParent = new Composite(group, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(prefParent);
        setPrefInfo(prefParent, filteringInfos[0]);
        setPrefInfo(prefParent, filteringInfos[1]);
        
        prefParent = new Composite(group, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(prefParent);
        setPrefInfo(prefParent, filteringInfos[2]);

        prefParent = new Composite(group, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(prefParent); 

        // The key is bound to the core preference store set below, not to the page store from
        // init.
        efd = new IntegerFieldEditor("max_changes_per_change_set", //$NON-NLS-1$
                Messages.ChangesPreferencePage_0, prefParent);
        // Negative counts fail validation, while zero and any positive int pass; for example,
        // typing -1 marks the editor invalid.
        efd.setValidRange(0, Integer.MAX_VALUE);
        // Validation runs on every keystroke, so the listener below updates the page's validity
        // while the user types.
        efd.setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);
        efd.setPreferenceStore(UiPlugin.getDefault().getCorePreferenceStore());
        efd.setPage(this);
        efd.setPropertyChangeListener(new IPropertyChangeListener() { 
            public void propertyChange(PropertyChangeEvent event) { 
                // Only IS_VALID events are acted on; mirroring efd.isValid() into setValid keeps
                // the page invalid while the count is out of range.
                if (event.getProperty().equals(FieldEditor.IS_VALID))
                    setValid(efd.isValid());
            }
        });
        // Fills the text field from the store; it has to follow setPreferenceStore, which supplies
        // the store to read.
        efd.load();

        prefParent = new Composite(group, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(prefParent);
        // The group layout is applied here and applied again after entry 4 is added.
        setPrefInfo(prefParent, filteringInfos[3]);
        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).applyTo(group);

        // No new composite is created, so filteringInfos[4] goes into the same composite as entry
        // 3.
        GridDataFactory.fillDefaults().grab(true, false).applyTo(prefParent);
        setPrefInfo(prefParent, filteringInfos[4]);
        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).applyTo(group);

        return group;
    }

    private Group createPreferencesGroupRefreshingPendingChangesView(Composite composite) {
        Group group = new Group(composite, SWT.NONE);
        group.setText(Messages.ChangesPreferencePage_RefreshPCViewGroupName); 
        GridDataFactory.fillDefaults().grab(true, false).applyTo(group);

        // Unlike the static arrays, this radio setting is rebuilt on each call and kept nowhere
        // else; its option values are "REMOTE" and "SANDBOXES".
        ArrayList<String[]> refreshOptions = new ArrayList<String[]>();
        refreshOptions.add(new String[] {Messages.ChangesPreferencePage_RefreshRemoteOption, "REMOTE"}); //$NON-NLS-1$
        refreshOptions.add(new String[] {Messages.ChangesPreferencePage_RefreshSandboxesOption, "SANDBOXES"}); //$NON-NLS-1$
        PrefInfo refreshPref = new RadioPrefInfo(
                Messages.ChangesPreferencePage_DefaultRefreshActionLabel,
                "prefs_pending_changes_refresh_action", refreshOptions, true); //$NON-NLS-1$
        // Added straight into the group, without the inner composite that each filtering row gets.
        setPrefInfo(group, refreshPref);        
        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).applyTo(group);
        return group;
    }

    
    protected void performDefaults() {
        // efd is not among the PrefInfo entries, so it is reset here, separately from the
        // inherited defaults handling.
        efd.loadDefault();
        super.performDefaults();
    }

    public boolean performOk() {
        // The inherited result is returned unchanged, and efd's value is stored after it whatever
        // that result is.
        boolean result = super.performOk();
        efd.store();
        // Flushes both the UI plugin's and the file system resources plugin's preferences, so the
        // values written above are saved by both.
        UiPlugin.getDefault().savePluginPreferences();
        FileSystemResourcesPlugin.getDefault().savePluginPreferences();
        return result;
    }
    
    /**
	 * Sets the context help for this page.
	 */
	public void createControl(Composite parent) {
		// The help context is set after super.createControl because getControl() returns null
		// until the control exists.
		super.createControl(parent);
		PlatformUI.getWorkbench().getHelpSystem()
		.setHelp(getControl(), "com.ibm.team.filesystem.ide.ui.preference_page_changes"); //$NON-NLS-1$
	}
}
