/*
 * Provides a date attribute editor made of a text field and a push button, where the button opens
 * a date dialog and writes the chosen date into the field in the locale's short format. Every
 * change to the field's text, whether typed or set from code, reaches the inner modify listener,
 * which notifies each of the inherited modifyListeners unless it has been disabled.
 * setDefaultValue converts a persisted date to display form, shows it and remembers it, so
 * undoValueChange can later restore it without notifying anyone.
 */
package com.ibm.rdm.ui.explorer.dialogs;

import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.SelectDateDialog;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

public class AttributeDateControl extends AttributeControl implements IAttributeControl
{

	
	private Text value;

	private Button dateButton;
	
	/**
	 * Set only by the dialog button, so typed text or setDefaultValue can leave it out of step
	 * with getValue.
	 */
	private Date selectedDate;
	
	/**
	 * Display-form text remembered by setDefaultValue and restored by undoValueChange.
	 */
	private String defaultValue;
	
	public AttributeDateControl( Composite parent, AttributeStyle style)
	{
			value = new Text( parent, 2324 );
				
			dateButton = new Button( parent, SWT.PUSH );
			dateButton.setText( RDMUIMessages.AttributeStylePanel_Select_Date );
			
			dateButton.addSelectionListener( new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e)
				{					
				}

				public void widgetSelected(SelectionEvent e)
				{
					SelectDateDialog dialog = new SelectDateDialog( null );
			        dialog.open();
			        
			        selectedDate = dialog.getSelectedDate();
			        // SHORT style depends on the default locale, for example "3/14/21" for 14
			        // March 2021 in a US locale.
			        String text = DateFormat.getDateInstance( DateFormat.SHORT ).format( selectedDate );

			        // Setting the text fires the modify listener, so picking a date notifies
			        // listeners just as typing does.
			        value.setText( text );					
				}				
			});
			
			// Instance field initializers run before this constructor body, so dateModifyListener
			// is already non-null here even though it is declared below.
			value.addModifyListener( dateModifyListener );
	}
	
	AttributeDateModifyListener dateModifyListener = new AttributeDateModifyListener();
	private class AttributeDateModifyListener extends AttributeModifyListener
	{

		public void modifyText(ModifyEvent e) {

			// Disabled only around undoValueChange, so restoring the default does not count as a
			// user change.
			if(!isEnabled())
				return;
			
			for( IAttributeControlModifyListener listener : modifyListeners )
			{
				listener.notifyValueChange(AttributeDateControl.this);
			}
			
		}
		
	}
	
	public String getValue() {
		return value.getText().trim();
	}
	
	public Date getSelectedDate( )
	{
		return selectedDate;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return super.equals( obj );
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Built from the two widgets' hashes, while equals stays identity-based, so equal objects
		// still share a hash.
		result = prime * result + value.hashCode();
		result = prime * result + dateButton.hashCode();
		return result;
	}
	
	public Control getControl()
	{
		return value;
	}
	
	public void updateValue(String value)
	{
		this.value.setText( value );
	}

	public void setDefaultValue(String value)
	{
		// Null and empty input skip conversion; if the persisted date cannot be formatted, the
		// result becomes "" rather than null before it reaches the text field.
		if( value != null && !"".equals( value ) )
		{
			value = AttributeUtil.formatPersistedDate( value );
			if( value == null )
				value = "";
		}
		
		// Notifications are not suppressed here, so setting a default fires the modify listeners
		// once.
		updateValue( value );
		defaultValue = value;
	}
	
	public void undoValueChange()
	{
		// The disable/enable pair brackets the text reset so listeners are not told about the
		// restore.
		dateModifyListener.disable();
		updateValue( defaultValue );
		dateModifyListener.enable();
	}
	

}
