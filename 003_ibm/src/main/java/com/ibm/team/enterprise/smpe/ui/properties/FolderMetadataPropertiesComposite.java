/*
 * Builds a three-tab property page (general, details, package) that edits the packaging settings
 * of a shared workspace folder. initialize resolves, in order, the repository, the resource
 * definition named by a metadata property, its project area and a language definition, then loads
 * the dataset and function caches and creates a language packaging item and a folder packaging
 * item from them. createContents then builds widgets whose listeners write straight into that
 * folder item. validate flags missing or invalid values with field decorations and tab icons, and
 * getProperties turns the folder item into Properties. Background jobs hand their results to the
 * UI thread through synchronized setters and getters, and initialize must succeed before
 * createContents, since every tab reads packagingFolder.
 */
package com.ibm.team.enterprise.smpe.ui.properties;

import com.ibm.team.build.extensions.client.debug.DebuggerClient;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.util.Verification;
import com.ibm.team.enterprise.build.ui.metadata.api.IMetadata;
import com.ibm.team.enterprise.internal.definitions.ui.ISystemDefinitionCache;
import com.ibm.team.enterprise.smpe.client.ProjectArea;
import com.ibm.team.enterprise.smpe.client.SystemDefinition;
import com.ibm.team.enterprise.smpe.ui.SmpeUIPlugin;
import com.ibm.team.enterprise.smpe.ui.dialogs.PackagingDetailsDialog;
import com.ibm.team.enterprise.smpe.ui.dialogs.PackagingLanguageSelectionDialog;
import com.ibm.team.enterprise.smpe.ui.elements.DialogButtonItem;
import com.ibm.team.enterprise.smpe.ui.elements.DialogButtonItemClear;
import com.ibm.team.enterprise.smpe.ui.elements.DialogComboItemClear;
import com.ibm.team.enterprise.smpe.ui.elements.DialogTableItem;
import com.ibm.team.enterprise.smpe.ui.elements.DialogTextItem;
import com.ibm.team.enterprise.smpe.ui.elements.DialogTextItemClear;
import com.ibm.team.enterprise.smpe.ui.elements.IDialogItem;
import com.ibm.team.enterprise.smpe.ui.elements.PackagingDetailsFolderLabelProvider;
import com.ibm.team.enterprise.smpe.ui.elements.PackagingItemLanguageFilter;
import com.ibm.team.enterprise.smpe.ui.nls.Messages;
import com.ibm.team.enterprise.smpe.ui.utils.EditorItemCache;
import com.ibm.team.enterprise.smpe.ui.utils.GridTools;
import com.ibm.team.enterprise.smpe.ui.utils.MessagingTools;
import com.ibm.team.enterprise.smpe.ui.utils.PackagingTools;
import com.ibm.team.enterprise.smpe.ui.utils.RepositoryTools;
import com.ibm.team.enterprise.smpe.ui.utils.TableWrapTools;
import com.ibm.team.enterprise.systemdefinition.client.ISystemDefinitionModelClient;
import com.ibm.team.enterprise.systemdefinition.client.cache.ICacheItem;
import com.ibm.team.enterprise.systemdefinition.client.cache.ItemCacheFactory;
import com.ibm.team.enterprise.systemdefinition.client.cache.ItemCacheLoad;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetail;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingItem;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.Packaging;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingDetailFolder;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingDetailLanguage;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingDetails;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingFactory;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingItemFolder;
import com.ibm.team.enterprise.systemdefinition.common.model.Disttype;
import com.ibm.team.enterprise.systemdefinition.common.model.Hfsdata;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosLanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.Id;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.common.model.Processor;
import com.ibm.team.enterprise.systemdefinition.ui.jobs.SystemDefinitionJob;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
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
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Implements the hooks of its base class: initialize, createContents, validate, getErrorStatus,
 * getProperties, getRemovedProperties and resetPackagingItem. Its fields fall into repository
 * context set once by initialize, the packaging model being edited, and one dialog item per widget
 * row, each bundling a label, a control, an optional clear button and a decoration.
 */
public class FolderMetadataPropertiesComposite extends AbstractPackagingMetadataPropertiesComposite {

	/*
	 * Constants
	 */
	private static final int					comboboxMaxWidth		= 160;
	/**
	 * Width hint for each read-only text on the package tab that mirrors a field of the selected
	 * packaging detail.
	 */
	private static final int					selectionTxtHint		= 320;
	/**
	 * Number of table rows the detail table is sized for; the height hint is the row height times
	 * this value.
	 */
	private static final int					tableItemMinimum		= 10;
	/**
	 * Platform value passed to every cache load for dataset handles and functions, so both loads
	 * query the same platform.
	 */
	private static final ISystemDefinition.Platform	platform			= ISystemDefinition.Platform.zos;
	/*
	 * Members
	 */
	private final boolean						projectShared;
	/**
	 * Shell owner for every dialog this page opens and the control that receives the context help
	 * id.
	 */
	private final Composite						parent;
	/**
	 * Created on the default display in the constructor and used by createContents and all three
	 * tab builders.
	 */
	private final FormToolkit					toolkit;
	private final IResource						resource;
	/**
	 * Progress monitor for the synchronous lookups in initialize, which report no progress to the
	 * user.
	 */
	private final NullProgressMonitor			monitor;
	/**
	 * Builds the folder packaging item in initialize and converts it into Properties in
	 * getProperties.
	 */
	private final PackagingTools				packagingTools			= new PackagingTools();
	/**
	 * Never added to directly in this class; it is handed to resolveFolderItemProperties in
	 * getProperties and read by getRemovedProperties, so what the latter returns depends on
	 * getProperties having run.
	 */
	private final List<String>					removedProperties		= new ArrayList<String>();
	/*
	 * Debugger
	 */
	private final IDebugger						dbg;
	/*
	 * DPP Objects
	 */
	private ILanguageDefinition					languageDefinition;
	/**
	 * Written on the language job's thread by setLanguageResult and read on the UI thread by
	 * getLanguageResult, both under the lock on this instance.
	 */
	private ILanguageDefinition					languageResult;
	/**
	 * Language-level packaging item created from the language's packaging extension; the folder
	 * item is built on top of it and resetPackagingItem copies its name, description and
	 * non-impacting flag.
	 */
	private IPackagingItem						packagingLanguage;
	/**
	 * The model every widget edits; listeners write into it, validate checks it and
	 * resetPackagingItem replaces it with a fresh instance.
	 */
	private IPackagingItem						packagingFolder;
	private IZosLanguageDefinition				zLanguageDefinition;
	/**
	 * Functions from the function cache; the FMID combo shows packagingFunctionItems, and combo
	 * indexes are translated back to values through the Packaging helpers against this list.
	 */
	private List<IFunctionDefinition>			packagingFunctions;
	/**
	 * Languages collected by the folder-languages job; only read after that job has been joined.
	 */
	private List<IZosLanguageDefinition>		folderResult;
	/**
	 * Labels for the FMID combo and the packaging details dialog, derived from packagingFunctions;
	 * updateFunctions and the cache job reassign both together.
	 */
	private String[] 							packagingFunctionItems;
	private ICacheItem<IFunctionDefinition>		functionCacheItem;
	private IProjectArea						projectArea;
	private IProjectAreaHandle					projectAreaHandle;
	/**
	 * Cache created in initialize before the language selection dialog is opened, because that
	 * dialog and the packaging details dialog both receive it.
	 */
	private ISystemDefinitionCache				systemDefinitionCache;
	private ITeamRepository						teamRepository;
	private IShareable							shareable;
	/**
	 * Null until initialize fails; each failed check stores an ERROR status here, which
	 * getErrorStatus exposes to the base class.
	 */
	private IStatus								errorStatus;
	/*
	 * Tab Folder
	 */
	protected CTabFolder						tabFolder;
	protected CTabItem							detailsTab;
	protected CTabItem							generalTab;
	protected CTabItem							packageTab;
	protected final DialogTextItem				tabItem					= new DialogTextItem();
	/*
	 * Tab Sections
	 */
	protected Section							detailsSection;
	protected Section							generalSection;
	protected Section							packageSection;
	/*
	 * Dialog Items and Decorations
	 */
	protected final DialogButtonItem			ignoreItem				= new DialogButtonItem();
	protected final DialogButtonItem			nonImpactingItem		= new DialogButtonItem();
	protected final DialogButtonItem			shippedItem				= new DialogButtonItem();
	protected final DialogButtonItem			jclincsItem				= new DialogButtonItem();
	/**
	 * Check boxes paired with a clear button that unsets the model value and re-reads it.
	 */
	protected final DialogButtonItemClear		deletedItem				= new DialogButtonItemClear();
	protected final DialogButtonItemClear		updatedItem				= new DialogButtonItemClear();
	protected final DialogButtonItemClear		transformItem			= new DialogButtonItemClear();
	protected final DialogButtonItemClear		vplItem					= new DialogButtonItemClear();
	/**
	 * Read-only or directly edited texts on the general tab, with no clear button.
	 */
	protected final DialogTextItem				folderDescriptionItem	= new DialogTextItem();
	protected final DialogTextItem				folderNameItem			= new DialogTextItem();
	protected final DialogTextItem				languageDescriptionItem	= new DialogTextItem();
	protected final DialogTextItem				languageNameItem		= new DialogTextItem();
	/**
	 * Read-only combos on the details tab whose clear button unsets the model value and reselects
	 * the combo from it.
	 */
	protected final DialogComboItemClear		disttypeItem			= new DialogComboItemClear();
	protected final DialogComboItemClear		fmidItem				= new DialogComboItemClear();
	protected final DialogComboItemClear		hfsdataItem				= new DialogComboItemClear();
	protected final DialogComboItemClear		mcsclassItem			= new DialogComboItemClear();
	/**
	 * Editable texts on the details tab whose clear button unsets the model value and reloads the
	 * text without firing the modify listener.
	 */
	protected final DialogTextItemClear			classItem				= new DialogTextItemClear();
	protected final DialogTextItemClear			foldersItem				= new DialogTextItemClear();
	protected final DialogTextItemClear			hfspathItem				= new DialogTextItemClear();
	protected final DialogTextItemClear			leparmItem				= new DialogTextItemClear();
	/**
	 * Holds the packaging details table, its viewer and the add, edit, remove, up and down
	 * buttons.
	 */
	protected final DialogTableItem				tableItem				= new DialogTableItem();
	/**
	 * Read-only texts on the package tab that show the fields of the selected packaging detail, or
	 * blanks when nothing is selected.
	 */
	protected final DialogTextItem				binaryItem				= new DialogTextItem();
	protected final DialogTextItem				distlibItem				= new DialogTextItem();
	protected final DialogTextItem				extensionItem			= new DialogTextItem();
	protected final DialogTextItem				fmidoverrideItem		= new DialogTextItem();
	protected final DialogTextItem				folderItem				= new DialogTextItem();
	protected final DialogTextItem				idItem					= new DialogTextItem();
	protected final DialogTextItem				locationItem			= new DialogTextItem();
	protected final DialogTextItem				mcstypeItem				= new DialogTextItem();
	protected final DialogTextItem				processItem				= new DialogTextItem();
	protected final DialogTextItem				syslibItem				= new DialogTextItem();
	
	/**
	 * Records the parent and resource and creates the monitor, debugger and toolkit before
	 * initialize runs, since initialize uses all of them. The composite itself gets a one-column
	 * grid with no margins so the tab folder fills it.
	 */
	public FolderMetadataPropertiesComposite(final Composite parent, final IResource resource) {
		super(parent);
		this.parent = parent;
		this.resource = resource;
		monitor = new NullProgressMonitor();
		dbg = new DebuggerClient();
		errorStatus = null;
		// Evaluated eagerly so initialize can refuse an unshared project before it adapts the
		// project to IShareable.
		projectShared = isProjectShared(this.resource.getProject());
		toolkit = new FormToolkit(Display.getDefault());
		final GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.numColumns = 1;
		setLayout(layout);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this.parent, getContextHelpId());
	}

	/**
	 * Runs a chain of checks; each failure opens an error dialog, stores an ERROR status and
	 * returns, leaving every later field null. The order matters because each step needs the value
	 * found by the previous one: repository, resource definition, project area, cache, language,
	 * then packaging items.
	 */
	@Override
	protected void initialize(final IMetadata metadata) {
		if (metadata == null) {
			MessageDialog.openError(parent.getShell(), Messages.FolderMetadata_PropertiesPage_Initialization_Error,
					NLS.bind(Messages.FolderMetadata_PropertiesPage_Initialization, Messages.FolderMetadata_PropertiesPage_Initialization_NoMetadata));
			errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FolderMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
			return;
		}
		if (projectShared == false) {
			MessageDialog.openError(parent.getShell(), Messages.FolderMetadata_PropertiesPage_Initialization_Error,
					NLS.bind(Messages.FolderMetadata_PropertiesPage_Initialization, Messages.FolderMetadata_PropertiesPage_Initialization_NotShared));
			errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FolderMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
			return;
		}
		// The team repository is derived from the project's IShareable adapter, so both must come
		// after the shared check.
		shareable = (IShareable) resource.getProject().getAdapter(IShareable.class);
		teamRepository = RepositoryTools.getTeamRepository(shareable);
		// The metadata property holds the UUID of the resource definition behind this folder;
		// without it no repository lookup is possible.
		final String zFolderUuid = metadata.getProperty("team.enterprise.resource.definition"); //$NON-NLS-1$
		if (zFolderUuid == null) {
			MessageDialog.openError(parent.getShell(), Messages.FolderMetadata_PropertiesPage_Initialization_Error,
					NLS.bind(Messages.FolderMetadata_PropertiesPage_Initialization, Messages.FolderMetadata_PropertiesPage_Initialization_NoDataset));
			errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FolderMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
			return;
		}
		// Synchronous lookup of the resource definition by that UUID; a null result means it no
		// longer exists or could not be read.
		final IResourceDefinition zFolder = SystemDefinition.getResource(teamRepository, zFolderUuid, monitor, dbg);
		if (zFolder == null) {
			MessageDialog.openError(parent.getShell(), Messages.FolderMetadata_PropertiesPage_Initialization_Error,
					NLS.bind(Messages.FolderMetadata_PropertiesPage_Initialization, Messages.FolderMetadata_PropertiesPage_Initialization_NoResource));
			errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FolderMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
			return;
		}
		// The project area comes from the resource definition, not from the workspace project, and
		// every cache and dialog below is scoped to it.
		projectAreaHandle = zFolder.getProjectArea();
		projectArea = ProjectArea.getProjectArea(teamRepository, projectAreaHandle, monitor, dbg);
		if (projectArea == null) {
			MessageDialog.openError(parent.getShell(), Messages.FolderMetadata_PropertiesPage_Initialization_Error,
					NLS.bind(Messages.FolderMetadata_PropertiesPage_Initialization, Messages.FolderMetadata_PropertiesPage_Initialization_NoProject));
			errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FolderMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
			return;
		}
		// Created before the language lookup because getLanguageChoice passes this cache into the
		// selection dialog.
		systemDefinitionCache = new EditorItemCache(teamRepository, projectAreaHandle, dbg);
		// First choice is the default language found by the folder's path pattern, fetched
		// synchronously through a background job.
		languageDefinition = fetchLanguageDefinition(teamRepository, resource, shareable, monitor);
		// Fallback: start the folder-languages query in the background, let the user pick a
		// language in a modal dialog meanwhile, then join the job so folderResult is ready before
		// it is read. The query time overlaps the time the user spends in the dialog.
		if (languageDefinition == null) {
			final SystemDefinitionJob job = fetchFolderLanguages(teamRepository, resource, monitor);
			languageDefinition = getLanguageChoice(teamRepository, projectArea, monitor);
			try {
				job.join();
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			// A chosen language that does not reference this folder is still used; the user only
			// gets an informational message naming the folder and the language.
			if (languageDefinition != null) {
				boolean found = false;
				for (final IZosLanguageDefinition language : getFolderResult()) {
					if (languageDefinition.sameItemId(language)) {
						found = true;
						break;
					}
				}
				if (!found) {
					MessagingTools
							.openInformationDialog(
									parent.getShell(),
									Messages.FolderMetadata_PropertiesPage_Initialization_Message,
									NLS.bind(Messages.FolderMetadata_PropertiesPage_Initialization_NotDefined, resource.getName(), languageDefinition.getName()));
				}
			}
		}
		// Covers both a missing default language and a cancelled or failed selection dialog, since
		// getLanguageChoice returns null in both cases.
		if (languageDefinition == null) {
			MessageDialog.openError(parent.getShell(), Messages.FolderMetadata_PropertiesPage_Initialization_Error,
					NLS.bind(Messages.FolderMetadata_PropertiesPage_Initialization, Messages.FolderMetadata_PropertiesPage_Initialization_NoLanguage));
			errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FolderMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
			return;
		}
		if (!(languageDefinition instanceof IZosLanguageDefinition)) {
			MessageDialog.openError(parent.getShell(), Messages.FolderMetadata_PropertiesPage_Initialization_Error,
					NLS.bind(Messages.FolderMetadata_PropertiesPage_Initialization, Messages.FolderMetadata_PropertiesPage_Initialization_NotZLanguage));
			errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FolderMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
			return;
		}
		zLanguageDefinition = (IZosLanguageDefinition) languageDefinition;
		// The packaging extension is required here because it is cast and turned into the language
		// packaging item further down.
		if (!Verification.isNonNull(zLanguageDefinition.getSmpePackaging())) {
			MessageDialog.openError(parent.getShell(), Messages.FolderMetadata_PropertiesPage_Initialization_Error,
					NLS.bind(Messages.FolderMetadata_PropertiesPage_Initialization, Messages.FolderMetadata_PropertiesPage_Initialization_NoExtension));
			errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FolderMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
			return;
		}
		if (!Verification.isNonNull(languageDefinition.getProjectArea())) {
			MessageDialog.openError(parent.getShell(), Messages.FolderMetadata_PropertiesPage_Initialization_Error,
					NLS.bind(Messages.FolderMetadata_PropertiesPage_Initialization, Messages.FolderMetadata_PropertiesPage_Initialization_NoProjectArea));
			errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FolderMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
			return;
		}
		// Loads the dataset and function caches and blocks until done, so packagingFunctions and
		// packagingFunctionItems are set before createContents fills the FMID combo.
		final SystemDefinitionJob job = getSystemDefinitionJob(teamRepository, projectAreaHandle);
		job.schedule();
		try {
			job.join();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		// Builds the language packaging item from the extension, attaches the language, then
		// derives the folder item from the resource, the metadata and that language item.
		final IPackagingItemDefinition packagingItem = (IPackagingItemDefinition) zLanguageDefinition.getSmpePackaging();
		packagingLanguage = (IPackagingItem) PackagingFactory.createLanguagePackagingItemDefinition(packagingItem);
		packagingLanguage.setLanguage(languageDefinition);
		packagingFolder = packagingTools.createPackagingFolderItem(resource, metadata, teamRepository, packagingLanguage);
	}

	/**
	 * Builds a spacer and a three-tab folder; the general tab is created first and selected. Tab
	 * contents are built general, details, package in that order, because the package section's
	 * layout attaches to generalSection.
	 */
	@Override
	protected void createContents(final Composite parent) {
		GridTools.createSpacer(toolkit, parent, 2, 1, true);
		// Create the tab folder
		tabFolder = new CTabFolder(parent, SWT.BORDER | SWT.FLAT | SWT.TOP);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Forces a repaint on every resize so the tab folder's border and tabs are redrawn at the
		// new size.
		tabFolder.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				tabFolder.redraw();
			}
		});
		// Adapts the folder to the toolkit's colors and lets it paint borders for form controls
		// inside it.
		toolkit.adapt(tabFolder, true, true);
		toolkit.paintBordersFor(tabFolder);
		// General tab item
		generalTab = new CTabItem(tabFolder, SWT.NONE);
		generalTab.setImage(SmpeUIPlugin.getImage("icons/obj16/language_obj.gif")); //$NON-NLS-1$
		generalTab.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Header);
		// Details tab item
		detailsTab = new CTabItem(tabFolder, SWT.NONE);
		detailsTab.setImage(SmpeUIPlugin.getImage("icons/obj16/details_obj.gif")); //$NON-NLS-1$
		detailsTab.setText(Messages.FolderMetadata_PropertiesPage_DetailsSection_Header);
		// Package tab item
		packageTab = new CTabItem(tabFolder, SWT.NONE);
		packageTab.setImage(SmpeUIPlugin.getImage("icons/obj16/package_obj.gif")); //$NON-NLS-1$
		packageTab.setText(Messages.FolderMetadata_PropertiesPage_PackageSection_Header);
		// Tab folder attribute settings
		tabFolder.setSelection(0);
		// Both the normal and the selected tab background use the widget background color, so the
		// selected tab does not stand out in a different color.
		tabFolder.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		// Create the contents for each tab
		generalTab.setControl(createContentsGeneralTab(tabFolder, toolkit));
		detailsTab.setControl(createContentsDetailsTab(tabFolder, toolkit));
		packageTab.setControl(createContentsPackageTab(tabFolder, toolkit));
	}

	/**
	 * Builds the details tab as a section with a four-column table-wrap layout. Combo rows use
	 * label (span 2) + combo (1) + clear button (1) = 4 columns; text rows use label (1) + text
	 * (span 2) + clear button or placeholder (1) = 4 columns.
	 */
	private Composite createContentsDetailsTab(final Composite parent, final FormToolkit toolkit) {
		detailsSection = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION);
		// An archived language disables the whole section, which disables every control inside it.
		if ((languageDefinition != null) && languageDefinition.isArchived()) {
			detailsSection.setEnabled(false);
		}
		// Create layout panel
		final FormData formData = new FormData();
		formData.top = new FormAttachment(0, 10);
		formData.left = new FormAttachment(0, 10);
		formData.right = new FormAttachment(100);
		detailsSection.setLayoutData(formData);
		detailsSection.setLayout(new GridLayout(1, false));
		// Tab as a whole
		detailsSection.setText(Messages.FolderMetadata_PropertiesPage_DetailsSection_Header);
		detailsSection.setDescription(Messages.FolderMetadata_PropertiesPage_DetailsSection_Description);
		final Composite composite = toolkit.createComposite(detailsSection);
		composite.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
		final TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 4;
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);
		detailsSection.setClient(composite);

		// Five-pixel spacer across all four columns before the first row.
		TableWrapTools.createSpacer(toolkit, composite, 5, 4);
		// Detail: Hfsdata
		hfsdataItem.label = toolkit.createLabel(composite, Messages.FolderMetadata_PropertiesPage_DetailsSection_Label_Hfsdata);
		hfsdataItem.label.setToolTipText(Messages.FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Hfsdata);
		hfsdataItem.label.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		hfsdataItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		hfsdataItem.wrap.maxWidth = comboboxMaxWidth;
		// Read-only so the value can only come from the Hfsdata labels; the initial index is
		// looked up from the model's current value.
		hfsdataItem.item = new Combo(composite, SWT.SINGLE | SWT.DROP_DOWN | SWT.READ_ONLY);
		hfsdataItem.item.setItems(Hfsdata.getLabels());
		hfsdataItem.item.select(Hfsdata.getIndex(packagingFolder.getHfsdata()));
		hfsdataItem.item.setLayoutData(hfsdataItem.wrap);
		// The selection index is used directly as an index into Hfsdata.getArray(), so the combo
		// items must be the matching getLabels() list in the same order.
		hfsdataItem.chgs = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.setHfsdata(Hfsdata.getArray()[hfsdataItem.item.getSelectionIndex()]);
				// Clears any error decoration left by validate once the user changes the value.
				setItemMessage(hfsdataItem, null);
			}
		};
		hfsdataItem.item.addSelectionListener(hfsdataItem.chgs);
		// Pressing the help key on the combo shows a question box with this field's help title and
		// text.
		hfsdataItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(hfsdataItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Hfsdata);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Hfsdata);
				helpDialog.open();
			}
		});
		// Clear button; the maximum height is the button's computed height for a 10 by 10 hint,
		// which keeps it from stretching to the row height.
		hfsdataItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
		hfsdataItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		hfsdataItem.cwrap.maxHeight = hfsdataItem.clear.computeSize(10, 10).y;
		hfsdataItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		hfsdataItem.clear.setLayoutData(hfsdataItem.cwrap);
		hfsdataItem.clear.setImage(DialogComboItemClear.ClearImage);
		// Unsets the model value and reselects the combo from whatever getHfsdata now reports.
		// Combo.select does not send a selection event, so the change listener need not be
		// detached here.
		hfsdataItem.clear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.unsetHfsdata();
				hfsdataItem.item.select(Hfsdata.getIndex(packagingFolder.getHfsdata()));
				setItemMessage(hfsdataItem, null);
			}
		});
		// Decoration at the combo's top-left corner; setItemMessage shows or hides the error image
		// on it.
		hfsdataItem.decoration = new ControlDecoration(hfsdataItem.item, SWT.LEFT | SWT.TOP, composite);

		// Detail: Disttype
		disttypeItem.label = toolkit.createLabel(composite, Messages.FolderMetadata_PropertiesPage_DetailsSection_Label_Disttype);
		disttypeItem.label.setToolTipText(Messages.FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Disttype);
		disttypeItem.label.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		disttypeItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		disttypeItem.wrap.maxWidth = comboboxMaxWidth;
		disttypeItem.item = new Combo(composite, SWT.SINGLE | SWT.DROP_DOWN | SWT.READ_ONLY);
		disttypeItem.item.setItems(Disttype.getLabels());
		disttypeItem.item.select(Disttype.getIndex(packagingFolder.getDisttype()));
		disttypeItem.item.setLayoutData(disttypeItem.wrap);
		disttypeItem.chgs = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.setDisttype(Disttype.getArray()[disttypeItem.item.getSelectionIndex()]);
				setItemMessage(disttypeItem, null);
			}
		};
		disttypeItem.item.addSelectionListener(disttypeItem.chgs);
		disttypeItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(disttypeItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Disttype);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Disttype);
				helpDialog.open();
			}
		});
		disttypeItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
		disttypeItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		disttypeItem.cwrap.maxHeight = disttypeItem.clear.computeSize(10, 10).y;
		disttypeItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		disttypeItem.clear.setLayoutData(disttypeItem.cwrap);
		disttypeItem.clear.setImage(DialogComboItemClear.ClearImage);
		disttypeItem.clear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.unsetDisttype();
				disttypeItem.item.select(Disttype.getIndex(packagingFolder.getDisttype()));
				setItemMessage(disttypeItem, null);
			}
		});
		disttypeItem.decoration = new ControlDecoration(disttypeItem.item, SWT.LEFT | SWT.TOP, composite);

		// Detail: Fmid
		fmidItem.label = toolkit.createLabel(composite, Messages.FolderMetadata_PropertiesPage_DetailsSection_Label_Fmid);
		fmidItem.label.setToolTipText(Messages.FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Fmid);
		fmidItem.label.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		fmidItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		fmidItem.wrap.maxWidth = comboboxMaxWidth;
		fmidItem.item = new Combo(composite, SWT.SINGLE | SWT.DROP_DOWN | SWT.READ_ONLY);
		fmidItem.item.setItems(packagingFunctionItems);
		fmidItem.item.select(Packaging.getFunctionIndex(packagingFunctions, packagingFolder.getFmid()));
		fmidItem.item.setLayoutData(fmidItem.wrap);
		fmidItem.chgs = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.setFmid(Packaging.getFunctionValue(packagingFunctions, fmidItem.item.getSelectionIndex()));
				setItemMessage(fmidItem, null);
			}
		};
		fmidItem.item.addSelectionListener(fmidItem.chgs);
		// On focus the function list is refreshed by updateFmid, so functions that appear in the
		// cache later are offered without reopening the page.
		fmidItem.item.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(final FocusEvent e) {
				updateFmid();
			}

			@Override
			public void focusLost(final FocusEvent e) {
				return;
			}
		});
		fmidItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(fmidItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Fmid);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Fmid);
				helpDialog.open();
			}
		});
		fmidItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
		fmidItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		fmidItem.cwrap.maxHeight = fmidItem.clear.computeSize(10, 10).y;
		fmidItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		fmidItem.clear.setLayoutData(fmidItem.cwrap);
		fmidItem.clear.setImage(DialogComboItemClear.ClearImage);
		fmidItem.clear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.unsetFmid();
				fmidItem.item.select(Packaging.getFunctionIndex(packagingFunctions, packagingFolder.getFmid()));
				setItemMessage(fmidItem, null);
			}
		});
		fmidItem.decoration = new ControlDecoration(fmidItem.item, SWT.LEFT | SWT.TOP, composite);

		// Detail: Mcsclass
		mcsclassItem.label = toolkit.createLabel(composite, Messages.FolderMetadata_PropertiesPage_DetailsSection_Label_Mcsclass);
		mcsclassItem.label.setToolTipText(Messages.FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Mcsclass);
		mcsclassItem.label.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		mcsclassItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		mcsclassItem.wrap.maxWidth = comboboxMaxWidth;
		mcsclassItem.item = new Combo(composite, SWT.SINGLE | SWT.DROP_DOWN | SWT.READ_ONLY);
		mcsclassItem.item.setItems(Mcstype.getLabels());
		mcsclassItem.item.select(Mcstype.getIndex(packagingFolder.getMcsclass()));
		mcsclassItem.item.setLayoutData(mcsclassItem.wrap);
		mcsclassItem.chgs = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.setMcsclass(Mcstype.getArray()[mcsclassItem.item.getSelectionIndex()]);
				setItemMessage(mcsclassItem, null);
			}
		};
		mcsclassItem.item.addSelectionListener(mcsclassItem.chgs);
		mcsclassItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(mcsclassItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Mcsclass);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Mcsclass);
				helpDialog.open();
			}
		});
		mcsclassItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
		mcsclassItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		mcsclassItem.cwrap.maxHeight = mcsclassItem.clear.computeSize(10, 10).y;
		mcsclassItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		mcsclassItem.clear.setLayoutData(mcsclassItem.cwrap);
		mcsclassItem.clear.setImage(DialogComboItemClear.ClearImage);
		mcsclassItem.clear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.unsetMcsclass();
				mcsclassItem.item.select(Mcstype.getIndex(packagingFolder.getMcsclass()));
				setItemMessage(mcsclassItem, null);
			}
		});
		mcsclassItem.decoration = new ControlDecoration(mcsclassItem.item, SWT.LEFT | SWT.TOP, composite);

		// Spacer between the combo rows and the text rows.
		TableWrapTools.createSpacer(toolkit, composite, 5, 4);
		// Detail: Class
		classItem.label = toolkit.createLabel(composite, Messages.FolderMetadata_PropertiesPage_DetailsSection_Label_Class);
		classItem.label.setToolTipText(Messages.FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Class);
		classItem.item = toolkit.createText(composite, packagingFolder.getClazz());
		classItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		classItem.chgs = new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				packagingFolder.setClazz(classItem.item.getText().trim());
				setItemMessage(classItem, null);
			}
		};
		classItem.item.addModifyListener(classItem.chgs);
		classItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(classItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Class);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Class);
				helpDialog.open();
			}
		});
		classItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
		classItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		classItem.cwrap.maxHeight = classItem.clear.computeSize(10, 10).y;
		classItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		classItem.clear.setLayoutData(classItem.cwrap);
		classItem.clear.setImage(DialogTextItemClear.ClearImage);
		// Text.setText fires a ModifyEvent, so the listener is removed around it; otherwise it
		// would write the unset value straight back into the model through setClazz.
		classItem.clear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.unsetClazz();
				classItem.item.removeModifyListener(classItem.chgs);
				classItem.item.setText(packagingFolder.getClazz());
				classItem.item.addModifyListener(classItem.chgs);
				setItemMessage(classItem, null);
			}
		});
		classItem.decoration = new ControlDecoration(classItem.item, SWT.LEFT | SWT.TOP, composite);

		// Detail: Folders
		foldersItem.label = toolkit.createLabel(composite, Messages.FolderMetadata_PropertiesPage_DetailsSection_Label_Folders);
		foldersItem.label.setToolTipText(Messages.FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Folders);
		foldersItem.item = toolkit.createText(composite, packagingFolder.getFolders());
		foldersItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		foldersItem.item.setEnabled(false);
		foldersItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(foldersItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Folders);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Folders);
				helpDialog.open();
			}
		});
		TableWrapTools.createPlaceholder(toolkit, composite);

		// Detail: Hfspath
		hfspathItem.label = toolkit.createLabel(composite, Messages.FolderMetadata_PropertiesPage_DetailsSection_Label_Hfspath);
		hfspathItem.label.setToolTipText(Messages.FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Hfspath);
		hfspathItem.item = toolkit.createText(composite, packagingFolder.getHfspath());
		hfspathItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		hfspathItem.chgs = new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				packagingFolder.setHfspath(hfspathItem.item.getText().trim());
				setItemMessage(hfspathItem, null);
			}
		};
		hfspathItem.item.addModifyListener(hfspathItem.chgs);
		hfspathItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(hfspathItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Hfspath);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Hfspath);
				helpDialog.open();
			}
		});
		hfspathItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
		hfspathItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		hfspathItem.cwrap.maxHeight = hfspathItem.clear.computeSize(10, 10).y;
		hfspathItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		hfspathItem.clear.setLayoutData(hfspathItem.cwrap);
		hfspathItem.clear.setImage(DialogTextItemClear.ClearImage);
		hfspathItem.clear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.unsetHfspath();
				hfspathItem.item.removeModifyListener(hfspathItem.chgs);
				hfspathItem.item.setText(packagingFolder.getHfspath());
				hfspathItem.item.addModifyListener(hfspathItem.chgs);
				setItemMessage(hfspathItem, null);
			}
		});
		hfspathItem.decoration = new ControlDecoration(hfspathItem.item, SWT.LEFT | SWT.TOP, composite);

		// Detail: Leparm
		leparmItem.label = toolkit.createLabel(composite, Messages.FolderMetadata_PropertiesPage_DetailsSection_Label_Leparm);
		leparmItem.label.setToolTipText(Messages.FolderMetadata_PropertiesPage_DetailsSection_Tooltip_Leparm);
		leparmItem.item = toolkit.createText(composite, packagingFolder.getLeparm());
		leparmItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		leparmItem.chgs = new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				packagingFolder.setLeparm(leparmItem.item.getText().trim());
				setItemMessage(leparmItem, null);
			}
		};
		leparmItem.item.addModifyListener(leparmItem.chgs);
		leparmItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(leparmItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpLbl_Leparm);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_DetailsSection_HelpTxt_Leparm);
				helpDialog.open();
			}
		});
		leparmItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
		leparmItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		leparmItem.cwrap.maxHeight = leparmItem.clear.computeSize(10, 10).y;
		leparmItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		leparmItem.clear.setLayoutData(leparmItem.cwrap);
		leparmItem.clear.setImage(DialogTextItemClear.ClearImage);
		leparmItem.clear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.unsetLeparm();
				leparmItem.item.removeModifyListener(leparmItem.chgs);
				leparmItem.item.setText(packagingFolder.getLeparm());
				leparmItem.item.addModifyListener(leparmItem.chgs);
				setItemMessage(leparmItem, null);
			}
		});
		leparmItem.decoration = new ControlDecoration(leparmItem.item, SWT.LEFT | SWT.TOP, composite);

		return detailsSection;
	}

	/**
	 * Builds the general tab as a three-column layout: name and description rows for the language
	 * and the folder, followed by check-box rows of button (span 2) plus a clear button or
	 * placeholder.
	 */
	private Composite createContentsGeneralTab(final Composite parent, final FormToolkit toolkit) {
		generalSection = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION);
		if ((languageDefinition != null) && languageDefinition.isArchived()) {
			generalSection.setEnabled(false);
		}
		// Create layout panel
		final FormData formData = new FormData();
		formData.top = new FormAttachment(0, 10);
		formData.left = new FormAttachment(0, 10);
		formData.right = new FormAttachment(100);
		generalSection.setLayoutData(formData);
		generalSection.setLayout(new GridLayout(1, false));
		// Tab as a whole
		generalSection.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Header);
		generalSection.setDescription(Messages.FolderMetadata_PropertiesPage_GeneralSection_Description);
		final Composite composite = toolkit.createComposite(generalSection);
		composite.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));
		final TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 3;
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);
		generalSection.setClient(composite);

		TableWrapTools.createSpacer(toolkit, composite, 5, 3);
		// Language Name
		languageNameItem.label = toolkit.createLabel(composite, Messages.FolderMetadata_PropertiesPage_GeneralSection_Label_Name_PLang);
		languageNameItem.label.setToolTipText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Name_PLang);
		// Language name is read-only; it comes from the language packaging item and only
		// resetPackagingItem changes it.
		languageNameItem.item = new Text(composite, SWT.WRAP | SWT.READ_ONLY);
		languageNameItem.item.setText(packagingLanguage.getName());
		languageNameItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		languageNameItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(languageNameItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Name_PLang);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Name_PLang);
				helpDialog.open();
			}
		});
		// Fills the third column next to the language name so the description starts on the next
		// row.
		TableWrapTools.createPlaceholder(toolkit, composite, 20);
		// Language Description
		languageDescriptionItem.label = toolkit.createLabel(composite,
				Messages.FolderMetadata_PropertiesPage_GeneralSection_Label_Description_PLang);
		languageDescriptionItem.label.setToolTipText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Description_PLang);
		languageDescriptionItem.item = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		// toNonNull is needed because SWT Text.setText rejects a null argument.
		languageDescriptionItem.item.setText(Verification.toNonNull(packagingLanguage.getDescription()));
		languageDescriptionItem.item.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		languageDescriptionItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		languageDescriptionItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 2);
		languageDescriptionItem.wrap.heightHint = 60;
		languageDescriptionItem.item.setLayoutData(languageDescriptionItem.wrap);
		languageDescriptionItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(languageDescriptionItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Description_PLang);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Description_PLang);
				helpDialog.open();
			}
		});

		TableWrapTools.createSpacer(toolkit, composite, 1, 3);
		// Folder Name
		folderNameItem.label = toolkit.createLabel(composite, Messages.FolderMetadata_PropertiesPage_GeneralSection_Label_Name_PFold);
		folderNameItem.label.setToolTipText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Name_PFold);
		folderNameItem.item = new Text(composite, SWT.WRAP | SWT.READ_ONLY);
		folderNameItem.item.setText(packagingFolder.getName());
		folderNameItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		folderNameItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 2));
		folderNameItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(folderNameItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Name_PFold);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Name_PFold);
				helpDialog.open();
			}
		});
		folderNameItem.decoration = new ControlDecoration(folderNameItem.item, SWT.LEFT | SWT.TOP, composite);
		// Folder Description
		folderDescriptionItem.label = toolkit.createLabel(composite,
				Messages.FolderMetadata_PropertiesPage_GeneralSection_Label_Description_PFold);
		folderDescriptionItem.label.setToolTipText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Description_PFold);
		// The folder description is editable and written back trimmed, unlike the read-only
		// language description above it.
		folderDescriptionItem.item = toolkit.createText(composite, Verification.toNonNull(packagingFolder.getDescription()), SWT.BORDER | SWT.MULTI
				| SWT.WRAP | SWT.V_SCROLL);
		folderDescriptionItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 2);
		folderDescriptionItem.wrap.heightHint = 60;
		folderDescriptionItem.item.setLayoutData(folderDescriptionItem.wrap);
		folderDescriptionItem.chgs = new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				packagingFolder.setDescription(folderDescriptionItem.item.getText().trim());
				setItemMessage(folderDescriptionItem, null);
			}
		};
		folderDescriptionItem.item.addModifyListener(folderDescriptionItem.chgs);
		folderDescriptionItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(folderDescriptionItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Description_PFold);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Description_PFold);
				helpDialog.open();
			}
		});
		folderDescriptionItem.decoration = new ControlDecoration(folderDescriptionItem.item, SWT.LEFT | SWT.TOP, composite);

		TableWrapTools.createSpacer(toolkit, composite, 5, 3);
		// Folder Deleted
		deletedItem.item = toolkit.createButton(composite, Messages.FolderMetadata_PropertiesPage_GeneralSection_Label_Deleted, SWT.CHECK);
		deletedItem.item.setToolTipText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Deleted);
		deletedItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		deletedItem.item.setSelection(packagingFolder.isDeleted());
		deletedItem.chgs = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.setDeleted(deletedItem.item.getSelection());
				setItemMessage(deletedItem, null);
			}
		};
		deletedItem.item.addSelectionListener(deletedItem.chgs);
		deletedItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(deletedItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Deleted);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Deleted);
				helpDialog.open();
			}
		});
		deletedItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
		deletedItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		deletedItem.cwrap.maxHeight = deletedItem.clear.computeSize(10, 10).y;
		deletedItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		deletedItem.clear.setLayoutData(deletedItem.cwrap);
		deletedItem.clear.setImage(DialogButtonItemClear.ClearImage);
		deletedItem.clear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Button.setSelection does not send a selection event, so the box can be updated
				// from the unset model value without detaching its listener.
				packagingFolder.unsetDeleted();
				deletedItem.item.setSelection(packagingFolder.isDeleted());
				setItemMessage(deletedItem, null);
			}
		});
		deletedItem.decoration = new ControlDecoration(deletedItem.item, SWT.LEFT | SWT.TOP, composite);

		// Folder Shipped
		shippedItem.item = toolkit.createButton(composite, Messages.FolderMetadata_PropertiesPage_GeneralSection_Label_Shipped, SWT.CHECK);
		shippedItem.item.setToolTipText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Shipped);
		shippedItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		shippedItem.item.setSelection(packagingFolder.isShipped());
		shippedItem.item.setEnabled(false);
		shippedItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(shippedItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Shipped);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Shipped);
				helpDialog.open();
			}
		});
		TableWrapTools.createPlaceholder(toolkit, composite);

		// Folder Ignore
		ignoreItem.item = toolkit.createButton(composite, Messages.FolderMetadata_PropertiesPage_GeneralSection_Label_Ignore, SWT.CHECK);
		ignoreItem.item.setToolTipText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Ignore);
		ignoreItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		ignoreItem.item.setSelection(packagingFolder.isIgnore());
		ignoreItem.chgs = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.setIgnore(ignoreItem.item.getSelection());
				setItemMessage(ignoreItem, null);
			}
		};
		ignoreItem.item.addSelectionListener(ignoreItem.chgs);
		ignoreItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(ignoreItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Ignore);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Ignore);
				helpDialog.open();
			}
		});
		TableWrapTools.createPlaceholder(toolkit, composite);
		ignoreItem.decoration = new ControlDecoration(ignoreItem.item, SWT.LEFT | SWT.TOP, composite);

		// Folder Updated
		updatedItem.item = toolkit.createButton(composite, Messages.FolderMetadata_PropertiesPage_GeneralSection_Label_Updated, SWT.CHECK);
		updatedItem.item.setToolTipText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Updated);
		updatedItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		updatedItem.item.setSelection(packagingFolder.isUpdated());
		updatedItem.chgs = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.setUpdated(updatedItem.item.getSelection());
				setItemMessage(updatedItem, null);
			}
		};
		updatedItem.item.addSelectionListener(updatedItem.chgs);
		updatedItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(updatedItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Updated);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Updated);
				helpDialog.open();
			}
		});
		updatedItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
		updatedItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		updatedItem.cwrap.maxHeight = updatedItem.clear.computeSize(10, 10).y;
		updatedItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		updatedItem.clear.setLayoutData(updatedItem.cwrap);
		updatedItem.clear.setImage(DialogButtonItemClear.ClearImage);
		updatedItem.clear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.unsetUpdated();
				updatedItem.item.setSelection(packagingFolder.isUpdated());
				setItemMessage(updatedItem, null);
			}
		});
		updatedItem.decoration = new ControlDecoration(updatedItem.item, SWT.LEFT | SWT.TOP, composite);

		// Folder Jclincs
		jclincsItem.item = toolkit.createButton(composite, Messages.FolderMetadata_PropertiesPage_GeneralSection_Label_Jclincs, SWT.CHECK);
		jclincsItem.item.setToolTipText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Jclincs);
		jclincsItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		jclincsItem.item.setSelection(packagingFolder.isJclincs());
		jclincsItem.item.setEnabled(false);
		jclincsItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(jclincsItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Jclincs);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Jclincs);
				helpDialog.open();
			}
		});
		TableWrapTools.createPlaceholder(toolkit, composite);

		// Folder Transform
		transformItem.item = toolkit.createButton(composite, Messages.FolderMetadata_PropertiesPage_GeneralSection_Label_Transform, SWT.CHECK);
		transformItem.item.setToolTipText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Transform);
		transformItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		transformItem.item.setSelection(packagingFolder.isTransform());
		transformItem.chgs = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.setTransform(transformItem.item.getSelection());
				setItemMessage(transformItem, null);
			}
		};
		transformItem.item.addSelectionListener(transformItem.chgs);
		transformItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(transformItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Transform);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Transform);
				helpDialog.open();
			}
		});
		transformItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
		transformItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		transformItem.cwrap.maxHeight = transformItem.clear.computeSize(10, 10).y;
		transformItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		transformItem.clear.setLayoutData(transformItem.cwrap);
		transformItem.clear.setImage(DialogButtonItemClear.ClearImage);
		transformItem.clear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.unsetTransform();
				transformItem.item.setSelection(packagingFolder.isTransform());
				setItemMessage(transformItem, null);
			}
		});
		transformItem.decoration = new ControlDecoration(transformItem.item, SWT.LEFT | SWT.TOP, composite);

		// Folder Vpl
		vplItem.item = toolkit.createButton(composite, Messages.FolderMetadata_PropertiesPage_GeneralSection_Label_Vpl, SWT.CHECK);
		vplItem.item.setToolTipText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Tooltip_Vpl);
		vplItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		vplItem.item.setSelection(packagingFolder.isVpl());
		vplItem.chgs = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.setVpl(vplItem.item.getSelection());
				setItemMessage(vplItem, null);
			}
		};
		vplItem.item.addSelectionListener(vplItem.chgs);
		vplItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(vplItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_Vpl);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpTxt_Vpl);
				helpDialog.open();
			}
		});
		vplItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
		vplItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
		vplItem.cwrap.maxHeight = vplItem.clear.computeSize(10, 10).y;
		vplItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		vplItem.clear.setLayoutData(vplItem.cwrap);
		vplItem.clear.setImage(DialogButtonItemClear.ClearImage);
		vplItem.clear.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				packagingFolder.unsetVpl();
				vplItem.item.setSelection(packagingFolder.isVpl());
				setItemMessage(vplItem, null);
			}
		});
		vplItem.decoration = new ControlDecoration(vplItem.item, SWT.LEFT | SWT.TOP, composite);

		// Folder Non-Impacting
		nonImpactingItem.item = toolkit.createButton(composite, Messages.FolderMetadata_PropertiesPage_GeneralSection_Label_NonImpacting, SWT.CHECK);
		nonImpactingItem.item.setToolTipText(Messages.FolderMetadata_PropertiesPage_GeneralSection_Tooltip_NonImpacting);
		nonImpactingItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
		nonImpactingItem.item.setSelection(packagingFolder.isNonImpacting());
		nonImpactingItem.item.setEnabled(false);
		nonImpactingItem.item.addHelpListener(new HelpListener() {
			@Override
			public void helpRequested(final HelpEvent event) {
				final MessageBox helpDialog = new MessageBox(nonImpactingItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
				helpDialog.setText(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_NonImpacting);
				helpDialog.setMessage(Messages.FolderMetadata_PropertiesPage_GeneralSection_HelpLbl_NonImpacting);
				helpDialog.open();
			}
		});
		TableWrapTools.createPlaceholder(toolkit, composite);

		return generalSection;
	}

	/**
	 * Builds the package tab: a two-column grid with the details table on the left and a column of
	 * action buttons on the right, then a read-only panel spanning both columns that mirrors the
	 * selected row.
	 */
	private Composite createContentsPackageTab(final Composite parent, final FormToolkit toolkit) {
		packageSection = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION);
		if ((languageDefinition != null) && languageDefinition.isArchived()) {
			packageSection.setEnabled(false);
		}
		// Create layout panel
		final FormData formData = new FormData();
		// Attaches below generalSection, so createContentsGeneralTab must run first or this
		// attachment refers to null.
		formData.top = new FormAttachment(generalSection, 10);
		formData.left = new FormAttachment(0, 10);
		formData.right = new FormAttachment(100, -10);
		formData.bottom = new FormAttachment(100, 0);
		packageSection.setLayoutData(formData);
		packageSection.setLayout(new GridLayout(1, false));
		// Tab as a whole
		packageSection.setText(Messages.FolderMetadata_PropertiesPage_PackageSection_Header);
		packageSection.setDescription(Messages.FolderMetadata_PropertiesPage_PackageSection_Description);
		final Composite composite = toolkit.createComposite(packageSection);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(2, false));

		// Create the folder packaging dataset details
		final Composite tableComposite = toolkit.createComposite(composite);
		// Created without SWT.MULTI, so the table allows one selected row at a time and every
		// handler below reads only the first element.
		tableItem.item = toolkit.createTable(tableComposite, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		tableItem.item.setHeaderVisible(true);
		tableItem.item.setLinesVisible(true);
		// Sets the border style the toolkit uses for controls created after this call.
		toolkit.setBorderStyle(SWT.BORDER);
		tableItem.grid = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Reserves room for about ten rows; with an 18-pixel row height the hint is 18 * 10 = 180
		// pixels.
		tableItem.grid.heightHint = tableItem.item.getItemHeight() * tableItemMinimum;
		tableComposite.setLayoutData(tableItem.grid);
		tableComposite.setLayout(new FillLayout());
		tableItem.decoration = new ControlDecoration(tableItem.item, SWT.LEFT | SWT.TOP, composite);
		// The FillLayout set above is replaced by this TableColumnLayout, which shares width 40:60
		// between the columns; at 500 pixels wide, name gets about 200 and description about 300.
		final TableColumnLayout tableLayout = new TableColumnLayout();
		TableColumn tableColumn = new TableColumn(tableItem.item, SWT.NONE);
		tableLayout.setColumnData(tableColumn, new ColumnWeightData(40, true));
		tableColumn.setText(Messages.FolderMetadata_PropertiesPage_PackageSection_Table_Column_Name);
		tableColumn = new TableColumn(tableItem.item, SWT.NONE);
		tableLayout.setColumnData(tableColumn, new ColumnWeightData(60, true));
		tableColumn.setText(Messages.FolderMetadata_PropertiesPage_PackageSection_Table_Column_Description);
		tableComposite.setLayout(tableLayout);
		tableItem.viewer = new TableViewer(tableItem.item);
		tableItem.viewer.setContentProvider(new ArrayContentProvider());
		tableItem.viewer.setLabelProvider(new PackagingDetailsFolderLabelProvider());
		// The viewer's input is the model's own list, so add and remove change both that list and
		// the viewer to keep them in step.
		tableItem.viewer.setInput(packagingFolder.getPackagingDetails());
		// Every selection change refreshes the button states and the read-only fields below the
		// table.
		tableItem.viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				updateEnablement();
				updateSelection();
			}
		});
		// Double-clicking a row opens the same edit dialog as the edit button.
		tableItem.viewer.addOpenListener(new IOpenListener() {
			@Override
			public void open(final OpenEvent event) {
				editPackagingDetails();
			}
		});

		// Create the buttons for the type of actions
		final Composite buttonComposite = toolkit.createComposite(composite);
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, true));
		buttonComposite.setLayout(new GridLayout(1, false));
		// Create the add button
		tableItem.add = toolkit.createButton(buttonComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Table_Button_Add, SWT.PUSH);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(tableItem.add);
		tableItem.add.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				addPackagingDetails();
			}
		});
		// Create the edit button
		tableItem.edit = toolkit.createButton(buttonComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Table_Button_Edit, SWT.PUSH);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(tableItem.edit);
		tableItem.edit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				editPackagingDetails();
			}
		});
		// Create the remove button
		tableItem.remove = toolkit.createButton(buttonComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Table_Button_Remove, SWT.PUSH);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(tableItem.remove);
		tableItem.remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				removePackagingDetails();
			}
		});
		// Create the up button
		tableItem.up = toolkit.createButton(buttonComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Table_Button_Up, SWT.PUSH);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(tableItem.up);
		tableItem.up.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				moveUpPackagingDetails();
			}
		});
		// Create the down button
		tableItem.down = toolkit.createButton(buttonComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Table_Button_Down, SWT.PUSH);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(tableItem.down);
		tableItem.down.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				moveDownPackagingDetails();
			}
		});

		// Create the selected packaging detail section
		final Composite selectionComposite = toolkit.createComposite(composite);
		// Spans both grid columns so the read-only fields sit under the table and the buttons
		// together.
		GridData selectionGrid = new GridData(SWT.FILL, SWT.FILL, true, true);
		selectionGrid.horizontalSpan = 2;
		selectionComposite.setLayoutData(selectionGrid);
		selectionComposite.setLayout(new GridLayout(2, false));
		// A little work to get a separator to span 2 columns
		GridTools.createSeparator(selectionComposite, 2);
		// Selected Packaging Detail: ID
		idItem.label = toolkit.createLabel(selectionComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Label_Id);
		idItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
		idItem.item.setText(""); //$NON-NLS-1$
		idItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		idItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		idItem.grid.widthHint = selectionTxtHint;
		idItem.item.setLayoutData(idItem.grid);
		// Selected Packaging Detail; Mcstype
		mcstypeItem.label = toolkit.createLabel(selectionComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Label_Mcstype);
		mcstypeItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
		mcstypeItem.item.setText(""); //$NON-NLS-1$
		mcstypeItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		mcstypeItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		mcstypeItem.grid.widthHint = selectionTxtHint;
		mcstypeItem.item.setLayoutData(mcstypeItem.grid);
		// Selected Packaging Detail: Process
		processItem.label = toolkit.createLabel(selectionComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Label_Process);
		processItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
		processItem.item.setText(""); //$NON-NLS-1$
		processItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		processItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		processItem.grid.widthHint = selectionTxtHint;
		processItem.item.setLayoutData(processItem.grid);
		// Selected Packaging Detail: Binary
		binaryItem.label = toolkit.createLabel(selectionComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Label_Binary);
		binaryItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
		binaryItem.item.setText(""); //$NON-NLS-1$
		binaryItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		binaryItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		binaryItem.grid.widthHint = selectionTxtHint;
		binaryItem.item.setLayoutData(binaryItem.grid);
		// Selected Packaging Detail: Fmidoverride
		fmidoverrideItem.label = toolkit.createLabel(selectionComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Label_Fmidoverride);
		fmidoverrideItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
		fmidoverrideItem.item.setText(""); //$NON-NLS-1$
		fmidoverrideItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		fmidoverrideItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		fmidoverrideItem.grid.widthHint = selectionTxtHint;
		fmidoverrideItem.item.setLayoutData(fmidoverrideItem.grid);
		// Selected Packaging Detail: Extension
		extensionItem.label = toolkit.createLabel(selectionComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Label_Extension);
		extensionItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
		extensionItem.item.setText(""); //$NON-NLS-1$
		extensionItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		extensionItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		extensionItem.grid.widthHint = selectionTxtHint;
		extensionItem.item.setLayoutData(extensionItem.grid);
		// Selected Packaging Detail: Folder
		folderItem.label = toolkit.createLabel(selectionComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Label_Folder);
		folderItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
		folderItem.item.setText(""); //$NON-NLS-1$
		folderItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		folderItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		folderItem.grid.widthHint = selectionTxtHint;
		folderItem.item.setLayoutData(folderItem.grid);
		// Selected Packaging Detail: Location
		locationItem.label = toolkit.createLabel(selectionComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Label_Location);
		locationItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
		locationItem.item.setText(""); //$NON-NLS-1$
		locationItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		locationItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		locationItem.grid.widthHint = selectionTxtHint;
		locationItem.item.setLayoutData(locationItem.grid);
		// Selected Packaging Detail: Distlib
		distlibItem.label = toolkit.createLabel(selectionComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Label_Distlib);
		distlibItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
		distlibItem.item.setText(""); //$NON-NLS-1$
		distlibItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		distlibItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		distlibItem.grid.widthHint = selectionTxtHint;
		distlibItem.item.setLayoutData(distlibItem.grid);
		// Selected Packaging Detail: Syslib
		syslibItem.label = toolkit.createLabel(selectionComposite, Messages.FolderMetadata_PropertiesPage_PackageSection_Label_Syslib);
		syslibItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
		syslibItem.item.setText(""); //$NON-NLS-1$
		syslibItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		syslibItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		syslibItem.grid.widthHint = selectionTxtHint;
		syslibItem.item.setLayoutData(syslibItem.grid);

		// Called once all buttons exist; with no selection yet, edit, remove, up and down start
		// disabled and add enabled.
		updateEnablement();

		packageSection.setClient(composite);
		return packageSection;
	}

	/**
	 * Refreshes the function list, then opens the details dialog on a new, empty detail with a
	 * name taken from the folder. On OK, a detail with a non-empty id is marked added and appended
	 * to both the model list and the viewer; an empty id discards it.
	 */
	private void addPackagingDetails() {
		updateFunctions();
		final PackagingDetailsDialog dialog = new PackagingDetailsDialog(tableItem.add.getShell(), teamRepository, projectArea,
				languageDefinition, systemDefinitionCache, packagingFunctions, packagingFunctionItems, new PackagingDetailFolder(
						new PackagingDetailLanguage()), new PackagingDetails(packagingFolder).getName(), Messages.PackagingDetails_Dialog_Title_Add);
		if (dialog.open() == IDialogConstants.OK_ID) {
			final IPackagingDetail packagingDetail = dialog.getDialogObject();
			if (!"".equals(packagingDetail.getId())) { //$NON-NLS-1$
				packagingDetail.setAdded(true);
				packagingFolder.getPackagingDetails().add(packagingDetail);
				tableItem.viewer.add(packagingDetail);
				updateSelection();
				setItemMessage(tableItem, null);
			}
		}
	}

	/**
	 * Opens the details dialog on the selected detail; on OK the dialog's result is copied into
	 * the original object, so the list keeps the same instance and only its row label is
	 * refreshed.
	 */
	private void editPackagingDetails() {
		final IStructuredSelection selection = (IStructuredSelection) tableItem.viewer.getSelection();
		final IPackagingDetail originalDetail = (IPackagingDetail) selection.getFirstElement();
		updateFunctions();
		final PackagingDetailsDialog dialog = new PackagingDetailsDialog(tableItem.add.getShell(), teamRepository, projectArea, languageDefinition,
				systemDefinitionCache, packagingFunctions, packagingFunctionItems, originalDetail, new PackagingDetails(packagingFolder)
						.getName(originalDetail), Messages.PackagingDetails_Dialog_Title_Edit);
		if (dialog.open() == IDialogConstants.OK_ID) {
			final IPackagingDetail packagingDetail = dialog.getDialogObject();
			if (!"".equals(packagingDetail.getId())) { //$NON-NLS-1$
				originalDetail.update(packagingDetail);
				tableItem.viewer.update(originalDetail, null);
				updateSelection();
				setItemMessage(tableItem, null);
			}
		}
	}

	/**
	 * Moves the selected detail one place down by removing it and inserting at index + 1. Example:
	 * [A, B, C] with B at index 1 becomes [A, C] and then [A, C, B]. The down button is disabled
	 * on the last row, so the insert index never passes the end of the shortened list.
	 */
	private void moveDownPackagingDetails() {
		final IStructuredSelection selection = (IStructuredSelection) tableItem.viewer.getSelection();
		final IPackagingDetail packagingDetails = (IPackagingDetail) selection.getFirstElement();
		final int index = packagingFolder.getPackagingDetails().indexOf(packagingDetails);
		packagingFolder.getPackagingDetails().remove(packagingDetails);
		packagingFolder.getPackagingDetails().add(index + 1, packagingDetails);
		// Input is reset and refreshed to redraw the reordered list, then the same element is
		// reselected and the buttons are recomputed for its new position.
		tableItem.viewer.setInput(packagingFolder.getPackagingDetails());
		tableItem.viewer.refresh();
		tableItem.viewer.setSelection(selection);
		updateEnablement();
	}

	/**
	 * Mirror of the move down: remove, then insert at index - 1. Example: [A, B, C] with C at
	 * index 2 becomes [A, B] and then [A, C, B]. The up button is disabled on the first row, so
	 * the index never becomes negative.
	 */
	private void moveUpPackagingDetails() {
		final IStructuredSelection selection = (IStructuredSelection) tableItem.viewer.getSelection();
		final IPackagingDetail packagingDetails = (IPackagingDetail) selection.getFirstElement();
		final int index = packagingFolder.getPackagingDetails().indexOf(packagingDetails);
		packagingFolder.getPackagingDetails().remove(packagingDetails);
		packagingFolder.getPackagingDetails().add(index - 1, packagingDetails);
		tableItem.viewer.setInput(packagingFolder.getPackagingDetails());
		tableItem.viewer.refresh();
		tableItem.viewer.setSelection(selection);
		updateEnablement();
	}

	/**
	 * Removes the selected detail from the model list and the viewer, then clears or refreshes the
	 * read-only fields from the remaining selection.
	 */
	private void removePackagingDetails() {
		final IStructuredSelection selection = (IStructuredSelection) tableItem.viewer.getSelection();
		final IPackagingDetail packagingDetail = (IPackagingDetail) selection.getFirstElement();
		packagingFolder.getPackagingDetails().remove(packagingDetail);
		tableItem.viewer.remove(packagingDetail);
		updateSelection();
	}

	/**
	 * Add is always enabled; edit needs one selected row and remove at least one, and both need a
	 * non-empty list. Up is disabled on the first row and down on the last. Example: three rows
	 * with index 2 selected gives up enabled and down disabled.
	 */
	private void updateEnablement() {
		final IStructuredSelection selection = (IStructuredSelection) tableItem.viewer.getSelection();
		boolean haveData = !packagingFolder.getPackagingDetails().isEmpty();
		tableItem.add.setEnabled(true);
		tableItem.edit.setEnabled(haveData && (selection.size() == 1));
		tableItem.remove.setEnabled(haveData && !selection.isEmpty());
		if (selection.isEmpty()) {
			tableItem.up.setEnabled(false);
			tableItem.down.setEnabled(false);
		} else {
			final Object first = selection.getFirstElement();
			final int size = packagingFolder.getPackagingDetails().size();
			final int index = packagingFolder.getPackagingDetails().indexOf(first);
			if ((size == 0) || (index == 0)) {
				tableItem.up.setEnabled(false);
			} else {
				tableItem.up.setEnabled(true);
			}
			if ((size == 0) || (index == size - 1)) {
				tableItem.down.setEnabled(false);
			} else {
				tableItem.down.setEnabled(true);
			}
		}
	}

	/**
	 * Fills each read-only field from the selected detail, turning null values into empty strings;
	 * with no selection every field is blanked.
	 */
	private void updateSelection() {
		final IStructuredSelection selection = (IStructuredSelection) tableItem.viewer.getSelection();
		final IPackagingDetail packagingDetail = (IPackagingDetail) selection.getFirstElement();
		if (packagingDetail != null) {
			idItem.item.setText(Id.toString(packagingDetail.getId(), "")); //$NON-NLS-1$
			mcstypeItem.item.setText(Mcstype.toString(packagingDetail.getMcstype(), "")); //$NON-NLS-1$
			processItem.item.setText(Processor.toString(packagingDetail.getProcessor(), "")); //$NON-NLS-1$
			binaryItem.item.setText(Verification.toNonNull(packagingDetail.getBinary()));
			// The override is shown as a function name looked up in packagingFunctions, not as the
			// raw stored value.
			fmidoverrideItem.item.setText(Packaging.getFunctionName(packagingFunctions, packagingDetail.getFmidoverride()));
			extensionItem.item.setText(Verification.toNonNull(packagingDetail.getExtension(), "")); //$NON-NLS-1$
			folderItem.item.setText(Verification.toNonNull(packagingDetail.getFolder(), "")); //$NON-NLS-1$
			// Get dataset name from cache or add it if referenced but not yet cached
			locationItem.item.setText(getDatasetName(packagingDetail.getLocation()));
			distlibItem.item.setText(getDatasetName(packagingDetail.getDistlib()));
			syslibItem.item.setText(getDatasetName(packagingDetail.getSyslib()));
		} else {
			idItem.item.setText(""); //$NON-NLS-1$
			mcstypeItem.item.setText(""); //$NON-NLS-1$
			processItem.item.setText(""); //$NON-NLS-1$
			binaryItem.item.setText(""); //$NON-NLS-1$
			fmidoverrideItem.item.setText(""); //$NON-NLS-1$
			extensionItem.item.setText(""); //$NON-NLS-1$
			folderItem.item.setText(""); //$NON-NLS-1$
			locationItem.item.setText(""); //$NON-NLS-1$
			distlibItem.item.setText(""); //$NON-NLS-1$
			syslibItem.item.setText(""); //$NON-NLS-1$
		}
	}

	/**
	 * Retrieves all of the folder <code>IZosLanguageDefinition</code> objects that are
	 * referenced in the project area. This is done asynchronously and <code>join</code>
	 * must be called to apply the results.
	 * 
	 * @param teamRepository
	 *            a repository connection
	 * @param resource
	 *            the folder resource
	 * @param monitor
	 *            a progress monitor
	 * @return the <code>SystemDefinitionJob</code> used to fetch the objects
	 */
	private SystemDefinitionJob fetchFolderLanguages(final ITeamRepository teamRepository, final IResource resource, final IProgressMonitor monitor) {
		final SystemDefinitionJob job = getFolderLanguagesJob(teamRepository, resource);
		job.schedule();
		return job;
	}

	/**
	 * Retrieves the <code>ILanguageDefinition</code> object in the workspace that will
	 * be used.
	 * 
	 * @param teamRepository
	 *            a repository connection
	 * @param resource
	 *            the folder resource
	 * @param shareable
	 *            the folder shareable
	 * @param monitor
	 *            a progress monitor
	 * @return the <code>ILanguageDefinition</code> object to use
	 */
	private ILanguageDefinition fetchLanguageDefinition(final ITeamRepository teamRepository, final IResource resource, final IShareable shareable,
			final IProgressMonitor monitor) {
		final SystemDefinitionJob job = getLanguageDefinitionJob(teamRepository, resource, shareable);
		job.schedule();
		try {
			job.join();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		return getLanguageResult();
	}

	/**
	 * Context help id registered on the parent in the constructor.
	 */
	private String getContextHelpId() {
		return "com.ibm.team.enterprise.smpe.ui.propertypage_foldersmpepackaging"; //$NON-NLS-1$
	}

	/**
	 * Resolves a dataset handle to a display name by trying the dataset handle cache, then the
	 * dataset cache, then checking the UUID's syntax, and finally fetching the dataset and adding
	 * it to the cache. A null handle gives an empty string, and any fetch that yields nothing
	 * shows the raw UUID.
	 */
	private String getDatasetName(final IDataSetDefinitionHandle dataSetDefinitionHandle) {
		if (!Verification.isNonNull(dataSetDefinitionHandle)) {
			return ""; //$NON-NLS-1$
		}
		final String uuid = dataSetDefinitionHandle.getItemId().getUuidValue();
		// Is it a dataset handle
		ICacheItem<ISystemDefinitionHandle> datasetHandleCacheItem = ItemCacheFactory.getDatasetHandle(teamRepository, projectArea);
		if ((datasetHandleCacheItem != null) && datasetHandleCacheItem.containsUuid(uuid)) {
			// Fully qualified because the imported ISystemDefinition is a different type with the
			// same simple name.
			return ((com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition) datasetHandleCacheItem.getUuid(uuid)).getName();
		}
		// Is it a dataset
		ICacheItem<IResourceDefinition> datasetCacheItem = ItemCacheFactory.getDataset(teamRepository, projectArea);
		if ((datasetCacheItem != null) && datasetCacheItem.containsUuid(uuid)) {
			return ((IResourceDefinition) datasetCacheItem.getUuid(uuid)).getName();
		}
		// See if it is a valid uuid, if not then just report as invalid
		try {
			UUID.valueOf(uuid);
		} catch (final Exception e) {
			return Messages.FolderMetadata_PropertiesPage_PackageSection_Error_InvalidUuid;
		}
		// If not in the cache then try to add the dataset
		try {
			// A null result or a TeamRepositoryException both fall back to showing the UUID string
			// itself.
			final IResourceDefinition resourceDefinition = ItemCacheFactory.addDataset(teamRepository, projectArea, uuid);
			if (resourceDefinition == null) {
				return uuid;
			}
			return resourceDefinition.getName();
		} catch (final TeamRepositoryException e) {
			e.printStackTrace();
		}
		return uuid;
	}

	/**
	 * Joins the shareable's local path and the lowercased folder name with a dot; for a local path
	 * "p/src" and a folder named COBOL the pattern is "p/src.cobol".
	 */
	private String getDefaultPattern(final IResource resource, final IShareable shareable) {
		return new StringBuilder(shareable.getLocalPath().toString()).append(".").append(resource.getName().toLowerCase()).toString(); //$NON-NLS-1$
	}

	/**
	 * Null when initialize completed every step; otherwise the status of the first failed check.
	 */
	@Override
	protected IStatus getErrorStatus() {
		return errorStatus;
	}

	/**
	 * Creates the <code>SystemDefinitionJob</code> used to fetch all the folder
	 * <code>IZosLanguageDefinition</code> instances from the project area.
	 * 
	 * @param teamRepository
	 *            a repository connection
	 * @param resource
	 *            the folder resource
	 * @return the <code>SystemDefinitionJob</code>
	 */
	private SystemDefinitionJob getFolderLanguagesJob(final ITeamRepository teamRepository, final IResource resource) {
		return new SystemDefinitionJob(Messages.FolderMetadata_PropertiesPage_Action_GetFolder, true) {
			@Override
			protected IStatus runProtected(final IProgressMonitor monitor) throws Exception {
				final ISystemDefinitionModelClient client = (ISystemDefinitionModelClient) teamRepository.getClientLibrary(ISystemDefinitionModelClient.class);
				final List<IZosLanguageDefinition> result = new ArrayList<IZosLanguageDefinition>();
				try {
					final List<IZosLanguageDefinition> languages = client.getPackagingFolderLanguageDefinitions(resource.getName().toUpperCase(),
							monitor);
					if (languages != null) {
						result.addAll(languages);
					}
					final ILanguageDefinition language = (ILanguageDefinition) client.findSystemDefinitionByName(resource.getName().toUpperCase(),
							ILanguageDefinition.ITEM_TYPE, monitor);
					if ((language != null) && (language instanceof IZosLanguageDefinition)) {
						boolean found = false;
						for (final IZosLanguageDefinition item : result) {
							if (item.sameItemId(language)) {
								found = true;
								break;
							}
						}
						if (!found) {
							result.add((IZosLanguageDefinition) language);
						}
					}
				} catch (final TeamRepositoryException e) {
					// After a TeamRepositoryException whatever was collected so far is still
					// published, so the caller's membership check runs on a partial or empty list.
					e.printStackTrace();
				}
				setFolderResult(result);
				return Status.OK_STATUS;
			}
		};
	}

	/**
	 * Synchronized with setFolderResult so the list written on the job thread is seen by the UI
	 * thread.
	 */
	private List<IZosLanguageDefinition> getFolderResult() {
		synchronized (this) {
			return folderResult;
		}
	}

	/**
	 * Opens a modal selection dialog filtered to packaging languages; returns the selected
	 * definition on OK, or null on cancel or a TeamRepositoryException.
	 */
	private ILanguageDefinition getLanguageChoice(final ITeamRepository teamRepository, final IProjectArea projectArea, final IProgressMonitor monitor) {
		ILanguageDefinition result = null;
		try {
			final PackagingLanguageSelectionDialog dialog = new PackagingLanguageSelectionDialog(parent.getShell(), teamRepository, projectArea,
					new PackagingItemLanguageFilter(), Messages.FolderMetadata_PropertiesPage_Initialization_Filter, new ArrayList<Integer>(1) {
						private static final long serialVersionUID = 1L;
						{
							add(Integer.valueOf(-1));
						}
					}, true, systemDefinitionCache);
			if (dialog.open() == IDialogConstants.OK_ID) {
				result = dialog.getSelectedDefinition();
			}
		} catch (final TeamRepositoryException e) {
		}
		return result;
	}

	/**
	 * Creates the <code>SystemDefinitionJob</code> used to fetch the applicable
	 * <code>ILanguageDefinition</code> object in the workspace.
	 * 
	 * @param teamRepository
	 *            a repository connection
	 * @param resource
	 *            the folder resource
	 * @param shareable
	 *            the folder shareable
	 * @return the <code>SystemDefinitionJob</code>
	 */
	private SystemDefinitionJob getLanguageDefinitionJob(final ITeamRepository teamRepository, final IResource resource, final IShareable shareable) {
		return new SystemDefinitionJob(Messages.FolderMetadata_PropertiesPage_Action_GetLanguage, true) {
			@Override
			protected IStatus runProtected(final IProgressMonitor monitor) throws Exception {
				ILanguageDefinition result = null;
				final ISystemDefinitionModelClient client = (ISystemDefinitionModelClient) teamRepository.getClientLibrary(ISystemDefinitionModelClient.class);
				try {
					result = client.getDefaultLanguageDefinitionComplete(getDefaultPattern(resource, shareable), monitor);
				} catch (final TeamRepositoryException e) {
					e.printStackTrace();
				}
				setLanguageResult(result);
				return Status.OK_STATUS;
			}
		};
	}

	/**
	 * Synchronized with setLanguageResult, pairing the job thread's write with the UI thread's
	 * read.
	 */
	private ILanguageDefinition getLanguageResult() {
		synchronized (this) {
			return languageResult;
		}
	}

	/**
	 * Builds a new Properties on every call by letting PackagingTools resolve the language and
	 * folder items; the removed-names list is passed in as well.
	 */
	@Override
	protected Properties getProperties() {
		final Properties properties = new Properties();
		packagingTools.resolveFolderItemProperties(packagingLanguage, packagingFolder, properties, removedProperties);
		return properties;
	}

	/**
	 * Maps each removed name to an empty string, since Properties, being a Hashtable, rejects null
	 * values.
	 */
	@Override
	protected Properties getRemovedProperties() {
		final Properties properties = new Properties();
		for (final String name : removedProperties) {
			properties.put(name, ""); //$NON-NLS-1$
		}
		return properties;
	}

	/**
	 * Creates the <code>SystemDefinitionJob</code> used to load the dataset and function
	 * definition caches for the project area.
	 * 
	 * @param teamRepository
	 *            a repository connection
	 * @param projectAreaHandle
	 *            the handle for the project area
	 * @return the <code>SystemDefinitionJob</code>
	 */
	private SystemDefinitionJob getSystemDefinitionJob(final ITeamRepository teamRepository, final IProjectAreaHandle projectAreaHandle) {
		return new SystemDefinitionJob(Messages.FolderMetadata_PropertiesPage_Action_GetFunctions, true) {
			@Override
			protected IStatus runProtected(final IProgressMonitor monitor) throws Exception {
				try {
					ItemCacheFactory.createDataset(teamRepository, projectAreaHandle, dbg);
					ItemCacheFactory.loadDatasetHandle(teamRepository, projectAreaHandle, platform, 0, dbg);
					ItemCacheFactory.loadDatasetHandle(teamRepository, projectAreaHandle, platform, 1, dbg);
					functionCacheItem = ItemCacheFactory.loadFunction(teamRepository, projectAreaHandle, platform, dbg);
					final ItemCacheLoad itemCacheLoad = ItemCacheLoad.getInstance();
					// The shared cache-load tracker is told the load finished only when it reports
					// one in progress.
					if (itemCacheLoad.isLoading()) {
						itemCacheLoad.loaded();
					}
					packagingFunctions = functionCacheItem.getItemList();
					packagingFunctionItems = Packaging.getFunctionArray(packagingFunctions);
				} catch (final TeamRepositoryException e) {
					e.printStackTrace();
				}
				return Status.OK_STATUS;
			}
		};
	}

	/**
	 * Checks if the resource's project is shared
	 */
	private boolean isProjectShared(final IProject project) {
		return RepositoryTools.isShared(project);
	}

	/**
	 * Replaces the folder item with a freshly initialized one named after the resource and
	 * carrying the language's non-impacting flag. Each dialog item's reset then receives the new
	 * model value, the table gets the new details list, and the buttons and read-only fields are
	 * recomputed.
	 */
	@Override
	protected void resetPackagingItem() {
		packagingFolder = new PackagingItemFolder(packagingLanguage);
		packagingFolder.init();
		packagingFolder.setName(resource.getName());
		packagingFolder.setNonImpacting(packagingLanguage.isNonImpacting());
		languageNameItem.reset(packagingLanguage.getName());
		languageDescriptionItem.reset(Verification.toNonNull(packagingLanguage.getDescription()));
		folderNameItem.reset(packagingFolder.getName());
		folderDescriptionItem.reset(Verification.toNonNull(packagingFolder.getDescription()));
		classItem.reset(packagingFolder.getClazz());
		deletedItem.reset(packagingFolder.isDeleted());
		disttypeItem.reset(Disttype.getIndex(packagingFolder.getDisttype()));
		fmidItem.reset(Packaging.getFunctionIndex(packagingFunctions, packagingFolder.getFmid()));
		foldersItem.reset(packagingFolder.getFolders());
		hfsdataItem.reset(Hfsdata.getIndex(packagingFolder.getHfsdata()));
		hfspathItem.reset(packagingFolder.getHfspath());
		ignoreItem.reset(packagingFolder.isIgnore());
		jclincsItem.reset(packagingFolder.isJclincs());
		leparmItem.reset(packagingFolder.getLeparm());
		nonImpactingItem.reset(packagingFolder.isNonImpacting());
		shippedItem.reset(packagingFolder.isShipped());
		updatedItem.reset(packagingFolder.isUpdated());
		transformItem.reset(packagingFolder.isTransform());
		vplItem.reset(packagingFolder.isVpl());
		tableItem.viewer.setInput(packagingFolder.getPackagingDetails());
		updateEnablement();
		updateSelection();
	}

	/**
	 * Lets subclasses or callers set the status that getErrorStatus reports.
	 */
	protected void setErrorStatus(final IStatus status) {
		this.errorStatus = status;
	}

	/**
	 * Called from the folder-languages job thread; the lock makes the write visible to
	 * getFolderResult.
	 */
	private void setFolderResult(final List<IZosLanguageDefinition> folderResult) {
		synchronized (this) {
			this.folderResult = folderResult;
		}
	}

	/**
	 * A non-null message shows the standard error image with the message as its description. Null
	 * hides the decoration, removes its image and shows it again, which leaves nothing visible.
	 */
	private void setItemMessage(final IDialogItem dialogItem, final String message) {
		if (message != null) {
			dialogItem.getDecoration().setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
			dialogItem.getDecoration().setDescriptionText(message);
		} else {
			dialogItem.getDecoration().hide();
			dialogItem.getDecoration().setImage(null);
			dialogItem.getDecoration().show();
		}
	}

	/**
	 * Called from the language job thread; pairs with getLanguageResult under the same lock.
	 */
	private void setLanguageResult(final ILanguageDefinition languageResult) {
		synchronized (this) {
			this.languageResult = languageResult;
		}
	}

	/**
	 * Does nothing until the FMID combo exists. Otherwise it refreshes the function list and
	 * clears the model's FMID when it resolves to index 0 of that list, then reloads the combo
	 * items. select is called after setItems because replacing the items drops the current
	 * selection.
	 */
	private void updateFmid() {
		if (fmidItem.item != null) {
			updateFunctions();
			if (packagingFolder.hasFmid()) {
				if (Packaging.getFunctionIndex(packagingFunctions, packagingFolder.getFmid()) == 0) {
					packagingFolder.setFmid(null);
					setItemMessage(fmidItem, null);
				}
			}
			fmidItem.item.setItems(packagingFunctionItems);
			fmidItem.item.select(Packaging.getFunctionIndex(packagingFunctions, packagingFolder.getFmid()));
		}
	}

	/**
	 * Reloads the function cache only when no function cache exists for this repository and
	 * project area; otherwise packagingFunctions and packagingFunctionItems keep their values.
	 */
	private void updateFunctions() {
		if (!ItemCacheFactory.containsFunction(teamRepository, projectAreaHandle)) {
			try {
				functionCacheItem = ItemCacheFactory.loadFunction(teamRepository, projectAreaHandle, platform, new DebuggerClient());
				final ItemCacheLoad itemCacheLoad = ItemCacheLoad.getInstance();
				if (itemCacheLoad.isLoading()) {
					itemCacheLoad.loaded();
				}
				packagingFunctions = functionCacheItem.getItemList();
				packagingFunctionItems = Packaging.getFunctionArray(packagingFunctions);
			} catch (final TeamRepositoryException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Checks the folder item: the name must not be blank; when shipped, a distribution type, an
	 * MCS class and at least one packaging detail are required; and an entered FMID must resolve
	 * to a value. Each field's decoration is set or cleared, and the result is true only when
	 * every check passes.
	 */
	@Override
	protected boolean validate() {
		boolean ok = true;
		boolean setGeneralTab = false;
		final boolean setDetailsTab = false;
		boolean setPackageTab = false;
		// Folder Name
		if (!Verification.isNonBlank(packagingFolder.getName())) {
			setItemMessage(folderNameItem, Messages.FolderMetadata_Validation_Required_Name);
			ok = false;
			setGeneralTab = true;
		} else {
			setItemMessage(folderNameItem, null);
		}
		// Disttype must be specified if shipped
		if (!Verification.isNonNull(packagingFolder.getDisttype()) && packagingFolder.isShipped()) {
			setItemMessage(disttypeItem, Messages.FolderMetadata_Validation_Required_Disttype);
			ok = false;
		} else {
			setItemMessage(disttypeItem, null);
		}
		// Fmid must exist if entered
		if (packagingFolder.hasFmid(true) && Verification.isNull(packagingFolder.getFmid())) {
			setItemMessage(fmidItem, Messages.FolderMetadata_Validation_NotValid_Fmid);
			ok = false;
		} else {
			setItemMessage(fmidItem, null);
		}
		// Mcsclass must be specified if shipped
		if (!Verification.isNonNull(packagingFolder.getMcsclass()) && packagingFolder.isShipped()) {
			setItemMessage(mcsclassItem, Messages.FolderMetadata_Validation_Required_Mcsclass);
			ok = false;
		} else {
			setItemMessage(mcsclassItem, null);
		}
		// Table must contain at least one entry if shipped
		if (packagingFolder.isShipped()) {
			if (packagingFolder.getPackagingDetails().size() == 0) {
				setItemMessage(tableItem, Messages.FolderMetadata_Validation_Required_Details);
				ok = false;
				setPackageTab = true;
			} else {
				setItemMessage(tableItem, null);
			}
		} else {
			setItemMessage(tableItem, null);
		}
		// Only a blank name gives the general tab its error icon and only an empty detail table
		// gives the package tab its error icon; distribution type, FMID and MCS class errors are
		// shown on their field decorations.
		if (setGeneralTab) {
			generalTab.setImage(SmpeUIPlugin.getImage("icons/obj16/language_error_obj.gif")); //$NON-NLS-1$
		} else {
			generalTab.setImage(SmpeUIPlugin.getImage("icons/obj16/language_obj.gif")); //$NON-NLS-1$
		}
		if (setDetailsTab) {
			detailsTab.setImage(SmpeUIPlugin.getImage("icons/obj16/details_error_obj.gif")); //$NON-NLS-1$
		} else {
			detailsTab.setImage(SmpeUIPlugin.getImage("icons/obj16/details_obj.gif")); //$NON-NLS-1$
		}
		if (setPackageTab) {
			packageTab.setImage(SmpeUIPlugin.getImage("icons/obj16/package_error_obj.gif")); //$NON-NLS-1$
		} else {
			packageTab.setImage(SmpeUIPlugin.getImage("icons/obj16/package_obj.gif")); //$NON-NLS-1$
		}
		return ok;
	}
}
