package com.ibm.rdm.app.config.ui.controls;

import com.ibm.rdm.app.config.ui.util.ICfgRule;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;

/**
 * Wrapper interface for different SWT controls to used on the 
 * configurations pages
 *
 */
public interface IConfigurationControl<T> 
{
	/**
	 * The type parameter identifies which configuration field a control represents.
	 */
	T getFieldType();
	
	void setText(String text);

	/**
	 * Returns the current text of the control
	 * @return
	 */
	String getText();
	
	/**
	 * Returns true is the value of the text is valid
	 * @return
	 */
	boolean isTextValid();
	
	/**
	 * Called to save validation state
	 * @return
	 */
	Color getForeground();
	
	/**
	 * Called to save validation state
	 * @param color
	 */
	void setForeground(Color color);
	
	/**
	 * Returns the rule that the field needs to satisfy
	 * @return
	 */
	ICfgRule getBrokenRule();
	
	/**
	 * Called to set the validation state on the GUI control
	 * @param cursor
	 */
	void setCursor(Cursor cursor);
	
	/**
	 * Called to set the validation state on the GUI control
	 * @param toolTip
	 */
	void setToolTipText(String toolTip);
	
	/**
	 * Used to set a validation listener
	 * @param faListener
	 */
	void addListener(IConfigurationListener faListener);

	/**
	 * Marks the field as readonly
	 * @param enabled
	 */
	void setEnabled(boolean enabled);

	/**
	 * Returns readonly state
	 * @return
	 */
	boolean isEnabled();

	/**
	 * Marks the field as visible
	 * @param value
	 */
	void setVisible(boolean value);
	
}
