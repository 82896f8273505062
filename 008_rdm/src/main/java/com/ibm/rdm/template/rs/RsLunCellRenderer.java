package com.ibm.rdm.template.rs;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows selected cells blue on white text, editable cells white and read-only cells light gray.
 */
class RsLunCellRenderer extends DefaultTableCellRenderer {


  /**
   * Method to make the non-editable cells gray instead of highlight.
   * 
   * @param table The table that the cell renderer component is for .
   * @param value The value object to display.
   * @param isSelected True if this row is selected.
   * @param hasFocus True if this row has the focus.
   * @param row The row in the table.
   * @param column The column in the table.
   * @return Component  This renderer.
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column)
  {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (isSelected)
    {
          setBackground(Color.blue);
          setForeground(Color.white);
    }
    else
    {
      if (table.getModel()
          .isCellEditable(row, table.convertColumnIndexToModel(column)))
      {
        setBackground(Color.white);
        setForeground(Color.black);
      }
      else
      {
        setBackground(Color.lightGray);
        setForeground(Color.black);
      }
    }
    return this;
  }

  public RsLunCellRenderer()
  {
  }
}
