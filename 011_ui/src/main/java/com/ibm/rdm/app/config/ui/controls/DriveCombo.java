/*
 * Wraps a read-only SWT drop-down Combo as a configuration control. The constructor fills the
 * combo with the given items and preselects the first one. It also hooks a listener that passes
 * each selection to the registered configuration listener, which can then call isTextValid against
 * the rules given here.
 */
package com.ibm.rdm.app.config.ui.controls;

import com.ibm.rdm.app.config.ui.util.ICfgRule;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * wrapper for SWT combo's for easier management
 * provides validation trigger on selection 
 *
 */
public class DriveCombo<T> extends AbstractConfigurationControl<T> implements IConfigurationControl<T> {
	private Combo control;

	public DriveCombo(T fieldType, Composite parent, String[] items, Set<ICfgRule> rules) {
		super(rules);
		// READ_ONLY restricts the value to one of the items, so getText returns the chosen entry.
		control = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		
		this.fieldType = fieldType;

		// With null or empty items the combo starts with no entries and empty text.
		if (items != null && items.length > 0) {
			control.setItems(items);
			control.setText(items[0]);
		}

		// Field initializers run after super(rules) and before this body, so validationListener is
		// already assigned here.
		control.addSelectionListener(validationListener);

	}

	/** listener that manages the validation on selection **/
	private SelectionListener validationListener = new SelectionListener() {
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			// A default selection is handled exactly like a normal one, so both paths notify the
			// listener.
			widgetSelected(e);
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			// Until addListener is called no listener is set, and selections are ignored.
			if (configurationListener != null) {
				configurationListener.handleEvent(DriveCombo.this);
			}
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
