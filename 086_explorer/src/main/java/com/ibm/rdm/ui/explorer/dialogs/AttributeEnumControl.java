/*
 * Provides a read-only drop-down for an enumeration attribute. resetAttributeStyle rebuilds the
 * items as a blank entry at index 0, followed by one entry per literal. Two maps translate between
 * item index and literal id in both directions. A selection is set by id through selectById or by
 * display text through updateValue, and is read back as an id. Every modification notifies the
 * inherited modifyListeners unless the listener is disabled, which happens while undoValueChange
 * restores the remembered default id.
 */
package com.ibm.rdm.ui.explorer.dialogs;

import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class AttributeEnumControl extends AttributeControl implements IAttributeControl
{


	@Override
	public boolean equals(Object obj)
	{
		// Two controls are equal when they wrap the same combo, which matches hashCode being built
		// from the combo alone.
		if ( !(obj instanceof AttributeEnumControl ))
			return false;
		
		return combo.equals( ((AttributeEnumControl)obj).getControl());
	}


	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + combo.hashCode();
		return result;
	}

	public static final int EMPTY_VALUE_IDX = 0;

	public static final String EMPTY_VALUE_ID = "EMPTY_VALUE";

	private String defaultId;
	
	private Combo combo;

	/**
	 * comboValues maps index 0 to "", so getSelectedId returns "" for the blank item rather than
	 * EMPTY_VALUE_ID; comboIds maps EMPTY_VALUE_ID back to 0.
	 */
	Map<Integer, String> comboValues = new HashMap<Integer, String>();
	Map<String, Integer> comboIds = new HashMap<String, Integer>();

	public AttributeEnumControl( Composite parent )
	{
		combo = new Combo( parent, SWT.READ_ONLY | SWT.DROP_DOWN );
		
		// enumModifyListener is a field initializer, so it already exists when this constructor
		// body runs.
		combo.addModifyListener( enumModifyListener );
	}
	
	public AttributeEnumControl( Composite parent, AttributeStyle style )
	{
			this( parent );
			
			resetAttributeStyle( style );
	}

	public void  resetAttributeStyle( AttributeStyle style )
	{
		comboValues.clear();
		comboIds.clear();
		
		combo.removeAll();
		
		comboValues.put( EMPTY_VALUE_IDX, "");
		comboIds.put( EMPTY_VALUE_ID, EMPTY_VALUE_IDX);
		
		combo.add("");
		
		// The style must be an EnumerationAttributeStyle, otherwise the cast throws
		// ClassCastException.
		for( EnumerationLiteralStyle els : ((EnumerationAttributeStyle)style).getLiterals() )
		{
			// Before add, the item count equals the index the new item will get; for example, the
			// first literal lands at index 1, after the blank item.
			comboValues.put( combo.getItemCount(), els.getId() );
			comboIds.put( els.getId(), combo.getItemCount() );
			combo.add( els.getDisplayName() );
		}
		
	
	}
	
	private AttributeEnumModifyListener enumModifyListener = new AttributeEnumModifyListener();
	private class AttributeEnumModifyListener extends AttributeModifyListener
	{

		public void modifyText(ModifyEvent e) {

			if(!isEnabled())
				return;
			
			for( IAttributeControlModifyListener listener : modifyListeners )
			{
				listener.notifyValueChange(AttributeEnumControl.this);
			}
			
		}
		
	}
	

	public void selectById( String id )
	{
		// A null id, EMPTY_VALUE_ID or an id that is not a current literal selects the blank item.
		Integer idx = (id == null || EMPTY_VALUE_ID.equals(id)) ? null : comboIds.get( id );
		combo.select( idx != null ? idx.intValue() : EMPTY_VALUE_IDX );
	}
	
	public void selectDefaultValueById( String id )
	{
		selectById(id);
		defaultId = id;
	}

	public String getSelectedId()
	{
		// When nothing is selected the index is -1, which has no map entry, so the result is null.
		return comboValues.get( combo.getSelectionIndex() );
	}

	public Control getControl()
	{
		return combo;
	}
	
	public String getValue() {
		return getSelectedId();
	}
	
	public String getDisplayValue()
	{
		return combo.getText();
	}
	
	/**
	 * Matches display text rather than id, and the first matching item wins; if nothing matches,
	 * the current selection is left unchanged.
	 */
	public void updateValue(String value)
	{
		String[] items = combo.getItems();
		for( int i = 0; i < items.length; i++ )
		{
			if( items[i].equals( value ) )
			{
				combo.select( i );
				return;
			}			
		}
	}
	

	public void undoValueChange()
	{
		// Suppresses notification so that restoring the default is not reported as a change.
		enumModifyListener.disable();
		selectById( defaultId );		
		enumModifyListener.enable();
	}
	
	
}
