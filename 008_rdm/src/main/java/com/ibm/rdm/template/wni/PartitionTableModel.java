package com.ibm.rdm.template.wni;

import com.ibm.rdm.template.base.ParamValidator;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.datacommon.TaskDiskPartitionInfo;

import java.awt.Toolkit;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * The model that represents the data for the file system partitions.
 *
 */
class PartitionTableModel extends AbstractTableModel implements TaskCommonConstants  {

  public int getColumnCount() {
    return 5; // Disk, Partition, File System, Unit of Size, Size
  }
  /**
   * Returns the name of the column appearing in the view column positions.
   *
   * @param index is the column in the view being queried
   * @return the name of the column
   * @see #getColumnName
   */
  public String getColumnName(int index){
    switch(index) {
      case 0: return nlsBundle.getMessage("WNI_PanelPartition_cnDisk");
      case 1: return nlsBundle.getMessage("WNI_PanelPartition_cnPartition");
      case 2: return nlsBundle.getMessage("WNI_PanelPartition_cnFileSystem");
      case 3: return nlsBundle.getMessage("WNI_PanelPartition_cnUnitOfSize");
      case 4: return nlsBundle.getMessage("WNI_PanelPartition_cnSize");
      default: return new String("Unrecognized Column");
    }//endswich
  }


  /**
   * Returns the class of the values in the given column.
   *
   * @param columnIndex is the coumn location of an item
   * @return the type of the class located at the coulmn location
   */
  public Class getColumnClass(int columnIndex) {
    switch (columnIndex) {
      case 0:
      case 1:
        // Resolving the array class and taking its component type yields Integer; the result is
        // cached in a static field on first use.
        return (integerClass == null) ? (integerClass = classForName("[Ljava.lang.Integer;",false)): integerClass;
      case 2:
      case 3:
        // Columns 2 and 3 both hold StringIntPair items, so they share one cached class.
        return (stringIntPairClass == null) ? (stringIntPairClass = classForName("[Lcom.ibm.rdm.template.wni.StringIntPair;",false)): stringIntPairClass;
      case 4: return (integerClass == null)?(integerClass = classForName("[Ljava.lang.Integer;",false)):integerClass;
      default: return (objectClass == null)?(objectClass = classForName("[Ljava.lang.Object;",false)):objectClass;
    }
  }


  /**
   * Returns whether the given cell can be edited. The size column is not editable
   * when the unit of size is "all available".
   * @param row is the row location of an item
   * @param col is the coumn location of an item
   * @return true if the cell is editable
   * @see #setValueAt(Object, int, int)
   */
  public boolean isCellEditable(int row, int col) {
    switch( col ) {
      case 0: //disk number.
      case 1: //partition number.
        return false;
      case 2: //partition fileSystem
      case 3: //unit
        return true;
      case 4: //size
        // Editability of the size depends on the unit column of the same row.
        Object sizeUnit = getValueAt(row,3); //StringIntPair
        // An unexpected unit value beeps and locks the size cell rather than guessing.
        if( !(sizeUnit instanceof StringIntPair) ) {
          Toolkit.getDefaultToolkit().beep();
          return false;
        }//end if
        // Unit value 2 means all available space, which has no size to type.
        if( ((StringIntPair)sizeUnit).valueOf() == 2 ) { //all available
          return false;
        }//end if
        else {
          return true;
        }//end else
      default:
        return false;
    }
  }

  public int getRowCount() {
    // Rows map one to one onto the panel's partition list, in the panel's order.
    return paPartition.getDiskPartitionCount(); //number of partitions
  }


  /**
   * Returns the value shown in the given cell.
   *
   * @param row is the row location of an item
   * @param col is the coumn location of an item
   * @return the value of the cell
   */
  public Object getValueAt(int row, int col) {
    TaskDiskPartitionInfo entry = paPartition.getDiskPartition(row);
    switch( col ) {
      case 0: //disk
        return new Integer(entry.getDiskNumAsInt());
      case 1: //partition
        return new Integer(entry.getPartitionNum());
      case 2: //fs
        return paPartition.partitionFileSystemItem(entry.getPartitionFS()); //this would return a StringInt pair
      case 3: //unit
        return paPartition.partitionUnitOfSizeItem(entry.getPartitionSizeUnit()); //this would return a StringIntPair
      case 4://size
        // For unit 2 the size cell shows a localized label instead of a number, so the column can
        // hold a String.
        if( entry.getPartitionSizeUnit() == 2 ) { //all available
          //Return the string that represents all available... "All avaliable".
          return new String(nlsBundle.getMessage("WNI_PanelPartition_cbiAllAvailable"));
        }//endif
        else {
          return new Integer(entry.getPartitionSize());
        }//endelse
      // Unknown columns return a plain marker string rather than throwing.
      default: return new String("Column unrecognized");
    }
  }


  /**
   * Values of the wrong type fall through to the update event, which redraws the cell from the
   * unchanged entry.
   */
  public void setValueAt(Object aValue, int row, int col) {
    //get the partition that is to be updated.
    TaskDiskPartitionInfo entry = paPartition.getDiskPartition(row);

    switch( col ) {
      case 0: //disk
        //bad user never will get here
        Toolkit.getDefaultToolkit().beep();
        // Columns 0 and 1 are never editable, so reaching here only beeps.
        return;
      case 1: //partition
        //bad user never will get here.
        Toolkit.getDefaultToolkit().beep();
        return;
      case 2: //partition fileSystem
        if( !(aValue instanceof StringIntPair) ) {
          break; //exit switch statement and fire table changed.
        }//end if
        StringIntPair tempPair = (StringIntPair)aValue;
        if( tempPair.valueOf() == entry.getPartitionFS() ) {
          // An unchanged value returns without firing an update event.
          return;
        }//end if
        entry.setPartitionFS(tempPair.valueOf());
        break;
      case 3: //unit
        if( !(aValue instanceof StringIntPair) ) {
          break; //exit switch statement and fire table changed.
        }//end if
        tempPair = (StringIntPair)aValue;
        if( tempPair.valueOf() == entry.getPartitionSizeUnit() ) {
          return;
        }//end if
        if( tempPair.valueOf() == 2 ) { //all available
          //check to be sure rule is not broken.
          int otherRow = paPartition.findAllAvailableSpacePartition(entry.getDiskNumAsInt());
          // Only one partition per disk may use all available space; the found row is compared
          // with this entry's partition number.
          if( (otherRow != -1) && (otherRow != entry.getPartitionNum()) ) {
            //Rule is being broken.  Indicate this to the user.
            //Alert the user.
            JOptionPane.showMessageDialog(null,
              nlsBundle.getMessage("RDM_validateError_LimitOneAllAvailableSizePerDisk"),
              nlsBundle.getMessage("RDM_MESSAGE_VALIDATION_ERROR"),
              JOptionPane.ERROR_MESSAGE);
          }//end if
          else {
            //RULE OK.  Update the entry properly.
            entry.setPartitionSizeUnit(2); //all avaiable
            // Size 0 marks that no explicit size is set while the unit is all available.
            entry.setPartitionSize(0); //allow this to get reset when it is set correctly.
          }//end else
        }//end if
        else {
          entry.setPartitionSizeUnit(tempPair.valueOf());
          // Leaving all available with size 0 gets a default of 4000 so the size cell shows a
          // number.
          if(entry.getPartitionSize() == 0) {
            entry.setPartitionSize(4000);
          }//end if
        }//end else
        //Must update the table.
        fireTableCellUpdated(row,4);
        break;
      case 4: //size
        if( !(aValue instanceof Integer) ) {
          break; //exit switch statement and fire table changed.
        }//end if
        int tempInt = ((Integer)aValue).intValue();
        // The model checks the range again in case the editor lets a value through.
        if( !ParamValidator.verifyPartitionSize(tempInt) ) {
          //Need to inhibit the location from changing.  This should have been done
          //by the use of a good cell editor.
          JOptionPane.showMessageDialog(null,
                               nlsBundle.getMessage("RDM_validateError_PartitionSize"),
                               nlsBundle.getMessage("RDM_MESSAGE_VALIDATION_ERROR"),
                               JOptionPane.ERROR_MESSAGE);
          // The entry is not changed; the update below redraws the old size.
          break; //will still return to the table causing the default values to be used.
        }//end if
        else if( tempInt == entry.getPartitionSize() ) {
          //no change in data, so return.
          return;
        }
        else {
          //Correct size entered.
          entry.setPartitionSize(tempInt);
        }//end else
        break;
    }//end switch.
    //cause the cell to be updated - this is done in any case, but may not update the data properly.
    fireTableCellUpdated(row,col);
  }//end setValueAt

  static Class classForName(String cn, boolean isInitialized) {
    try {
      Class cl = Class.forName(cn);
      // With false, an array class name such as "[Ljava.lang.Integer;" resolves to its element
      // class.
      return (isInitialized) ? cl : cl.getComponentType();
    } catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  static Class integerClass;
  static Class stringIntPairClass;
  static Class objectClass;
  //end required class setting stuff.

  //----------------------- PRIVATE HELPER METHODS ----------------------------
  private final void clearFields() {
    nlsBundle = null;
  }//end clearFields

  public PartitionTableModel(RDMResourceBundle nlsBundle, PanelPartition paPartition) {
    // Runs before the arguments are stored, so the assignments below win.
    clearFields();
    this.nlsBundle = nlsBundle;
    this.paPartition = paPartition;
  }
  //----------------------- PRIVATE FIELDS ------------------------------------
  /**
   * The reference to the NLS bundle for the project.
   */
  private RDMResourceBundle nlsBundle = null;
  /**
   * The reference to the panel that is using this table model.
   */
  private PanelPartition paPartition = null;
}//ePanelPartitionTableModel
