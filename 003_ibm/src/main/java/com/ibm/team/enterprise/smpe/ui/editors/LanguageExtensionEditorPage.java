/*
 * Provides a form editor page for the SMPE packaging item attached to a z/OS language definition.
 * setWorkingCopy must run first: it casts the definition, then wraps an existing packaging item in
 * a language packaging working copy or creates a new one, and attaches it to the definition.
 * createContent then loads the project area's dataset and function caches and builds four form
 * sections whose widgets write each user change straight into that packaging item and mark the
 * page dirty. It also builds a table of packaging details that are added or edited through
 * PackagingDetailsDialog. The function list and its combo labels are shared state: updateFunctions
 * reloads them when the cache has lost them, and refresh drops them. validate re-applies the
 * defaults, flags missing required values on their controls and sets the page error indicator.
 */
package com.ibm.team.enterprise.smpe.ui.editors;

import com.ibm.team.build.extensions.client.debug.DebuggerClient;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.util.Verification;
import com.ibm.team.enterprise.internal.definitions.ui.ISystemDefinitionCache;
import com.ibm.team.enterprise.smpe.ui.IDetailsDataProvider;
import com.ibm.team.enterprise.smpe.ui.SmpeUIPlugin;
import com.ibm.team.enterprise.smpe.ui.dialogs.PackagingDetailsDialog;
import com.ibm.team.enterprise.smpe.ui.elements.DialogButtonItem;
import com.ibm.team.enterprise.smpe.ui.elements.DialogComboItem;
import com.ibm.team.enterprise.smpe.ui.elements.DialogTextItem;
import com.ibm.team.enterprise.smpe.ui.elements.PackagingDetailsLanguageLabelProvider;
import com.ibm.team.enterprise.smpe.ui.nls.Messages;
import com.ibm.team.enterprise.smpe.ui.utils.EditorItemCache;
import com.ibm.team.enterprise.systemdefinition.client.ClientFactory;
import com.ibm.team.enterprise.systemdefinition.client.cache.ICacheItem;
import com.ibm.team.enterprise.systemdefinition.client.cache.ItemCacheFactory;
import com.ibm.team.enterprise.systemdefinition.client.cache.ItemCacheLoad;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetail;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingItem;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.Packaging;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingDetailLanguage;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingDetails;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingFactory;
import com.ibm.team.enterprise.systemdefinition.common.model.Disttype;
import com.ibm.team.enterprise.systemdefinition.common.model.Hfsdata;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosLanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.Itemtype;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.ui.editors.ILanguageExtensionEditorPage;
import com.ibm.team.enterprise.zos.internal.systemdefinition.ui.editors.AbstractLanguageDefinitionItemEditorPage;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Language Definition Editor SMPE Extension Page.
 *
 *
 */
public class LanguageExtensionEditorPage extends AbstractLanguageDefinitionItemEditorPage implements
		ILanguageExtensionEditorPage, IDetailsDataProvider {

	/**
	 * Caps the width, in pixels, of each combo in the details section through
	 * TableWrapData.maxWidth, so short value lists do not stretch across the whole section.
	 */
	private static final int comboboxMaxWidth = 160;
	
	/**
	 * Row count used to size the packaging table. Its height hint is the table's item height times
	 * this value, so about ten rows show before the table scrolls.
	 */
	private static final int tableItemMinimum = 10;

	/**
	 * Platform passed to every ItemCacheFactory load on this page, so the dataset and function
	 * caches are always read for z/OS.
	 */
	private static final ISystemDefinition.Platform platform = ISystemDefinition.Platform.zos;
	
    private Composite parent;
	
	private FormToolkit toolkit;

	/**
	 * Combo labels built from packagingFunctions by Packaging.getFunctionArray. The two are always
	 * rebuilt together, so a combo position maps back to the matching function through
	 * Packaging.getFunctionValue.
	 */
	private String[] packagingFunctionItems;		// Combo box initialization

	/**
	 * Function definitions read from functionCacheItem, or an empty list when the first load
	 * fails. The same list goes to every packaging details dialog and is returned by
	 * getFunctionList to the table's label provider.
	 */
	private List<IFunctionDefinition> packagingFunctions;			// Actual items

	/**
	 * The definition being edited, set by setWorkingCopy. createContent reads its project area and
	 * its new-item flag, so it must be set before the content is built.
	 */
	private ILanguageDefinition languageDefinitionWorkingCopy;
	
	/**
	 * The same object as languageDefinitionWorkingCopy, seen as a z/OS definition. The packaging
	 * item is attached to it through setSmpePackaging.
	 */
	private IZosLanguageDefinition zosLanguageDefinitionWorkingCopy;
	
	/**
	 * Packaging item that every widget and the details table write into. setWorkingCopy attaches
	 * it to the z/OS definition, so edits made here go into the definition's working copy.
	 */
	private IPackagingItemDefinition languageExtensionWorkingCopy;
	
	/**
	 * Cache entry the function list is read from. updateFunctions replaces it whenever the cache
	 * no longer holds the functions for the project area.
	 */
	private ICacheItem<IFunctionDefinition> functionCacheItem;
	
	/**
	 * Fully fetched project area. It is handed to each PackagingDetailsDialog, which takes the
	 * project area itself rather than its handle.
	 */
	private IProjectArea projectArea;

	/**
	 * Null until createContent runs. refresh checks it, so refresh does nothing on a page whose
	 * content was never built.
	 */
	private IProjectAreaHandle projectAreaHandle;

	/**
	 * Built once in createContent from the repository and the project area handle, then handed to
	 * each PackagingDetailsDialog.
	 */
	private ISystemDefinitionCache systemDefinitionCache;
	
	protected Section detailsSection;
	
	protected Section detailsSubSect;
	
	protected Section generalSection;
	
	protected Section packageSection;
	
	/**
	 * Each Dialog*Item holds a field's label, its widget and, where used, its layout data. The
	 * section builders create these widgets, so the holders stay empty until createContent runs.
	 */
	protected final DialogComboItem disttypeItem = new DialogComboItem();
	
	protected final DialogComboItem fmidItem = new DialogComboItem();
	
	protected final DialogComboItem hfsdataItem = new DialogComboItem();
	
	protected final DialogComboItem mcsclassItem = new DialogComboItem();
	
	protected final DialogTextItem classItem = new DialogTextItem();
	
	protected final DialogTextItem foldersItem = new DialogTextItem();
	
	protected final DialogTextItem hfspathItem = new DialogTextItem();
	
	protected final DialogTextItem linkParmItem = new DialogTextItem();
	
	protected final DialogButtonItem deletedItem = new DialogButtonItem();
	
	protected final DialogButtonItem nonImpactingItem = new DialogButtonItem();
	
	protected final DialogButtonItem shippedItem = new DialogButtonItem();
	
	protected final DialogButtonItem updatedItem = new DialogButtonItem();
	
	protected final DialogButtonItem jclincsItem = new DialogButtonItem();
	
	protected final DialogButtonItem transformItem = new DialogButtonItem();
	
	protected final DialogButtonItem vplItem = new DialogButtonItem();
	
	protected final DialogComboItem itemtypeItem = new DialogComboItem();
	
	protected final DialogTextItem descriptionItem = new DialogTextItem();
	
	protected final DialogTextItem nameItem = new DialogTextItem();

	/**
	 * Buttons beside the packaging table. updateEnablement sets their state from the current
	 * selection and the selected row's position in the list.
	 */
	protected Button addButton;

	protected Button downButton;

	protected Button editButton;

	protected Button removeButton;

	protected Button upButton;

	protected Table table;

	/**
	 * Viewer over the packaging item's detail list. The add, edit, remove and move actions all
	 * read their target from its selection.
	 */
	protected TableViewer tableViewerPackage;
	
	/**
	 * Constructor
	 */
	public LanguageExtensionEditorPage() {
		// Uses a fixed element id and the page title from Messages. The two-argument constructor
		// lets a caller supply both.
		super("languageExtensionSmpe", Messages.LanguageExtension_EditorPage_Title);
	}

	public LanguageExtensionEditorPage(String elementId, String title) {
		super(elementId, title);
	}

	/**
	 * Builds the page in a fixed order. It loads the caches and the function list, applies
	 * defaults for a new definition, then creates the sections. setWorkingCopy must already have
	 * run, because languageDefinitionWorkingCopy and languageExtensionWorkingCopy are read
	 * throughout without null checks on the load path.
	 */
	public void createContent(Composite theParent, FormToolkit theToolkit) {
		this.parent = theParent;
		this.toolkit = theToolkit;
		
		FormLayout layout = new FormLayout();
		// FormLayout lets each section be placed relative to the page edges and to the other
		// sections through FormAttachment.
		parent.setLayout(layout);

		try {
			// One debugger client is shared by all cache loads in this block.
			IDebugger debugger = new DebuggerClient();

			// The project area comes from the language definition, so the caches, the label
			// provider and the dialog are scoped to that definition's project area.
			projectAreaHandle = languageDefinitionWorkingCopy.getProjectArea();

			systemDefinitionCache = new EditorItemCache(getTeamRepository(),
					projectAreaHandle, debugger);

			// Pre-load all the items for the project area in the definition so we don't repeatedly go to the server.
			ItemCacheFactory.createDataset(getTeamRepository(), projectAreaHandle, debugger);
			// Both dataset handle loads use the same repository, project area and platform and
			// differ only in their integer argument. Both complete before the function load below.
			ItemCacheFactory.loadDatasetHandle(getTeamRepository(), projectAreaHandle, platform, 0, debugger);
			ItemCacheFactory.loadDatasetHandle(getTeamRepository(), projectAreaHandle, platform, 1, debugger);
			
			// The loaded functions feed the FMID combo and the packaging details dialog.
			// updateFunctions repeats this load later if the cache entry has been dropped.
			functionCacheItem = ItemCacheFactory.loadFunction(getTeamRepository(), projectAreaHandle, platform, debugger);

			// A full fetch is needed here because the dialog takes an IProjectArea, not the
			// handle.
			projectArea = (IProjectArea) getTeamRepository().itemManager().fetchCompleteItem(projectAreaHandle, 0, new NullProgressMonitor());

			ItemCacheLoad itemCacheLoad = ItemCacheLoad.getInstance();
			// Once the loads are done, a load that the shared ItemCacheLoad instance still reports
			// as in progress is marked as loaded. updateFunctions does the same after its reload.
			if (itemCacheLoad.isLoading()) {
				itemCacheLoad.loaded();
			}

			// If any step above throws, the catch below sets an empty list and the blank label.
			packagingFunctions = functionCacheItem.getItemList();
			// The labels come from the same list, so combo positions and list entries stay
			// aligned.
			packagingFunctionItems = Packaging.getFunctionArray(packagingFunctions);
			
		} catch (TeamRepositoryException e) {
			// The failure is only printed, and the page still builds, with no functions to choose
			// from.
			e.printStackTrace();
			packagingFunctions = new ArrayList<IFunctionDefinition>();
			packagingFunctionItems = Packaging.getFunctionArray(packagingFunctions);
		}

    	// Initialize default values if this is a new item
		if (languageDefinitionWorkingCopy.isNewItem()) {
    		// For a new definition, this copies the definition's name and project area into the
    		// packaging item before any widget reads them, so the read-only name field shows the
    		// definition's name.
    		setDefaults();
    	}
				
		// Creation order matters. The details section, its sub-section and the package section
		// attach their FormData to generalSection, and the sub-section also attaches to
		// detailsSection, so those sections must already exist when the attachments are built.
		createContentGeneralSection(theParent);

        createContentDetailsSection(theParent);
        
        createContentDetailsSubSect(theParent);
        
		createContentPackageSection(theParent);

 	}

	/*
	 * Create the details section.
	 * @param parent
	 */
	private void createContentDetailsSection(Composite parent) {
		// Placed to the right of the general section. When the definition is archived, the whole
		// section is disabled, and with it every control it contains.
		detailsSection = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION);
		if (languageDefinitionWorkingCopy != null && languageDefinitionWorkingCopy.isArchived()) {
			detailsSection.setEnabled(false);
		}
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, 10);
		// The left edge sits 10 px past generalSection's right edge. Since generalSection ends at
		// 50% of the page width, this section takes the right half.
		formData.left = new FormAttachment(generalSection, 10);
		formData.right = new FormAttachment(100, -10);
		detailsSection.setLayoutData(formData);
		
		detailsSection.setLayout(new GridLayout(1, false));
		detailsSection.setText(Messages.LanguageExtension_EditorPage_DetailsSection_Header);
		detailsSection.setDescription(Messages.LanguageExtension_EditorPage_DetailsSection_Description);
		
		Composite composite = toolkit.createComposite(detailsSection);
		composite.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);
		detailsSection.setClient(composite);
		
		// A spacer row spanning both columns of the two-column layout, placed before the first
		// label and combo pair.
		createSpacer(toolkit, composite, 5, 2);
		
		// Setup the label item
		hfsdataItem.label = toolkit.createLabel(composite, Messages.LanguageExtension_EditorPage_DetailsSection_Label_Hfsdata);
		hfsdataItem.label.setToolTipText(Messages.LanguageExtension_EditorPage_DetailsSection_Tooltip_Hfsdata);
		hfsdataItem.label.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 1));

		// Setup the combo item
		hfsdataItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		hfsdataItem.wrap.maxWidth = comboboxMaxWidth;
		// A read-only combo accepts only listed values, so once the user picks an entry,
		// getSelectionIndex points into the label list.
		hfsdataItem.item = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		hfsdataItem.item.setItems(Hfsdata.getLabels());
		// Shows Hfsdata.getLabels() and selects Hfsdata.getIndex of the stored value. The listener
		// maps the chosen position back through Hfsdata.getArray(), so the labels and the array
		// must list the values in the same order.
		hfsdataItem.item.select(Hfsdata.getIndex(languageExtensionWorkingCopy.getHfsdata()));
		hfsdataItem.item.setLayoutData(hfsdataItem.wrap);
		// Track all user modifications through a selection listener to the item
		hfsdataItem.item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				languageExtensionWorkingCopy.setHfsdata(Hfsdata.getArray()[hfsdataItem.item.getSelectionIndex()]);
				setItemMessage(hfsdataItem.item, null);
				setDirty(true);
			}
		});
		// Help (F1) on the combo opens a modal question box showing the field's help heading and
		// help text.
		hfsdataItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(hfsdataItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_DetailsSection_HelpLbl_Hfsdata);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_DetailsSection_HelpTxt_Hfsdata);
				helpDialog.open();
			}
		});
		
		// Setup the label item
		disttypeItem.label = toolkit.createLabel(composite, Messages.LanguageExtension_EditorPage_DetailsSection_Label_Disttype);
		disttypeItem.label.setToolTipText(Messages.LanguageExtension_EditorPage_DetailsSection_Tooltip_Disttype);
		disttypeItem.label.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 1));

		// Setup the combo item
		disttypeItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		disttypeItem.wrap.maxWidth = comboboxMaxWidth;
		disttypeItem.item = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		disttypeItem.item.setItems(Disttype.getLabels());
		// Uses the same label and array pairing as the Hfsdata combo, but with Disttype values.
		// validate requires a value here only when the item is shipped.
		disttypeItem.item.select(Disttype.getIndex(languageExtensionWorkingCopy.getDisttype()));
		disttypeItem.item.setLayoutData(disttypeItem.wrap);
		// Track all user modifications through a selection listener to the item
		disttypeItem.item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				languageExtensionWorkingCopy.setDisttype(Disttype.getArray()[disttypeItem.item.getSelectionIndex()]);
				setItemMessage(disttypeItem.item, null);
				setDirty(true);
			}
		});
		disttypeItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(disttypeItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_DetailsSection_HelpLbl_Disttype);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_DetailsSection_HelpTxt_Disttype);
				helpDialog.open();
			}
		});
		
		// Setup the label item
		fmidItem.label = toolkit.createLabel(composite, Messages.LanguageExtension_EditorPage_DetailsSection_Label_Fmid);
		fmidItem.label.setToolTipText(Messages.LanguageExtension_EditorPage_DetailsSection_Tooltip_Fmid);
		fmidItem.label.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 1));

		// Setup the combo item
		fmidItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		fmidItem.wrap.maxWidth = comboboxMaxWidth;
		fmidItem.item = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Unlike the enumeration combos, these items come from the loaded function list, so they
		// reflect whatever createContent or updateFunctions last loaded.
		fmidItem.item.setItems(packagingFunctionItems);
		// Packaging.getFunctionIndex finds the stored FMID's position in packagingFunctions. When
		// the item has an FMID whose index comes back as 0, updateFmid treats it as unmatched and
		// clears it.
		fmidItem.item.select(Packaging.getFunctionIndex(packagingFunctions, languageExtensionWorkingCopy.getFmid()));
		fmidItem.item.setLayoutData(fmidItem.wrap);
		// Track all user modifications through a selection listener to the item
		fmidItem.item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Packaging.getFunctionValue turns the combo position back into an FMID, using the
				// same list the labels were built from.
				languageExtensionWorkingCopy.setFmid(Packaging.getFunctionValue(packagingFunctions, fmidItem.item.getSelectionIndex()));
				setItemMessage(fmidItem.item, null);
				setDirty(true);
			}
		});
		fmidItem.item.addFocusListener(new FocusListener() {
			
			public void focusLost(FocusEvent e) {
			}
			
			// Each time the combo gains focus, the function list is checked against the cache and
			// the items are rebuilt. A list dropped by refresh is therefore reloaded before the
			// user picks from it.
			public void focusGained(FocusEvent e) {
				updateFmid();
			}
		});
		fmidItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(fmidItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_DetailsSection_HelpLbl_Fmid);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_DetailsSection_HelpTxt_Fmid);
				helpDialog.open();
			}
		});
		
		// Setup the label item
		mcsclassItem.label = toolkit.createLabel(composite, Messages.LanguageExtension_EditorPage_DetailsSection_Label_Mcsclass);
		mcsclassItem.label.setToolTipText(Messages.LanguageExtension_EditorPage_DetailsSection_Tooltip_Mcsclass);
		mcsclassItem.label.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 1));

		// Setup the combo item
		mcsclassItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		mcsclassItem.wrap.maxWidth = comboboxMaxWidth;
		mcsclassItem.item = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		mcsclassItem.item.setItems(Mcstype.getLabels());
		// Selection and write-back use the Mcstype labels and array at the same positions. A new
		// extension starts with mcsclass set to null by setWorkingCopy.
		mcsclassItem.item.select(Mcstype.getIndex(languageExtensionWorkingCopy.getMcsclass()));
		mcsclassItem.item.setLayoutData(mcsclassItem.wrap);
		// Track all user modifications through a selection listener to the item
		mcsclassItem.item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				languageExtensionWorkingCopy.setMcsclass(Mcstype.getArray()[mcsclassItem.item.getSelectionIndex()]);
				setItemMessage(mcsclassItem.item, null);
				setDirty(true);
			}
		});
		mcsclassItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(mcsclassItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_DetailsSection_HelpLbl_Mcsclass);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_DetailsSection_HelpTxt_Mcsclass);
				helpDialog.open();
			}
		});
	}
	
	/*
	 * Create the details sub-section.
	 * @param parent
	 */
	private void createContentDetailsSubSect(Composite parent) {
		// Has no title, so it reads as a continuation of the details section directly above it.
		detailsSubSect = toolkit.createSection(parent, Section.NO_TITLE);
		if (languageDefinitionWorkingCopy != null && languageDefinitionWorkingCopy.isArchived()) {
			detailsSubSect.setEnabled(false);
		}
		FormData formData = new FormData();
		// The top attaches to the bottom of detailsSection, and the bottom is aligned with
		// generalSection's bottom edge, so the two right-hand blocks together match the height of
		// the general section. The side insets are 16 px here, against 10 px for the titled
		// sections.
		formData.top = new FormAttachment(detailsSection, 0);
		formData.left = new FormAttachment(generalSection, 16);
		formData.right = new FormAttachment(100, -16);
		formData.bottom = new FormAttachment(generalSection, 0, SWT.BOTTOM);
		detailsSubSect.setLayoutData(formData);
		
		detailsSubSect.setLayout(new GridLayout(1, false));
		
		Composite composite = toolkit.createComposite(detailsSubSect);
		composite.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);
		detailsSubSect.setClient(composite);
		
		// Setup the label item
		classItem.label = toolkit.createLabel(composite, Messages.LanguageExtension_EditorPage_DetailsSection_Label_Class);
		classItem.label.setToolTipText(Messages.LanguageExtension_EditorPage_DetailsSection_Tooltip_Class);

		// Setup the text item
		classItem.item = toolkit.createText(composite, languageExtensionWorkingCopy.getClazz());
		classItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 1));
		// Track all user modifications through a modify listener to the item
		classItem.item.addModifyListener(new ModifyListener() {
			// A ModifyListener fires on each change of the text, so the packaging item and the
			// dirty flag follow the field as the user types.
			public void modifyText(ModifyEvent e) {
				languageExtensionWorkingCopy.setClazz(classItem.item.getText().trim());
				setItemMessage(classItem.item, null);
				setDirty(true);
			}
		});
		classItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(classItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_DetailsSection_HelpLbl_Class);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_DetailsSection_HelpTxt_Class);
				helpDialog.open();
			}
		});
		
		// Setup the label item
		foldersItem.label = toolkit.createLabel(composite, Messages.LanguageExtension_EditorPage_DetailsSection_Label_Folders);
		foldersItem.label.setToolTipText(Messages.LanguageExtension_EditorPage_DetailsSection_Tooltip_Folders);

		// Setup the text item
		foldersItem.item = toolkit.createText(composite, languageExtensionWorkingCopy.getFolders());
		foldersItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 1));
		// Track all user modifications through a modify listener to the item
		foldersItem.item.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Stored trimmed, like the class field, through the same clear-message and dirty
				// steps.
				languageExtensionWorkingCopy.setFolders(foldersItem.item.getText().trim());
				setItemMessage(foldersItem.item, null);
				setDirty(true);
			}
		});
		foldersItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(foldersItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_DetailsSection_HelpLbl_Folders);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_DetailsSection_HelpTxt_Folders);
				helpDialog.open();
			}
		});
		
		// Setup the label item
		hfspathItem.label = toolkit.createLabel(composite, Messages.LanguageExtension_EditorPage_DetailsSection_Label_Hfspath);
		hfspathItem.label.setToolTipText(Messages.LanguageExtension_EditorPage_DetailsSection_Tooltip_Hfspath);

		// Setup the text item
		hfspathItem.item = toolkit.createText(composite, languageExtensionWorkingCopy.getHfspath());
		hfspathItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 1));
		// Track all user modifications through a modify listener to the item
		hfspathItem.item.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Stored trimmed. Like the other text fields on this page, it has no validation
				// rule in validate.
				languageExtensionWorkingCopy.setHfspath(hfspathItem.item.getText().trim());
				setItemMessage(hfspathItem.item, null);
				setDirty(true);
			}
		});
		hfspathItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(hfspathItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_DetailsSection_HelpLbl_Hfspath);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_DetailsSection_HelpTxt_Hfspath);
				helpDialog.open();
			}
		});
		
		// Setup the label item
		linkParmItem.label = toolkit.createLabel(composite, Messages.LanguageExtension_EditorPage_DetailsSection_Label_Leparm);
		linkParmItem.label.setToolTipText(Messages.LanguageExtension_EditorPage_DetailsSection_Tooltip_Leparm);

		// Setup the text item
		linkParmItem.item = toolkit.createText(composite, languageExtensionWorkingCopy.getLeparm());
		linkParmItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 1));
		// Track all user modifications through a modify listener to the item
		linkParmItem.item.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// The field held in linkParmItem writes the Leparm property of the packaging item.
				languageExtensionWorkingCopy.setLeparm(linkParmItem.item.getText().trim());
				setItemMessage(linkParmItem.item, null);
				setDirty(true);
			}
		});
		linkParmItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(linkParmItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_DetailsSection_HelpLbl_Leparm);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_DetailsSection_HelpTxt_Leparm);
				helpDialog.open();
			}
		});
	}
	
	/**
	 * Create the general content section for the page.
	 * @param parent
	 */
	private void createContentGeneralSection(Composite parent) {

		// Setup the section
		generalSection = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION);
		// Disable if archived
		if (languageDefinitionWorkingCopy != null && languageDefinitionWorkingCopy.isArchived()) {
			generalSection.setEnabled(false);
		}
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, 10);
		formData.left = new FormAttachment(0, 10);
		// The right edge sits at 50% of the page width. The details section and its sub-section
		// use this edge as their left anchor.
		formData.right = new FormAttachment(50);
		generalSection.setLayoutData(formData);
		generalSection.setLayout(new GridLayout(1, false));
		generalSection.setText(Messages.LanguageExtension_EditorPage_GeneralSection_Header);
		generalSection.setDescription(Messages.LanguageExtension_EditorPage_GeneralSection_Description);
		Composite composite = toolkit.createComposite(generalSection);
		composite.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
    	TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);
		generalSection.setClient(composite);
		
		// Spacer row above the name field, matching the one at the top of the details section.
		createSpacer(toolkit, composite, 5, 2);
		
		// Setup the label item
		nameItem.label = toolkit.createLabel(composite, Messages.LanguageExtension_EditorPage_GeneralSection_Label_Name);
		nameItem.label.setToolTipText(Messages.LanguageExtension_EditorPage_GeneralSection_Tooltip_Name);

		// Setup the read-only name item
		nameItem.item = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
		nameItem.item.setText(languageExtensionWorkingCopy.getName());
		nameItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		nameItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(nameItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_GeneralSection_HelpLbl_Name);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_GeneralSection_HelpTxt_Name);
				helpDialog.open();
			}
		});
		
		// Setup the type item
		itemtypeItem.label = toolkit.createLabel(composite, Messages.LanguageExtension_EditorPage_GeneralSection_Label_Itemtype);
		itemtypeItem.label.setToolTipText(Messages.LanguageExtension_EditorPage_GeneralSection_Tooltip_Itemtype);
		// The type combo fills and grabs the remaining width, unlike the details combos, which are
		// capped by comboboxMaxWidth.
		itemtypeItem.wrap = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 1);
		itemtypeItem.item = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		itemtypeItem.item.setItems(Itemtype.getLabels());
		// Item type is the only combo in this section. validate requires it on every item, whether
		// or not the item is shipped.
		itemtypeItem.item.select(Itemtype.getIndex(languageExtensionWorkingCopy.getItemtype()));
		itemtypeItem.item.setLayoutData(itemtypeItem.wrap);
		// Track all user modifications through a selection listener to the item
		itemtypeItem.item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				languageExtensionWorkingCopy.setItemtype(Itemtype.getArray()[itemtypeItem.item.getSelectionIndex()]);
				setItemMessage(itemtypeItem.item, null);
				setDirty(true);
			}
		});
		itemtypeItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(itemtypeItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_GeneralSection_HelpLbl_Itemtype);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_GeneralSection_HelpTxt_Itemtype);
				helpDialog.open();
			}
		});
		
		// Setup the label item
		descriptionItem.label = toolkit.createLabel(composite, Messages.LanguageExtension_EditorPage_GeneralSection_Label_Description);
		descriptionItem.label.setToolTipText(Messages.LanguageExtension_EditorPage_GeneralSection_Tooltip_Description);

		// Setup the simple description item
		descriptionItem.item = toolkit.createText(composite, languageExtensionWorkingCopy.getDescription(), SWT.BORDER|SWT.V_SCROLL|SWT.MULTI|SWT.WRAP);
		descriptionItem.wrap = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 1);
		descriptionItem.wrap.heightHint = 60;
		descriptionItem.item.setLayoutData(descriptionItem.wrap);
		// Track all user modifications through a modify listener to the item
		descriptionItem.item.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Like the other text fields, the description is stored trimmed, and each
				// keystroke clears its message and marks the page dirty.
				languageExtensionWorkingCopy.setDescription(descriptionItem.item.getText().trim());
				setItemMessage(descriptionItem.item, null);
				setDirty(true);
			}
		});
		descriptionItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(descriptionItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_GeneralSection_HelpLbl_Description);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_GeneralSection_HelpTxt_Description);
				helpDialog.open();
			}
		});
		
		createSpacer(toolkit, composite, 5, 2);
		
		deletedItem.item = toolkit.createButton(composite, Messages.LanguageExtension_EditorPage_GeneralSection_Label_Deleted, SWT.CHECK);
		deletedItem.item.setToolTipText(Messages.LanguageExtension_EditorPage_GeneralSection_Tooltip_Deleted);
		// Each check box spans both columns (colspan 2), so every flag takes a full row of its
		// own.
		deletedItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		deletedItem.item.setSelection(languageExtensionWorkingCopy.isDeleted());
		deletedItem.item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The box's state is written straight to the matching boolean on the packaging
				// item.
				languageExtensionWorkingCopy.setDeleted(deletedItem.item.getSelection());
				setItemMessage(deletedItem.item, null);
				setDirty(true);
			}
		});
		deletedItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(deletedItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_GeneralSection_HelpLbl_Deleted);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_GeneralSection_HelpTxt_Deleted);
				helpDialog.open();
			}
		});
		
		shippedItem.item = toolkit.createButton(composite, Messages.LanguageExtension_EditorPage_GeneralSection_Label_Shipped, SWT.CHECK);
		shippedItem.item.setToolTipText(Messages.LanguageExtension_EditorPage_GeneralSection_Tooltip_Shipped);
		shippedItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		// Shipped changes what validate requires. When it is checked, a distribution type, an MCS
		// class and at least one packaging detail must be present.
		shippedItem.item.setSelection(languageExtensionWorkingCopy.isShipped());
		shippedItem.item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				languageExtensionWorkingCopy.setShipped(shippedItem.item.getSelection());
				setItemMessage(shippedItem.item, null);
				setDirty(true);
			}
		});
		shippedItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(shippedItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_GeneralSection_HelpLbl_Shipped);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_GeneralSection_HelpTxt_Shipped);
				helpDialog.open();
			}
		});
		
		updatedItem.item = toolkit.createButton(composite, Messages.LanguageExtension_EditorPage_GeneralSection_Label_Updated, SWT.CHECK);
		updatedItem.item.setToolTipText(Messages.LanguageExtension_EditorPage_GeneralSection_Tooltip_Updated);
		updatedItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		updatedItem.item.setSelection(languageExtensionWorkingCopy.isUpdated());
		updatedItem.item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				languageExtensionWorkingCopy.setUpdated(updatedItem.item.getSelection());
				setItemMessage(updatedItem.item, null);
				setDirty(true);
			}
		});
		updatedItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(updatedItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_GeneralSection_HelpLbl_Updated);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_GeneralSection_HelpTxt_Updated);
				helpDialog.open();
			}
		});
		
		jclincsItem.item = toolkit.createButton(composite, Messages.LanguageExtension_EditorPage_GeneralSection_Label_Jclincs, SWT.CHECK);
		jclincsItem.item.setToolTipText(Messages.LanguageExtension_EditorPage_GeneralSection_Tooltip_Jclincs);
		jclincsItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		jclincsItem.item.setSelection(languageExtensionWorkingCopy.isJclincs());
		jclincsItem.item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				languageExtensionWorkingCopy.setJclincs(jclincsItem.item.getSelection());
				setItemMessage(jclincsItem.item, null);
				setDirty(true);
			}
		});
		jclincsItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(jclincsItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_GeneralSection_HelpLbl_Jclincs);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_GeneralSection_HelpTxt_Jclincs);
				helpDialog.open();
			}
		});
		
		transformItem.item = toolkit.createButton(composite, Messages.LanguageExtension_EditorPage_GeneralSection_Label_Transform, SWT.CHECK);
		transformItem.item.setToolTipText(Messages.LanguageExtension_EditorPage_GeneralSection_Tooltip_Transform);
		transformItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		transformItem.item.setSelection(languageExtensionWorkingCopy.isTransform());
		transformItem.item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				languageExtensionWorkingCopy.setTransform(transformItem.item.getSelection());
				setItemMessage(transformItem.item, null);
				setDirty(true);
			}
		});
		transformItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(transformItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_GeneralSection_HelpLbl_Transform);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_GeneralSection_HelpTxt_Transform);
				helpDialog.open();
			}
		});
		
		vplItem.item = toolkit.createButton(composite, Messages.LanguageExtension_EditorPage_GeneralSection_Label_Vpl, SWT.CHECK);
		vplItem.item.setToolTipText(Messages.LanguageExtension_EditorPage_GeneralSection_Tooltip_Vpl);
		vplItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		vplItem.item.setSelection(languageExtensionWorkingCopy.isVpl());
		vplItem.item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				languageExtensionWorkingCopy.setVpl(vplItem.item.getSelection());
				setItemMessage(vplItem.item, null);
				setDirty(true);
			}
		});
		vplItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(vplItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_GeneralSection_HelpLbl_Vpl);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_GeneralSection_HelpTxt_Vpl);
				helpDialog.open();
			}
		});
		
		nonImpactingItem.item = toolkit.createButton(composite, Messages.LanguageExtension_EditorPage_GeneralSection_Label_NonImpacting, SWT.CHECK);
		nonImpactingItem.item.setToolTipText(Messages.LanguageExtension_EditorPage_GeneralSection_Tooltip_NonImpacting);
		nonImpactingItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		nonImpactingItem.item.setSelection(languageExtensionWorkingCopy.isNonImpacting());
		nonImpactingItem.item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				languageExtensionWorkingCopy.setNonImpacting(nonImpactingItem.item.getSelection());
				setItemMessage(nonImpactingItem.item, null);
				setDirty(true);
			}
		});
		nonImpactingItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(HelpEvent event) {
				MessageBox helpDialog = new MessageBox(nonImpactingItem.item.getShell(), SWT.ICON_QUESTION | SWT.OK);
				helpDialog.setText(Messages.LanguageExtension_EditorPage_GeneralSection_HelpLbl_NonImpacting);
				helpDialog.setMessage(Messages.LanguageExtension_EditorPage_GeneralSection_HelpLbl_NonImpacting);
				helpDialog.open();
			}
		});
	}

	
	/*
	 * Create the packaging details section.
	 * @param parent
	 */
	private void createContentPackageSection(Composite parent) {
		packageSection = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION);
		if (languageDefinitionWorkingCopy != null && languageDefinitionWorkingCopy.isArchived()) {
			packageSection.setEnabled(false);
		}
		FormData formData = new FormData();
		// Placed below the general section, across the full page width, and stretched to the
		// bottom of the page.
		formData.top = new FormAttachment(generalSection, 10);
		formData.left = new FormAttachment(0, 10);
		formData.right = new FormAttachment(100, -10);
		formData.bottom = new FormAttachment(100, 0);
		packageSection.setLayoutData(formData);
		packageSection.setLayout(new GridLayout(1, false));
        packageSection.setText(Messages.LanguageExtension_EditorPage_PackageSection_Header);
        packageSection.setDescription(Messages.LanguageExtension_EditorPage_PackageSection_Description);

		Composite composite = toolkit.createComposite(packageSection);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two grid columns: the table on the left grabs the space, and the button column sits on
		// the right.
		composite.setLayout(new GridLayout(2, false));

		Composite tableComposite = toolkit.createComposite(composite);
		GridData tableGrid = new GridData(SWT.FILL, SWT.FILL, true, true);
		table = toolkit.createTable(tableComposite, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		toolkit.setBorderStyle(SWT.BORDER);
		// A width hint of 1 keeps the table's preferred width from widening the grid column. The
		// table takes whatever width the grab layout gives it instead.
		tableGrid.widthHint = 1;
		// The height hint is the item height times tableItemMinimum, which shows about ten rows.
		tableGrid.heightHint = table.getItemHeight() * tableItemMinimum;
		tableComposite.setLayoutData(tableGrid);
		tableComposite.setLayout(new FillLayout());

		TableColumnLayout tableLayout = new TableColumnLayout();
		TableColumn tableColumn = new TableColumn(table, SWT.NONE);
		// TableColumnLayout shares out the width by weight. The ten weights add up to 100 (8 + 20
		// + 4 × 6 + 4 × 12), so each one reads as a percentage; the description column, for
		// example, gets 20%.
		tableLayout.setColumnData(tableColumn, new ColumnWeightData(8, true));
		tableColumn.setText(Messages.LanguageExtension_EditorPage_PackageSection_Table_Column_Name);

		tableColumn = new TableColumn(table, SWT.NONE);
		tableLayout.setColumnData(tableColumn, new ColumnWeightData(20, true));
		tableColumn.setText(Messages.LanguageExtension_EditorPage_PackageSection_Table_Column_Description);

		tableColumn = new TableColumn(table, SWT.NONE);
		tableLayout.setColumnData(tableColumn, new ColumnWeightData(6, true));
		tableColumn.setText(Messages.LanguageExtension_EditorPage_PackageSection_Table_Column_ID);

		tableColumn = new TableColumn(table, SWT.NONE);
		tableLayout.setColumnData(tableColumn, new ColumnWeightData(6, true));
		tableColumn.setText(Messages.LanguageExtension_EditorPage_PackageSection_Table_Column_Mcs);

		tableColumn = new TableColumn(table, SWT.NONE);
		tableLayout.setColumnData(tableColumn, new ColumnWeightData(6, true));
		tableColumn.setText(Messages.LanguageExtension_EditorPage_PackageSection_Table_Column_Loader);

		tableColumn = new TableColumn(table, SWT.NONE);
		tableLayout.setColumnData(tableColumn, new ColumnWeightData(6, true));
		tableColumn.setText(Messages.LanguageExtension_EditorPage_PackageSection_Table_Column_Binary);

		tableColumn = new TableColumn(table, SWT.NONE);
		tableLayout.setColumnData(tableColumn, new ColumnWeightData(12, true));
		tableColumn.setText(Messages.LanguageExtension_EditorPage_PackageSection_Table_Column_FMID);

		tableColumn = new TableColumn(table, SWT.NONE);
		tableLayout.setColumnData(tableColumn, new ColumnWeightData(12, true));
		tableColumn.setText(Messages.LanguageExtension_EditorPage_PackageSection_Table_Column_Location);

		tableColumn = new TableColumn(table, SWT.NONE);
		tableLayout.setColumnData(tableColumn, new ColumnWeightData(12, true));
		tableColumn.setText(Messages.LanguageExtension_EditorPage_PackageSection_Table_Column_Distlib);

		tableColumn = new TableColumn(table, SWT.NONE);
		tableLayout.setColumnData(tableColumn, new ColumnWeightData(12, true));
		tableColumn.setText(Messages.LanguageExtension_EditorPage_PackageSection_Table_Column_Syslib);

		// This replaces the FillLayout set above. A TableColumnLayout must be the layout of the
		// table's parent composite for the column weights to apply.
		tableComposite.setLayout(tableLayout);

		tableViewerPackage = new TableViewer(table);
		tableViewerPackage.setContentProvider(new ArrayContentProvider());
		// This page is passed as the IDetailsDataProvider, so the label provider can reach
		// getFunctionList and the list this page keeps.
		tableViewerPackage.setLabelProvider(new PackagingDetailsLanguageLabelProvider(getTeamRepository(), projectAreaHandle, this));
		// The viewer's input is the packaging item's own detail list. Add and remove also update
		// the viewer directly, while the move actions reset the input and refresh.
		tableViewerPackage.setInput(languageExtensionWorkingCopy.getPackagingDetails());
		tableViewerPackage.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				// Any change of selection recomputes which buttons are enabled.
				updateEnablement();
			}
		});
		tableViewerPackage.addOpenListener(new IOpenListener() {
			
			@Override
			public void open(OpenEvent event) {
				// Opening a row, by double-click or Enter, edits it just as the Edit button does.
				editPackagingDetails();
			}
		});
		
		Composite buttonComposite = toolkit.createComposite(composite);
		// The button column aligns to the end of the second grid column and does not grab
		// horizontal space.
		buttonComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, true));
		buttonComposite.setLayout(new GridLayout(1, false));

		addButton = toolkit.createButton(buttonComposite, Messages.LanguageExtension_EditorPage_PackageSection_Table_Button_Add, SWT.PUSH);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(addButton);
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addPackagingDetails();
			}
		});

		editButton = toolkit.createButton(buttonComposite, Messages.LanguageExtension_EditorPage_PackageSection_Table_Button_Edit, SWT.PUSH);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(editButton);
		editButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				editPackagingDetails();
			}
		});

		removeButton = toolkit.createButton(buttonComposite, Messages.LanguageExtension_EditorPage_PackageSection_Table_Button_Remove, SWT.PUSH);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(removeButton);
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				removePackagingDetails();
			}
		});

		upButton = toolkit.createButton(buttonComposite, Messages.LanguageExtension_EditorPage_PackageSection_Table_Button_Up, SWT.PUSH);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(upButton);
		upButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveUpPackagingDetails();
			}
		});

		downButton = toolkit.createButton(buttonComposite, Messages.LanguageExtension_EditorPage_PackageSection_Table_Button_Down, SWT.PUSH);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(downButton);
		downButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				moveDownPackagingDetails();
			}
		});

		// Called once at build time, so the buttons start in the state for an empty selection:
		// only Add is enabled.
		updateEnablement();

		packageSection.setClient(composite);
	}

	/**
	 * Refreshes the function list first, so the dialog gets the current functions, then opens the
	 * dialog on a new PackagingDetailLanguage named through PackagingDetails.getName. Only an OK
	 * result with an id other than the empty string is stored. That result gets the packaging
	 * item's project area, is added to the item through PackagingFactory and appended to the
	 * viewer. The table's validation message, such as the missing-details error, is then cleared
	 * and the page marked dirty.
	 */
	private void addPackagingDetails() {
		updateFunctions();
		PackagingDetailsDialog dialog = new PackagingDetailsDialog(addButton.getShell(),	getTeamRepository(), projectArea, languageDefinitionWorkingCopy,	systemDefinitionCache, packagingFunctions, packagingFunctionItems,
				new PackagingDetailLanguage(), new PackagingDetails((IPackagingItem) languageExtensionWorkingCopy).getName(), Messages.PackagingDetails_Dialog_Title_Add);
		if (dialog.open() == Window.OK) {
			IPackagingDetailDefinition packagingDetails = dialog.getDialogObject();
			// An OK result whose id is the empty string adds nothing and leaves the page clean.
			if (!"".equals(packagingDetails.getId())) {
				packagingDetails.setProjectArea(languageExtensionWorkingCopy.getProjectArea());
				PackagingFactory.addPackagingDetailDefinition(languageExtensionWorkingCopy, packagingDetails);
				tableViewerPackage.add(packagingDetails);
				setItemMessage(table, null);
				setDirty(true);
			}
		}
	}

	/**
	 * Works on the first selected row. The Edit button is enabled only when exactly one row is
	 * selected, and a table created without SWT.MULTI allows only one, so the open listener sees
	 * at most one too. On OK with an id other than the empty string, the original detail is
	 * updated in place from the dialog's result, which keeps its position in the list.
	 */
	private void editPackagingDetails() {
		IStructuredSelection selection = (IStructuredSelection) tableViewerPackage.getSelection();
		
		IPackagingDetailDefinition originalDetail = (IPackagingDetailDefinition) selection.getFirstElement();
		
		updateFunctions();
		PackagingDetailsDialog dialog = new PackagingDetailsDialog(addButton.getShell(),	getTeamRepository(), projectArea, languageDefinitionWorkingCopy, systemDefinitionCache, packagingFunctions, packagingFunctionItems,
				(IPackagingDetail) originalDetail, new PackagingDetails((IPackagingItem) languageExtensionWorkingCopy).getName((IPackagingDetail) originalDetail), Messages.PackagingDetails_Dialog_Title_Edit);
		if (dialog.open() == Window.OK) {
			IPackagingDetailDefinition packagingDetails = dialog.getDialogObject();
			if (!"".equals(packagingDetails.getId())) {
				((PackagingDetailLanguage) originalDetail).update(packagingDetails);
				// Passing null properties makes the viewer refresh every label of that one
				// element.
				tableViewerPackage.update(originalDetail, null);
				setItemMessage(table, null);
				setDirty(true);
			}
		}
	}

	/**
	 * Moves the first selected detail one place down. The index is read before the list changes.
	 * The detail is passed to movePackagingDetailDefinition and then added back at index + 1; for
	 * B at index 1 in [A, B, C], the target position is 2, the last slot. Down is disabled on the
	 * last row, so the button never asks for a position past the end.
	 */
	private void moveDownPackagingDetails() {
		IStructuredSelection selection = (IStructuredSelection) tableViewerPackage.getSelection();
		IPackagingDetailDefinition packagingDetails = (IPackagingDetailDefinition) selection.getFirstElement();
		int index = languageExtensionWorkingCopy.getPackagingDetails().indexOf(packagingDetails);
		PackagingFactory.movePackagingDetailDefinition(languageExtensionWorkingCopy, packagingDetails);
		PackagingFactory.addPackagingDetailDefinition(languageExtensionWorkingCopy, index + 1, packagingDetails);
		// Resetting the input and refreshing redraws the rows in their new order. The saved
		// selection is then restored, so the same detail stays selected and can be moved again at
		// once.
		tableViewerPackage.setInput(languageExtensionWorkingCopy.getPackagingDetails());
		tableViewerPackage.refresh();
		tableViewerPackage.setSelection(selection);
		updateEnablement();
		setDirty(true);
	}

	/**
	 * Mirror of moveDownPackagingDetails, with the target at index − 1; for C at index 2 in [A, B,
	 * C], the target is 1. Up is disabled on row 0, so through the button the target index is
	 * never negative.
	 */
	private void moveUpPackagingDetails() {
		IStructuredSelection selection = (IStructuredSelection) tableViewerPackage.getSelection();
		IPackagingDetailDefinition packagingDetails = (IPackagingDetailDefinition) selection.getFirstElement();
		int index = languageExtensionWorkingCopy.getPackagingDetails().indexOf(packagingDetails);
		PackagingFactory.movePackagingDetailDefinition(languageExtensionWorkingCopy, packagingDetails);
		PackagingFactory.addPackagingDetailDefinition(languageExtensionWorkingCopy, index - 1, packagingDetails);
		tableViewerPackage.setInput(languageExtensionWorkingCopy.getPackagingDetails());
		tableViewerPackage.refresh();
		tableViewerPackage.setSelection(selection);
		updateEnablement();
		setDirty(true);
	}

	/**
	 * Removes the first selected detail, which with single selection is the only one, from the
	 * packaging item and from the viewer. The table's validation message is left unchanged until
	 * validate runs again.
	 */
	private void removePackagingDetails() {
		IStructuredSelection selection = (IStructuredSelection) tableViewerPackage.getSelection();
		IPackagingDetailDefinition packagingDetails = (IPackagingDetailDefinition) selection.getFirstElement();
		PackagingFactory.removePackagingDetailDefinition(languageExtensionWorkingCopy, packagingDetails);
		tableViewerPackage.remove(packagingDetails);
		setDirty(true);
	}
	
	/**
	 * Add is always enabled. Edit needs exactly one selected row, and Remove at least one, both
	 * only while the list is non-empty. Up and Down follow the first selected row's position: with
	 * three details, row 0 enables only Down, row 2 only Up, and row 1 both. With nothing
	 * selected, both are disabled.
	 */
	private void updateEnablement() {
		IStructuredSelection selection = (IStructuredSelection) tableViewerPackage.getSelection();
		boolean haveData = !languageExtensionWorkingCopy.getPackagingDetails().isEmpty();
		addButton.setEnabled(true);
		editButton.setEnabled(haveData && selection.size() == 1);
		removeButton.setEnabled(haveData && !selection.isEmpty());
		if (selection.isEmpty()) {
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		} else {
			Object first = selection.getFirstElement();
			int size = languageExtensionWorkingCopy.getPackagingDetails().size();
			int index = languageExtensionWorkingCopy.getPackagingDetails().indexOf(first);
			if (size == 0 || index == 0) {
				upButton.setEnabled(false);
			} else {
				upButton.setEnabled(true);
			}
			if (size == 0 || index == size - 1) {
				downButton.setEnabled(false);
			} else {
				downButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Fixed context help id for this page.
	 */
	protected String getContextHelpId() {
		return "com.ibm.team.enterprise.smpe.ui.editor_languageextensionsmpe";
	}

	/**
	 * Returns the field itself, not a copy. updateFunctions may later assign a new list, so a
	 * caller that keeps the reference does not see later reloads.
	 */
	public List<IFunctionDefinition> getFunctionList() {
		return packagingFunctions;
	}

	/**
	 * Required only for a z/OS language definition that already has an SMPE packaging item. Any
	 * other item, including null, gives false.
	 */
	public boolean isRequired(com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition item) {
		if (item instanceof IZosLanguageDefinition && ((IZosLanguageDefinition)item).hasSmpePackagingItem()) {	// show if it has an extension
			return true;
		}
		return false;
	}
	
	/**
	 * @return true if the page is needed.
	 */
	public boolean isVisible() {
		// Delegates to the repository overload, using this page's repository.
		return isVisible(getTeamRepository());
	}
	
	/**
	 * @param repository
	 * @return true if the page is needed.
	 */
	public boolean isVisible(ITeamRepository repository) {
		// Visible only when the system definition model client reports SMPE as enabled, queried
		// with a null argument. A repository failure is logged through the plug-in, and the page
		// is then hidden.
		try {
			if (ClientFactory.getSystemDefinitionModelClient(repository).isSMPEEnabled(null)) {
				return true;
			}
		} catch (TeamRepositoryException e) {
			SmpeUIPlugin.log(e);
		}
		return false;
	}

	/**
	 * Refresh.
	 */
	public void refresh() {
    	// Drop the cached functions so they are reloaded
    	if (projectAreaHandle != null) {
    		// Deleting the cached functions makes the next updateFunctions call, from FMID focus
    		// or from opening a details dialog, load them again. Both this and super.refresh run
    		// only when createContent has set the project area handle.
    		ItemCacheFactory.deleteFunction(getTeamRepository(), projectAreaHandle);
			super.refresh();
    	}
	}

	/**
	 * Remove extension.
	 */
	public void removeExtension() {
		// Unsets the packaging item on the z/OS definition only when one is present.
		// languageExtensionWorkingCopy itself is left as it is.
		if (zosLanguageDefinitionWorkingCopy.hasSmpePackaging()) {
			zosLanguageDefinitionWorkingCopy.unsetSmpePackaging();
		}
	}

	/**
	 * Set default values on a new item.
	 */
	private void setDefaults() {
    	// Copies the definition's name, passed through Verification.toNonNull, and its project
    	// area into the packaging item. It runs for new items from setWorkingCopy and
    	// createContent, and again at every validate, so at each validation the name is reset to
    	// the definition's.
    	languageExtensionWorkingCopy.setName(Verification.toNonNull(languageDefinitionWorkingCopy.getName()));
    	languageExtensionWorkingCopy.setProjectArea(languageDefinitionWorkingCopy.getProjectArea());
	}
	
	/**
	 * Set the name of the editor.
	 */
	public void setEditorPartName() {
		// Sets the editor part name to the same title the default constructor uses.
		setPartName(Messages.LanguageExtension_EditorPage_Title);
	}
	
	/**
	 * A non-null message adds an error for the control, which serves as both the message key and
	 * the target. A null message removes that error. A null control is ignored.
	 */
	private void setItemMessage(Control control, String message) {
		if (control != null) {
			if (message != null) {
				addErrorMessage(control, message, control);
			} else {
				removeErrorMessage(control, control);
			}
		}
	}
	
	/**
	 * Set the working copy.
	 * @param item
	 */
	public void setWorkingCopy(com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition item) {
		// Must run before createContent. The item is cast to both language definition interfaces,
		// so an item that is not a z/OS language definition fails with ClassCastException. An
		// existing packaging item is wrapped as a language packaging item built from its own
		// working copy, and that wrapper replaces it on the definition. Otherwise a new item is
		// created with the definition's project area, no MCS class and the defaults from
		// setDefaults, then attached.
		languageDefinitionWorkingCopy = (ILanguageDefinition)item;
		zosLanguageDefinitionWorkingCopy = (IZosLanguageDefinition)item;
	
		if (zosLanguageDefinitionWorkingCopy.hasSmpePackagingItem()) {
			IPackagingItemDefinition packagingItemDefinition = (IPackagingItemDefinition) zosLanguageDefinitionWorkingCopy.getSmpePackaging();
			languageExtensionWorkingCopy = PackagingFactory.createLanguagePackagingItemDefinition((IPackagingItemDefinition) packagingItemDefinition.getWorkingCopy());
			zosLanguageDefinitionWorkingCopy.setSmpePackaging(languageExtensionWorkingCopy);
		} else {
			languageExtensionWorkingCopy = PackagingFactory.createLanguagePackagingItemDefinition();
			languageExtensionWorkingCopy.setProjectArea(zosLanguageDefinitionWorkingCopy.getProjectArea());
			languageExtensionWorkingCopy.setMcsclass(null);
			zosLanguageDefinitionWorkingCopy.setSmpePackaging(languageExtensionWorkingCopy);
			setDefaults();
		}
	}
	
	/**
	 * Runs only once the FMID combo exists. After the function list is refreshed, an FMID that is
	 * set but that Packaging.getFunctionIndex maps to 0 is cleared, and the page marked dirty. The
	 * combo items are then reset from the current labels and the selection recomputed, which keeps
	 * the combo in step after a reload.
	 */
	private void updateFmid() {
		if (fmidItem.item != null) {
			updateFunctions();
			if (((IPackagingItem) languageExtensionWorkingCopy).hasFmid() && Packaging.getFunctionIndex(packagingFunctions, languageExtensionWorkingCopy.getFmid()) == 0) {
				languageExtensionWorkingCopy.setFmid(null);
				setItemMessage(fmidItem.item, null);
				setDirty(true);
			}
			fmidItem.item.setItems(packagingFunctionItems);
			fmidItem.item.select(Packaging.getFunctionIndex(packagingFunctions, languageExtensionWorkingCopy.getFmid()));
		}
	}
	
	/**
	 * Does nothing while the cache still holds the project area's functions, so repeated calls
	 * from focus events and dialogs cost only a lookup. A missing entry, for example after
	 * refresh, triggers a load. If the load fails, the previous list and labels are kept.
	 */
	private void updateFunctions() {
		// Reload the functions when the cache no longer holds them
		if (!ItemCacheFactory.containsFunction(getTeamRepository(), projectAreaHandle)) {
			try {
				// The reload repopulates the cache entry and functionCacheItem is set to it.
				functionCacheItem = ItemCacheFactory.loadFunction(getTeamRepository(), projectAreaHandle, platform, new DebuggerClient());

				// Clears an in-progress load flag on the shared ItemCacheLoad instance, as
				// createContent does.
				ItemCacheLoad itemCacheLoad = ItemCacheLoad.getInstance();
				if (itemCacheLoad.isLoading()) {
					itemCacheLoad.loaded();
				}
				
				// Reads from the freshly loaded item; the list and labels are rebuilt
				// only when the cache lost its entry.
				packagingFunctions = functionCacheItem.getItemList();
				packagingFunctionItems = Packaging.getFunctionArray(packagingFunctions);
			} catch (TeamRepositoryException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns a boolean indicating if the content of the specified editor is valid.
	 * @return true if the editor has valid contents
	 */
	public boolean validate() {
    	// Starts from success and sets ok to false for each failed check. Every check also sets or
    	// clears its own control's message, so a corrected field loses its error on the next run.
    	// For example, a shipped item with a type, distribution type and MCS class but no
    	// packaging details gets one error, on the table, and the result is false.
    	boolean ok = true;
    	
    	// This will fix fields that are not populated by the Editor infrastructure
    	setDefaults();

    	// Check data content information that must be non-blank
    	// Name
    	if (!Verification.isNonBlank(languageExtensionWorkingCopy.getName())) {
    		// The name has just been copied from the definition by setDefaults, so this check
    		// fails only when the definition's own name is blank.
    		setItemMessage(nameItem.item, Messages.LanguageExtension_Validation_Required_Name);
    		ok = false;
    	} else {
    		setItemMessage(nameItem.item, null);
    	}
    	
    	// Check data content information that must be populated
    	if (!Verification.isNonNull(languageExtensionWorkingCopy.getItemtype())) {
    		// Item type is required whether or not the item is shipped.
    		setItemMessage(itemtypeItem.item, Messages.LanguageExtension_Validation_Required_Itemtype);
    		ok = false;
    	} else {
    		setItemMessage(itemtypeItem.item, null);
    	}
    	
		// A distribution type is required only for a shipped item; otherwise any earlier message
		// on the combo is cleared.
		if (!Verification.isNonNull(languageExtensionWorkingCopy.getDisttype()) && languageExtensionWorkingCopy.isShipped()) {
			setItemMessage(disttypeItem.item, Messages.LanguageExtension_Validation_Required_Disttype);
    		ok = false;
		} else {
			setItemMessage(disttypeItem.item, null);
		}
		
		// The MCS class follows the same shipped-only rule. A new extension starts without one, so
		// checking Shipped on a new item fails here until a class is chosen.
		if (!Verification.isNonNull(languageExtensionWorkingCopy.getMcsclass()) && languageExtensionWorkingCopy.isShipped()) {
			setItemMessage(mcsclassItem.item, Messages.LanguageExtension_Validation_Required_Mcsclass);
    		ok = false;
		} else {
			setItemMessage(mcsclassItem.item, null);
		}
		
		// Both branches without an error clear the table message, so unchecking Shipped also
		// removes the missing-details error.
		if (languageExtensionWorkingCopy.isShipped()) {
			if (languageExtensionWorkingCopy.getPackagingDetails().size() == 0) {
				setItemMessage(table, Messages.LanguageExtension_Validation_Required_Details);
	    		ok = false;
			} else {
				setItemMessage(table, null);
			}
		} else {
			setItemMessage(table, null);
		}
		
		// Indicate that we have messages
    	setPageErrorIndicator(!ok);
    	
		// The same result has just been passed to the page error indicator.
		return ok;
	}

}
