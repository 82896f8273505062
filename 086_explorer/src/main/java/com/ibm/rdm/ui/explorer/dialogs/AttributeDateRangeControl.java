/*
 * Adds a "from"/"to" date-range picker to the given composite. Each end has a bold caption, a
 * label that shows the chosen date (initially the placeholder "XX/XX/XXXX") and a clickable
 * calendar icon. Clicking an icon opens a popup at the mouse pointer with an SWT calendar.
 * Pressing OK copies the picked day into the shared Calendar, moves it to the start or end of that
 * day, stores the resulting Date and writes an M/D/YYYY string into the matching label. Both ends
 * share the cal and calendar fields, so each OK reads whichever popup was opened last.
 * getDateRange and rangeSet work only on the stored strings.
 */
package com.ibm.rdm.ui.explorer.dialogs;

import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;

import java.awt.MouseInfo;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;

public class AttributeDateRangeControl 
{

	private Composite dateComposite;	
	private Label filterDateFrom;
	private Label filterDateTo;
	
	/**
	 * These mirror the label texts and start as the placeholder, which rangeSet treats as "not
	 * chosen".
	 */
	private String fromString;
	private String toString;

	/**
	 * One Calendar is reused for both ends, and each OK overwrites its date and time fields.
	 */
	private Calendar cal = Calendar.getInstance();
	
	protected Image calendarImage;

	/**
	 * Reassigned each time a popup builds its area; setDate reads the calendar of the most
	 * recently opened popup.
	 */
	DateTime calendar;
	
	/**
	 * Stay null until the user confirms a date for that end.
	 */
	Date fromDate;
	Date toDate;
	
	public AttributeDateRangeControl(Composite parent) 
	{
		this.dateComposite = parent;
		
		Label filterDateLabel = new Label(dateComposite, SWT.LEFT );
		filterDateLabel.setBackground(ColorConstants.white);
		
		// Only the first FontData is used, and the bold bit is ORed into its existing style.
		FontData fontArray = filterDateLabel.getFont().getFontData()[0];
		fontArray.setStyle(fontArray.getStyle() | SWT.BOLD);	
		ResourceManager localResourceManager = new LocalResourceManager(JFaceResources
				.getResources());		
		filterDateLabel.setFont(localResourceManager.createFont(FontDescriptor
				.createFrom(fontArray)));
		GridData gData = new GridData( SWT.LEFT, SWT.FILL, false, true );
		filterDateLabel.setLayoutData(gData);
		filterDateLabel.setText(ExplorerMessages.ProjectEditor_28 + ":");

		filterDateFrom = new Label(dateComposite, SWT.NONE );
		filterDateFrom.setBackground(ColorConstants.white);
		// Must come after filterDateFrom exists, because setStrings writes into that label.
		setStrings( "XX/XX/XXXX", true );
		gData = new GridData( SWT.LEFT, SWT.FILL, false, true );
		filterDateFrom.setLayoutData(gData);

		Label filterDateCalendar = new Label(dateComposite, SWT.NONE );
		filterDateCalendar.setBackground(ColorConstants.white);
		calendarImage = localResourceManager
		.createImage(Icons.CALENDAR);

		filterDateCalendar.setImage(calendarImage);
		filterDateCalendar.setCursor(Cursors.HAND);
		
		gData = new GridData( SWT.LEFT, SWT.CENTER, false, true ); 
		filterDateCalendar.setLayoutData(gData);
		
		filterDateCalendar.addMouseListener( new MouseAdapter()
		{

			public void mouseUp(MouseEvent e) 
			{
				// The screen position of the pointer comes from AWT and is used later as the
				// popup's initial location.
				java.awt.Point mouseLocation = MouseInfo.getPointerInfo()
						.getLocation();				
				Point location = new Point( mouseLocation.x, mouseLocation.y );

				popupCalendar(dateComposite, location, true);
				
			}
		});
	
		// Reuses the local variables to build the second caption and calendar icon, for the "to"
		// end.
		filterDateLabel = new Label(dateComposite, SWT.LEFT );
		filterDateLabel.setBackground(ColorConstants.white);
		
		fontArray = filterDateLabel.getFont().getFontData()[0];
		fontArray.setStyle(fontArray.getStyle() | SWT.BOLD);	

		filterDateLabel.setFont(localResourceManager.createFont(FontDescriptor
				.createFrom(fontArray)));
		gData = new GridData( SWT.LEFT, SWT.FILL, false, true );
		filterDateLabel.setLayoutData(gData);
		filterDateLabel.setText(ExplorerMessages.ProjectEditor_29 + ":");


		filterDateTo = new Label(dateComposite, SWT.NONE );
		filterDateTo.setBackground(ColorConstants.white);
		setStrings( "XX/XX/XXXX", false );
		gData = new GridData( SWT.LEFT, SWT.FILL, false, true );
		filterDateTo.setLayoutData(gData);

		filterDateCalendar = new Label(dateComposite, SWT.NONE );
		filterDateCalendar.setBackground(ColorConstants.white);

		filterDateCalendar.setImage(calendarImage);
		filterDateCalendar.setCursor(Cursors.HAND);
		
		gData = new GridData( SWT.LEFT, SWT.CENTER, false, true );
		filterDateCalendar.setLayoutData(gData);
		
		filterDateCalendar.addMouseListener( new MouseAdapter()
		{

			public void mouseUp(MouseEvent e) 
			{
				java.awt.Point mouseLocation = MouseInfo.getPointerInfo()
						.getLocation();

				Point location = new Point( mouseLocation.x, mouseLocation.y );

				popupCalendar(dateComposite, location, false);
				
			}
		});
		
	}
	
	/**
	 * A null string is ignored, which leaves both the label and the stored string unchanged.
	 */
	final void setStrings( String newString, boolean from )
	{
		if( newString  == null )
			return;
		
		if( from )
		{
			filterDateFrom.setText( newString);
			fromString = newString;
		}
		else
		{
			filterDateTo.setText(newString);
			toString = newString;
		}
			
	}
	
	private void popupCalendar( final Composite parent, final Point location, final boolean from )
	{

		// An empty title and empty info text are passed, so the popup shows only the calendar and
		// its buttons.
		PopupDialog dialog = new PopupDialog(parent.getShell(), SWT.NONE,
				true, false, true, false, false, "", "")
		{

			protected Color getBackground()
			{
				return parent.getBackground();
			}

			// Places the popup at the pointer position captured on mouse-up, instead of the
			// dialog's default placement.
			protected Point getInitialLocation(Point initialSize)
			{
				return location;
			}
			
			protected Control createDialogArea(Composite parent)
			{
		        Composite composite = (Composite) super.createDialogArea(parent);
		        // Two columns: the calendar spans both, and OK and Cancel sit side by side beneath
		        // it.
		        composite.setLayout( new GridLayout( 2, false ));
		        
		 		GridData gData;
				
		 		calendar = new DateTime( composite, SWT.CALENDAR);
		        
		        gData = new GridData(SWT.CENTER, SWT.FILL, true, true);
		        gData.horizontalSpan = 2;
		        calendar.setLayoutData(gData);
		         
		        Button ok = new Button(composite, SWT.PUSH);
		        ok.setText(ExplorerMessages.ProjectEditor_52);
		        ok.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		        ok.addSelectionListener( new SelectionAdapter() 
		        {
		            public void widgetSelected(SelectionEvent e) 
		            {
		            	if( from )
		            	{
		            		// setDate must run first, because getFormattedDate reads the cal field
		            		// that setDate has just filled.
		            		fromDate = setDate( from );
		            		setStrings( getFormattedDate(), true );
		            	}
		            	else
		            	{
		            		toDate = setDate( from );
		            		setStrings( getFormattedDate(), false );
		            	}
		                close();
		            }
		        });
		        
		        Button cancel = new Button(composite, SWT.PUSH);
		        cancel.setText(ExplorerMessages.ProjectEditor_53);
		        cancel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		        cancel.addSelectionListener( new SelectionAdapter() {
		            public void widgetSelected(SelectionEvent e) {
		                // Cancel closes the popup without touching the stored dates or strings.
		                close();
		            }
		        });

		        return composite;
			}
		};

		dialog.open();
	}	
	
	final Date setDate( boolean from )
	{
		// SWT DateTime months are 0-based like Calendar.MONTH, so the value is copied without
		// adjustment.
		cal.set( Calendar.MONTH, calendar.getMonth() );
		cal.set( Calendar.DATE, calendar.getDay() );
		cal.set( Calendar.YEAR, calendar.getYear() );
		
		return setMaxRange( from );
	}

	/**
	 * The start of a range becomes 00:00:00.000 and the end becomes 11:59:59.999 PM, because HOUR
	 * is the 12-hour field; for example, choosing 14 March 2021 as "to" yields 23:59:59.999 that
	 * day, so the range includes the whole day.
	 */
	private Date setMaxRange( boolean from )
	{

		if( from )
		{
			// Set to beginning of day
			cal.set( Calendar.HOUR, 0 );
			cal.set( Calendar.MINUTE, 0 );
			cal.set( Calendar.SECOND, 0 );
			cal.set( Calendar.MILLISECOND, 0 );
			cal.set( Calendar.AM_PM, Calendar.AM );			
		}
		else
		{
			// Set to end of day
			cal.set( Calendar.HOUR, 11 );
			cal.set( Calendar.MINUTE, 59 );
			cal.set( Calendar.SECOND, 59 );
			cal.set( Calendar.MILLISECOND, 999 );			
			cal.set( Calendar.AM_PM, Calendar.PM );
		}
		
		return cal.getTime();
	}
	
	final String getFormattedDate()
	{
		// Adds 1 to the 0-based month and does no zero padding, so 14 March 2021 becomes
		// "3/14/2021".
		return String.valueOf( cal.get(Calendar.MONTH) + 1 ) + "/"
		+ String.valueOf( cal.get(Calendar.DATE) ) + "/"
		+ String.valueOf( cal.get(Calendar.YEAR) );
		
	}
	
	public String getDateRange()
	{

		// Equal ends, including two placeholders, give a single string; otherwise the result is
		// from and to joined by "-" with RDMConstants.SPACE on each side.
		if( fromString.equals(toString))
			return fromString;
		else 
			return fromString.concat( RDMConstants.SPACE ).concat("-").
			concat( RDMConstants.SPACE ).concat( toString ).toString();

	}
	
	public boolean rangeSet()
	{
		// True only when both ends have been picked and their strings differ; choosing the same
		// day for both ends does not count as a range.
		return !("XX/XX/XXXX".equals(fromString) 
				|| "XX/XX/XXXX".equals(toString)
				|| fromString.equals(toString) ) ;
	}
	
	public Date getFromDate()
	{
		return fromDate;
	}
	
	public Date getToDate()
	{
		return toDate;
	}
	
	public String getFromString()
	{
		return fromString;
	}
	
	public String getToString()
	{
		return toString;
	}
}
