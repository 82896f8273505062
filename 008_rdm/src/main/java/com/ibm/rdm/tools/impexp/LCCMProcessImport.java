package com.ibm.rdm.tools.impexp;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.PMOMgr;
import com.tivoli.twg.engine.TWGDatabase;
import com.tivoli.twg.log.TWGRas;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Process the import
 *
 */

public class LCCMProcessImport extends JFrame implements Runnable, ImportExportConst {
   
  /**
   * Progress bar components and the import data
   */

  private JProgressBar progressBar;
  private JLabel lbTitle;
  private JPanel paProgressBar;
  private JFrame myProgressBar; //ref to itself
  private RDMImportClientsMainPanel importRDMMainPanel;

  private ImportExportTable rdmImportTable;
  private boolean bLCCM; // this class is for lccm import only *
  

  protected void setIcon() {
    try {
      InputStream inputStream = getClass().getResourceAsStream("/com/ibm/rdm/template/base/rdm.gif");
      // Assumes available() gives the whole image size in one read.
      byte[] image = new byte[inputStream.available()];
      inputStream.read(image);
      setIconImage((new ImageIcon(image)).getImage());
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

 

  private final void ImportHandler() {
    Boolean bValid = new Boolean(true); // *set it to true to start with */
    // Not used by the loop below.
    long statn = 0x189L;

    PMOMgr managedObjMgr = new PMOMgr();

    ArrayList macList = managedObjMgr.getMacAddress(); // get the mac address in a array list

    // Rows come from the panel's count, which must not exceed the table's row count.
    for (int i = 0; i < importRDMMainPanel.rowCount; i++) {
      byte uuidData[] = new byte[16];
      byte newUUIDData[] = new byte[16];
      byte macData[] = new byte[6];
      String Name = null;

      try {

        // Rows flagged invalid are skipped and keep their status unchanged.
        if (rdmImportTable.getValidFlag(i).equals(bValid)) {

          // Needs both name and address columns from the header, or the row ends in the catch
          // block with error 1.
          Name = rdmImportTable.systemNameHeader.getElement(i);

          // conver the hex value mac to byte array
          toHexByte(rdmImportTable.macHeader.getElement(i), macData, 6);

          // copy the mac into the last six bytes of the uuid
          for (int k = 0; k < 6; k++)
            newUUIDData[k + 10] = macData[k];

          // The all-zero uuidData is passed; the array filled with the address above is not.
          Long pmoID = managedObjMgr.createPMO(Name, uuidData, macData, macList);
          if (pmoID == null) {
            if (TWGRas.isTraceEnabled(4294967296L))
              TWGRas.debug(4294967296L, new StringBuffer("LCCMProcessImport.ImportHandler() Error creating pmo for i=").append(i).toString());
            rdmImportTable.setStatusList(i, 1); // set error flag. id=1
            continue;
          }
          // With the database inactive the row gets no status, so it stays at 0 and is reported as
          // success.
          if (TWGDatabase.isActive()) {

            // Write the inventory
            Properties properties = createProperties(i, rdmImportTable.macHeader.getElement(i));
            long rc = managedObjMgr.writePMOInv(Name, pmoID.longValue(), properties);
            if (rc != 0) {
              if (TWGRas.isTraceEnabled(4294967296L))
                 TWGRas.debug(4294967296L, new StringBuffer("LCCMProcessImport.ImportHandler() LCCM Error writing inv. for i=").append(i).toString());
              rdmImportTable.setStatusList(i, 1); // set error flag. id=1
            } else
              rdmImportTable.setStatusList(i, 0); // all is ok: id=0
          } else {
                 if (TWGRas.isTraceEnabled(4294967296L))
                      TWGRas.debug(4294967296L, new StringBuffer("LCCMProcessImport.ImportHandler() Database not active error writing inv. for i=").append(i).toString());
          }
        }

      } catch (Exception ex) {
        rdmImportTable.setStatusList(i, 1); // set error flag. id=1
        TWGRas.error(4294967296L, new StringBuffer("Exception in import handler ").append(ex.getMessage()).toString());
      }
      // enable the progress bar
      setProgress(i + 1);
    } //for each row

    // Runs after all rows; the frame disposal fires the listener in the calling panel.
    managedObjMgr.deleteServiceNode();
    myProgressBar.dispose();
  } // ImportHandler

  // createProperties - builds the inventory properties for a row *
  private final Properties createProperties(int iRow, String macString) {
    Properties newPros = new Properties();
    int iCol = rdmImportTable.columnList.size();
    ColumnHeader ColHdr;

    for (int i = 0; i < iCol; i++) {
      ColHdr = rdmImportTable.getColumn(i);
      RdmDebug.debug(new StringBuffer("Column Header= ").append(ColHdr.directorDbName).toString());
      String sInv = ColHdr.directorDbName;
      // if the column is empty then ignore
      if (sInv.equals(""))
        continue;
      // The file gives RAM in MB; it is stored in KB, e.g. 64 becomes 65536. A bad number leaves
      // the property out.
      if (ColHdr.columnName.equals("RAMSIZE")) {
        // get in kb
        String ramValue = ColHdr.getElement(iRow);
        try {
          Integer ramSize = new Integer(ramValue);
          String strKb = String.valueOf(ramSize.intValue() * 1024);
          newPros.put(ColHdr.directorDbName, strKb);
        } catch (NumberFormatException Ex) {
          TWGRas.error(4294967296L, new StringBuffer("FileNotFoundException ").append(Ex.getMessage()).toString());
          Ex.printStackTrace();
        }
      } else {
        RdmDebug.debug(new StringBuffer(" name=\"").append(ColHdr.directorDbName).append("\" and value=\"").append(ColHdr.getElement(iRow)).append('"').toString());
        newPros.put(sInv, ColHdr.getElement(iRow));
      }
    }

    // The label is removed even if a column mapped to it.
    newPros.remove("TWG_MANAGED_OBJECT.LABEL.0");

    newPros.setProperty("TWG_NETWORK_ADAPTER.ADAPTER_INDEX.0", "0");
    newPros.setProperty("TWG_SYSTEM_BIOS.BIOS_INDEX.0", "0");
    newPros.setProperty("TWG_DISK.DISK_INDEX.0", "0");
    newPros.setProperty("TWG_DISK.DISK_TYPE.0", "HARDDISK");

     // Twenty zero digits followed by the 12 hex digit address make the 32 digit UUID string.
     newPros.setProperty("TWG_COMPONENT_ID.UUID.0",  "00000000000000000000"+macString);
    RdmDebug.debug(new StringBuffer("properties =").append(newPros).toString());
    return newPros;
  }

  // utillity routine to convert the hex value mac address
  // to byte values to be used in the beginning
  private final void toHexByte(String str, byte arryval[], int strlen) {
    int p = 0;
    int len = str.length();
    String temp = null;
    Integer tInt = new Integer(0);

    // beat the string to integer and assign to bytes starting from the end
    // to the start
    while (len > 0) {
      // Takes two hex digits at a time from the end, filling arryval backwards, e.g. "0A1B" gives
      // the last two bytes 0x0A and 0x1B; an odd length leaves one digit for the first pair.
      p = len - 2;
      // in case lenth goes < 0 then resett to 0
      if (p < 0) {
        p = 0;
      }
      temp = str.substring(p, len);
      tInt = 0;
      tInt = Integer.parseInt(temp, 16);
      // More than 2*strlen digits drive the index below zero and throw.
      arryval[--strlen] = (byte) tInt.intValue();
      len -= 2;
    }
  }

  /**
   * Run method for the thread
   * The run invoked by the start() for the thread
   */
  public void run() {
       // These values are unused; run only calls the import handler.
       System.currentTimeMillis();
       long startTime = 0;
       long examinedMillis = startTime;
       int total = 0;

    ImportHandler();
  }

  /**
   * setProgress- sets the value of the progress bar
   *
   * @param i
   *            - the new progress value
   */
  public void setProgress(int i) {
    progressBar.setValue(i);
  }

  /**
   * Initialize - Declare the components, set the icon and show the progress frame
   */

  public void Initialize() {
    setIcon();
    paProgressBar = new JPanel();
    // Update label
    lbTitle = new JLabel(importRDMMainPanel.importBundle.getMessage("LABEL_PROGRESS"));
    // The bar's maximum is the row count, since setProgress is called with i+1 after each row.
    progressBar = new JProgressBar(0, importRDMMainPanel.rowCount);
    // set the progress bar text to 0 to start with
    progressBar.setValue(0);
    progressBar.setStringPainted(true);
    paProgressBar.add(lbTitle);
    paProgressBar.add(progressBar);

    myProgressBar.getContentPane().add(paProgressBar);
    myProgressBar.pack();
    myProgressBar.setVisible(true);
  }

  /**
   * Private initFields method for LCCMProcessImport constructor
   */

  private final void initFields() {
    progressBar = null;
    lbTitle = null;
    paProgressBar = null;
    myProgressBar = null;
    importRDMMainPanel = null;

    rdmImportTable = null;
    bLCCM = false;
  }

  /**
   * Constructor for LCCMProcessImport
   */
  public LCCMProcessImport(RDMImportClientsMainPanel importRDMMainPanel) {
    initFields();
    // The progress frame is this window; disposing it ends the import from the panel's view.
    myProgressBar = this; // set myProgressBar to itself
    this.importRDMMainPanel = importRDMMainPanel;
    rdmImportTable = this.importRDMMainPanel.rdmImportTable;
    bLCCM = importRDMMainPanel.bLCCM;
    Initialize();
     
  } // Constructor
  
}
