/*
 * Edits a copy of a packaging detail in an SWT/JFace title-area dialog and checks it before the
 * dialog may close. The constructor copies the given detail. createDialogArea then builds one
 * labelled row per property and attaches listeners that write every edit straight into that copy,
 * while clear buttons unset a property and redisplay what the copy reports afterwards. Three data
 * set fields are picked through a separate selection dialog and shown by name, resolved through
 * the client item caches. okPressed checks required, forbidden and malformed values, marks failing
 * fields with error decorations and closes only when every check passes; callers then read the
 * copy through getDialogObject.
 */
package com.ibm.team.enterprise.smpe.ui.dialogs;

import com.ibm.team.build.extensions.common.util.Verification;
import com.ibm.team.enterprise.internal.definitions.ui.ISystemDefinitionCache;
import com.ibm.team.enterprise.smpe.ui.elements.DialogButtonItemClear;
import com.ibm.team.enterprise.smpe.ui.elements.DialogComboItemClear;
import com.ibm.team.enterprise.smpe.ui.elements.DialogSpinnerItemClear;
import com.ibm.team.enterprise.smpe.ui.elements.DialogTextItem;
import com.ibm.team.enterprise.smpe.ui.elements.DialogTextItemBrowse;
import com.ibm.team.enterprise.smpe.ui.elements.DialogTextItemClear;
import com.ibm.team.enterprise.smpe.ui.nls.Messages;
import com.ibm.team.enterprise.smpe.ui.utils.GridTools;
import com.ibm.team.enterprise.systemdefinition.client.cache.ICacheItem;
import com.ibm.team.enterprise.systemdefinition.client.cache.ItemCacheFactory;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetail;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingProperties;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.Packaging;
import com.ibm.team.enterprise.systemdefinition.common.internal.impl.PackagingDetailLanguage;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.Id;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.common.model.Processor;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Dialog sized by the minimum width and height constants. It keeps the caller's inputs in final
 * fields and the widget wrappers in fields that createDialogArea fills; until that method runs
 * those wrappers are null, and the file data wrappers stay null for good when includeFileData is
 * false.
 */
public class PackagingDetailsDialog extends NarrowTitleAreaDialog
{
  // Dialog window metrics.
  private static final int MinimumDialogW = 324;
  private static final int MinimumDialogH = 150;
  // Grid metrics for input components.
  private static final int SWG_WIDTH_COMBO = 160;
  private static final int SWG_WIDTH_FIELD = 175;
  private static final int SWG_WIDTH_LABEL = 160;
  /**
   * SWG_HEIGHT is the height hint only for combo rows and their labels; text and browse rows pass
   * -1 for no preferred height, and the checkbox row uses a fixed 22.
   */
  private static final int SWG_HEIGHT = 20;
  // Relfile override specific metrics.
  private static final int Relfile_Minimum = 0;
  /**
   * The spinner runs from 0 to 999 in steps of 1. In this dialog 0 means no override: the modify
   * listener stores the default constant instead of 0, and a 0 is drawn in the background colour
   * so the field looks empty.
   */
  private static final int Relfile_Maximum = 999;
  private static final int Relfile_Increment = 1;
  /**
   * Allows at most four typed characters; the spinner's minimum and maximum still bound the value
   * it accepts.
   */
  private static final int Relfile_TextLimit = 4;
  // Dialog input field labels
  private static final String binaryLabel = Messages.PackagingDetails_Dialog_Label_Binary;
  private static final String descriptionLabel = Messages.PackagingDetails_Dialog_Label_Description;
  private static final String distlibLabel = Messages.PackagingDetails_Dialog_Label_Distlib;
  private static final String distnameLabel = Messages.PackagingDetails_Dialog_Label_Distname;
  private static final String extensionLabel = Messages.PackagingDetails_Dialog_Label_Extension;
  private static final String fmidoverrideLabel = Messages.PackagingDetails_Dialog_Label_Fmidoverride;
  private static final String folderLabel = Messages.PackagingDetails_Dialog_Label_Folder;
  private static final String idLabel = Messages.PackagingDetails_Dialog_Label_Id;
  private static final String locationLabel = Messages.PackagingDetails_Dialog_Label_Location;
  private static final String nameLabel = Messages.PackagingDetails_Dialog_Label_Name;
  private static final String mcstypeLabel = Messages.PackagingDetails_Dialog_Label_Mcstype;
  private static final String processLabel = Messages.PackagingDetails_Dialog_Label_Process;
  private static final String relfileOverrideLabel = Messages.PackagingDetails_Dialog_Label_RelfileOverride;
  private static final String shipaliasLabel = Messages.PackagingDetails_Dialog_Label_Shipalias;
  private static final String syslibLabel = Messages.PackagingDetails_Dialog_Label_Syslib;
  
  // Input objects
  private final boolean allowNameUpdate;
  /**
   * includeFileData decides whether the relfile override, distname and shipalias rows exist at
   * all. When it is false those item fields stay null, and each use of them in this class sits
   * behind this flag or, in setRelfileOverrideItemForeGround, behind a null check.
   */
  private final boolean includeFileData;
  private final Shell parentShell; 
  private final ITeamRepository teamRepository;
  private final IProjectArea projectArea;
  private final ILanguageDefinition languageDefinition;
  private final ISystemDefinitionCache systemDefinitionCache;
  /**
   * Function definitions that the fmidoverride combo indices are translated against, in both
   * directions, through the Packaging helpers.
   */
  private final List<IFunctionDefinition> packagingFunctions;
  /**
   * Labels shown in the fmidoverride combo exactly as the caller passes them; only the selection
   * index is used to reach a function value.
   */
  private final String[] packagingFunctionItems;
  /**
   * The working copy made in the constructor. Every listener, browse handler and okPressed reads
   * and writes this object, and the original passed in is not touched by anything in this class.
   */
  private final IPackagingDetail packagingDetail;
  /**
   * Names the edited name must not match; okPressed rejects any name this list contains, compared
   * with equals, so case and spacing must match for a clash.
   */
  private final List<String> packagingDetailNames;
  private final String title;
  
  // Dialog frame
  private Composite parent;

  // Dialog data set definition fields.
  private DialogTextItemBrowse distlibItem;
  /**
   * Browse items show a read-only data set name, while the detail holds a data set definition
   * handle; getDatasetName turns the handle into the shown text.
   */
  private DialogTextItemBrowse locationItem;
  private DialogTextItemBrowse syslibItem;
  // Labelled button with clear.
  private DialogButtonItemClear binaryItem;
  // Labelled combo boxes with clear.
  private DialogComboItemClear fmidoverrideItem;
  private DialogComboItemClear idItem;
  private DialogComboItemClear mcstypeItem;
  private DialogComboItemClear processItem;
  // Labelled spinner with clear.
  private DialogSpinnerItemClear relfileOverrideItem;
  // Labelled text with clear.
  private DialogTextItem nameItem;
  /**
   * nameItem above has no clear button, so the name changes only by typing and only when
   * allowNameUpdate is set; every text item declared from here on has a clear button.
   */
  private DialogTextItemClear descriptionItem;
  private DialogTextItemClear distnameItem;
  private DialogTextItemClear extensionItem;
  private DialogTextItemClear folderItem;
  private DialogTextItemClear shipaliasItem;
  
  // Constructors

  public PackagingDetailsDialog(final Shell parentShell, final ITeamRepository teamRepository, final IProjectArea projectArea, final ILanguageDefinition languageDefinition, final ISystemDefinitionCache systemDefinitionCache, final List<IFunctionDefinition> packagingFunctions, final String[] packagingFunctionItems, final IPackagingDetail original, final List<String> packagingDetailNames, final String title)
  {
    super(parentShell, MinimumDialogW, MinimumDialogH);
    this.parentShell = parentShell;
    this.teamRepository = teamRepository;
    this.projectArea = projectArea;
    this.languageDefinition = languageDefinition;
    this.systemDefinitionCache = systemDefinitionCache;
    this.packagingFunctions = packagingFunctions;
    this.packagingFunctionItems = packagingFunctionItems;
    this.packagingDetail = original.newCopy(); // crucial, create a copy, otherwise, modifications are reflected to the original
    this.packagingDetailNames = packagingDetailNames;
    this.title = title;
    // Without the extra argument the dialog never builds the relfile override, distname and
    // shipalias rows, and okPressed skips their checks.
    this.includeFileData = false;
    // Only a language-level detail or a not yet saved item may be renamed. Any other existing
    // detail keeps its name, and createDialogArea makes the name field read-only and attaches no
    // name listener.
    if ((original instanceof PackagingDetailLanguage) || original.isNewItem())
    {
      allowNameUpdate = true;
    }
    else
    {
      allowNameUpdate = false;
    }
  }

  /**
   * Same as the first constructor, except that the caller chooses includeFileData and so whether
   * the file data rows and their checks are present.
   */
  public PackagingDetailsDialog(final Shell parentShell, final ITeamRepository teamRepository, final IProjectArea projectArea, final ILanguageDefinition languageDefinition, final ISystemDefinitionCache systemDefinitionCache, final List<IFunctionDefinition> packagingFunctions, final String[] packagingFunctionItems, final IPackagingDetail original, final List<String> packagingDetailNames, final String title, final boolean includeFileData)
  {
    super(parentShell, MinimumDialogW, MinimumDialogH);
    this.parentShell = parentShell;
    this.teamRepository = teamRepository;
    this.projectArea = projectArea;
    this.languageDefinition = languageDefinition;
    this.systemDefinitionCache = systemDefinitionCache;
    this.packagingFunctions = packagingFunctions;
    this.packagingFunctionItems = packagingFunctionItems;
    this.packagingDetail = original.newCopy(); // crucial, create a copy, otherwise, modifications are reflected to the original
    this.packagingDetailNames = packagingDetailNames;
    this.title = title;
    this.includeFileData = includeFileData;
    if ((original instanceof PackagingDetailLanguage) || original.isNewItem())
    {
      allowNameUpdate = true;
    }
    else
    {
      allowNameUpdate = false;
    }
  }

  @Override
  protected void configureShell(Shell shell)
  {
    super.configureShell(shell);
    // The window title bar shows the caller's title; createDialogArea reuses it for the heading of
    // the title area.
    shell.setText(this.title);
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    FormToolkit toolkit = new FormToolkit(Display.getDefault());
    toolkit.setBackground(null);
    // Kept so the data set selection dialogs opened later from the browse buttons can take their
    // parent shell from it.
    this.parent = parent;
    Composite composite = (Composite) super.createDialogArea(parent);
    // The outer and inner composites both use four-column grids. Every row builder below fills
    // exactly four cells, padding with placeholders where a row has fewer controls, so labels,
    // fields and buttons line up in columns.
    composite.setLayout(new GridLayout(4, false));
    GridData gridData = new GridData(GridData.FILL_BOTH);
    gridData.horizontalSpan = 4;
    composite.setLayoutData(gridData);
    setTitle(this.title);
    setMessage(Messages.PackagingDetails_Dialog_Title_Message);
    // Editable items go into their own composite with a top margin; the browse rows get a second
    // composite below it with a bottom margin, so the two groups lay out independently of each
    // other.
    Composite itemComposite = new Composite(composite, SWT.NONE);
    gridData = new GridData(GridData.FILL_BOTH);
    gridData.horizontalSpan = 4;
    itemComposite.setLayoutData(gridData);
    GridLayout gridLayout = new GridLayout(4, false);
    gridLayout.marginTop = 5;
    gridLayout.marginHeight = 0;
    gridLayout.horizontalSpacing = 8;
    gridLayout.verticalSpacing = 5;
    itemComposite.setLayout(gridLayout);
    // Create and set the dialog controls.
    // Labelled texts:
    nameItem = createTextItem(itemComposite, nameLabel, this.packagingDetail.getName());
    descriptionItem = createTextItemClear(itemComposite, descriptionLabel, this.packagingDetail.getDescription());
    // Labelled combo boxes:
    idItem = createComboboxItem(itemComposite, idLabel, Id.getLabels(), Id.getIndex(this.packagingDetail.getId()));
    // Each combo is preselected at the index the enum helper gives for the detail's current value.
    // The listeners later use the selected index as a position in that enum's getArray, so the
    // label list and the value array are read by the same position.
    mcstypeItem = createComboboxItem(itemComposite, mcstypeLabel, Mcstype.getLabels(), Mcstype.getIndex(this.packagingDetail.getMcstype()));
    processItem = createComboboxItem(itemComposite, processLabel, Processor.getLabels(), Processor.getIndex(this.packagingDetail.getProcessor()));
    // Labelled checkbox button:
    binaryItem = createCheckboxItem(itemComposite, binaryLabel, this.packagingDetail.isBinary());
    // Labelled spinner:
    if (includeFileData)
    {
      // Created only when file data is included; the current relfile override may be null, in
      // which case createSpinnerItemClear leaves the spinner at its minimum of 0.
      relfileOverrideItem = createSpinnerItemClear(itemComposite, relfileOverrideLabel, Relfile_Minimum, Relfile_Maximum, Relfile_Increment, Relfile_TextLimit, this.packagingDetail.getRelfileOverride());
    }
    // Labelled combo boxes:
    fmidoverrideItem = createComboboxItem(itemComposite, fmidoverrideLabel, this.packagingFunctionItems, Packaging.getFunctionIndex(this.packagingFunctions, this.packagingDetail.getFmidoverride()));
    // Labelled texts:
    extensionItem = createTextItemClear(itemComposite, extensionLabel, this.packagingDetail.getExtension());
    folderItem = createTextItemClear(itemComposite, folderLabel, this.packagingDetail.getFolder());
    // Labelled texts:
    if (includeFileData)
    {
      // distname and shipalias rows exist only with file data; their wrappers stay null otherwise.
      distnameItem = createTextItemClear(itemComposite, distnameLabel, this.packagingDetail.getDistname());
      shipaliasItem = createTextItemClear(itemComposite, shipaliasLabel, this.packagingDetail.getShipalias());
    }
    // Second group for the three data set rows, each of which fills all four grid cells without a
    // placeholder.
    Composite browseComposite = new Composite(composite, SWT.NONE);
    gridData = new GridData(GridData.FILL_BOTH);
    gridData.horizontalSpan = 4;
    browseComposite.setLayoutData(gridData);
    gridLayout = new GridLayout(4, false);
    gridLayout.marginBottom = 5;
    gridLayout.marginHeight = 0;
    gridLayout.horizontalSpacing = 8;
    gridLayout.verticalSpacing = 5;
    browseComposite.setLayout(gridLayout);
    // Labelled texts:
    locationItem = createBrowseItem(browseComposite, locationLabel, getDatasetName(this.packagingDetail.getLocation()));
    // Each browse field starts with the name resolved from the detail's current handle, or empty
    // text when the handle is null.
    distlibItem = createBrowseItem(browseComposite, distlibLabel, getDatasetName(this.packagingDetail.getDistlib()));
    syslibItem = createBrowseItem(browseComposite, syslibLabel, getDatasetName(this.packagingDetail.getSyslib()));
    // Create and set the dialog listeners.
    if (allowNameUpdate)
    {
      // Each keystroke stores the trimmed text in the copy and clears any error marker. Example:
      // typing " A1 " stores "A1" while the field still shows the spaces.
      nameItem.item.addModifyListener(new ModifyListener()
      {
        @Override
        public void modifyText(ModifyEvent event)
        {
          PackagingDetailsDialog.this.packagingDetail.setName(nameItem.item.getText().trim());
          setItemMessage(nameItem.decoration, null);
        }
      });
    }
    else
    {
      // The name is shown but cannot be edited, and no listener is attached, so the copy keeps the
      // original name.
      nameItem.item.setEditable(false);
    }
    // The listener is kept in chgs so the clear handler can detach it while it resets the text.
    descriptionItem.chgs = new ModifyListener()
    {
      @Override
      public void modifyText(ModifyEvent event)
      {
        PackagingDetailsDialog.this.packagingDetail.setDescription(descriptionItem.item.getText().trim());
        setItemMessage(descriptionItem.decoration, null);
      }
    };
    descriptionItem.item.addModifyListener((ModifyListener)descriptionItem.chgs);
    descriptionItem.clear.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Unsetting first lets the field show whatever getDescription reports for an unset
        // description.
        PackagingDetailsDialog.this.packagingDetail.unsetDescription();
        // Detaching first stops setText from firing modifyText, which would store the displayed
        // text back into the copy and undo the unset.
        descriptionItem.item.removeModifyListener((ModifyListener)descriptionItem.chgs);
        descriptionItem.item.setText(PackagingDetailsDialog.this.packagingDetail.getDescription());
        descriptionItem.item.addModifyListener((ModifyListener)descriptionItem.chgs);
        setItemMessage(descriptionItem.decoration, null);
      }
    });
    idItem.chgs = new ModifyListener()
    {
      @Override
      public void modifyText(ModifyEvent event)
      {
        // The selection index is used as a position in Id.getArray(). Example: choosing the second
        // label stores Id.getArray()[1] as the id.
        PackagingDetailsDialog.this.packagingDetail.setId(Id.getArray()[idItem.item.getSelectionIndex()]);
        setItemMessage(idItem.decoration, null);
      }
    };
    idItem.item.addModifyListener((ModifyListener)idItem.chgs);
    idItem.clear.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        PackagingDetailsDialog.this.packagingDetail.unsetId();
        idItem.item.removeModifyListener((ModifyListener)idItem.chgs);
        // After unsetting, the combo is reselected from what getId now returns, with the listener
        // detached so the reselection is not written back.
        idItem.item.select(Id.getIndex(PackagingDetailsDialog.this.packagingDetail.getId()));
        idItem.item.addModifyListener((ModifyListener)idItem.chgs);
        setItemMessage(idItem.decoration, null);
      }
    });
    mcstypeItem.chgs = new ModifyListener()
    {
      @Override
      public void modifyText(ModifyEvent event)
      {
        // Same index-to-value mapping as for the id, through Mcstype.getArray().
        PackagingDetailsDialog.this.packagingDetail.setMcstype(Mcstype.getArray()[mcstypeItem.item.getSelectionIndex()]);
        setItemMessage(mcstypeItem.decoration, null);
      }
    };
    mcstypeItem.item.addModifyListener((ModifyListener)mcstypeItem.chgs);
    mcstypeItem.clear.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        PackagingDetailsDialog.this.packagingDetail.unsetMcstype();
        mcstypeItem.item.removeModifyListener((ModifyListener)mcstypeItem.chgs);
        // Reselects from the unset value with the listener detached, as for the id combo.
        mcstypeItem.item.select(Mcstype.getIndex(PackagingDetailsDialog.this.packagingDetail.getMcstype()));
        mcstypeItem.item.addModifyListener((ModifyListener)mcstypeItem.chgs);
        setItemMessage(mcstypeItem.decoration, null);
      }
    });
    processItem.chgs = new ModifyListener()
    {
      @Override
      public void modifyText(ModifyEvent event)
      {
        // Same index-to-value mapping, through Processor.getArray().
        PackagingDetailsDialog.this.packagingDetail.setProcessor(Processor.getArray()[processItem.item.getSelectionIndex()]);
        setItemMessage(processItem.decoration, null);
      }
    };
    processItem.item.addModifyListener((ModifyListener)processItem.chgs);
    processItem.clear.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        PackagingDetailsDialog.this.packagingDetail.unsetProcessor();
        processItem.item.removeModifyListener((ModifyListener)processItem.chgs);
        processItem.item.select(Processor.getIndex(PackagingDetailsDialog.this.packagingDetail.getProcessor()));
        processItem.item.addModifyListener((ModifyListener)processItem.chgs);
        setItemMessage(processItem.decoration, null);
      }
    });
    // A checkbox reports changes through selection events, so chgs holds a SelectionListener here,
    // and the clear handler below casts it back to that type.
    binaryItem.chgs = new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        PackagingDetailsDialog.this.packagingDetail.setBinary(binaryItem.item.getSelection());
        setItemMessage(binaryItem.decoration, null);
      }
    };
    binaryItem.item.addSelectionListener((SelectionListener)binaryItem.chgs);
    binaryItem.clear.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        PackagingDetailsDialog.this.packagingDetail.unsetBinary();
        binaryItem.item.removeSelectionListener((SelectionListener)binaryItem.chgs);
        // Shows the value isBinary reports once the flag is unset; the listener is detached around
        // this update like the other items.
        binaryItem.item.setSelection(PackagingDetailsDialog.this.packagingDetail.isBinary());
        binaryItem.item.addSelectionListener((SelectionListener)binaryItem.chgs);
        setItemMessage(binaryItem.decoration, null);
      }
    });
    if (includeFileData)
    {
      relfileOverrideItem.chgs = new ModifyListener()
      {
        @Override
        public void modifyText(ModifyEvent event)
        {
          // Zero is the spinner minimum and means no override: values 1 to 999 are stored as
          // given, while 0 stores the default constant. Example: stepping from 1 down to 0 stores
          // EDEFAULT_FILEDETAIL_RELFILEOVERRIDE, not 0.
          if (relfileOverrideItem.item.getSelection() > 0)
          {
            PackagingDetailsDialog.this.packagingDetail.setRelfileOverride(relfileOverrideItem.item.getSelection());
          }
          else
          {
            PackagingDetailsDialog.this.packagingDetail.setRelfileOverride(IPackagingProperties.EDEFAULT_FILEDETAIL_RELFILEOVERRIDE);
          }
          // Recolours the digits on each change so a 0 vanishes and any other value shows in the
          // normal text colour.
          setRelfileOverrideItemForeGround();
          setItemMessage(relfileOverrideItem.decoration, null);
        }
      };
      relfileOverrideItem.item.addModifyListener((ModifyListener)relfileOverrideItem.chgs);
      relfileOverrideItem.clear.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          // Clearing stores the default constant through the setter, matching what the modify
          // listener stores for 0, and then moves the spinner to 0 with the listener detached.
          PackagingDetailsDialog.this.packagingDetail.setRelfileOverride(IPackagingProperties.EDEFAULT_FILEDETAIL_RELFILEOVERRIDE);
          relfileOverrideItem.item.removeModifyListener((ModifyListener)relfileOverrideItem.chgs);
          relfileOverrideItem.item.setSelection(0);
          relfileOverrideItem.item.addModifyListener((ModifyListener)relfileOverrideItem.chgs);
          // The spinner now holds 0, so this call paints the digits in the background colour.
          setRelfileOverrideItemForeGround();
          setItemMessage(relfileOverrideItem.decoration, null);
        }
      });
    }
    fmidoverrideItem.chgs = new ModifyListener()
    {
      @Override
      public void modifyText(ModifyEvent event)
      {
        // The index is translated into a function value through packagingFunctions rather than
        // read from the combo labels.
        PackagingDetailsDialog.this.packagingDetail.setFmidoverride(Packaging.getFunctionValue(PackagingDetailsDialog.this.packagingFunctions, fmidoverrideItem.item.getSelectionIndex()));
        setItemMessage(fmidoverrideItem.decoration, null);
      }
    };
    fmidoverrideItem.item.addModifyListener((ModifyListener)fmidoverrideItem.chgs);
    fmidoverrideItem.clear.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        PackagingDetailsDialog.this.packagingDetail.unsetFmidoverride();
        fmidoverrideItem.item.removeModifyListener((ModifyListener)fmidoverrideItem.chgs);
        // Reselects through Packaging.getFunctionIndex on the unset value, with the listener
        // detached so the reselection is not written back.
        fmidoverrideItem.item.select(Packaging.getFunctionIndex(PackagingDetailsDialog.this.packagingFunctions, PackagingDetailsDialog.this.packagingDetail.getFmidoverride()));
        fmidoverrideItem.item.addModifyListener((ModifyListener)fmidoverrideItem.chgs);
        setItemMessage(fmidoverrideItem.decoration, null);
      }
    });
    extensionItem.chgs = new ModifyListener()
    {
      @Override
      public void modifyText(ModifyEvent event)
      {
        // Stored trimmed; okPressed runs its comma and lookup checks on this trimmed value.
        PackagingDetailsDialog.this.packagingDetail.setExtension(extensionItem.item.getText().trim());
        setItemMessage(extensionItem.decoration, null);
      }
    };
    extensionItem.item.addModifyListener((ModifyListener)extensionItem.chgs);
    extensionItem.clear.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        PackagingDetailsDialog.this.packagingDetail.unsetExtension();
        extensionItem.item.removeModifyListener((ModifyListener)extensionItem.chgs);
        extensionItem.item.setText(PackagingDetailsDialog.this.packagingDetail.getExtension());
        extensionItem.item.addModifyListener((ModifyListener)extensionItem.chgs);
        setItemMessage(extensionItem.decoration, null);
      }
    });
    folderItem.chgs = new ModifyListener()
    {
      @Override
      public void modifyText(ModifyEvent event)
      {
        // Stored trimmed; okPressed checks it for commas and against the language definition.
        PackagingDetailsDialog.this.packagingDetail.setFolder(folderItem.item.getText().trim());
        setItemMessage(folderItem.decoration, null);
      }
    };
    folderItem.item.addModifyListener((ModifyListener)folderItem.chgs);
    folderItem.clear.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        PackagingDetailsDialog.this.packagingDetail.unsetFolder();
        folderItem.item.removeModifyListener((ModifyListener)folderItem.chgs);
        folderItem.item.setText(PackagingDetailsDialog.this.packagingDetail.getFolder());
        folderItem.item.addModifyListener((ModifyListener)folderItem.chgs);
        setItemMessage(folderItem.decoration, null);
      }
    });
    if (includeFileData)
    {
      distnameItem.chgs = new ModifyListener()
      {
        @Override
        public void modifyText(ModifyEvent event)
        {
          // Stored trimmed; okPressed tests it with the member name check when file data is
          // included.
          PackagingDetailsDialog.this.packagingDetail.setDistname(distnameItem.item.getText().trim());
          setItemMessage(distnameItem.decoration, null);
        }
      };
      distnameItem.item.addModifyListener((ModifyListener)distnameItem.chgs);
      distnameItem.clear.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          PackagingDetailsDialog.this.packagingDetail.unsetDistname();
          distnameItem.item.removeModifyListener((ModifyListener)distnameItem.chgs);
          distnameItem.item.setText(PackagingDetailsDialog.this.packagingDetail.getDistname());
          distnameItem.item.addModifyListener((ModifyListener)distnameItem.chgs);
          setItemMessage(distnameItem.decoration, null);
        }
      });
      shipaliasItem.chgs = new ModifyListener()
      {
        @Override
        public void modifyText(ModifyEvent event)
        {
          // Stored trimmed and checked the same way as distname.
          PackagingDetailsDialog.this.packagingDetail.setShipalias(shipaliasItem.item.getText().trim());
          setItemMessage(shipaliasItem.decoration, null);
        }
      };
      shipaliasItem.item.addModifyListener((ModifyListener)shipaliasItem.chgs);
      shipaliasItem.clear.addSelectionListener(new SelectionAdapter()
      {
        @Override
        public void widgetSelected(SelectionEvent e)
        {
          PackagingDetailsDialog.this.packagingDetail.unsetShipalias();
          shipaliasItem.item.removeModifyListener((ModifyListener)shipaliasItem.chgs);
          shipaliasItem.item.setText(PackagingDetailsDialog.this.packagingDetail.getShipalias());
          shipaliasItem.item.addModifyListener((ModifyListener)shipaliasItem.chgs);
          setItemMessage(shipaliasItem.decoration, null);
        }
      });
    }
    // Location discriminator:
    locationItem.browse.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // editDsDefLocation updates both the copy and the shown name itself; the marker is cleared
        // whether or not a data set was picked.
        editDsDefLocation();
        setItemMessage(locationItem.decoration, null);
      }
    });
    locationItem.clear.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Browse text fields are read-only and have no modify listener, so the text can be reset
        // directly after the unset.
        PackagingDetailsDialog.this.packagingDetail.unsetLocation();
        locationItem.item.setText(PackagingDetailsDialog.this.getDatasetName(PackagingDetailsDialog.this.packagingDetail.getLocation()));
        setItemMessage(locationItem.decoration, null);
      }
    });
    // Distlib discriminator:
    distlibItem.browse.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Same flow as location, for distlib.
        editDsDefDistlib();
        setItemMessage(distlibItem.decoration, null);
      }
    });
    distlibItem.clear.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        PackagingDetailsDialog.this.packagingDetail.unsetDistlib();
        // Redisplays whatever name the unset distlib handle resolves to, or empty text for null.
        distlibItem.item.setText(PackagingDetailsDialog.this.getDatasetName(PackagingDetailsDialog.this.packagingDetail.getDistlib()));
        setItemMessage(distlibItem.decoration, null);
      }
    });
    // Syslib discriminator:
    syslibItem.browse.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        // Same flow as location, for syslib.
        editDsDefSyslib();
        setItemMessage(syslibItem.decoration, null);
      }
    });
    syslibItem.clear.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        PackagingDetailsDialog.this.packagingDetail.unsetSyslib();
        // Redisplays the name for the unset syslib handle.
        syslibItem.item.setText(PackagingDetailsDialog.this.getDatasetName(PackagingDetailsDialog.this.packagingDetail.getSyslib()));
        setItemMessage(syslibItem.decoration, null);
      }
    });
    // Help listeners showing field help.
    nameItem.item.addHelpListener(new HelpListener()
    {
      @Override
      public void helpRequested(HelpEvent event)
      {
        // A help request on the field opens a message box with an OK button and a question icon
        // over the caller's shell, titled and filled from that field's message keys; each field
        // below repeats this with its own keys.
        MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
        helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Name);
        helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Name);
        helpDialog.open();
      }
    });
    descriptionItem.item.addHelpListener(new HelpListener()
    {
      @Override
      public void helpRequested(HelpEvent event)
      {
        MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
        helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Description);
        helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Description);
        helpDialog.open();
      }
    });
    idItem.item.addHelpListener(new HelpListener()
    {
      @Override
      public void helpRequested(HelpEvent event)
      {
        MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
        helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Id);
        helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Id);
        helpDialog.open();
      }
    });
    mcstypeItem.item.addHelpListener(new HelpListener()
    {
      @Override
      public void helpRequested(HelpEvent event)
      {
        MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
        // mcstype help uses the Parttype message keys, the same naming its okPressed errors use.
        helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Parttype);
        helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Parttype);
        helpDialog.open();
      }
    });
    processItem.item.addHelpListener(new HelpListener()
    {
      @Override
      public void helpRequested(HelpEvent event)
      {
        MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
        helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Process);
        helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Process);
        helpDialog.open();
      }
    });
    binaryItem.item.addHelpListener(new HelpListener()
    {
      @Override
      public void helpRequested(HelpEvent event)
      {
        MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
        helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Binary);
        helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Binary);
        helpDialog.open();
      }
    });
    if (includeFileData)
    {
      // Help for the file data fields is attached only when those rows exist.
      relfileOverrideItem.item.addHelpListener(new HelpListener()
      {
        @Override
        public void helpRequested(HelpEvent event)
        {
          MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
          helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_RelfileOverride);
          helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_RelfileOverride);
          helpDialog.open();
        }
      });
    }
    fmidoverrideItem.item.addHelpListener(new HelpListener()
    {
      @Override
      public void helpRequested(HelpEvent event)
      {
        MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
        helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Fmidoverride);
        helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Fmidoverride);
        helpDialog.open();
      }
    });
    extensionItem.item.addHelpListener(new HelpListener()
    {
      @Override
      public void helpRequested(HelpEvent event)
      {
        MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
        helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Extension);
        helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Extension);
        helpDialog.open();
      }
    });
    folderItem.item.addHelpListener(new HelpListener()
    {
      @Override
      public void helpRequested(HelpEvent event)
      {
        MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
        helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Folder);
        helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Folder);
        helpDialog.open();
      }
    });
    if (includeFileData)
    {
      distnameItem.item.addHelpListener(new HelpListener()
      {
        @Override
        public void helpRequested(HelpEvent event)
        {
          MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
          helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Distname);
          helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Distname);
          helpDialog.open();
        }
      });
      shipaliasItem.item.addHelpListener(new HelpListener()
      {
        @Override
        public void helpRequested(HelpEvent event)
        {
          MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
          helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Shipalias);
          helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Shipalias);
          helpDialog.open();
        }
      });
    }
    locationItem.item.addHelpListener(new HelpListener()
    {
      @Override
      public void helpRequested(HelpEvent event)
      {
        MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
        helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Location);
        helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Location);
        helpDialog.open();
      }
    });
    distlibItem.item.addHelpListener(new HelpListener()
    {
      @Override
      public void helpRequested(HelpEvent event)
      {
        MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
        helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Distlib);
        helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Distlib);
        helpDialog.open();
      }
    });
    syslibItem.item.addHelpListener(new HelpListener()
    {
      @Override
      public void helpRequested(HelpEvent event)
      {
        MessageBox helpDialog = new MessageBox(PackagingDetailsDialog.this.parentShell, SWT.OK | SWT.ICON_QUESTION);
        helpDialog.setText(Messages.PackagingDetails_Dialog_HelpLbl_Syslib);
        helpDialog.setMessage(Messages.PackagingDetails_Dialog_HelpTxt_Syslib);
        helpDialog.open();
      }
    });
    applyDialogFont(itemComposite);
    return composite;
  }

  /**
   * Builds a four-cell row of label, read-only text with a white background, a Browse push button
   * and a clear button. The caller attaches the browse and clear listeners; the text has no modify
   * listener because only those handlers change it.
   */
  protected DialogTextItemBrowse createBrowseItem(Composite composite, String label, String value)
  {
    DialogTextItemBrowse dialogItem = new DialogTextItemBrowse();
    // Dialog label:
    dialogItem.label = new Label(composite, SWT.NONE);
    dialogItem.label.setText(label);
    GridDataFactory.fillDefaults().hint(SWG_WIDTH_LABEL, -1).align(SWT.BEGINNING, SWT.CENTER).applyTo(dialogItem.label);
    // Dialog item for display of value:
    dialogItem.item = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.LEFT);
    dialogItem.item.setText(value);
    dialogItem.item.setEditable(false);
    dialogItem.item.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
    GridDataFactory.fillDefaults().hint(SWG_WIDTH_FIELD, -1).applyTo(dialogItem.item);
    // Add dialog browse button:
    dialogItem.browse = new Button(composite, SWT.PUSH | SWT.FLAT);
    dialogItem.browse.setText(DialogTextItemBrowse.BrowseLabel);
    GridDataFactory.fillDefaults().hint(SWT.DEFAULT, dialogItem.browse.computeSize(10, 10).y).applyTo(dialogItem.browse);
    // Dialog clear item:
    dialogItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
    dialogItem.clear.setImage(DialogTextItemBrowse.ClearImage);
    GridDataFactory.fillDefaults().hint(SWT.DEFAULT, dialogItem.clear.computeSize(10, 10).y).applyTo(dialogItem.clear);
    // Dialog validation error item:
    dialogItem.decoration = new ControlDecoration(dialogItem.item, SWT.LEFT | SWT.TOP, composite);
    return dialogItem;
  }

  /**
   * Builds a row of label, checkbox, clear button and placeholder, each with a fixed height hint
   * of 22, the checkbox reusing the label width hint.
   */
  protected DialogButtonItemClear createCheckboxItem(Composite composite, String itemLabel, Boolean value)
  {
    DialogButtonItemClear dialogItem = new DialogButtonItemClear();
    // Dialog label:
    dialogItem.label = new Label(composite, SWT.NONE);
    dialogItem.label.setText(itemLabel);
    GridDataFactory.fillDefaults().hint(SWG_WIDTH_LABEL, 22).applyTo(dialogItem.label);
    // Dialog item for display of value:
    dialogItem.item = new Button(composite, SWT.CHECK | SWT.FLAT);
    dialogItem.item.setSelection(value);
    GridDataFactory.fillDefaults().hint(SWG_WIDTH_LABEL, 22).applyTo(dialogItem.item);
    // Dialog clear item:
    dialogItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
    dialogItem.clear.setImage(DialogTextItemBrowse.ClearImage);
    GridDataFactory.fillDefaults().hint(SWT.DEFAULT, 22).applyTo(dialogItem.clear);
    // Preserve 4th column and align all rows
    GridTools.createPlaceholder(composite);
    // Dialog validation error item:
    dialogItem.decoration = new ControlDecoration(dialogItem.item, SWT.LEFT | SWT.TOP, composite);
    return dialogItem;
  }

  /**
   * Builds a row of label, read-only combo, clear button and placeholder. The read-only style
   * means the user can only pick from the given labels, never type free text, so the listeners
   * only ever see selection indices.
   */
  protected DialogComboItemClear createComboboxItem(Composite composite, String itemLabel, String[] values, Integer index)
  {
    DialogComboItemClear dialogItem = new DialogComboItemClear();
    // Dialog label:
    dialogItem.label = new Label(composite, SWT.NONE);
    dialogItem.label.setText(itemLabel);
    GridDataFactory.fillDefaults().hint(SWG_WIDTH_LABEL, SWG_HEIGHT).align(SWT.BEGINNING, SWT.CENTER).applyTo(dialogItem.label);
    // Dialog item for display of value:
    dialogItem.item = new Combo(composite, SWT.READ_ONLY);
    dialogItem.item.setItems(values);
    dialogItem.item.select(index);
    GridDataFactory.fillDefaults().hint(SWG_WIDTH_COMBO, SWG_HEIGHT).applyTo(dialogItem.item);
    // Dialog clear item:
    dialogItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
    dialogItem.clear.setImage(DialogTextItemBrowse.ClearImage);
    GridDataFactory.fillDefaults().hint(SWT.DEFAULT, dialogItem.clear.computeSize(10, 10).y).applyTo(dialogItem.clear);
    // Preserve 4th column and align all rows
    GridTools.createPlaceholder(composite);
    // Dialog validation error item:
    dialogItem.decoration = new ControlDecoration(dialogItem.item, SWT.LEFT | SWT.TOP, composite);
    return dialogItem;
  }

  /**
   * Builds a row of label, bordered spinner, clear button and placeholder. Range and step are set
   * before the value, so the initial value is taken within the final bounds; a null value or text
   * limit leaves the spinner's own setting.
   */
  protected DialogSpinnerItemClear createSpinnerItemClear(Composite composite, String label, int min, int max, int increment, Integer textLimit, Integer value)
  {
    DialogSpinnerItemClear dialogItem = new DialogSpinnerItemClear();
    // Dialog label:
    dialogItem.label = new Label(composite, SWT.NONE);
    dialogItem.label.setText(label);
    GridDataFactory.fillDefaults().hint(SWG_WIDTH_LABEL, -1).applyTo(dialogItem.label);
    // Dialog item for display of value:
    dialogItem.item = new Spinner(composite, SWT.BORDER);
    dialogItem.item.setMinimum(min);
    dialogItem.item.setMaximum(max);
    dialogItem.item.setIncrement(increment);
    if (value != null)
    {
      dialogItem.item.setSelection(value);
    }
    if (textLimit != null)
    {
      dialogItem.item.setTextLimit(textLimit);
    }
    // Hide the value while it is at the minimum
    if (dialogItem.item.getSelection() == min)
    {
      dialogItem.item.setForeground(dialogItem.item.getBackground());
    }
    // Dialog clear item:
    dialogItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
    dialogItem.clear.setImage(DialogTextItemBrowse.ClearImage);
    GridDataFactory.fillDefaults().hint(SWT.DEFAULT, dialogItem.clear.computeSize(10, 10).y).applyTo(dialogItem.clear);
    // Preserve 4th column and align all rows
    GridTools.createPlaceholder(composite);
    // Dialog validation error item:
    dialogItem.decoration = new ControlDecoration(dialogItem.item, SWT.LEFT | SWT.TOP, composite);
    return dialogItem;
  }

  /**
   * Builds a row of label and text with no clear button, so two placeholders fill the third and
   * fourth cells; the value goes through Verification.toNonNull before setText.
   */
  protected DialogTextItem createTextItem(Composite composite, String label, String value)
  {
    DialogTextItem dialogItem = new DialogTextItem();
    dialogItem.label = new Label(composite, SWT.NONE);
    dialogItem.label.setText(label);
    GridDataFactory.fillDefaults().hint(SWG_WIDTH_LABEL, -1).applyTo(dialogItem.label);
    dialogItem.item = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.LEFT);
    dialogItem.item.setText(Verification.toNonNull(value));
    GridDataFactory.fillDefaults().hint(SWG_WIDTH_FIELD, -1).applyTo(dialogItem.item);
    // Preserve 3rd and 4th columns
    GridTools.createPlaceholder(composite);
    GridTools.createPlaceholder(composite);
    // Dialog validation error item:
    dialogItem.decoration = new ControlDecoration(dialogItem.item, SWT.LEFT | SWT.TOP, composite);
    return dialogItem;
  }

  /**
   * Builds a row of label, editable text, clear button and one placeholder. The caller then
   * attaches listeners to item and clear, keeping the modify listener in chgs.
   */
  protected DialogTextItemClear createTextItemClear(Composite composite, String label, String value)
  {
    DialogTextItemClear dialogItem = new DialogTextItemClear();
    // Dialog label:
    dialogItem.label = new Label(composite, SWT.NONE);
    dialogItem.label.setText(label);
    GridDataFactory.fillDefaults().hint(SWG_WIDTH_LABEL, -1).applyTo(dialogItem.label);
    // Dialog item for display of value:
    dialogItem.item = new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.LEFT);
    dialogItem.item.setText(Verification.toNonNull(value));
    GridDataFactory.fillDefaults().hint(SWG_WIDTH_FIELD, -1).applyTo(dialogItem.item);
    // Dialog clear item:
    dialogItem.clear = new Button(composite, SWT.PUSH | SWT.FLAT);
    dialogItem.clear.setImage(DialogTextItemBrowse.ClearImage);
    GridDataFactory.fillDefaults().hint(SWT.DEFAULT, dialogItem.clear.computeSize(10, 10).y).applyTo(dialogItem.clear);
    // Preserve 4th column and align all rows
    GridTools.createPlaceholder(composite);
    // Dialog validation error item:
    dialogItem.decoration = new ControlDecoration(dialogItem.item, SWT.LEFT | SWT.TOP, composite);
    return dialogItem;
  }

  /**
   * Opens the data set definition selection dialog over this dialog's shell with the usage type
   * filter. On OK a non-null selection replaces distlib in the copy, and the field is redrawn from
   * the copy either way, so choosing nothing keeps the old value.
   */
  private void editDsDefDistlib()
  {
    try
    {
      DataSetDefinitionSelectionDialog dialog = new DataSetDefinitionSelectionDialog(this.parent.getShell(), this.teamRepository, this.projectArea, getDataSetDefFilter(), Messages.PackagingDetails_Dialog_HelpDlg_DsDef, new ArrayList<Integer>(2)
      {
        private static final long serialVersionUID = 1L; {
          add(Integer.valueOf(0));
          add(Integer.valueOf(1));
        }
      }, true, this.systemDefinitionCache);
      // On Cancel nothing changes. On OK with no selection the text is only redrawn from the
      // handle already in the copy.
      if (dialog.open() == org.eclipse.jface.window.Window.OK)
      {
        IResourceDefinitionHandle dsdef = dialog.getSelectedDataDefinition();
        if (dsdef != null)
        {
          // The selection is cast to a data set definition handle before it is stored.
          this.packagingDetail.setDistlib((IDataSetDefinitionHandle)dsdef);
        }
        this.distlibItem.item.setText(getDatasetName(this.packagingDetail.getDistlib()));
      }
    }
    catch (TeamRepositoryException e)
    {
    }
  }

  /**
   * Same flow as editDsDefDistlib, replacing location in the copy and redrawing the location
   * field.
   */
  private void editDsDefLocation()
  {
    try
    {
      DataSetDefinitionSelectionDialog dialog = new DataSetDefinitionSelectionDialog(this.parent.getShell(), this.teamRepository, this.projectArea, getDataSetDefFilter(), Messages.PackagingDetails_Dialog_HelpDlg_DsDef, new ArrayList<Integer>(2)
      {
        private static final long serialVersionUID = 1L; {
          add(Integer.valueOf(0));
          add(Integer.valueOf(1));
        }
      }, true, this.systemDefinitionCache);
      if (dialog.open() == org.eclipse.jface.window.Window.OK)
      {
        IResourceDefinitionHandle dsdef = dialog.getSelectedDataDefinition();
        if (dsdef != null)
        {
          this.packagingDetail.setLocation((IDataSetDefinitionHandle)dsdef);
        }
        this.locationItem.item.setText(getDatasetName(this.packagingDetail.getLocation()));
      }
    }
    catch (TeamRepositoryException e)
    {
    }
  }

  /**
   * Same flow as editDsDefDistlib, replacing syslib in the copy and redrawing the syslib field.
   */
  private void editDsDefSyslib()
  {
    try
    {
      DataSetDefinitionSelectionDialog dialog = new DataSetDefinitionSelectionDialog(this.parent.getShell(), this.teamRepository, this.projectArea, getDataSetDefFilter(), Messages.PackagingDetails_Dialog_HelpDlg_DsDef, new ArrayList<Integer>(2)
      {
        private static final long serialVersionUID = 1L; {
          add(Integer.valueOf(0));
          add(Integer.valueOf(1));
        }
      }, true, this.systemDefinitionCache);
      if (dialog.open() == org.eclipse.jface.window.Window.OK)
      {
        IResourceDefinitionHandle dsdef = dialog.getSelectedDataDefinition();
        if (dsdef != null)
        {
          this.packagingDetail.setSyslib((IDataSetDefinitionHandle)dsdef);
        }
        this.syslibItem.item.setText(getDatasetName(this.packagingDetail.getSyslib()));
      }
    }
    catch (TeamRepositoryException e)
    {
    }
  }

  /**
   * Keeps every viewer element that is not a data set definition and drops data set definitions
   * whose usage type is 2 or 3; all other usage types pass.
   */
  private ViewerFilter getDataSetDefFilter()
  {
    return new ViewerFilter()
    {
      @Override
      public boolean select(Viewer viewer, Object parentElement, Object element)
      {
        if (!(element instanceof IDataSetDefinition))
        {
          return true;
        }
        IDataSetDefinition dsd = (IDataSetDefinition)element; 
        // Exclude usage types 2 and 3
        if (dsd.getUsageType() == 2)
        {
          return false;
        }
        if (dsd.getUsageType() == 3)
        {
          return false;
        }
        return true;
      }
    };
  }

  /**
   * Resolves a handle to a display name by its UUID string. It searches the data set handle cache,
   * then the resource definition cache, and then, if the string parses as a UUID, fetches the
   * definition into the cache through ItemCacheFactory.addDataset. It returns empty text for a
   * null handle, the invalid label message for an unparseable id, and the raw UUID string when the
   * fetch yields null or throws a TeamRepositoryException.
   */
  private String getDatasetName(final IDataSetDefinitionHandle dataSetDefinitionHandle)
  {
    if (Verification.isNonNull(dataSetDefinitionHandle) == false)
    {
      return ""; //$NON-NLS-1$
    }
    String uuid = dataSetDefinitionHandle.getItemId().getUuidValue();
    // Search datasets in system cache
    ICacheItem<ISystemDefinitionHandle> datasetHandleCacheItem = com.ibm.team.enterprise.systemdefinition.client.cache.ItemCacheFactory.getDatasetHandle(this.teamRepository, this.projectArea);
    if (datasetHandleCacheItem != null)
    {
      if (datasetHandleCacheItem.containsUuid(uuid))
      {
        // Entries in the handle cache are cast to ISystemDefinition to read their name.
        return ((ISystemDefinition)datasetHandleCacheItem.getUuid(uuid)).getName();
      }
    }
    // Search dataset definitions in system cache
    ICacheItem<IResourceDefinition> datasetCacheItem = com.ibm.team.enterprise.systemdefinition.client.cache.ItemCacheFactory.getDataset(this.teamRepository, this.projectArea);
    if (datasetCacheItem != null)
    {
      if (datasetCacheItem.containsUuid(uuid))
      {
        return ((IResourceDefinition)datasetCacheItem.getUuid(uuid)).getName();
      }
    }
    // Check if uid is valid
    try
    {
      // The parse serves only as a check. An exception of any kind ends the lookup with the
      // invalid label message, and no repository call is made.
      UUID.valueOf(uuid);
    }
    catch (Exception e)
    {
      return Messages.PackagingDetails_LabelProvider_Error_Invalid;
    }
    // Add dataset to dataset cache
    try
    {
      // A successful fetch adds the definition to the dataset cache, so a later lookup of the same
      // UUID is answered by the second cache search above.
      IResourceDefinition resourceDefinition = ItemCacheFactory.addDataset(this.teamRepository, this.projectArea, uuid);
      if (resourceDefinition == null)
      {
        return uuid;
      }
      return resourceDefinition.getName();
    }
    catch (TeamRepositoryException e)
    {
      e.printStackTrace();
      return uuid;
    }
  }

  /**
   * Returns the working copy with every edit applied so far, including edits made before a Cancel,
   * so callers should read it only after open() returns OK.
   */
  final public IPackagingDetail getDialogObject()
  {
    return this.packagingDetail;
  }
  
  /**
   * Checks run against the working copy, not the widgets. Each failure puts an error image on its
   * field and the dialog stays open; only a full pass calls the superclass to close with OK.
   */
  @Override
  protected void okPressed()
  {
    // Every basic check runs and marks its own field, so one OK press shows all basic errors at
    // once; ok only records whether any check failed.
    boolean ok = true;
    /*
     * Name
     */
    if (Verification.isNonBlank(this.packagingDetail.getName()) == false)
    {
      // A blank name is reported before the duplicate check, so the two name messages never show
      // together.
      setItemMessage(this.nameItem.decoration, Messages.PackagingDetails_Dialog_Error_Required_Name);
      ok = false;
    }
    else if (this.packagingDetailNames.contains(this.packagingDetail.getName()))
    {
      // An exact List.contains on the trimmed stored name. Example: "A1" clashes with an existing
      // "A1" but not with "a1".
      setItemMessage(this.nameItem.decoration, Messages.PackagingDetails_Dialog_Error_Original_Name);
      ok = false;
    }
    else
    {
      setItemMessage(this.nameItem.decoration, null);
    }
    /*
     * Id
     */
    if (Verification.isNonNull(this.packagingDetail.getId()) == false)
    {
      // The id is required; without it the id-dependent rules further down are skipped, because ok
      // is already false.
      setItemMessage(this.idItem.decoration, Messages.PackagingDetails_Dialog_Error_Required_Id);
      ok = false;
    }
    else
    {
      setItemMessage(this.idItem.decoration, null);
    }
    /*
     * Extension
     */
    if (this.packagingDetail.hasExtension())
    {
      // Extension is checked only when set. A comma anywhere is rejected outright; otherwise the
      // value must be one Packaging.containsExtension finds for the language definition. Example:
      // "a,b" fails with the NotValid message before any lookup.
      if (this.packagingDetail.getExtension().contains(","))
      {
        setItemMessage(this.extensionItem.decoration, Messages.PackagingDetails_Dialog_Error_NotValid_Extension);
        ok = false;
      }
      else
      {
        if (!Packaging.containsExtension(this.languageDefinition, this.packagingDetail.getExtension()))
        {
          setItemMessage(this.extensionItem.decoration, Messages.PackagingDetails_Dialog_Error_NotFound_Extension);
          ok = false;
        }
      }
    }
    else
    {
      setItemMessage(this.extensionItem.decoration, null);
    }
    /*
     * Folder
     */
    if (this.packagingDetail.hasFolder())
    {
      // Folder follows the same two steps as extension, using Packaging.containsFolder.
      if (this.packagingDetail.getFolder().contains(","))
      {
        setItemMessage(this.folderItem.decoration, Messages.PackagingDetails_Dialog_Error_NotValid_Folder);
        ok = false;
      }
      else
      {
        if (!Packaging.containsFolder(this.languageDefinition, this.packagingDetail.getFolder()))
        {
          setItemMessage(this.folderItem.decoration, Messages.PackagingDetails_Dialog_Error_NotFound_Folder);
          ok = false;
        }
      }
    }
    else
    {
      setItemMessage(this.folderItem.decoration, null);
    }
    /*
     * Distname
     */
    if (this.includeFileData)
    {
      // distname is optional: only a non-blank value is tested, and it fails when
      // Verification.isNonMemberName reports it is not a member name.
      if ((Verification.isNonBlank(this.packagingDetail.getDistname()) == true) && (Verification.isNonMemberName(this.packagingDetail.getDistname()) == true))
      {
        setItemMessage(this.distnameItem.decoration, Messages.PackagingDetails_Dialog_Error_MemberNm_Distname);
        ok = false;
      }
      else
      {
        setItemMessage(this.distnameItem.decoration, null);
      }
    }
    /*
     * Shipalias
     */
    if (this.includeFileData)
    {
      // Same optional member name rule for shipalias.
      if ((Verification.isNonBlank(this.packagingDetail.getShipalias()) == true) && (Verification.isNonMemberName(this.packagingDetail.getShipalias()) == true))
      {
        setItemMessage(this.shipaliasItem.decoration, Messages.PackagingDetails_Dialog_Error_MemberNm_Shipalias);
        ok = false;
      }
      else
      {
        setItemMessage(this.shipaliasItem.decoration, null);
      }
    }
    /*
     * RelfileOverride
     */
    if (this.includeFileData)
    {
      // Only a relfile override that is present is checked, and it must be positive; an unset
      // value passes.
      if ((Verification.isNonNull(this.packagingDetail.getRelfileOverride()) == true) && (this.packagingDetail.getRelfileOverride() <= 0))
      {
        setItemMessage(this.relfileOverrideItem.decoration, Messages.PackagingDetails_Dialog_Error_NotValid_RelfileOverride);
        ok = false;
      }
      else
      {
        setItemMessage(this.relfileOverrideItem.decoration, null);
      }
    }
    /*
     * Dependent on ID where ID==OBJ or SRC
     */
    if (ok && ((Id.OBJ_LITERAL.equals(this.packagingDetail.getId()) == true) || (Id.SRC_LITERAL.equals(this.packagingDetail.getId()) == true)))
    {
      /*
       * Mcstype
       */
      if (Verification.isNonNull(this.packagingDetail.getMcstype()) == false)
      {
        // These rules run only when every earlier check passed, so id-dependent errors appear on a
        // later OK press once the basic ones are resolved. For an OBJ or SRC id, mcstype,
        // processor, location, distlib and syslib must all be set.
        setItemMessage(this.mcstypeItem.decoration, Messages.PackagingDetails_Dialog_Error_Required_Parttype);
        ok = false;
      }
      else
      {
        setItemMessage(this.mcstypeItem.decoration, null);
      }
      /*
       * Processor
       */
      if (Verification.isNonNull(this.packagingDetail.getProcessor()) == false)
      {
        setItemMessage(this.processItem.decoration, Messages.PackagingDetails_Dialog_Error_Required_Process);
        ok = false;
      }
      else
      {
        setItemMessage(this.processItem.decoration, null);
      }
      /*
       * Location
       */
      if (Verification.isNonNull(this.packagingDetail.getLocation()) == false)
      {
        setItemMessage(this.locationItem.decoration, Messages.PackagingDetails_Dialog_Error_Required_Location);
        ok = false;
      }
      else
      {
        setItemMessage(this.locationItem.decoration, null);
      }
      /*
       * Distlib
       */
      if (Verification.isNonNull(this.packagingDetail.getDistlib()) == false)
      {
        setItemMessage(this.distlibItem.decoration, Messages.PackagingDetails_Dialog_Error_Required_Distlib);
        ok = false;
      }
      else
      {
        setItemMessage(this.distlibItem.decoration, null);
      }
      /*
       * Syslib
       */
      if (Verification.isNonNull(this.packagingDetail.getSyslib()) == false)
      {
        setItemMessage(this.syslibItem.decoration, Messages.PackagingDetails_Dialog_Error_Required_Syslib);
        ok = false;
      }
      else
      {
        setItemMessage(this.syslibItem.decoration, null);
      }
    }
    /*
     * Errors dependent on ID where ID==LST
     */
    if (ok && (Id.LST_LITERAL.equals(this.packagingDetail.getId())) == true)
    {
      /*
       * Mcstype
       */
      if (Verification.isNonNull(this.packagingDetail.getMcstype()) == true)
      {
        // For an LST id, location is the only data set that may be set, and mcstype, processor,
        // fmidoverride and the file data fields must all be absent.
        setItemMessage(this.mcstypeItem.decoration, Messages.PackagingDetails_Dialog_Error_NotAllow_Parttype);
        ok = false;
      }
      else
      {
        setItemMessage(this.mcstypeItem.decoration, null);
      }
      /*
       * Processor
       */
      if (Verification.isNonNull(this.packagingDetail.getProcessor()) == true)
      {
        setItemMessage(this.processItem.decoration, Messages.PackagingDetails_Dialog_Error_NotAllow_Process);
        ok = false;
      }
      else
      {
        setItemMessage(this.processItem.decoration, null);
      }
      /*
       * Binary
       */
      if ((Verification.isNonNull(this.packagingDetail.getBinary()) == true) && (this.packagingDetail.isBinary() == true))
      {
        // Binary fails only when it is set and true, so an explicit false or an unset flag passes.
        setItemMessage(this.binaryItem.decoration, Messages.PackagingDetails_Dialog_Error_NotAllow_Binary);
        ok = false;
      }
      else
      {
        setItemMessage(this.binaryItem.decoration, null);
      }
      /*
       * Fmidoverride
       */
      if (Verification.isNonNull(this.packagingDetail.getFmidoverride()) == true)
      {
        // Any fmidoverride value, set through the combo, is refused for LST.
        setItemMessage(this.fmidoverrideItem.decoration, Messages.PackagingDetails_Dialog_Error_NotAllow_Fmidoverride);
        ok = false;
      }
      else
      {
        setItemMessage(this.fmidoverrideItem.decoration, null);
      }
      /*
       * Distname
       */
      if (this.includeFileData)
      {
        if (Verification.isNonBlank(this.packagingDetail.getDistname()) == true)
        {
          setItemMessage(this.distnameItem.decoration, Messages.PackagingDetails_Dialog_Error_NotAllow_Distname);
          ok = false;
        }
        else
        {
          setItemMessage(this.distnameItem.decoration, null);
        }
      }
      /*
       * Shipalias
       */
      if (this.includeFileData)
      {
        if (Verification.isNonBlank(this.packagingDetail.getShipalias()) == true)
        {
          setItemMessage(this.shipaliasItem.decoration, Messages.PackagingDetails_Dialog_Error_NotAllow_Shipalias);
          ok = false;
        }
        else
        {
          setItemMessage(this.shipaliasItem.decoration, null);
        }
      }
      /*
       * RelfileOverride
       */
      if (this.includeFileData)
      {
        // Any stored relfile override fails for LST, including the default constant the spinner
        // listener stores for 0 when that constant is not null.
        if (Verification.isNonNull(this.packagingDetail.getRelfileOverride()) == true)
        {
          setItemMessage(this.relfileOverrideItem.decoration, Messages.PackagingDetails_Dialog_Error_NotAllow_RelfileOverride);
          ok = false;
        }
        else
        {
          setItemMessage(this.relfileOverrideItem.decoration, null);
        }
      }
      /*
       * Location
       */
      if (Verification.isNonNull(this.packagingDetail.getLocation()) == false)
      {
        // Location stays required for LST, as it is for OBJ and SRC.
        setItemMessage(this.locationItem.decoration, Messages.PackagingDetails_Dialog_Error_Required_Location);
        ok = false;
      }
      else
      {
        setItemMessage(this.locationItem.decoration, null);
      }
      /*
       * Distlib
       */
      if (Verification.isNonNull(this.packagingDetail.getDistlib()) == true)
      {
        setItemMessage(this.distlibItem.decoration, Messages.PackagingDetails_Dialog_Error_NotAllow_Distlib);
        ok = false;
      }
      else
      {
        setItemMessage(this.distlibItem.decoration, null);
      }
      /*
       * Syslib
       */
      if (Verification.isNonNull(this.packagingDetail.getSyslib()) == true)
      {
        setItemMessage(this.syslibItem.decoration, Messages.PackagingDetails_Dialog_Error_NotAllow_Syslib);
        ok = false;
      }
      else
      {
        setItemMessage(this.syslibItem.decoration, null);
      }
    }
    /*
     * All is okay, lets save it as a packaging detail
     */
    if (ok)
    {
      // Only here does the dialog close with OK; any failure leaves it open with the markers
      // showing.
      super.okPressed();
    }
  }

  /**
   * A message shows the standard error image from FieldDecorationRegistry with the message as its
   * description text. A null message hides the decoration, removes its image and shows it again,
   * so nothing is drawn for that field; every listener calls this with null so an old error
   * vanishes as soon as the field is edited.
   */
  private void setItemMessage(ControlDecoration controlDecoration, String message)
  {
    if (message != null)
    {
      controlDecoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
      controlDecoration.setDescriptionText(message);
    }
    else
    {
      controlDecoration.hide();
      controlDecoration.setImage(null);
      controlDecoration.show();
    }
  }
  
  /**
   * Called after each spinner change or clear; the null check covers dialogs built without file
   * data. A 0 is drawn in the background colour so it looks empty, and any other value takes the
   * name field's foreground as the normal text colour.
   */
  private void setRelfileOverrideItemForeGround()
  {
    if (this.relfileOverrideItem != null)
    {
      if (relfileOverrideItem.item.getSelection() == 0)
      {
        relfileOverrideItem.item.setForeground(relfileOverrideItem.item.getBackground());
      }
      else
      {
        relfileOverrideItem.item.setForeground(nameItem.item.getForeground());
      }
    }
  }
}
