package com.ibm.rdm.template.rs;

import com.ibm.rdm.template.base.RDMResourceBundle;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a check box ticked only when the value's text is exactly "true".
 */
class RsLunCheckBoxRenderer extends JCheckBox implements TableCellRenderer
{
	private RDMResourceBundle nlsBundle;

	//Renderer - Called when table is drawn
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		//Set check box to 'true' or 'false' based upon our custom column value
		if (value != null && value.toString().equals("true"))
		{
			this.setSelected(true);
		}
		else
		{
			this.setSelected(false);
		}

		//Same colors for selected and unselected rows
		if (isSelected) 
		{
			this.setBackground(Color.white);
			this.setForeground(Color.black);
		}
		else
		{
			this.setBackground(Color.white);
			this.setForeground(Color.black);
		}

		//Return null if value is null (error check)
		if(value==null) return null;
		return this;
	}
/**
 * Instantiates local objects & fields for cellrenderer.
 *
 * @param none
 * @return void
 */
private final void initFields()
{
	nlsBundle = null;
}
/**
 * RsLunCheckBoxRenderer constructor. 
 *
 * @param none
 * @return none
 */
public RsLunCheckBoxRenderer()
{
  super();
  initFields();
}
}
