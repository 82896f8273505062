package com.ibm.team.enterprise.smpe.ui.elements;

import java.util.EventListener;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * Helper for a spinner
 *
 */
public class DialogSpinnerItem implements IDialogItem<Integer> {
    /**
     * The fields are public and can also be set through the setters, so callers may replace any
     * part after create.
     */
    public ControlDecoration decoration;
    public GridData          grid;
    /**
     * The listener must be a SelectionAdapter whenever it is set, because reset casts it to that
     * type.
     */
    public EventListener                  chgs;
    public TableWrapData     wrap;
    public Label                label;
    public Spinner item;
    
    /**
     * The spinner must already exist, so call create before this; otherwise item is null.
     */
    public void addHelp(final Shell shell, final String helpLbl, final String helpTxt) {
        item.addHelpListener( new HelpListener() {
            @Override
            public void helpRequested(HelpEvent event) {
                MessageBox helpDialog = new MessageBox( shell, SWT.ICON_QUESTION | SWT.OK);
                helpDialog.setText(helpLbl);
                helpDialog.setMessage(helpTxt);
                helpDialog.open();
            }
        });    
    }
    
    /**
     * Adds a label and then a spinner to the composite, in that order, so in a grid layout they
     * fall into neighbouring cells. A null value, text limit or width leaves the SWT default in
     * place.
     */
    public void create(final Composite composite, final String label, final int min, final int max, final int increment, final Integer textLimit, final Integer value, final int labelWidth, final Integer valueWidth)
    {
        this.label = new Label(composite, SWT.NONE);
        this.label.setText(label);
        // A height hint of -1 leaves the height to be computed while the label width is fixed.
        GridDataFactory.fillDefaults().hint(labelWidth, -1).align(SWT.LEFT, SWT.CENTER).applyTo( this.label );
        
        item = new Spinner(composite, SWT.BORDER);
        // The minimum is set before and again after the maximum, because SWT ignores a minimum at
        // or above the current maximum and a maximum at or below the current minimum. The range
        // must satisfy min < max.
        item.setMinimum(min);
        item.setMaximum(max);
        item.setMinimum(min);
        item.setIncrement(increment);
        
        if(value != null)
        {
            item.setSelection(value);
        }
        
        if(textLimit != null)
        {
            item.setTextLimit(textLimit);
        }
        
        if(valueWidth != null)
        {
            GridDataFactory.fillDefaults().hint( valueWidth, -1 ).applyTo( item );
        }
        
        // The decoration is drawn at the top left of the spinner and uses the composite as its
        // parent.
        decoration = new ControlDecoration( item, SWT.TOP | SWT.LEFT, composite );
    }
    
    /**
     * @return the decoration
     */
    @Override
    public final ControlDecoration getDecoration() {
        return decoration;
    }

    /**
     * @return the grid
     */
    public final GridData getGridData() {
        return grid;
    }

    /**
     * @return the listener
     */
    public final EventListener getListener() {
        return chgs;
    }


    /**
     * @return the wrap
     */
    public final TableWrapData getWrapData() {
        return wrap;
    }

    /**
     * @return the label
     */
    public final Label getLabel() {
        return label;
    }

    /**
     * @return the item
     */
    @Override
    public final Spinner getItem() {
        return item;
    }

    /**
     * @param decoration the decoration to set
     */
    public final void setDecoration(ControlDecoration decoration) {
        this.decoration = decoration;
    }

    /**
     * @param grid the grid to set
     */
    public final void setGridData(GridData grid) {
        this.grid = grid;
    }

    /**
     * @param chgs the listener to set
     */
    public final void setListener(EventListener chgs) {
        this.chgs = chgs;
    }

    /**
     * @param wrap the wrap to set
     */
    public final void setWrapData(TableWrapData wrap) {
        this.wrap = wrap;
    }    

    /**
     * @param label the label to set
     */
    public final void setLabel(Label label) {
        this.label = label;
    }

    /**
     * @param item the Spinner to set
     */
    public final void setItem(Control item) {
        // The argument must be a Spinner, or the cast throws ClassCastException.
        this.item = (Spinner)item;
    }
        
    /**
     * Sets the value without notifying the change listener. The listener is taken off, the
     * selection is set and the listener is put back. The value must not be null, because it is
     * unboxed. When the spinner has not been created, nothing happens.
     */
    @Override
    public final void reset( final Integer value )
    {
        if( item != null )
        {
            if( chgs != null )
            {
                item.removeSelectionListener((SelectionAdapter)chgs);
            }

            item.setSelection(value);

            if( chgs != null )
            {
                item.addSelectionListener((SelectionAdapter)chgs);
            }
        }
    }    
    
}
