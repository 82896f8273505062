/*
 * Builds an Eclipse property composite for editing one file's packaging metadata through packaging
 * items chained language to folder to file. The constructor records the file, its parent folder
 * and that folder's metadata. initialize must run next: it checks the metadata, sharing, the z/OS
 * language definition and the folder name, then waits on a background job that loads caches,
 * functions and the project area before it builds the items. createContents lays out general,
 * details and package tabs whose listeners write edits straight into packagingFile, and clear
 * buttons unset a value and re-read it. validate decorates bad fields and tab icons, getProperties
 * converts the items, and any setup failure lands in errorStatus.
 */
package com.ibm.team.enterprise.smpe.ui.properties;

import com.ibm.team.build.extensions.client.debug.DebuggerClient;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.util.StringUtil;
import com.ibm.team.build.extensions.common.util.Verification;
import com.ibm.team.enterprise.build.ui.metadata.api.IMetadata;
import com.ibm.team.enterprise.build.ui.metadata.api.IRTCMetadataFactory;
import com.ibm.team.enterprise.build.ui.metadata.core.api.Metadata;
import com.ibm.team.enterprise.internal.definitions.ui.ISystemDefinitionCache;
import com.ibm.team.enterprise.smpe.ui.SmpeUIPlugin;
import com.ibm.team.enterprise.smpe.ui.dialogs.PackagingDetailsDialog;
import com.ibm.team.enterprise.smpe.ui.elements.DialogButtonItem;
import com.ibm.team.enterprise.smpe.ui.elements.DialogButtonItemClear;
import com.ibm.team.enterprise.smpe.ui.elements.DialogComboItemClear;
import com.ibm.team.enterprise.smpe.ui.elements.DialogTableItem;
import com.ibm.team.enterprise.smpe.ui.elements.DialogTextItem;
import com.ibm.team.enterprise.smpe.ui.elements.DialogTextItemClear;
import com.ibm.team.enterprise.smpe.ui.elements.IDialogItem;
import com.ibm.team.enterprise.smpe.ui.elements.PackagingDetailsFileLabelProvider;
import com.ibm.team.enterprise.smpe.ui.nls.Messages;
import com.ibm.team.enterprise.smpe.ui.utils.EditorItemCache;
import com.ibm.team.enterprise.smpe.ui.utils.GridTools;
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
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingDetailFile;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingDetailLanguage;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingDetails;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingFactory;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingItemFile;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.ZosLanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.Disttype;
import com.ibm.team.enterprise.systemdefinition.common.model.Hfsdata;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IStringHelper;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosLanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.Id;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.common.model.Processor;
import com.ibm.team.enterprise.systemdefinition.ui.jobs.SystemDefinitionJob;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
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
import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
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
 * File SMP/E Packaging Metadata Property Composite class
 */

public class FileMetadataPropertiesComposite extends AbstractPackagingMetadataPropertiesComposite
{
    /**
     * Maximum ComboBox width hint
     */
    private static final int comboboxMaxWidth = 160;

    /**
     * Selection Text Width hint
     */
    private static final int selectionTxtHint = 320;

    /**
     * Table item minimum
     */
    private static final int tableItemMinimum = 10;

    /**
     * Current supported platform
     */
    private static final ISystemDefinition.Platform platform = ISystemDefinition.Platform.zos;

    /**
     * Computed once in the constructor from the project's sharing state; initialize stops with an
     * error before any repository work when it is false.
     */
    private final boolean projectShared;
    private final Composite parent;
    /**
     * Created in the constructor on the default display and used for every section, label, text,
     * button and table that the three tabs build.
     */
    private final FormToolkit toolkit;
    /**
     * Build metadata of the parent folder, looked up once in the constructor and handed to
     * packagingTools when initialize creates packagingFolder.
     */
    private final IMetadata folderMetadata;
    /**
     * Parent container of the file, adapted to IResource; isFolderValid matches its name and
     * packagingTools uses it to build packagingFolder.
     */
    private final IResource folderResource;
    private final IResource resource;
    /**
     * A NullProgressMonitor, so the language definition fetch in initialize reports no progress
     * and is never cancelled through it.
     */
    private final NullProgressMonitor monitor;
    /**
     * Helper that builds the folder and file packaging items in initialize and turns packagingFile
     * back into Properties in getProperties.
     */
    private final PackagingTools packagingTools = new PackagingTools();
    /**
     * Passed to resolveFileItemProperties on every getProperties call; getRemovedProperties
     * reports these same names as keys with empty values.
     */
    private final List<String> removedProperties = new ArrayList<String>();
    /**
     * Debugger handed to the cache factory calls made inside the system definition job.
     */
    private final IDebugger dbg;

    /**
     * Language definition found for the file in initialize; it stays null until then, and the tab
     * builders test it for null before asking whether it is archived.
     */
    private ILanguageDefinition languageDefinition;
    /**
     * Written on the job's worker thread by setLanguageResult and read after join through
     * getLanguageResult; both accessors synchronize on this composite.
     */
    private ILanguageDefinition languageResult;
    /**
     * Packaging chain built at the end of initialize: the language item wraps the definition's
     * packaging, the folder item is made from the language item, and the file item from the folder
     * item. Only packagingFile is edited by the widgets; the language and folder items are shown
     * read-only in the general tab.
     */
    private IPackagingItem packagingLanguage;
    private IPackagingItem packagingFolder;
    private IPackagingItem packagingFile;
    private IZosLanguageDefinition zLanguageDefinition;

    /**
     * Function definitions and their display labels, filled together by the system definition job
     * and by updateFunctions. The fmid combo shows the labels but its indexes are translated
     * through the definitions list, so both must come from the same load or the selection maps to
     * the wrong function.
     */
    private List<IFunctionDefinition> packagingFunctions;
    private String[] packagingFunctionItems;

    /**
     * Function cache returned by the system definition job; updateFunctions reads its item list
     * again after a reload.
     */
    private ICacheItem<IFunctionDefinition> functionCacheItem;

    /**
     * Full project area item fetched inside the job; passed to every PackagingDetailsDialog and to
     * the dataset cache lookups in getDatasetName.
     */
    private IProjectArea projectArea;
    /**
     * Taken from the language definition in initialize; keys the cache loads in the job and the
     * reload in updateFunctions.
     */
    private IProjectAreaHandle projectAreaHandle;
    /**
     * Created in the job as an EditorItemCache and handed to every PackagingDetailsDialog opened
     * from the package tab.
     */
    private ISystemDefinitionCache systemDefinitionCache;
    private ITeamRepository teamRepository;

    /**
     * Adapter of the file's project; it yields the team repository and the local path used to
     * build the default language pattern.
     */
    private IShareable shareable;

    /**
     * Null means no failure. Each failed check in initialize, the job's catch block and
     * setErrorStatus write it; getErrorStatus reads it back.
     */
    private IStatus errorStatus;

    // Tabs
    protected CTabFolder tabFolder;
    protected CTabItem detailsTab;
    protected CTabItem generalTab;
    protected CTabItem packageTab;
    protected final DialogTextItem tabItem = new DialogTextItem();

    // Sections, general and details items
    protected Section detailsSection;
    protected Section generalSection;
    protected Section packageSection;
    /**
     * Check boxes that get no clear button in the general tab; of these four only jclinItem is
     * editable, the other three are created disabled and just show the model value.
     */
    protected final DialogButtonItem jclinItem = new DialogButtonItem();
    protected final DialogButtonItem nonImpactingItem = new DialogButtonItem();
    protected final DialogButtonItem shippedItem = new DialogButtonItem();
    protected final DialogButtonItem jclincsItem = new DialogButtonItem();
    /**
     * Check boxes that each get a clear button, which calls the matching unset method and then
     * reloads the selection from packagingFile.
     */
    protected final DialogButtonItemClear deletedItem = new DialogButtonItemClear();
    protected final DialogButtonItemClear ignoreItem = new DialogButtonItemClear();
    protected final DialogButtonItemClear updatedItem = new DialogButtonItemClear();
    protected final DialogButtonItemClear transformItem = new DialogButtonItemClear();
    protected final DialogButtonItemClear vplItem = new DialogButtonItemClear();
    /**
     * Text fields of the general tab; every one is read-only except fileDescriptionItem, whose
     * modify listener writes the description into packagingFile.
     */
    protected final DialogTextItem fileDescriptionItem = new DialogTextItem();
    protected final DialogTextItem fileNameItem = new DialogTextItem();
    protected final DialogTextItem folderDescriptionItem = new DialogTextItem();
    protected final DialogTextItem folderNameItem = new DialogTextItem();
    protected final DialogTextItem languageDescriptionItem = new DialogTextItem();
    protected final DialogTextItem languageNameItem = new DialogTextItem();
    /**
     * Read-only drop-downs of the details tab; each selected index maps into an enum array or the
     * function list, and each row has a clear button.
     */
    protected final DialogComboItemClear disttypeItem = new DialogComboItemClear();
    protected final DialogComboItemClear fmidItem = new DialogComboItemClear();
    protected final DialogComboItemClear hfsdataItem = new DialogComboItemClear();
    protected final DialogComboItemClear mcsclassItem = new DialogComboItemClear();
    /**
     * Details tab text fields, each stored trimmed into packagingFile on every change; foldersItem
     * is the exception, created disabled with no listener and no clear button.
     */
    protected final DialogTextItemClear aliasItem = new DialogTextItemClear();
    protected final DialogTextItemClear csectItem = new DialogTextItemClear();
    protected final DialogTextItemClear classItem = new DialogTextItemClear();
    protected final DialogTextItemClear foldersItem = new DialogTextItemClear();
    protected final DialogTextItemClear hfspathItem = new DialogTextItemClear();
    protected final DialogTextItemClear leparmItem = new DialogTextItemClear();
    protected final DialogTextItemClear moduleItem = new DialogTextItemClear();

    // Package Section
    protected final DialogTableItem tableItem = new DialogTableItem();
    /**
     * Read-only fields under the table that show the first selected packaging detail;
     * updateSelection fills or blanks all thirteen of them together.
     */
    protected final DialogTextItem binaryItem = new DialogTextItem();
    protected final DialogTextItem distlibItem = new DialogTextItem();
    protected final DialogTextItem distnameItem = new DialogTextItem();
    protected final DialogTextItem extensionItem = new DialogTextItem();
    protected final DialogTextItem fmidoverrideItem = new DialogTextItem();
    protected final DialogTextItem folderItem = new DialogTextItem();
    protected final DialogTextItem idItem = new DialogTextItem();
    protected final DialogTextItem locationItem = new DialogTextItem();
    protected final DialogTextItem mcstypeItem = new DialogTextItem();
    protected final DialogTextItem processItem = new DialogTextItem();
    protected final DialogTextItem relfileOverrideItem = new DialogTextItem();
    protected final DialogTextItem shipaliasItem = new DialogTextItem();
    protected final DialogTextItem syslibItem = new DialogTextItem();

    /**
     * Default Composite constructor
     * 
     * @param parent
     *            The parent Composite
     * @param resource
     *            The file IResource
     * @param metadataFactory
     *            The metadata factory
     */
    public FileMetadataPropertiesComposite(Composite parent, IResource resource, IRTCMetadataFactory metadataFactory)
    {
        super(parent);

        this.parent = parent;
        this.resource = resource;
        // The parent container is adapted rather than cast, so folderResource is whatever
        // IResource adapter that container yields.
        this.folderResource = (IResource) resource.getParent().getAdapter(IResource.class);
        // Folder metadata is read here, once, and reused when initialize builds packagingFolder.
        this.folderMetadata = metadataFactory.getBuildMetadata(folderResource);
        this.monitor = new NullProgressMonitor();
        this.dbg = new DebuggerClient();
        this.errorStatus = null;
        // Sharing is checked at construction, so a project that becomes shared later is still
        // treated as unshared by this instance.
        this.projectShared = isProjectShared(this.resource.getProject());
        // The toolkit is bound to Display.getDefault(), the display that the widgets it creates
        // will belong to.
        this.toolkit = new FormToolkit(Display.getDefault());

        // Single column with zero margins, so the spacer and tab folder that createContents adds
        // stack vertically and use the full width.
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.numColumns = 1;
        setLayout(layout);

        // Binds F1 context help on the parent composite to the fixed id from getContextHelpId.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, getContextHelpId());
    }

    /**
     * Initialize this Composite
     * 
     * @param metadata
     *            The RTC Metadata
     */
    protected void initialize(IMetadata metadata)
    {
        // Every check below follows one pattern: open an error dialog naming the cause, set
        // errorStatus, and return before the packaging items are created, so packagingLanguage,
        // packagingFolder and packagingFile stay null on any failure. The order matters: the z/OS
        // test must pass before the casts that read packaging, and the packaging check must pass
        // before isFolderValid reads that packaging.
        if (metadata == null)
        {
            MessageDialog.openError(parent.getShell(), Messages.FileMetadata_PropertiesPage_Initialization_Error, //
                    NLS.bind(Messages.FileMetadata_PropertiesPage_Initialization, //
                            Messages.FileMetadata_PropertiesPage_Initialization_NoMetadata));
            this.errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FileMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
            return;
        }

        if (!projectShared)
        {
            MessageDialog.openError(parent.getShell(), Messages.FileMetadata_PropertiesPage_Initialization_Error, //
                    NLS.bind(Messages.FileMetadata_PropertiesPage_Initialization, //
                            Messages.FileMetadata_PropertiesPage_Initialization_NotShared));
            this.errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FileMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
            return;
        }

        // The shareable comes from the project, not the file; it yields both the repository below
        // and the local path used for the default language pattern.
        shareable = (IShareable) resource.getProject().getAdapter(IShareable.class);
        teamRepository = RepositoryTools.getTeamRepository(shareable);

        // Either fetches the definition named in the file's metadata or waits for a background
        // lookup by default pattern; null means neither produced one.
        languageDefinition = fetchLanguageDefinition(teamRepository, resource, metadata, shareable, monitor);

        if (languageDefinition == null)
        {
            MessageDialog.openError(parent.getShell(), Messages.FileMetadata_PropertiesPage_Initialization_Error, //
                    NLS.bind(Messages.FileMetadata_PropertiesPage_Initialization, //
                            Messages.FileMetadata_PropertiesPage_Initialization_NoLanguage));
            this.errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FileMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
            return;
        }

        // Only z/OS language definitions carry the packaging extension read in the following
        // checks, so any other kind is rejected here.
        if (!(languageDefinition instanceof IZosLanguageDefinition))
        {
            MessageDialog.openError(parent.getShell(), Messages.FileMetadata_PropertiesPage_Initialization_Error, //
                    NLS.bind(Messages.FileMetadata_PropertiesPage_Initialization, //
                            Messages.FileMetadata_PropertiesPage_Initialization_NotZLanguage));
            this.errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FileMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
            return;
        }

        zLanguageDefinition = (IZosLanguageDefinition) languageDefinition;

        // Without packaging on the language, isFolderValid and the item creation at the end of
        // this method would have nothing to read.
        if (!Verification.isNonNull(zLanguageDefinition.getSmpePackaging()))
        {
            MessageDialog.openError(parent.getShell(), Messages.FileMetadata_PropertiesPage_Initialization_Error, //
                    NLS.bind(Messages.FileMetadata_PropertiesPage_Initialization, //
                            Messages.FileMetadata_PropertiesPage_Initialization_NoExtension));
            this.errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FileMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
            return;
        }

        if (!Verification.isNonNull(languageDefinition.getProjectArea()))
        {
            MessageDialog.openError(parent.getShell(), Messages.FileMetadata_PropertiesPage_Initialization_Error, //
                    NLS.bind(Messages.FileMetadata_PropertiesPage_Initialization, //
                            Messages.FileMetadata_PropertiesPage_Initialization_NoProjectArea));
            this.errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FileMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
            return;
        }

        // The folder's name must match a default pattern, a listed packaging folder or the
        // packaging name; isFolderValid has a worked case.
        if (!isFolderValid(languageDefinition, folderResource))
        {
            MessageDialog.openError(parent.getShell(), Messages.FileMetadata_PropertiesPage_Initialization_Error, //
                    NLS.bind(Messages.FileMetadata_PropertiesPage_Initialization, //
                            Messages.FileMetadata_PropertiesPage_Initialization_NoFolder));
            this.errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FileMetadata_PropertiesPage_Initialization_Failed); //$NON-NLS-1$
            return;
        }

        // Kept in a field because updateFunctions reuses it later to test and reload the function
        // cache.
        projectAreaHandle = languageDefinition.getProjectArea();

        // The job builds the editor cache, loads dataset caches and functions and fetches the full
        // project area; schedule followed by join makes this method block until the job ends.
        SystemDefinitionJob job = getSystemDefinitionJob(teamRepository, projectAreaHandle);
        job.schedule();

        try
        {
            // An interrupt is printed and otherwise ignored, so control still reaches the
            // errorStatus check with whatever the job managed to set.
            job.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Non-null here only when the job's catch block recorded a repository failure; the
        // packaging items are then never built.
        if (errorStatus != null)
        {
            return;
        }

        // Reads the language's packaging definition, which the earlier check showed to be
        // non-null, to seed the packaging chain.
        IPackagingItemDefinition packagingItem = (IPackagingItemDefinition) ((ZosLanguageDefinition) languageDefinition).getSmpePackaging();

        // The language item comes first because the folder item is made from it, and the file item
        // is made from the folder item.
        packagingLanguage = (IPackagingItem) PackagingFactory.createLanguagePackagingItemDefinition(packagingItem);
        packagingLanguage.setLanguage(languageDefinition);

        packagingFolder = packagingTools.createPackagingFolderItem(folderResource, folderMetadata, teamRepository, packagingLanguage);
        // The file item reads the metadata passed to initialize, while the folder item used the
        // folder metadata captured in the constructor.
        packagingFile = packagingTools.createPackagingFileItem(resource, metadata, teamRepository, packagingFolder);
    }

    /**
     * Create contents for this Composite
     * 
     * @param parent
     *            The parent composite
     */
    protected void createContents(Composite parent)
    {
        // Create spacer
        GridTools.createSpacer(toolkit, parent, 2, 1, true);

        // TabFolder
        tabFolder = new CTabFolder(parent, SWT.TOP | SWT.BORDER | SWT.FLAT);
        // FILL_BOTH lets the tab folder take all the space left under the spacer.
        tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Redraw the tab folder when resized
        tabFolder.addListener(SWT.Resize, new Listener()
        {
            @Override
            public void handleEvent(Event event)
            {
                tabFolder.redraw();
            }
        });

        // Adapts the tab folder to the form toolkit's colours and lets the toolkit track its focus
        // and keyboard handling.
        toolkit.adapt(tabFolder, true, true);
        toolkit.paintBordersFor(tabFolder);

        // Create General Tab
        generalTab = new CTabItem(tabFolder, SWT.NONE);
        // These icon paths must match the ones validate restores when a tab has no errors, or a
        // tab would change look after the first validation.
        generalTab.setImage(SmpeUIPlugin.getImage("icons/obj16/language_obj.gif")); //$NON-NLS-1$
        generalTab.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_Header);

        // Create Details Tab
        detailsTab = new CTabItem(tabFolder, SWT.NONE);
        detailsTab.setImage(SmpeUIPlugin.getImage("icons/obj16/details_obj.gif")); //$NON-NLS-1$
        detailsTab.setText(Messages.FileMetadata_PropertiesPage_DetailsSection_Header);

        // Create Package Tab
        packageTab = new CTabItem(tabFolder, SWT.NONE);
        packageTab.setImage(SmpeUIPlugin.getImage("icons/obj16/package_obj.gif")); //$NON-NLS-1$
        packageTab.setText(Messages.FileMetadata_PropertiesPage_PackageSection_Header);

        // Default to general tab
        tabFolder.setSelection(0);
        tabFolder.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

        // Create contents
        generalTab.setControl(createContentsGeneralTab(tabFolder, toolkit));
        detailsTab.setControl(createContentsDetailsTab(tabFolder, toolkit));
        packageTab.setControl(createContentsPackageTab(tabFolder, toolkit));
    }

    /**
     * Create details tab section
     * 
     * @param parent
     *            The parent composite
     * @param toolkit
     *            The form toolkit
     * @return The details section
     */
    private Composite createContentsDetailsTab(Composite parent, FormToolkit toolkit)
    {
        // Create details tab section
        detailsSection = toolkit.createSection(parent, Section.DESCRIPTION | Section.TITLE_BAR);

        // Disable the section if archived language
        if (languageDefinition != null && languageDefinition.isArchived())
        {
            detailsSection.setEnabled(false);
        }

        // Attaches the section 10 pixels from the top and left and stretches its right edge to the
        // parent's full width.
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, 10);
        formData.left = new FormAttachment(0, 10);
        formData.right = new FormAttachment(100);
        detailsSection.setLayoutData(formData);

        // Section layout
        detailsSection.setLayout(new GridLayout(1, false));

        detailsSection.setText(Messages.FileMetadata_PropertiesPage_DetailsSection_Header);
        detailsSection.setDescription(Messages.FileMetadata_PropertiesPage_DetailsSection_Description);

        // Create section composite
        Composite composite = toolkit.createComposite(detailsSection);
        composite.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));

        // Four columns per row: either a label spanning two columns followed by a combo and a
        // clear button, or a one-column label, a two-column text and a clear button or
        // placeholder.
        TableWrapLayout layout = new TableWrapLayout();
        layout.numColumns = 4;
        layout.horizontalSpacing = 10;

        composite.setLayout(layout);

        detailsSection.setClient(composite);

        // Create spacer
        TableWrapTools.createSpacer(toolkit, composite, 5, 4);

        // Create Hfsdata item
        hfsdataItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_DetailsSection_Label_Hfsdata);
        hfsdataItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_DetailsSection_Tooltip_Hfsdata);
        // TableWrapData takes align, valign, rowspan and colspan, so this label spans two of the
        // four columns and the combo and clear button take the other two.
        hfsdataItem.label.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));

        // maxWidth caps the combo at comboboxMaxWidth, 160 pixels, however wide the section grows.
        hfsdataItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        hfsdataItem.wrap.maxWidth = comboboxMaxWidth;
        hfsdataItem.item = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        // The labels and Hfsdata.getArray share one order, so a combo index picks the same value
        // in both.
        hfsdataItem.item.setItems(Hfsdata.getLabels());
        // Shows the file's current value by converting it to its label index.
        hfsdataItem.item.select(Hfsdata.getIndex(packagingFile.getHfsdata()));
        hfsdataItem.item.setLayoutData(hfsdataItem.wrap);

        hfsdataItem.chgs = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Maps the chosen index back through Hfsdata.getArray and stores that value, then
                // clears any error decoration on the combo.
                packagingFile.setHfsdata(Hfsdata.getArray()[hfsdataItem.item.getSelectionIndex()]);
                setItemMessage((IDialogItem) hfsdataItem, null);
            }
        };
        // The listener is kept in chgs so the dialog item holds the very instance that was
        // registered.
        hfsdataItem.item.addSelectionListener((SelectionListener) hfsdataItem.chgs);

        // F1 on the combo opens a question box with this field's help title and text.
        hfsdataItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(hfsdataItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Hfsdata);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Hfsdata);

                helpDialog.open();
            }
        });

        // Flat push button in the fourth column that unsets the model value for this row.
        hfsdataItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        hfsdataItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        // maxHeight is the button's preferred height for a 10 by 10 hint, so the button does not
        // make the row taller than it needs.
        hfsdataItem.cwrap.maxHeight = hfsdataItem.clear.computeSize(10, 10).y;
        hfsdataItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        hfsdataItem.clear.setLayoutData(hfsdataItem.cwrap);
        hfsdataItem.clear.setImage(DialogComboItemClear.ClearImage);

        hfsdataItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // After unsetting, the combo re-selects whatever index the getter now reports, so
                // the display matches the model rather than going blank.
                packagingFile.unsetHfsdata();
                hfsdataItem.item.select(Hfsdata.getIndex(packagingFile.getHfsdata()));
                setItemMessage((IDialogItem) hfsdataItem, null);
            }
        });

        // Error decoration at the combo's top left; setItemMessage, called from validate and the
        // listeners, sets or clears its image.
        hfsdataItem.decoration = new ControlDecoration(hfsdataItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create Disttype item
        disttypeItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_DetailsSection_Label_Disttype);
        disttypeItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_DetailsSection_Tooltip_Disttype);
        disttypeItem.label.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));

        disttypeItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        disttypeItem.wrap.maxWidth = comboboxMaxWidth;
        disttypeItem.item = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        disttypeItem.item.setItems(Disttype.getLabels());
        // Same label-to-index mapping as the hfsdata combo, here over Disttype.
        disttypeItem.item.select(Disttype.getIndex(packagingFile.getDisttype()));
        disttypeItem.item.setLayoutData(disttypeItem.wrap);

        disttypeItem.chgs = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Stores the Disttype at the chosen index; validate requires a disttype whenever
                // the file is shipped.
                packagingFile.setDisttype(Disttype.getArray()[disttypeItem.item.getSelectionIndex()]);
                setItemMessage((IDialogItem) disttypeItem, null);
            }
        };
        disttypeItem.item.addSelectionListener((SelectionListener) disttypeItem.chgs);

        disttypeItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(disttypeItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Disttype);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Disttype);

                helpDialog.open();
            }
        });

        disttypeItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        disttypeItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        disttypeItem.cwrap.maxHeight = disttypeItem.clear.computeSize(10, 10).y;
        disttypeItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        disttypeItem.clear.setLayoutData(disttypeItem.cwrap);
        disttypeItem.clear.setImage(DialogComboItemClear.ClearImage);

        disttypeItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Unsets disttype and re-reads its index, so a shipped file can be flagged again
                // by the next validate.
                packagingFile.unsetDisttype();
                disttypeItem.item.select(Disttype.getIndex(packagingFile.getDisttype()));
                setItemMessage((IDialogItem) disttypeItem, null);
            }
        });

        disttypeItem.decoration = new ControlDecoration(disttypeItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create FMID item
        fmidItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_DetailsSection_Label_Fmid);
        fmidItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_DetailsSection_Tooltip_Fmid);
        fmidItem.label.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));

        fmidItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        fmidItem.wrap.maxWidth = comboboxMaxWidth;
        fmidItem.item = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Items come from packagingFunctionItems loaded by the system definition job; each entry's
        // position lines up with packagingFunctions.
        fmidItem.item.setItems(packagingFunctionItems);
        // Packaging.getFunctionIndex finds the current FMID's position in packagingFunctions,
        // which selects the matching label.
        fmidItem.item.select(Packaging.getFunctionIndex(packagingFunctions, packagingFile.getFmid()));
        fmidItem.item.setLayoutData(fmidItem.wrap);

        fmidItem.chgs = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // getFunctionValue converts the chosen index back into the FMID value stored on
                // packagingFile.
                packagingFile.setFmid(Packaging.getFunctionValue(packagingFunctions, fmidItem.item.getSelectionIndex()));
                setItemMessage((IDialogItem) fmidItem, null);
            }
        };
        fmidItem.item.addSelectionListener((SelectionListener) fmidItem.chgs);

        // Whenever the combo gains focus, updateFmid reloads functions if the cache lost them and
        // re-selects the file's FMID; losing focus does nothing.
        fmidItem.item.addFocusListener(new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                updateFmid();
            }

            @Override
            public void focusLost(FocusEvent e)
            {
            }
        });

        fmidItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(fmidItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Fmid);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Fmid);

                helpDialog.open();
            }
        });

        fmidItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        fmidItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        fmidItem.cwrap.maxHeight = fmidItem.clear.computeSize(10, 10).y;
        fmidItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        fmidItem.clear.setLayoutData(fmidItem.cwrap);
        fmidItem.clear.setImage(DialogComboItemClear.ClearImage);

        fmidItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Unsets the FMID, then selects the index the getter reports afterwards, so the
                // combo mirrors the model.
                packagingFile.unsetFmid();
                fmidItem.item.select(Packaging.getFunctionIndex(packagingFunctions, packagingFile.getFmid()));
                setItemMessage((IDialogItem) fmidItem, null);
            }
        });

        fmidItem.decoration = new ControlDecoration(fmidItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create Mcsclass item
        mcsclassItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_DetailsSection_Label_Mcsclass);
        mcsclassItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_DetailsSection_Tooltip_Mcsclass);
        mcsclassItem.label.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));

        mcsclassItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        mcsclassItem.wrap.maxWidth = comboboxMaxWidth;
        mcsclassItem.item = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        mcsclassItem.item.setItems(Mcstype.getLabels());
        // Mcsclass values use the Mcstype label and array order; validate requires one for shipped
        // files.
        mcsclassItem.item.select(Mcstype.getIndex(packagingFile.getMcsclass()));
        mcsclassItem.item.setLayoutData(mcsclassItem.wrap);

        mcsclassItem.chgs = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Stores the Mcstype at the chosen index and clears the combo's error mark.
                packagingFile.setMcsclass(Mcstype.getArray()[mcsclassItem.item.getSelectionIndex()]);
                setItemMessage((IDialogItem) mcsclassItem, null);
            }
        };
        mcsclassItem.item.addSelectionListener((SelectionListener) mcsclassItem.chgs);

        mcsclassItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(mcsclassItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Mcsclass);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Mcsclass);

                helpDialog.open();
            }
        });

        mcsclassItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        mcsclassItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        mcsclassItem.cwrap.maxHeight = mcsclassItem.clear.computeSize(10, 10).y;
        mcsclassItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        mcsclassItem.clear.setLayoutData(mcsclassItem.cwrap);
        mcsclassItem.clear.setImage(DialogComboItemClear.ClearImage);

        mcsclassItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Same unset-then-reselect pattern as the other combos, over Mcstype.
                packagingFile.unsetMcsclass();
                mcsclassItem.item.select(Mcstype.getIndex(packagingFile.getMcsclass()));
                setItemMessage((IDialogItem) mcsclassItem, null);
            }
        });

        mcsclassItem.decoration = new ControlDecoration(mcsclassItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create spacer
        TableWrapTools.createSpacer(toolkit, composite, 5, 4);

        // Create Module item
        moduleItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_DetailsSection_Label_Module);
        moduleItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_DetailsSection_Tooltip_Module);

        // The text starts with the module value from packagingFile; the modify listener below
        // stores each change.
        moduleItem.item = toolkit.createText(composite, packagingFile.getModule());
        // Spans two columns so the one-column label, this text and the clear button make up the
        // four.
        moduleItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));

        moduleItem.chgs = new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                // Every change stores the trimmed text; validate checks a non-blank module against
                // the member-name rule.
                packagingFile.setModule(moduleItem.item.getText().trim());
                setItemMessage((IDialogItem) moduleItem, null);
            }
        };
        moduleItem.item.addModifyListener((ModifyListener) moduleItem.chgs);

        moduleItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(moduleItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Module);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Module);

                helpDialog.open();
            }
        });

        moduleItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        moduleItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        moduleItem.cwrap.maxHeight = moduleItem.clear.computeSize(10, 10).y;
        moduleItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        moduleItem.clear.setLayoutData(moduleItem.cwrap);
        moduleItem.clear.setImage(DialogComboItemClear.ClearImage);

        moduleItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Unsets first, then detaches the modify listener while writing the getter's value
                // into the field: setText fires a ModifyEvent, and the listener would otherwise
                // call setModule with that text and turn the unset back into an explicit value.
                // The listener is re-attached straight after.
                packagingFile.unsetModule();
                moduleItem.item.removeModifyListener((ModifyListener) moduleItem.chgs);
                moduleItem.item.setText(packagingFile.getModule());
                moduleItem.item.addModifyListener((ModifyListener) moduleItem.chgs);
                setItemMessage((IDialogItem) moduleItem, null);
            }
        });

        moduleItem.decoration = new ControlDecoration(moduleItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create Csect item
        csectItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_DetailsSection_Label_Csect);
        csectItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_DetailsSection_Tooltip_Csect);

        csectItem.item = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        // The csect text is displayed after passing a non-null copy through
        // StringUtil.toSeparateLines with 45 and 8, then through toUncondensed.
        csectItem.item.setText(StringUtil.toUncondensed(StringUtil.toSeparateLines(Verification.toNonNull(packagingFile.getCsect()), 45, 8)));
        csectItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 2);
        // An 80-pixel height hint gives the multi-line box a fixed starting height, with vertical
        // scrolling beyond it.
        csectItem.wrap.heightHint = 80;
        csectItem.item.setLayoutData(csectItem.wrap);

        // Runs before each insertion, so typed or pasted csect names reach the text, and then the
        // model, already upper-cased.
        csectItem.item.addVerifyListener(new VerifyListener()
        {
            @Override
            public void verifyText(VerifyEvent event)
            {
                // Force to upper case
                event.text = event.text.toUpperCase();
            }
        });

        csectItem.chgs = new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                // The whole box, line breaks included, is trimmed and stored; validate later
                // splits it on commas and trims each part.
                packagingFile.setCsect(csectItem.item.getText().trim());
                setItemMessage((IDialogItem) csectItem, null);
            }
        };
        csectItem.item.addModifyListener((ModifyListener) csectItem.chgs);

        csectItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(csectItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Csect);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Csect);

                helpDialog.open();
            }
        });

        csectItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        csectItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        csectItem.cwrap.maxHeight = csectItem.clear.computeSize(10, 10).y;
        csectItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        csectItem.clear.setLayoutData(csectItem.cwrap);
        csectItem.clear.setImage(DialogComboItemClear.ClearImage);

        csectItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.unsetCsect();
                // Same detach, set, re-attach order as the module clear, so writing the getter's
                // value back does not call setCsect.
                csectItem.item.removeModifyListener((ModifyListener) csectItem.chgs);
                csectItem.item.setText(packagingFile.getCsect());
                csectItem.item.addModifyListener((ModifyListener) csectItem.chgs);
                setItemMessage((IDialogItem) csectItem, null);
            }
        });

        csectItem.decoration = new ControlDecoration(csectItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create Alias item
        aliasItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_DetailsSection_Label_Alias);
        aliasItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_DetailsSection_Tooltip_Alias);

        aliasItem.item = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        // Aliases get the same display transform and upper-casing as csects.
        aliasItem.item.setText(StringUtil.toUncondensed(StringUtil.toSeparateLines(Verification.toNonNull(packagingFile.getAlias()), 45, 8)));
        aliasItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 2);
        aliasItem.wrap.heightHint = 80;
        aliasItem.item.setLayoutData(aliasItem.wrap);

        aliasItem.item.addVerifyListener(new VerifyListener()
        {
            @Override
            public void verifyText(VerifyEvent event)
            {
                // Force to upper case
                event.text = event.text.toUpperCase();
            }
        });

        aliasItem.chgs = new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                // Stored trimmed; validate checks each comma-separated alias against the
                // member-name rule.
                packagingFile.setAlias(aliasItem.item.getText().trim());
                setItemMessage((IDialogItem) aliasItem, null);
            }
        };
        aliasItem.item.addModifyListener((ModifyListener) aliasItem.chgs);

        aliasItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(aliasItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Alias);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Alias);

                helpDialog.open();
            }
        });

        aliasItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        aliasItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        aliasItem.cwrap.maxHeight = aliasItem.clear.computeSize(10, 10).y;
        aliasItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        aliasItem.clear.setLayoutData(aliasItem.cwrap);
        aliasItem.clear.setImage(DialogComboItemClear.ClearImage);

        aliasItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.unsetAlias();
                // Listener detached while the unset value is written back, as for the other clear
                // buttons on text fields.
                aliasItem.item.removeModifyListener((ModifyListener) aliasItem.chgs);
                aliasItem.item.setText(packagingFile.getAlias());
                aliasItem.item.addModifyListener((ModifyListener) aliasItem.chgs);
                setItemMessage((IDialogItem) aliasItem, null);
            }
        });

        aliasItem.decoration = new ControlDecoration(aliasItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create Class item
        classItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_DetailsSection_Label_Class);
        classItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_DetailsSection_Tooltip_Class);

        // The class value is read through getClazz and edits go back through setClazz.
        classItem.item = toolkit.createText(composite, packagingFile.getClazz());
        classItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));

        classItem.chgs = new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                packagingFile.setClazz(classItem.item.getText().trim());
                setItemMessage((IDialogItem) classItem, null);
            }
        };
        classItem.item.addModifyListener((ModifyListener) classItem.chgs);

        classItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(classItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Class);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Class);

                helpDialog.open();
            }
        });

        classItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        classItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        classItem.cwrap.maxHeight = classItem.clear.computeSize(10, 10).y;
        classItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        classItem.clear.setLayoutData(classItem.cwrap);
        classItem.clear.setImage(DialogTextItemClear.ClearImage);

        classItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.unsetClazz();
                // Same guarded rewrite as the other text clear buttons, so the field shows the
                // unset value without setting it again.
                classItem.item.removeModifyListener((ModifyListener) classItem.chgs);
                classItem.item.setText(packagingFile.getClazz());
                classItem.item.addModifyListener((ModifyListener) classItem.chgs);
                setItemMessage((IDialogItem) classItem, null);
            }
        });

        classItem.decoration = new ControlDecoration(classItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create Folders item
        foldersItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_DetailsSection_Label_Folders);
        foldersItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_DetailsSection_Tooltip_Folders);

        // Shows packagingFile.getFolders() for reference only; disabled and without a modify
        // listener, it never writes to the model.
        foldersItem.item = toolkit.createText(composite, packagingFile.getFolders());
        foldersItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
        foldersItem.item.setEnabled(false);

        foldersItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(foldersItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Folders);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Folders);

                helpDialog.open();
            }
        });

        // Fills the fourth column where other rows have a clear button, keeping the following rows
        // aligned.
        TableWrapTools.createPlaceholder(toolkit, composite);

        // Create Hfspath item
        hfspathItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_DetailsSection_Label_Hfspath);
        hfspathItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_DetailsSection_Tooltip_Hfspath);

        hfspathItem.item = toolkit.createText(composite, packagingFile.getHfspath());
        hfspathItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));

        hfspathItem.chgs = new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                // Stored trimmed; validate has no rule for the hfspath value.
                packagingFile.setHfspath(hfspathItem.item.getText().trim());
                setItemMessage((IDialogItem) hfspathItem, null);
            }
        };
        hfspathItem.item.addModifyListener((ModifyListener) hfspathItem.chgs);

        hfspathItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(hfspathItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Hfspath);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Hfspath);

                helpDialog.open();
            }
        });

        hfspathItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        hfspathItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        hfspathItem.cwrap.maxHeight = hfspathItem.clear.computeSize(10, 10).y;
        hfspathItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        hfspathItem.clear.setLayoutData(hfspathItem.cwrap);
        hfspathItem.clear.setImage(DialogTextItemClear.ClearImage);

        hfspathItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.unsetHfspath();
                // Guarded rewrite of the unset hfspath value, so setHfspath is not called by the
                // setText.
                hfspathItem.item.removeModifyListener((ModifyListener) hfspathItem.chgs);
                hfspathItem.item.setText(packagingFile.getHfspath());
                hfspathItem.item.addModifyListener((ModifyListener) hfspathItem.chgs);
                setItemMessage((IDialogItem) hfspathItem, null);
            }
        });

        hfspathItem.decoration = new ControlDecoration(hfspathItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create Leparm item
        leparmItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_DetailsSection_Label_Leparm);
        leparmItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_DetailsSection_Tooltip_Leparm);

        leparmItem.item = toolkit.createText(composite, packagingFile.getLeparm());
        leparmItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));

        leparmItem.chgs = new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                // Stored trimmed; validate has no rule for the leparm value.
                packagingFile.setLeparm(leparmItem.item.getText().trim());
                setItemMessage((IDialogItem) leparmItem, null);
            }
        };
        leparmItem.item.addModifyListener((ModifyListener) leparmItem.chgs);

        leparmItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(leparmItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpLbl_Leparm);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_DetailsSection_HelpTxt_Leparm);

                helpDialog.open();
            }
        });

        leparmItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        leparmItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        leparmItem.cwrap.maxHeight = leparmItem.clear.computeSize(10, 10).y;
        leparmItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        leparmItem.clear.setLayoutData(leparmItem.cwrap);
        leparmItem.clear.setImage(DialogTextItemClear.ClearImage);

        leparmItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.unsetLeparm();
                // Guarded rewrite of the unset leparm value, so setLeparm is not called by the
                // setText.
                leparmItem.item.removeModifyListener((ModifyListener) leparmItem.chgs);
                leparmItem.item.setText(packagingFile.getLeparm());
                leparmItem.item.addModifyListener((ModifyListener) leparmItem.chgs);
                setItemMessage((IDialogItem) leparmItem, null);
            }
        });

        leparmItem.decoration = new ControlDecoration(leparmItem.item, SWT.LEFT | SWT.TOP, composite);

        // Returns the Section itself, which createContents sets as the details tab's control.
        return detailsSection;
    }

    /**
     * Create general tab
     * 
     * @param parent
     *            The parent composite
     * @param toolkit
     *            The form toolkit
     * @return The general section
     */
    private Composite createContentsGeneralTab(Composite parent, FormToolkit toolkit)
    {
        // Create general tab section
        generalSection = toolkit.createSection(parent, Section.DESCRIPTION | Section.TITLE_BAR);

        // Disable the section if archived language
        if (languageDefinition != null && languageDefinition.isArchived())
        {
            // Section.setEnabled reaches the child controls, so none of the general fields or
            // check boxes can be changed.
            generalSection.setEnabled(false);
        }

        FormData formData = new FormData();
        formData.top = new FormAttachment(0, 10);
        formData.left = new FormAttachment(0, 10);
        formData.right = new FormAttachment(100);
        generalSection.setLayoutData(formData);

        // Section layout
        generalSection.setLayout(new GridLayout(1, false));

        generalSection.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_Header);
        generalSection.setDescription(Messages.FileMetadata_PropertiesPage_GeneralSection_Description);

        // Create section composite
        Composite composite = toolkit.createComposite(generalSection);
        composite.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL_GRAB));

        TableWrapLayout layout = new TableWrapLayout();
        // Three columns: a label, one or two columns of value, then a clear button or placeholder.
        layout.numColumns = 3;
        layout.horizontalSpacing = 10;

        composite.setLayout(layout);

        generalSection.setClient(composite);

        // Create spacer
        TableWrapTools.createSpacer(toolkit, composite, 5, 3);

        // Create Name item
        languageNameItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Name_PLang);
        languageNameItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Name_PLang);

        // Display-only; no listener writes the language name back anywhere.
        languageNameItem.item = new Text(composite, SWT.WRAP | SWT.READ_ONLY);
        languageNameItem.item.setText(packagingLanguage.getName());
        languageNameItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));

        languageNameItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(languageNameItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Name_PLang);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Name_PLang);

                helpDialog.open();
            }
        });

        // The name text carries no layout data and takes one column, so a 20-wide placeholder
        // fills the third.
        TableWrapTools.createPlaceholder(toolkit, composite, 20);

        // Create Description item
        languageDescriptionItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Description_PLang);
        languageDescriptionItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Description_PLang);

        languageDescriptionItem.item = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY);
        // A null description becomes a non-null string before display.
        languageDescriptionItem.item.setText(Verification.toNonNull(packagingLanguage.getDescription()));
        // White background and black text keep the read-only box looking like the editable ones.
        languageDescriptionItem.item.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        languageDescriptionItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        languageDescriptionItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 2);
        // Description boxes get a 60-pixel height hint.
        languageDescriptionItem.wrap.heightHint = 60;
        languageDescriptionItem.item.setLayoutData(languageDescriptionItem.wrap);

        languageDescriptionItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(languageDescriptionItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Description_PLang);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Description_PLang);

                helpDialog.open();
            }
        });

        // Create spacer
        TableWrapTools.createSpacer(toolkit, composite, 1, 3);

        // Create Folder Name item
        folderNameItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Name_PFold);
        folderNameItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Name_PFold);

        folderNameItem.item = new Text(composite, SWT.WRAP | SWT.READ_ONLY);
        // Folder name comes from packagingFolder, which was built from the folder resource in
        // initialize.
        folderNameItem.item.setText(packagingFolder.getName());
        folderNameItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        folderNameItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 2));

        folderNameItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(folderNameItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Name_PFold);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Name_PFold);

                helpDialog.open();
            }
        });

        // A decoration is created for the folder name, though validate decorates only the file
        // name in this tab.
        folderNameItem.decoration = new ControlDecoration(folderNameItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create Description item
        folderDescriptionItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Description_PFold);
        folderDescriptionItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Description_PFold);

        folderDescriptionItem.item = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER | SWT.READ_ONLY);
        folderDescriptionItem.item.setText(Verification.toNonNull(packagingFolder.getDescription()));
        folderDescriptionItem.item.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
        folderDescriptionItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        folderDescriptionItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 2);
        folderDescriptionItem.wrap.heightHint = 60;
        folderDescriptionItem.item.setLayoutData(folderDescriptionItem.wrap);

        folderDescriptionItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(folderDescriptionItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Description_PFold);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Description_PFold);

                helpDialog.open();
            }
        });

        // Create spacer
        TableWrapTools.createSpacer(toolkit, composite, 1, 3);

        // Create File Name item
        fileNameItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Name_PFile);
        fileNameItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Name_PFile);

        fileNameItem.item = new Text(composite, SWT.WRAP | SWT.READ_ONLY);
        // File name comes from packagingFile; validate flags it when blank and marks the general
        // tab.
        fileNameItem.item.setText(packagingFile.getName());
        fileNameItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        fileNameItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 2));

        fileNameItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(fileNameItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Name_PFile);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Name_PFile);

                helpDialog.open();
            }
        });

        // Carries the required-name error that validate sets.
        fileNameItem.decoration = new ControlDecoration(fileNameItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create File Description item
        fileDescriptionItem.label = toolkit.createLabel(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Description_PFile);
        fileDescriptionItem.label.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Description_PFile);

        // The only editable text in the general tab; the modify listener below stores each trimmed
        // change as the file description.
        fileDescriptionItem.item = toolkit.createText(composite, //
                Verification.toNonNull(packagingFile.getDescription()), //
                SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        fileDescriptionItem.wrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 2);
        fileDescriptionItem.wrap.heightHint = 60;
        fileDescriptionItem.item.setLayoutData(fileDescriptionItem.wrap);

        fileDescriptionItem.chgs = new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent e)
            {
                packagingFile.setDescription(fileDescriptionItem.item.getText().trim());
                setItemMessage((IDialogItem) fileDescriptionItem, null);
            }
        };
        fileDescriptionItem.item.addModifyListener((ModifyListener) fileDescriptionItem.chgs);

        fileDescriptionItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(fileDescriptionItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Description_PFile);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Description_PFile);

                helpDialog.open();
            }
        });

        fileDescriptionItem.decoration = new ControlDecoration(fileDescriptionItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create spacer
        TableWrapTools.createSpacer(toolkit, composite, 5, 3);

        // Create Deleted Button
        deletedItem.item = toolkit.createButton(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Deleted, SWT.CHECK);
        deletedItem.item.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Deleted);
        deletedItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
        // Shows the model's deleted flag; clicking stores the new selection and clears the error
        // mark.
        deletedItem.item.setSelection(packagingFile.isDeleted());

        deletedItem.chgs = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.setDeleted(deletedItem.item.getSelection());
                setItemMessage((IDialogItem) deletedItem, null);
            }
        };
        deletedItem.item.addSelectionListener((SelectionListener) deletedItem.chgs);

        deletedItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(deletedItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Deleted);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Deleted);

                helpDialog.open();
            }
        });

        deletedItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        deletedItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        deletedItem.cwrap.maxHeight = deletedItem.clear.computeSize(10, 10).y;
        deletedItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        deletedItem.clear.setLayoutData(deletedItem.cwrap);
        deletedItem.clear.setImage(DialogButtonItemClear.ClearImage);

        deletedItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Unsets, then reflects the getter's value; Button.setSelection sends no selection
                // event, so no listener guard is needed, unlike the text fields.
                packagingFile.unsetDeleted();
                deletedItem.item.setSelection(packagingFile.isDeleted());
                setItemMessage((IDialogItem) deletedItem, null);
            }
        });

        deletedItem.decoration = new ControlDecoration(deletedItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create Shipped Button
        shippedItem.item = toolkit.createButton(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Shipped, SWT.CHECK);
        shippedItem.item.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Shipped);
        shippedItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
        // Shipped files need a disttype, an mcsclass and at least one packaging detail before
        // validate passes.
        shippedItem.item.setSelection(packagingFile.isShipped());
        // Disabled, so the shipped flag can only be read here, never changed.
        shippedItem.item.setEnabled(false);

        shippedItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(shippedItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Shipped);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Shipped);

                helpDialog.open();
            }
        });

        // Stands where a clear button would be, since shipped has none.
        TableWrapTools.createPlaceholder(toolkit, composite);

        // Create Ignore Button
        ignoreItem.item = toolkit.createButton(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Ignore, SWT.CHECK);
        ignoreItem.item.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Ignore);
        ignoreItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
        ignoreItem.item.setSelection(packagingFile.isIgnore());

        ignoreItem.chgs = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.setIgnore(ignoreItem.item.getSelection());
                setItemMessage((IDialogItem) ignoreItem, null);
            }
        };
        ignoreItem.item.addSelectionListener((SelectionListener) ignoreItem.chgs);

        ignoreItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(ignoreItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Ignore);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Ignore);

                helpDialog.open();
            }
        });

        ignoreItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        ignoreItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        ignoreItem.cwrap.maxHeight = ignoreItem.clear.computeSize(10, 10).y;
        ignoreItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        ignoreItem.clear.setLayoutData(ignoreItem.cwrap);
        ignoreItem.clear.setImage(DialogButtonItemClear.ClearImage);

        ignoreItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.unsetIgnore();
                ignoreItem.item.setSelection(packagingFile.isIgnore());
                setItemMessage((IDialogItem) ignoreItem, null);
            }
        });

        ignoreItem.decoration = new ControlDecoration(ignoreItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create Jclin Button
        jclinItem.item = toolkit.createButton(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Jclin, SWT.CHECK);
        jclinItem.item.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Jclin);
        jclinItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
        // Jclin is editable but has no clear button; a placeholder follows instead.
        jclinItem.item.setSelection(packagingFile.isJclin());

        jclinItem.chgs = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.setJclin(jclinItem.item.getSelection());
                setItemMessage((IDialogItem) jclinItem, null);
            }
        };
        jclinItem.item.addSelectionListener((SelectionListener) jclinItem.chgs);

        jclinItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(jclinItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Jclin);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Jclin);

                helpDialog.open();
            }
        });

        TableWrapTools.createPlaceholder(toolkit, composite);

        // Created after the placeholder; a decoration's position follows its control, not creation
        // order.
        jclinItem.decoration = new ControlDecoration(jclinItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create Updated Button
        updatedItem.item = toolkit.createButton(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Updated, SWT.CHECK);
        updatedItem.item.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Updated);
        updatedItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
        updatedItem.item.setSelection(packagingFile.isUpdated());

        updatedItem.chgs = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.setUpdated(updatedItem.item.getSelection());
                setItemMessage((IDialogItem) updatedItem, null);
            }
        };
        updatedItem.item.addSelectionListener((SelectionListener) updatedItem.chgs);

        updatedItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(updatedItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Updated);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Updated);

                helpDialog.open();
            }
        });

        updatedItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        updatedItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        updatedItem.cwrap.maxHeight = updatedItem.clear.computeSize(10, 10).y;
        updatedItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        updatedItem.clear.setLayoutData(updatedItem.cwrap);
        updatedItem.clear.setImage(DialogButtonItemClear.ClearImage);

        updatedItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.unsetUpdated();
                updatedItem.item.setSelection(packagingFile.isUpdated());
                setItemMessage((IDialogItem) updatedItem, null);
            }
        });

        updatedItem.decoration = new ControlDecoration(updatedItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create Jclincs Button
        jclincsItem.item = toolkit.createButton(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Jclincs, SWT.CHECK);
        jclincsItem.item.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Jclincs);
        jclincsItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
        jclincsItem.item.setSelection(packagingFile.isJclincs());
        // Display-only, like shipped.
        jclincsItem.item.setEnabled(false);

        jclincsItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(jclincsItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Jclincs);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Jclincs);

                helpDialog.open();
            }
        });

        // Placeholder for the missing jclincs clear button.
        TableWrapTools.createPlaceholder(toolkit, composite);

        // Create Transform Button
        transformItem.item = toolkit.createButton(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Transform, SWT.CHECK);
        transformItem.item.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Transform);
        transformItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
        // Shows isTransform; its clear button unsets the flag and then shows whatever isTransform
        // reports.
        transformItem.item.setSelection(packagingFile.isTransform());

        transformItem.chgs = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.setTransform(transformItem.item.getSelection());
                setItemMessage((IDialogItem) transformItem, null);
            }
        };
        transformItem.item.addSelectionListener((SelectionListener) transformItem.chgs);

        transformItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(transformItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Transform);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Transform);

                helpDialog.open();
            }
        });

        transformItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        transformItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        transformItem.cwrap.maxHeight = transformItem.clear.computeSize(10, 10).y;
        transformItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        transformItem.clear.setLayoutData(transformItem.cwrap);
        transformItem.clear.setImage(DialogButtonItemClear.ClearImage);

        transformItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.unsetTransform();
                transformItem.item.setSelection(packagingFile.isTransform());
                setItemMessage((IDialogItem) transformItem, null);
            }
        });

        transformItem.decoration = new ControlDecoration(transformItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create Vpl Button
        vplItem.item = toolkit.createButton(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_Vpl, SWT.CHECK);
        vplItem.item.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_Vpl);
        vplItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
        // Shows isVpl; its clear button unsets the flag and then shows whatever isVpl reports.
        vplItem.item.setSelection(packagingFile.isVpl());

        vplItem.chgs = new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.setVpl(vplItem.item.getSelection());
                setItemMessage((IDialogItem) vplItem, null);
            }
        };
        vplItem.item.addSelectionListener((SelectionListener) vplItem.chgs);

        vplItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(vplItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_Vpl);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpTxt_Vpl);

                helpDialog.open();
            }
        });

        vplItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
        vplItem.cwrap = new TableWrapData(TableWrapData.FILL, TableWrapData.FILL, 1, 1);
        vplItem.cwrap.maxHeight = vplItem.clear.computeSize(10, 10).y;
        vplItem.clear.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
        vplItem.clear.setLayoutData(vplItem.cwrap);
        vplItem.clear.setImage(DialogButtonItemClear.ClearImage);

        vplItem.clear.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                packagingFile.unsetVpl();
                vplItem.item.setSelection(packagingFile.isVpl());
                setItemMessage((IDialogItem) vplItem, null);
            }
        });

        vplItem.decoration = new ControlDecoration(vplItem.item, SWT.LEFT | SWT.TOP, composite);

        // Create NonImpacting Button
        nonImpactingItem.item = toolkit.createButton(composite, Messages.FileMetadata_PropertiesPage_GeneralSection_Label_NonImpacting, SWT.CHECK);
        nonImpactingItem.item.setToolTipText(Messages.FileMetadata_PropertiesPage_GeneralSection_Tooltip_NonImpacting);
        nonImpactingItem.item.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL, 1, 2));
        // resetPackagingItem copies this flag from the folder item into a fresh file item.
        nonImpactingItem.item.setSelection(packagingFile.isNonImpacting());
        // Disabled, so the non-impacting flag is never edited from this page.
        nonImpactingItem.item.setEnabled(false);

        nonImpactingItem.item.addHelpListener(new HelpListener()
        {
            @Override
            public void helpRequested(HelpEvent event)
            {
                // Open help message
                MessageBox helpDialog = new MessageBox(nonImpactingItem.item.getShell(), SWT.OK | SWT.ICON_QUESTION);
                helpDialog.setText(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_NonImpacting);
                helpDialog.setMessage(Messages.FileMetadata_PropertiesPage_GeneralSection_HelpLbl_NonImpacting);

                helpDialog.open();
            }
        });

        // Fills the last column of the non-impacting row.
        TableWrapTools.createPlaceholder(toolkit, composite);

        return generalSection;
    }

    /**
     * Create package tab
     * 
     * @param parent
     *            The parent composite
     * @param toolkit
     *            The form toolkit
     * @return The package section
     */
    private Composite createContentsPackageTab(Composite parent, FormToolkit toolkit)
    {
        // Create package tab section
        packageSection = toolkit.createSection(parent, Section.DESCRIPTION | Section.TITLE_BAR);

        // Disable the section if archived language
        if (languageDefinition != null && languageDefinition.isArchived())
        {
            // Disabling the section turns off the table, the buttons and the detail fields
            // together.
            packageSection.setEnabled(false);
        }

        FormData formData = new FormData();
        // Top edge attached 10 pixels below generalSection, right edge inset 10 pixels, bottom at
        // the parent's bottom.
        formData.top = new FormAttachment(generalSection, 10);
        formData.left = new FormAttachment(0, 10);
        formData.right = new FormAttachment(100, -10);
        formData.bottom = new FormAttachment(100, 0);
        packageSection.setLayoutData(formData);

        // Section layout
        packageSection.setLayout(new GridLayout(1, false));

        packageSection.setText(Messages.FileMetadata_PropertiesPage_PackageSection_Header);
        packageSection.setDescription(Messages.FileMetadata_PropertiesPage_PackageSection_Description);

        // Create section composite
        final Composite composite = toolkit.createComposite(packageSection);
        // Two-column grid: table on the left, button column on the right; the selection composite
        // below spans both.
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setLayout(new GridLayout(2, false));

        // Create table composite
        Composite tableComposite = toolkit.createComposite(composite);

        // Create table item
        tableItem.item = toolkit.createTable(tableComposite, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        // Header and grid lines visible for the name and description columns.
        tableItem.item.setHeaderVisible(true);
        tableItem.item.setLinesVisible(true);

        // Applies only to controls the toolkit creates after this call.
        toolkit.setBorderStyle(SWT.BORDER);

        tableItem.grid = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Minimum height of ten rows: an item height of 18 pixels gives a 180-pixel hint.
        tableItem.grid.heightHint = tableItem.item.getItemHeight() * tableItemMinimum;
        tableComposite.setLayoutData(tableItem.grid);
        // Replaced a few steps later by the TableColumnLayout, which sizes the columns.
        tableComposite.setLayout(new FillLayout());

        tableItem.decoration = new ControlDecoration(tableItem.item, SWT.LEFT | SWT.TOP, composite);

        // Make a name column
        TableColumnLayout tableLayout = new TableColumnLayout();
        TableColumn tableColumn = new TableColumn(tableItem.item, SWT.NONE);

        // Weights 40 and 60 split the width: a 500-pixel table gives 200 pixels to names and 300
        // to descriptions; true lets the user resize the column.
        tableLayout.setColumnData(tableColumn, new ColumnWeightData(40, true));
        tableColumn.setText(Messages.FileMetadata_PropertiesPage_PackageSection_Table_Column_Name);

        // Make a description column
        tableColumn = new TableColumn(tableItem.item, SWT.NONE);
        tableLayout.setColumnData(tableColumn, new ColumnWeightData(60, true));
        tableColumn.setText(Messages.FileMetadata_PropertiesPage_PackageSection_Table_Column_Description);

        // Set the table layout
        tableComposite.setLayout(tableLayout);

        // Create table viewer
        tableItem.viewer = new TableViewer(tableItem.item);
        // ArrayContentProvider makes each element of the detail list one row, rendered by
        // PackagingDetailsFileLabelProvider.
        tableItem.viewer.setContentProvider(new ArrayContentProvider());
        tableItem.viewer.setLabelProvider(new PackagingDetailsFileLabelProvider());

        // Set the table input
        tableItem.viewer.setInput(packagingFile.getPackagingDetails());

        // Buttons are re-enabled before the detail fields refresh, both driven by the current
        // selection.
        tableItem.viewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            @Override
            public void selectionChanged(SelectionChangedEvent event)
            {
                updateEnablement();
                updateSelection();
            }
        });

        // Double-click or Enter on a row opens the edit dialog, the same action as the edit
        // button.
        tableItem.viewer.addOpenListener(new IOpenListener()
        {
            @Override
            public void open(OpenEvent event)
            {
                editPackagingDetails();
            }
        });

        // Create button composite
        final Composite buttonComposite = toolkit.createComposite(composite);
        // Button column aligned right and centred vertically beside the table.
        buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, true));
        buttonComposite.setLayout(new GridLayout(1, false));

        // Create add button
        tableItem.add = toolkit.createButton(buttonComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Table_Button_Add, SWT.PUSH);
        // Buttons fill the column width so they line up at equal size.
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(tableItem.add);
        tableItem.add.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                addPackagingDetails();
            }
        });

        // Create edit button
        tableItem.edit = toolkit.createButton(buttonComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Table_Button_Edit, SWT.PUSH);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(tableItem.edit);
        tableItem.edit.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                editPackagingDetails();
            }
        });

        // Create remove button
        tableItem.remove = toolkit.createButton(buttonComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Table_Button_Remove, SWT.PUSH);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(tableItem.remove);
        tableItem.remove.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                removePackagingDetails();
            }
        });

        // Create up button
        tableItem.up = toolkit.createButton(buttonComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Table_Button_Up, SWT.PUSH);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(tableItem.up);
        tableItem.up.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                moveUpPackagingDetails();
            }
        });

        // Create down button
        tableItem.down = toolkit.createButton(buttonComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Table_Button_Down, SWT.PUSH);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).applyTo(tableItem.down);
        tableItem.down.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                moveDownPackagingDetails();
            }
        });

        // Create selection composite
        final Composite selectionComposite = toolkit.createComposite(composite);

        GridData selectionGrid = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Spans both grid columns so the detail fields run under the table and buttons.
        selectionGrid.horizontalSpan = 2;

        selectionComposite.setLayoutData(selectionGrid);
        // Two columns: a label, then its read-only value.
        selectionComposite.setLayout(new GridLayout(2, false));

        // Create packaging details items
        GridTools.createSeparator(selectionComposite, 2);

        idItem.label = toolkit.createLabel(selectionComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Label_Id);
        // Starts empty; updateSelection writes the selected detail's id.
        idItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
        idItem.item.setText(""); //$NON-NLS-1$
        idItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        idItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        // Every value field below uses selectionTxtHint, 320 pixels, as its width hint.
        idItem.grid.widthHint = selectionTxtHint;
        idItem.item.setLayoutData(idItem.grid);

        mcstypeItem.label = toolkit.createLabel(selectionComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Label_Mcstype);
        mcstypeItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
        mcstypeItem.item.setText(""); //$NON-NLS-1$
        mcstypeItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        mcstypeItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        mcstypeItem.grid.widthHint = selectionTxtHint;
        mcstypeItem.item.setLayoutData(mcstypeItem.grid);

        processItem.label = toolkit.createLabel(selectionComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Label_Process);
        processItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
        processItem.item.setText(""); //$NON-NLS-1$
        processItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        processItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        processItem.grid.widthHint = selectionTxtHint;
        processItem.item.setLayoutData(processItem.grid);

        binaryItem.label = toolkit.createLabel(selectionComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Label_Binary);
        binaryItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
        binaryItem.item.setText(""); //$NON-NLS-1$
        binaryItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        binaryItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        binaryItem.grid.widthHint = selectionTxtHint;
        binaryItem.item.setLayoutData(binaryItem.grid);

        relfileOverrideItem.label = toolkit.createLabel(selectionComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Label_RelfileOverride);
        relfileOverrideItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
        relfileOverrideItem.item.setText(""); //$NON-NLS-1$
        relfileOverrideItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        relfileOverrideItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        relfileOverrideItem.grid.widthHint = selectionTxtHint;
        relfileOverrideItem.item.setLayoutData(relfileOverrideItem.grid);

        fmidoverrideItem.label = toolkit.createLabel(selectionComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Label_Fmidoverride);
        fmidoverrideItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
        fmidoverrideItem.item.setText(""); //$NON-NLS-1$
        fmidoverrideItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        fmidoverrideItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        fmidoverrideItem.grid.widthHint = selectionTxtHint;
        fmidoverrideItem.item.setLayoutData(fmidoverrideItem.grid);

        extensionItem.label = toolkit.createLabel(selectionComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Label_Extension);
        extensionItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
        extensionItem.item.setText(""); //$NON-NLS-1$
        extensionItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        extensionItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        extensionItem.grid.widthHint = selectionTxtHint;
        extensionItem.item.setLayoutData(extensionItem.grid);

        folderItem.label = toolkit.createLabel(selectionComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Label_Folder);
        folderItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
        folderItem.item.setText(""); //$NON-NLS-1$
        folderItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        folderItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        folderItem.grid.widthHint = selectionTxtHint;
        folderItem.item.setLayoutData(folderItem.grid);

        distnameItem.label = toolkit.createLabel(selectionComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Label_Distname);
        distnameItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
        distnameItem.item.setText(""); //$NON-NLS-1$
        distnameItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        distnameItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        distnameItem.grid.widthHint = selectionTxtHint;
        distnameItem.item.setLayoutData(distnameItem.grid);

        shipaliasItem.label = toolkit.createLabel(selectionComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Label_Shipalias);
        shipaliasItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
        shipaliasItem.item.setText(""); //$NON-NLS-1$
        shipaliasItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        shipaliasItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        shipaliasItem.grid.widthHint = selectionTxtHint;
        shipaliasItem.item.setLayoutData(shipaliasItem.grid);

        locationItem.label = toolkit.createLabel(selectionComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Label_Location);
        locationItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
        locationItem.item.setText(""); //$NON-NLS-1$
        locationItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        locationItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        locationItem.grid.widthHint = selectionTxtHint;
        locationItem.item.setLayoutData(locationItem.grid);

        distlibItem.label = toolkit.createLabel(selectionComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Label_Distlib);
        distlibItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
        distlibItem.item.setText(""); //$NON-NLS-1$
        distlibItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        distlibItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        distlibItem.grid.widthHint = selectionTxtHint;
        distlibItem.item.setLayoutData(distlibItem.grid);

        syslibItem.label = toolkit.createLabel(selectionComposite, Messages.FileMetadata_PropertiesPage_PackageSection_Label_Syslib);
        syslibItem.item = new Text(selectionComposite, SWT.WRAP | SWT.READ_ONLY);
        syslibItem.item.setText(""); //$NON-NLS-1$
        syslibItem.item.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        syslibItem.grid = new GridData(SWT.LEFT, SWT.CENTER, true, true);
        syslibItem.grid.widthHint = selectionTxtHint;
        syslibItem.item.setLayoutData(syslibItem.grid);

        // No row is selected yet, so only the add button comes out enabled.
        updateEnablement();

        // The composite becomes the section's client only after all its children exist.
        packageSection.setClient(composite);

        return packageSection;
    }

    /**
     * Add packaging details
     */
    private void addPackagingDetails()
    {
        // Reloads functions if the cache lost them, so the dialog's FMID choices are current.
        updateFunctions();

        // The dialog starts from a blank PackagingDetailFile seeded with a blank language detail
        // and gets a default name that PackagingDetails derives from packagingFile.
        PackagingDetailsDialog dialog = new PackagingDetailsDialog(tableItem.add.getShell(), //
                teamRepository, projectArea, languageDefinition, systemDefinitionCache, packagingFunctions, packagingFunctionItems, //
                new PackagingDetailFile(new PackagingDetailLanguage()), //
                new PackagingDetails(packagingFile).getName(), //
                Messages.PackagingDetails_Dialog_Title_Add, true);

        // Cancel leaves the model and the table untouched.
        if (dialog.open() == Window.OK)
        {
            IPackagingDetail packagingDetail = dialog.getDialogObject();
            if (!"".equals(packagingDetail.getId())) //$NON-NLS-1$
            {
                // Flags the detail as newly added before it joins the file's list.
                packagingDetail.setAdded(true);

                // The model list and the viewer are updated separately; viewer.add appends one row
                // without re-reading the input.
                packagingFile.getPackagingDetails().add(packagingDetail);
                tableItem.viewer.add(packagingDetail);

                // viewer.add does not change the selection, so the detail fields keep showing
                // whatever was selected before.
                updateSelection();

                // Clears the table decoration, removing a details-required error now that the list
                // has an entry.
                setItemMessage((IDialogItem) tableItem, null);
            }
        }
    }

    /**
     * Edit packaging details
     */
    private void editPackagingDetails()
    {
        // Edits only the first selected element; the edit button is enabled for exactly one
        // selection.
        IStructuredSelection selection = (IStructuredSelection) tableItem.viewer.getSelection();
        IPackagingDetail originalDetail = (IPackagingDetail) selection.getFirstElement();

        updateFunctions();

        // The dialog receives the original detail and the current name PackagingDetails gives it.
        PackagingDetailsDialog dialog = new PackagingDetailsDialog(tableItem.add.getShell(), //
                teamRepository, projectArea, languageDefinition, systemDefinitionCache, packagingFunctions, packagingFunctionItems, //
                originalDetail, new PackagingDetails(packagingFile).getName(originalDetail), //
                Messages.PackagingDetails_Dialog_Title_Edit, true);

        if (dialog.open() == Window.OK)
        {
            IPackagingDetail packagingDetail = dialog.getDialogObject();
            if (!"".equals(packagingDetail.getId())) //$NON-NLS-1$
            {
                // update copies the dialog's values into the original object, so its list position
                // and table row stay the same; viewer.update then refreshes only that row.
                originalDetail.update(packagingDetail);
                tableItem.viewer.update(originalDetail, null);
                updateSelection();
                setItemMessage((IDialogItem) tableItem, null);
            }
        }
    }

    /**
     * Move down selected packaging details
     */
    private void moveDownPackagingDetails()
    {
        // Moves the first selected detail one place later in the file's list.
        IStructuredSelection selection = (IStructuredSelection) tableItem.viewer.getSelection();
        IPackagingDetail packagingDetails = (IPackagingDetail) selection.getFirstElement();
        int index = packagingFile.getPackagingDetails().indexOf(packagingDetails);

        // Remove, then insert at the old index plus one: for [A, B, C] with A at 0, removal gives
        // [B, C] and add(1, A) gives [B, A, C]. The down button is disabled on the last row, so
        // when reached through it index + 1 never exceeds the shortened list's size.
        packagingFile.getPackagingDetails().remove(packagingDetails);
        packagingFile.getPackagingDetails().add(index + 1, packagingDetails);

        // Update table
        tableItem.viewer.setInput(packagingFile.getPackagingDetails());
        // Resetting the input and refreshing rebuilds the rows in the new list order.
        tableItem.viewer.refresh();

        // Set selection
        tableItem.viewer.setSelection(selection);

        // Update enabled button states
        updateEnablement();
    }

    /**
     * Move up selected packaging details
     */
    private void moveUpPackagingDetails()
    {
        // Moves the first selected detail one place earlier in the file's list.
        IStructuredSelection selection = (IStructuredSelection) tableItem.viewer.getSelection();
        IPackagingDetail packagingDetails = (IPackagingDetail) selection.getFirstElement();
        int index = packagingFile.getPackagingDetails().indexOf(packagingDetails);

        // For [A, B, C] with C at 2, removal gives [A, B] and add(1, C) gives [A, C, B]. The up
        // button is disabled on the first row, so when reached through it index - 1 is not
        // negative.
        packagingFile.getPackagingDetails().remove(packagingDetails);
        packagingFile.getPackagingDetails().add(index - 1, packagingDetails);

        // Update table
        tableItem.viewer.setInput(packagingFile.getPackagingDetails());
        // Rows are rebuilt in the new order; the saved selection is then reapplied so the moved
        // row stays selected.
        tableItem.viewer.refresh();

        // Set selection
        tableItem.viewer.setSelection(selection);

        // Update enabled button states
        updateEnablement();
    }

    /**
     * Remove selected packaging details
     */
    private void removePackagingDetails()
    {
        // Only the first selected detail is removed, although the remove button is enabled for any
        // non-empty selection.
        IStructuredSelection selection = (IStructuredSelection) tableItem.viewer.getSelection();
        IPackagingDetail packagingDetail = (IPackagingDetail) selection.getFirstElement();

        packagingFile.getPackagingDetails().remove(packagingDetail);
        // Model list and viewer are updated separately, as in addPackagingDetails.
        tableItem.viewer.remove(packagingDetail);

        // Refreshes the detail fields from whatever selection remains, blanking them when none
        // does.
        updateSelection();
    }

    /**
     * Update enablement of packaging details buttons
     */
    private void updateEnablement()
    {
        IStructuredSelection selection = (IStructuredSelection) tableItem.viewer.getSelection();
        // Enablement depends both on whether the file has details and on the current selection.
        boolean haveData = !packagingFile.getPackagingDetails().isEmpty();

        // Adding is allowed at any time.
        tableItem.add.setEnabled(true);
        // Edit needs exactly one selected row; remove needs at least one.
        tableItem.edit.setEnabled(haveData && (selection.size() == 1));
        tableItem.remove.setEnabled(haveData && !selection.isEmpty());

        // With nothing selected there is no row to move.
        if (selection.isEmpty())
        {
            tableItem.up.setEnabled(false);
            tableItem.down.setEnabled(false);
        }
        else
        {
            Object first = selection.getFirstElement();
            int size = packagingFile.getPackagingDetails().size();
            // The first selected element's index decides the move buttons: with three details,
            // index 0 disables up, index 2 disables down, and index 1 enables both.
            int index = packagingFile.getPackagingDetails().indexOf(first);

            // A size of zero disables both as well, covering a selection left over after the list
            // emptied.
            if (size == 0 || index == 0)
            {
                tableItem.up.setEnabled(false);
            }
            else
            {
                tableItem.up.setEnabled(true);
            }

            if (size == 0 || index == size - 1)
            {
                tableItem.down.setEnabled(false);
            }
            else
            {
                tableItem.down.setEnabled(true);
            }
        }
    }

    /**
     * Update selection of packaging details values
     */
    private void updateSelection()
    {
        // Only the first selected detail is shown, even when several rows are selected.
        IStructuredSelection selection = (IStructuredSelection) tableItem.viewer.getSelection();
        IPackagingDetail packagingDetail = (IPackagingDetail) selection.getFirstElement();

        if (packagingDetail != null)
        {
            // Id, Mcstype and Processor values render with an empty string as fallback; plain
            // strings go through Verification.toNonNull.
            idItem.item.setText(Id.toString(packagingDetail.getId(), "")); //$NON-NLS-1$
            mcstypeItem.item.setText(Mcstype.toString(packagingDetail.getMcstype(), "")); //$NON-NLS-1$
            processItem.item.setText(Processor.toString(packagingDetail.getProcessor(), "")); //$NON-NLS-1$
            binaryItem.item.setText(Verification.toNonNull(packagingDetail.getBinary()));
            relfileOverrideItem.item.setText(Verification.toNonNull(packagingDetail.getRelfileOverride(), "")); //$NON-NLS-1$
            // The FMID override shows as the name of the matching function in packagingFunctions.
            fmidoverrideItem.item.setText(Packaging.getFunctionName(packagingFunctions, packagingDetail.getFmidoverride()));
            extensionItem.item.setText(Verification.toNonNull(packagingDetail.getExtension(), "")); //$NON-NLS-1$
            folderItem.item.setText(Verification.toNonNull(packagingDetail.getFolder(), "")); //$NON-NLS-1$
            distnameItem.item.setText(Verification.toNonNull(packagingDetail.getDistname()));
            shipaliasItem.item.setText(Verification.toNonNull(packagingDetail.getShipalias()));
            // Dataset handles become names through getDatasetName, which may consult the caches or
            // the repository.
            locationItem.item.setText(getDatasetName(packagingDetail.getLocation()));
            distlibItem.item.setText(getDatasetName(packagingDetail.getDistlib()));
            syslibItem.item.setText(getDatasetName(packagingDetail.getSyslib()));
        }
        else
        {
            // With no selection every detail field is blanked.
            idItem.item.setText(""); //$NON-NLS-1$
            mcstypeItem.item.setText(""); //$NON-NLS-1$
            processItem.item.setText(""); //$NON-NLS-1$
            binaryItem.item.setText(""); //$NON-NLS-1$
            relfileOverrideItem.item.setText(""); //$NON-NLS-1$
            fmidoverrideItem.item.setText(""); //$NON-NLS-1$
            extensionItem.item.setText(""); //$NON-NLS-1$
            folderItem.item.setText(""); //$NON-NLS-1$
            distnameItem.item.setText(""); //$NON-NLS-1$
            shipaliasItem.item.setText(""); //$NON-NLS-1$
            locationItem.item.setText(""); //$NON-NLS-1$
            distlibItem.item.setText(""); //$NON-NLS-1$
            syslibItem.item.setText(""); //$NON-NLS-1$
        }
    }

    /**
     * Find the specified language definition
     * 
     * @param teamRepository
     *            The team repository
     * @param resource
     *            The current resource
     * @param metadata
     *            The resource metadata
     * @param shareable
     *            The current shareable reference
     * @param monitor
     *            The progress monitor
     * @return The language definition associated with the resource
     */
    private ILanguageDefinition fetchLanguageDefinition(ITeamRepository teamRepository, IResource resource, IMetadata metadata, IShareable shareable, IProgressMonitor monitor)
    {
        // Reads the file's current versionable properties; the cast requires the metadata to be a
        // Metadata instance.
        Map<String, String> propertyMap = ((Metadata) metadata).getVersionableProperties().getCurrentProperties();

        com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition definition = null;

        // A language definition named explicitly in the file's properties takes precedence over
        // the default-pattern lookup.
        if (propertyMap.containsKey("team.enterprise.language.definition")) //$NON-NLS-1$
        {
            ISystemDefinitionModelClient client = (ISystemDefinitionModelClient) teamRepository.getClientLibrary(ISystemDefinitionModelClient.class);
            String uuid = propertyMap.get("team.enterprise.language.definition"); //$NON-NLS-1$

            try
            {
                // Builds a handle from the stored UUID and fetches the complete definition; a
                // repository error is printed and leaves definition null.
                definition = client.fetchSystemDefinitionComplete((ISystemDefinitionHandle) ILanguageDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null), true, monitor);
            }
            catch (TeamRepositoryException e)
            {
                e.printStackTrace();
            }

            // Returned whatever the fetch produced, so the pattern lookup below is not tried as a
            // fallback.
            return (ILanguageDefinition) definition;
        }

        // No explicit definition: a background job looks one up by the file's default pattern, and
        // join blocks until it stores its result.
        SystemDefinitionJob job = getLanguageDefinitionJob(teamRepository, resource, shareable);
        job.schedule();

        try
        {
            job.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Read through the synchronized getter because the job's worker thread wrote the value.
        return getLanguageResult();
    }

    /**
     * Get the context help id
     * 
     * @return The context help id
     */
    private String getContextHelpId()
    {
        // Fixed help context id that the constructor binds to the parent composite.
        return "com.ibm.team.enterprise.smpe.ui.propertypage_filesmpepackaging"; //$NON-NLS-1$
    }

    /**
     * Get a dataset name from a dataset definition handle
     * 
     * @param dataSetDefinitionHandle
     *            The dataset definition handle
     * @return The dataset name
     */
    private String getDatasetName(IDataSetDefinitionHandle dataSetDefinitionHandle)
    {
        // A null handle shows as an empty field.
        if (!Verification.isNonNull(dataSetDefinitionHandle))
        {
            return ""; //$NON-NLS-1$
        }

        // Name lookups run from cheapest to costliest: the dataset handle cache, then the dataset
        // cache, then a format check and a repository request through addDataset.
        String uuid = dataSetDefinitionHandle.getItemId().getUuidValue();

        ICacheItem<ISystemDefinitionHandle> datasetHandleCacheItem = ItemCacheFactory.getDatasetHandle(teamRepository, projectArea);
        if (datasetHandleCacheItem != null)
        {
            if (datasetHandleCacheItem.containsUuid(uuid))
            {
                // Entries of the handle cache are cast to the system definition type so their name
                // can be read.
                return ((com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition) datasetHandleCacheItem.getUuid(uuid)).getName();
            }
        }
        ICacheItem<IResourceDefinition> datasetCacheItem = ItemCacheFactory.getDataset(teamRepository, projectArea);
        if (datasetCacheItem != null)
        {
            if (datasetCacheItem.containsUuid(uuid))
            {
                return ((IResourceDefinition) datasetCacheItem.getUuid(uuid)).getName();
            }
        }

        try
        {
            // Checks that the string parses as a UUID before any request; one that fails shows the
            // invalid-UUID message instead of a name.
            UUID.valueOf(uuid);
        }
        catch (Exception e)
        {
            return Messages.FileMetadata_PropertiesPage_PackageSection_Error_InvalidUuid;
        }

        try
        {
            // A null result falls back to showing the raw UUID.
            IResourceDefinition resourceDefinition = ItemCacheFactory.addDataset(teamRepository, projectArea, uuid);

            if (resourceDefinition == null)
            {
                return uuid;
            }

            return resourceDefinition.getName();
        }
        catch (TeamRepositoryException e)
        {
            // A repository error is printed and the raw UUID is shown in place of a name.
            e.printStackTrace();
        }

        return uuid;
    }

    /**
     * Get the default pattern for the specified language
     * 
     * @param resource
     *            The file resource to pattern
     * @param shareable
     *            The current shareable reference
     * @return The default pattern associated with the resource
     */
    private String getDefaultPattern(IResource resource, IShareable shareable)
    {
        // Joins the shareable's local path, a dot and the lower-cased file name: a local path
        // rendering as "zProj" with a file "Main.CBL" gives "zProj.main.cbl".
        return shareable.getLocalPath().toString() + "." + resource.getName().toLowerCase(); //$NON-NLS-1$
    }

    /**
     * Get the error status
     * 
     * @return The IStatus of possible error
     */
    @Override
    protected IStatus getErrorStatus()
    {
        // Null when setup succeeded.
        return errorStatus;
    }

    /**
     * Get the language definition system definition job
     * 
     * @param teamRepository
     *            The team repository
     * @param resource
     *            The current resource
     * @param shareable
     *            The current sharable reference
     * @return The system definition job
     */
    private SystemDefinitionJob getLanguageDefinitionJob(final ITeamRepository teamRepository, final IResource resource, final IShareable shareable)
    {
        // The job body runs on a worker thread and uses the final parameters it captured rather
        // than reading fields.
        return new SystemDefinitionJob(Messages.FileMetadata_PropertiesPage_Action_GetLanguage, true)
        {
            /**
             * Run job to retrieve the language definition
             * 
             * @param monitor
             *            The job monitor
             * @return OK status
             * @throws Exception
             *             In case of job error
             */
            @Override
            protected IStatus runProtected(IProgressMonitor monitor) throws Exception
            {
                ILanguageDefinition result = null;

                ISystemDefinitionModelClient client = (ISystemDefinitionModelClient) teamRepository.getClientLibrary(ISystemDefinitionModelClient.class);

                try
                {
                    // Looks up the default language definition for the pattern built from the
                    // file; a repository error is printed and leaves result null.
                    result = client.getDefaultLanguageDefinitionComplete(getDefaultPattern(resource, shareable), monitor);
                }
                catch (TeamRepositoryException e)
                {
                    e.printStackTrace();
                }

                // Stored even when null, so initialize sees null and reports the missing language.
                setLanguageResult(result);

                // OK is returned in every case; the outcome travels through languageResult.
                return Status.OK_STATUS;
            }
        };
    }

    /**
     * Get language result
     * 
     * @return Language definition search result
     */
    private ILanguageDefinition getLanguageResult()
    {
        // Synchronizes on the same monitor as setLanguageResult.
        synchronized (this)
        {
            return languageResult;
        }
    }

    /**
     * Get the composite properties
     * 
     * @return The properties
     */
    @Override
    protected Properties getProperties()
    {
        // Builds a fresh Properties on every call from the folder and file items, passing
        // removedProperties to the resolver as well.
        Properties properties = new Properties();
        packagingTools.resolveFileItemProperties(packagingFolder, packagingFile, properties, removedProperties);
        return properties;
    }

    /**
     * Get the list of removed properties
     * 
     * @return The removed properties
     */
    protected Properties getRemovedProperties()
    {
        Properties properties = new Properties();

        // Each name becomes a key with an empty value; repeated names collapse into one key.
        for (String name : removedProperties)
        {
            properties.put(name, ""); //$NON-NLS-1$
        }
        return properties;
    }

    /**
     * Get the system definition job
     * 
     * @param teamRepository
     *            The team repository
     * @param projectAreaHandle
     *            The current project area handle
     * @return The system definition job
     */
    private SystemDefinitionJob getSystemDefinitionJob(final ITeamRepository teamRepository, final IProjectAreaHandle projectAreaHandle)
    {
        // Runs on a worker thread while initialize waits in join; the fields set here are read on
        // the UI thread after join returns.
        return new SystemDefinitionJob(Messages.FileMetadata_PropertiesPage_Action_GetFunctions, true)
        {
            /**
             * Run job to retrieve the system definition functions
             * 
             * @param monitor
             *            The job monitor
             * @return OK status
             * @throws Exception
             *             In case of job error
             */
            @Override
            protected IStatus runProtected(IProgressMonitor monitor) throws Exception
            {
                try
                {
                    // The editor cache is built first and later handed to every details dialog.
                    systemDefinitionCache = new EditorItemCache(teamRepository, projectAreaHandle, dbg);
                    ItemCacheFactory.createDataset(teamRepository, projectAreaHandle, dbg);
                    // Dataset handles for the platform are loaded twice, once with 0 and once with
                    // 1.
                    ItemCacheFactory.loadDatasetHandle(teamRepository, projectAreaHandle, platform, 0, dbg);
                    ItemCacheFactory.loadDatasetHandle(teamRepository, projectAreaHandle, platform, 1, dbg);
                    // The function cache returned here is kept in functionCacheItem for later
                    // reloads in updateFunctions.
                    functionCacheItem = ItemCacheFactory.loadFunction(teamRepository, projectAreaHandle, platform, dbg);
                    // Fetches the complete project area item needed by the dialogs and the dataset
                    // lookups.
                    projectArea = (IProjectArea) teamRepository.itemManager().fetchCompleteItem(projectAreaHandle, IItemManager.DEFAULT, new NullProgressMonitor());

                    // Test to see if the data is loaded
                    ItemCacheLoad itemCacheLoad = ItemCacheLoad.getInstance();
                    // If the shared load tracker still reports loading, it is marked loaded.
                    if (itemCacheLoad.isLoading())
                    {
                        // Make sure to set the item cache to loaded
                        itemCacheLoad.loaded();
                    }

                    // Only reached when every load call above succeeded; if any of them throws
                    // TeamRepositoryException the catch prints it and sets errorStatus, so
                    // initialize stops before the packaging items are created.
                    packagingFunctions = functionCacheItem.getItemList();
                    packagingFunctionItems = Packaging.getFunctionArray(packagingFunctions);
                }
                catch (TeamRepositoryException e)
                {
                    e.printStackTrace();
                    // Keeps the exception as the status cause; initialize finds this status after
                    // join and stops.
                    errorStatus = new Status(IStatus.ERROR, "com.ibm.team.enterprise.smpe.ui", Messages.FileMetadata_PropertiesPage_Initialization_Failed, e); //$NON-NLS-1$
                }

                // OK is returned even on failure because the error is carried in errorStatus.
                return Status.OK_STATUS;
            }
        };
    }

    /**
     * Check if folder is valid for the specific language definition
     * 
     * @param languageDefinition
     *            The current language definition
     * @param folderResource
     *            The folder resource to check
     * @return <code>true</code> if the folder is valid for the language
     *         definition
     */
    private boolean isFolderValid(ILanguageDefinition languageDefinition, IResource folderResource)
    {
        // The cast to ZosLanguageDefinition relies on the z/OS and packaging checks that
        // initialize runs before calling this.
        IPackagingItemDefinition packagingLanguage = (IPackagingItemDefinition) ((ZosLanguageDefinition) languageDefinition).getSmpePackaging();
        // Candidates are collected upper-cased and compared with the upper-cased folder name, so
        // letter case never decides the match.
        List<String> possibilities = new ArrayList<String>();

        if (Verification.isNonNull(languageDefinition.getDefaultPatterns()))
        {
            for (IStringHelper stringHelper : languageDefinition.getDefaultPatterns())
            {
                possibilities.add(stringHelper.getValue().toUpperCase());
            }
        }

        if (Verification.isNonBlank(packagingLanguage.getFolders()))
        {
            // Folders are split on commas without trimming: "COBOL,SRC" yields COBOL and SRC, but
            // "COBOL, SRC" yields " SRC", which never matches a folder named src.
            possibilities.addAll(Arrays.asList(packagingLanguage.getFolders().toUpperCase().split(","))); //$NON-NLS-1$
        }

        // The packaging name itself always counts as a valid folder name.
        possibilities.add(packagingLanguage.getName().toUpperCase());

        // Example: patterns [cobol], folders "SRC" and packaging name ZCOBOL give [COBOL, SRC,
        // ZCOBOL]; a folder named src passes and one named lib fails.
        return possibilities.contains(folderResource.getName().toUpperCase());

    }

    /**
     * Verify the specified project is actually shared
     * 
     * @param project
     *            The IProject to verify
     * @return True if the project is shared with the repository
     */
    private boolean isProjectShared(IProject project)
    {
        // Delegates to RepositoryTools; the constructor stores the result in projectShared.
        return RepositoryTools.isShared(project);
    }

    /**
     * Reset packaging item
     */
    protected void resetPackagingItem()
    {
        // Create a new packaging file item
        packagingFile = new PackagingItemFile(packagingFolder);
        // Replaces packagingFile with a new item built from the same folder, so every edit on the
        // old item is dropped; init runs before the file name and the folder's non-impacting flag
        // are copied in.
        packagingFile.init();
        packagingFile.setName(resource.getName());
        packagingFile.setNonImpacting(packagingFolder.isNonImpacting());

        // Reset all of the dialog item fields
        languageNameItem.reset(packagingLanguage.getName());
        // Each field is reset from the new item's getters; combos take the index derived the same
        // way as when they were built.
        languageDescriptionItem.reset(Verification.toNonNull(packagingLanguage.getDescription()));

        folderNameItem.reset(packagingFolder.getName());
        folderDescriptionItem.reset(Verification.toNonNull(packagingFolder.getDescription()));

        fileNameItem.reset(packagingFile.getName());
        fileDescriptionItem.reset(Verification.toNonNull(packagingFile.getDescription()));

        aliasItem.reset(packagingFile.getAlias());
        classItem.reset(packagingFile.getClazz());
        csectItem.reset(packagingFile.getCsect());
        deletedItem.reset(packagingFile.isDeleted());
        disttypeItem.reset(Disttype.getIndex(packagingFile.getDisttype()));
        // The FMID index is looked up in the current packagingFunctions, as in the details tab.
        fmidItem.reset(Packaging.getFunctionIndex(packagingFunctions, packagingFile.getFmid()));
        foldersItem.reset(packagingFile.getFolders());
        hfsdataItem.reset(Hfsdata.getIndex(packagingFile.getHfsdata()));
        hfspathItem.reset(packagingFile.getHfspath());
        ignoreItem.reset(packagingFile.isIgnore());
        jclinItem.reset(packagingFile.isJclin());
        jclincsItem.reset(packagingFile.isJclincs());
        leparmItem.reset(packagingFile.getLeparm());
        moduleItem.reset(packagingFile.getModule());
        nonImpactingItem.reset(packagingFile.isNonImpacting());
        shippedItem.reset(packagingFile.isShipped());
        updatedItem.reset(packagingFile.isUpdated());
        transformItem.reset(packagingFile.isTransform());
        vplItem.reset(packagingFile.isVpl());

        // The table is pointed at the new item's detail list, then the buttons and detail fields
        // follow the selection that remains.
        tableItem.viewer.setInput(packagingFile.getPackagingDetails());

        updateEnablement();

        // Update details section
        updateSelection();
    }

    /**
     * Set the error status
     * 
     * @param status
     *            The IStatus of error occurred
     */
    @Override
    protected void setErrorStatus(IStatus status)
    {
        // Overwrites any earlier status, including one recorded during initialize.
        this.errorStatus = status;
    }

    /**
     * set dialog item message and decoration
     * 
     * @param dialogItem
     *            The dialog item to set
     * @param message
     *            The text of the error message
     */
    private void setItemMessage(IDialogItem dialogItem, String message)
    {
        // A non-null message puts the standard error image and the message text on the item's
        // decoration.
        if (message != null)
        {
            dialogItem.getDecoration().setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
            dialogItem.getDecoration().setDescriptionText(message);
        }
        else
        {
            // Null clears the error: the decoration is hidden, its image removed and then shown
            // again, leaving it visible but empty so a later message appears as soon as an image
            // is set.
            dialogItem.getDecoration().hide();
            dialogItem.getDecoration().setImage(null);
            dialogItem.getDecoration().show();
        }
    }

    /**
     * Set language result
     * 
     * @param languageResult
     *            The language definition search result
     */
    private void setLanguageResult(ILanguageDefinition languageResult)
    {
        // Same monitor as getLanguageResult, since the job's worker thread writes the value the UI
        // thread reads.
        synchronized (this)
        {
            this.languageResult = languageResult;
        }
    }

    /**
     * Update the FMID function based on if valid in the project
     */
    private void updateFmid()
    {
        // The combo exists only once the details tab has been built.
        if (fmidItem.item != null)
        {
            // Reloads functions first so the index check below runs against the current list.
            updateFunctions();

            // A stored FMID whose index in packagingFunctions comes out as 0 is cleared to null
            // and its error mark removed.
            if (packagingFile.hasFmid() && Packaging.getFunctionIndex(packagingFunctions, packagingFile.getFmid()) == 0)
            {
                packagingFile.setFmid(null);
                setItemMessage((IDialogItem) fmidItem, null);
            }

            // The combo is refilled from the labels and re-selects the FMID, which may now be
            // null.
            fmidItem.item.setItems(packagingFunctionItems);
            fmidItem.item.select(Packaging.getFunctionIndex(packagingFunctions, packagingFile.getFmid()));
        }
    }

    /**
     * Update the packaging functions
     */
    private void updateFunctions()
    {
        // Reloads only when the cache no longer holds functions for this repository and project
        // area; otherwise the lists stay as loaded.
        if (!ItemCacheFactory.containsFunction(teamRepository, projectAreaHandle))
        {
            try
            {
                // Uses a new DebuggerClient rather than the dbg field.
                ItemCacheFactory.loadFunction(teamRepository, projectAreaHandle, platform, new DebuggerClient());

                // Test to see if the data is loaded
                ItemCacheLoad itemCacheLoad = ItemCacheLoad.getInstance();

                if (itemCacheLoad.isLoading())
                {
                    // Make sure to set the item cache to loaded
                    itemCacheLoad.loaded();
                }

                // The lists are rebuilt from functionCacheItem, the cache item kept by the system
                // definition job.
                packagingFunctions = functionCacheItem.getItemList();
                packagingFunctionItems = Packaging.getFunctionArray(packagingFunctions);
            }
            catch (TeamRepositoryException e)
            {
                // On failure the error is printed and the previous lists stay in place.
                e.printStackTrace();
            }
        }
    }

    /**
     * Validate the current selections for producing an error message
     * 
     * @return true if composite is complete, otherwise false
     */
    protected boolean validate()
    {
        // Each rule sets or clears its own decoration; ok turns false on any failure, and the
        // three flags choose the tab icons.
        boolean ok = true;
        boolean setGeneralTab = false;
        boolean setDetailsTab = false;
        boolean setPackageTab = false;

        // A blank name is the only rule that marks the general tab.
        if (!Verification.isNonBlank(packagingFile.getName()))
        {
            setItemMessage((IDialogItem) fileNameItem, Messages.FileMetadata_Validation_Required_Name);
            ok = false;
            setGeneralTab = true;
        }
        else
        {
            setItemMessage((IDialogItem) fileNameItem, null);
        }
        // Disttype is required only for shipped files; this error clears ok but marks no tab icon,
        // like the fmid and mcsclass rules.
        if (!Verification.isNonNull(packagingFile.getDisttype()) && packagingFile.isShipped())
        {
            setItemMessage((IDialogItem) disttypeItem, Messages.FileMetadata_Validation_Required_Disttype);
            ok = false;
        }
        else
        {
            setItemMessage((IDialogItem) disttypeItem, null);
        }

        // Errors when hasFmid(true) reports an FMID yet getFmid returns null.
        if (packagingFile.hasFmid(true) && Verification.isNull(packagingFile.getFmid()))
        {
            setItemMessage((IDialogItem) fmidItem, Messages.FileMetadata_Validation_NotValid_Fmid);
            ok = false;
        }
        else
        {
            setItemMessage((IDialogItem) fmidItem, null);
        }
        if (!Verification.isNonNull(packagingFile.getMcsclass()) && packagingFile.isShipped())
        {
            setItemMessage((IDialogItem) mcsclassItem, Messages.FileMetadata_Validation_Required_Mcsclass);
            ok = false;
        }
        else
        {
            setItemMessage((IDialogItem) mcsclassItem, null);
        }
        // A blank module passes; a non-blank one must satisfy Verification.isMemberName.
        if (Verification.isNonBlank(packagingFile.getModule()) && !Verification.isMemberName(packagingFile.getModule()))
        {
            setItemMessage((IDialogItem) moduleItem, Messages.FileMetadata_Validation_MemberNm_Module);
            ok = false;
            setDetailsTab = true;
        }
        else
        {
            setItemMessage((IDialogItem) moduleItem, null);
        }
        // The decoration is cleared first, then each comma-separated name is trimmed and checked;
        // the first one that fails sets the error and ends the loop. For "MODA, MODB" the parts
        // checked are MODA and MODB.
        if (Verification.isNonBlank(packagingFile.getCsect()))
        {
            setItemMessage((IDialogItem) csectItem, null);

            for (String csect : packagingFile.getCsect().split(",")) //$NON-NLS-1$
            {
                if (!Verification.isMemberName(csect.trim()))
                {
                    setItemMessage((IDialogItem) csectItem, Messages.FileMetadata_Validation_MemberNm_Csect);
                    ok = false;
                    setDetailsTab = true;
                    break;
                }
            }
        }
        else
        {
            setItemMessage((IDialogItem) csectItem, null);
        }
        // Aliases follow the csect rule: split on commas, trim each, stop at the first that is not
        // a member name.
        if (Verification.isNonBlank(packagingFile.getAlias()))
        {
            setItemMessage((IDialogItem) aliasItem, null);

            for (String alias : packagingFile.getAlias().split(",")) //$NON-NLS-1$
            {
                if (!Verification.isMemberName(alias.trim()))
                {
                    setItemMessage((IDialogItem) aliasItem, Messages.FileMetadata_Validation_MemberNm_Alias);
                    ok = false;
                    setDetailsTab = true;
                    break;
                }
            }
        }
        else
        {
            setItemMessage((IDialogItem) aliasItem, null);
        }
        // Shipped files need at least one packaging detail; for unshipped files the table error is
        // always cleared.
        if (packagingFile.isShipped())
        {
            if (packagingFile.getPackagingDetails().size() == 0)
            {
                setItemMessage((IDialogItem) tableItem, Messages.FileMetadata_Validation_Required_Details);
                ok = false;
                setPackageTab = true;
            }
            else
            {
                setItemMessage((IDialogItem) tableItem, null);
            }
        }
        else
        {
            setItemMessage((IDialogItem) tableItem, null);
        }

        // Each tab's icon switches between its error and normal image, so a tab recovers its
        // normal look once its fields pass.
        if (setGeneralTab)
        {
            generalTab.setImage(SmpeUIPlugin.getImage("icons/obj16/language_error_obj.gif")); //$NON-NLS-1$
        }
        else
        {
            generalTab.setImage(SmpeUIPlugin.getImage("icons/obj16/language_obj.gif")); //$NON-NLS-1$
        }
        if (setDetailsTab)
        {
            detailsTab.setImage(SmpeUIPlugin.getImage("icons/obj16/details_error_obj.gif")); //$NON-NLS-1$
        }
        else
        {
            detailsTab.setImage(SmpeUIPlugin.getImage("icons/obj16/details_obj.gif")); //$NON-NLS-1$
        }
        if (setPackageTab)
        {
            packageTab.setImage(SmpeUIPlugin.getImage("icons/obj16/package_error_obj.gif")); //$NON-NLS-1$
        }
        else
        {
            packageTab.setImage(SmpeUIPlugin.getImage("icons/obj16/package_obj.gif")); //$NON-NLS-1$
        }

        // True only when every rule above passed.
        return ok;
    }
}
