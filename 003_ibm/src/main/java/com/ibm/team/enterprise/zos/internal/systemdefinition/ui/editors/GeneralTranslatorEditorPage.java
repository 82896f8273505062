/*
 * Builds and runs the form page that edits a z/OS translator working copy. The page stacks a
 * general section, a call-method section, and data set, variable and HFS output sections with a
 * FormLayout. Each control is seeded from the working copy when it is created, and its listener
 * writes edits straight back, marks the page dirty and often revalidates. The working copy must be
 * set before createContent, because creation reads it without a null check. The selected
 * call-method radio decides which controls and sections are enabled, and validate folds the field
 * checks into one page error flag.
 */
package com.ibm.team.enterprise.zos.internal.systemdefinition.ui.editors;

import com.ibm.team.enterprise.systemdefinition.common.model.IDataDefinitionEntry;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IHFSOutput;
import com.ibm.team.enterprise.systemdefinition.common.model.IStringHelper;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IVariable;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosTranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.ModelFactory;
import com.ibm.team.enterprise.systemdefinition.ui.CommonDefUIPlugin;
import com.ibm.team.enterprise.systemdefinition.ui.dialogs.CreateOutputDialog;
import com.ibm.team.enterprise.systemdefinition.ui.dialogs.CreateVariableDialog;
import com.ibm.team.enterprise.systemdefinition.ui.editors.IGenericListener;
import com.ibm.team.enterprise.systemdefinition.ui.viewers.AntSnippetAnnotationModel;
import com.ibm.team.enterprise.systemdefinition.ui.viewers.AntSnippetProblemAnnotation;
import com.ibm.team.enterprise.systemdefinition.ui.viewers.AntSnippetSourceViewerConfiguration;
import com.ibm.team.enterprise.systemdefinition.ui.viewers.AntSnippetTranslatorListener;
import com.ibm.team.enterprise.systemdefinition.ui.viewers.AntSnippetViewer;
import com.ibm.team.enterprise.zos.internal.systemdefinition.ui.nls.Messages;
import com.ibm.team.enterprise.zos.systemdefinition.common.ITranslatorType;
import com.ibm.team.enterprise.zos.systemdefinition.common.TranslatorTypeRegistry;
import com.ibm.team.jface.tooltip.TooltipSupport;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A form page used to supply the general information for the translator.
 */
public class GeneralTranslatorEditorPage extends AbstractLanguageDefinitionItemEditorPage {

	private Text fDescriptionText;
	/**
	 * Read-only; it shows the label of the chosen data set definition. updateDataDefinitionText
	 * fills it in the background, and it changes only through the Browse dialog, never by typing.
	 */
	private Text fTranslatorDataDefinitionText;
	private Label fTranslatorDataDefinitionLabel;
	private Button fBrowseButton;
	/**
	 * Holds the maximum return code as text. validateMaxRC accepts only a non-negative int, and
	 * the model is updated only after that check passes.
	 */
	private Text fMaxRCText;
	/**
	 * Edits the DD name list for call method 0. The same model field also backs buildTargetsText
	 * for method 4, so this text is seeded only when the loaded method is 0.
	 */
	private Text fDDList;
	private Label fDDListLabel;
	/**
	 * Edits the default options for call method 0. The model field is shared with
	 * buildReturnPropsText, and validateDefaultOptions inspects this text for the SSI option.
	 */
	private Text fDefaultCompileOptsText;
	private Label fDefaultCompileOptsLabel;
	/**
	 * Both data set controls get the concatenations and DD allocations in
	 * handleSetWorkingCopyAsync, not when they are built, and both are disposed explicitly in
	 * dispose.
	 */
	private ConcatenationsControl fConcatsControl;
	private DDAllocationsControl fDDAllocationsControl;
	
	private Section fGeneralSection;
	private Section fCallMethodSection;
	private Section fDataSetSection;
	private Section fVariablesSection;
	//ant sub section is enabled when the Ant call method is selected
	private Section fAntSubSection;
	/**
	 * Enabled and expanded only while the Ant or build file method is chosen;
	 * handleCallMethodUpdate recomputes this on every change of call method.
	 */
	private Section fOutputsSection;
	
	/**
	 * The model being edited. Every listener on this page writes into it directly, and the create
	 * methods read it, so setWorkingCopy must run before createContent.
	 */
	private IZosTranslator fTranslatorWorkingCopy;
	/**
	 * Call method at the moment the working copy was loaded asynchronously. validateBuildFile
	 * compares it with 4 to warn when the user has moved away from the build file method.
	 */
	private int previousCallMethod;
	/**
	 * Kept so editDataDefinition can take the shell for its selection dialog long after creation.
	 */
	private Composite fParent;
	
	//Call methods
	private Button fCallMethodCalledProgramButton;
	private Button fCallMethodISPFTSOButton;
	private Button fCallMethodAntScriptButton;
	private Button fCallMethodBuildfileButton;
	
	//ISPF/TSO script determinations
	private Button fISPFButton;
	/**
	 * Together with fISPFButton, picks call method 2 (this button) or 1 while the ISPF/TSO radio
	 * is selected. Under any other method, handleCallMethodUpdate leaves both disabled.
	 */
	private Button fTSOButton;
	/**
	 * Edits the command member for methods 1 and 2. buildFileText writes the same model field for
	 * method 4, so this field is seeded only when the loaded method is 1 or 2.
	 */
	private Text fISPFTSOCommandText;
	private Label fISPFTSOCommandLabel;
	private Label fISPFLogPublishLabel;
	private Label fISPFLogConsolidateLabel;
	/**
	 * Four radios for the ISPF log publish type. Their shared listener writes Never as 0,
	 * Inherited as 1, Always as 2 and On error as 3.
	 */
	private Button fISPFLogPublishInherited;
	private Button fISPFLogPublishAlways;
	private Button fISPFLogPublishNever;
	private Button fISPFLogPublishOnError;
	/**
	 * Consolidate radios: Inherited 0, Never 1, Always 2, On success 3. They are disabled, along
	 * with fISPFLogCompact, whenever publishing is Never.
	 */
	private Button fISPFLogConsolidateInherited;
	private Button fISPFLogConsolidateAlways;
	private Button fISPFLogConsolidateNever;
	private Button fISPFLogConsolidateOnSuccess;
	private Button fISPFLogCompact;
	
	private Button fLinkEditCheckbox;
	private AntSnippetViewer fAntSnippetViewer;
	/**
	 * Created lazily the first time the Ant method is chosen. It stays attached to the viewer only
	 * while that method is selected, so snippet edits reach the model only then.
	 */
	private AntSnippetListener fSnippetListener;
	/**
	 * Client composite of the data set section. Its disposal state tells handleSetWorkingCopyAsync
	 * whether the two data set controls can still be fed.
	 */
	private Composite datasetComposite;
	
	private Button fAddVariableButton;
	private Button fRemoveVariableButton;
	private Button fEditVariableButton;
	/**
	 * Its content provider keeps its own copy of the variable list, so add and remove must update
	 * both that copy and the working copy's list.
	 */
	private TableViewer fVariableTableViewer;
	
	private Button fAddOutputButton;
	private Button fRemoveOutputButton;
	private Button fEditOutputButton;
	private TableViewer fOutputTableViewer;
	
	private FormToolkit fToolkit;
	private Button fNonImpactingCheckbox;
	
	/**
	 * Holds the prompt and the three build-file fields, indented 15 pixels under the build file
	 * radio.
	 */
	private Composite buildfileOptionsComposite;
	private Text buildFileText;
	private Label buildFileLabel;
	private Text buildTargetsText;
	private Label buildTargetsLabel;
	private Text buildReturnPropsText;
	private Label buildReturnPropsLabel;
	/**
	 * A read-only Text, not a Label, coloured with the form title colour. handleCallMethodUpdate
	 * enables it with the other build-file widgets.
	 */
	private Text buildFileSectionLabel;
	
	/**
	 * True only while createTranslatorSection builds the controls. setDirty ignores calls then,
	 * because seeding texts and radios fires their listeners.
	 */
	private boolean dontSetDirty;
	
	/**
	 * Created only when the translator type registry offers at least one valid type; otherwise it
	 * stays null.
	 */
	private Button contributedTypeButton;

	public GeneralTranslatorEditorPage(String elementId, String title){
		super(elementId, title);
	}

 	/**
 	 * The toolkit and parent are stored before building, because every create helper uses fToolkit
 	 * and editDataDefinition later takes its shell from fParent. The FormLayout lets each section
 	 * attach its top edge to the section above it.
 	 */
 	public void createContent(Composite parent, FormToolkit toolkit) {
 		fToolkit = toolkit;
 		fParent = parent;
 		parent.setLayout(new FormLayout());
		createTranslatorSection(parent);
 	} 
 	
 	/**
 	 * Stores the working copy at once but queues the filling of the data set, Ant snippet and
 	 * output controls on the UI thread with asyncExec. Those controls can therefore show no data
 	 * just after this returns.
 	 */
 	@Override
 	public void setWorkingCopy(ISystemDefinition item){
 		fTranslatorWorkingCopy = (IZosTranslator)item;

 		//populate the controls asynchronously
 		Display.getDefault().asyncExec(new Runnable() {
 			@Override
 			public void run() {
 				handleSetWorkingCopyAsync();
 			}
 		});
 	}

	/**
	 * Runs later on the UI thread, and the page may already be closed by then. Each control is
	 * therefore checked for null or disposal before it is fed.
	 */
	private void handleSetWorkingCopyAsync()
	{
		// The concatenations control gets its concatenations and DD allocations here (instead of in the constructor).
		if(fConcatsControl != null && !datasetComposite.isDisposed() )
		{
			// Each data set control is handed both lists, so both work from the same
			// concatenations and DD allocations.
			fConcatsControl.setConcatenations(fTranslatorWorkingCopy.getConcatenations());
			fConcatsControl.setDDAllocations(fTranslatorWorkingCopy.getDDAllocations());
		}
		// The DDAllocations control gets the same data.
		if(fDDAllocationsControl != null && !datasetComposite.isDisposed())
		{
			fDDAllocationsControl.setDDAllocations(fTranslatorWorkingCopy.getDDAllocations());
			fDDAllocationsControl.setConcatenations(fTranslatorWorkingCopy.getConcatenations());
		}
		//input the working copy
		if (fAntSnippetViewer != null) 
		{
			fAntSnippetViewer.setInput(fTranslatorWorkingCopy);
		}
		if (fOutputTableViewer != null && !fOutputTableViewer.getControl().isDisposed())
		{
			fOutputTableViewer.setInput(fTranslatorWorkingCopy.getHFSOutputs());
		}
		
		// This snapshot is taken once per load. Later radio changes do not update it, so
		// validateBuildFile keeps warning for as long as the selected method differs from a loaded
		// 4.
		previousCallMethod = fTranslatorWorkingCopy.getCallMethod();
	}

	/**
	 * Runs all four checks without stopping at the first failure, so every bad field shows its
	 * message at once. Some sub-checks set the page error indicator themselves. The final call
	 * here overwrites it with the combined result, so a passing later check cannot hide an earlier
	 * failure.
	 */
	@Override
	public boolean validate()
	{
		boolean isValid = true;
		if (!validateMaxRC()) {
			isValid = false;
		}
		
		if (!validateCallMethod()) {
			isValid = false;
		}
		
		if (!validateDefaultOptions()) {
			isValid = false;
		}
		
		if (!validateBuildFile()) {
			isValid = false;
		}
	
		setPageErrorIndicator(!isValid);
		return isValid;
	}
	
	/**
	 * Passes only for trimmed text that isInteger accepts. Examples: '8' passes; '' fails; '-1'
	 * parses but is negative; '2147483648' overflows int, so parseInt throws and the check fails.
	 * The message is bound with the range 0 to Integer.MAX_VALUE.
	 */
	private boolean validateMaxRC() {
		boolean isValid = true;
		if ( (fMaxRCText != null && fMaxRCText.getText().trim().isEmpty() ) || 
				(!fMaxRCText.getText().trim().isEmpty() && !isInteger(fMaxRCText.getText().trim() )) ) {
			addErrorMessage(fMaxRCText, 
					NLS.bind(Messages.GeneralTranslatorEditorPage_ERROR_MUST_BE_INTEGER, 
							Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE)), 
							fMaxRCText);
			isValid = false;
		} else {
			// Clearing on success removes a message left by an earlier bad entry, so the field's
			// state always follows the latest text.
			removeErrorMessage(fMaxRCText, fMaxRCText);
		}
		
		setPageErrorIndicator(!isValid);
		return isValid;
	}

	
	//Validates the input required by the selected call method
	private boolean validateCallMethod() {
		boolean isValid = true;
		
		// The messages of all three call-method fields are cleared first. Switching methods then
		// drops a message left by the method no longer chosen, and only the selected method's
		// field is rechecked below.
		removeErrorMessage(fTranslatorDataDefinitionText, fTranslatorDataDefinitionText);
		removeErrorMessage(fISPFTSOCommandText, fISPFTSOCommandText);
		removeErrorMessage(fAntSnippetViewer, fAntSnippetViewer.getControl());
		
		// This reads the display text, not the model. The pending placeholder set by
		// updateDataDefinitionText therefore already counts as filled in while the label loads.
		if (fCallMethodCalledProgramButton.getSelection()) {
			if (fTranslatorDataDefinitionText.getText().trim().isEmpty()) {
				addErrorMessage(fTranslatorDataDefinitionText, 
						Messages.GeneralTranslatorEditorPage_DATA_SET_DEF_REQUIRED,
							fTranslatorDataDefinitionText);
				isValid = false;
			}
		} else if (fCallMethodISPFTSOButton.getSelection()) {
			//Validate ISPF/TSO requirements
			if (fISPFTSOCommandText.getText().trim().isEmpty()) { 
				addErrorMessage(fISPFTSOCommandText, 
						Messages.GeneralTranslatorEditorPage_ISPF_TSO_COMMAND_REQUIRED,
							fISPFTSOCommandText);
				isValid = false;
			}
		} else if (fCallMethodAntScriptButton.getSelection()) {
			// An empty snippet is reported only once the viewer has its input. When the text has
			// content, or the async load has not yet run, the decision goes to validateAntSnippet
			// instead.
			if (fAntSnippetViewer.getInput() != null && fAntSnippetViewer.getTextWidget().getText().isEmpty()) {
				addErrorMessage(fAntSnippetViewer, 
					Messages.GeneralTranslatorEditorPage_AntSnippetMissingError,
						fAntSnippetViewer.getControl());
				isValid = false;
			} else {
				isValid = validateAntSnippet();
			}
		}
		
		// This sets the indicator from this check alone; validate later replaces it with the
		// result over all checks.
		setPageErrorIndicator(!isValid);
		return isValid;
		
	}
	
	/**
	 * Only warns and always returns true, so a missing SSI option never blocks the page. The
	 * warning appears only while link-edit is checked and hasDefaultOption does not find the
	 * option in the default options text.
	 */
	private boolean validateDefaultOptions() {
		removeErrorMessage(fDefaultCompileOptsText, fDefaultCompileOptsText);
		//Needs to contain SSI(@{ssi_info})
		if (fLinkEditCheckbox.getSelection()) {
			//If checked, then it needs the SSI 
			if (!hasDefaultOption("SSI(@{ssi_info})", fDefaultCompileOptsText.getText())) {
				addWarningMessage(fDefaultCompileOptsText, 
					Messages.GeneralTranslatorEditorPage_SSI_MISSING_WARNING,
						fDefaultCompileOptsText);
			}
		}
		
		return true;
	}
	
	/**
	 * Clears both messages it owns on every run before rechecking. With the build file method
	 * chosen, an empty build file name is an error. With any other method, a loaded method of 4
	 * only raises a warning on the call method section.
	 */
	private boolean validateBuildFile() {
		boolean isOK = true;
		
		//clear previous errors 
		removeErrorMessage(fCallMethodSection, fCallMethodSection);
		removeErrorMessage(buildFileText, buildFileText);
		if (fCallMethodBuildfileButton.getSelection()) {
			if (buildFileText.getText().trim().isEmpty()) {
				addErrorMessage(buildFileText, 
					Messages.GeneralTranslatorEditorPage_BUILDFILE_MISSING_ERROR,
					buildFileText);
				isOK = false;
			}
		} else {
			//The call method was changed away from the build file
			if (previousCallMethod == 4) {
				addWarningMessage(fCallMethodSection, Messages.GeneralTranslatorEditorPage_CHANGED_HFS_CALLMETHOD_WARNING,
						fCallMethodSection);
			}
		}
		return isOK;
	}
	
	/**
	 * Validates the snippet.
	 */
	private boolean validateAntSnippet() {
		// Clears its old message, then asks the viewer for its verdict, but only while the Ant
		// method is chosen. For a detailed message it reads the annotation model that the
		// plug-in's document provider keeps for this working copy. With no problems listed there
		// it still returns the viewer's verdict, which may be false with no message.
		removeErrorMessage(fAntSnippetViewer, fAntSnippetViewer.getControl());
		
		if (fAntSnippetViewer != null && fCallMethodAntScriptButton.getSelection()) {
			if (!fAntSnippetViewer.isScriptValid()) { 
				
				//get the problems
				IAnnotationModel model = CommonDefUIPlugin.getDefault().getDocumentProvider().getAnnotationModel(fTranslatorWorkingCopy);
				if (model instanceof AntSnippetAnnotationModel) {
					AntSnippetAnnotationModel antModel = (AntSnippetAnnotationModel)model; 
					
					List<AntSnippetProblemAnnotation> problems = antModel.getSnippetAnnotations();
					
					if (problems != null && !problems.isEmpty()) {
						StringBuilder errorMessage = null;
						// Example: three problems give the plural header bound with 3, followed by
						// three lines with one problem text each, every line after a platform line
						// separator. A single problem uses the singular header.
						if (problems.size() > 1) {
							errorMessage = new StringBuilder(NLS.bind(Messages.GeneralTranslatorEditorPage_AntSnippetErrorsMessage, Integer.valueOf(problems.size())));
						} else {
							errorMessage = new StringBuilder(Messages.GeneralTranslatorEditorPage_AntSnippetErrorMessage);
						}
					
						if (errorMessage != null) {
							//Add all the problems to the error message
							for (AntSnippetProblemAnnotation problem : problems) {
								errorMessage.append(System.lineSeparator());
								errorMessage.append(problem.getText());
							}
							addErrorMessage(fAntSnippetViewer, errorMessage.toString(), fAntSnippetViewer.getControl());	
						}
						
						// The indicator is set here directly because this path returns before
						// validateCallMethod sets it, for example when called from
						// AntSnippetListener.
						setPageErrorIndicator(true);
						return false;
					} //else ok
				} //else ok
			}
			return fAntSnippetViewer.isScriptValid();
		}
		
		return true;
	}
	
	/**
	 * Determines if an option exists in a set of options  
	 * 
	 * @param option	An option describing an option to search for
	 * @param options	The comma-delimited options to search in
	 * @return true if the option was found
	 */
	private boolean hasDefaultOption(String option, String options) {
		//opts, delimeted by , such as SSI(@{ssi_info}), EP(/usr/lpp/hello, /usr/lpp/goodbye), LIB(/usr/bandit

		String tempOption = option.toLowerCase().trim();
		// Both strings are lower-cased and trimmed, so the match ignores case and outer blanks.
		// Only the first occurrence that indexOf finds is examined; later occurrences are never
		// checked.
		String tempOptions = options.toLowerCase().trim();
		int index = tempOptions.indexOf(tempOption);
		
		if (index == -1) {//Does not exist
			return false;
		} else {
			//we found something
			if (index != 0) { //not at beginning
				//check before ensure that it's after a comma
				if (tempOptions.charAt(index - 1) == ',') {
					return true;
				} else {
					return false;
				}
			} else {
				//we are at the beginning, must end with comma
				if (index + tempOption.length() < tempOptions.length()) {
					if (tempOptions.charAt(index + tempOption.length()) == ',') {
						return true;
					} else {
						return false;
					}
				} else {
					//nothing after it
					return true; 
				}
			}
		}
	}
	
	/**
	 * Rejects negative values as well as non-numbers, so '0' is the smallest accepted text. A
	 * value outside int range makes parseInt throw, which also returns false.
	 */
	private boolean isInteger(String number) {
		try {
			int i = Integer.parseInt(number);
			if ( i < 0 ) {
				return false;
			}
		}
		catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Creates the section controls.
	 * 
	 * @param parent
	 */
	protected void createTranslatorSection(Composite parent) {
		// The order matters. Each section's FormData attaches to the section created just before
		// it, so the sections must be built top to bottom.
		dontSetDirty = true;
		createGeneralSection(parent);
		createCallMethodSection(parent);
		createDataSetSection(parent);
		createVariablesSection(parent);
		createOutputsSection(parent);
		// Runs after every section exists, because it enables and expands controls in all of them.
		// Its setText calls fire modify listeners, and dontSetDirty stops them from marking the
		// fresh page dirty.
		handleCallMethodUpdate();
		dontSetDirty = false;
	}

	/**
	 * Creates the general section controls.
	 * 
	 * @param parent
	 */
	private void createGeneralSection(Composite parent) {
		// Top of the FormLayout stack: 10 pixels from the top and left edges, stretched to the
		// right edge. The next sections attach below it.
		fGeneralSection = fToolkit.createSection(parent, Section.TITLE_BAR);
		// An archived working copy gets a disabled section, which keeps all of its controls from
		// taking input; the other sections do the same.
		if (fTranslatorWorkingCopy != null && fTranslatorWorkingCopy.isArchived()) {
			fGeneralSection.setEnabled(false);
		}
		FormData data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100);
		fGeneralSection.setLayoutData(data);
		fGeneralSection.setLayout(new GridLayout());
		fGeneralSection.setText(Messages.GeneralTranslatorEditorPage_GENERAL_HEADER);
		
		Composite composite = fToolkit.createComposite(fGeneralSection);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL));
		// Three columns: a label, then a field that spans the other two. The non-impacting
		// checkbox spans all three.
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);
		fGeneralSection.setClient(composite);

		Label label = fToolkit.createLabel(composite, Messages.GeneralTranslatorEditorPage_DESCRIPTION_LABEL);
		addTooltipWithWrapping(label, Messages.GeneralTranslatorEditorPage_DESCRIPTION_TOOLTIP, false);
		GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).applyTo(label);

		fDescriptionText = fToolkit.createText(composite, fTranslatorWorkingCopy.getDescription(),
				SWT.V_SCROLL | SWT.MULTI | SWT.BORDER | SWT.WRAP);
		GridDataFactory.fillDefaults().span(2, -1).hint(SWT.DEFAULT, 60)
				.grab(true, false).applyTo(fDescriptionText);
		fDescriptionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Trimmed text goes to the model on every keystroke, so outer blanks are never
				// stored.
				fTranslatorWorkingCopy.setDescription(fDescriptionText.getText().trim());
				setDirty(true);
			}
		});
		
		fNonImpactingCheckbox = fToolkit.createButton(composite, Messages.SystemDefinitionEditorPage_NON_IMPACT_LABEL, SWT.CHECK);
		addTooltipWithWrapping(fNonImpactingCheckbox, Messages.SystemDefinitionEditorPage_NON_IMPACT_DESCRIPTION, false);
		GridDataFactory.fillDefaults().span(3, 1).grab(true, false).applyTo(fNonImpactingCheckbox);
		// Seeded before the listener is added, so this initial setSelection cannot write back into
		// the model.
		fNonImpactingCheckbox.setSelection(fTranslatorWorkingCopy.isNonImpacting());
		fNonImpactingCheckbox.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				fTranslatorWorkingCopy.setNonImpacting(fNonImpactingCheckbox.getSelection());
				setDirty(true);
			}
		});
	}

	/** Holds the options of the called program call method */
	private Composite programOptionsComposite;

	/**
	 * Creates the call method section controls including the radio buttons used to 
	 * call the called program or execute the ant script.
	 * 
	 * @param parent
	 */
	private void createCallMethodSection(Composite parent) {
		// Places every call-method radio and its options in one two-column composite. Each radio
		// is pre-selected from getCallMethod: 0 called program, 1 or 2 ISPF/TSO, 3 Ant, 4 build
		// file. Fields whose model value is shared between methods are seeded only when the loaded
		// method owns that value.
		fCallMethodSection = fToolkit.createSection(parent, Section.TWISTIE | Section.EXPANDED | Section.TITLE_BAR);
		if (fTranslatorWorkingCopy != null && fTranslatorWorkingCopy.isArchived()) {
			fCallMethodSection.setEnabled(false);
		}
		FormData formData = new FormData();
		formData.top = new FormAttachment(fGeneralSection, 10);
		formData.left = new FormAttachment(0, 10);
		formData.right = new FormAttachment(100);
		fCallMethodSection.setLayoutData(formData);
		fCallMethodSection.setLayout(new GridLayout(1, false));
		fCallMethodSection.setText(Messages.GeneralTranslatorEditorPage_CALL_METHOD_GROUP_LABEL); //"Call method";

		Composite composite = fToolkit.createComposite(fCallMethodSection);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(composite);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(composite);
		fCallMethodSection.setClient(composite);
		
		fCallMethodCalledProgramButton = createCallMethodButton(composite, 
			Messages.GeneralTranslatorEditorPage_CALLED_PROGRAM_LABEL, //"Called load module or method" 
			SWT.RADIO);
		GridDataFactory.fillDefaults().span(2, -1).indent(3, -1).applyTo(fCallMethodCalledProgramButton);
			
		if (fTranslatorWorkingCopy.getCallMethod() == 0) {
			fCallMethodCalledProgramButton.setSelection(true);
		}
		
		//composite related to Called Program
		programOptionsComposite = fToolkit.createComposite(composite);
		GridDataFactory.fillDefaults().grab(true, false).span(2, -1).applyTo(programOptionsComposite);
		GridLayoutFactory.fillDefaults().numColumns(3).equalWidth(false).applyTo(programOptionsComposite);

		fTranslatorDataDefinitionLabel = fToolkit.createLabel(programOptionsComposite,
				Messages.GeneralTranslatorEditorPage_TRANSLATOR_DATADEF_LABEL);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent(20, -1).applyTo(fTranslatorDataDefinitionLabel); 
		addTooltipWithWrapping(fTranslatorDataDefinitionLabel, Messages.GeneralTranslatorEditorPage_TRANSLATOR_DATADEF_TOOLTIP, false);

		// Starts empty and read-only. updateDataDefinitionText shows a pending text and then the
		// label of the referenced definition, when one is set.
		fTranslatorDataDefinitionText = fToolkit.createText(programOptionsComposite, "");  //$NON-NLS-1$
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fTranslatorDataDefinitionText);
		fTranslatorDataDefinitionText.setEditable(false);
		addTooltipWithWrapping(fTranslatorDataDefinitionText, Messages.GeneralTranslatorEditorPage_TRANSLATOR_DATADEF_TOOLTIP, false);
		updateDataDefinitionText();

		fBrowseButton = fToolkit.createButton(programOptionsComposite, Messages.GeneralTranslatorEditorPage_BROWSE_BUTTON_WITH_ELLIPSIS,
				SWT.PUSH);
		GridDataFactory.fillDefaults().grab(false, false).applyTo(fBrowseButton);
		fBrowseButton.addSelectionListener(getBrowseButtonSelectionListener());

		fDefaultCompileOptsLabel = fToolkit.createLabel(programOptionsComposite, 
				Messages.GeneralTranslatorEditorPage_DEFAULT_COMPILE_OPTS_LABEL);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent(20, -1).applyTo(fDefaultCompileOptsLabel); 
		addTooltipWithWrapping(fDefaultCompileOptsLabel, Messages.GeneralTranslatorEditorPage_DEFAULT_COMPILE_OPTS_TOOLTIP, false);
		
		fDefaultCompileOptsText = fToolkit.createText(programOptionsComposite, null);
		GridDataFactory.fillDefaults().grab(true, false).span(2, -1).applyTo(fDefaultCompileOptsText);
		addTooltipWithWrapping(fDefaultCompileOptsText, Messages.GeneralTranslatorEditorPage_DEFAULT_COMPILE_OPTS_TOOLTIP, false);
		
		// Default options also back buildReturnPropsText for method 4. Seeding only for method 0
		// keeps a build file's return properties out of this field.
		if (fTranslatorWorkingCopy.getCallMethod() == 0) { //Set the value
			fDefaultCompileOptsText.setText(fTranslatorWorkingCopy.getDefaultOptions());
		}
		
		fDefaultCompileOptsText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				fTranslatorWorkingCopy.setDefaultOptions(fDefaultCompileOptsText.getText().trim());
				setDirty(true);
				// Revalidates on each keystroke, because the SSI warning depends on this text and
				// on the link-edit box.
				validateDefaultOptions();
			}
		});
		
		fDDListLabel = fToolkit.createLabel(programOptionsComposite, Messages.GeneralTranslatorEditorPage_DD_NAMES_LIST_LABEL);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent(20, -1).applyTo(fDDListLabel); 
		addTooltipWithWrapping(fDDListLabel, Messages.GeneralTranslatorEditorPage_DD_NAMES_LIST_TOOLTIP, false);
		
		fDDList = fToolkit.createText(programOptionsComposite, null);
		GridDataFactory.fillDefaults().grab(true, false).span(2, -1).applyTo(fDDList);
		addTooltipWithWrapping(fDDList, Messages.GeneralTranslatorEditorPage_DD_NAMES_LIST_TOOLTIP, false);
		if (fTranslatorWorkingCopy.getCallMethod() == 0 ) { //set the value
			fDDList.setText(fTranslatorWorkingCopy.getDdNameList());
		}
		
		fDDList.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				fTranslatorWorkingCopy.setDdNameList(fDDList.getText().trim());
				setDirty(true);
			}
		});	
		
		fLinkEditCheckbox = fToolkit.createButton(programOptionsComposite, Messages.GeneralTranslatorEditorPage_LINKEDIT_LABEL,
				SWT.CHECK | SWT.FLAT);
		GridDataFactory.fillDefaults().span(2, -1).grab(true, false).indent(20, -1).applyTo(fLinkEditCheckbox);
		addTooltipWithWrapping(fLinkEditCheckbox, Messages.GeneralTranslatorEditorPage_LINKEDIT_TOOLTIP, false);
		// The link-edit state is independent of call method, so it is seeded without checking
		// getCallMethod.
		fLinkEditCheckbox.setSelection(fTranslatorWorkingCopy.isLinkEdit());
		fLinkEditCheckbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fTranslatorWorkingCopy.setLinkEdit(fLinkEditCheckbox.getSelection());
				setDirty(true);
				//run validation
				validateDefaultOptions();
			}
		});
		
		fCallMethodISPFTSOButton = createCallMethodButton(composite, 
				Messages.GeneralTranslatorEditorPage_ISPF_TSO_LABEL, //Use ISPF or TSO", 
				SWT.RADIO);
		GridDataFactory.fillDefaults().span(2, -1).indent(3, -1).applyTo(fCallMethodISPFTSOButton);
		
		// Methods 1 and 2 both select this radio. The ISPF and TSO buttons below tell them apart.
		if (fTranslatorWorkingCopy.getCallMethod() == 1
			|| fTranslatorWorkingCopy.getCallMethod() == 2) {
			fCallMethodISPFTSOButton.setSelection(true);
		}
		
		compositeISPFTSO = fToolkit.createComposite(composite);
		GridDataFactory.fillDefaults().span(2, -1).applyTo(compositeISPFTSO);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(compositeISPFTSO);
	
		//Determine whether to use ISPF or TSO if ISPF/TSO is selected
		Composite compositeISPFTSORadio = fToolkit.createComposite(compositeISPFTSO);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent(20, 0).grab(true, false).span(2, 1).applyTo(compositeISPFTSORadio);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(compositeISPFTSORadio);
		
		fISPFButton = createISPFTSOButton(compositeISPFTSORadio, 
				Messages.GeneralTranslatorEditorPage_ISPF_LABEL, //ISPF
				SWT.RADIO);
		GridDataFactory.fillDefaults().applyTo(fISPFButton);
				
		fTSOButton = createISPFTSOButton(compositeISPFTSORadio, 
				Messages.GeneralTranslatorEditorPage_TSO_LABEL, //TSO
				SWT.RADIO);
		GridDataFactory.fillDefaults().applyTo(fTSOButton);
		
		//Set as selected one
		if (fTranslatorWorkingCopy.getCallMethod() == 2) {
			// TSO is pre-selected only for method 2. Every other method selects ISPF, so the pair
			// always has one selection, even while another call method is active.
			fTSOButton.setSelection(true);
		} else {
			fISPFButton.setSelection(true); //default
		}
		
		fISPFTSOCommandLabel = fToolkit.createLabel(compositeISPFTSO, 
				Messages.GeneralTranslatorEditorPage_ISPF_TSO_COMMAND_MEMBER_LABEL);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent(20, -1).applyTo(fISPFTSOCommandLabel); 
		addTooltipWithWrapping(fISPFTSOCommandLabel, Messages.GeneralTranslatorEditorPage_ISPF_TSO_COMMAND_MEMBER_TOOLTIP, false);
		
		// The command member is shared with the build file field, so it is shown here only for
		// methods 1 and 2 and left empty otherwise.
		String ispfTSOCommandText =  ""; //$NON-NLS-1$
		if (fTranslatorWorkingCopy.getCallMethod() == 1 
				|| fTranslatorWorkingCopy.getCallMethod() == 2) {
			ispfTSOCommandText = fTranslatorWorkingCopy.getCommandMember();
		}
		
		fISPFTSOCommandText = fToolkit.createText(compositeISPFTSO, ispfTSOCommandText);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fISPFTSOCommandText);
		addTooltipWithWrapping(fISPFTSOCommandText, Messages.GeneralTranslatorEditorPage_ISPF_TSO_COMMAND_MEMBER_TOOLTIP, false);
				
		fISPFTSOCommandText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				fTranslatorWorkingCopy.setCommandMember(fISPFTSOCommandText.getText().trim());
				setDirty(true);
				// Calls the full page validation, because the call-method check needs the command
				// text to be non-empty.
				validate();
			}
		});
		
		/* ISPF Log Outputs */
		fISPFLogPublishLabel = fToolkit.createLabel(compositeISPFTSO,
				Messages.GeneralTranslatorEditorPage_ISPF_LOG_PUBLISH_TYPE);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent(20, -1).applyTo(fISPFLogPublishLabel);
		Composite ispfPublishTypeComposite = fToolkit.createComposite(compositeISPFTSO);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(ispfPublishTypeComposite);
		GridLayoutFactory.fillDefaults().numColumns(4).applyTo(ispfPublishTypeComposite);
		
		fISPFLogPublishInherited = createISPFPublishTypeButton(ispfPublishTypeComposite,
				Messages.DDAllocationDialog_PUBLISH_INHERIT_LABEL,
				Messages.GeneralTranslatorEditorPage_ISPF_LOG_PUBLISH_INHERIT_TOOLTIP, SWT.RADIO | SWT.LEFT);
		GridDataFactory.fillDefaults().applyTo(fISPFLogPublishInherited);
		
		fISPFLogPublishNever = createISPFPublishTypeButton(ispfPublishTypeComposite,
				Messages.DDAllocationDialog_PUBLISH_NEVER_LABEL,
				Messages.GeneralTranslatorEditorPage_ISPF_LOG_PUBLISH_NEVER_TOOLTIP, SWT.RADIO | SWT.LEFT);
		GridDataFactory.fillDefaults().applyTo(fISPFLogPublishNever);
		
		fISPFLogPublishAlways = createISPFPublishTypeButton(ispfPublishTypeComposite,
				Messages.DDAllocationDialog_PUBLISH_ALWAYS_LABEL,
				Messages.GeneralTranslatorEditorPage_ISPF_LOG_PUBLISH_ALWAYS_TOOLTIP, SWT.RADIO | SWT.LEFT);
		GridDataFactory.fillDefaults().applyTo(fISPFLogPublishAlways);
		
		fISPFLogPublishOnError = createISPFPublishTypeButton(ispfPublishTypeComposite,
				Messages.DDAllocationDialog_PUBLISH_ON_ERROR_LABEL,
				Messages.GeneralTranslatorEditorPage_ISPF_LOG_PUBLISH_ON_ERROR_TOOLTIP, SWT.RADIO | SWT.LEFT);
		GridDataFactory.fillDefaults().applyTo(fISPFLogPublishOnError);
		
		fISPFLogConsolidateLabel = fToolkit.createLabel(compositeISPFTSO,
				Messages.GeneralTranslatorEditorPage_ISPF_LOG_CONSOLIDATE);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent(20, -1).applyTo(fISPFLogConsolidateLabel);
		
		Composite ispfConsolidateComposite = fToolkit.createComposite(compositeISPFTSO);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(ispfConsolidateComposite);
		GridLayoutFactory.fillDefaults().numColumns(4).applyTo(ispfConsolidateComposite);
		
		fISPFLogConsolidateInherited = createISPFConsolidateButton(ispfConsolidateComposite,
				Messages.DDAllocationDialog_CONSOLIDATE_INHERIT_LABEL,
				Messages.GeneralTranslatorEditorPage_ISPF_LOG_CONSOLIDATE_INHERIT_TOOLTIP, SWT.RADIO | SWT.LEFT);
		GridDataFactory.fillDefaults().applyTo(fISPFLogConsolidateInherited);
		
		fISPFLogConsolidateNever = createISPFConsolidateButton(ispfConsolidateComposite,
				Messages.DDAllocationDialog_CONSOLIDATE_NEVER_LABEL,
				Messages.GeneralTranslatorEditorPage_ISPF_LOG_CONSOLIDATE_NEVER_TOOLTIP, SWT.RADIO | SWT.LEFT);
		GridDataFactory.fillDefaults().applyTo(fISPFLogConsolidateNever);
		
		fISPFLogConsolidateAlways = createISPFConsolidateButton(ispfConsolidateComposite,
				Messages.DDAllocationDialog_CONSOLIDATE_ALWAYS_LABEL,
				Messages.GeneralTranslatorEditorPage_ISPF_LOG_CONSOLIDATE_ALWAYS_TOOLTIP, SWT.RADIO | SWT.LEFT);
		GridDataFactory.fillDefaults().applyTo(fISPFLogConsolidateAlways);
		
		fISPFLogConsolidateOnSuccess = createISPFConsolidateButton(ispfConsolidateComposite,
				Messages.DDAllocationDialog_CONSOLIDATE_ON_SUCCESS_LABEL,
				Messages.GeneralTranslatorEditorPage_ISPF_LOG_CONSOLIDATE_ON_SUCCESS_TOOLTIP, SWT.RADIO | SWT.LEFT);
		GridDataFactory.fillDefaults().applyTo(fISPFLogConsolidateOnSuccess);
		
		fISPFLogCompact = fToolkit.createButton(compositeISPFTSO,
				Messages.GeneralTranslatorEditorPage_ISPF_LOG_COMPACT, SWT.CHECK);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.CENTER).indent(20, -1).span(2, 1).applyTo(fISPFLogCompact);
		addTooltipWithWrapping(fISPFLogCompact, Messages.GeneralTranslatorEditorPage_ISPF_LOG_COMPACT_TOOLTIP, false);
		fISPFLogCompact.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fTranslatorWorkingCopy.setISPFLogCompact(fISPFLogCompact.getSelection());
				setDirty(true);
			}
		});
		
		// Maps the stored publish type onto the radios. Any value other than 0, 2 or 3 selects
		// Inherited, which the listener later writes back as 1.
		switch (fTranslatorWorkingCopy.getISPFLogPublishType()) {
		case 0:
			fISPFLogPublishNever.setSelection(true);
			break;
		case 2:
			fISPFLogPublishAlways.setSelection(true);
			break;
		case 3:
			fISPFLogPublishOnError.setSelection(true);
			break;
		default:
			fISPFLogPublishInherited.setSelection(true);
			break;
		}
		
		// Any value other than 1, 2 or 3, including 0, selects Inherited, which matches the 0 the
		// consolidate listener writes for it.
		switch (fTranslatorWorkingCopy.getISPFLogConsolidate()) {
		case 1:
			fISPFLogConsolidateNever.setSelection(true);
			break;
		case 2:
			fISPFLogConsolidateAlways.setSelection(true);
			break;
		case 3:
			fISPFLogConsolidateOnSuccess.setSelection(true);
			break;
		default:
			fISPFLogConsolidateInherited.setSelection(true);
			break;
		}
		
		fISPFLogCompact.setSelection(fTranslatorWorkingCopy.isISPFLogCompact());
		
		// Must run after the radios are selected above, since it reads the ISPF/TSO radio and the
		// Never radio to decide what to enable.
		updateISPFGatewayLogEnablement();
		
		fCallMethodAntScriptButton = createCallMethodButton(composite, 
				Messages.GeneralTranslatorEditorPage_ANT_LABEL,
				SWT.RADIO);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.BEGINNING).span(1, -1).indent(3, -1).applyTo(fCallMethodAntScriptButton);
		if (fTranslatorWorkingCopy.getCallMethod() == 3) {
			fCallMethodAntScriptButton.setSelection(true);
		}
		
		// The Ant subsection and the build file radio sit between the ISPF group and the Max RC
		// row, in the same two-column composite.
		createAntScriptSubSection(composite);

		createBuildFileSubSection(composite);

		Label maxLabel = fToolkit.createLabel(composite, Messages.GeneralTranslatorEditorPage_MAX_RC_LABEL);
		GridDataFactory.fillDefaults().indent(3, -1).applyTo(maxLabel); 
		addTooltipWithWrapping(maxLabel, Messages.GeneralTranslatorEditorPage_MAX_RC_TOOLTIP, false);
		
		fMaxRCText = fToolkit.createText(composite, Integer.toString(fTranslatorWorkingCopy.getMaxRC()));
		GridDataFactory.fillDefaults().grab(true, false).indent(3, -1).applyTo(fMaxRCText);
		addTooltipWithWrapping(fMaxRCText, Messages.GeneralTranslatorEditorPage_MAX_RC_TOOLTIP, false);
		fMaxRCText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				//validate MaxRC
				if (validateMaxRC()) {
					// The model is updated only for text that passed validateMaxRC. An invalid
					// entry leaves the previous value in the working copy, though the page is
					// still marked dirty.
					fTranslatorWorkingCopy.setMaxRC(new Integer(fMaxRCText.getText().trim()));
				}
				setDirty(true);
			}
		});
	}
	
	/**
	 * Creates the controls for calling a build file.
	 * 
	 * @param parent
	 */
	private void createBuildFileSubSection(Composite parent) {
		
		// Receives the call-method section's composite, so this radio belongs to the same radio
		// group as the other three call methods.
		fCallMethodBuildfileButton = createCallMethodButton(parent, 
				Messages.GeneralTranslatorEditorPage_CALLED_BUILDFILE_LABEL, 
				SWT.RADIO);
		GridDataFactory.fillDefaults().span(2, -1).indent(3, -1).applyTo(fCallMethodBuildfileButton);
		if (fTranslatorWorkingCopy.getCallMethod() == 4) {
			fCallMethodBuildfileButton.setSelection(true);
		}
		
		//build file options
		buildfileOptionsComposite = fToolkit.createComposite(parent);
		GridDataFactory.fillDefaults().grab(true, false).span(2, -1).indent(15, -1).applyTo(buildfileOptionsComposite);
		GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).applyTo(buildfileOptionsComposite);
		
		//prompt
		buildFileSectionLabel = new Text(buildfileOptionsComposite, SWT.READ_ONLY);
		buildFileSectionLabel.setText(Messages.GeneralTranslatorEditorPage_CALLED_BUILDFILE_PROMPT);
		// Uses the editor toolkit's title colour so the prompt reads as a heading inside the
		// options composite.
		buildFileSectionLabel.setForeground(getEditor().getToolkit().getColors().getColor(IFormColors.TITLE));
		GridDataFactory.fillDefaults().span(2, -1).indent(0, -1).grab(true, false).applyTo(buildFileSectionLabel);
		
		createBuildFileWidgets(buildfileOptionsComposite);
		createBuildTargetWidgets(buildfileOptionsComposite);
	}
	
	protected void createBuildFileWidgets(Composite parent) {
		
		buildFileLabel = fToolkit.createLabel(parent, Messages.GeneralTranslatorEditorPage_BUILD_FILE_LABEL);

		// The command member is reused for the build file name, so it is shown only when the
		// loaded method is 4.
		String defaultText = (fTranslatorWorkingCopy.getCallMethod() == 4) ?
				fTranslatorWorkingCopy.getCommandMember() : "";
		
		buildFileText = fToolkit.createText(parent, defaultText);
		GridDataFactory.fillDefaults().span(1, -1).indent(3, -1).applyTo(buildFileText);
		addTooltipWithWrapping(buildFileText, Messages.GeneralTranslatorEditorPage_BUILD_FILE_TOOLTIP, true);

		buildFileText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Writes the same model field as fISPFTSOCommandText, so whichever of the two is
				// edited last decides the stored command member.
				fTranslatorWorkingCopy.setCommandMember(buildFileText.getText().trim());
				setDirty(true);
				validate();
			}
		});

	}

	protected void createBuildTargetWidgets(Composite parent) {

		buildTargetsLabel =  fToolkit.createLabel(parent, Messages.GeneralTranslatorEditorPage_BUILD_FILE_TARGETS_LABEL);

		// Targets are stored in the DD name list field, which fDDList also edits for method 0.
		String defaultTargetText = (fTranslatorWorkingCopy.getCallMethod() == 4) ?
				fTranslatorWorkingCopy.getDdNameList() : "";

		buildTargetsText = fToolkit.createText(parent, defaultTargetText);
		GridDataFactory.fillDefaults().span(1, -1).indent(3, -1).applyTo(buildTargetsText);
		addTooltipWithWrapping(buildTargetsText, Messages.GeneralTranslatorEditorPage_BUILD_FILE_TARGETS_TOOLTIP, true);

		buildTargetsText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				fTranslatorWorkingCopy.setDdNameList(buildTargetsText.getText().trim());
				setDirty(true);
			}
		});

		buildReturnPropsLabel = fToolkit.createLabel(parent, Messages.GeneralTranslatorEditorPage_BUILD_FILE_RETURN_LABEL);

		if (fTranslatorWorkingCopy.getCallMethod() == 4 )
		{ //set the value
			buildTargetsText.setText(fTranslatorWorkingCopy.getDdNameList());
		}

		// Return properties are stored in the default options field, which fDefaultCompileOptsText
		// also edits for method 0.
		String defaultReturnText = (fTranslatorWorkingCopy.getCallMethod() == 4) ?
				fTranslatorWorkingCopy.getDefaultOptions() : "";
		buildReturnPropsText = fToolkit.createText(parent, defaultReturnText);
		GridDataFactory.fillDefaults().span(1, -1).indent(3, -1).applyTo(buildReturnPropsText);
		addTooltipWithWrapping(buildReturnPropsText, Messages.GeneralTranslatorEditorPage_BUILD_FILE_RETURN_TOOLTIP, true);

		buildReturnPropsText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				fTranslatorWorkingCopy.setDefaultOptions(buildReturnPropsText.getText().trim());
				setDirty(true);
			}
		});
	}

	/**
	 * Attaches a tooltip whose markup is always the given fixed string. When the superclass finds
	 * no element under the pointer, the control itself is used, so the tip shows anywhere over the
	 * control.
	 */
	public static void addTooltipWithWrapping(final Control control, final String tooltip, boolean isFocusable) {
		new TooltipSupport(control, isFocusable, false, true) {
			protected String getMarkup(Object element, boolean isFocus) {
				return tooltip;
			}

			public Object getElement(Control control, int x, int y) {
				Object o = super.getElement(control, x, y);
				if (o == null) {
					o = control;
				}
				return o;
			}};
	}

	/**Creates the section with the ant script text entry.
	 * 
	 * @param parent
	 */
	private void createAntScriptSubSection(Composite parent)
	{
		// Created without the EXPANDED style, so it starts collapsed. handleCallMethodUpdate
		// expands and enables it only when the Ant method is chosen.
		fAntSubSection = fToolkit.createSection(parent, Section.TWISTIE | Section.TITLE_BAR);
		if (fTranslatorWorkingCopy != null && fTranslatorWorkingCopy.isArchived())
		{
			fAntSubSection.setEnabled(false);
		}
		GridDataFactory.fillDefaults().grab(true, true).applyTo(fAntSubSection);
		GridLayoutFactory.fillDefaults().numColumns(1).spacing(10, -1).applyTo(fAntSubSection);
		fAntSubSection.setText(Messages.GeneralTranslatorEditorPage_ANT_LABEL);

		Composite container = fToolkit.createComposite(fAntSubSection);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(container);
		GridLayoutFactory.fillDefaults().numColumns(1).spacing(10, -1).applyTo(container);
		fAntSubSection.setClient(container);
		
		// Built with the plug-in's document provider, the same provider validateAntSnippet asks
		// for the annotation model.
		fAntSnippetViewer = new AntSnippetViewer(container, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION, CommonDefUIPlugin.getDefault().getDocumentProvider());
		fAntSnippetViewer.configure(new AntSnippetSourceViewerConfiguration(fAntSnippetViewer));
		Control control = fAntSnippetViewer.getControl();
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Sizes the editor to ten text lines, computed from the line height of the widget's
		// current font.
		data.heightHint = fAntSnippetViewer.getTextWidget().getLineHeight() * 10;
		control.setLayoutData(data);		
	}
	
	/**
	 * Creates the DatasetControl that represents the concatenations and associated dd's
	 * 
	 * @param parent
	 */
	private void createDataSetSection(Composite parent)
	{
		// Attached 10 pixels below the call-method section in the FormLayout stack.
		fDataSetSection =  fToolkit.createSection(parent, Section.TWISTIE | Section.EXPANDED | Section.TITLE_BAR);
		if (fTranslatorWorkingCopy != null && fTranslatorWorkingCopy.isArchived())
		{
			fDataSetSection.setEnabled(false);
		}
		FormData formData = new FormData();
		formData.top = new FormAttachment(fCallMethodSection, 10);
		formData.left = new FormAttachment(0, 10);
		formData.right = new FormAttachment(100);
		fDataSetSection.setLayoutData(formData);
		fDataSetSection.setLayout(new GridLayout(1, false));
		fDataSetSection.setText(Messages.GeneralTranslatorEditorPage_DatasetProperties);

		datasetComposite = fToolkit.createComposite(fDataSetSection);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(datasetComposite);
		GridLayoutFactory.fillDefaults().numColumns(3).spacing(10, -1).applyTo(datasetComposite);
		fDataSetSection.setClient(datasetComposite);
		
		Composite composite = fToolkit.createComposite(datasetComposite);
		// A width hint of 1 combined with grab lets the composite take its width from the section,
		// not from the preferred width of its contents.
		GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).hint(1, -1).applyTo(composite);
		GridLayoutFactory.fillDefaults().numColumns(3).equalWidth(false).applyTo(composite);
		
		// dataset concatenations
		Text concatsLabel = new Text(composite, SWT.WRAP | SWT.READ_ONLY);
		concatsLabel.setText(Messages.GeneralTranslatorEditorPage_CONCATS_LABEL);
		GridDataFactory.fillDefaults().span(3, -1).indent(3, 5).applyTo(concatsLabel);
		addTooltipWithWrapping(concatsLabel, Messages.GeneralTranslatorEditorPage_CONCATS_TOOLTIP, false);
		
		// Reports edits through fConcatsListener, which only marks the page dirty. Its data
		// arrives later in handleSetWorkingCopyAsync.
		fConcatsControl = new ConcatenationsControl(composite, fToolkit, null, getTeamRepository(), getSystemDefinitionCache(), isEditable());
		fConcatsControl.addListener(fConcatsListener);
		
		// dd allocations
		Text ddAllocsLabel = new Text(composite, SWT.WRAP | SWT.READ_ONLY);
		ddAllocsLabel.setText(Messages.GeneralTranslatorEditorPage_DD_ALLOCATIONS_LABEL);
		GridDataFactory.fillDefaults().span(3, -1).indent(3, 5).applyTo(ddAllocsLabel);
		addTooltipWithWrapping(ddAllocsLabel, Messages.GeneralTranslatorEditorPage_DD_ALLOCATIONS_TOOLTIP, false);
		
		// Also gets the working copy's variable list at construction. Its concatenations and DD
		// allocations arrive later, in handleSetWorkingCopyAsync.
		fDDAllocationsControl = new DDAllocationsControl(composite, fToolkit, 
				null, fTranslatorWorkingCopy.getVariables(), getTeamRepository(), isEditable(), getSystemDefinitionCache());
		fDDAllocationsControl.addListener(fDatasetDefsListener);

		// disable if using an ANT snippet or a build file
		boolean enabled = fCallMethodAntScriptButton == null
				|| fCallMethodBuildfileButton == null
				|| !fCallMethodBuildfileButton.getSelection()
				&& !fCallMethodAntScriptButton.getSelection();
	
		// && binds tighter than ||, so the section is enabled unless the Ant or build file radio
		// is selected. handleCallMethodUpdate recomputes this once every section exists.
		fDataSetSection.setEnabled(enabled);
		fDataSetSection.setExpanded(enabled);
		
		// The contributed type checkbox, when any, sits at the bottom of the data set area and
		// spans its three columns.
		createContributedTranslatorTypesWidget(composite);
		
	}

	private void createVariablesSection(Composite parent) {

		// Attached below the data set section. It holds the variable table and its Add, Edit and
		// Remove buttons.
		fVariablesSection =  fToolkit.createSection(parent, Section.TWISTIE | Section.DESCRIPTION | Section.EXPANDED | Section.TITLE_BAR);
		if (fTranslatorWorkingCopy != null && fTranslatorWorkingCopy.isArchived())
		{
			fVariablesSection.setEnabled(false);
		}
		FormData data = new FormData();
		data.top = new FormAttachment(fDataSetSection, 10);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100);
		fVariablesSection.setLayoutData(data);
		fVariablesSection.setLayout(new GridLayout(1, false));
		fVariablesSection.setText(Messages.GeneralTranslatorEditorPage_Variables);
		fVariablesSection.setDescription(Messages.GeneralTranslatorEditorPage_VariablesTableTooltip);

		Composite composite = fToolkit.createComposite(fVariablesSection);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(4, false));
		fVariablesSection.setClient(composite);
		
		createVariableTable(composite);

	}
	
	private void createOutputsSection(Composite parent) {
		// Last section of the stack, attached below the variables section.
		fOutputsSection =  fToolkit.createSection(parent, Section.TWISTIE | Section.DESCRIPTION | Section.EXPANDED | Section.TITLE_BAR);
		if (fTranslatorWorkingCopy != null && fTranslatorWorkingCopy.isArchived())
		{
			fOutputsSection.setEnabled(false);
		}
		FormData data = new FormData();
		data.top = new FormAttachment(fVariablesSection, 10);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100);
		fOutputsSection.setLayoutData(data);
		fOutputsSection.setLayout(new GridLayout(1, false));
		fOutputsSection.setText(Messages.GeneralTranslatorEditorPage_Outputs);
		fOutputsSection.setDescription(Messages.GeneralTranslatorEditorPage_OutputsTableTooltip);

		Composite composite = fToolkit.createComposite(fOutputsSection);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(4, false));
		fOutputsSection.setClient(composite);
		
		createOutputTable(composite);

		// The mirror of the data set rule: enabled unless the called-program or ISPF/TSO radio is
		// selected.
		boolean enabled = fCallMethodCalledProgramButton == null
				|| fCallMethodISPFTSOButton == null
				|| !fCallMethodCalledProgramButton.getSelection()
				&& !fCallMethodISPFTSOButton.getSelection();
	
		fOutputsSection.setEnabled(enabled);
		fOutputsSection.setExpanded(enabled);
	}

	/**
	 * The listener reads the whole publish group rather than the event source. SWT also notifies
	 * the radio that loses selection, and whichever event comes last leaves the model matching the
	 * checked radio.
	 */
	private Button createISPFPublishTypeButton(Composite parent, String text,
			String toolTip, int style) {
		final Button radioButton = new Button(parent, style);
		radioButton.setText(text);
		radioButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int value;
				if (fISPFLogPublishAlways.getSelection()) {
					value = 2;
				} else if (fISPFLogPublishNever.getSelection()) {
					value = 0;
				} else if (fISPFLogPublishOnError.getSelection()) {
					value = 3;
				} else {
					// Inherited is the fallback, so 1 is written whenever none of the other three
					// radios is checked.
					value = 1;
				}
				
				fTranslatorWorkingCopy.setISPFLogPublishType(value);
				setDirty(true);
				// Refreshes enablement, because choosing or leaving Never switches the consolidate
				// and compact controls off or on.
				updateISPFGatewayLogEnablement();
			}
		});
		addTooltipWithWrapping(radioButton, toolTip, false);
		return radioButton;
	}

	/**
	 * Publish radios follow only the ISPF/TSO radio. Consolidate and compact also need a publish
	 * type other than Never. Example: ISPF/TSO with Never leaves only the four publish radios
	 * usable.
	 */
	private void updateISPFGatewayLogEnablement() {
		boolean isISPForTSO = fCallMethodISPFTSOButton.getSelection();
		boolean isNeverPublish = fISPFLogPublishNever.getSelection();
		fISPFLogPublishLabel.setEnabled(isISPForTSO);
		fISPFLogPublishAlways.setEnabled(isISPForTSO);
		fISPFLogPublishNever.setEnabled(isISPForTSO);
		fISPFLogPublishInherited.setEnabled(isISPForTSO);
		fISPFLogPublishOnError.setEnabled(isISPForTSO);
		fISPFLogConsolidateAlways.setEnabled(isISPForTSO && !isNeverPublish);
		fISPFLogConsolidateInherited.setEnabled(isISPForTSO && !isNeverPublish);
		fISPFLogConsolidateLabel.setEnabled(isISPForTSO && !isNeverPublish);
		fISPFLogConsolidateNever.setEnabled(isISPForTSO && !isNeverPublish);
		fISPFLogConsolidateOnSuccess.setEnabled(isISPForTSO && !isNeverPublish);
		fISPFLogCompact.setEnabled(isISPForTSO && !isNeverPublish);
	}

	private Button createISPFConsolidateButton(Composite parent, String text,
			String toolTip, int style) {
		final Button radioButton = new Button(parent, style);
		radioButton.setText(text);
		radioButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Starts at 0, which stays when Inherited or no consolidate radio is checked.
				int value = 0;
				if (fISPFLogConsolidateAlways.getSelection()) {
					value = 2;
				} else if (fISPFLogConsolidateNever.getSelection()) {
					value = 1;
				} else if (fISPFLogConsolidateOnSuccess.getSelection()) {
					value = 3;
				}
				
				fTranslatorWorkingCopy.setISPFLogConsolidate(value);
				setDirty(true);
			}
		});
		addTooltipWithWrapping(radioButton, toolTip, false);
		return radioButton;
	}
	
	/**
	 * Every call-method radio shares this listener, which derives the method from the whole group.
	 * When none of the first three is selected, 4 is written. Under ISPF/TSO the current TSO
	 * button picks 2 and otherwise 1.
	 */
	private Button createCallMethodButton(Composite parent, String text, int style) {
		Button button = fToolkit.createButton(parent, text, style);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (fCallMethodCalledProgramButton.getSelection()) {
					fTranslatorWorkingCopy.setCallMethod(0);
				} else if (fCallMethodISPFTSOButton.getSelection()) {
					if (fTSOButton.getSelection()) {
						fTranslatorWorkingCopy.setCallMethod(2);
					} else {
						fTranslatorWorkingCopy.setCallMethod(1);
					}
				} else if (fCallMethodAntScriptButton.getSelection()) {
					fTranslatorWorkingCopy.setCallMethod(3);	
				} else { //fCallMethodBuildfileButton
					fTranslatorWorkingCopy.setCallMethod(4);
				}
				
				// Updates enablement before validate runs, so the checks see the new method's
				// fields and sections.
				handleCallMethodUpdate();
				setDirty(true);
				validate();
			}
		});
		return button;
	}
	
	/**
	 * Changes only the call method number. These buttons are enabled only under the ISPF/TSO
	 * method, so they cannot switch a different method to 1 or 2.
	 */
	private Button createISPFTSOButton(Composite parent, String text, int style) {
		Button button = fToolkit.createButton(parent, text, style);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) { 
				if (fTSOButton.getSelection()) {
					fTranslatorWorkingCopy.setCallMethod(2);
				} else if (fISPFButton.getSelection()) {
					fTranslatorWorkingCopy.setCallMethod(1);
				}
				setDirty(true);
				validate();
			}
		});
		return button;
	}
	
	/**
	 * Enables exactly the option controls of the selected call method and expands the matching
	 * sections. It then rewrites the visible texts of that method's fields, so their listeners
	 * store what the user sees back into the shared model fields.
	 */
	private void handleCallMethodUpdate() {
		boolean programSelected = fCallMethodCalledProgramButton.getSelection();
		fTranslatorDataDefinitionLabel.setEnabled(programSelected);
		fTranslatorDataDefinitionText.setEnabled(programSelected);
		fLinkEditCheckbox.setEnabled(programSelected);
		fBrowseButton.setEnabled(programSelected);
		fDefaultCompileOptsText.setEnabled(programSelected);
		fDefaultCompileOptsLabel.setEnabled(programSelected);
		fDDList.setEnabled(programSelected);
		fDDListLabel.setEnabled(programSelected);
		
		boolean ispfTSOSelected = fCallMethodISPFTSOButton.getSelection();
		fISPFTSOCommandText.setEnabled(ispfTSOSelected);
		fISPFTSOCommandLabel.setEnabled(ispfTSOSelected);
		fISPFButton.setEnabled(ispfTSOSelected);
		fTSOButton.setEnabled(ispfTSOSelected);
		updateISPFGatewayLogEnablement();
		
		boolean antSnippetSelected = fCallMethodAntScriptButton.getSelection();
		fAntSubSection.setEnabled(antSnippetSelected);
		fAntSubSection.setExpanded(antSnippetSelected);
		
		boolean buildFileSelected = fCallMethodBuildfileButton.getSelection();
		buildFileSectionLabel.setEnabled(buildFileSelected);
		buildFileText.setEnabled(buildFileSelected);
		buildFileLabel.setEnabled(buildFileSelected);
		buildTargetsText.setEnabled(buildFileSelected);
		buildTargetsLabel.setEnabled(buildFileSelected);
		buildReturnPropsText.setEnabled(buildFileSelected);
		buildReturnPropsLabel.setEnabled(buildFileSelected);
		
		//Enable data set section if Called Program or ISPF/TSO is selected
		if (fDataSetSection != null) {
			// The data set section is usable only for the called program and ISPF/TSO methods.
			boolean enabled = programSelected || ispfTSOSelected;
			fDataSetSection.setEnabled(enabled);
			fDataSetSection.setExpanded(enabled);
		}

		//Enable outputs section unless Called Program or ISPF/TSO is selected
		if (fOutputsSection != null) {
			// The outputs section is usable only for the Ant and build file methods, the opposite
			// of the data set rule.
			boolean enabled = antSnippetSelected || buildFileSelected;
			fOutputsSection.setEnabled(enabled);
			fOutputsSection.setExpanded(enabled);
		}
		
		// The snippet listener is detached when leaving the Ant method and attached when entering
		// it, so viewer changes write the model and trigger validation only while Ant is chosen.
		if(!antSnippetSelected) {
			if(fSnippetListener != null) {
				fAntSnippetViewer.removeScriptChangeListener(fSnippetListener);
				fAntSnippetViewer.getTextWidget().removeModifyListener(fSnippetListener);
			}
		} else {
			if(fSnippetListener == null) {
				fSnippetListener = new AntSnippetListener();
			}
			fAntSnippetViewer.addScriptChangeListener(fSnippetListener);
			fAntSnippetViewer.getTextWidget().addModifyListener(fSnippetListener);
		}

		if (buildFileSelected)
		{
			// Setting each text to its own value fires its modify listener. The model's command
			// member, DD list and default options then hold this method's values rather than those
			// another method left.
			buildFileText.setText(buildFileText.getText());
			buildTargetsText.setText(buildTargetsText.getText());
			buildReturnPropsText.setText(buildReturnPropsText.getText());
		}
		else if(antSnippetSelected) {
			if (fAntSnippetViewer.getInput() != null) {
				fAntSnippetViewer.getTextWidget().setText(
						fAntSnippetViewer.getTextWidget().getText());
			}
		}
		else if (ispfTSOSelected) {
			fISPFTSOCommandText.setText(fISPFTSOCommandText.getText());
		}
		else if (programSelected) {
			fDefaultCompileOptsText.setText(fDefaultCompileOptsText.getText());
			fDDList.setText(fDDList.getText());
		}
		
	}
	
	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		// Re-lays out the managed form when the page becomes active, so section sizes and
		// expansions are recomputed.
		getManagedForm().reflow(true);
	}

	/**
	 * @param composite Parent
	 */
	private void createContributedTranslatorTypesWidget(Composite composite)
	{
		// Only valid registry types are considered. With none, no checkbox is created and
		// contributedTypeButton stays null.
		List<ITranslatorType> types = getTranslatorTypes();
		
		// Only the first valid contributed type is offered
		if(types.size() == 0)
			return;
		
		ITranslatorType t = types.get(0);
		contributedTypeButton = fToolkit.createButton(composite, t.getLabel(), SWT.CHECK);
		addTooltipWithWrapping(contributedTypeButton, t.getTooltip(), false);
		
		
		// The box is checked when any stored special type's value equals the offered type's id.
		List<IStringHelper> setTypes = fTranslatorWorkingCopy.getSpecialTypes();
		for(IStringHelper s: setTypes)
		{
			if(s.getValue().equals(t.getId()))
			{
				contributedTypeButton.setSelection(true);
				break;
			}
		}
		
		GridData data = new GridData();
		data.horizontalSpan = 3;
		contributedTypeButton.setLayoutData(data);
		
		contributedTypeButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				List<IStringHelper> setTypes = fTranslatorWorkingCopy.getSpecialTypes();
				// The whole special-type list is cleared on every toggle, then refilled with just
				// this id when checked. Any other stored ids are lost.
				setTypes.clear();
				
				if(contributedTypeButton.getSelection())
				{
					IStringHelper helper = ModelFactory.eINSTANCE.createStringHelper();
					helper.setValue(t.getId());
					setTypes.add(helper);
				}
				setDirty(true);
			}
		});
	}
	
	/**
	 * Returns a new list, in registry order, holding only the types that isValidType accepts.
	 */
	private List<ITranslatorType> getTranslatorTypes() {
		List<ITranslatorType> validTranslatorTypes = new ArrayList<ITranslatorType>();
		for (ITranslatorType type : TranslatorTypeRegistry.getInstance()
				.getTranslatorTypes()) {
			// Make sure all data is ok
			if (isValidType(type)) {
				validTranslatorTypes.add(type);
			}
		}
		return validTranslatorTypes;
	}
	
	/**
	 * Makes sure the type is valid.
	 *
	 * @param type The type to check
	 * @return True if valid
	 */
	private boolean isValidType(ITranslatorType type) {
		// A type is usable only if its id, label and tooltip are all non-null and non-empty, since
		// the checkbox shows the label and tooltip and stores the id.
		if (type.getId() == null || type.getId().isEmpty()) {
			return false;
		}
		if (type.getLabel() == null || type.getLabel().isEmpty()) {
			return false;
		}
		if (type.getTooltip() == null || type.getTooltip().isEmpty()) {
			return false;
		}
		return true;
	}
	
	private SelectionListener getBrowseButtonSelectionListener() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editDataDefinition();
			}
		};
	}
	
	@Override
	public void setDirty(boolean isDirty) {
		// The controls fire events while they are being populated,
		// so the page is not set dirty until the creation is done
		if (dontSetDirty) return;
		
		super.setDirty(isDirty);
	}
	
	/**
	 * Two separate listener instances from the same factory, created as field initializers, so
	 * both exist before createDataSetSection registers them.
	 */
	private final IGenericListener fConcatsListener = getConcatenationsListener();
	private final IGenericListener fDatasetDefsListener = getConcatenationsListener();
	/**
	 * Holds the ISPF/TSO radios, command field and log controls under the ISPF/TSO call-method
	 * radio.
	 */
	private Composite compositeISPFTSO;
	
	/**
	 * @return a listener that sets the page dirty when the contents are modified
	 */
	protected IGenericListener getConcatenationsListener()
	{
		return new IGenericListener() {
			public void contentsModified()
			{
				setDirty(true);
			}
		};
	}
	
	/**
	 * Launches a dialog that allows the user to select the data set definition
	 * of the translator.
	 */
	private void editDataDefinition() {
		// Opens the selection dialog with the data set filter. Cancel leaves everything unchanged,
		// and only an IDataSetDefinition result is stored, shown and marks the page dirty.
		try {
			DataSetDefinitionSelectionDialog dialog = new DataSetDefinitionSelectionDialog(
					fParent.getShell(), getTeamRepository(), null, getDataSetDefFilter(),
					Messages.GeneralTranslatorEditorPage_TRANSLATOR_DSDEF_HELP, true,
					getSystemDefinitionCache());
			if (dialog.open() != Window.OK)
				return;

			ISystemDefinition dsdef = dialog.getSelectedSystemDefinition();
			if (dsdef instanceof IDataSetDefinition) {
				fTranslatorWorkingCopy.setDataSetDefinition((IDataSetDefinition) dsdef);
				updateDataDefinitionText();
				setDirty(true);
			}
		} catch (TeamRepositoryException e) {
		}
	}
	
	/**
	 * Obtain a filter that will filter out system definitions that cannot be
	 * data definitions. We are only interested in data definition of type
	 * "Data Set Definition" that have a non-empty DS Type "Member" field.
	 * @return the filter for the system definition selection dialog
	 */
	private ViewerFilter getDataSetDefFilter() {
		// Other kinds of system definition pass unchanged. A data set definition passes only if
		// its usage type is 3 and its member name is non-empty.
		return new ViewerFilter() {
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (!(element instanceof IDataSetDefinition)) {
					// allow other system definitions though
					return true;
				}
				IDataSetDefinition dsd = (IDataSetDefinition) element;
				if (dsd.getUsageType() != 3) {
					return false;
				}
				if (dsd.getDsMember() == null || dsd.getDsMember().isEmpty()) {
					return false;
				}
				return true;
			}
		};
	}
	
	/**
	 * Updates the value of the data definition text field to display
	 * information about the data definition entry modeled by this entry.
	 */
	private void updateDataDefinitionText() {
		// Without a referenced data set definition nothing is changed, so the field keeps its
		// empty or earlier text.
		if (fTranslatorWorkingCopy.getDataSetDefinition() != null) {
			fTranslatorDataDefinitionText.setText(Messages.GeneralTranslatorEditorPage_PENDING);
			DataDefinitionEntryLabelHelper labelHelper = getLabelHelper();
			// Create a data definition entry that the helper can use
			IDataDefinitionEntry dde = ModelFactory.eINSTANCE.createDataDefinitionEntry();
			// Wraps the definition's UUID in a data definition entry of this kind, so the label
			// helper can resolve it the way it resolves any modeled entry.
			dde.setKind("com.ibm.teamz.langdef.entry.data_definition"); //$NON-NLS-1$
			dde.setValue(fTranslatorWorkingCopy.getDataSetDefinition().getItemId().getUuidValue());
			IModeledDataDefinitionEntryContext context = getDataDefinitionEntryContext(dde);
			// Returns before the label is known. labelAvailable later replaces the pending text
			// and revalidates.
			labelHelper.getDataDefinitionEntryValueLabelInBackground(context);
		}
	}
	
	/**
	 * @return the data definition entry label helper
	 */
	protected DataDefinitionEntryLabelHelper getLabelHelper() {
		// The callback checks disposal first, because the label may arrive after the editor has
		// closed.
		return new DataDefinitionEntryLabelHelper(getSystemDefinitionCache()) {
			public void labelAvailable(String label, IDataDefinitionEntry dataDefEntry) {
				if (!fTranslatorDataDefinitionText.isDisposed()) {
					fTranslatorDataDefinitionText.setText(label);
					validate();
				}
			}
		};
	}
	
	/**
	 * Obtain the context that can be used to modify the specified data
	 * definition entry.
	 * @param entry the data definition entry
	 * @return the modeled data definition entry context
	 */
	protected IModeledDataDefinitionEntryContext getDataDefinitionEntryContext(
			final IDataDefinitionEntry entry) {
		// Gives the helper the entry built in updateDataDefinitionText and the page's team
		// repository.
		return new IModeledDataDefinitionEntryContext() {
			public IDataDefinitionEntry getModeledEntry() {
				return entry;
			}
			
			public ITeamRepository getTeamRepository() {
				return GeneralTranslatorEditorPage.this.getTeamRepository();
			}
			public com.ibm.team.enterprise.zos.systemdefinition.common.IDataDefinitionEntry getEntry() {
				return null;
			}
		};
	}
	
	/**
	 * Lays out a two-column, weighted table with a button bar to its right. The viewer's content
	 * provider copies the variable list, and the buttons keep that copy and the working copy in
	 * step.
	 */
	private void createVariableTable(Composite parent)
	{
		Composite composite =  fToolkit.createComposite(parent);
		GridDataFactory.fillDefaults().grab(true, true).hint(1, -1).applyTo(composite);
		GridLayoutFactory.fillDefaults().applyTo(composite);
		
		Composite tableComposite = fToolkit.createComposite(composite);
		GridDataFactory.fillDefaults().span(2, -1).grab(true, false).indent(5, 3).applyTo(tableComposite);
		Table table = fToolkit.createTable(tableComposite, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		
		table.setHeaderVisible(true);  
		table.setLinesVisible(true);  

		String[] columnHeaders = new String[] {
			Messages.GeneralTranslatorEditorPage_NameCol,
			Messages.GeneralTranslatorEditorPage_ValueCol
		};
		int[] columnWeights = {
			50, 50
		};

		TableColumnLayout tcl = new TableColumnLayout();
		for (int i = 0; i < columnHeaders.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(columnHeaders[i]);
			tcl.setColumnData(column, new ColumnWeightData(columnWeights[i]));
		}		
		
		((GridData)tableComposite.getLayoutData()).heightHint = table.getItemHeight() * 5;
		
		// The TableColumnLayout turns the 50/50 weights into column widths. The height hint cast
		// above works because GridDataFactory has just attached a GridData, and it limits the
		// table to about five rows.
		tableComposite.setLayout(tcl);

		fVariableTableViewer = new TableViewer(table);
		fVariableTableViewer.setContentProvider( new VariableContentProvider() );
		fVariableTableViewer.setLabelProvider( new VariableLabelProvider() );
		
		// setInput calls inputChanged, which copies the list into the provider, so later edits to
		// the working copy's list are not seen without updating the copy too.
		fVariableTableViewer.setInput(fTranslatorWorkingCopy.getVariables());

		// Selection and double-click handlers are attached only for an editable page. Otherwise
		// the buttons keep the state set by updateVariableButtonEnablement below.
		if (isEditable()) {
			fVariableTableViewer.addSelectionChangedListener( new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					updateVariableButtonEnablement();
				}
			});
			fVariableTableViewer.addDoubleClickListener( new IDoubleClickListener() {
				public void doubleClick(DoubleClickEvent event) {
					ISelection selection = event.getSelection();
					if (!(selection instanceof IStructuredSelection))
						return;

					Object element = ((IStructuredSelection) selection).getFirstElement();
					if (element instanceof IVariable) {
						IVariable variable = (IVariable) element;
						editVariable(variable);
					}
				}
			});
		}
		
		Composite buttonBar = fToolkit.createComposite(parent);
		GridDataFactory.fillDefaults().applyTo(buttonBar);
		GridLayoutFactory.fillDefaults().applyTo(buttonBar);
		
		fAddVariableButton = fToolkit.createButton( buttonBar, Messages.ADD_BUTTON_LABEL_WITH_ELLIPSIS, SWT.PUSH );

		fAddVariableButton.addSelectionListener( new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent event) {}
			public void widgetSelected(SelectionEvent event) {
				CreateVariableDialog dialog = new CreateVariableDialog(
						getSite().getShell(), null, fTranslatorWorkingCopy.getVariables(),
						Messages.GeneralTranslatorEditorPage_CreateVariableTitle,
						Messages.GeneralTranslatorEditorPage_CreateVariableDescription);
				if (dialog.open() != IDialogConstants.OK_ID) {
					return;
				}
				IVariable newVariable = dialog.getVariable();

				// The new variable is added to the provider's copy and to the working copy, and
				// only when the provider has received input. The refresh then shows it.
				List<IVariable> currentList = ((VariableContentProvider)fVariableTableViewer.getContentProvider()).getVariableList();
				
				if(currentList != null) {
					currentList.add(newVariable);
					fTranslatorWorkingCopy.getVariables().add(newVariable);
				}
				fVariableTableViewer.refresh();
				
				setDirty(true);
			}
		});
	
		fEditVariableButton = fToolkit.createButton(buttonBar, Messages.EDIT_BUTTON_LABEL_WITH_ELLIPSIS, SWT.PUSH);

		fEditVariableButton.addSelectionListener( new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent event) {}
			public void widgetSelected(SelectionEvent event) {
				IVariable initialVariable = null;
				// Edits only the first selected element; the button itself is enabled only for a
				// single selection.
				Object tableSelection = ((StructuredSelection) fVariableTableViewer.getSelection()).getFirstElement();
				if(tableSelection instanceof IVariable) {
					initialVariable = (IVariable) tableSelection;
				}
				if(initialVariable != null) {
					editVariable(initialVariable);
				}				
			}
		});			

		fRemoveVariableButton = fToolkit.createButton( buttonBar, Messages.REMOVE_BUTTON_LABEL, SWT.PUSH );

		fRemoveVariableButton.addSelectionListener( new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent event) {}
			public void widgetSelected(SelectionEvent event) {
				ISelection selection = fVariableTableViewer.getSelection();
				// Collects only IVariable elements from the selection, then removes them from the
				// copy. The working copy is changed only if the copy actually lost something.
				List<IVariable> toRemove = new ArrayList<IVariable>(((IStructuredSelection)selection).size());
				for (Iterator<?> it = ((IStructuredSelection)selection).iterator(); it.hasNext(); )
				{
					Object o = it.next();
					if (o instanceof IVariable)
						toRemove.add((IVariable) o);
				}
				
				if (!toRemove.isEmpty())
				{
					List<IVariable> variableList = ((VariableContentProvider)fVariableTableViewer.getContentProvider()).getVariableList();
					if(variableList.removeAll(toRemove)) {
						fTranslatorWorkingCopy.getVariables().removeAll(toRemove);
						fVariableTableViewer.refresh();
						updateVariableButtonEnablement();
						setDirty(true);
					}
				}
			}
		});					

		// Sets the initial state: Add on, Edit and Remove off while nothing is selected.
		updateVariableButtonEnablement();
		
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fAddVariableButton);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fEditVariableButton);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fRemoveVariableButton);
	
	}
	
	/**
	 * Same design as createVariableTable, for HFS outputs, with three columns weighted 50/25/25
	 * for path, condition and deploy type.
	 */
	private void createOutputTable(Composite parent)
	{
		Composite composite =  fToolkit.createComposite(parent);
		GridDataFactory.fillDefaults().grab(true, true).hint(1, -1).applyTo(composite);
		GridLayoutFactory.fillDefaults().applyTo(composite);
		
		Composite tableComposite = fToolkit.createComposite(composite);
		GridDataFactory.fillDefaults().span(2, -1).grab(true, false).indent(5, 3).applyTo(tableComposite);
		Table table = fToolkit.createTable(tableComposite, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		
		table.setHeaderVisible(true);  
		table.setLinesVisible(true);  

		String[] columnHeaders = new String[] {
				Messages.GeneralTranslatorEditorPage_OutputsCol,
				Messages.GeneralTranslatorEditorPage_Outputs_Condition_Col,
				Messages.GeneralTranslatorEditorPage_Outputs_DeployType_Col
		};
		int[] columnWeights = {
			50, 25, 25
		};

		TableColumnLayout tcl = new TableColumnLayout();
		for (int i = 0; i < columnHeaders.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(columnHeaders[i]);
			tcl.setColumnData(column, new ColumnWeightData(columnWeights[i]));
		}		
		
		((GridData)tableComposite.getLayoutData()).heightHint = table.getItemHeight() * 5;
		
		tableComposite.setLayout(tcl);

		fOutputTableViewer = new TableViewer(table);
		fOutputTableViewer.setContentProvider( new OutputContentProvider() );
		fOutputTableViewer.setLabelProvider( new OutputLabelProvider() );
		
		// The provider copies the outputs list here, so add and remove below update both the copy
		// and the working copy.
		fOutputTableViewer.setInput(fTranslatorWorkingCopy.getHFSOutputs());

		if (isEditable()) {
			fOutputTableViewer.addSelectionChangedListener( new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					updateOutputButtonEnablement();
				}
			});
			fOutputTableViewer.addDoubleClickListener( new IDoubleClickListener() {
				public void doubleClick(DoubleClickEvent event) {
					ISelection selection = event.getSelection();
					if (!(selection instanceof IStructuredSelection))
						return;

					Object element = ((IStructuredSelection) selection).getFirstElement();
					if (element instanceof IHFSOutput) {
						IHFSOutput output = (IHFSOutput) element;
						editOutput(output);
					}
				}
			});
		}
		
		Composite buttonBar = fToolkit.createComposite(parent);
		GridDataFactory.fillDefaults().applyTo(buttonBar);
		GridLayoutFactory.fillDefaults().applyTo(buttonBar);
		
		fAddOutputButton = fToolkit.createButton( buttonBar, Messages.ADD_BUTTON_LABEL_WITH_ELLIPSIS, SWT.PUSH );

		fAddOutputButton.addSelectionListener( new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent event) {}
			public void widgetSelected(SelectionEvent event) {
				CreateOutputDialog dialog = new CreateOutputDialog(
						getSite().getShell(), null, fTranslatorWorkingCopy.getHFSOutputs(),
						Messages.GeneralTranslatorEditorPage_CreateOutputTitle,
						Messages.GeneralTranslatorEditorPage_CreateOutputDescription);
				if (dialog.open() != IDialogConstants.OK_ID) {
					return;
				}
				IHFSOutput newOutput = dialog.getOutput();

				// As for variables, the new output reaches the working copy only when the provider
				// already holds a list.
				List<IHFSOutput> currentList = ((OutputContentProvider)fOutputTableViewer.getContentProvider()).getOutputList();
				
				if(currentList != null) {
					currentList.add(newOutput);
					fTranslatorWorkingCopy.getHFSOutputs().add(newOutput);
				}
				fOutputTableViewer.refresh();
				
				setDirty(true);
			}
		});
	
		fEditOutputButton = fToolkit.createButton(buttonBar, Messages.EDIT_BUTTON_LABEL_WITH_ELLIPSIS, SWT.PUSH);

		fEditOutputButton.addSelectionListener( new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent event) {}
			public void widgetSelected(SelectionEvent event) {
				IHFSOutput initialVariable = null;
				Object tableSelection = ((StructuredSelection) fOutputTableViewer.getSelection()).getFirstElement();
				if(tableSelection instanceof IHFSOutput) {
					initialVariable = (IHFSOutput) tableSelection;
				}
				if(initialVariable != null) {
					editOutput(initialVariable);
				}				
			}
		});			

		fRemoveOutputButton = fToolkit.createButton( buttonBar, Messages.REMOVE_BUTTON_LABEL, SWT.PUSH );

		fRemoveOutputButton.addSelectionListener( new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent event) {}
			public void widgetSelected(SelectionEvent event) {
				ISelection selection = fOutputTableViewer.getSelection();
				List<IHFSOutput> toRemove = new ArrayList<IHFSOutput>(((IStructuredSelection)selection).size());
				for (Iterator<?> it = ((IStructuredSelection)selection).iterator(); it.hasNext(); )
				{
					Object o = it.next();
					if (o instanceof IHFSOutput)
						toRemove.add((IHFSOutput) o);
				}
				
				if (!toRemove.isEmpty())
				{
					List<IHFSOutput> outputList = ((OutputContentProvider)fOutputTableViewer.getContentProvider()).getOutputList();
					// Removes from the provider copy first and mirrors the removal into the
					// working copy only when that changed the copy.
					if(outputList.removeAll(toRemove)) {
						fTranslatorWorkingCopy.getHFSOutputs().removeAll(toRemove);
						fOutputTableViewer.refresh();
						updateOutputButtonEnablement();
						setDirty(true);
					}
				}
			}
		});					

		updateOutputButtonEnablement();
		
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fAddOutputButton);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fEditOutputButton);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(fRemoveOutputButton);
	
	}
	
	/**
	 * Serves rows from a private ArrayList filled from the viewer input, not from the input list
	 * itself.
	 */
	class VariableContentProvider implements IStructuredContentProvider {
			
		List<IVariable> variableList = null;

		@Override
		@SuppressWarnings("rawtypes")
		public Object[] getElements(Object inputElement) {

			//Get the content for the viewer, setInput will call getElements in the 
			//contentProvider
			if(variableList != null)
				return variableList.toArray();
			else
				return new Object[0];
		}

		/**
		 * Clears only the private copy; the working copy's list is left intact.
		 */
		@Override
		public void dispose() {
			if (variableList != null && !variableList.isEmpty()) {
				variableList.clear();
			}
		}

		/**
		 * A List input replaces the copy's contents; any other input, null included, leaves the
		 * previous rows in place.
		 */
		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			if(newInput instanceof List<?>) {
				if(variableList == null) {
					variableList = new ArrayList<IVariable>();
				} 
				if (!variableList.isEmpty()) {
					variableList.clear();
				}
				variableList.addAll((List) newInput);
			}
				
		}
		
		/**
		 * Returns the live private copy, which the page's buttons change directly before
		 * refreshing the viewer.
		 */
		public List<IVariable> getVariableList() {
			return variableList;
		}

	}
	
	class VariableLabelProvider implements ITableLabelProvider {

		@Override
		public void addListener(ILabelProviderListener listener) {
			//Do nothing
		}

		@Override
		public void dispose() {
			//Do nothing
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
			//Do nothing
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Column 0 shows the name and every other column the value. Non-variable elements show the
		 * error text.
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof IVariable) {
				if(columnIndex == 0) {
					return ((IVariable) element).getName();
				} else { //column index = 1
					return ((IVariable) element).getValue(); 
				}
			} else {
					return Messages.GeneralTranslatorEditorPage_ERROR; 
			}
		}
		
	}	

	@Override
	protected String getContextHelpId() {
		// Context help id reported for this page.
		return  "com.ibm.team.build.ui.editor_translator"; //translator context sensitive help
	}
	
	/**
	 * Does nothing until the edit button exists. Add is always enabled, Edit needs exactly one
	 * selected row, and Remove needs at least one.
	 */
	private void updateVariableButtonEnablement()
	{
		if (fEditVariableButton == null)
			return;
		IStructuredSelection selection = (IStructuredSelection) fVariableTableViewer.getSelection();
		fAddVariableButton.setEnabled(true);
		fEditVariableButton.setEnabled(selection.size() == 1);
		fRemoveVariableButton.setEnabled(!selection.isEmpty());
	}
	
	/**
	 * Opens the dialog on the given variable along with the full variable list. Cancel leaves
	 * everything untouched; OK refreshes the table and marks the page dirty.
	 */
	private void editVariable(IVariable variable)
	{
		CreateVariableDialog dialog = new CreateVariableDialog(getSite().getShell(),
				variable, fTranslatorWorkingCopy.getVariables(), 
				Messages.GeneralTranslatorEditorPage_EditVariableTitle,
				Messages.GeneralTranslatorEditorPage_EditVariableDescription);

		if (dialog.open() != IDialogConstants.OK_ID)
			return;

		variable = dialog.getVariable();
		fVariableTableViewer.refresh();
		
		setDirty(true);
	}
	
	/**
	 * Same rule as for variables: Edit only for exactly one selected output, Remove for one or
	 * more.
	 */
	private void updateOutputButtonEnablement()
	{
		if (fEditOutputButton == null)
			return;
		IStructuredSelection selection = (IStructuredSelection) fOutputTableViewer.getSelection();
		fAddOutputButton.setEnabled(true);
		fEditOutputButton.setEnabled(selection.size() == 1);
		fRemoveOutputButton.setEnabled(!selection.isEmpty());
	}
	
	/**
	 * Opens the output dialog on the given output. After OK the table is refreshed and the page
	 * marked dirty; cancel changes nothing.
	 */
	private void editOutput(IHFSOutput output)
	{
		CreateOutputDialog dialog = new CreateOutputDialog(getSite().getShell(),
				output, fTranslatorWorkingCopy.getHFSOutputs(), 
				Messages.GeneralTranslatorEditorPage_EditOutputTitle,
				Messages.GeneralTranslatorEditorPage_EditOutputDescription);

		if (dialog.open() != IDialogConstants.OK_ID)
			return;

		output = dialog.getOutput();
		fOutputTableViewer.refresh();
		
		setDirty(true);
	}

	/**
	 * Same private-copy scheme as VariableContentProvider, holding HFS outputs.
	 */
	class OutputContentProvider implements IStructuredContentProvider {
			
		List<IHFSOutput> outputList = null;

		@Override
		@SuppressWarnings("rawtypes")
		public Object[] getElements(Object inputElement) {

			//Get the content for the viewer, setInput will call getElements in the 
			//contentProvider
			if(outputList != null)
				return outputList.toArray();
			else
				return new Object[0];
		}

		@Override
		public void dispose() {
			if (outputList != null && !outputList.isEmpty()) {
				outputList.clear();
			}
		}

		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
			if(newInput instanceof List<?>) {
				if(outputList == null) {
					outputList = new ArrayList<IHFSOutput>();
				} 
				if (!outputList.isEmpty()) {
					outputList.clear();
				}
				outputList.addAll((List) newInput);
			}
				
		}
		
		public List<IHFSOutput> getOutputList() {
			return outputList;
		}

	}
	
	class OutputLabelProvider implements ITableLabelProvider {

		@Override
		public void addListener(ILabelProviderListener listener) {
			//Do nothing
		}

		@Override
		public void dispose() {
			//Do nothing
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
			//Do nothing
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Columns 0, 1 and 2 show path, condition and deploy type. Any other column, or a
		 * non-output element, shows the error text.
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof IHFSOutput) {
				if(columnIndex == 0) {
					return ((IHFSOutput) element).getPath();
				} else if (columnIndex == 1) { 
					return ((IHFSOutput) element).getCondition(); 
				} else if (columnIndex == 2) { 
					return ((IHFSOutput) element).getDeployType(); 
				} else {
					return Messages.GeneralTranslatorEditorPage_ERROR; 
				}
			} else {
				return Messages.GeneralTranslatorEditorPage_ERROR; 
			}
		}
		
	}	
	
	/* Validates the snippet synchronously */
	private class AntSnippetListener implements AntSnippetTranslatorListener, ModifyListener {

		//When the script has changed
		@Override
	    public void antSnippetChanged() {
	    	// Script changes reported by the viewer rerun only the snippet check, not the whole
	    	// page validation.
	    	validateAntSnippet();
	    }

		//When the text has been changed
		@Override
		public void modifyText(ModifyEvent e) {
			// Every text edit stores the trimmed snippet in the working copy and marks the page
			// dirty.
			fTranslatorWorkingCopy.setAntSnippet(fAntSnippetViewer.getTextWidget().getText().trim());
			setDirty(true);
		}
	   
	}

	/**
	 * Disposes the two data set controls and the snippet viewer before the superclass disposes the
	 * page.
	 */
	@Override
	public void dispose()
	{
		if (fConcatsControl != null) {
			fConcatsControl.dispose();
		}
		if (fDDAllocationsControl != null) {
			fDDAllocationsControl.dispose();
		}
		if (fAntSnippetViewer != null) {
			fAntSnippetViewer.dispose();
		}
		super.dispose();
	}	
	
}
