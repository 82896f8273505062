package com.ibm.team.enterprise.smpe.ui.elements;

import com.ibm.team.enterprise.smpe.ui.nls.Messages;

import java.util.EventListener;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * Helper for a spinner with a clear
 *
 */
public class DialogSpinnerItemClear implements IDialogItem<Integer> {
    
    /**
     * Shared label text and icon for the clear button. They are resolved when the class loads, so
     * the workbench must already be running at that point.
     */
    public static final String ClearLabel = Messages.DialogItem_Label_Clear;
    /**
     * The image comes from the workbench shared images, so it is owned by the workbench and must
     * not be disposed here.
     */
    public static final Image ClearImage  = PlatformUI.getWorkbench().getSharedImages().getImage( "IMG_ETOOL_CLEAR" ); //$NON-NLS-1$
    
    public ControlDecoration decoration;
    public GridData          grid;
    public EventListener                  chgs;
    public TableWrapData     wrap;
    public Label                label;
    public Spinner item;
    /**
     * The clear button is created only by addButtonClear. Until then it stays null unless it is
     * set directly.
     */
    public Button clear;
    /**
     * The clear button's wrap data is stored only for callers; nothing in this class applies it.
     */
    public TableWrapData     cwrap;    
    
    /**
     * Create the clear button
     */
    public void addButtonClear(final Composite composite)
    {
        // Adds the clear button after whatever was last added to the composite. To place it beside
        // the spinner, call this after create.
        clear = new Button(composite, SWT.FLAT | SWT.PUSH );
        clear.setImage(ClearImage);
        // The height hint is the button's computed height for a 10 by 10 hint, which keeps the
        // flat button no taller than the image needs.
        GridDataFactory.fillDefaults().hint(SWT.DEFAULT, clear.computeSize(10, 10).y).applyTo(clear);
    }
    
    /**
     * Help is attached to the spinner only, not to the clear button, and create must be called
     * first.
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
     * Adds the label and the spinner but not the clear button, which is added separately through
     * addButtonClear.
     */
    public void create(final Composite composite, final String label, final int min, final int max, final int increment, final Integer textLimit, final Integer value, final int labelWidth, final Integer valueWidth)
    {
        this.label = new Label(composite, SWT.NONE);
        this.label.setText(label);
        GridDataFactory.fillDefaults().hint(labelWidth, -1).align(SWT.LEFT, SWT.CENTER).applyTo( this.label );
        
        // The maximum is set before and again after the minimum, because SWT ignores a minimum at
        // or above the current maximum and a maximum at or below the current minimum. The range
        // must satisfy min < max.
        item = new Spinner(composite, SWT.BORDER);
        item.setMaximum(max);
        item.setMinimum(min);
        item.setMaximum(max);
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
     * @return the clear
     */
    public final Button getClear() {
        return clear;
    }

    /**
     * @return the cwrap
     */
    public final TableWrapData getClearWrapData() {
        return cwrap;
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
     * @param clear the clear to set
     */
    public final void setClear(Button clear) {
        this.clear = clear;
    }

    /**
     * @param cwrap the cwrap to set
     */
    public final void setClearWrapData(TableWrapData cwrap) {
        this.cwrap = cwrap;
    }

    /**
     * Sets the value without notifying the listener, which must be a SelectionAdapter. The value
     * must not be null. The clear button is not affected.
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
