/*
 * Wraps an SWT Label so a caption can be handled through the same configuration-control interface
 * as the input fields. Text, color, cursor, tooltip, enablement and visibility calls are forwarded
 * to the wrapped label. A static lookup maps numeric field ids to tooltip strings from Messages,
 * which callers can pass to the constructor.
 */
package com.ibm.rdm.app.config.ui.controls;

import com.ibm.rdm.app.config.ui.util.Messages;

import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * wrapper for SWT labels that also
 * contains the tool tips for the main fields
 *
 */
public class CfgLabel<T> extends AbstractConfigurationControl<T> implements IConfigurationControl<T>
{
	
	/**
	 * Get the label tool tip 
	 * @param fieldId a field id
	 * @return label tool tip
	 */
	public static String getToolTip(final int fieldId)
	{
		// Ids 0 to 11 cover the server, database and log-file fields; for example, getToolTip(4)
		// returns the DB2 data port tip.
		switch (fieldId)
		{
			case 0:
				return Messages.JRSServerURL_Label_Tip;	
			case 1:
				return Messages.JRSServerPath_Label_Tip;
			case 2:
				return Messages.JRSServerAdminUser_Label_Tip;	
			case 3:
				return Messages.JRSServerAdminPassword_Label_Tip;
			case 4:
				return Messages.DB2DataPort_Label_Tip;
			case 5:
				return Messages.DB2DataAlias_Label_Tip;
			case 6:
				return Messages.DB2DataDrive_Label_Tip;
			case 7:
				return Messages.DB2IndexAlias_Label_Tip;
			case 8:
				return Messages.DB2IndexDrive_Label_Tip;
			case 9:
				return Messages.DB2DataAdminUser_Label_Tip;
			case 10:
				return Messages.DB2DataAdminPassword_Label_Tip;
			case 11:
				return Messages.LogFileLocation_Label_Tip;
		}
		
		// Any id outside 0 to 11, including negatives, yields null rather than an error, so
		// callers must cope with a missing tip.
		return null;
	}

	private Label label;
	
	/**
	 * The label is created at once under parent. The implicit super() call leaves rules null, so
	 * isTextValid returns true here. fieldType is never assigned, so getFieldType returns null.
	 */
	public CfgLabel(Composite parent, int style, String text, String faToolTip)
	{
		label = new Label(parent, style);
		label.setText(text);
		label.setToolTipText(faToolTip);
	}

	@Override
	public String getText() 
	{
		return label.getText();
	}

	@Override
	public Color getForeground() {
		return label.getForeground();
	}

	@Override
	public void setCursor(Cursor cursor) {
		label.setCursor(cursor);
	}

	@Override
	public void setEnabled(boolean enabled) {
		label.setEnabled(enabled);
	}

	@Override
	public void setForeground(Color color) {
		label.setForeground(color);
	}

	@Override
	public void setToolTipText(String toolTip) {
		label.setToolTipText(toolTip);
	}

	/**
	 * Not declared by the shared interface; it lets callers read back the tip given at
	 * construction.
	 */
	public String getToolTipText() {
		return label.getToolTipText();
	}

	public void addMouseListener(MouseListener mouseListener) {
		label.addMouseListener(mouseListener);
	}
	
	@Override
	public void setText(String text) {
		label.setText(text);
	}

	@Override
	public boolean isEnabled() {
		return label.getEnabled();
	}

	@Override
	public void setVisible(boolean value) {
		label.setVisible(value);
	}
}
