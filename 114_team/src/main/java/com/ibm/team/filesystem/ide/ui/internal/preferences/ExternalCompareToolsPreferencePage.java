/*
 * Lets the user pick an external compare tool from a sorted, read-only combo and edit its
 * executable paths and argument templates for 2-way compare and 3-way merge. init fetches the
 * preference store, tool list and name map before createContents builds the controls and
 * initializeDefaults loads the editors and selects the remembered tool. A combo change rebinds the
 * same five editors to the chosen tool's preference keys, reloads them and enables or blanks each
 * group by what the tool supports. Editors validate into the shared errors map, which sets the
 * page message and validity; performOk stores the editors and the combo text.
 */
package com.ibm.team.filesystem.ide.ui.internal.preferences;

import com.ibm.team.filesystem.ide.ui.internal.util.KeyStrokeUtil;
import com.ibm.team.filesystem.rcp.core.internal.compare.ExternalCompareToolManager;
import com.ibm.team.filesystem.rcp.core.internal.compare.ExternalCompareToolsUtil;
import com.ibm.team.filesystem.rcp.core.internal.compare.IExternalCompareTool;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Preference Page to allow the users to configure the settings of a custom compare tool. The
 * settings include: 
 * <ul>
 * <li>paths to the executable of the custom compare tool invocations </li>
 * <li>compare arguments for the 2-way/3-way custom compare tool invocations </li>
 * </ul>
 */
public class ExternalCompareToolsPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {
	
	/** The id of the page. */
	public static final String ID = "com.ibm.team.filesystem.ide.ui.internal.preferences.ExternalCompareToolsPreferencePage"; //$NON-NLS-1$
	
	/** input data to initialize defaults */
	String inputData;
	
	/**
	 * The map of the containing the error messages (if any) related to the related field objects, 
	 * could be more than one.
	 */
	private Map<Object, String> errors = new HashMap<Object, String>();
	
	/**
	 * Object referring to the most recent error
	 */
	private Object mostRecentError;
	
	/**
	 * Referenced CustomCompareTool object
	 */
	private IExternalCompareTool customTool = ExternalCompareToolManager.getCustomTool();
	
	/**
	 * List of the available IExternalCompareTool objects.
	 */
	private List<IExternalCompareTool> externalCompareToolsList;
	
	/**
	 * Map of IExternalCompareTools names to corresponding IExternalCompareTool objects.
	 */
	private Map<String, IExternalCompareTool> externalCompareToolsMap;
	
	/**
	 * Collection of custom fields that eventually need to be loaded.
	 */
	private List<FieldEditor> fields = new ArrayList<FieldEditor>();

	/**
	 * Check box bound to the default compare tool preference.
	 */
	private BooleanFieldEditor defaultCompareTool;
	
	/**
	 * Its text is the name of the selected tool. resetFieldPrefs, modifyGroupEnablement and both
	 * isValid overrides look the tool up by this text, so it has to match a key of
	 * externalCompareToolsMap or a name known to the manager.
	 */
	private Combo externalToolsComboBox;

	/**
	 * Fields manipulated by this preference page. 
	 */
	private CustomFileFieldEditor twoWayComparePathFileField;
	/**
	 * These editors are created once, bound to the custom tool's keys. resetFieldPrefs later
	 * points the same instances at whichever tool is selected, so one set of editors serves every
	 * tool.
	 */
	private ArgumentStringFieldEditor twoWayLocalCompareArgumentsStringField;
	private ArgumentStringFieldEditor twoWayRemoteCompareArgumentsStringField;
	private CustomFileFieldEditor threeWayConflictComparePathFileField;
	private ArgumentStringFieldEditor threeWayConflictCompareArgumentsStringField;
	
	/**
	 * Passed as the parent to each editor's setEnabled, so the label and text of an editor are
	 * enabled or disabled inside the group that holds them.
	 */
	private Group twoWayCompare, threeWayMerge;

	/**
	 * Create an instance of this page with a default title.
	 */
	public ExternalCompareToolsPreferencePage() {
		// Only the title is set here; the store and the tool data arrive in init.
		this.setTitle(Messages.ExternalCompareToolsPreferencePage_0);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	    // The page and every field editor that has no store of its own share this plugin store.
	    // initializeDefaults hands it to the editors, and performOk writes the combo text straight
	    // into it.
	    IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
		setPreferenceStore(store);
		
		// Both are captured here. getComboBoxItems reads the list, and resetFieldPrefs and the
		// isValid overrides read the map without a null check, so init must run before
		// createContents.
		externalCompareToolsList = ExternalCompareToolManager.getExternalCompareToolsArrayList(); 
		externalCompareToolsMap = ExternalCompareToolManager.getExternalCompareToolsMap();
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		// Order matters: each create method adds its editors to fields and assigns the page's
		// editor fields, and initializeDefaults then loads those editors and selects an item in
		// the combo, which must already exist.
		createDefaultExternalToolCheckBox(parent);
		createExternalToolsComboBox(parent);
		createTwoWayCompareGroup(parent);
		createThreeWayMergeGroup(parent);
	    initializeDefaults();
		
		// The listener is added only after initializeDefaults has made the first selection and
		// loaded the editors.
		externalToolsComboBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// clear the error Map and most recent field
				errors.clear();
				// Errors recorded against the previous tool's values are discarded before the
				// editors are rebound and reloaded for the new tool.
				mostRecentError = null;
			
				// Rebinding and loading come first; modifyGroupEnablement then runs and may blank
				// and disable the groups the new tool does not support, which overrides the values
				// just loaded.
				resetFieldPrefs();
				modifyGroupEnablement();
			}
		});
				
		GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).applyTo(parent);
		GridLayoutFactory.fillDefaults().generateLayout(parent);
		applyDialogFont(parent);
		// Links the page control to a help context id, so the help key opens the matching topic.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.ibm.team.filesystem.ide.ui.preference_external_compare_tools"); //$NON-NLS-1$
		return parent;
	}

	/**
	 * The check box gets its own composite because a JFace field editor sets a grid layout on its
	 * parent, and this keeps that layout off the page's composite.
	 */
	private void createDefaultExternalToolCheckBox(Composite parent) {
		Composite defaultToolComposite = new Composite(parent, SWT.NONE);
		defaultCompareTool = new BooleanFieldEditor(
	    		"external_compare_default_tool_preference_key", //$NON-NLS-1$
	    		Messages.ExternalCompareToolsPreferencePage_1, 
	    		defaultToolComposite);
		// Added to fields so initializeDefaults gives it the page and store and loads it;
		// performDefaults and performOk also call it directly.
		fields.add(defaultCompareTool);
		
		GridDataFactory.fillDefaults().grab(true, false).applyTo(defaultToolComposite);
	}

	/**
	 * Builds a label and the tool combo in a two-column composite. The combo is read-only, so its
	 * text is always one of the tool names or empty when nothing is selected.
	 */
	private void createExternalToolsComboBox(Composite parent) {
		Composite comboComposite = new Composite(parent, SWT.NONE);
		// Label for combo box
    	Label comboBoxLabel = new Label(comboComposite, SWT.NONE);
		comboBoxLabel.setText(Messages.ExternalCompareToolsPreferencePage_2);
		
		externalToolsComboBox = new Combo(comboComposite, SWT.READ_ONLY);
		// The items are the sorted, non-empty tool names from getComboBoxItems; an empty or null
		// tool list leaves the combo empty.
		externalToolsComboBox.setItems(getComboBoxItems());
		GridDataFactory.fillDefaults().grab(true, false).applyTo(externalToolsComboBox);
		applyDialogFont(comboComposite);
		
		GridLayoutFactory.fillDefaults().numColumns(2).extendedMargins(LayoutConstants2.getGroupMargins()).
		generateLayout(comboComposite);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(comboComposite);
	}
	
	/**
	 * Creates the controls required to set up 2-way compare tool configuration
	 * @param parent the parent of this group
	 */
	public void createTwoWayCompareGroup(Composite parent) {
		// Lays out one path editor and two argument editors in a three-column group: a file editor
		// uses label, text and browse button, while a string editor uses only label and text.
		twoWayCompare = new Group(parent, SWT.NONE);
		twoWayCompare.setText(Messages.ExternalCompareToolsPreferencePage_3);

		twoWayComparePathFileField = new CustomFileFieldEditor(
				customTool.get2WayCompareExecutablePathPrefKey(),
	    		Messages.ExternalCompareToolsPreferencePage_4,
	    		false,
	    		StringFieldEditor.VALIDATE_ON_KEY_STROKE,
	    		twoWayCompare);
		twoWayComparePathFileField.setChangeButtonText(Messages.BrowsableFilenameField_0);
		// Asks for a text field about 500 pixels wide that grows with the group.
		GridDataFactory.fillDefaults().hint(500, SWT.DEFAULT).grab(true, false).applyTo(twoWayComparePathFileField.getTextControl(twoWayCompare));
		// Marks this editor as a 2-way path, so its isValid only checks the value while the
		// selected tool supports 2-way compare.
		twoWayComparePathFileField.using2Way(true);
		twoWayComparePathFileField.setCustomErrorMessage(Messages.ExternalCompareToolsPreferencePage_10);
		fields.add(twoWayComparePathFileField);
		
		twoWayLocalCompareArgumentsStringField = new ArgumentStringFieldEditor(
				customTool.get2WayLocalCompareArgumentsPrefKey(),
				Messages.ExternalCompareToolsPreferencePage_5,
				StringFieldEditor.UNLIMITED,
				StringFieldEditor.VALIDATE_ON_KEY_STROKE,
				twoWayCompare);
		twoWayLocalCompareArgumentsStringField.using2WayLocalCompareArguments(true);
		// isValid rejects non-empty text that lacks either placeholder; for example "${file1Path}
		// -x" fails because "${file2Path}" is missing.
		twoWayLocalCompareArgumentsStringField.setRequiredLabels(new String[] {"${file1Path}", //$NON-NLS-1$
				"${file2Path}"}); //$NON-NLS-1$
		// The message given to the page when validation fails is built from the two required
		// placeholder names.
		twoWayLocalCompareArgumentsStringField.setCustomErrorMessage(NLS.bind(Messages.ExternalCompareToolsPreferencePage_11,
		        "${file1Path}", new Object[]{"${file2Path}"})); //$NON-NLS-1$ //$NON-NLS-2$
		fields.add(twoWayLocalCompareArgumentsStringField);
		
		// Adds the key-binding decoration and the placeholder proposal popup to this editor's
		// text; the editor is already assigned to its page field, which the identity check inside
		// createContentAssist needs.
		createContentAssist(twoWayLocalCompareArgumentsStringField, twoWayCompare);
		// Spanning two columns makes the argument text, which has no browse button, reach under
		// the button column of the path row above.
		GridDataFactory.fillDefaults().hint(500, SWT.DEFAULT).span(2, 1).grab(true, false).
			applyTo(twoWayLocalCompareArgumentsStringField.getTextControl(twoWayCompare));
		
		twoWayRemoteCompareArgumentsStringField = new ArgumentStringFieldEditor(
				customTool.get2WayRemoteCompareArgumentsPrefKey(),
				Messages.ExternalCompareToolsPreferencePage_6,
				StringFieldEditor.UNLIMITED,
				StringFieldEditor.VALIDATE_ON_KEY_STROKE,
				twoWayCompare);
		twoWayRemoteCompareArgumentsStringField.using2WayRemoteCompareArguments(true);
		twoWayRemoteCompareArgumentsStringField.setRequiredLabels(new String[] {"${file1Path}", //$NON-NLS-1$
				"${file2Path}"}); //$NON-NLS-1$
		twoWayRemoteCompareArgumentsStringField.setCustomErrorMessage(NLS.bind(Messages.ExternalCompareToolsPreferencePage_12,
		        "${file1Path}", new Object[]{"${file2Path}"})); //$NON-NLS-1$ //$NON-NLS-2$
		fields.add(twoWayRemoteCompareArgumentsStringField);
		
		createContentAssist(twoWayRemoteCompareArgumentsStringField, twoWayCompare);
		GridDataFactory.fillDefaults().hint(500, SWT.DEFAULT).span(2, 1).grab(true, false).
			applyTo(twoWayRemoteCompareArgumentsStringField.getTextControl(twoWayCompare));
	
		applyDialogFont(twoWayCompare);
		// Three columns match the widest row, the path editor's label, text and browse button.
		GridLayoutFactory.fillDefaults().numColumns(3).extendedMargins(LayoutConstants2.getGroupMargins()).
				generateLayout(twoWayCompare);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(twoWayCompare);
	}
	
	/**
	 * Creates the controls required to set up 3-way compare tool configuration.
	 * @param parent the parent of this group
	 */
	public void createThreeWayMergeGroup(Composite parent) {
		// Mirrors the 2-way group for the 3-way merge tool: a path editor and a single argument
		// editor, bound first to the custom tool's keys.
		threeWayMerge = new Group(parent, SWT.NONE);
		threeWayMerge.setText(Messages.ExternalCompareToolsPreferencePage_7);
		
		threeWayConflictComparePathFileField = new CustomFileFieldEditor(
				customTool.get3WayMergeExecutablePathPrefKey(),
	    		Messages.ExternalCompareToolsPreferencePage_8,
	    		false,
	    		StringFieldEditor.VALIDATE_ON_KEY_STROKE,
	    		threeWayMerge);
		threeWayConflictComparePathFileField.setChangeButtonText(Messages.JazzInputPatchPage_BROWSE);
		GridDataFactory.fillDefaults().hint(500, SWT.DEFAULT).grab(true, false).applyTo(threeWayConflictComparePathFileField.getTextControl(threeWayMerge));
		// Marks this editor as a 3-way path, so its isValid only checks the value while the
		// selected tool supports 3-way merge.
		threeWayConflictComparePathFileField.using3Way(true);
		threeWayConflictComparePathFileField.setCustomErrorMessage(Messages.ExternalCompareToolsPreferencePage_13);
		fields.add(threeWayConflictComparePathFileField);
		
		threeWayConflictCompareArgumentsStringField = new ArgumentStringFieldEditor(
				customTool.get3WayMergeArgumentsPrefKey(),
				Messages.ExternalCompareToolsPreferencePage_9,
				StringFieldEditor.UNLIMITED,
				StringFieldEditor.VALIDATE_ON_KEY_STROKE,
				threeWayMerge);
		threeWayConflictCompareArgumentsStringField.using3WayMergeArguments(true);
		// A merge argument string also needs the ancestor placeholder; "${file1Path} ${file2Path}"
		// alone is rejected.
		threeWayConflictCompareArgumentsStringField.setRequiredLabels(new String[] {"${file1Path}", //$NON-NLS-1$
				"${file2Path}", "${ancestorFilePath}"}); //$NON-NLS-1$ //$NON-NLS-2$
		threeWayConflictCompareArgumentsStringField.setCustomErrorMessage(NLS.bind(Messages.ExternalCompareToolsPreferencePage_14,
		        "${file1Path}", new Object[]{"${file2Path}", //$NON-NLS-1$ //$NON-NLS-2$
		        "${ancestorFilePath}" })); //$NON-NLS-1$
		fields.add(threeWayConflictCompareArgumentsStringField);
		
		// The same text control receives the decoration and the 3-way proposal list, chosen by
		// identity in createContentAssist.
		createContentAssist(threeWayConflictCompareArgumentsStringField, threeWayMerge);
		GridDataFactory.fillDefaults().hint(500, SWT.DEFAULT).span(2, 1).grab(true, false).
			applyTo(threeWayConflictCompareArgumentsStringField.getTextControl(threeWayMerge));

		applyDialogFont(threeWayMerge);
		GridLayoutFactory.fillDefaults().numColumns(3).extendedMargins(LayoutConstants2.getGroupMargins()).
				generateLayout(threeWayMerge);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(threeWayMerge);
	}
	
    /**
     * Accepts a tool name as a String and ignores other data; the name then takes precedence over
     * the stored previous selection. It re-runs initializeDefaults, which uses the combo, so it
     * needs createContents to have run first.
     */
    public void applyData(Object data) {
        if (data instanceof String) {
            inputData = (String) data;
            initializeDefaults();
        }
    }
	
	/**
	 * Loads every editor from its current preference key, then picks the tool to show: applyData
	 * input first, then the stored previous selection, and otherwise the custom tool.
	 */
	private void initializeDefaults() {
		IPreferenceStore store = getPreferenceStore();
		for (FieldEditor fieldEditor : fields) {
            // Each editor is told its page and, only when it has no store yet, given the page's
            // store, so a second run does not replace a store already set.
            fieldEditor.setPage(this);
            if (fieldEditor.getPreferenceStore() == null) {
            	fieldEditor.setPreferenceStore(store);
            }
            // load reads the value under the editor's current preference name, which on the first
            // run is the custom tool's key for the five tool editors.
            fieldEditor.load();
        }
		
		String previouslyUsedTool = null;
		if (inputData != null) {
		    previouslyUsedTool = inputData;
		} else {
		    previouslyUsedTool = getPreviousExternalToolSelected();
		}
		// With no name, the custom tool is selected and resetFieldPrefs is skipped, so the editors
		// keep the keys they already hold.
		if (previouslyUsedTool == null || previouslyUsedTool == "") { //$NON-NLS-1$
			previouslyUsedTool = customTool.getName();
			externalToolsComboBox.select(externalToolsComboBox.indexOf(previouslyUsedTool));
		} else {
			// check to see if previouslyUsedTool is still present in newly installed/removed compare tool list
			int index = externalToolsComboBox.indexOf(previouslyUsedTool);
			// For example, a stored "ToolX" that is no longer among the combo items gives index
			// -1, and the custom tool is selected instead.
			if (index < 0) { // previously used tool was removed from system
				previouslyUsedTool = customTool.getName(); // select the custom tool
				externalToolsComboBox.select(externalToolsComboBox.indexOf(previouslyUsedTool));
			} else { // load fields corresponding to selected tool
				externalToolsComboBox.select(externalToolsComboBox.indexOf(previouslyUsedTool));
				// Only a name found in the combo needs the editors rebound to that tool's keys and
				// reloaded.
				resetFieldPrefs();
			}
		}
		
		// Runs last, so the groups match the tool that was finally selected.
		modifyGroupEnablement();
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		// Each editor loads the default stored under its current key, that is, the selected tool's
		// key. The combo selection and the errors map stay as they are.
		defaultCompareTool.loadDefault();
		twoWayComparePathFileField.loadDefault();
		twoWayLocalCompareArgumentsStringField.loadDefault();
		twoWayRemoteCompareArgumentsStringField.loadDefault();
		threeWayConflictComparePathFileField.loadDefault();
		threeWayConflictCompareArgumentsStringField.loadDefault();
	}


	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		IPreferenceStore store = getPreferenceStore();
		
		// Each editor's store writes to its current preference name, so the values land under the
		// selected tool's keys.
		defaultCompareTool.store();
		// Remembers the combo text under the key that getPreviousExternalToolSelected reads, so
		// the next opening of the page reselects this tool.
		store.setValue("external_compare_previously_selected_compare_tool", externalToolsComboBox.getText()); //$NON-NLS-1$
		twoWayComparePathFileField.store();
		twoWayLocalCompareArgumentsStringField.store();
		twoWayRemoteCompareArgumentsStringField.store();
		threeWayConflictComparePathFileField.store();
		threeWayConflictCompareArgumentsStringField.store();
		
		// Flushes the plugin preferences, and the base performOk then lets the page close.
		UiPlugin.getDefault().savePluginPreferences();
		return super.performOk();
	}
	
	/**
	 * Returns a String[] of external compare tool names to be put into the combo box.
	 * Sorts in alphabetical order.
	 * @return String[] of Tool names for population of the dropdown combo box.
	 */
	private String[] getComboBoxItems() {
		// Tools with a null or empty name are skipped. The sort uses natural String order, which
		// is case-sensitive, so "alpha", "Beta", "Gamma" become "Beta", "Gamma", "alpha".
		// Duplicate names would be listed twice.
		ArrayList <String> externalCompareToolNames = new ArrayList <String>();
		if (externalCompareToolsList != null) {
			for(IExternalCompareTool externalCompareTool : externalCompareToolsList) {
				String externalCompareToolName = externalCompareTool.getName();
				if (externalCompareToolName != null && externalCompareToolName.length() > 0) {
					externalCompareToolNames.add(externalCompareToolName);
				}
			}
			Collections.sort(externalCompareToolNames);
		}
		// A null list yields an empty array, which leaves the combo with no items.
		return externalCompareToolNames.toArray(new String[externalCompareToolNames.size()]);
	}

	/**
	 * Returns the String value of the previously selected compare tool from the dropdown compare tool combo box,
	 * as stored in the Preference Store.
	 * @return String value of the previously selected tool.
	 */
	private String getPreviousExternalToolSelected() {
		IPreferenceStore store = getPreferenceStore();
		// An unset key gives the store's empty-string default, which initializeDefaults treats as
		// no previous tool.
		return store.getString("external_compare_previously_selected_compare_tool"); //$NON-NLS-1$
	}
	
	/**
	 * Occurs when the user changes the external tool selected index.  Resets the pref keys to the correct
	 * ones corresponding to the newly selected tool and loads the new preferences.
	 */
	private void resetFieldPrefs() {
		// A combo with no selection gives empty text, which is resolved through the same map
		// lookup.
		IExternalCompareTool selectedTool = externalCompareToolsMap.get(externalToolsComboBox.getText());
		if (selectedTool != null) {
			// Each editor is rebound and then loaded, so its text shows the value stored under the
			// new tool's key. The default-tool check box is not touched because its key does not
			// depend on the tool.
			twoWayComparePathFileField.setPreferenceName(selectedTool.get2WayCompareExecutablePathPrefKey());
			twoWayComparePathFileField.load();
			twoWayLocalCompareArgumentsStringField.setPreferenceName(selectedTool.get2WayLocalCompareArgumentsPrefKey());
			twoWayLocalCompareArgumentsStringField.load();
			twoWayRemoteCompareArgumentsStringField.setPreferenceName(selectedTool.get2WayRemoteCompareArgumentsPrefKey());
			twoWayRemoteCompareArgumentsStringField.load();
			threeWayConflictComparePathFileField.setPreferenceName(selectedTool.get3WayMergeExecutablePathPrefKey());
			threeWayConflictComparePathFileField.load();	
			threeWayConflictCompareArgumentsStringField.setPreferenceName(selectedTool.get3WayMergeArgumentsPrefKey());	
			threeWayConflictCompareArgumentsStringField.load();
		} else { // no matching tool selected; disable all the fields
			// A name with no tool in the map leaves nothing to bind the editors to.
			disableAllFields();
		}
	}
	
	/**
	 * The custom tool always gets both groups enabled. Any other tool gets each group enabled only
	 * if it supports that mode; otherwise the group's editors are blanked and disabled, and
	 * performOk later stores the blank values under that tool's keys.
	 */
	private void modifyGroupEnablement() {
		// The tool is resolved through the manager by name here, while resetFieldPrefs and the
		// isValid overrides use the page's map.
		IExternalCompareTool selectedTool = ExternalCompareToolManager.getToolByName(externalToolsComboBox.getText());
		if (selectedTool != null) {
			if (selectedTool.getName().equals(customTool.getName())) {
				twoWayComparePathFileField.setEnabled(true, twoWayCompare);
				twoWayLocalCompareArgumentsStringField.setEnabled(true, twoWayCompare);
				twoWayRemoteCompareArgumentsStringField.setEnabled(true, twoWayCompare);
				threeWayConflictComparePathFileField.setEnabled(true, threeWayMerge);
				threeWayConflictCompareArgumentsStringField.setEnabled(true, threeWayMerge);
			} else {
				// For example, a tool that supports 2-way compare but not 3-way merge keeps its
				// loaded 2-way values editable, while the 3-way path and arguments are cleared and
				// greyed out.
				if (selectedTool.doesToolSupport2WayCompare()) {
					twoWayComparePathFileField.setEnabled(true, twoWayCompare);
					twoWayLocalCompareArgumentsStringField.setEnabled(true, twoWayCompare);
					twoWayRemoteCompareArgumentsStringField.setEnabled(true, twoWayCompare);
				} else {
					// setStringValue(null) blanks the text shown in the editor.
					twoWayComparePathFileField.setStringValue(null);
					twoWayComparePathFileField.setEnabled(false, twoWayCompare);
					twoWayLocalCompareArgumentsStringField.setStringValue(null);
					twoWayLocalCompareArgumentsStringField.setEnabled(false, twoWayCompare);
					twoWayRemoteCompareArgumentsStringField.setStringValue(null);
					twoWayRemoteCompareArgumentsStringField.setEnabled(false, twoWayCompare);
				}
				
				if (selectedTool.doesToolSupport3WayMerge()) {
					threeWayConflictComparePathFileField.setEnabled(true, threeWayMerge);
					threeWayConflictCompareArgumentsStringField.setEnabled(true, threeWayMerge);
				} else {
					threeWayConflictComparePathFileField.setStringValue(null);
					threeWayConflictComparePathFileField.setEnabled(false, threeWayMerge);
					threeWayConflictCompareArgumentsStringField.setStringValue(null);
					threeWayConflictCompareArgumentsStringField.setEnabled(false, threeWayMerge);
				}
			}
		} else {
			disableAllFields();
		}
	}
	
	/**
	 * Detaches every tool editor from its preference key by setting an empty name, then disables
	 * it and clears its text.
	 */
	private void disableAllFields() {
		twoWayComparePathFileField.setPreferenceName(""); //$NON-NLS-1$
		twoWayComparePathFileField.setEnabled(false, twoWayCompare);
		twoWayComparePathFileField.setStringValue(null);
		twoWayLocalCompareArgumentsStringField.setPreferenceName(""); //$NON-NLS-1$
		twoWayLocalCompareArgumentsStringField.setEnabled(false, twoWayCompare);
		twoWayLocalCompareArgumentsStringField.setStringValue(null);
		twoWayRemoteCompareArgumentsStringField.setPreferenceName(""); //$NON-NLS-1$
		twoWayRemoteCompareArgumentsStringField.setEnabled(false, twoWayCompare);
		twoWayRemoteCompareArgumentsStringField.setStringValue(null);
		threeWayConflictComparePathFileField.setPreferenceName(""); //$NON-NLS-1$
		threeWayConflictComparePathFileField.setEnabled(false, threeWayMerge);
		threeWayConflictComparePathFileField.setStringValue(null);
		threeWayConflictCompareArgumentsStringField.setPreferenceName(""); //$NON-NLS-1$
		threeWayConflictCompareArgumentsStringField.setEnabled(false, threeWayMerge);
		threeWayConflictCompareArgumentsStringField.setStringValue(null);
	}
	
	  /**
     * Adds the error.
     * 
     * @param objectId the objectId
     * @param message the message
     */
	private void addError(Object objectId, String message) {
		// Errors are keyed by editor, so each editor has at most one entry and a new message
		// replaces its older one. The newest message is shown, and the page is invalid while any
		// entry remains.
		errors.put(objectId, message);
		setErrorMessage(message);
		mostRecentError = objectId;
		setValid(false);
	}
	
	/**
     * Removes the error.
     * 
     * @param objectId the object id
     */
    private void removeError(Object objectId) {
		// Only removing the displayed error changes the message. For example, with a path error A
		// and a later argument error B shown, fixing B shows A's message; fixing A then clears the
		// message and makes the page valid again.
		errors.remove(objectId);
		if (errors.size() > 0) {
			// any old error remove to display
			if (mostRecentError == objectId) {
				// The replacement message comes from whichever entry the HashMap iterates first,
				// not necessarily the oldest one.
				Entry<Object, String> entry = errors.entrySet().iterator().next();
				setErrorMessage(entry.getValue());
				mostRecentError = entry.getKey();
			}
		} else {
			setErrorMessage(null);
			mostRecentError = null;
		    setValid(true);
		} 
	}
    

    /**
     * Attaches content assist to the given arguments field
     */
    private void createContentAssist(final ArgumentStringFieldEditor argumentsField, Composite parent) {
        // attach a field decorator to inform the user about the key binding      
        final ControlDecoration argsDecoration = new ControlDecoration(argumentsField.getTextControl(parent), SWT.TOP | SWT.LEFT);
        // The decoration starts hidden and is shown only while the text field is active, as the
        // listener below handles both events.
        argsDecoration.hide();
      
        Listener nameListener = new Listener() {
          public void handleEvent(Event event) {
              if (event.type == SWT.Activate) {
                  argsDecoration.show();
              }
              if (event.type == SWT.Deactivate) {
                  argsDecoration.hide();
              }
          }
        };
        argumentsField.getTextControl(parent).addListener(SWT.Activate, nameListener);
        argumentsField.getTextControl(parent).addListener(SWT.Deactivate, nameListener);
        
        String contentMessage = Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_0;              
        // The same key stroke appears in the decoration's hint and opens the proposal popup, so
        // the hint always names the working binding.
        final KeyStroke keyStroke = KeyStrokeUtil.getContentProposalKeyStroke();
        contentMessage = NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_1, keyStroke.format());

        argsDecoration.setDescriptionText(contentMessage);
        // Uses the standard content proposal decoration image from the JFace registry.
        argsDecoration.setImage(FieldDecorationRegistry.getDefault()
            .getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL)
            .getImage());
        
        // The provider is chosen by identity against the page's three argument editors; any other
        // editor gets only the decoration, with no popup.
        IContentProposalProvider argsProposalProvider = null;
        if(argumentsField == twoWayLocalCompareArgumentsStringField){
        argsProposalProvider = getTwoWayLocalCompareArgsProposalProvider();
        }else if(argumentsField == twoWayRemoteCompareArgumentsStringField){
        argsProposalProvider = getTwoWayRemoteCompareArgsProposalProvider();    
        }else if(argumentsField == threeWayConflictCompareArgumentsStringField){
        argsProposalProvider = getThreeWayMergeArgsProposalProvider();
        }
        
        if (argsProposalProvider != null) {
	        // Instantiate the adapter
	        ContentProposalAdapter argsProposalAdapter = new ContentProposalAdapter(argumentsField.getTextControl(parent),
	                new TextContentAdapter(), argsProposalProvider, keyStroke, null);
	        argsProposalAdapter.addContentProposalListener(new IContentProposalListener() {
	            public void proposalAccepted(IContentProposal proposal) {
	                // After a proposal is inserted, the editor re-runs its validation so the
	                // required-placeholder check and the page error follow the new text.
	                argumentsField.contentAssistItemAdded();
	            }
	        });
	        if(argumentsField == twoWayLocalCompareArgumentsStringField){
	            // Each popup gets a fixed pixel size sized for its own list length: 6, 4 or 8
	            // entries.
	            argsProposalAdapter.setPopupSize(new Point(407, 129));	
	        }else if(argumentsField == twoWayRemoteCompareArgumentsStringField){
	            argsProposalAdapter.setPopupSize(new Point(374, 92));
	        }else if(argumentsField == threeWayConflictCompareArgumentsStringField){
	            argsProposalAdapter.setPopupSize(new Point(422, 168));
	        }
        } 
     
    }
    
	
	/**
	 * Builds six proposals for local 2-way arguments: paths and titles of both files and the merge
	 * file. The LinkedHashMap keeps insertion order, which becomes the popup order, and each label
	 * binds a shared pattern to the placeholder and its description.
	 */
	private static IContentProposalProvider getTwoWayLocalCompareArgsProposalProvider() {
		Map<String, String> proposalMap = new LinkedHashMap<String, String>();
		proposalMap.put("${file1Path}", //$NON-NLS-1$
				NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${file1Path}", //$NON-NLS-1$
				        new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_3}));	
		proposalMap.put("${file1Title}", //$NON-NLS-1$
				NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${file1Title}", //$NON-NLS-1$
				        new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_4}));
		proposalMap.put("${file2Path}", //$NON-NLS-1$
				NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${file2Path}", //$NON-NLS-1$
				        new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_5}));
		proposalMap.put("${file2Title}", //$NON-NLS-1$
		        NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${file2Title}", //$NON-NLS-1$
		                new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_6}));
		proposalMap.put("${mergeFilePath}", //$NON-NLS-1$
		        NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${mergeFilePath}", //$NON-NLS-1$
		                new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_9}));
		proposalMap.put("${mergeFileTitle}", //$NON-NLS-1$
                NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${mergeFileTitle}", //$NON-NLS-1$
                        new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_10}));
		return new CustomContentProposalProvider(proposalMap);
	}
	
	
	/**
	 * Remote 2-way arguments get only the four file1 and file2 path and title proposals, with no
	 * merge-file entries, and their own descriptions.
	 */
	private static IContentProposalProvider getTwoWayRemoteCompareArgsProposalProvider() {
		Map<String, String> proposalMap = new LinkedHashMap<String, String>();
		proposalMap.put("${file1Path}", //$NON-NLS-1$
				NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${file1Path}", //$NON-NLS-1$
				        new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIST_FILE1_PATH}));
		proposalMap.put("${file1Title}", //$NON-NLS-1$
				NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${file1Title}", //$NON-NLS-1$
				        new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIST_FILE1_TITLE}));
		proposalMap.put("${file2Path}", //$NON-NLS-1$
				NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${file2Path}", //$NON-NLS-1$
				        new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIST_FILE2_PATH}));
		proposalMap.put("${file2Title}", //$NON-NLS-1$
		        NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${file2Title}", //$NON-NLS-1$
		                new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIST_FILE2_TITLE}));
		return new CustomContentProposalProvider(proposalMap);
	}
	
	
	/**
	 * The 3-way list adds ancestor and merge-file paths and titles to both file placeholders,
	 * eight proposals in all, in this order.
	 */
	private static IContentProposalProvider getThreeWayMergeArgsProposalProvider() {
		
		
		Map<String, String> proposalMap = new LinkedHashMap<String, String>();
		proposalMap.put("${file1Path}", //$NON-NLS-1$
				NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${file1Path}", //$NON-NLS-1$
				        new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_3}));
		proposalMap.put("${file1Title}", //$NON-NLS-1$
				NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${file1Title}", //$NON-NLS-1$
				        new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_4}));
		proposalMap.put("${file2Path}", //$NON-NLS-1$
				NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${file2Path}", //$NON-NLS-1$
				        new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_5}));
		proposalMap.put("${file2Title}", //$NON-NLS-1$
		        NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${file2Title}", //$NON-NLS-1$
		                new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_6}));
		proposalMap.put("${ancestorFilePath}", //$NON-NLS-1$
		        NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${ancestorFilePath}", //$NON-NLS-1$
		                new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_7}));
		proposalMap.put("${ancestorFileTitle}", //$NON-NLS-1$
		        NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${ancestorFileTitle}", //$NON-NLS-1$
		                new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_8}));
		proposalMap.put("${mergeFilePath}", //$NON-NLS-1$
		        NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${mergeFilePath}", //$NON-NLS-1$
		                new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_9}));
		proposalMap.put("${mergeFileTitle}", //$NON-NLS-1$
                NLS.bind(Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_2, "${mergeFileTitle}", //$NON-NLS-1$
                        new Object[]{Messages.ExternalCompareToolsPreferencePage_CONTENT_ASSIT_10}));
		return new CustomContentProposalProvider(proposalMap);
	}
    
    
	/**
     * A field containing the arguments and allows for content assist. 
     */
    private class ArgumentStringFieldEditor extends StringFieldEditor{
        
        /** Which kind of arguments this field holds */
        private boolean using2WayLocalCompareArguments = false;
        /**
         * The three flags record which argument kind the editor holds; isValid checks text only
         * when a flag is set and the selected tool supports that mode.
         */
        private boolean using2WayRemoteCompareArguments = false;
        private boolean using3WayMergeArguments = false;
        
        /** An array of the labels to include in the arguments string */
        private String[] requiredLabels = null;
        
        /** The error message to return if someone by-passes the content assist */
        private String errorMessage = ""; //$NON-NLS-1$
        
        /**
         * Creates a new string field editor 
         * @param name the name of the preference this field editor works on
         * @param labelText the label text of the field editor
         * @param width the width of the text input field in characters, or <code>UNLIMITED</code> for no limit
         * @param strategy either <code>VALIDATE_ON_KEY_STROKE</code> or <code>VALIDATE_ON_FOCUS_LOST</code>
         * @param parent the parent composite
         */
        public ArgumentStringFieldEditor(String name, String labelText, int width, int strategy, Group parent) {
            // The base constructor creates the label and text controls in the group.
            super(name, labelText, width, strategy, parent);
            // Any property change the editor fires, such as a value change, re-runs validation
            // through the page error map.
            setPropertyChangeListener(new IPropertyChangeListener(){
                public void propertyChange(PropertyChangeEvent event) {
                    refreshValidState();
                }
            });
        }
        
        public void using2WayLocalCompareArguments(boolean value) {
           using2WayLocalCompareArguments = value;	
        }
        
        public void using2WayRemoteCompareArguments(boolean value) {
            using2WayRemoteCompareArguments = value;    
         }
        
        public void using3WayMergeArguments(boolean value) {
           using3WayMergeArguments = value;	
        }
        
        /**
         * Sets the string values that must be in the argument
         * @param requiredLabels
         */
        public void setRequiredLabels(String[] requiredLabels) {
            this.requiredLabels = requiredLabels;
        }
        
        /**
         * Sets a custom error message in the case that someone by-passes the content assist
         * @param errorMessage the message to display
         */
        public void setCustomErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
        
        /**
         * Should be called when content assist is used to add new value into the preference string
         */
        public void contentAssistItemAdded(){
            refreshValidState();
        }
        
        @Override
        public boolean isValid() {
        	// A missing tool or a mode the tool does not support counts as valid. Otherwise null
        	// text is invalid, and empty text is invalid except for the custom tool.
        	boolean isValid = true;
            IExternalCompareTool selectedTool = externalCompareToolsMap.get(externalToolsComboBox.getText());
            if (selectedTool != null) {
	            if ((using2WayLocalCompareArguments && selectedTool.doesToolSupport2WayCompare()) 
	            		|| (using2WayRemoteCompareArguments && selectedTool.doesToolSupport2WayCompare())
	            		|| (using3WayMergeArguments && selectedTool.doesToolSupport3WayMerge())) {
	                String fieldText = getStringValue();
	            	if (fieldText == null) {
	                	isValid = false;
	                } else {
		                if ((fieldText.equals(""))) {//$NON-NLS-1$
		                    if(!selectedTool.getName().equals(customTool.getName())) {
		                        isValid = false;
		                    }
		                } 
		                // Placeholders are checked by substring on non-empty text only, so empty
		                // custom-tool arguments pass, and "${file1Path}x" still counts as
		                // containing "${file1Path}".
		                if (requiredLabels != null && fieldText.length() > 0){
		                    for(String label : requiredLabels){
		                        if(!fieldText.contains(label)){
		                            isValid = false;
		                        }
		                    }
		                }
	                }
	        	}
            }
        	return isValid;
        }
        
        /**
         * Replaces the base editor's own bookkeeping: the result goes into the page errors map
         * keyed by this editor, with the custom message, which defaults to empty.
         */
        protected void refreshValidState() {
            if (isValid()) {
                removeError(this);
            } else {
                addError(this, errorMessage);
            }
        }
    }
    
    /**
     * Extends the file field editor with a sized change button and custom validation
     */
    private class CustomFileFieldEditor extends FileFieldEditor{
        
    	/**
    	 * The flags say which mode this path belongs to; isValid checks only while the selected
    	 * tool supports that mode.
    	 */
    	private boolean using2Way = false;
        private boolean using3Way = false;
        
        /** The error message to display when the path is invalid */
        private String errorMessage = ""; //$NON-NLS-1$

        /**
         * Creates a new file field editor 
         * @param name the name of the preference this field editor works on
         * @param labelText the label text of the field editor
         * @param enforceAbsolute <code>true</code> if the file path must be absolute, and <code>false</code> otherwise
         * @param validationStrategy either <code>VALIDATE_ON_KEY_STROKE</code> to perform on the fly checking
         *   (the default), or <code>VALIDATE_ON_FOCUS_LOST</code> to perform validation only after the text has been typed in
         * @param parent the parent of the field editor's control
         */
        public CustomFileFieldEditor(String name, String labelText,
                boolean enforceAbsolute, int validationStrategy, Composite parent) {
            // The base constructor creates label, text and browse button; false here lets a
            // relative path be typed.
            super(name, labelText, enforceAbsolute, validationStrategy, parent);
            setPropertyChangeListener(new IPropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    refreshValidState();
                }
            });
        }
        
        /**
         * After the label changes, the browse button is widened to at least the standard dialog
         * button width, converted from dialog units to pixels, or to its own preferred width when
         * that is larger.
         */
        @Override
        public void setChangeButtonText(String text) {
        	super.setChangeButtonText(text);
        	
	        Text textControl = getTextControl();
	        if (textControl != null) {
				// The button is looked up in the text control's parent, the composite that holds
				// this editor's row.
				Button changeButton = getChangeControl(textControl.getParent());
				GridData gd = new GridData();
				gd.horizontalAlignment = GridData.FILL;
				int widthHint = convertHorizontalDLUsToPixels(changeButton, IDialogConstants.BUTTON_WIDTH);
				gd.widthHint = Math.max(widthHint, changeButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
				changeButton.setLayoutData(gd);
			}
		}
        
        public void using2Way(boolean value) {
            using2Way = value;   
         }
        
        public void using3Way(boolean value) {
            using3Way = value;   
         } 
        
        /**
         * Sets a custom error message for an invalid path
         * @param errorMessage the message to display
         */
        public void setCustomErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
        
        @Override
        public boolean isValid() {
        	// Rules match the argument editor: empty text is valid only for the custom tool.
        	// Non-empty text must name an existing file only on Windows; elsewhere any non-empty
        	// path passes.
        	boolean isValid = true;
            IExternalCompareTool selectedTool = externalCompareToolsMap.get(externalToolsComboBox.getText());
            if (selectedTool != null) {
	            if ((using2Way && selectedTool.doesToolSupport2WayCompare())
	    				|| (using3Way && selectedTool.doesToolSupport3WayMerge())) {
	            	String fieldText = getStringValue();
	            	if (fieldText == null) {
	            		isValid = false;
	            	} else {
		                if ((fieldText.equals(""))) {//$NON-NLS-1$
		                    if(!selectedTool.getName().equals(customTool.getName())) {
		                        isValid = false;
		                    }
		                } else {
		                    if(ExternalCompareToolsUtil.isMSWindows() && fieldText.length() > 0) {
		                        try {
		                            File testFile = new File(fieldText);
		                            // For example, a typed path to a file that is not there gives
		                            // false here, and refreshValidState then posts the custom
		                            // message.
		                            isValid = testFile.exists();
		                        } catch (SecurityException e){
		                            // A security manager denying the existence check also makes
		                            // the path invalid.
		                            isValid = false;
		                        }
		                    }
		                }
	            	}
	            }
            }  
        	return isValid;
        }
        
        /**
         * Reports into the page errors map keyed by this editor, like the argument editor.
         */
        protected void refreshValidState() {
            if (isValid()) {
                removeError(this);
            } else {
                addError(this, errorMessage);
            }
        }
    }

    /**
     * Content Proposal Provider 
     */
    private static class CustomContentProposalProvider implements IContentProposalProvider{

    	/**
    	 * Built once from the map; the same array is returned for every request.
    	 */
    	private IContentProposal[] proposals;
        
    	/**
    	 * Copies the map's entries into the array in its iteration order, which keeps the
    	 * LinkedHashMap order of the provider methods.
    	 */
    	public CustomContentProposalProvider(Map<String, String> map) {
            proposals = new IContentProposal[map.size()];
            int i = 0;
            Iterator<Entry<String, String>> it = map.entrySet().iterator();
            while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				proposals[i++] = new CustomContentPropsal(entry.getKey(), entry
						.getValue());
            }
       }

       /**
        * Ignores the typed contents and cursor position, so the full list appears every time,
        * unfiltered.
        */
       public IContentProposal[] getProposals(String contents, int position) {
            return proposals;
        }
    }
    
    /**
     * Content Proposal
     */
    private static class CustomContentPropsal implements IContentProposal {

    	/**
    	 * content is the placeholder inserted into the text, and label is the description line
    	 * shown in the popup.
    	 */
    	private String content;
        private String label;
        
        public CustomContentPropsal(String propsal, String label) {
            this.content = propsal;
            this.label = label;
        }
        
        public String getContent() {
            return content;
        }
        public int getCursorPosition() {
            // Places the cursor right after the inserted placeholder.
            return content.length();
        }
        public String getDescription() {
            // A null description means no secondary description popup is shown next to the list.
            return null;
        }
        public String getLabel() {
            return label;
        }
    }

    
}
