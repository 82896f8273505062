/*
 * Pairs a checkbox with a label that shows the attribute style's display name, adding the checkbox
 * to the parent first. When the user toggles the box, every registered IAttributeCheckListener
 * gets checked or unchecked with this object. The constructor registers exactly one listener.
 */
package com.ibm.rdm.ui.explorer.dialogs;

import com.ibm.rdm.attribute.style.AttributeStyle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class AttributeLabel 
{
    
	private Label label;
	private Button checkButton;
	
	private List<IAttributeCheckListener> listeners = new ArrayList<IAttributeCheckListener>(1);
	
	public AttributeLabel( Composite parent, AttributeStyle style, IAttributeCheckListener listener )
	{
		this.checkButton = new Button( parent, SWT.CHECK );
		
		this.label = new Label( parent, 131328 );
		label.setText( style.getDisplayName() );
		listeners.add( listener );
		
		checkButton.addSelectionListener( new SelectionListener(){

			public void widgetDefaultSelected(SelectionEvent e){				
			}

			public void widgetSelected(SelectionEvent e)
			{
				// Only events whose source is this checkbox are handled.
				if( checkButton.equals(e.getSource()))
				{
					for( IAttributeCheckListener listener : listeners )
					{
						if( checkButton.getSelection() )
							listener.checked(AttributeLabel.this);
						else
							listener.unchecked( AttributeLabel.this );
					}
				}
			}			
		});
	}
	

	public void check()
	{
		// In SWT, setting the selection from code sends no selection event, so check() does not
		// notify listeners.
		checkButton.setSelection( true );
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
		// Built from both widgets' hashes, while equals stays identity-based, so the two remain
		// consistent.
		result = prime * result + label.hashCode();
		result = prime * result + checkButton.hashCode();
		return result;
	}
	

	
	
}
