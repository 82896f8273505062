/*
 * Builds the General page of the editor for an IIBMiLanguageDefinition working copy. The page has
 * three form sections: general fields (language code, file-extension patterns, description, two
 * impact checkboxes), a translators table and a scoped-properties table. Every listener writes the
 * edit straight into the working copy and marks the page dirty. setWorkingCopy must supply the
 * working copy before createContent, because each section builder reads it. The two tables share
 * one Add/Edit/Remove/Up/Down handler set and one buttons array, told apart by viewer identity and
 * an index offset. Translator labels come from a cache owned by the parent
 * LanguageDefinitionEditor, which a background job fills when the page is first built.
 */
package com.ibm.team.enterprise.ibmi.internal.definitions.ui.editors;

import com.ibm.team.enterprise.ibmi.internal.definitions.ui.actions.EditSystemDefinitionActionDelegate;
import com.ibm.team.enterprise.systemdefinition.client.ClientFactory;
import com.ibm.team.enterprise.systemdefinition.client.ISystemDefinitionModelClient;
import com.ibm.team.enterprise.systemdefinition.common.model.IDependencyType;
import com.ibm.team.enterprise.systemdefinition.common.model.IIBMiLanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IIBMiTranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.IIBMiTranslatorHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IScopedProperty;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslatorEntry;
import com.ibm.team.enterprise.systemdefinition.common.model.ModelFactory;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.enterprise.systemdefinition.ui.dialogs.ScopedPropertyDialog;
import com.ibm.team.enterprise.systemdefinition.ui.dialogs.TranslatorEntryDialog;
import com.ibm.team.enterprise.systemdefinition.ui.editors.ITranslatorEntryConsumer;
import com.ibm.team.enterprise.systemdefinition.ui.editors.ListContentProvider;
import com.ibm.team.enterprise.systemdefinition.ui.editors.ScopedPropertiesLabelProvider;
import com.ibm.team.enterprise.systemdefinition.ui.editors.TranslatorEntryLabelProvider;
import com.ibm.team.enterprise.systemdefinition.ui.jobs.SystemDefinitionJob;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Passed as the ITranslatorEntryConsumer to the TranslatorEntryLabelProvider, so that provider
 * reaches the parent editor's translator cache through getTranslatorCache.
 */
public class LanguageDefinitionEditorGeneralPage extends AbstractSystemDefinitionEditorPage implements ITranslatorEntryConsumer {
	
	// languageConstants store the constant values for various kinds of IBMi translators. The constants should remain unchanged.
	private final String[] languageConstants = new String[] {
		"COB", //$NON-NLS-1$
		"RPGLE", //$NON-NLS-1$
		"RPG", //$NON-NLS-1$
		"CLLE", //$NON-NLS-1$
		"CL", //$NON-NLS-1$
		"DSPF", //$NON-NLS-1$
		"PF", //$NON-NLS-1$
		"LF", //$NON-NLS-1$
		"PRTF", //$NON-NLS-1$
		"PGM", //$NON-NLS-1$
		"SRVPGM", //$NON-NLS-1$
		"OTH" //$NON-NLS-1$
	};
	// languageStrings store the string values for various kinds of IBMi translators. These strings are displayed in the translator combo box.
	private final String[] languageStrings = new String[] {
			Messages.LanguageDefinitionEditorGeneralPage_LANGUAGE_COBOL,
			Messages.LanguageDefinitionEditorGeneralPage_LANGUAGE_RPG_ILE,
			Messages.LanguageDefinitionEditorGeneralPage_LANGUAGE_RPG_OPM,
			Messages.LanguageDefinitionEditorGeneralPage_LANGUAGE_CL_ILE,
			Messages.LanguageDefinitionEditorGeneralPage_LANGUAGE_CL_OPM,
			Messages.LanguageDefinitionEditorGeneralPage_LANGUAGE_DSPF,
			Messages.LanguageDefinitionEditorGeneralPage_LANGUAGE_PF,
			Messages.LanguageDefinitionEditorGeneralPage_LANGUAGE_LF,
			Messages.LanguageDefinitionEditorGeneralPage_LANGUAGE_PRTF,
			Messages.LanguageDefinitionEditorGeneralPage_LANGUAGE_PGM,
			Messages.LanguageDefinitionEditorGeneralPage_LANGUAGE_SRVPGM,
			Messages.LanguageDefinitionEditorGeneralPage_LANGUAGE_OTHER};
	
	/**
	 * The model object this page edits in place. It is assigned by setWorkingCopy and dereferenced
	 * by every section builder and listener, so it must be set before createContent runs.
	 */
	private IIBMiLanguageDefinition fLanguageDefinitionWorkingCopy;

	/**
	 * Stored by createContent; each section builder and createButtonBar creates its widgets
	 * through this toolkit.
	 */
	private FormToolkit fToolkit;
	private Section fGeneralSection;
	private Section fTranslatorsSection;
	private Section fPropertiesSection;
	
	/**
	 * Each of these widgets is read back only by its own listener, which copies the value into the
	 * working copy.
	 */
	private Combo fLanguageCombo;
	private Text fDescriptionText;
	private Text fPatternsText;
	private TableViewer fTranslatorTableViewer;
	private TableViewer fPropertiesViewer;
	private Button fNonImpactingCheckbox;
	private Button fDontCalculateImpactsCheckbox;
	
	/**
	 * Positions within one five-button panel. The properties panel sits PROPERTIES_OFFSET (5)
	 * slots higher, so its Up button is buttons[5 + 3], that is buttons[8].
	 */
	private static final int ADD_BUTTON =0;
	private static final int EDIT_BUTTON = 1;
	private static final int REMOVE_BUTTON = 2;
	private static final int UP_BUTTON = 3;
	private static final int DOWN_BUTTON = 4;
	private static final int PROPERTIES_OFFSET = 5;
	/**
	 * Indexes 0-4 hold the translators panel and 5-9 the properties panel. createButtonBar fills
	 * them and updateButtonEnablement toggles them.
	 */
	private Button buttons[] = new Button[10]; // ten buttons to support the two button panels
	
	/**
	 * Constructs the editor page.
	 * 
	 * @param elementId java.lang.String
	 * @param title java.lang.String
	 */
	public LanguageDefinitionEditorGeneralPage(String elementId, String title) {
		super(elementId, title);
	}
	
	@Override
	protected String getContextHelpId() {
		// createContent registers this id as the context help of the page's parent composite.
		return "com.ibm.team.build.ui.editor_languageDefinitionIBMiGeneral"; //$NON-NLS-1$
	}

	@Override
	public void setWorkingCopy(ISystemDefinition item) {
		// Items of any other type are ignored, and the previous working copy stays in place.
		if (item instanceof IIBMiLanguageDefinition) {
			this.fLanguageDefinitionWorkingCopy = (IIBMiLanguageDefinition) item;
			// Widget access is posted to the UI thread. The null and disposed checks skip viewers
			// that are not built yet or already torn down. Only the two tables get the new lists;
			// the combo, texts and checkboxes keep the values read when they were created.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					if (fTranslatorTableViewer != null && !fTranslatorTableViewer.getControl().isDisposed()) {
						fTranslatorTableViewer.setInput(fLanguageDefinitionWorkingCopy.getTranslators());
					}
					if (fPropertiesViewer != null && !fPropertiesViewer.getControl().isDisposed()) {
						fPropertiesViewer.setInput(fLanguageDefinitionWorkingCopy.getScopedProperties());
					}
				}
			});
		}
	}
	
	@Override
	public void createContent(Composite parent, FormToolkit toolkit) {
		// Stored first because every builder below creates its widgets through the toolkit.
		this.fToolkit = toolkit;
		// Starts the cache lookup before any table exists. The job's final refresh checks that the
		// viewer is built, so the labels update whether the job ends before or after
		// createTranslatorsSection.
		resolveSystemDefinitionCaches();
		FormLayout formLayout = new FormLayout();
		// Pixel gap FormLayout leaves between the attached sections.
		formLayout.spacing = 10;
		parent.setLayout(formLayout);
		
		// The general section must be built first, because the other two sections attach their
		// FormData to fGeneralSection.
		createGeneralSection(parent);
		createTranslatorsSection(parent);
		createPropertiesSection(parent);
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, getContextHelpId());
	}
	
	/**
	 * Creates the General section.
	 * 
	 * @param parent the parent composite
	 */
	private void createGeneralSection(Composite parent) {
		// Left half of the page: attached to the top and left edges and ending at 50% of the
		// width. The translators section fills the right half beside it.
		fGeneralSection = fToolkit.createSection(parent, Section.EXPANDED | Section.TITLE_BAR);
		if (fLanguageDefinitionWorkingCopy != null && fLanguageDefinitionWorkingCopy.isArchived())
			fGeneralSection.setEnabled(false); // make everything read-only if this item is archived.
		FormData data = new FormData();
		data.top = new FormAttachment(0);
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(50);
		fGeneralSection.setLayoutData(data);
		
		GridLayout layout = new GridLayout(1, false);
		fGeneralSection.setLayout(layout);
		fGeneralSection.setText(Messages.SystemDefinitionEditor_General);
		fGeneralSection.setDescription(Messages.LanguageDefinitionEditorGeneralPage_GeneralDescription);
		
		// Four-column grid. Each row is a label in column 1 and a control spanning columns 2-4.
		Composite composite = fToolkit.createComposite(fGeneralSection);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		layout = new GridLayout(4, false);
		composite.setLayout(layout);
		fGeneralSection.setClient(composite);
		
		GridData gridData = new GridData();
		gridData.verticalAlignment = SWT.TOP;
		
		createLabel(fToolkit, composite, Messages.LanguageDefinitionEditorGeneralPage_LanguageLabel, null);
		// The combo is read-only, so a selection is always one of the languageStrings items. Item
		// i pairs with languageConstants[i] by shared order.
		fLanguageCombo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		fLanguageCombo.setItems(languageStrings);
		// For example, stored code "CLLE" gives index 3 and selects the fourth item.
		fLanguageCombo.select(getLanguageIndex(fLanguageDefinitionWorkingCopy.getLanguageCode()));
		fLanguageCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleLanguageSelected();
			}
		});
		GridDataFactory.fillDefaults().span(3, 1).applyTo(fLanguageCombo);
		createSpacer(fToolkit, composite, 5, 4);
		
		createLabel(fToolkit, composite, Messages.LanguageDefinitionEditorGeneralPage_PatternLabel, null);
		// The pattern list is shown as one comma-joined string. The modify listener below splits
		// it on "," again, so text and model round-trip through the same separator.
		fPatternsText = createText(fToolkit, composite, SystemDefinitionUtil.joinStringHelper(fLanguageDefinitionWorkingCopy.getDefaultPatterns(), ","), 3); //$NON-NLS-1$
		//create an empty label to maintain the form's grid structure
		createLabel(fToolkit, composite, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
	    // A read-only, wrapping Text in dark gray carries the hint under the patterns field. It
	    // spans columns 2-4 after the empty label that fills column 1.
	    Text descriptionLabel = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
	    descriptionLabel.setText(Messages.LanguageDefinitionEditorGeneralPage_PatternDescription);
	    GridDataFactory.fillDefaults().span(3, 1).applyTo(descriptionLabel);
	    descriptionLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY));
		// The model list is replaced only when validateFileExtension accepts every comma-separated
		// piece. For invalid text the model keeps its previous patterns while the error is shown,
		// and the page is still marked dirty.
		fPatternsText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				boolean valid = validateFileExtension();
				if (valid) {
					// Clear plus addAll refills the list object the model already holds instead of
					// replacing it.
					fLanguageDefinitionWorkingCopy.getDefaultPatterns().clear();
					fLanguageDefinitionWorkingCopy.getDefaultPatterns().addAll(SystemDefinitionUtil.splitStringHelper(fPatternsText.getText().trim(), ",")); //$NON-NLS-1$
				}
				setDirty(true);
			}
	    	
	    });
		createSpacer(fToolkit, composite, 5, 4);
		// Description field
		createLabel(fToolkit, composite, Messages.SystemDefinitionEditor_DescriptionText, Messages.SystemDefinitionEditor_ResourceDescriptionTooltip);
		fDescriptionText = fToolkit.createText(composite, fLanguageDefinitionWorkingCopy.getDescription(), 2626);
		// Multi-line box with a 60 px height hint and a 200 px width hint, spanning the three
		// control columns.
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.heightHint = 60;
		gridData.widthHint = 200;
		gridData.horizontalSpan = 3;
		fDescriptionText.setLayoutData(gridData);
		fDescriptionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Stored trimmed, so leading and trailing blanks never reach the model.
				fLanguageDefinitionWorkingCopy.setDescription(fDescriptionText.getText().trim());
				setDirty(true);
			}
		});
		
		// Both checkboxes span all four columns, each on its own row.
		fNonImpactingCheckbox = fToolkit.createButton(composite, Messages.SystemDefinitionEditorPage_NON_IMPACT_LABEL, SWT.CHECK);
		fNonImpactingCheckbox.setToolTipText(Messages.SystemDefinitionEditorPage_NON_IMPACT_DESCRIPTION);
		GridDataFactory.fillDefaults().span(4,1).grab(true, false).applyTo(fNonImpactingCheckbox);
		fNonImpactingCheckbox.setSelection(fLanguageDefinitionWorkingCopy.isNonImpacting());
		fNonImpactingCheckbox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				fLanguageDefinitionWorkingCopy.setNonImpacting(fNonImpactingCheckbox.getSelection());
				setDirty(true);
			}
		});
		
		fDontCalculateImpactsCheckbox = fToolkit.createButton(composite, Messages.LanguageDefinitionEditorGeneralPage_DONT_CALCULATE_IMPACTS_LABEL, SWT.CHECK);
		fDontCalculateImpactsCheckbox.setToolTipText(Messages.LanguageDefinitionEditorGeneralPage_DONT_CALCULATE_IMPACTS_DESCRIPTION);
		GridDataFactory.fillDefaults().span(4,1).grab(true, false).applyTo(fDontCalculateImpactsCheckbox);
		// This box is the inverse of the model flag: it is checked when isCalculateImpacts() is
		// false, and its listener writes the negated selection back.
		fDontCalculateImpactsCheckbox.setSelection(!fLanguageDefinitionWorkingCopy.isCalculateImpacts());
		fDontCalculateImpactsCheckbox.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				fLanguageDefinitionWorkingCopy.setCalculateImpacts(!fDontCalculateImpactsCheckbox.getSelection());
				setDirty(true);
			}
		});

	}
	
	/**
	 * Linear, case-sensitive search of languageConstants. It returns the index of the exact match,
	 * or languageConstants.length (12) when the code is null or not in the list; for example,
	 * "RPG" gives 2 and "SQL" gives 12.
	 */
	private int getLanguageIndex(String language) {
		int i = 0;
		while (i < languageConstants.length && !languageConstants[i].equals(language))
			i++;
		return i;
	}
	
	/**
	 * Updates the Language Definition model object based on the language selection.
	 */
	private void handleLanguageSelected() {
		// Fires only on a user pick, so the index is 0-11 and selects the paired constant. For
		// example, item 1 stores "RPGLE".
		int index = fLanguageCombo.getSelectionIndex();
		fLanguageDefinitionWorkingCopy.setLanguageCode(languageConstants[index]);
		setDirty(true);
	}
	
	/**
	 * Creates the Translators section.
	 * 
	 * @param parent the parent composite
	 */
	private void createTranslatorsSection(Composite parent) {
		// Right half of the page: starts at the general section's right edge and ends at the
		// page's right edge. Its bottom is pinned to the general section's bottom, so both
		// sections share one height.
		fTranslatorsSection = fToolkit.createSection(parent, Section.EXPANDED | Section.TITLE_BAR);
		if (fLanguageDefinitionWorkingCopy != null && fLanguageDefinitionWorkingCopy.isArchived())
			fTranslatorsSection.setEnabled(false); // make everything read-only if this item is archived.
		FormData data = new FormData();
		data.top = new FormAttachment(0);
		data.left = new FormAttachment(fGeneralSection, 0, SWT.RIGHT);
		data.right = new FormAttachment(100);
		data.bottom = new FormAttachment(fGeneralSection, 0, SWT.BOTTOM);
		fTranslatorsSection.setLayoutData(data);
		
		GridLayout layout = new GridLayout(1, false);
		fTranslatorsSection.setLayout(layout);
		fTranslatorsSection.setText(Messages.LanguageDefinitionEditorGeneralPage_TranslatorsText);
		fTranslatorsSection.setDescription(Messages.LanguageDefinitionEditorGeneralPage_TranslatorsDescription);
		
		// Two columns: the table holder on the left and the button bar from createButtonBar on the
		// right.
		Composite composite = fToolkit.createComposite(fTranslatorsSection);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The toolkit's border style applies to widgets it creates afterwards, including the table
		// below.
		fToolkit.setBorderStyle(SWT.BORDER);
		composite.setLayout(new GridLayout(2, false));
		// The table gets its own parent composite because TableColumnLayout has to be the layout
		// of the table's direct parent.
		Composite sectionClient = fToolkit.createComposite(composite);
		GridData gridData = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
		gridData.grabExcessVerticalSpace = true;
		Table t = fToolkit.createTable(sectionClient, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		t.setHeaderVisible(true);
		// Preferred height is ten rows. The 100 px width is only a minimum hint, since the cell
		// grabs spare horizontal space.
		gridData.heightHint = t.getItemHeight() * 10;
		gridData.widthHint = 100;
		sectionClient.setLayoutData(gridData);
		TableColumnLayout tableLayout = new TableColumnLayout();
		TableColumn tc = new TableColumn(t, SWT.NONE);
		// Three equal weights of 50 split the width into thirds: translator, condition and step
		// name.
		tableLayout.setColumnData(tc, new ColumnWeightData(50, true));
		tc.setText(Messages.LanguageDefinitionEditorGeneralPage_TranslatorsTableColumnTranslator);
		tc = new TableColumn(t, SWT.NONE);
		tableLayout.setColumnData(tc, new ColumnWeightData(50, true));
		tc.setText(Messages.LanguageDefinitionEditorGeneralPage_TranslatorsTableColumnCondition);
		tc = new TableColumn(t, SWT.NONE);
		tableLayout.setColumnData(tc, new ColumnWeightData(50, true));
		tc.setText(Messages.LanguageDefinitionEditorGeneralPage_TranslatorsTableColumnStepName);
		
		sectionClient.setLayout(tableLayout);

		fTranslatorTableViewer = new TableViewer(t);
		fTranslatorTableViewer.setContentProvider(new ListContentProvider());
		// The project area's origin is cast to ITeamRepository to give the label provider the
		// repository it resolves translators in. The page itself is passed so the provider can
		// read the shared cache.
		fTranslatorTableViewer.setLabelProvider(new TranslatorEntryLabelProvider(fTranslatorTableViewer,
				(ITeamRepository)fLanguageDefinitionWorkingCopy.getProjectArea().getOrigin(),
				fLanguageDefinitionWorkingCopy.getProjectArea(), this));
		fTranslatorTableViewer.setInput(fLanguageDefinitionWorkingCopy.getTranslators());
		// The same listener instance goes on both tables, and it recomputes both button panels.
		fTranslatorTableViewer.addSelectionChangedListener(getSelectionChangedListener());
		// A double-click opens the referenced translator in its own editor through
		// getOpenListener.
		if (isEditable()) // only set the open listener if the table is editable
			fTranslatorTableViewer.addOpenListener(getOpenListener());
		
		// Next create the button bar to go along with the table
		createButtonBar(composite, fTranslatorTableViewer);
		fTranslatorsSection.setClient(composite);
	}
	
	/**
	 * Builds one column of five push buttons and stores them at buttonOffset + 0..4. Each listener
	 * captures the viewer, so the shared add, edit, remove and move handlers know which table to
	 * act on. Only Add starts enabled; the others wait for updateButtonEnablement after a
	 * selection.
	 */
	private void createButtonBar(Composite parent, final TableViewer viewer) {

		int buttonOffset = 0;
		// Relies on call order. For the translators table fPropertiesViewer is still null, so
		// equals fails and the offset stays 0. For the properties table the viewer was just
		// assigned, so the offset becomes 5.
		if (viewer.equals(fPropertiesViewer)) { // determine which array index (button panel) to use depending on the table viewer
			buttonOffset += PROPERTIES_OFFSET;
		}
		Composite buttonBar = fToolkit.createComposite(parent);
		buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));
		buttonBar.setLayout(new GridLayout(1, false));
		
		buttons[buttonOffset + ADD_BUTTON] = fToolkit.createButton(buttonBar, Messages.SystemDefinitionEditor_AddButton, SWT.PUSH);
		buttons[buttonOffset + ADD_BUTTON].setEnabled(true);
		buttons[buttonOffset + ADD_BUTTON].setData("name", "add.translator.button"); //$NON-NLS-1$ //$NON-NLS-2$
		buttons[buttonOffset + ADD_BUTTON].addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				addEntry(viewer);
			}
		});
		
		buttons[buttonOffset + EDIT_BUTTON] = fToolkit.createButton(buttonBar, Messages.SystemDefinitionEditor_EditButton, SWT.PUSH);
		buttons[buttonOffset + EDIT_BUTTON].setEnabled(false);
		buttons[buttonOffset + EDIT_BUTTON].addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				editEntry(viewer);
			}

		});
		
		buttons[buttonOffset + REMOVE_BUTTON] = fToolkit.createButton(buttonBar, Messages.SystemDefinitionEditor_RemoveButton, SWT.PUSH);
		buttons[buttonOffset + REMOVE_BUTTON].setEnabled(false);
		buttons[buttonOffset + REMOVE_BUTTON].addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				removeSelectedEntries(viewer);
			}

		});
		
		buttons[buttonOffset + UP_BUTTON] = fToolkit.createButton(buttonBar, Messages.SystemDefinitionEditor_UpButton, SWT.PUSH);
		buttons[buttonOffset + UP_BUTTON].setEnabled(false);
		buttons[buttonOffset + UP_BUTTON].addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				moveEntries(true, viewer);
			}
		});
		
		buttons[buttonOffset + DOWN_BUTTON] = fToolkit.createButton(buttonBar, Messages.SystemDefinitionEditor_DownButton, SWT.PUSH);
		buttons[buttonOffset + DOWN_BUTTON].setEnabled(false);
		buttons[buttonOffset + DOWN_BUTTON].addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				moveEntries(false, viewer);
			}

		});
		
		// Gives the five buttons of this panel one common width.
		setButtonLayoutData(buttons[buttonOffset + ADD_BUTTON], buttons[buttonOffset + EDIT_BUTTON],
				buttons[buttonOffset + REMOVE_BUTTON], buttons[buttonOffset + UP_BUTTON], buttons[buttonOffset + DOWN_BUTTON]);
	}

	/**
	 * Adds a new entry, using the dialog to edit.<br>
	 * <br>
	 * The add button action handler. Prompts the user with the appropriate dialog to add an entry.
	 * 
	 * @param tableViewer the table to which the entry is added
	 */
	private void addEntry(TableViewer tableViewer) {
		// Dispatches on viewer identity. In the translators branch, a complete project area is
		// fetched and passed to the dialog together with the translator cache. Nothing joins the
		// model unless the dialog returns OK.
		if (tableViewer == fTranslatorTableViewer) {
			try {
				// first fetch a full copy of the project area instance
				IProjectArea projArea = null;
				projArea = (IProjectArea)getTeamRepository().itemManager().fetchCompleteItem(
						fLanguageDefinitionWorkingCopy.getProjectArea(), 0, null);
				// Created empty. Its kind, value, condition and step name are set from the
				// dialog's getters only after OK; on Cancel it is simply dropped.
				ITranslatorEntry translatorEntry = ModelFactory.eINSTANCE.createTranslatorEntry();
				TranslatorEntryDialog dialog = new TranslatorEntryDialog(
						getSite().getShell(), com.ibm.team.enterprise.systemdefinition.ui.dialogs.Messages.ADD_TRANSLATOR_TITLE, translatorEntry, true,
						IIBMiTranslator.ITEM_TYPE, getTeamRepository(), projArea, getTranslatorCache()); // only add translators allowed here
				if (dialog.open() == Window.OK) {
					String translatorEntryValue = dialog.getTranslatorEntryValue();
					Map<String, String> translatorCache = getTranslatorCache();
					translatorEntry.setKind(dialog.getTranslatorEntryKind());
					translatorEntry.setValue(translatorEntryValue);
					translatorEntry.setCondition(dialog.getTranslatorEntryCondition());
					translatorEntry.setStepName(dialog.getTranslatorEntryStepName());
					fLanguageDefinitionWorkingCopy.getTranslators().add(translatorEntry);
					// The cache maps an entry value to its display label. An existing label is
					// kept, so a second entry for a UUID that is already cached reuses the first
					// label.
					if (!translatorCache.containsKey(translatorEntryValue)) {
						translatorCache.put(translatorEntryValue, dialog.getTranslatorEntryName());
					}
					// Input reset and refresh make the new row appear, and it is then selected by
					// its list index. With three existing translators, the new entry lands at
					// index 3.
					fTranslatorTableViewer.setInput(fLanguageDefinitionWorkingCopy.getTranslators());
					fTranslatorTableViewer.refresh();
					fTranslatorTableViewer.getTable().setSelection(fLanguageDefinitionWorkingCopy.getTranslators().indexOf(translatorEntry));
					setDirty(true);
				}
			} catch (TeamRepositoryException ex) {
				ex.printStackTrace();
			}
		} else if (tableViewer == fPropertiesViewer) {
			// Scoped properties need no repository access. The dialog receives the existing list
			// along with the new property, and the property is appended only on OK.
			IScopedProperty property = ModelFactory.eINSTANCE.createScopedProperty();
			ScopedPropertyDialog dialog = new ScopedPropertyDialog(getSite().getShell(), property,
					com.ibm.team.enterprise.systemdefinition.ui.dialogs.Messages.ADD_SCOPED_PROPERTY_TITLE, fLanguageDefinitionWorkingCopy.getScopedProperties());
			if (dialog.open() == Window.OK) {
				fLanguageDefinitionWorkingCopy.getScopedProperties().add(property);
				fPropertiesViewer.setInput(fLanguageDefinitionWorkingCopy.getScopedProperties());
				fPropertiesViewer.refresh();
				fPropertiesViewer.getTable().setSelection(fLanguageDefinitionWorkingCopy.getScopedProperties().indexOf(property));
				setDirty(true);
			}
			
		}			
	}

	/**
	 * The edit button handler. This handler will open the appropriate dialog for editing
	 * the selected entry.
	 *
	 * @param tableViewer the table whose selected entry is edited
	 */
	private void editEntry(TableViewer tableViewer) {
		// Dispatches on viewer identity like addEntry. For translators, the selected entry object
		// itself goes to the dialog, and its four fields are overwritten from the dialog's getters
		// on OK.
		try {
			// Nothing happens for the translators table when no ITranslatorEntry is selected.
			if (tableViewer == fTranslatorTableViewer && getSelectedTranslatorEntry() != null) {
				ITranslatorEntry translatorEntry = getSelectedTranslatorEntry();
				IProjectArea projArea = null;
				projArea = (IProjectArea)getTeamRepository().itemManager().fetchCompleteItem(
					fLanguageDefinitionWorkingCopy.getProjectArea(), 0, null);
				TranslatorEntryDialog dialog = new TranslatorEntryDialog(
						getSite().getShell(), com.ibm.team.enterprise.systemdefinition.ui.dialogs.Messages.EDIT_TRANSLATOR_TITLE, translatorEntry, true,
						IIBMiTranslator.ITEM_TYPE, getTeamRepository(), projArea, getTranslatorCache()); // only add translators allowed here
				if (dialog.open() == Window.OK) {
					String translatorEntryValue = dialog.getTranslatorEntryValue();
					Map<String, String> translatorCache = getTranslatorCache();
					translatorEntry.setKind(dialog.getTranslatorEntryKind());
					translatorEntry.setValue(translatorEntryValue);
					translatorEntry.setCondition(dialog.getTranslatorEntryCondition());
					translatorEntry.setStepName(dialog.getTranslatorEntryStepName());
					// Same cache rule as in addEntry: a label is added only for a value not cached
					// yet.
					if (!translatorCache.containsKey(translatorEntryValue)) {
						translatorCache.put(translatorEntryValue, dialog.getTranslatorEntryName());
					}
					fTranslatorTableViewer.setInput(fLanguageDefinitionWorkingCopy.getTranslators());
					fTranslatorTableViewer.refresh();
					fTranslatorTableViewer.getTable().setSelection(fLanguageDefinitionWorkingCopy.getTranslators().indexOf(translatorEntry));
					setDirty(true);
				}
				
			} else if (tableViewer == fPropertiesViewer) {
				// Properties are edited through a copy. The dialog works on tmp, and the
				// condition, name and value are copied back only on OK, so Cancel leaves the real
				// property untouched.
				IScopedProperty property = (IScopedProperty)((IStructuredSelection)fPropertiesViewer.getSelection()).getFirstElement();
				IScopedProperty tmp = ModelFactory.eINSTANCE.createScopedProperty();
				tmp.setCondition(property.getCondition());
				tmp.setName(property.getName());
				tmp.setValue(property.getValue());
				String title = com.ibm.team.enterprise.systemdefinition.ui.dialogs.Messages.EDIT_SCOPED_PROPERTY_TITLE;
				ScopedPropertyDialog dialog = new ScopedPropertyDialog(getSite().getShell(), tmp, 
						title, fLanguageDefinitionWorkingCopy.getScopedProperties());
				if (dialog.open() == Window.OK) {
					property.setCondition(tmp.getCondition());
					property.setName(tmp.getName());
					property.setValue(tmp.getValue());
					fPropertiesViewer.setInput(fLanguageDefinitionWorkingCopy.getScopedProperties());
					fPropertiesViewer.refresh();
					fPropertiesViewer.getTable().setSelection(fLanguageDefinitionWorkingCopy.getScopedProperties().indexOf(property));
					setDirty(true);
				}
			}
			
		} catch (TeamRepositoryException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * One shared listener: a selection change in either table recomputes both panels.
	 */
	private ISelectionChangedListener fTranslatorTableListener = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			updateButtonEnablement();
		}
	};

	/**
	 * Return the selection change listener to use for the tables.
	 * 
	 * @return the default selection change listener for the table
	 */
	protected ISelectionChangedListener getSelectionChangedListener() {
		return fTranslatorTableListener;
	}
	
	/**
	 * Move the selected entries in the list.
	 * 
	 * @param up <code>true</code> if the selection should be moved 'up'; <code>false</code> if
	 * 			selection should be moved 'down'
	 * @param tableViewer the table whose entries will be moved
	 */
	private void moveEntries(boolean up, TableViewer tableViewer) {
		// Each selected element is moved one position on its own, in selection order for Up and in
		// reverse selection order for Down. An element whose target lies outside the list, or is
		// held by a selected element that could not move, stays where it is.
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		// Example Up: in [A,B,C,D] with B and D selected, B moves to index 0 giving [B,A,C,D],
		// then D moves to 2 giving [B,A,D,C]. Example Down: in [A,B,C] with A and B selected, B
		// moves first giving [A,C,B], then A gives [C,A,B].
		int offset = up ? -1 : 1;
		// Raw List because the two model lists hold different element types. Either list is edited
		// in place.
		List workingCopyList = null;
		if (tableViewer == fTranslatorTableViewer)
			workingCopyList = fLanguageDefinitionWorkingCopy.getTranslators();
		else
			workingCopyList = fLanguageDefinitionWorkingCopy.getScopedProperties();
		Object entry;
		int index;
		List<?> selected = selection.toList();
		for (int i = 0; i < selected.size(); i++) {
			entry = selected.get(up ? i : selected.size() - 1 - i);
			index = workingCopyList.indexOf(entry);
			// Four conditions must hold for a move: the element is in the list, the target index
			// is not before 0, the target is not past the end, and the target does not hold
			// another selected element.
			if (index > -1 && index + offset >= 0 && index + offset < workingCopyList.size()
					&& !selected.contains(workingCopyList.get(index + offset))) {
				workingCopyList.remove(index);
				workingCopyList.add(index + offset, entry);
				tableViewer.setInput(workingCopyList);
			}
		}
		
		// Recomputed because a move can bring the selection to the top or bottom edge.
		updateButtonEnablement();
		tableViewer.refresh();
		setDirty(true);
	}
	
	/**
	 * Return the current user selection from the translators table.
	 * 
	 * @return ITranslatorEntry the current user selection
	 */
	private ITranslatorEntry getSelectedTranslatorEntry() {
		// Returns the first selected element only when it is an ITranslatorEntry. An empty
		// selection, or an element of another type, gives null.
		IStructuredSelection selection = (IStructuredSelection)fTranslatorTableViewer.getSelection();
		Object element = selection.getFirstElement();
		if (element instanceof ITranslatorEntry) {
			return (ITranslatorEntry)element;
		}
		
		return null;
	}
	
	/**
	 * Open listener used to handle double-clicks on the translator.
	 * 
	 * @return the open listener
	 */
	protected IOpenListener getOpenListener() {
		// A new listener is built per call. Its translator field carries the result of the
		// background fetch back to open().
		return new IOpenListener() {
			ITranslator translator = null;
			public void open(OpenEvent event) {
				IStructuredSelection selection = (IStructuredSelection)fTranslatorTableViewer.getSelection();
				// make sure there is one and only one item selected
				// disable double-clicking on multiple entries
				if (selection.size() == 1) {
					ITranslatorEntry translatorEntry = getSelectedTranslatorEntry();
					// only handle the case where the translator is an item from the repository
					if (translatorEntry.getKind().equals("com.ibm.team.enterprise.systemdefinition.entry.translator")) { //$NON-NLS-1$
						String translatorUUID = translatorEntry.getValue();
						try {
							// The field is cleared first, so a failed lookup cannot reopen a
							// translator fetched by an earlier double-click.
							translator = null; // initialize in case a previous translator was referenced
							// Blocks until the fetch job ends, so the check below sees either the
							// fetched translator or null.
							fetchTranslator(translatorUUID);
							if (translator != null) {
								// open the editor for the fetched translator
								EditSystemDefinitionActionDelegate.run(translator, translator.getProjectArea(), getSite().getPage(), true, true);
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Schedules a Job that looks up the complete translator by UUID and stores it in the
			// enclosing field. It then joins the job, so the calling thread waits for the lookup.
			// Lookup failures are printed and leave translator null, and the job reports OK either
			// way.
			private void fetchTranslator(final String translatorUUID) {
				Job fetchTranslatorEditorJob = new Job(Messages.LanguageDefinitionEditorGeneralPage_FetchTranslatorJob) {
		
					protected IStatus run(IProgressMonitor monitor) {
						ISystemDefinitionModelClient client = ClientFactory.getSystemDefinitionModelClient(getTeamRepository());
						try {
							translator = (ITranslator)client.findSystemDefinitionComplete(translatorUUID, null, IIBMiTranslator.ITEM_TYPE, monitor);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (TeamRepositoryException e) {
							e.printStackTrace();
						}
						return Status.OK_STATUS;
					}
				};
				fetchTranslatorEditorJob.schedule();
				try {
					// wait until the job is done
					fetchTranslatorEditorJob.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		};
	}

	/**
	 * Depending on current selection and position in the list enable the buttons as appropriate.
	 */
	private void updateButtonEnablement() {
		// Recomputes both panels on every call, so callers need not know which table changed. Edit
		// and Remove follow a non-empty selection. Up is off when the first selected element is at
		// index 0. Down is off when the first selected index plus the selection size equals the
		// list size; with 5 entries and rows 3 and 4 selected, 3 + 2 = 5, so Down is disabled
		// while Up stays on.
		for (TableViewer tv : new TableViewer[] { fTranslatorTableViewer, fPropertiesViewer }) {
			int offset = 0;
			List<?> workingList;
			if (tv.equals(fPropertiesViewer)) {
				offset += PROPERTIES_OFFSET;
				workingList = fLanguageDefinitionWorkingCopy.getScopedProperties();
			} else {
				workingList = fLanguageDefinitionWorkingCopy.getTranslators();
			}
			IStructuredSelection selection = (IStructuredSelection)tv.getSelection();
			if (!selection.isEmpty()) {
				int size = selection.size();
				Object first = selection.getFirstElement();
			    buttons[offset + REMOVE_BUTTON].setEnabled(true);
			    buttons[offset + EDIT_BUTTON].setEnabled(true);
			    if (workingList.indexOf(first) == 0) {
			    	buttons[offset + UP_BUTTON].setEnabled(false);
			    } else
			    	buttons[offset + UP_BUTTON].setEnabled(true);
			    if ((workingList.indexOf(first) + size) == workingList.size()) {
			    	buttons[offset + DOWN_BUTTON].setEnabled(false);
			    } else
			    	buttons[offset + DOWN_BUTTON].setEnabled(true);
			}
			else {
		    	// An empty selection turns off every button except Add, which createButtonBar
		    	// leaves enabled for good.
		    	buttons[offset + DOWN_BUTTON].setEnabled(false);
		    	buttons[offset + UP_BUTTON].setEnabled(false);
		    	buttons[offset + REMOVE_BUTTON].setEnabled(false);
		    	buttons[offset + EDIT_BUTTON].setEnabled(false);
		    }
		}
	}

	/**
	 * Remove all selected entries from the list
	 * 
	 * @param tableViewer the table from which the entries will be removed
	 */
	private void removeSelectedEntries(TableViewer tableViewer) {
		// The user is asked to confirm before anything changes. Declining, or a non-structured
		// selection, leaves the model as it was.
		if (tableViewer == fTranslatorTableViewer) {
			boolean deleteConfirmed = MessageDialog.openQuestion(fTranslatorsSection.getShell(), Messages.LanguageDefinitionEditorGeneralPage_TRANSLATOR_DELETE_CONFIRM_TITLE, Messages.LanguageDefinitionEditorGeneralPage_TRANSLATOR_DELETE_CONFIRM);
			if (deleteConfirmed) { 
				ISelection selection = fTranslatorTableViewer.getSelection();
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection structuredSelection = (IStructuredSelection) selection;
					List<ITranslatorEntry> entriesRemoved = new ArrayList<ITranslatorEntry>(); // a placeholder for removed entries
					for (Iterator<?> iter = structuredSelection.iterator(); iter.hasNext();) {
						// Besides leaving the translator list, each removed entry takes with it
						// every entry in each of the definition's dependency types whose value
						// equals its own. For a translator UUID, that drops every reference to the
						// same translator.
						ITranslatorEntry translator = (ITranslatorEntry) iter.next();
						fLanguageDefinitionWorkingCopy.getTranslators().remove(translator);
						// remove the translator from any dependency types
						for (IDependencyType dt : fLanguageDefinitionWorkingCopy.getDependencyTypes()) {
							// Matches are collected first and removed after the loop, because
							// removing from the list while a for-each walks it would throw
							// ConcurrentModificationException.
							List<ITranslatorEntry> toRemove = new ArrayList<ITranslatorEntry>();
							for (ITranslatorEntry te : dt.getTranslators()) {
								if (te.getValue().equals(translator.getValue()))
									toRemove.add(te);
							}
							if (!toRemove.isEmpty())
								dt.getTranslators().removeAll(toRemove);
							// a level 2 dependency type left without translators falls back to level 1
							if (dt.getLevel() == 2 &&
									dt.getTranslators().size() == 0)
								dt.setLevel(1);
						}
						// Every selected element is recorded, even one the remove above did not
						// find, so any non-empty selection triggers the refresh below.
						entriesRemoved.add(translator);
					}
					if (!entriesRemoved.isEmpty()) {
						fTranslatorTableViewer.setInput(fLanguageDefinitionWorkingCopy.getTranslators());
						fTranslatorTableViewer.refresh();
						setDirty(true);
						updateButtonEnablement();
					}
				}
			}
		} else if (tableViewer == fPropertiesViewer){
			// Properties have no dependency-type cleanup. The viewer is refreshed only when at
			// least one remove actually succeeded.
			boolean deleteConfirmed = MessageDialog.openQuestion(fTranslatorsSection.getShell(), 
					Messages.LanguageDefinitionEditorGeneralPage_PROPERTY_DELETE_CONFIRM_TITLE, Messages.LanguageDefinitionEditorGeneralPage_PROPERTY_DELETE_CONFIRM);
			if (deleteConfirmed) {
				ISelection selection = fPropertiesViewer.getSelection();
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection structuredSelection = (IStructuredSelection) selection;
					boolean propsRemoved = false;
					for (Iterator<?> iter = structuredSelection.iterator(); iter.hasNext();) {
						IScopedProperty property = (IScopedProperty)iter.next();
						if (fLanguageDefinitionWorkingCopy.getScopedProperties().remove(property)) {
							propsRemoved = true;
						}
					}
					if (propsRemoved) {
						fPropertiesViewer.setInput(fLanguageDefinitionWorkingCopy.getScopedProperties());
						fPropertiesViewer.refresh();
						setDirty(true);
						updateButtonEnablement();
					}
				}
			}
		}
	}

	/**
	 * Width is the larger of 61 horizontal dialog units, converted with the first button's font
	 * metrics, and the widest preferred button width. The GC is needed only to read those metrics
	 * and is disposed at once. For example, if 61 units come to 75 px and the widest label needs
	 * 82 px, all five buttons get widthHint 82.
	 */
	private void setButtonLayoutData(Button... buttons) {
		GC gc = new GC(buttons[0]);
		gc.setFont(buttons[0].getFont());
		FontMetrics fontMetrics = gc.getFontMetrics();
		gc.dispose();

		int maxWidth = 
			Dialog.convertHorizontalDLUsToPixels(fontMetrics, 61);

		// Figure out the widest button label
		for (Button b: buttons) {
			Point minSize = b.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			maxWidth = Math.max(maxWidth, minSize.x);
		}

		// Give all buttons the same width
		for (Button b: buttons) {
			GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
			gridData.widthHint = maxWidth;
			b.setLayoutData(gridData);
		}
	}

	/**
	 * The patterns field is the only check. The result also drives the page error indicator.
	 */
	public boolean validate() {
		boolean bValid = true;
		if (!validateFileExtension()) {
			bValid = false;
		}
		
		setPageErrorIndicator(!bValid);
		return bValid;
	}

	
	/**
	 * Splits the trimmed text on commas and requires each trimmed piece to be ASCII letters and
	 * digits only. Examples: "rpgle, clle" passes and "*.rpgle" fails. An empty piece passes
	 * because the pattern allows zero characters, so "" and "a,,b" are valid. Each call also
	 * attaches or removes the field's error message and updates the page indicator.
	 */
	private boolean validateFileExtension() {
		boolean bValid = true;
		String extension = fPatternsText.getText().trim();
		String[] exts = extension.trim().split(","); //$NON-NLS-1$
		boolean passed = true;
		for (String e : exts) {
			if (!Pattern.matches("[a-zA-Z0-9]*", e.trim())) { //$NON-NLS-1$
				passed = false;
				break;
			}
		}
		if (!passed) { // display error message
			addErrorMessage(fPatternsText, 
					Messages.LanguageDefinitionEditorGeneralPage_INVALID_FILE_EXTENSION, fPatternsText); 
			bValid = false;
		} else {
			removeErrorMessage(fPatternsText, fPatternsText);
		}
		setPageErrorIndicator(!bValid);
		return bValid;
	}

	protected FormToolkit getToolkit() {
		return fToolkit;
	}
	
	private void resolveSystemDefinitionCaches() {
		// Used by the cache job; inside the job the repository is read back through
		// getJobTeamRepository.
		ITeamRepository fRepository = getTeamRepository();
		// Cast to LanguageDefinitionEditor because that editor owns the translator cache shared
		// with getTranslatorCache.
		final LanguageDefinitionEditor fParentEditor = (LanguageDefinitionEditor)getEditor();
		
		
		// Initialize the translator cache
		if (fParentEditor.getTranslatorCache().isEmpty()) {
			// Captured as final for the job, which then walks the same model list object in the
			// background.
			final List<ITranslatorEntry> translatorEntryList = fLanguageDefinitionWorkingCopy.getTranslators();
			Job job = new SystemDefinitionJob(Messages.LanguageDefinitionEditorGeneralPage_FetchTranslatorJob, false, fRepository) {
				// Job-local map. It is handed to the editor only in jobFinished, so readers never
				// see a partly filled cache from this job.
				private Map<String, String> fTranslatorCache = new HashMap<String, String>();
				protected IStatus runProtected(IProgressMonitor monitor) throws Exception {
					
					for (ITranslatorEntry entry : translatorEntryList) { 
						if (entry.getKind().equals("com.ibm.team.enterprise.systemdefinition.entry.substitution_variable")) { //$NON-NLS-1$ // this entry is a variable, so use it as a label
							fTranslatorCache.put(entry.getValue(), entry.getValue());
						} else {
							String translatorUuid = entry.getValue();
							String label = translatorUuid;
							// An empty value gets no cache entry. Otherwise the UUID is parsed
							// into a handle, and only the name and archived properties are
							// fetched.
							if (translatorUuid.length() > 0) { // only lookup if the entry is valid
								ISystemDefinitionModelClient client = ClientFactory.getSystemDefinitionModelClient(getJobTeamRepository());
								IIBMiTranslatorHandle handle = (IIBMiTranslatorHandle) IIBMiTranslator.ITEM_TYPE
										.createItemHandle(UUID.valueOf(translatorUuid), null);
								ITranslator translator = (ITranslator) client.fetchSystemDefinition(handle, Arrays.asList(
										new String[] { ITranslator.NAME_PROPERTY, ITranslator.ARCHIVED_PROPERTY }), monitor);
								// The label is the translator's name, plus the archived suffix
								// when the translator is archived. A null fetch result stores the
								// missing-translator text instead, so every non-empty UUID ends up
								// with a label.
								if (translator != null) {
									label = translator.getName();
									if (translator.isArchived())
										label += com.ibm.team.enterprise.systemdefinition.ui.nls.Messages.SystemDefinition_ARCHIVED_SUFFIX;
								} else
									label = Messages.LanguageDefinitionEditorGeneralPage_translatorMissing; // if we can't fetch the translator item, mark the translator as missing
								fTranslatorCache.put(translatorUuid, label);
							}
						}
					}

					return Status.OK_STATUS;
				}
				
				@Override
				protected void jobFinished(IStatus status)
				{
					// Replaces the editor's cache with this job's map as a whole.
					fParentEditor.setTranslatorCache(fTranslatorCache);
					// Widget work is posted to the UI thread. The refresh redraws every row, so
					// raw values give way to the names just cached.
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							if (fTranslatorTableViewer != null && !fTranslatorTableViewer.getControl().isDisposed()) {
								fTranslatorTableViewer.refresh(true);
							}
						}
					});
				}
			};
			
			job.schedule();
		}
		
		
	}

	@Override
	public Map<String, String> getTranslatorCache() {
		// Reads the parent editor's map on every call, so it sees the job's map once jobFinished
		// has installed it. addEntry and editEntry add labels to this same map.
		LanguageDefinitionEditor fParentEditor = (LanguageDefinitionEditor)getEditor();
		return fParentEditor.getTranslatorCache();
	}
	
	/**
	 * Full-width section whose top is attached below the general section. The table is built like
	 * the translators table, but its property, value and condition columns are weighted 30/30/40,
	 * and it has no open listener, so a double-click does nothing here.
	 */
	protected void createPropertiesSection(Composite parent) {
		fPropertiesSection = fToolkit.createSection(parent, Section.EXPANDED | Section.TITLE_BAR);
		if (fLanguageDefinitionWorkingCopy != null && fLanguageDefinitionWorkingCopy.isArchived())
			fPropertiesSection.setEnabled(false); // make everything read-only if this item is archived.
		FormData data = new FormData();
		data.top = new FormAttachment(fGeneralSection);
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		fPropertiesSection.setLayoutData(data);
		
		GridLayout layout = new GridLayout(1, false);
		fPropertiesSection.setLayout(layout);
		fPropertiesSection.setText(Messages.LanguageDefinitionEditorGeneralPage_PROPERTIES_HEADER);
		fPropertiesSection.setDescription(Messages.LanguageDefinitionEditorGeneralPage_PROPERTIES_DESCRIPTION);
		
		Composite composite = fToolkit.createComposite(fPropertiesSection);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fToolkit.setBorderStyle(SWT.BORDER);
		composite.setLayout(new GridLayout(2, false));
		Composite sectionClient = fToolkit.createComposite(composite);
		GridData gridData = new GridData(GridData.FILL, SWT.DEFAULT, true, false);
		gridData.grabExcessVerticalSpace = true;
		Table t = fToolkit.createTable(sectionClient, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		t.setHeaderVisible(true);
		gridData.heightHint = t.getItemHeight() * 10;
		gridData.widthHint = 100;
		sectionClient.setLayoutData(gridData);
		TableColumnLayout tableLayout = new TableColumnLayout();
		TableColumn tc = new TableColumn(t, SWT.NONE);
		tableLayout.setColumnData(tc, new ColumnWeightData(30, true));
		tc.setText(Messages.LanguageDefinitionEditorGeneralPage_PROPERTIES_TABLE_COLUMN_PROPERTY);
		tc = new TableColumn(t, SWT.NONE);
		tableLayout.setColumnData(tc, new ColumnWeightData(30, true));
		tc.setText(Messages.LanguageDefinitionEditorGeneralPage_PROPERTIES_TABLE_COLUMN_VALUE);
		tc = new TableColumn(t, SWT.NONE);
		tableLayout.setColumnData(tc, new ColumnWeightData(40, true));
		tc.setText(Messages.LanguageDefinitionEditorGeneralPage_PROPERTIES_TABLE_COLUMN_CONDITION);
		sectionClient.setLayout(tableLayout);
		// Now implement an accessible listener when table has no items.
        t.getAccessible().addAccessibleListener( new AccessibleAdapter() {
            // Sets the accessible name only while the table has no rows; a table with rows keeps
            // its default name.
            public void getName(AccessibleEvent e) {
                Accessible a = (Accessible)e.getSource();

                if( a.getControl() instanceof Table )
                {
                    Table table = (Table)a.getControl();

                    if(table.getItemCount() == 0)
                    {
                        e.result = Messages.LanguageDefinitionEditorGeneralPage_PROPERTIES_DESCRIPTION;
                    }
                }
            }
        });

		// Built before createButtonBar is called below, because that method compares the viewer
		// with fPropertiesViewer to choose offset 5.
		fPropertiesViewer = new TableViewer(t);
		fPropertiesViewer.setContentProvider(new ListContentProvider());
		fPropertiesViewer.setLabelProvider(new ScopedPropertiesLabelProvider());
		fPropertiesViewer.setInput(fLanguageDefinitionWorkingCopy.getScopedProperties());
		fPropertiesViewer.addSelectionChangedListener(getSelectionChangedListener());
		// Next create the button bar to go along with the table
		createButtonBar(composite, fPropertiesViewer);
		// From here on updateButtonEnablement can address both panels, since buttons 0-9 and both
		// viewers exist.
		fPropertiesSection.setClient(composite);
		
	}

}
