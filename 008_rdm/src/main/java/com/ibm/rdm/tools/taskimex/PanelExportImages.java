package com.ibm.rdm.tools.taskimex;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.RdmUtilForLinux;
import com.ibm.rdm.base.CopyObserver;
import com.ibm.rdm.base.SimpleProgressDlg;
import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.template.base.RDMDataManager;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.datacommon.TemplateUtilInfo;
import com.ibm.rdm.template.taskcommon.CellRendererColumnSortTable;
import com.ibm.rdm.template.taskcommon.CheckBoxRendererFiltered;
import com.ibm.rdm.template.taskcommon.CheckBoxTable;
import com.ibm.rdm.template.taskcommon.CheckBoxTableControl;
import com.ibm.rdm.template.taskcommon.ColumnHeaderClicks;
import com.ibm.rdm.template.taskcommon.ColumnSorted;
import com.ibm.rdm.template.taskcommon.TableRowItemInfo;
import com.tivoli.twg.console.TWGConsoleColor;
import com.tivoli.twg.guilibs.TWGDirectoryChooser;
import com.tivoli.twg.guilibs.WindowAttributes;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.log.TWGRas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

public class PanelExportImages extends PanelExportImportBase implements RDMConstants
{

  //number of columns in the check box table
  private static int NUM_OF_TABLE_COLUMNS = 3;

  protected CheckBoxTable tbCheckBoxTable;

  protected TableRowItemInfo tableRowItemInfoObject;

  private ArrayList arrlFilesToProcess;

  //array list that holds all images read from the database
  private ArrayList arrlImages;

  //array list that holds all RDMTemplateUtil objects that have image type id fields
  private ArrayList arrlImageTypeIds;

  //array list that holds the TableRowItemInfo objects for the table
  private ArrayList arrlTableRowItemInfoObjects;

  //array list of template util objects
  private ArrayList arrlTemplateUtilObjs;

  private boolean bExportStarted;

  //if false no template items are in cbTemplateSelection
  private boolean bImageComboBoxLoaded;

  //will store the current state of image selection (active or inactive)
  private boolean bImageSelected;

  //if false the export is local
  private boolean bRemoteConsole;

  private boolean bSortAscending;

  //if false there are no items in the check box table
  private boolean bTableLoaded;

  //if true the local export path is validated before exporting
  private boolean bValidateLocalPath;

  //this keeps track if the user has pressed the cancel button while
  //the copy progress thread is exporting
  private CopyObserver observer;

  //this is the table model for the check box table
  private DefaultTableModel tmTableModel;

  //this service node is used for receiving export progress from the server
  private ExportProgressReceiver exportProgressReceiver;

  // this hashmap will hold the combination of template name and corresponding template id.
  private HashMap hmIndex;

  //contains import/export data received from server - used for doing file copy
  private ImportExportDataHolder importExportDataHolderToProcessFromServer;

  // object used for validating entries
  private ImportExportValidator validator;

  //will store the column the user has chosen to sort on
  private int iSortColumn;

  //the pane that will store all components for displaying the table
  private JScrollPane spTableScrollPane;

  private long lTotalFileSize;

  private String sFinalExportDirectory;

 // ///////////////////////////////////////////////////////////////////////////
 // COMPONENTS!
 // ///////////////////////////////////////////////////////////////////////////

  private JComboBox   cbTemplateSelection;

  private JLabel      lbExportName;
  private JLabel      lbExportPath;
  private JLabel      lbTemplateSelection;

  private JPanel      paHolder;
  private JPanel      paTable;

  private JButton     pbBrowse;
  private JButton     pbCancel;
  private JButton     pbHelp;
  private JButton     pbOK;
  private JButton     pbSelectAll;
  private JButton     pbSelectNone;

  private JTextArea taDescription;

  private JTextField  tfExportName;
  private JTextField  tfExportPath;

  //listener that updates the OK button state when the text fields change
  DocumentListener docListener;

  /**
   * This function should be called after the current panel created and before
   * any components or operation data being setup to determine if the current
   * operation can be performed or not.
   *
   * @return              true means there are data to operation on,
   *                      false otherwise.
   */
  private final boolean preparePanelDataInfo()
  {
    // RDM data must be obtained after getting into the actual
    // console implementation.
    rdmDataManager = new RDMDataManager(containingFrame);

    // Populate images; this has to be done after preparing view and
    // opening the database connection
    ArrayList arrlImagesFromDatabase = rdmDataManager.getAllRdmImagesFromDatabaseWithNLSImageType();
    ArrayList arrlTemplateUtilWithImages = rdmDataManager.getTemplateUtilWithImages();

    // Both lists must be non-empty. Images with no template to filter by, or templates with no
    // images, leave nothing to export.
    if ( (arrlImagesFromDatabase != null) && (arrlImagesFromDatabase.size() > 0) &&
         (arrlTemplateUtilWithImages != null) && (arrlTemplateUtilWithImages.size() > 0) )
    {
      arrlImages.addAll(arrlImagesFromDatabase);
      arrlImageTypeIds.addAll(arrlTemplateUtilWithImages);
      return true;
    }
    else
    {
      return false;
    }
  }

  private final void initPage()
  {
    //set up the GUI elements
    initComponents();

    tfExportPath.setEditable(true);

    pbOK.setEnabled(false);

    // Don't auto-size the Cancel button - instead it will
    // default to the original size.
    sizeCancelButton();


    // Construct the TableRowItemInfo array objects using the images
    // loaded from the database.  Assign default values and into the
    // array.
    setArrlTableRowItemInfoObjects(createArrayList());

    //use the array of table row item info objects to create the check box table
    createCheckBoxTable(getArrlTableRowItemInfoObjects());

    //load all the items into the combo box by looking at the image type ids
    loadImageComboBox();

    setupText();

    setMnemonicsAndAccelerators();

    //set up the fonts that will be used
    setFonts();

    //set up the colors
    setColors();

    //  associate the help context with "pbHelp"
    containingFrame.getHelpContext().addHelp(pbHelp, "ImportExport.PanelExportImages");

    //add the property change listener for the table
    tbCheckBoxTable.addPropertyChangeListener( new PropertyChangeListener()
    {
      public final void propertyChange ( PropertyChangeEvent pce )
      { tbCheckBoxTablePropertyChange(pce); }
    } );

    //if the user makes a change in the export name or path fields
    //determine if the OK button should be enabled
    addListenerToTextFields();

    addWindowListener();
  }

  /**
   * loads the cbTemplateSelection combo box with the "all" entry and
   * one entry per template that has images
   *
   * @param none
   * @return none
   */
  private final void loadImageComboBox()
  {
    String sAllTypes = nlsBundle.getMessage("CB_TEMPLATE_ALL");

    cbTemplateSelection.addItem(sAllTypes);
    String countAllName = sAllTypes;

    //this count will be used to determine what image type ids the main
    //combo box will display
    Integer countAllVal = new Integer(0);

    hmIndex.put(countAllName, countAllVal);

    String sName;

    // A template id of 0 is never listed, because it matches the starting value of iIndexLast.
    // That same 0 is the key value for the "all" entry.
    int iIndexLast = 0;
    int iIndex;

    //go through the arrlImageTypeIds objects and load the combo box
    for (Iterator iter = arrlImageTypeIds.iterator();iter.hasNext();){
      TemplateUtilInfo tempUtilOj = (TemplateUtilInfo) iter.next();
      //get the template id from the TemplateUtilInfo object
      iIndex = tempUtilOj.getTemplateId();

      //don't list multiple entries of the same template id
      if(iIndex == iIndexLast)
        continue;
      iIndexLast = iIndex;

      //get the nls name from the TemplateUtilInfo object
      sName = tempUtilOj.getNLSTemplateName();

      //add the NLS name to the combo box
      cbTemplateSelection.addItem(sName);

      Integer temp = new Integer(iIndex);

      hmIndex.put(sName, temp);
    }

    bImageComboBoxLoaded = true;
  }


  /**
   * this will construct a array list of TableRowItemInfo objects
   * the array list objects will all be constructed to default values
   *
   * @param none
   * @return arrayList of TableRowItemInfo objects
   */
  private final  ArrayList createArrayList()
  {
    ArrayList arrl = new ArrayList();

    for (Iterator iter = arrlImages.iterator();iter.hasNext();){
      RdmImageInfo tempImageObj = (RdmImageInfo) iter.next();

      tableRowItemInfoObject = new TableRowItemInfo(tempImageObj.getTemplateId(),
                                                    tempImageObj.getImageId(),
                                                    tempImageObj.getImageTypeId(),
                                                    tempImageObj.getImageTypeNLSName(),
                                                    tempImageObj.getExternalName(),
                                                    tempImageObj.getDescription(),
                                                    false);
      arrl.add(tableRowItemInfoObject);
    }

    return arrl;
  }

  /**
   * This function will be used to set up all the text on the panel.
   * This function will also be used when the locale has been changed
   * and assures all text is assigned with the current locale
   * @param None
   * @return None
   */
  private final void setupText()
  {
    containingFrame.setTitle(nlsBundle.getMessage("TITLE_EXPORT_IMAGES"));

    taDescription.setText(nlsBundle.getMessage("TA_EXPORT_IMAGES"));

    lbTemplateSelection.setText(nlsBundle.getMessage("LB_TEMPLATE_SELECTION"));
    pbSelectAll.setText(nlsBundle.getMessage("PB_SELECT_ALL"));
    pbSelectNone.setText(nlsBundle.getMessage("PB_SELECT_NONE"));

    lbExportName.setText(nlsBundle.getMessage("LB_EXPORT_NAME"));

    lbExportPath.setText(nlsBundle.getMessage("LB_EXPORT_PATH"));
    pbBrowse.setText(nlsBundle.getMessage("PB_BROWSE"));

    pbOK.setText(nlsBundle.getMessage("PB_OK"));
    pbCancel.setText(nlsBundle.getMessage("PB_CANCEL"));
    pbHelp.setText(nlsBundle.getMessage("PB_HELP"));
  }

  private final void setMnemonicsAndAccelerators()
  {
    // set the mnemonics for the buttons
    pbSelectAll.setMnemonic( nlsBundle.getMessage("PB_SELECT_ALL_HK").charAt(0)  );
    pbSelectNone.setMnemonic( nlsBundle.getMessage("PB_SELECT_NONE_HK").charAt(0)  );

    lbTemplateSelection.
           setDisplayedMnemonic( nlsBundle.getMessage("LB_TEMPLATE_SELECTION_HK").charAt(0) );
    lbTemplateSelection.setLabelFor(cbTemplateSelection);

    lbExportName.
           setDisplayedMnemonic( nlsBundle.getMessage("LB_EXPORT_NAME_HK").charAt(0) );
    tfExportName.setFocusAccelerator(nlsBundle.getMessage("LB_EXPORT_NAME_HK").charAt(0));

    lbExportPath.
           setDisplayedMnemonic( nlsBundle.getMessage("LB_EXPORT_PATH_HK").charAt(0) );
    tfExportPath.setFocusAccelerator(nlsBundle.getMessage("LB_EXPORT_PATH_HK").charAt(0));

    pbBrowse.setMnemonic( nlsBundle.getMessage("PB_BROWSE_HK").charAt(0)  );
    pbOK.setMnemonic( nlsBundle.getMessage("PB_OK_HK").charAt(0)  );
    pbCancel.setMnemonic( nlsBundle.getMessage("PB_CANCEL_HK").charAt(0)  );
    pbHelp.setMnemonic( nlsBundle.getMessage("PB_HELP_HK").charAt(0)  );
  }



  /**
   * set up the fonts used for the panel
   *
   * @param none
   * @return none
   */
  private final void setFonts()
  {
    Font boldFont = new Font("Dialog",Font.BOLD,12);
    Font plainFont = new Font("Dialog",Font.PLAIN,12);

    taDescription.setFont( boldFont );

    lbTemplateSelection.setFont( plainFont);
    pbSelectAll.setFont(plainFont);
    pbSelectNone.setFont(plainFont);

    lbExportName.setFont( plainFont );

    lbExportPath.setFont( plainFont );
    pbBrowse.setFont(plainFont);

    pbOK.setFont(plainFont);
    pbCancel.setFont(plainFont);
    pbHelp.setFont(plainFont);
  }

  /**
   * This function sets the colors used for displaying the panel
   *
   * @param none
   * @return none
   */
  private final void setColors()
  {

    WindowAttributes wa = containingFrame.getTaskActivator().getMainConsole().getWindowAttributes();

    //check to see if the window attributes are not initialized
    if( wa == null )    return;

    Color pageBgn = wa.getAppearanceColor(7);
    Color textColor = wa.getAppearanceColor(3);
    Color bgnBar = wa.getAppearanceColor(2);

    TWGConsoleColor buttonBgnColor = TWGConsoleColor.getControlColor();
    TWGConsoleColor buttonTextColor = TWGConsoleColor.getControlTextColor();

    setBackground( pageBgn );

    paHolder.setBackground( bgnBar );

    //components
    taDescription.setBackground(bgnBar);
    taDescription.setForeground(textColor);

    lbTemplateSelection.setBackground( bgnBar);
    lbTemplateSelection.setForeground( textColor );

    cbTemplateSelection.setBackground(Color.white);
    cbTemplateSelection.setForeground( buttonTextColor );


    pbSelectAll.setBackground(buttonBgnColor);
    pbSelectAll.setForeground(buttonTextColor);
    pbSelectNone.setBackground(buttonBgnColor);
    pbSelectNone.setForeground(buttonTextColor);

    lbExportName.setBackground( bgnBar);
    lbExportName.setForeground( textColor );

    tfExportName.setForeground( textColor);


    lbExportPath.setBackground( bgnBar);
    lbExportPath.setForeground( textColor );


    pbBrowse.setBackground(buttonBgnColor);
    pbBrowse.setForeground(buttonTextColor);


    pbOK.setBackground(buttonBgnColor);
    pbOK.setForeground(buttonTextColor);
    pbCancel.setBackground(buttonBgnColor);
    pbCancel.setForeground(buttonTextColor);
    pbHelp.setBackground(buttonBgnColor);
    pbHelp.setForeground(buttonTextColor);

  }

  /**
   * This function adds a listener to the tfExportName and tfExportPath text fields
   *
   * @param none
   * @return none
   */
  private final void addListenerToTextFields()
  {
    tfExportName.getDocument().addDocumentListener(docListener);
    tfExportPath.getDocument().addDocumentListener(docListener);
  }

  /**
   * when ok is hit this method will begin the exporting of rdm images
   *
   * @param none
   * @return
   */
  public void startExport()
  {
    //This is because the user can use the cbTemplateSelection box to select an image
    //type but only export certain images listed in that part of the table.  NOT ALL
    //OF THE IMAGES

    //Store the images that are selected:
    ArrayList arrlSelectedImages = new ArrayList();

    //String to store the external name of that image
    String sSelectedImage;

    for(Iterator iter = getArrlTableRowItemInfoObjects().iterator();iter.hasNext();){
      // Selection is matched by image external name, not by id. Every image sharing a checked
      // image's name is exported, and a name checked twice adds its images twice.
      TableRowItemInfo tempInfo = (TableRowItemInfo) iter.next();

      if(tempInfo.getChecked()){
        sSelectedImage = tempInfo.getName();
        //loop through all the rdm images and add all that match the selected image
        for(Iterator iterImages = arrlImages.iterator();iterImages.hasNext();){
          RdmImageInfo tempInfoImage = (RdmImageInfo)iterImages.next();
          if(sSelectedImage.equals(tempInfoImage.getExternalName())){
            arrlSelectedImages.add(tempInfoImage);
          }
        }
      }
    }

    //if no images were selected the size will be 0, else store the images
    //that were selected to be exported.
    ArrayList arrlImagesToExport = arrlImages;
    if(arrlSelectedImages.size() != 0){
      arrlImagesToExport = arrlSelectedImages;
    }

    //do exported name validation
    //MSname validation
    validator = new ImportExportValidator();

    if (!validator.validateMSFileName(tfExportName.getText()))
    {
      RdmDebug.debug("Validate export name " + tfExportName.getText());
      JOptionPane.showMessageDialog(containingFrame,
      nlsBundle.getMessage("ErrorInvalidExportnameMsg"));
      return;
    }


    String sImageExportName = tfExportName.getText();
    String sExportPath = tfExportPath.getText();


    // Both flags start true and are cleared only when a directory is chosen from source location 1
    // in the browse dialog. For that choice every path check below is skipped.
    if (bRemoteConsole || bValidateLocalPath)
    {
      RdmDebug.debug("In remote console check.");
      //make sure is not going to floppy drive
      if (RdmUtil.isFloppyDisk(sExportPath))
      {
        JOptionPane.showMessageDialog(containingFrame,
        nlsBundle.getMessage("RDMIE042E"),
        nlsBundle.getMessage("ErrorTitle"),
        JOptionPane.ERROR_MESSAGE);
        return;
      }

      //make sure path exists
      if (!validator.doesPathExist(sExportPath))
      {
        RdmDebug.debug("Export path does not exist, therefore no need to check for final export directory since that is export path\\export name.");
        JOptionPane.showMessageDialog(containingFrame,
        nlsBundle.getMessage("PathNotExist"),
        nlsBundle.getMessage("ErrorTitle"),
        JOptionPane.ERROR_MESSAGE);
        return;
      }

      RdmDebug.debug("Local path exists.");

      //check to see if this is a valid path
      if (!RdmUtilForLinux.isLinuxPath(sExportPath))
      {
        RdmDebug.debug("Valid WINDOWS path - local.");
        if (!validator.isAbsolutePath(sExportPath))
        {
          // A bare drive such as "C:" is not absolute. It is accepted and gets a separator
          // appended, giving a path like "C:\".
          if (!((sExportPath.length() == 2) && (sExportPath.charAt(1) == ':')))
          {
            RdmDebug.debug("Not an absolute windows path, the length is NOT 2, and second char is NOT a colon.");
            JOptionPane.showMessageDialog(containingFrame,
            nlsBundle.getMessage("PathNotExist"),
            nlsBundle.getMessage("ErrorTitle"),
            JOptionPane.ERROR_MESSAGE);
            return;
          }
          else
          {
            RdmDebug.debug("Not an absolute windows path, the length of the dir is 2, and second char is a colon.");
            String sTempExportPath = sExportPath + File.separator;
            sExportPath = RdmUtilForLinux.correctFileSeparatorFromPath(sTempExportPath);
          }
        }
      }

      // The export lands in a subdirectory named after the export, for example "C:\exports" plus
      // "imgs" gives "C:\exports\imgs".
      sFinalExportDirectory = sExportPath + File.separator + sImageExportName;

      //check to see if the path exists that includes export name
      if (validator.doesPathExist(sFinalExportDirectory))
      {
        RdmDebug.debug("Export path with export name is " + sFinalExportDirectory);
        RdmDebug.debug(sFinalExportDirectory + " already exists.  Need to show msg box.");

        //launch msg box
        showDuplicateFileMsgBox(tfExportName,true);
        //depending on the button hit in msg box
        if(!isVisible() || bChange){
          //enable all buttons
          enableAllButtons();
          return;
        }
      }
    }

    //file name
    //destination dirctory
    imexDataHolder.addListOfImageInfos(arrlImagesToExport);
    imexDataHolder.setFileName( sImageExportName );
    imexDataHolder.setDestinationDir(sExportPath);
    imexDataHolder.setImageExport(true);
    if(this.bRemoteConsole)   imexDataHolder.setRemoteConsole(true);

    bExportStarted = true;

    // Show File Copy Progress dialog; registered copy observer object to
    // receive file copy progress
    Point relativePt;

    relativePt = containingFrame.getLocation();

    progressDlg = new SimpleProgressDlg( containingFrame,
                                         relativePt,
                                         nlsBundle.getMessage("ExportImageProgress"),
                                         nlsBundle.getMessage("PrepareFileCopy"),
                                         nlsBundle.getMessage("ExportImageProgressSuccessful"),
                                         GetWindowAttributes());

    //set the location
    progressDlg.setLocation(relativePt.x + 30, relativePt.y + 30);
    progressDlg.setCancelReceiver( this );
    // Cancel stays disabled until progress of at least 1 percent is reported, which is when it
    // gets enabled.
    progressDlg.disableCancel();
    progressDlg.show();

    disableAllButtonsExclHelp();

    // The timestamp makes the feedback service node name distinct per export, and the server uses
    // this name to send progress.
    sServiceNodeProgress = "ExportProgress" + String.valueOf(System.currentTimeMillis());

    //store this service node in the import export data holder
    //this will be used by the server to send progress
    imexDataHolder.setServiceNodeForFeedback(sServiceNodeProgress);

    try
    {
      exportProgressReceiver = new ExportProgressReceiver(this, this, sServiceNodeProgress);
    }
    catch(BadServiceNodeImplException BadServiceNodeImplEx)
    {
      RdmDebug.error(BadServiceNodeImplEx.getMessage());
    }
    catch(ServiceNodeClosedException ServiceNodeClosedEx)
    {
      RdmDebug.error(ServiceNodeClosedEx.getMessage());
    }
    catch(ServiceNodeException ServiceNodeEx)
    {
      RdmDebug.error(ServiceNodeEx.getMessage());
    }

    // If the constructor above threw, exportProgressReceiver is still null here and creation
    // is treated as failed.
    if (exportProgressReceiver == null || !exportProgressReceiver.Create())
    {
      RdmDebug.debug("problem creating Service Node " + sServiceNodeProgress);
      JOptionPane.showMessageDialog(containingFrame,
      nlsBundle.getMessage("ServiceNodeCreationErr"),
      nlsBundle.getMessage("ErrorTitle"),
      JOptionPane.ERROR_MESSAGE);
      progressDlg.setVisible(false);
      this.setVisible(false);
      ( (JFrame) this.getTopLevelAncestor() ).dispose();
      return;
    }

    setServiceNode(exportProgressReceiver);
    exportProgressReceiver.setExportImagesProgress(this);

    // call the close verification in the subclass, thus the specific logic of changing
    // page is defined at subclass.
    if ( subclassVerfiyOnClose() )
      ( (JFrame) this.getTopLevelAncestor() ).dispose();

    // export images command
    sendCommandToServer(16729L, 1);
  }

  private final void sizeCancelButton()
  {
    int height = 25;
    int width = 87;

    pbCancel.setPreferredSize( new Dimension( width, height) );
    pbCancel.setMaximumSize( new Dimension( width, height ) );
    pbCancel.setMinimumSize( new Dimension( width, height ) );
  }

  // This method is called from within the constructor to
  // initialize the form.
  private final void initComponents()
  {
    paHolder = new JPanel();
    taDescription = new JTextArea();
    lbTemplateSelection = new JLabel();
    cbTemplateSelection = new JComboBox();
    pbSelectAll = new JButton();
    pbSelectNone = new JButton();
    lbExportName = new JLabel();
    tfExportName = new JTextField();
    lbExportPath = new JLabel();
    tfExportPath = new JTextField();
    pbBrowse = new JButton();
    paTable = new JPanel();
    pbOK = new JButton();
    pbCancel = new JButton();
    pbHelp = new JButton();

    GridBagConstraints gridConstraints;

    setLayout(new GridBagLayout());

    setPreferredSize(new Dimension(590, 440));
    setMinimumSize(new Dimension(590, 440));
    setMaximumSize(new Dimension(0, 0));
    paHolder.setLayout(new GridBagLayout());

    paHolder.setBorder(new BevelBorder(BevelBorder.RAISED));
    taDescription.setWrapStyleWord(true);
    taDescription.setLineWrap(true);
    taDescription.setEditable(false);
    taDescription.setFont(new Font("Dialog", 0, 12));
    taDescription.setText("taDescription");
    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 0;
    gridConstraints.gridy = 0;
    gridConstraints.gridwidth = 4;
    gridConstraints.fill = GridBagConstraints.BOTH;
    gridConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridConstraints.insets = new Insets(10, 10, 10, 10);
    paHolder.add(taDescription, gridConstraints);

    lbTemplateSelection.setText("lbTemplateSelection");
    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 0;
    gridConstraints.gridy = 1;
    gridConstraints.gridwidth = 4;
    gridConstraints.fill = GridBagConstraints.BOTH;
    gridConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridConstraints.insets = new Insets(0, 10, 0, 10);
    paHolder.add(lbTemplateSelection, gridConstraints);

    cbTemplateSelection.setPreferredSize(new Dimension(200, 21));
    cbTemplateSelection.setMinimumSize(new Dimension(200, 21));
    cbTemplateSelection.setMaximumSize(new Dimension(0, 0));
    cbTemplateSelection.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        cbTemplateSelectionActionPerformed(evt);
      }
    });

    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 0;
    gridConstraints.gridy = 2;
    gridConstraints.gridwidth = 2;
    gridConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridConstraints.weightx = 1.0;
    gridConstraints.insets = new Insets(5, 10, 5, 0);
    paHolder.add(cbTemplateSelection, gridConstraints);

    pbSelectAll.setText("pbSelectAll");
    pbSelectAll.setPreferredSize(new Dimension(107, 25));
    // set a preferred size and limit BUTTON SIZE
    pbSelectAll.setMaximumSize(new Dimension(107, 25));
    pbSelectAll.setMinimumSize(new Dimension(107, 25));

    pbSelectAll.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        pbSelectAllActionPerformed(evt);
      }
    });

    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 2;
    gridConstraints.gridy = 2;
    gridConstraints.anchor = GridBagConstraints.NORTHEAST;
    gridConstraints.insets = new Insets(5, 10, 5, 0);
    paHolder.add(pbSelectAll, gridConstraints);

    pbSelectNone.setText("pbSelectNone");
    pbSelectNone.setPreferredSize(new Dimension(107, 25));
    // set a preferred size and limit BUTTON SIZE
    pbSelectNone.setMaximumSize(new Dimension(107, 25));
    pbSelectNone.setMinimumSize(new Dimension(107, 25));

    pbSelectNone.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        pbSelectNoneActionPerformed(evt);
      }
    });

    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 3;
    gridConstraints.gridy = 2;
    gridConstraints.anchor = GridBagConstraints.NORTHEAST;
    gridConstraints.insets = new Insets(5, 5, 5, 10);
    paHolder.add(pbSelectNone, gridConstraints);

    lbExportName.setText("lbExportName");
    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 0;
    gridConstraints.gridy = 4;
    gridConstraints.gridwidth = 4;
    gridConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridConstraints.insets = new Insets(10, 10, 0, 10);
    paHolder.add(lbExportName, gridConstraints);

    tfExportName.setPreferredSize(new Dimension(200, 21));
    tfExportName.setMaximumSize(new Dimension(200, 21));
    tfExportName.setMinimumSize(new Dimension(200, 21));
    tfExportName.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        tfExportNameActionPerformed(evt);
      }
    });

    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 0;
    gridConstraints.gridy = 5;
    gridConstraints.gridwidth = 2;
    gridConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridConstraints.insets = new Insets(5, 10, 0, 10);
    paHolder.add(tfExportName, gridConstraints);

    lbExportPath.setText("lbExportPath");
    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 0;
    gridConstraints.gridy = 6;
    gridConstraints.gridwidth = 4;
    gridConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridConstraints.insets = new Insets(10, 10, 0, 10);
    paHolder.add(lbExportPath, gridConstraints);

    tfExportPath.setPreferredSize(new Dimension(200, 21));
    tfExportPath.setMaximumSize(new Dimension(200, 21));
    tfExportPath.setMinimumSize(new Dimension(200, 21));
    tfExportPath.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        tfExportPathActionPerformed(evt);
      }
    });

    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 0;
    gridConstraints.gridy = 7;
    gridConstraints.gridwidth = 3;
    gridConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridConstraints.insets = new Insets(5, 10, 10, 0);
    paHolder.add(tfExportPath, gridConstraints);

    pbBrowse.setText("pbBrowse");
    pbBrowse.setPreferredSize(new Dimension(107, 25));
    // set a preferred size and limit BUTTON SIZE
    pbBrowse.setMaximumSize(new Dimension(107, 25));
    pbBrowse.setMinimumSize(new Dimension(107, 25));

    pbBrowse.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        pbBrowseActionPerformed(evt);
      }
    });

    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 3;
    gridConstraints.gridy = 7;
    gridConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridConstraints.insets = new Insets(5, 5, 10, 10);
    paHolder.add(pbBrowse, gridConstraints);


    paTable.setLayout(new GridBagLayout());

    paTable.setBackground(new Color(255, 255, 255));
    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 0;
    gridConstraints.gridy = 3;
    gridConstraints.gridwidth = 4;
    gridConstraints.fill = GridBagConstraints.BOTH;
    gridConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridConstraints.weighty = 1.0;
    gridConstraints.insets = new Insets(0, 10, 0, 10);
    paHolder.add(paTable, gridConstraints);

    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 0;
    gridConstraints.gridy = 0;
    gridConstraints.gridwidth = 3;
    gridConstraints.fill = GridBagConstraints.BOTH;
    gridConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridConstraints.weighty = 1.0;
    gridConstraints.insets = new Insets(10, 10, 10, 10);
    add(paHolder, gridConstraints);

    pbOK.setText("pbOK");
    pbOK.setPreferredSize(new Dimension(87, 25));
    // set a preferred size and limit BUTTON SIZE
    pbOK.setMaximumSize(new Dimension(87, 25));
    pbOK.setMinimumSize(new Dimension(87, 25));
    pbOK.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        pbOKActionPerformed(evt);
      }
    });

    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 0;
    gridConstraints.gridy = 1;
    gridConstraints.anchor = GridBagConstraints.SOUTHEAST;
    gridConstraints.weightx = 1.0;
    gridConstraints.insets = new Insets(0, 5, 10, 0);
    add(pbOK, gridConstraints);

    pbCancel.setText("pbCancel");
    pbCancel.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        pbCancelActionPerformed(evt);
      }
    });

    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 1;
    gridConstraints.gridy = 1;
    gridConstraints.anchor = GridBagConstraints.SOUTHEAST;
    gridConstraints.insets = new Insets(0, 5, 10, 0);
    add(pbCancel, gridConstraints);

    pbHelp.setText("pbHelp");
    pbHelp.setPreferredSize(new Dimension(87, 25));
    // set a preferred size and limit BUTTON SIZE
    pbHelp.setMaximumSize(new Dimension(87, 25));
    pbHelp.setMinimumSize(new Dimension(87, 25));
    pbHelp.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent evt) {
        pbHelpActionPerformed(evt);
      }
    });

    gridConstraints = new GridBagConstraints();
    gridConstraints.gridx = 2;
    gridConstraints.gridy = 1;
    gridConstraints.anchor = GridBagConstraints.SOUTHEAST;
    gridConstraints.insets = new Insets(0, 5, 10, 10);
    add(pbHelp, gridConstraints);

  }

  private final ArrayList getArrlTableRowItemInfoObjects()
  { return arrlTableRowItemInfoObjects; }

  private final void setArrlTableRowItemInfoObjects(ArrayList arrl)
  { arrlTableRowItemInfoObjects = arrl; }


  /**
   * this will create the check box table.  It requires the following:
   * 1. a model - DefaultTableModel (use getter to get the model)
   * 2. A ColumnModel - TableColumnModel
   * 3. A TableColumn - TableColumn
   *
   */
  protected void createCheckBoxTable(ArrayList arrlRowItems)
  {
    ArrayList arrDefaultButtons = new ArrayList();
    //Must be a String[] since used in TableModel
    String [] sColumnNames = new String [NUM_OF_TABLE_COLUMNS];

    /**
     * create an corresponding Icon for sorting
     */
    ImageIcon icon;

    //row number used for table row loop
    int iRow;

    //set the column headings in the table
    sColumnNames[0] = nlsBundle.getMessage("CN_IMAGE_NAME");
    sColumnNames[1] = nlsBundle.getMessage("CN_IMAGE_TYPE");
    sColumnNames[2] = nlsBundle.getMessage("CN_IMAGE_DESCRIPTION");

    /**
     * This will describe the table.  The table will populate the check box column
     * with the image names.
     */
    tbCheckBoxTable = new CheckBoxTable(arrlRowItems, NUM_OF_TABLE_COLUMNS);
    tbCheckBoxTable.setAutoCreateColumnsFromModel(false);

    tbCheckBoxTable.getTableHeader().addMouseListener(new MyColumnHeaderClicks(this));

    for(int i = 0; i < NUM_OF_TABLE_COLUMNS; i++)
    {
      //the first column is the default set column
      if(i == 0){
        icon = new ImageIcon("/com/ibm/rdm/template/base/Ascending.jpg");
        arrDefaultButtons.add(i,new JButton(sColumnNames[0], icon));
      }
      else{
        //The icon is set for all other columns
        icon = new ImageIcon("/com/ibm/rdm/template/base/UnsortedBlank.jpg");
        arrDefaultButtons.add(i,new JButton(sColumnNames[i], icon));
      }
        //set the preferred size of the button
        ((JButton)arrDefaultButtons.get(i)).setPreferredSize( new Dimension(87, 20) );
        ((JButton)arrDefaultButtons.get(i)).setVerticalTextPosition(JButton.CENTER);
        ((JButton)arrDefaultButtons.get(i)).setHorizontalTextPosition(JButton.LEFT);
        //set the header renderer
        tbCheckBoxTable.getColumnModel().getColumn(i).setHeaderRenderer(new CellRendererColumnSortTable());
        //set the actual header value
        tbCheckBoxTable.getColumnModel().getColumn(i).setHeaderValue(arrDefaultButtons.get(i));
    }
    //revalidate the header to ensure all header renderers are setup correctly
    tbCheckBoxTable.getTableHeader().revalidate();

    //create the custom check box cell renderer that check box in the cell
    CheckBoxRendererFiltered checkBoxRenderer = new CheckBoxRendererFiltered(arrlTableRowItemInfoObjects);
    //set the cell renderer for the first column
    tbCheckBoxTable.getColumnModel().getColumn(0).setCellRenderer(checkBoxRenderer);

    tmTableModel = tbCheckBoxTable.getTableModel();
    // The CheckBoxTable model starts with one row, which is removed here before the real rows are
    // added. An empty model here would make removeRow throw.
    tmTableModel.removeRow(0);

    for (iRow = 0; iRow < arrlRowItems.size(); iRow++)
    {
      //get the next object
      TableRowItemInfo rowItem = (TableRowItemInfo) arrlTableRowItemInfoObjects.get(iRow);
      String sName = ( (TableRowItemInfo) arrlRowItems.get(iRow) ).getName();
      boolean bChecked = ( (TableRowItemInfo) arrlRowItems.get(iRow) ).getChecked();

      CheckBoxTableControl checkBoxControl = new CheckBoxTableControl(sName, bChecked);
      String sValue = ( (TableRowItemInfo) arrlRowItems.get(iRow) ).getValue();
      String sDescription = ( (TableRowItemInfo) arrlRowItems.get(iRow) ).getDescription();

      Object [] arrValues = new Object[] { checkBoxControl, sValue, sDescription };

      tmTableModel.addRow(arrValues);
      // The table row is stored on the item so that clicks and sorting can map a visible row back
      // to its item.
      rowItem.setTableRow(iRow);
    }

    //set the scroll pane for the table
    spTableScrollPane = new JScrollPane(tbCheckBoxTable);

    /*
     * This will force the scroll pane to fill the space given to it.
     */

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
      //set the constraints of the grid bag
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

    /*
     * this is so the table fills the space allocated
     */
    paTable.add(spTableScrollPane,gridBagConstraints);
    tbCheckBoxTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    //set the boolean letting the property change handler know the table loaded
    bTableLoaded = true;

    // The table starts sorted ascending on the name column, which matches the Ascending icon on
    // column 0 above.
    sortTableRows((DefaultTableModel) tbCheckBoxTable.getModel(), 0, true);
    paTable.validate();
  }


   /**
    * this method will sort the table rows of the model given to it
    * this method will also change the arraylist to match the table sort
    *
    * @param dtm, the table model to sort
    * @param iColumn, the column to sort on
    * @param bOrder, true for ascending, false for descending
    * @return None
    */
  public void sortTableRows(DefaultTableModel dtm, int iColumn, boolean bOrder)
  {
    //store the column passed into this method to sort the table
    iSortColumn = iColumn;
    bSortAscending = bOrder;

    Vector dataVector = dtm.getDataVector();

    //will hold string vector objects from the original unsorted table
    Vector vOldValues[] = new Vector[dataVector.size()];
    // This snapshots the row order before sorting. An item's old table row indexes into this array
    // to find its row Vector, which the hashtable then maps to the new position.
    dataVector.toArray(vOldValues);

    Collections.sort(dataVector, new ColumnSorted(iColumn, bOrder));

    //after the table has been sorted, the order of the arrlTableRowItemInfoObjects needs to be
    //rearranged.
    //the way to do that is to find the correct order the objects are sorted and then
    //put that int into the table row location of arrlTableRowItemInfoObjects
    //The way done:
    //create a Hastable where the table row is assigned to the value from dataVector.elementAt
    //this will tell which of the original table row was placed at element at i in dataVector

    Hashtable ht = new Hashtable();
    for(int i = 0; i < dataVector.size(); i++){
      // Keys are the row Vectors after sorting, so each maps to its new index. The lookup below
      // only works because the Vectors in vOldValues are the very same objects now reordered in
      // dataVector. Vector hashes by content, so two rows with identical cells collapse to one key
      // and both items get the same new row.
      ht.put(dataVector.elementAt(i),new Integer(i));
    }

    Iterator iter = arrlTableRowItemInfoObjects.iterator();

    while(iter.hasNext()){
      //assign all the arrlTableRowItemInfoObj table row locations
      TableRowItemInfo tempInfo = (TableRowItemInfo) iter.next();

      //if the object is not displayed do not continue
      if(tempInfo.getTableRow() == TableRowItemInfo.NOT_DISPLAYED_IN_TABLE) continue;

      //get the hashtable value where the old vector value that used to go a specific table
      //row is placed in dataVector
      tempInfo.setTableRow( ((Integer)ht.get(vOldValues[tempInfo.getTableRow()])).intValue() );
    }

    // A structure change is fired rather than a data change so the header renderers are rebuilt
    // along with the reordered rows.
    dtm.fireTableStructureChanged();
  }

  /**
    * the method will reduce the table rows to accept info objects that flag
    * will be displayed or not.  Some images may not apply to all the templates
    * (i.e. template 3 may not contain any images that are represented by template 5)
    *
    * @param String sTemplateName, the name that will be used as the key in
    *                               hash map for the integer value of the name
    * @param ArrayList arrlInfoObjects,  the arraylist of  tableRowItemInfo objects to choose from
    * @return None
    */
  private final void reloadImageTable(String sTemplateName, ArrayList arrlInfoObjects)
  {

    int iRow = 0;

    //row count of the table
    int iRowCount = tbCheckBoxTable.getRowCount();

    // Rows are removed from the end down, so the indexes still to be removed stay valid.
    for(int i = iRowCount; i > 0; i--){
      tmTableModel.removeRow(i - 1);
    }

    //this will be used to find the object in hashmap that matches the template
    Integer iMapTemplateValue;

    //clear all the values that are flaged to display
    clearRowValues();

    //loop through the row item objects and add the ones that belong
    //to the selected template
    for (Iterator iter = arrlInfoObjects.iterator();iter.hasNext();){
      //get the next object
      TableRowItemInfo rowItem = (TableRowItemInfo)iter.next();

      //the template id of this object
      int iTemplateId = rowItem.getTemplateId();

      //get the integer value to determine if the selection name matches
      iMapTemplateValue = ((Integer)hmIndex.get(sTemplateName));

      // If a combo name is missing from hmIndex, no rows are shown at all.
      if(iMapTemplateValue == null) continue;

      int iMapTemplateIdVal = iMapTemplateValue.intValue();

      // if "ALL TEMPLATES" was selected or the strings match
      //add to the table (if no images belong to that template then they
      //should not be added
      if(iTemplateId == iMapTemplateIdVal || iMapTemplateIdVal == 0){

        //get the image name
        String sName = rowItem.getName();

        //get the checker box info.  since nothing has been changed just get it
        //from table row object
        boolean bChecked = rowItem.getChecked();

        //set the first column to display as a check box
        CheckBoxTableControl checkBoxControl = new CheckBoxTableControl(sName,bChecked);

        //get the value column from the row item
        String sValue = rowItem.getValue();

        String sDescription = rowItem.getDescription();
        //add the table row
        tmTableModel.addRow(new Object[]{checkBoxControl,sValue,sDescription});

        // set the row the item will display in
        rowItem.setTableRow( iRow++ );
      }
    }

    //resort the object with the recent displayed table
    sortTableRows(tmTableModel, iSortColumn, bSortAscending);

    //validate that the table has been reloaded and is ausable and displayable
    paTable.validate();
  }

  /**
    * when the user selects a different combo box listing it will reload the table
    *
    * @param event, newImageSelection - selects the image
    * @return None
    */
  private final void cbTemplateSelectionActionPerformed(ActionEvent event)
  {
    //if the cbTemplateSelection has been loaded
    if (bImageComboBoxLoaded)
    {
      //reload the image table based on the name within the String returned by cbTemplateSelection
      reloadImageTable((String) cbTemplateSelection.getItemAt(cbTemplateSelection.getSelectedIndex()),
                       getArrlTableRowItemInfoObjects());
    }
    else
    {
      return;
    }
  }


  private final void pbSelectAllActionPerformed(ActionEvent evt)
  {
    TableRowItemInfo info;
    ArrayList arrlInfoObjectsReduced = getArrlTableRowItemInfoObjects();
    for(int i=0;i<arrlInfoObjectsReduced.size();i++)
    {
      info = (TableRowItemInfo)arrlInfoObjectsReduced.get(i);

      //the table row val will not be initialized if it only has a value when
      //the table is reloaded
      if( info.getTableRow() == TableRowItemInfo.NOT_DISPLAYED_IN_TABLE){
        continue;
      }
      else{
        info.setChecked(true);
      }
    }

    //the table must be reloaded
    reloadImageTable((String) cbTemplateSelection.getItemAt(cbTemplateSelection.getSelectedIndex()),
                     arrlInfoObjectsReduced);
    bImageSelected = true;

    toggleButtonState();
  }

  private final void pbSelectNoneActionPerformed(ActionEvent evt)
  {
    TableRowItemInfo info;
    ArrayList arrlInfoObjectsReduced = getArrlTableRowItemInfoObjects();
    for(int i=0;i<arrlInfoObjectsReduced.size();i++)
    {
      info = (TableRowItemInfo)arrlInfoObjectsReduced.get(i);

      //the table row val will not be initialized if it only has a value when
      //the table is reloaded
      if( info.getTableRow() == TableRowItemInfo.NOT_DISPLAYED_IN_TABLE){
        continue;
      }
      else{
        info.setChecked(false);
      }
    }

    //the table must be reloaded
    reloadImageTable((String) cbTemplateSelection.getItemAt(cbTemplateSelection.getSelectedIndex()),
                     arrlInfoObjectsReduced);
    bImageSelected = false;

    toggleButtonState();
  }

  private final void clearRowValues(){
    //clear all the values for the arraylist
    ArrayList arrl = getArrlTableRowItemInfoObjects();

    for (int i = 0; i < arrl.size(); i++)
    {
      //get the individual row item object
      TableRowItemInfo arrlRowItem = (TableRowItemInfo) arrl.get(i);
      arrlRowItem.setTableRow(TableRowItemInfo.NOT_DISPLAYED_IN_TABLE);
    }
  }

  /**
   * This is to flag when a cell has been pressed.  This method is somewhat of a hack
   * due to the fact that the JFCS have not added functionality for that particular
   * type of listener.
   *
   * The only way it could be implemented without some type of hack was to reload the
   * table each time a check box setting is changed.
   *
   */
  private final void tbCheckBoxTablePropertyChange(PropertyChangeEvent evt)
  {
    if (bTableLoaded)
    {
      ArrayList arrl = getArrlTableRowItemInfoObjects();
      int iRow = tbCheckBoxTable.getSelectedRow();

      //the row is -1 when the table has been reloaded
      if (iRow > -1)
      {
        TableRowItemInfo arrlRowItem;

        //find the element number that corresponds with the proper display
        //row selected.  Rows in the table will be deleted so the row hit
        //will not be linked to the order within t he array it created it.
        for (int i = 0; i < arrl.size(); i++)
        {
          //get the individual row item object
          arrlRowItem = (TableRowItemInfo) arrl.get(i);
          // The visible row index is matched against each item's stored table row, not its list
          // position. Filtering and sorting make the two differ.
          if (arrlRowItem.getTableRow() == iRow)
          {
            //This navigates the check box selection
            if (arrlRowItem.getChecked())
            {
              arrlRowItem.setChecked(false);
            }
            else
            {
              arrlRowItem.setChecked(true);
            }
            //this should be the only item on the array that needs to have it's flag changed
            break;
          }
        }
      }

      //validate that the table has been reloaded and is ausable and displayable
      paTable.validate();

      // loop through all the rows to determine if any images are selected
      bImageSelected = false;

      Vector vec = tbCheckBoxTable.getTableModel().getDataVector();

      Enumeration rows = vec.elements();
      Vector vRowData;

      while(rows.hasMoreElements())
      {
        //the first element of each row is its CheckBoxTableControl
        vRowData = (Vector)rows.nextElement();

        //if this image is selected stop looking through the table values
        if ( ((CheckBoxTableControl)vRowData.get(0)).getCheckedState() )
        {
          bImageSelected = true;
          break;
        }
      }

      toggleButtonState();
    }
    else
      return;
  }


  private final void tfExportNameActionPerformed(ActionEvent evt)
  {

  }

  private final void tfExportPathActionPerformed(ActionEvent evt)
  {

  }

  private final void pbBrowseActionPerformed(ActionEvent evt)
  {
    //title for the browse dialog
    String sTitle = nlsBundle.getMessage("TITLE_SELECT_LOCATION");

    final TWGDirectoryChooser fileChooser =
          new TWGDirectoryChooser(containingFrame, sTitle);

    fileChooser.setInitialSourceLocation(0);
    fileChooser.setVisible (true)  ;

    String sImageLocation;

    if (fileChooser.getDirectory() != null)
    {
      //the twgDC uses '/' for path separator
      //the console can not handle this.  Must replace with File.separatorChar
      sImageLocation = fileChooser.getDirectory().replace('/', java.io.File.separatorChar);
      tfExportPath.setText(sImageLocation);

      // Source location 1 turns the local path checks off. Other locations leave the flags as they
      // were.
      if (fileChooser.getSourceLocation() == 1)
      {
        //for this source location the path checks in startExport are skipped
        bRemoteConsole = false;
        bValidateLocalPath = false;
      }
    }
  }

  private final void pbHelpActionPerformed(ActionEvent evt)
  {

  }

  private final void pbCancelActionPerformed(ActionEvent evt)
  {
    //the task activator must be enabled and the status bar must be cleared
    containingFrame.consoleCancel();

    //closing the frame
    this.setVisible(false);

    //this will get the top level frame and dispose of it
    ( (JFrame) this.getTopLevelAncestor()).dispose();
  }

  private final void pbOKActionPerformed(ActionEvent evt)
  {
    startExport();
  }

  /**
   * This method will analyze the information in set within this panels components
   * and determine whether the OK button should be enabled or not.
   *
   * @param None
   * @return None
   */
  private final void toggleButtonState()
  {
    boolean bEnableOKButton = false;

    // OK needs a non-empty name, a non-empty path and at least one visible checked image.
    if (tfExportName.getDocument().getLength() > 0 &&
        tfExportPath.getDocument().getLength() > 0 &&
        bImageSelected                               )
    {
      bEnableOKButton = true;
    }

    pbOK.setEnabled(bEnableOKButton);
  }

  /**
   * this is a common method that will be used to disable the ok, cancel, browse and
   * selection buttons, leaving help enabled
   * will only be used when the export data is searched for and export file copy has started
   */
  private final void disableAllButtonsExclHelp(){
    pbOK.setEnabled(false);
    pbCancel.setEnabled(false);
    pbBrowse.setEnabled(false);

    //the options thaty also need to be disabled:
    pbSelectAll.setEnabled(false);
    pbSelectNone.setEnabled(false);

  }

  /**
   * this is a common method that will be used to enable the ok, cancel, browse and
   * selection buttons again
   */
  private final void enableAllButtons(){
      pbOK.setEnabled(true);
      pbCancel.setEnabled(true);
      pbBrowse.setEnabled(true);

      //the options thaty also need to be enabled:
      pbSelectAll.setEnabled(true);
      pbSelectNone.setEnabled(true);  }

    /**
     * cancels the running export, either on the server or in the local file copy
     */
    public void cancelProgress(){
      // With a remote console the copy runs locally, so stopping the observer is enough. Otherwise
      // the cancel goes to the server through the feedback node.
      if (!bRemoteConsole)
        // image export progress cancel command
        sendCommandToExportServer(16730L, true);
      else if (observer != null){
          observer.setStop(true);
          cancelComplete();
      }
    }

    public void showDuplicateFileMsgBox(boolean bShow){
      super.showDuplicateFileMsgBox(tfExportName,bShow);
    }

    private final void startCopy(){
     observer = new ConsoleCopyProgressThread(this);

     observer.setImportExportType(1);

     long lDiskSpaceAvailable = ImportExportUtil.getDiskSpaceAvailable(
                                                 importExportDataHolderToProcessFromServer.getDestinationDir(),
                                                 false,
                                                 containingFrame,
                                                 true);

     long lTotalFileSize = importExportDataHolderToProcessFromServer.getTotalFileSize();

     // The copy is refused before it starts if the free space reported for the destination is too
     // small for the server-reported total size.
     if ( !ImportExportUtil.isEnoughDiskSpace(lDiskSpaceAvailable, lTotalFileSize)){
       String sErrorMsg = nlsBundle.getMessage("RDMIE008E");
       observer.copyFailed(sErrorMsg);
       RdmDebug.error("ERROR"+sErrorMsg);
       return;
     }
     ////////////////////////////////////////////////////
     //// Do file copy
     ////////////////////////////////////////////////////
     ImportExportUtil.doExport(1,
                               importExportDataHolderToProcessFromServer,
                               observer, containingFrame);
    }

    protected void handleDirOverwrite()
    {
      disableAllButtonsExclHelp();

      // If not a remote console then ask the server to delete the
      // directory; else directly delete
      if (!bRemoteConsole)
        sendCommandToExportServer( 16740L,
                                   false);  // bSynchronous
      else
        RdmUtil.deleteTree(sFinalExportDirectory);
    }

  /**
   * sends a command to the export server through the progress service node
   */
  private final void sendCommandToExportServer(long lCommand, boolean bSynchronous){
    // send command to server though ServiceNode queue
    Command commandObj = new Command(lCommand);
    // The destination is the feedback node name with "TEH" in front, so it must match the name the
    // server registered.
    commandObj.SetDestinationAddress("TEH" + imexDataHolder.getServiceNodeForFeedback());
    try
    {
      if (bSynchronous)
        exportProgressReceiver.SendCommand(commandObj);
      else
        exportProgressReceiver.SendAsynchCommand(commandObj);
    }
    catch (InterruptedException InterruptedEx)
    {
      RdmDebug.error("error sending command to service node TEH" + imexDataHolder.getServiceNodeForFeedback(), InterruptedEx);
    }
    catch (ServiceNodeClosedException ServiceNodeClosedEx)
    {
      RdmDebug.error("error sending command to service node TEH" + imexDataHolder.getServiceNodeForFeedback(), ServiceNodeClosedEx);
    }
    catch (ServiceNodeException ServiceNodeEx)
    {
      RdmDebug.error("error sending command to service node TEH" + imexDataHolder.getServiceNodeForFeedback(), ServiceNodeEx);
    }
  }

  /**
   * this method will initialize all the fields for the page
   *
   * @param None
   * @return None
   */
  private final void initFields(){
    arrlImages = new ArrayList();
    arrlImageTypeIds = new ArrayList();
    arrlTemplateUtilObjs = new ArrayList();

    bExportStarted = false;
    bImageComboBoxLoaded = false;
    bImageSelected = false;
    // Defaults to remote console with local path validation on, so startExport checks the path
    // unless browsing turned these off.
    bRemoteConsole = true;
    bSortAscending = true;
    bTableLoaded = false;
    bValidateLocalPath = true;

    observer = null;
    exportProgressReceiver = null;
    hmIndex = new HashMap();
    importExportDataHolderToProcessFromServer = null;
    validator = null;

    iSortColumn = 0;

    // Any edit to the name or path text recomputes whether OK is enabled.
    docListener = new DocumentListener(){
      public final void changedUpdate(DocumentEvent evt){ toggleButtonState();}
      public final void insertUpdate(DocumentEvent evt){toggleButtonState();}
      public final void removeUpdate(DocumentEvent evt){toggleButtonState();}
    };
  }

  /**
   * Copy progress thread that reports the local file copy progress
   * of the export to this panel.
   */
  static class ConsoleCopyProgressThread extends BaseCopyProgressThread
  {
    PanelExportImages panelExportImages;

    public ConsoleCopyProgressThread(PanelExportImages panel)
    {
      // Call parent class
      super(true);

      panelExportImages = panel;

    }

    public void sendProgressOrMessage( int iPercentDone,
                                       int iMessageCode,
                                       String sMessage)
    {
      switch ( iMessageCode )
      {

        // progress
        case 8236:
          panelExportImages.setPercentProgress(iPercentDone);

          // As with server progress, Cancel and the in-progress text only appear once at least 1
          // percent is done.
          if (iPercentDone >= 1)
          {
            // Instruct TWG File Copy Progress Dialog to enable "Cancel" button
            panelExportImages.progressDlg.enableCancel();

            // Display "File copy in progress..."
            panelExportImages.progressDlg.getTaMessageDescription().
                   setText( panelExportImages.nlsBundle.getMessage("FileCopyInProgress") );
          }

          break;

        // success
        case 8237:
          panelExportImages.setPercentProgress(iPercentDone);
          panelExportImages.exportImportComplete();
          return;

        // failed
        case 8248:
          panelExportImages.setErrorMsg(sMessage);
          return;

        // duplicate name
        case 8249:
          panelExportImages.showDuplicateFileMsgBox(true);
          return;

        case 8250:
          panelExportImages.setErrorMsg(sMessage);
          return;

        // cancelled
        case 8258:
          panelExportImages.cancelComplete();
          return;

        // message
        case 8273:
          // This shows the panel's stored error message, not the sMessage passed in.
          panelExportImages.displayMessage(panelExportImages.sErrorMsg);
          break;
      }
    }
  }


  /**
   * Service node that receives the export progress commands
   * sent by the server
   */
  static class ExportProgressReceiver extends ServiceNode
  {
    /**
     * outerPanel is set by both constructors, but panelExportImages is set only by the
     * three-argument constructor or setExportImagesProgress. The handlers below use both.
     */
    final PanelExportImages outerPanel;
    PanelExportImages panelExportImages;
    boolean bError;

    void setExportImagesProgress(PanelExportImages panelExportImages)
    {
      this.panelExportImages = panelExportImages;
    }

    public boolean CommandReceived(Command commandObj)
    {
      if (TWGRas.isTraceEnabled(4294967296L))
        TWGRas.entry(4294967296L,"ExportProgressReceiver.CommandReceived()" + (int)commandObj.CommandCode() );

      RdmDebug.debug("ExportProgressReceiver CommandCode " + commandObj.CommandCode());

      //data holder object that is passed back and forth between client and server
      ImportExportDataHolder importExportDataHolderToProcess = null;

      switch ((int) commandObj.CommandCode())
      {
        // start the local file copy
        case 8266:
          try
          {
            // If the payload can't be read it stays null and the command is ignored, apart from
            // the logged error.
            importExportDataHolderToProcess = (ImportExportDataHolder)commandObj.GetObjectFromInputParm(0); // Object
          }
          catch (ObjectStreamException ose)
          {
            RdmDebug.error("ObjectStreamException "+ose.getMessage());
          }
          catch (ClassNotFoundException cnfe)
          {
            RdmDebug.error("ClassNotFoundException"+cnfe.getMessage());
          }

          if(importExportDataHolderToProcess != null){
            panelExportImages.importExportDataHolderToProcessFromServer = importExportDataHolderToProcess;
            panelExportImages.startCopy();
          }
          break;
        // percent done
        case 8236:
          try
          {
            importExportDataHolderToProcess = (ImportExportDataHolder)commandObj.GetObjectFromInputParm(0); // Object
          }
          catch (ObjectStreamException ose)
          {
            RdmDebug.error("ObjectStreamException "+ose.getMessage());
          }
          catch (ClassNotFoundException cnfe)
          {
            RdmDebug.error("ClassNotFoundException"+cnfe.getMessage());
          }
          if(importExportDataHolderToProcess != null){
            RdmDebug.debug("about to call ExportProgress");
            int iPercentDone = importExportDataHolderToProcess.getIPercentDone();
            panelExportImages.setPercentProgress( iPercentDone );

            if( iPercentDone >= 1 )
            {
              //instruct TWG File Copy Progress Diaog to enable "Cancel" button
              panelExportImages.progressDlg.enableCancel();

              //display "File copy in progress ..."
              panelExportImages.progressDlg.getTaMessageDescription().
                                                setText(  outerPanel.nlsBundle.getMessage("FileCopyInProgress") );

            }
          }
          break;
        // completed
        case 8237:
          try
          {
            importExportDataHolderToProcess = (ImportExportDataHolder)commandObj.GetObjectFromInputParm(0); // Object
          }
          catch (ObjectStreamException ose)
          {
            RdmDebug.error("ObjectStreamException "+ose.getMessage());
          }
          catch (ClassNotFoundException cnfe)
          {
            RdmDebug.error("ClassNotFoundException"+cnfe.getMessage());
          }
          if(importExportDataHolderToProcess != null){
            panelExportImages.setPercentProgress(importExportDataHolderToProcess.getIPercentDone());
            panelExportImages.exportImportComplete();
          }
          break;

        // send message
        case 8273:
          try
          {
            importExportDataHolderToProcess = (ImportExportDataHolder)commandObj.GetObjectFromInputParm(0); // Object
          }
          catch (ObjectStreamException ose)
          {
            RdmDebug.error("ObjectStreamException "+ose.getMessage());
          }
          catch (ClassNotFoundException cnfe)
          {
            RdmDebug.error("ClassNotFoundException"+cnfe.getMessage());
          }
          if(importExportDataHolderToProcess != null){
            String sMessage = importExportDataHolderToProcess.getErrorMsg();
            panelExportImages.displayMessage(sMessage);
          }
          break;

        // failed
        case 8248:
          try
          {
            importExportDataHolderToProcess = (ImportExportDataHolder)commandObj.GetObjectFromInputParm(0); // Object
          }
          catch (ObjectStreamException ose)
          {
            RdmDebug.error("ObjectStreamException "+ose.getMessage());
          }
          catch (ClassNotFoundException cnfe)
          {
            RdmDebug.error("ClassNotFoundException"+cnfe.getMessage());
          }
          if(importExportDataHolderToProcess != null){
            String sMessage = importExportDataHolderToProcess.getErrorMsg();
            panelExportImages.setErrorMsg(sMessage);
          }
          break;
        case 8250:
          try
          {
            importExportDataHolderToProcess = (ImportExportDataHolder)commandObj.GetObjectFromInputParm(0); // Object
          }
          catch (ObjectStreamException ose)
          {
            RdmDebug.error("ObjectStreamException "+ose.getMessage());
          }
          catch (ClassNotFoundException cnfe)
          {
            RdmDebug.error("ClassNotFoundException"+cnfe.getMessage());
          }
          if(importExportDataHolderToProcess != null){
            String sMessage = importExportDataHolderToProcess.getErrorMsg();
            panelExportImages.setErrorMsg(sMessage);
          }
          break;
        // duplicate name
        case 8249:
          try
          {
            importExportDataHolderToProcess = (ImportExportDataHolder)commandObj.GetObjectFromInputParm(0); // Object
          }
          catch (ObjectStreamException ose)
          {
            RdmDebug.error("ObjectStreamException "+ose.getMessage());
          }
          catch (ClassNotFoundException cnfe)
          {
            RdmDebug.error("ClassNotFoundException"+cnfe.getMessage());
          }
          if(importExportDataHolderToProcess != null){
            importExportDataHolderToProcess.getErrorMsg();

            // The dialog here is shown with false. Buttons are re-enabled only when bChange is set
            // afterwards.
            outerPanel.showDuplicateFileMsgBox(false);

            if(outerPanel.bChange){
              panelExportImages.enableAllButtons();
            }
          }
          break;
        // cancelled
        case 8258:
          // no object payload to read in
          panelExportImages.cancelComplete();
          break;

        default:
          // unknown command
          TWGRas.error(4294967296L, "RDMServiceNode.CommandReceived() unknown command:" + (int)commandObj.CommandCode());

          // mark the command as not supported
          commandObj.SetReturnCode(8195L);
          break;
      }

      if (TWGRas.isTraceEnabled(4294967296L))
        TWGRas.exit(4294967296L,"RDMServiceNode.CommandReceived()");
      return true;
    }

    /**
     * this method will initialize all the fields for the receiver
     *
     * @param None
     * @return None
     */
    private final void initFields(){
      bError = false;
    }

    ExportProgressReceiver(PanelExportImages panel)
      throws BadServiceNodeImplException, ServiceNodeClosedException,
             ServiceNodeException{
      super();
      outerPanel = panel;
      initFields();
    }

    public ExportProgressReceiver(PanelExportImages panel, PanelExportImages panelImages, String serviceNodeName)
        throws BadServiceNodeImplException, ServiceNodeClosedException,
        ServiceNodeException
    {
      super(serviceNodeName);

      outerPanel = panel;
      initFields();
      panelExportImages = panelImages;

      if (TWGRas.isTraceEnabled(4294967296L))
        TWGRas.entryExit(4294967296L,"ExportProgressReceiver.ExportProgressReceiver()");
    }
  }

  public PanelExportImages(TemplateManager templateManager)
                                    throws NoUIDataException
  {
              super( templateManager );
              // Fields are created before preparePanelDataInfo, which adds into arrlImages and
              // arrlImageTypeIds.
              initFields();
              // call preparePanelDataInfo() which will prepare the data
              // which will tell if the App can go to next page.
              if (! preparePanelDataInfo() )
                  // there are no images for this operation
                     throw new NoUIDataException( nlsBundle.getMessage("TITLE_EXPORT_IMAGES") ,
                                                  nlsBundle.getMessage("NO_IMAGES_TO_SELECT") );

              // some operation must be done after get into actual console implemenetation,
              initPage();
  }

  /**
   * This private class is used to manage the events thrown based on where the user
   * has clicked on the column header.  This is used for table sorting
   *
   */
  private static class MyColumnHeaderClicks extends ColumnHeaderClicks
  {
    final PanelExportImages outerPanel;
    /**
     * sorts the table as a temporary change - does not change the values within the
     * tableRowItemInfoObjects
     *
     */
    public void sortTableRows(DefaultTableModel dtm, int iColumn, boolean bOrder)
    {
       outerPanel.sortTableRows(dtm, iColumn, bOrder);
    }

    private MyColumnHeaderClicks(PanelExportImages panel)
    {outerPanel=panel;}
  }

} // class ExportImages
