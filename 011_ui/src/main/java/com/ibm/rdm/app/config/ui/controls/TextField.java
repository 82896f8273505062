/*
 * Wraps a single-line SWT Text as a configuration control, optionally masking it as a password
 * field. Every constructor funnels into setup. setup creates the widget, stores the field type,
 * applies the initial value and then attaches two listeners. The first reports each text change to
 * the configuration listener for validation. The second selects the whole text when the field
 * gains focus.
 */
package com.ibm.rdm.app.config.ui.controls;

import com.ibm.rdm.app.config.ui.util.ICfgRule;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * wrapper for SWT text 
 * provides validation trigger on modify
 * and select all on focus 
 *
 */
public class TextField<T> extends AbstractConfigurationControl<T> implements IConfigurationControl<T> 
{
	private Text control;

	/**
	 * Constructors that take no rule set run the implicit super(), leaving rules null so
	 * isTextValid always returns true.
	 */
	public TextField(T fieldType, Composite parent, String value, boolean isPassword) {
		setup (fieldType, parent, value, isPassword);
	}
	
	public TextField(T fieldType, Composite parent, boolean isPassword) {
		this(fieldType, parent, null, isPassword);
	}
	
	public TextField(T fieldType, Composite parent, String value) {
		this(fieldType, parent, value, false);
	}

	public TextField(T fieldType, Composite parent) {
		this(fieldType, parent, null, false);
	}
	
	public TextField(T fieldType, Composite parent, String value, Set<ICfgRule> rules) 
	{
		super(rules);
		setup (fieldType, parent, value, false);
	}
	
	public TextField(T fieldType, Composite parent, String value, Set<ICfgRule> rules, boolean isPassword) 
	{
		super(rules);
		setup (fieldType, parent, value, isPassword);
	}
	
	public TextField(T fieldType, Composite parent, Set<ICfgRule> rules) {
		super(rules);
		setup(fieldType, parent, null, false);
	}
	
	private void setup(T fieldType, Composite parent, String value, boolean isPassword) 
	{
		// PASSWORD is added only when isPassword is true; both variants stay single-line with a
		// border.
		control = new Text(parent, isPassword ?  SWT.SINGLE | SWT.BORDER | SWT.PASSWORD : SWT.SINGLE | SWT.BORDER );

		this.fieldType = fieldType;
		// Fills the cell horizontally and grabs extra width; this takes effect when the parent
		// uses GridLayout.
		control.setLayoutData(new GridData(SWT.FILL, 0, true, false));
		
		// The initial value is set before the modify listener is attached, so it triggers no
		// validation event.
		if (value != null) {
			control.setText(value);
		}

		// From here on, every change fires the modify listener, including later programmatic
		// setText calls.
		control.addModifyListener(validationListener);
		control.addFocusListener(focusListener);
	}

	/** listener that manages the validation on value change **/
	private ModifyListener validationListener = new ModifyListener() 
	{
		public void modifyText(ModifyEvent e) 
		{
			// Changes made before addListener is called go unreported.
			if (configurationListener != null) 
			{
				configurationListener.handleEvent(TextField.this);
			}
		}
	};

	/**
	 * selects everything in a field when focus is gained
	 */
	private FocusListener focusListener = new FocusListener() 
	{
		public void focusLost(FocusEvent e) 
		{
		}

		// Selecting everything lets typing replace the whole value instead of inserting into it.
		public void focusGained(FocusEvent e) 
		{
			control.selectAll();
		}
	};

	@Override
	public String getText() 
	{
		if (control != null)
			return control.getText();
		else 
			return null;
	}

	@Override
	public Color getForeground() {
		if (control != null)
			return control.getForeground();
		
		return null;
	}

	@Override
	public void setCursor(Cursor cursor)
	{
		if (control != null)
			control.setCursor(cursor);
	}

	@Override
	public void setForeground(Color color)
	{
		if (control != null)
			control.setForeground(color);
	}

	@Override
	public void setToolTipText(String toolTip)
	{
		if (control != null)
			control.setToolTipText(toolTip);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		control.setEnabled(enabled);
	}

	@Override
	public void setText(String text) {
		control.setText(text);
	}

	@Override
	public boolean isEnabled() {
		return control.getEnabled();
	}

	@Override
	public void setVisible(boolean value)
	{
		control.setVisible(value);
	}
}
