/*
 * Modal dialog that lets the user pick a date, a time or both, depending on Type, and hands the
 * choice back as a Date after OK. createDialogArea builds only the controls the chosen type needs.
 * okPressed copies their values into a Calendar that starts at the current moment.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.ui.RDMUIMessages;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

public class SelectDateDialog extends StatusDialog
{

    public static enum Type {
        DATE,
        TIME,
        DATE_AND_TIME
    }
    
    Date selectedDate;
    DateTime calendar;
    DateTime time;
    private Type type;
    private Date initialDate;

    public SelectDateDialog(Shell shell)
    {
        // Shows both the calendar and the time control.
        this(shell, Type.DATE_AND_TIME);
    }
    
    public SelectDateDialog(Shell shell, Type type)
    {
        super(shell);
        setTitle(RDMUIMessages.SelectDateDialog_Title);
        this.type = type;
    }
    
    public void setInitialDate(Date date) {
        this.initialDate = date;
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite)super.createDialogArea(parent);
        GridLayout layout = new GridLayout(2, true);
        composite.setLayout(layout);
        
        if (type == Type.DATE_AND_TIME || type == Type.DATE) {
            calendar = new DateTime(composite, SWT.CALENDAR | SWT.BORDER);
            calendar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
            // The initial date sets only the calendar control; the time control always starts at
            // 00:00:00.
            if (initialDate != null) {
                Calendar initialCal = Calendar.getInstance();
                initialCal.setTime(initialDate);
                calendar.setDate(initialCal.get(Calendar.YEAR), initialCal.get(Calendar.MONTH), initialCal.get(Calendar.DATE));
            }
        }
        
        if (type == Type.DATE_AND_TIME || type == Type.TIME) {
            time = new DateTime(composite, SWT.TIME | SWT.MEDIUM);
            time.setTime(0, 0, 0);
            time.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        }
        Composite spacer = new Composite(composite, SWT.NONE);
        // Zero-size filler that takes the next free cell in the two-column grid.
        spacer.setLayoutData(new GridData(0,0));
        return composite;
    }

    @Override
    protected void okPressed()
    {
        // Fields that no shown control covers keep their current values. With TIME only, the date
        // is today; with DATE only, hour, minute and second are those of now; milliseconds always
        // come from now. For example, choosing 14:30:00 in a TIME dialog yields today at 14:30:00
        // plus the current milliseconds.
        Calendar instance = Calendar.getInstance();
        if (calendar != null) {
            // DateTime and Calendar both count months from zero, so the value is copied unchanged.
            instance.set(Calendar.MONTH, calendar.getMonth());
            instance.set(Calendar.DAY_OF_MONTH, calendar.getDay());
            instance.set(Calendar.YEAR, calendar.getYear());
        }
        if (time != null) {
            instance.set(Calendar.HOUR_OF_DAY, time.getHours());
            instance.set(Calendar.MINUTE, time.getMinutes());
            instance.set(Calendar.SECOND, time.getSeconds());
        }
        selectedDate = instance.getTime();
        close();
    }

    /**
     * Returns null until OK has been pressed.
     */
    public Date getSelectedDate()
    {
        return selectedDate;
    }

}
