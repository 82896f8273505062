package com.ibm.team.filesystem.ide.ui.internal.preferences;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.filesystem.client.operations.LoadRuleSerializationDilemmaHandler;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.Preferences;

public class GenerateLoadRulesDialog extends TitleAreaDialog {

	/* Preference key for the destination path */
    private final String PREF_KEY_DESTINATION_PATH = "load_rule_destination_path"; //$NON-NLS-1$
    
	/* Preference key for the load rule file naming policy */
    private final String PREF_KEY_GENERATION_POLICY = "load_rule_generation_policy"; //$NON-NLS-1$
    private final String PREF_VALUE_GENERATION_BY_NAME = "name"; //$NON-NLS-1$
    private final String PREF_VALUE_GENERATION_BY_ID = "id"; //$NON-NLS-1$
    
    /* Preference key [and values] for the 'create Eclipse project' policy */
    private final String PREF_KEY_ECLIPSE_PROJECT_CREATION_POLICY = "load_rule_eclipse_project_creation_policy"; //$NON-NLS-1$
    private final String PREF_VALUE_NONE = "none"; //$NON-NLS-1$
    private final String PREF_VALUE_CREATE_PROJECTS_FOR_NEW_SHARE_ROOTS  = "shareRoots"; //$NON-NLS-1$
    private final String PREF_VALUE_IMPORT_PROJECTS = "importProjects"; //$NON-NLS-1$
    
    // The load rules per sandbox, and the file name chosen for each load rule.
    private Map<ISandbox, Collection<ILoadRule2>> fLoadRules;
    private Map<ILoadRule2, String> fLoadRuleFileNames;
    
    private Preferences fPrefs;
    
    private List fLoadRuleList;
    private Button fRenameButton;
    private Button fRemoveButton;
    private Text fDestinationPathText;
    private Button fCreateUsingNamesButton;
    private Button fCreateUsingIdsButton;
    private Button fImportEclipseProjectsButton;
    private Button fCreateEclipseProjectsButton;
    private Button fDoNotCreateEclipseProjectsButton;
    
	public GenerateLoadRulesDialog(Shell shell, Map<ISandbox, Collection<ILoadRule2>> loadRules) {
		super(shell);
		fLoadRules = loadRules;
		fLoadRuleFileNames = getDefaultLoadRuleFileNames(); // map of load rules with corresponding default file name
        fPrefs = getInstanceScope();
	}

	/**
	 * Returns the bundle-specific preferences
	 * @return instance scope Preferences object
	 */
    private Preferences getInstanceScope() {
    	return new InstanceScope().getNode("com.ibm.team.filesystem.ide.ui").node(getClass().getName()); //$NON-NLS-1$
    }
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Dynamic title based on the amount of load rules to be created
		String title;
		if (fLoadRuleFileNames.size() > 1) {
			title = Messages.GenerateLoadRulesDialog_DialogTitlePlural;
		} else {
			title = Messages.GenerateLoadRulesDialog_DialogTitleSingle;
		}
        newShell.setText(title);
	}
	
	public void create() {
	  	super.create();
	  	// Dynamic title and message based on the amount of load rules to be created
		String title;
		String description;
		if(fLoadRuleFileNames.size() > 1) {
			title = Messages.GenerateLoadRulesDialog_DialogTitlePlural;
			description = Messages.GenerateLoadRulesDialog_DialogDescriptionPlural;
		} else {
			title = Messages.GenerateLoadRulesDialog_DialogTitleSingle;
			description = Messages.GenerateLoadRulesDialog_DialogDescriptionSingle;
		}
		setTitle(title);
		setMessage(description);
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.GenerateLoadRulesDialog_GenerateButtonLabel, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		updateOKEnablement();
	}
	
	protected Control createDialogArea(Composite parent) {
        Composite dialogArea = (Composite)super.createDialogArea(parent);
        Composite composite = new Composite(dialogArea, SWT.NONE);
        GridLayoutFactory.fillDefaults().spacing(3,3).margins(LayoutConstants.getMargins()).numColumns(2).generateLayout(composite);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
        applyDialogFont(parent);
        // Create the file naming and destination directory field area
        createFileNameWidgets(composite);
        createSpacer(composite, 1, 2);
        createDestinationPathWidgets(composite);
        // Create the Eclipse Project creation widgets
        createSpacer(composite, 1, 2);
        createEclipseProjectCreationWidgets(composite);
        // Create the generation policy widgets
        createSpacer(composite, 1, 2);
        createGenerationPolicyWidgets(composite);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.ibm.team.filesystem.ide.ui.dialog_generateloadrules"); //$NON-NLS-1$
        return dialogArea;
	}
	
	/**
	 * Creates the widgets for naming the load rule file(s).
	 * @param composite
	 */
	private void createFileNameWidgets(Composite composite) {
        final WidgetToolkit toolkit = WidgetFactoryContext.forDialogBox().getToolkit();
		final Group fileNameGroup = new Group(composite, SWT.NONE);
		// Set the label based on the number of load rules to be created
		fileNameGroup.setText(fLoadRuleFileNames.size() > 1 ? Messages.GenerateLoadRulesDialog_FileNameGroupLabelPlural 
        		: Messages.GenerateLoadRulesDialog_FileNameGroupLabelSingle);
        GridLayoutFactory.fillDefaults().margins(5, 5).numColumns(2).generateLayout(fileNameGroup);
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(fileNameGroup);
        
        // Only the first sandbox in fLoadRules is used for the label; an empty map makes next()
        // throw NoSuchElementException, so callers must pass at least one sandbox.
        ISandbox sandbox = fLoadRules.entrySet().iterator().next().getKey();
        String loadRuleLabelText = fLoadRuleFileNames.size() > 1 ? NLS.bind(Messages.GenerateLoadRulesDialog_FileNameGroupDescriptionPlural, sandbox.getRoot().toOSString()) 
        		: NLS.bind(Messages.GenerateLoadRulesDialog_FileNameGroupDescriptionSingle, sandbox.getRoot().toOSString());
        // Label with a description for the load rule
        final Label loadRuleLabel = toolkit.createLabel(fileNameGroup, loadRuleLabelText);
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).span(2, 1).applyTo(loadRuleLabel);

        // Create listbox that holds the list of load rules and their file names.
        fLoadRuleList = new List(fileNameGroup, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        // Populate the list text and store each load rule object for later use.
		for (Map.Entry<ILoadRule2, String> entry : fLoadRuleFileNames.entrySet()) {
            ILoadRule2 loadRule = entry.getKey();
        	String listText = createListText(entry.getValue(), loadRule);
        	fLoadRuleList.add(listText);
        	// Each rule is stored as list data keyed by its display text. Two rules whose text is
        	// identical (same file name and same connection name) share one key, and the later
        	// setData wins.
        	fLoadRuleList.setData(listText, loadRule); // Store load rule as data
        }
		// Enable the rename and remove buttons when a load rule has been selected
		fLoadRuleList.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				int selectionCount = fLoadRuleList.getSelectionCount();
				int itemCount = fLoadRuleList.getItemCount();
				
				if (selectionCount == 1) {
					fRenameButton.setEnabled(true);
				} else {
					fRenameButton.setEnabled(false);
				}
				// Remove stays enabled only while at least one item would remain unselected, so
				// the list can never be emptied; with a single item it stays disabled.
				if (itemCount > 1 && selectionCount < itemCount) {
					fRemoveButton.setEnabled(true);
				} else {
					fRemoveButton.setEnabled(false);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				// Do nothing
			}
		});
        GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.TOP).indent(0, 2).applyTo(fLoadRuleList);
        
        // Buttons
        Composite buttonGroup = new Composite(fileNameGroup, SWT.NONE);
        GridLayoutFactory.fillDefaults().margins(0, 0).spacing(5, 5).generateLayout(buttonGroup);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(buttonGroup);
        // Rename load rule file
        fRenameButton = toolkit.createButton(buttonGroup, Messages.GenerateLoadRulesDialog_RenameButtonLabel, SWT.PUSH);
        fRenameButton.setEnabled(false);
        fRenameButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		int selectionIndex = fLoadRuleList.getSelectionIndex();
        		// A rename applies only to a single selection; getSelectionIndex would return just
        		// one index out of a multi-selection.
        		if (selectionIndex >= 0 && fLoadRuleList.getSelectionCount() == 1) {
            		// Get the load rule from the listbox
            		ILoadRule2 loadRule = (ILoadRule2) fLoadRuleList.getData(fLoadRuleList.getItem(selectionIndex));
            		// Get the load rule file name stored in the map
            		String beforeName = fLoadRuleFileNames.get(loadRule);
            		InputDialog renameDialog = getRenameFileDialog(beforeName);
            		// Replace list selection item with the new file name
            		if (renameDialog.open() == Window.OK) {
                		String afterName = renameDialog.getValue();
                		// An empty result leaves the old name in place. The validator already
                		// rejects blank input, so this is a second guard.
                		if (afterName != null && afterName.length() > 0 ) {
                    		String listText = createListText(afterName, loadRule);
                    		fLoadRuleList.setItem(selectionIndex, listText);
                    		// The old text key is not cleared, so an earlier entry still maps to
                    		// this rule; lookups use only the current item text.
                    		fLoadRuleList.setData(listText, loadRule); // Store load rule as data
                    		// Renaming does not check for duplicate file names. Two rules given
                    		// the same name write to the same file in turn.
                    		fLoadRuleFileNames.put(loadRule, afterName);
                		}
            		}
        		}
        	}
        });
        fRenameButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
        // Remove load rule file
        fRemoveButton = toolkit.createButton(buttonGroup, Messages.GenerateLoadRulesDialog_RemoveButtonLabel, SWT.PUSH);
        fRemoveButton.setEnabled(false);
        fRemoveButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		int[] selectionIndices = fLoadRuleList.getSelectionIndices();
        		for (int index : selectionIndices) {
        			// Each rule is resolved by its index before any item is removed. Removing
        			// items one at a time inside the loop would shift the later indices.
        			ILoadRule2 selectedLoadRule = (ILoadRule2) fLoadRuleList.getData(fLoadRuleList.getItem(index));
        			fLoadRuleFileNames.remove(selectedLoadRule); // remove load rule from map
        		}
        		fLoadRuleList.remove(selectionIndices);
        		// Disable Remove button if no more than one load rule remains in the list
        		if(fLoadRuleList.getItemCount() <= 1) {
        			fRemoveButton.setEnabled(false);
        		}
        	}
        });
        fRemoveButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
	}
	
	private String createListText(String fileName, ILoadRule2 loadRule) {
		// File name together with the name of the load rule's workspace connection
		String listText = NLS.bind(Messages.GenerateLoadRulesDialog_FileNameListText, fileName, loadRule.getConnection().getName()) + "\n"; //$NON-NLS-1$
		return (listText);
	}

	/**
	 * Returns a new input dialog for file renaming.
	 * @param beforeName String name of the load rule file pre-modification
	 * @return new InputDialog used to rename load rule file
	 */
    private InputDialog getRenameFileDialog(String beforeName) {
        return new InputDialog(getShell(), Messages.GenerateLoadRulesDialog_RenameFileDialogTitle,
                Messages.GenerateLoadRulesDialog_RenameFileDialogDescription,
                beforeName,
                getFilenameValidator());
    }
	
    /**
     * Returns a validator for the filename input dialog. Checks for illegal system character
     * and whether the field is empty.
     * @return new IInputValidator for the filename dialog box
     */
    protected IInputValidator getFilenameValidator() {
        return new IInputValidator() {
            public String isValid(String fileName) {
                // Whitespace-only input counts as empty, but names with leading or trailing spaces
                // pass unchanged.
                if (fileName.trim().length() == 0) {
                	return Messages.GenerateLoadRulesDialog_RenameFileDialogEmptyNameMessage;
                }
        		boolean error = false;
        		// Make sure the file name doesn't have illegal characters
        		// \ / : * ? " < > | are not allowed
        		Pattern pattern = Pattern.compile("[\\\\/:*\\?\\\"<>|]", Pattern.CASE_INSENSITIVE);
                error = pattern.matcher(fileName).find();
                if (error) {
                	return Messages.GenerateLoadRulesDialog_RenameFileDialogIllegalCharacters;
                } else {
                	return null;
                }
            }
        };
    }
	
	/**
	 * Creates the widgets for selecting the destination directory.
	 * @param composite
	 */
	private void createDestinationPathWidgets(Composite composite) {
        final WidgetToolkit toolkit = WidgetFactoryContext.forDialogBox().getToolkit();
        final Group destinationGroup = new Group(composite, SWT.NONE);
        destinationGroup.setText(Messages.GenerateLoadRulesDialog_DestinationGroupLabel);
        GridLayoutFactory.fillDefaults().margins(5, 5).numColumns(2).generateLayout(destinationGroup);
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(destinationGroup);
        String destinationLabelText = Messages.GenerateLoadRulesDialog_DestinationGroupDescription;
        // Label with a description for destination directory
        final Label destinationPathLabel = toolkit.createLabel(destinationGroup, destinationLabelText);
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).span(2, 1).applyTo(destinationPathLabel);
        
        // Destination path browse field
        fDestinationPathText = new Text(destinationGroup, SWT.BORDER);
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(fDestinationPathText);
        // The last saved path comes first; if none is stored, the temp directory is used, or the
        // first sandbox root when the temp directory cannot be written.
        String destinationString = fPrefs.get(PREF_KEY_DESTINATION_PATH, getDefaultDestinationPath());
        fDestinationPathText.setText(destinationString);
        fDestinationPathText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateOKEnablement();
			}
        });
        // Browse button for destination directory opens a file dialog
        final Button browseButton = toolkit.createButton(destinationGroup, Messages.GenerateLoadRulesDialog_BrowseButtonLabel, SWT.PUSH);
        browseButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
            	DirectoryDialog dialog = new DirectoryDialog(browseButton.getShell());
                dialog.setFilterPath(fDestinationPathText.getText()); // Set the directory field with the current text
                String path = dialog.open();
                if (path != null) {
                	fDestinationPathText.setText(path);
                }
        	}
        });
        browseButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
        // Focus starts on Browse rather than in the path text.
        browseButton.setFocus();
	}
	
	private void createGenerationPolicyWidgets(Composite composite) {
        final WidgetToolkit toolkit = WidgetFactoryContext.forDialogBox().getToolkit();
        final Group generationPolicyGroup = new Group(composite, SWT.NONE);
        generationPolicyGroup.setText(Messages.GenerateLoadRulesDialog_ResourceIdentifiersGroupLabel);
        GridLayoutFactory.fillDefaults().margins(5, 5).generateLayout(generationPolicyGroup);
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(generationPolicyGroup);
        
        // A missing or unknown stored value falls back to ids, so exactly one of the two radio
        // buttons is always selected.
        String generationPolicy = fPrefs.get(PREF_KEY_GENERATION_POLICY, PREF_VALUE_GENERATION_BY_ID);
        if(!PREF_VALUE_GENERATION_BY_ID.equals(generationPolicy) && !PREF_VALUE_GENERATION_BY_NAME.equals(generationPolicy)) {
        	generationPolicy = PREF_VALUE_GENERATION_BY_ID;
        }

    	String createUsingIds = Messages.GenerateLoadRulesDialog_UseItemIDs;
    	fCreateUsingIdsButton = toolkit.createButton(generationPolicyGroup, createUsingIds, SWT.RADIO);
		fCreateUsingIdsButton.setSelection(generationPolicy.equals(PREF_VALUE_GENERATION_BY_ID));
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).span(2, 1).applyTo(fCreateUsingIdsButton);
        // create names button
        String createUsingNames = Messages.GenerateLoadRulesDialog_UseNames;
        fCreateUsingNamesButton = toolkit.createButton(generationPolicyGroup, createUsingNames, SWT.RADIO);
        fCreateUsingNamesButton.setSelection(generationPolicy.equals(PREF_VALUE_GENERATION_BY_NAME));
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).span(2, 1).applyTo(fCreateUsingNamesButton);
	}
	
	
	private void createEclipseProjectCreationWidgets(Composite composite) {
        final WidgetToolkit toolkit = WidgetFactoryContext.forDialogBox().getToolkit();
        final Group eclipseProjectCreationGroup= new Group(composite, SWT.NONE);
        eclipseProjectCreationGroup.setText(Messages.GenerateLoadRulesDialog_EclipseProjectCreationPolicyGroupLabel);
        GridLayoutFactory.fillDefaults().margins(5, 5).generateLayout(eclipseProjectCreationGroup);
        GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(eclipseProjectCreationGroup);
       
        // Unknown stored values fall back to importing projects, which keeps exactly one of the
        // three radio buttons selected.
        String eclipseProjectCreationPolicy = fPrefs.get(PREF_KEY_ECLIPSE_PROJECT_CREATION_POLICY, PREF_VALUE_IMPORT_PROJECTS);
        if( eclipseProjectCreationPolicy == null ||
        	!(eclipseProjectCreationPolicy.equals(PREF_VALUE_IMPORT_PROJECTS) ||
        	  eclipseProjectCreationPolicy.equals(PREF_VALUE_CREATE_PROJECTS_FOR_NEW_SHARE_ROOTS) ||
        	  eclipseProjectCreationPolicy.equals(PREF_VALUE_NONE))){
        	eclipseProjectCreationPolicy = PREF_VALUE_IMPORT_PROJECTS;
        }
        
        String importEclipseProjects = Messages.GenerateLoadRulesDialog_ImportEclipseProjectsButtonLabel;
        fImportEclipseProjectsButton = toolkit.createButton(eclipseProjectCreationGroup, importEclipseProjects, SWT.RADIO);
        fImportEclipseProjectsButton.setSelection(eclipseProjectCreationPolicy.equals(PREF_VALUE_IMPORT_PROJECTS));
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).span(2, 1).applyTo(fImportEclipseProjectsButton);

        String createEclipseProjects = Messages.GenerateLoadRulesDialog_CreateEclipseProjectsButtonLabel;
        fCreateEclipseProjectsButton = toolkit.createButton(eclipseProjectCreationGroup, createEclipseProjects, SWT.RADIO);
        fCreateEclipseProjectsButton.setSelection(eclipseProjectCreationPolicy.equals(PREF_VALUE_CREATE_PROJECTS_FOR_NEW_SHARE_ROOTS));
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).span(2, 1).applyTo(fCreateEclipseProjectsButton);

        String doNotCreateEclipseProjects = Messages.GenerateLoadRulesDialog_DoNotCreateEclipseProjectsButtonLabel;
        fDoNotCreateEclipseProjectsButton = toolkit.createButton(eclipseProjectCreationGroup, doNotCreateEclipseProjects, SWT.RADIO);
        fDoNotCreateEclipseProjectsButton.setSelection(eclipseProjectCreationPolicy.equals(PREF_VALUE_NONE));
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).span(2, 1).applyTo(fDoNotCreateEclipseProjectsButton);
	}
	
	protected void createSpacer(Composite parent, int height, int horizontalSpan) {
        Label label = WidgetFactoryContext.forDialogBox().getToolkit().createLabel(parent, ""); //$NON-NLS-1$
        GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL,SWT.CENTER).span(horizontalSpan,height).applyTo(label);
	}
	  
	/**
	 * Set shell style to an application modal window with a title and a close button.
	 */
	protected void setShellStyle(int newShellStyle) {
	   // The style passed in is ignored, so this dialog is never resizable.
	   super.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL | getDefaultOrientation());
	}
	
	/**
	 * Returns a policy based on the user's selection of 'load rule eclipse project creation'.
	 * 2 imports projects, 1 creates projects for new share roots, 0 creates no projects.
	 * @return Policy value
	 */
	public int getEclipseProjectCreationPolicy() {
		// The result starts at 2 so that import is still returned if no radio button reads as
		// selected.
		int policy = 2;
		
		if (fImportEclipseProjectsButton.getSelection()) {
			policy = 2;
		} else if (fCreateEclipseProjectsButton.getSelection()) {
			policy = 1;
		} else if (fDoNotCreateEclipseProjectsButton.getSelection()) {
			policy = 0;
		}
		return policy;
	}
	    
	@Override
	protected void okPressed() {
		// Preferences are saved before the job starts, so the choices persist even if writing the
		// files fails later.
		savePreferences();	 	
		// The values are captured here on the UI thread because the job reads none of the widgets.
		// The dialog is closed by the time the job runs.
		final String savePath = fDestinationPathText.getText();
		final boolean useNameSelection = fCreateUsingNamesButton.getSelection();
		final int eclipseProjectCreationPolicy = getEclipseProjectCreationPolicy();
		
		if (savePath != null) {
			JobRunner runner = new JobRunner(true);
			runner.enqueue(Messages.GenerateLoadRulesDialog_GenerateJobName, new RepositoryOperation() {
				@Override
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {
					try {
						SubMonitor progress = SubMonitor.convert(monitor, fLoadRules.size());
						// Create the destination directory if it doesn't exist
						File directory = new File(savePath);
						if(!directory.exists()) {
							// The mkdirs result is not checked. If creation fails, the
							// FileOutputStream below throws and ends the whole job.
							directory.mkdirs();
						}
						// Iterate through the modified load rule file name list
						progress.setWorkRemaining(fLoadRules.size());
						final String sandboxName = fLoadRules.entrySet().iterator().next().getKey().getRoot().toOSString();

						// The loop follows fLoadRuleFileNames, so rules removed in the list are
						// skipped.
						for (Map.Entry<ILoadRule2, String> entry : fLoadRuleFileNames.entrySet()) {
							final File loadRuleFile = new File(directory, entry.getValue());

							final String workspaceName = entry.getKey().getConnection().getName();
							final boolean[] shouldOverwrite = new boolean[1];
							if (loadRuleFile.exists()) {
								// The job runs off the UI thread, so the overwrite prompt must be
								// opened through syncExec, and the job waits for the answer. The
								// one-element array carries that answer out of the Runnable.
								Display.getDefault().syncExec(new Runnable() {
									@Override
									public void run() {
										MessageDialog dialog = getOverwriteFileDialog(getParentShell(), loadRuleFile, sandboxName, workspaceName);
										// The default button is index 1 (No), so only an explicit
										// Yes allows overwriting; closing the prompt skips the
										// file.
										if (dialog.open() == IDialogConstants.OK_ID) {
											shouldOverwrite[0] = true;
										}
									}
								});
								// Declining skips only this file, and the remaining rules are
								// still written.
								if (!shouldOverwrite[0]) {
									continue;
								}
							}
							
							// Create the comments add on
							java.util.List<String> comments = new ArrayList<String>();
							comments.add(NLS.bind(Messages.GenerateLoadRulesDialog_AddedComment, sandboxName, entry.getKey().getConnection().getName()));
							// Write the load rule file as UTF-8
							FileOutputStream fos = new FileOutputStream(loadRuleFile);
							// The REPORT actions make unencodable text raise an IOException
							// instead of being silently replaced.
							CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder() //$NON-NLS-1$
								.onMalformedInput(CodingErrorAction.REPORT)
								.onUnmappableCharacter(CodingErrorAction.REPORT);
							OutputStreamWriter osw = new OutputStreamWriter(fos, encoder);
							BufferedWriter writer = new BufferedWriter(osw);
							// The writer is closed on every path, which also closes the file
							// stream. An IOException still aborts any files left after this one.
							try {
								LoadRuleSerializationDilemmaHandler serializationPref = new LoadRuleSerializationDilemmaHandler() {
									
									@Override
									public int overrideEclipseLoadOption(int currentEclipseOption) {
										// The chosen policy (2, 1 or 0 as mapped in
										// getEclipseProjectCreationPolicy) overrides whatever
										// option the rule currently has.
										return eclipseProjectCreationPolicy;
									}
									
									@Override
									public boolean useRepositoryPath() {
										// One radio choice drives both repository paths and
										// component names: the Names option gives true, and the
										// Ids option gives false.
										return useNameSelection;
									}
									
									@Override
									public boolean useComponentName() {
										return useNameSelection;
									}
								};
								entry.getKey().serializeToXML(writer, comments, serializationPref, progress.newChild(1));
								writer.flush();
							} finally {								
								writer.close();	
							}
						}
					} catch (IOException e) {
						// An IOException is wrapped so it is reported through the job framework,
						// since the dialog has already closed.
						throw new TeamRepositoryException(e);
					}
				}
			});
		}	
		// The dialog closes straight away; file writing continues in the background job.
		super.okPressed();
	}
	
	private void updateOKEnablement() {
		// This runs from createButtonsForButtonBar and the path's modify listener. The OK button
		// must already exist here, or getButton returns null.
		getButton(IDialogConstants.OK_ID).setEnabled(validate());
	}
	
	private boolean validate() {
		boolean valid = true;
		
		// Test for an empty destination field
		String destination = fDestinationPathText.getText();
		if(destination == null || destination.length() == 0) {
			valid = false;
		}
		return valid;
	}
	
	/**
	 * Returns a default destination path. If the temp directory is writable, it is used.
	 * If not, it uses the path of the first sandbox.
	 * @return String directory path
	 */
	private String getDefaultDestinationPath() {
		 String defaultDir = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
		 File tmpDir = new File(defaultDir);
		 if (!tmpDir.exists() || !tmpDir.canWrite()) {
			 // The fallback is the first sandbox root, so an empty fLoadRules map throws here as
			 // well.
			 defaultDir = fLoadRules.entrySet().iterator().next().getKey().getRoot().toOSString();
		 }
		 return defaultDir;
	}
	
	/**
	 * Returns a default load rule file name for each load rule.
	 * This method generates the names based on a sandbox's name.
	 * @return Map<ILoadRule2, String> <load rule, file name>
	 */
	private Map<ILoadRule2, String> getDefaultLoadRuleFileNames() {
		Map<ILoadRule2, String> defaultNames = new HashMap<ILoadRule2, String>();
		// Default names come only from the first sandbox's rules; rules held under any other
		// sandbox key get no file name, so they are never listed or written.
		ISandbox sandbox = fLoadRules.entrySet().iterator().next().getKey();
		Collection<ILoadRule2> rules = fLoadRules.entrySet().iterator().next().getValue();
		if (rules.size() > 0) {
			int i = 1;
			for (ILoadRule2 loadRule : rules) {
				String rootName = sandbox.getRoot().getName();
				if (rootName == null || rootName.trim().equals("")) { //$NON-NLS-1$
			        // Pathological case where the sandbox name is empty. We have to use something for the suggested file name.
					rootName = Messages.GenerateLoadRulesDialog_DefaultLoadRuleName;
				}
				String fileName;
				// A single rule gets no number suffix; with several rules, i counts from 1 in
				// iteration order, so a root named "ws" yields ws1.loadrule, ws2.loadrule and so
				// on.
				if (rules.size() == 1) {
					// Example: sandbox_name.loadrule
					fileName = rootName + "." + "loadrule"; //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					// Example: sandbox_name1.loadrule
					fileName = rootName + i++ + "." + "loadrule"; //$NON-NLS-1$ //$NON-NLS-2$
				}
				defaultNames.put(loadRule, fileName);
			}
		}
		// The result is a LinkedHashMap ordered by file name, and the list box and the write loop
		// both follow that order. The comparison is plain String.compareTo, so "ws10.loadrule"
		// sorts before "ws2.loadrule".
		return sortMapByValue( defaultNames );
	}
	
	/**
	 * Sort the load rule file name map by the file names in ascending alphabetical order.
	 * @param map load rule file name map
	 * @return Map<ILoadRule2, String> which is sorted in ascending alphabetical order
	 */
	private Map<ILoadRule2, String> sortMapByValue(Map<ILoadRule2, String> map) {
		java.util.List<Map.Entry<ILoadRule2, String>> listForSort = null;
		Map<ILoadRule2, String> sortedList = new LinkedHashMap<ILoadRule2, String>();
				listForSort = new LinkedList<Map.Entry<ILoadRule2,String>>(map.entrySet());
				Collections.sort(listForSort, new Comparator<Map.Entry<ILoadRule2, String>>() {
					public int compare(Map.Entry<ILoadRule2, String> value1, Map.Entry<ILoadRule2, String> value2) {
						return ((String) value1.getValue()).compareTo(value2.getValue());
					}
		});
		Iterator<Map.Entry<ILoadRule2, String>> itret = listForSort.iterator();
		while (itret.hasNext()) {
			Map.Entry<ILoadRule2, String> entry = itret.next();
			sortedList.put(entry.getKey(), entry.getValue());
		}
		return (sortedList);
	}
	
	private MessageDialog getOverwriteFileDialog(Shell shell, File file, String sandboxName, String workspaceName) {
		String dialogTitle = Messages.GenerateLoadRulesDialog_OverwriteFileDialogTitle;
		String confirmation = NLS.bind(Messages.GenerateLoadRulesDialog_OverwriteFileDialogConfirmation, file.getAbsolutePath());
		String generatedFrom = NLS.bind(Messages.GenerateLoadRulesDialog_OverwriteFileDialogGeneratedFrom, file.getAbsolutePath());
		String sandbox = NLS.bind(Messages.GenerateLoadRulesDialog_OverwriteFileDialogSandboxName, sandboxName);
		String workspace = NLS.bind(Messages.GenerateLoadRulesDialog_OverwriteFileDialogWorkspaceName, workspaceName);
		String dialogBody = confirmation + "\n\n" + generatedFrom + "\n" + sandbox + "\n" + workspace; //$NON-NLS-1$ //$NON-NLS-2$
		// Buttons are Yes and No with No as the default, so the OK_ID check in the job matches Yes
		// only because Yes sits at index 0.
		return new MessageDialog(shell, dialogTitle, null, dialogBody, MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 1);
	}
	
	private void savePreferences() {
		fPrefs.put(PREF_KEY_DESTINATION_PATH, fDestinationPathText.getText());
		// The checks are independent, but the radio groups leave only one selected, so each key is
		// written once.
		if( fCreateUsingNamesButton.getSelection()) {
			fPrefs.put(PREF_KEY_GENERATION_POLICY, PREF_VALUE_GENERATION_BY_NAME);
		}
		if(fCreateUsingIdsButton.getSelection()) {
			fPrefs.put(PREF_KEY_GENERATION_POLICY, PREF_VALUE_GENERATION_BY_ID);	
		}
		if(fImportEclipseProjectsButton.getSelection()) {
			fPrefs.put(PREF_KEY_ECLIPSE_PROJECT_CREATION_POLICY, PREF_VALUE_IMPORT_PROJECTS);
		}
		if(fCreateEclipseProjectsButton.getSelection()) {
			fPrefs.put(PREF_KEY_ECLIPSE_PROJECT_CREATION_POLICY, PREF_VALUE_CREATE_PROJECTS_FOR_NEW_SHARE_ROOTS);
		}
		if(fDoNotCreateEclipseProjectsButton.getSelection()) {
			fPrefs.put(PREF_KEY_ECLIPSE_PROJECT_CREATION_POLICY, PREF_VALUE_NONE);
		}
	}
	
}
