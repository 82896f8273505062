package com.ibm.rdm.template.wni;

import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.uicontrols.IntegerTextField;

import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * This particular file is the editor for editing the size of the partition.
 *  It rejects values that the integer text field reports as out of range.
 */
public class PartitionSizeCellEditor extends DefaultCellEditor {

  /**
   * Creates the editor with the given range, field width and range error message id.
   */
  public PartitionSizeCellEditor(int minimum, int maximum, int columns, String msgID, RDMResourceBundle nlsBundle) {
    // The field takes minimum, columns, maximum in that order, unlike this constructor's parameter
    // order.
    super(new IntegerTextField(minimum,columns,maximum));
    ((IntegerTextField)editorComponent).setHorizontalAlignment(SwingConstants.RIGHT);
    
    //Save off NLS bundle object.
    this.nlsBundle = nlsBundle;
    // Only the message id is kept; the text is looked up when validation fails, so a null id
    // throws here.
    this.nlsMsg = new String(msgID);
  }//ePanelPartitionSizeCellEditor
  
  /**
 * Returns the value contained in the editor.
 *
 * @return the value contained in the editor
 */
  public Object getCellEditorValue() {
    IntegerTextField textField = (IntegerTextField)editorComponent;
    // Text that is not a whole number comes back as the raw String, so callers must handle both
    // types.
    if( textField.isIntValue() ) {
      return new Integer(textField.getIntValue());
    }//endif
    else {
      // Return the String.
      return textField.getText();
    }//endelse
  }//eetCellEditorValue

  public boolean stopCellEditing() {
    
    //Perform error checking before allowing editor to stop.
    if( !((IntegerTextField)editorComponent).isValueValid() ) {
      //Alert the user!
      JOptionPane.showMessageDialog(null,
        nlsBundle.getMessage(nlsMsg),
        nlsBundle.getMessage("RDM_MESSAGE_VALIDATION_ERROR"),
        JOptionPane.ERROR_MESSAGE);
      
      // Keeping focus in the field and returning false leaves the table in edit mode until a valid
      // value is entered.
      editorComponent.requestFocus();
      return false;
    }//endif
    else {
      // The base class fires the editing-stopped event only on this path.
      return super.stopCellEditing();
    }//endelse
  }//eetStopCellEditing
  
  /**
   * The nlsBundle reference - will do all the globalizing of message for this panel.
   */
  private RDMResourceBundle nlsBundle = null;
 /**
   * The nls string containing the appropriate error message for the range.
   */
  private String nlsMsg = null;
}//ePanelPartitionSizeCellEditor
