/*
 * Edits one build property in a modal JFace dialog with fields for name, value and description,
 * plus a hidden-flag checkbox when allowed. The constructor looks up an optional property editor
 * by the property's kind. When one exists, the value field is read-only, the Edit button opens
 * that editor, and the displayed value label is fetched in the background through a label helper.
 * Every modify or checkbox event calls validate, which asks getErrorMessage for the first problem
 * with the name and enables OK only when there is none. okPressed writes the fields back into the
 * same IBuildProperty that was passed in.
 */
package com.ibm.team.build.internal.ui.dialogs;

import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.internal.common.helper.BuildEngineHelper;
import com.ibm.team.build.internal.common.helper.ValidationHelper;
import com.ibm.team.build.internal.ui.BuildUIPlugin;
import com.ibm.team.build.internal.ui.properties.BuildPropertyEditorExtension;
import com.ibm.team.build.internal.ui.properties.BuildPropertyEditorExtensionManager;
import com.ibm.team.build.internal.ui.properties.BuildPropertyLabelHelper;
import com.ibm.team.build.ui.properties.AbstractBuildPropertyEditor;
import com.ibm.team.build.ui.properties.IBuildPropertyEditorContext;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.util.ObfuscationHelper;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Callers read results from the IBuildProperty they passed in, because okPressed mutates that
 * object before the dialog closes.
 */
public class BuildPropertyDialog extends Dialog {
	
	private static final String EMPTY_STRING = "";
	protected final String fTitle;
	
	protected Label fErrorMessageLabel;
	protected Text fPropertyNameText;
	protected Text fPropertyValueText;
	protected Text fPropertyDescriptionText;
	protected Composite fPropertyValueComposite;
	/**
	 * Raw list of IBuildProperty items that the proposed name is checked against;
	 * propertyNameConflict casts every element to IBuildProperty.
	 */
	protected final List fExistingProperties;
	protected final IBuildProperty fBuildProperty;
	
	/**
	 * When false, the value field starts with a fetching message or a mask, and any hidden
	 * checkbox shown is disabled.
	 */
	protected final boolean fIsNewProperty;
	protected final Shell fParentShell;
	protected final ITeamRepository fTeamRepository;
	/**
	 * Null when no editor extension matches the property kind; the layout, value handling and
	 * okPressed all branch on this.
	 */
	protected AbstractBuildPropertyEditor fPropertyEditor;
	private final boolean fSupportsAddingHiddenProperty;
	private Button fEditButton;
	/**
	 * Stays null unless the checkbox row was built, and okPressed copies the hidden flag only when
	 * it is non-null.
	 */
	private Button fHiddenButton;
	
	public BuildPropertyDialog(Shell parentShell, String title, IBuildProperty buildProperty, List<IBuildProperty> existingProperties, boolean isNewProperty, ITeamRepository teamRepository) {
		// Defaults supportsAddingHiddenProperty to false, so new properties opened through this
		// constructor get no hidden checkbox.
		this(parentShell, title, buildProperty, existingProperties, isNewProperty, teamRepository, false);
	}

	public BuildPropertyDialog(Shell parentShell, String title, IBuildProperty buildProperty, List existingProperties, boolean isNewProperty, ITeamRepository teamRepository, boolean supportsAddingHiddenProperty) {
		super(parentShell);
		
		ValidationHelper.validateNotNull("title", title); //$NON-NLS-1$
		setShellStyle(getShellStyle() | SWT.RESIZE);
		
		fTitle = title;
		fParentShell = parentShell;
		fExistingProperties = existingProperties;
		fBuildProperty = buildProperty;
		fIsNewProperty = isNewProperty;
		fTeamRepository = teamRepository;
		// Resolved here, before createDialogArea runs, because createText and createDialogArea
		// both choose their layout from it.
		fPropertyEditor = getPropertyEditor(buildProperty);
		fSupportsAddingHiddenProperty = supportsAddingHiddenProperty;
	}
	
	// suppressErrorMessage hides the message text, but the OK button is still updated.
	protected void validate(boolean suppressErrorMessage) {
		// OK is enabled only when getErrorMessage returns null, regardless of whether the message
		// is suppressed.
		String errorMessage = getErrorMessage();
		if (errorMessage != null && !suppressErrorMessage) {
			fErrorMessageLabel.setText(errorMessage);
		} else {
			fErrorMessageLabel.setText(EMPTY_STRING);
		}
		fErrorMessageLabel.redraw();
		// getButton gives null until the button bar exists, so this method must not run before
		// Dialog.create has built the buttons.
		Button okButton = getButton(IDialogConstants.OK_ID);
		okButton.setEnabled(errorMessage == null);
	}
	
	/**
	 * Greys out OK without changing the error label; it is used for hidden properties on open and
	 * while the value Text is rebuilt.
	 */
	private void disableDialog() {
		Button okButton = getButton(IDialogConstants.OK_ID);
		okButton.setEnabled(false);
	}
	
	protected String getPropertyNameTextValue() {
		return fPropertyNameText.getText();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// Three columns: a label, a field, and either the Edit button or the field's second span
		// column.
		composite.setLayout(new GridLayout(3, false));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.widthHint = 400;
		composite.setLayoutData(gridData);
		
		String message = BuildUIDialogMessages.PROPERTY_HEADER;
		// use this new message for well known or required properties.
		if (fBuildProperty.isRequired() || fBuildProperty.isWellKnown()) {
			message = BuildUIDialogMessages.PROPERTY_HEADER_REQUIRED;
		}
		createLabel(composite, message, null);
		// createLabel spans all three columns; the label starts empty and validate fills it.
		fErrorMessageLabel = createLabel(composite, EMPTY_STRING, JFaceColors.getErrorText(composite.getDisplay()));
		
		// With an editor, the value text takes one column so the Edit button fits in the third;
		// otherwise the value spans two columns.
		int horizontalSpan = 2;
		boolean addEditButton = false;
		if (fPropertyEditor != null) {
			addEditButton = true;
			horizontalSpan = 1;
		}
		// An existing property shows a fetching placeholder, which the background label helper
		// later replaces.
		String valueText = EMPTY_STRING;
		if (!fIsNewProperty) {
			valueText = BuildUIDialogMessages.BuildPropertyDialog_FETCHING_VALUE;
		}
		
		fPropertyNameText = createText(composite, BuildUIDialogMessages.PROPERTY_NAME, fBuildProperty.getName(), 2);
		
		fPropertyValueText = createText(composite, BuildUIDialogMessages.PROPERTY_VALUE, valueText, horizontalSpan);

		if (addEditButton) {
			fEditButton = new Button(composite, SWT.NONE);
			fEditButton.setText(BuildUIDialogMessages.BuildPropertyDialog_EDIT_BUTTON_LABEL);
			fEditButton.addSelectionListener(getEditButtonSelectionListener());
			IBuildPropertyEditorContext context = getPropertyEditorContext(fBuildProperty, fParentShell, fTeamRepository);
			// The value can then change only through the editor, so the text is shown but not
			// typed into.
			fPropertyValueText.setEnabled(false);
			if (!fIsNewProperty) {
				// A hidden value is never fetched; it shows the mask unless the stored value is
				// empty.
				if (fBuildProperty.isHidden()) {
					if (EMPTY_STRING.equals(fBuildProperty.getValue())) {
						fPropertyValueText.setText(EMPTY_STRING);
					} else {
						fPropertyValueText.setText("*****"); //$NON-NLS-1$
					}
				} else {
					BuildPropertyLabelHelper labelHelper = getLabelHelper();
					// Runs asynchronously; labelAvailable later writes the editor's label into
					// fPropertyValueText.
					labelHelper.getPropertyValueLabelInBackground(fPropertyEditor, context);
				}
			}
		} else if (fBuildProperty.isHidden() && (!fIsNewProperty) && !(fBuildProperty.getValue().equals(EMPTY_STRING))) {
			// Without an editor, an existing hidden property with a non-empty value shows only the
			// mask. The focus listener below clears that mask the first time a field gains focus.
			fPropertyValueText.setText("*****"); //$NON-NLS-1$			
		} else {
			// All other cases show the stored value after getPropertyValueToEdit, so
			// dummy-password values appear empty.
			fPropertyValueText.setText(getPropertyValueToEdit(fBuildProperty, fBuildProperty.getValue()));
		}
		
		// && binds tighter than ||. The checkbox appears for a new property when the dialog allows
		// hidden properties, or for any existing hidden property.
		if (fSupportsAddingHiddenProperty && fIsNewProperty || !(fIsNewProperty) && fBuildProperty.isHidden()) {
			Label hiddenLabel = new Label(composite, SWT.NONE);
			hiddenLabel.setText(BuildUIDialogMessages.BuildPropertyDIalog_HIDDEN_BUTTON_LABEL);
			fHiddenButton= new Button(composite, SWT.CHECK | SWT.RESIZE);
			fHiddenButton.addSelectionListener(getHiddenButtonSelectionListener());
			fHiddenButton.setSelection(fBuildProperty.isHidden());
			hiddenLabel.setLayoutData(new GridData());
			GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(fHiddenButton);
			if (!fIsNewProperty) {
				// For an existing property the hidden flag is only displayed and cannot be
				// toggled.
				fHiddenButton.setEnabled(false);
			}
		}
		

		fPropertyDescriptionText = createText(composite, BuildUIDialogMessages.DESCRIPTION_LABEL, fBuildProperty.getDescription(), 2);
		
		// disable editable fields, since isRequired or isWellKnown
		if (fBuildProperty.isRequired() || fBuildProperty.isWellKnown()) {
			fPropertyNameText.setEditable(false);
			fPropertyDescriptionText.setEditable(false);
		}
		
	
		
		/* If there is no Edit button for this property and the property is hidden and it is
		 * a property that already exists then it is a hidden property with a known value. 
		 * In this case, add focus listeners to all of the editable fields in the 
		 * dialog so that the first time any field is selected, the value field is cleared.
		 */
		
		if (!(addEditButton) && fBuildProperty.isHidden() &&(!fIsNewProperty) && !(fBuildProperty.getValue().equals(EMPTY_STRING))) {			
			// One shared instance means one firstTimeFocus flag, so only the first focus on any of
			// these fields clears the value.
			ValueFieldResetFocusListener focusListener = new ValueFieldResetFocusListener();
			fPropertyValueText.addFocusListener(focusListener);
			if (fPropertyNameText.getEditable()) {
				fPropertyNameText.addFocusListener(focusListener);
			}
			if (fPropertyDescriptionText.getEditable()) {			
				fPropertyDescriptionText.addFocusListener(focusListener);
			}
		}

		// Added after the initial setText calls, so filling in the fields does not call validate
		// before the OK button exists.
		fPropertyNameText.addModifyListener(getNameModifiedListener());
		fPropertyDescriptionText.addModifyListener(getDescriptionModifiedListener());
		fPropertyValueText.addModifyListener(getValueModifiedListener());
		
		applyDialogFont(composite);
		// if the edit button is available, there is a value, so focus should
		// start on the name field as well
		if (!fIsNewProperty && !addEditButton) {
			// Focusing an existing hidden value would fire the reset listener and wipe the mask at
			// once, so that case gets no initial focus.
			if (!(fBuildProperty.isHidden())) {
				fPropertyValueText.setFocus();			
				fPropertyValueText.selectAll();
			}
		} else {
			fPropertyNameText.setFocus();
		}
		
		// Attaches the help context to the parent so help requests from the dialog resolve to this
		// id.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.ibm.team.build.ui.dialog_buildproperty"); //$NON-NLS-1$
		
		return composite;
	}
	
	private SelectionListener getHiddenButtonSelectionListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button checkboxButton = (Button)e.getSource();
				boolean selected = checkboxButton.getSelection();

				// if this is a new property, and there is no property editor for this field, 
				// then the value field could be either a text string or a password field,
				// depending upon whether the value is hidden or not  
				if ((fPropertyValueComposite != null) && fIsNewProperty && (fPropertyEditor ==null)) {
					disableDialog();
					int style = SWT.BORDER;
					Text oldfPropertyValueText = fPropertyValueText;
					String oldValue = oldfPropertyValueText.getText();
					oldfPropertyValueText.removeModifyListener(getValueModifiedListener());
					// SWT fixes the password style when a Text is created, so the old Text is
					// disposed and rebuilt with or without SWT.PASSWORD, keeping the typed value.
					for (Control c:fPropertyValueComposite.getChildren()){
						c.dispose();
					}
					if (selected) {
						style |= SWT.PASSWORD;
					}
					fPropertyValueText = new Text(fPropertyValueComposite, style);
					fPropertyValueText.setText(oldValue);
					fPropertyValueText.addModifyListener(getValueModifiedListener());
					GridDataFactory.fillDefaults().grab(true, false)
					.applyTo(fPropertyValueText);
					fPropertyValueComposite.redraw();
					fPropertyValueComposite.getParent().redraw();
					// Lays out the composite again so the new Text gets a size inside it.
					fPropertyValueComposite.layout();
				}
				// Runs on every toggle and restores OK after the earlier disableDialog if the name
				// is valid.
				validate(false);
			}
		}; 
	}
		
	/**
	 * Determine if there is an alternate value to use to as a value to edit in 
	 * the text box.
	 * @param buildProperty
	 * @param value
	 * @return the String to be used as the value to edit.
	 */
	private String getPropertyValueToEdit(IBuildProperty buildProperty, String value) {
		// Example: a property for which isBuildForgeHiddenProperty is true, with the value
		// "*****", yields an empty string, so the mask never becomes editable text. Other hidden
		// values go through the dummy-password check.
		if (BuildEngineHelper.isBuildForgeHiddenProperty(buildProperty) && value != null) {
			if ("*****".equals(value)) { //$NON-NLS-1$
				return EMPTY_STRING;
			}
			value = getPropertyValueToEditForHiddenProperty(buildProperty, value);
		} else if (buildProperty.isHidden()){
			value = getPropertyValueToEditForHiddenProperty(buildProperty, value);
		}
		return value;
	}

	private String getPropertyValueToEditForHiddenProperty(
			IBuildProperty buildProperty, String value) {
		// If decryptString throws, the raw value is tested instead. The decrypted text is used
		// only for the test, and the original value is what gets returned.
		String deobfuscated = value;
		try {
			deobfuscated = ObfuscationHelper.decryptString(value);
		} catch (Exception e) {			
		}
		// A dummy password, or a value that starts with one, is shown as empty so it is not
		// presented as a real secret.
		if (BuildEngineHelper.isDummyPassword(deobfuscated) || BuildEngineHelper.startsWithDummyPassword(deobfuscated)) {
			return EMPTY_STRING;
		}
		return value;
	}

	private BuildPropertyLabelHelper getLabelHelper() {
		// A new helper is made for each fetch, and its callback writes into whatever
		// fPropertyValueText currently is.
		return new BuildPropertyLabelHelper() {
			public void labelAvailable(String label, IBuildProperty buildProperty) {
				// The background label can arrive after the dialog has closed, and writing to a
				// disposed Text would throw.
				if (!fPropertyValueText.isDisposed()) {
					fPropertyValueText.setText(getPropertyValueToEdit(buildProperty, label));
				}
			}
		};
	}


	/**
	 * The name rules are the only checks, but edits to the description and value also call
	 * validate so the OK state stays current.
	 */
	private ModifyListener getNameModifiedListener() {
		return new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate(false);
			}
		};
	}
	
	private ModifyListener getDescriptionModifiedListener() {
		return new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate(false);
			}
		};
	}
	
	private ModifyListener getValueModifiedListener() {
		return new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate(false);
			}
		};
	}
	
	

	private SelectionListener getEditButtonSelectionListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Opens the property-specific editor in place of typing a value.
				editProperty(fBuildProperty);
			}
		};
	}

	/**
	 * The label spans all three grid columns and wraps; a null color leaves it with the default
	 * foreground.
	 */
	protected Label createLabel(Composite composite, String text, Color color) {
		Label label = new Label(composite, SWT.WRAP);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		label.setLayoutData(gridData);
		label.setText(text);
		label.setForeground(color);
		return label;
	}
	
	/**
	 * The value and description fields are recognised by comparing labelText with the message
	 * constants, so the label text decides the field's style.
	 */
	protected Text createText(Composite parent, String labelText, String defaultText, int textHorizontalSpan) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);
		label.setLayoutData(new GridData());
		int style = SWT.BORDER;
		
		//set variable true if we are dealing with property value, a new property, and there is no property editor. In this case, the
		// value field will be put in a composite to allow for alteration between text or password field.  
		boolean shouldAddPropertyComposite = labelText.equals(BuildUIDialogMessages.PROPERTY_VALUE) && fIsNewProperty && (fPropertyEditor ==null);
		
		if (shouldAddPropertyComposite) {
			// The wrapper takes the grid cell so the hidden checkbox listener can dispose and
			// rebuild the Text inside it without disturbing the outer grid.
			fPropertyValueComposite = new Composite(parent, SWT.SINGLE );
			GridLayoutFactory.fillDefaults().margins(0,0).numColumns(1).equalWidth(false).applyTo(fPropertyValueComposite);
		}
		
		// if this is the Property Value field, we are starting with a password field only if it is pre-defined as a hidden field.
		
		boolean isHiddenValue = labelText.equals(BuildUIDialogMessages.PROPERTY_VALUE) && (fBuildProperty.isHidden() || BuildEngineHelper.isBuildForgeHiddenProperty(fBuildProperty));
		if (isHiddenValue) {
			style |= SWT.PASSWORD;
		} 
		boolean isDescription = labelText.equals(BuildUIDialogMessages.DESCRIPTION_LABEL);
		if (isDescription) {
			style |= SWT.MULTI | SWT.WRAP;			
		} else {
			style |= SWT.SINGLE;			
        }
		
		Text text = null;
		if (shouldAddPropertyComposite) {
			text = new Text(fPropertyValueComposite, style);
		} else {
			text = new Text(parent, style);
		}
		
		text.setText(defaultText);
		// The description is three lines tall, measured at width 300; -1 leaves the other fields
		// at their default height.
		int heightHint = isDescription ? text.computeSize(300, text.getLineHeight() * 3).y : -1;
		if (shouldAddPropertyComposite) {
			// The span and hints go on the wrapper while the Text simply fills it.
			GridDataFactory.fillDefaults().span(textHorizontalSpan, 1).hint(100, heightHint).grab(true, false)
			               .applyTo(fPropertyValueComposite);
			GridDataFactory.fillDefaults().grab(true, false)				
			.applyTo(text);
		} else {
			// Only the description grabs vertical space when the dialog is resized.
			GridDataFactory.fillDefaults().span(textHorizontalSpan, 1).hint(100, heightHint).grab(true, isDescription)
					.applyTo(text);
		}
		return text;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(fTitle);
	}
	
	@Override
	public void create() {
		// Buttons exist only after super.create, which is why validation starts here and not in
		// createDialogArea.
		super.create();
		if (fBuildProperty.isHidden()) {
			// A hidden property opens with OK disabled and focus on Cancel; OK returns only after
			// a field change or checkbox toggle calls validate.
			disableDialog();
			Button cancelButton = getButton(IDialogConstants.CANCEL_ID);
			cancelButton.setFocus();
		} else {
			// The initial name-required message is hidden, but OK stays disabled for an empty
			// name.
			validate(true);
		}
	}
	
	protected List getExistingProperties() {
		return fExistingProperties;
	}
	
	/**
	 * Checks run in order: empty name, conflict, then whitespace. Example: "my prop" that is not
	 * in the list passes the first two checks and returns PROPERTY_NAME_NO_SPACES.
	 */
	protected String getErrorMessage() {
		String proposedPropertyName = getPropertyNameTextValue();
		if (proposedPropertyName.equals(EMPTY_STRING)) {
			return BuildUIDialogMessages.PROPERTY_NAME_REQUIRED;
		}
		if (propertyNameConflict(proposedPropertyName)) {
			return BuildUIDialogMessages.PROPERTY_EXISTS;
		}
		// look for whitespace characters
		Pattern p = Pattern.compile("\\s"); //$NON-NLS-1$
		Matcher m = p.matcher(proposedPropertyName);
		if (m.find()) {
			return BuildUIDialogMessages.PROPERTY_NAME_NO_SPACES;
		}
		return null;
	}
	
	protected boolean propertyNameConflict(String name) {
		// When editing, keeping the property's own current name is not a conflict, even though
		// that name is in the list; a property with an empty name skips this exemption.
		if (fBuildProperty.getName().length() != 0) {
			if (fBuildProperty.getName().equals(name)) {
				return false;
			}
		}
		List properties = getExistingProperties();
		for (Iterator iterator = properties.iterator(); iterator.hasNext();) {
			IBuildProperty property = (IBuildProperty) iterator.next();
			// The comparison is exact and case-sensitive, so "Foo" and "foo" can coexist.
			if (property.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	

	private void editProperty(IBuildProperty buildProperty) {
		// This context uses the dialog's own shell, while the context built in createDialogArea
		// uses the parent shell.
		IBuildPropertyEditorContext context = getPropertyEditorContext(buildProperty, getShell(), fTeamRepository);
		// When the editor reports a change, the value shows the placeholder until the refreshed
		// label arrives in the background.
		if (fPropertyEditor.editProperty(context)) {
			fPropertyValueText.setText(BuildUIDialogMessages.BuildPropertyDialog_FETCHING_VALUE);
			BuildPropertyLabelHelper labelHelper = getLabelHelper();
			labelHelper.getPropertyValueLabelInBackground(fPropertyEditor, context);
		}
	}
	
	public AbstractBuildPropertyEditor getPropertyEditor(IBuildProperty buildProperty) {
		AbstractBuildPropertyEditor editor = null;
		// The property kind is used as the editor extension id, except for properties matched by
		// isBuildForgePulldownProperty, which use the pulldown editor id.
		String editorId = buildProperty.getKind();
		if (BuildEngineHelper.isBuildForgePulldownProperty(buildProperty)) {
			editorId = "com.ibm.team.build.property.pulldown"; //$NON-NLS-1$
		}
		try {
			BuildPropertyEditorExtension extension = BuildPropertyEditorExtensionManager.getInstance().getBuildPropertyEditor(editorId);
			if (extension != null) {
				editor = extension.createPropertyEditor();
			}
		} catch (CoreException exception) {
			// A CoreException is logged and editor stays null, so the dialog falls back to plain
			// text editing.
			handlePropertyEditorException(exception);
		}
		return editor;
	}
	
	protected IBuildPropertyEditorContext getPropertyEditorContext(final IBuildProperty buildProperty, final Shell parent, final ITeamRepository teamRepository) {
		// An anonymous context capturing the arguments; getTeamRepository returns the dialog's
		// field.
		return new IBuildPropertyEditorContext() {
			public IBuildProperty getProperty() {
				return buildProperty;
			}
	
			public Shell getShell() {
				return parent;
			}

			public ITeamRepository getTeamRepository() {
				return fTeamRepository;
			}	
		};
	}
	
	private void handlePropertyEditorException(CoreException exception) {
		BuildUIPlugin.log(exception);
	}
	
	@Override
	protected void okPressed() {
		// Writes straight into the passed property, before super.okPressed closes the dialog.
		fBuildProperty.setName(fPropertyNameText.getText());
		
		fBuildProperty.setDescription(fPropertyDescriptionText.getText());

		if (fHiddenButton != null) {
			fBuildProperty.setHidden(fHiddenButton.getSelection());
		}

		// With an editor, the text holds only a display label or mask, so it is not stored as the
		// value.
		if (fPropertyEditor == null) {
			fBuildProperty.setValue(fPropertyValueText.getText());
		}
		
		super.okPressed();
	}

	/**
	 * A focus listener that clears the value field the first time a field gains focus.
	 */
	class ValueFieldResetFocusListener implements FocusListener {
		
		/**
		 * Cleared after the first focus, so later focus changes keep whatever the user typed.
		 */
		private volatile boolean firstTimeFocus = true;
		

		public void focusLost(FocusEvent event) {
		}

		public void focusGained(FocusEvent event) {
			if (firstTimeFocus) {
				fPropertyValueText.setText(EMPTY_STRING);
				firstTimeFocus = false;
			} 
			
		}
		
	}

}
