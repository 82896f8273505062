package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;
import com.ibm.rdm.ui.explorer.model.SavedFilter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.resource.FontDescriptor;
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
import org.eclipse.ui.IMemento;

/**
 * This class corresponds to the resulting filter subsection when adding a
 * Filter Date section to the filters canvas in reference to the selected tab.
 * It is in charge of managing a date filter section in a particular selected
 * tab.
 * 
 */
public class FilterDate extends FilterByAttribute {

    /**
     * Label used to hold the 'from' date text of the date filter section
     */
    private Label filterDateFrom;
    /**
     * Label used to hold the 'to' date text of the date filter section
     */
    private Label filterDateTo;

    private String fromString;
    private String toString;

    /**
     * Single Calendar shared by setDate, restoreDate and getFormattedDate. Each call changes its
     * fields, so getFormattedDate reports whatever date was last set.
     */
    private Calendar cal = Calendar.getInstance();

    /**
     * Date time calendar used in the overlay calendar
     */
    DateTime calendar;
    /**
     * Date used for the 'from' date filter
     */
    Date fromDate;
    /**
     * Date used for the 'to' date filter
     */
    Date toDate;

    private static final String MEM_FILTER_DATE_FROM_TEXT = "filterDateFrom";
    private static final String MEM_FILTER_DATE_TO_TEXT = "filterDateTo";
    /**
     * Placeholder shown in a date label while no date is chosen. Code tests for it with equals, so
     * the exact text matters.
     */
    public static final String EMPTY_DATE = "XX/XX/XXXX"; //$NON-NLS-1$
    /**
     * Replaces the text of an open end in the summary once filter() accepts a one-sided range.
     */
    public static final String OMITTED_DATE = "..."; //$NON-NLS-1$

    /**
     * Whether a date label text names a chosen date, that is, it is neither null, EMPTY_DATE nor
     * OMITTED_DATE.
     */
    public static boolean isChosenDate(String dateString) {
        return dateString != null && !dateString.equals(EMPTY_DATE) && !dateString.equals(OMITTED_DATE);
    }

    public FilterDate(CustomSectionContainer csc, Image filterImage, String filterName, AbstractArtifactsPage artifactsContainer) {
        super(csc, filterImage, filterName, artifactsContainer);
    }

    /**
     * This method handles applying the text selected in this filter to the
     * ArtifactsPageFilterCriteria object sent in.
     * 
     * @param criteria
     * @return boolean - Whether there are any filters applied
     */
    boolean applyFilter(ArtifactsPageFilterCriteria criteria) {
        // An end counts only if its string is non-null and not EMPTY_DATE. Otherwise the matching
        // criteria field is left untouched. OMITTED_DATE counts as set, so that end's date, which
        // is null, is copied.
        boolean hasFilter = false;
        if (fromString != null && !fromString.equals(EMPTY_DATE)) {
            criteria.modifiedAfterDate = fromDate;
            hasFilter = true;
        }
        if (toString != null && !toString.equals(EMPTY_DATE)) {
            criteria.modifiedBeforeDate = toDate;
            hasFilter = true;
        }
        return hasFilter;
    }

    /**
     * OnClick method used to notify this FilterDate class. Check if the
     * selected dates are valid.
     * 
     * @return Boolean whether the filter date section is validated or not
     */
    @Override
    protected boolean filter() {
        boolean passed = false;
        String status = "";
        // Validation works from the label text. The Date fields are only checked further down.
        fromString = filterDateFrom.getText();
        toString = filterDateTo.getText();

        // Both ends empty fails with a message and leaves the summary label unchanged.
        if (fromString.equals(EMPTY_DATE) && toString.equals(EMPTY_DATE)) {
            status = ExplorerMessages.ProjectEditor_43;
        } else {
            // Only one end can be open, because the both-empty case is handled above. Nulling the
            // date drops any value left from an earlier pick.
            if (fromString.equals(EMPTY_DATE)) {
                fromDate = null;
                fromString = OMITTED_DATE;
            } else if (toString.equals(EMPTY_DATE)) {
                toDate = null;
                toString = OMITTED_DATE;
            }

            // make sure range is valid before adding anything to the canvas
            if (fromDate != null && toDate != null) {
                // Equal days pass, because the from date is the start of its day and the to date
                // is the end of it.
                int compare = fromDate.compareTo(toDate);
                if (compare > 0) {
                    status = ExplorerMessages.ProjectEditor_46;
                } else {
                    // set the constraint
                    filterStringLabel.setText(MessageFormat.format(ExplorerMessages.ProjectEditor_27, fromString, toString));
                    // Fixed width while a constraint is shown. removeFilter resets it to -1.
                    Object data = filterStringLabel.getLayoutData();
                    if (data instanceof GridData) {
                        ((GridData) data).widthHint = 136;
                    }

                    passed = true;
                }
            } else if (fromDate != null || toDate != null) {
                // set the constraint
                filterStringLabel.setText(MessageFormat.format(ExplorerMessages.ProjectEditor_27, fromString, toString));
                // One-sided range: only one date is set, so there is no order check.
                Object data = filterStringLabel.getLayoutData();
                if (data instanceof GridData)
                    ((GridData) data).widthHint = 136;

                passed = true;
            }
        }

        // An empty status clears any earlier message. layout() lets the label resize to the new
        // text.
        validateLabel.setText(status);
        validateLabel.getParent().layout();

        return passed;
    }

    /**
     * This function is called if the user removes the filter date section
     */
    @Override
    protected void resetFilter() {
        // Only the labels and strings are reset here. fromDate and toDate keep their values.
        setStrings(EMPTY_DATE, true);
        setStrings(EMPTY_DATE, false);
        validateLabel.setText("");
        validateLabel.getParent().layout();
    }

    @Override
    protected void setContentFocus() {
        // nothing to focus here
    }

    @Override
    protected void setHiddenContent() {
        // Three columns, one row per end: caption, date value, calendar icon.
        Composite dateComposite = new Composite(hiddenContent, SWT.NONE);
        GridLayout grid = new GridLayout(3, false);
        grid.horizontalSpacing = 10;
        dateComposite.setLayout(grid);
        GridData gData = new GridData(SWT.FILL, SWT.FILL, true, true);
        dateComposite.setLayoutData(gData);
        dateComposite.setBackground(ColorConstants.white);

        populateDateComposite(dateComposite);
    }

    /**
     * Sets the widgets for the hidden content
     * 
     * @param dateComposite
     *            -- hidden content to populate
     */
    protected void populateDateComposite(final Composite dateComposite) {

        // LABEL - from
        Label fromLabel = new Label(dateComposite, SWT.LEFT);
        fromLabel.setBackground(ColorConstants.white);
        // Bold variant of the label's current font, created through localResourceManager.
        FontData fontArray = fromLabel.getFont().getFontData()[0];
        fontArray.setStyle(fontArray.getStyle() | SWT.BOLD);
        fromLabel.setFont(localResourceManager.createFont(FontDescriptor.createFrom(fontArray)));
        GridData gData = new GridData(SWT.LEFT, SWT.FILL, false, true);
        fromLabel.setLayoutData(gData);
        fromLabel.setText(ExplorerMessages.ProjectEditor_28 + ":");

        // LABEL, applies for 'from', left auto filled value
        filterDateFrom = new Label(dateComposite, SWT.NONE);
        filterDateFrom.setBackground(ColorConstants.white);

        // Must follow creation of filterDateFrom, because setStrings writes to that label.
        setStrings(EMPTY_DATE, true);
        gData = new GridData(SWT.LEFT, SWT.FILL, false, true);
        filterDateFrom.setLayoutData(gData);

        // LABEL, calendar image
        Label fromCalendarLabel = new Label(dateComposite, SWT.NONE);
        fromCalendarLabel.setBackground(ColorConstants.white);
        fromCalendarLabel.setImage(calendarImage);
        fromCalendarLabel.setCursor(Cursors.HAND);
        gData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
        fromCalendarLabel.setLayoutData(gData);
        fromCalendarLabel.addMouseListener(new MouseAdapter() {

            public void mouseUp(MouseEvent e) {
                // Uses the pointer's screen position, because the event's coordinates are relative
                // to the icon label. The popup opens at the pointer.
                java.awt.Point mouseInfo = java.awt.MouseInfo.getPointerInfo().getLocation();
                Point point = new Point(mouseInfo.x, mouseInfo.y);
                popupCalendar(dateComposite, point, true);
            }
        });

        // LABEL - to
        Label toLabel = new Label(dateComposite, SWT.LEFT);
        toLabel.setBackground(ColorConstants.white);
        fontArray = toLabel.getFont().getFontData()[0];
        fontArray.setStyle(fontArray.getStyle() | SWT.BOLD);
        toLabel.setFont(localResourceManager.createFont(FontDescriptor.createFrom(fontArray)));
        gData = new GridData(SWT.LEFT, SWT.FILL, false, true);
        toLabel.setLayoutData(gData);
        toLabel.setText(ExplorerMessages.ProjectEditor_29 + ":");

        // LABEL, applies for 'to', right auto filled value
        filterDateTo = new Label(dateComposite, SWT.NONE);
        filterDateTo.setBackground(ColorConstants.white);
        // Must follow creation of filterDateTo, because setStrings writes to that label.
        setStrings(EMPTY_DATE, false);
        gData = new GridData(SWT.LEFT, SWT.FILL, false, true);
        filterDateTo.setLayoutData(gData);

        // LABEL, calendar image
        Label toCalendarLabel = new Label(dateComposite, SWT.NONE);
        toCalendarLabel.setBackground(ColorConstants.white);
        toCalendarLabel.setImage(calendarImage);
        toCalendarLabel.setCursor(Cursors.HAND);
        gData = new GridData(SWT.LEFT, SWT.CENTER, false, true);
        toCalendarLabel.setLayoutData(gData);
        toCalendarLabel.addMouseListener(new MouseAdapter() {

            public void mouseUp(MouseEvent e) {
                java.awt.Point mouseInfo = java.awt.MouseInfo.getPointerInfo().getLocation();
                Point point = new Point(mouseInfo.x, mouseInfo.y);
                popupCalendar(dateComposite, point, false);
            }
        });

    }

    /**
     * Calendar popup that appears when a date calendar toolbar image is
     * selected.
     * 
     * @param parent
     * @param location
     * @param from
     */
    private void popupCalendar(final Composite parent, final Point location, final boolean from) {

        // Popup with empty title and info text, containing a calendar and OK and Cancel buttons.
        PopupDialog dialog = new PopupDialog(getShell(), SWT.NONE, true, false, true, false, false, "", "") { //$NON-NLS-1$//$NON-NLS-2$

            protected Color getBackground() {
                return parent.getBackground();
            }

            // Opens the popup at the click position passed in, not at a computed default.
            protected Point getInitialLocation(Point initialSize) {
                return location;
            }

            @Override
            protected Control createDialogArea(Composite parent) {
                Composite composite = (Composite) super.createDialogArea(parent);
                composite.setLayout(new GridLayout(2, false));

                // Each popup replaces this field. setDate reads it, so setDate must run while this
                // popup is still open.
                calendar = new DateTime(composite, SWT.CALENDAR);
                GridData gData = new GridData(SWT.CENTER, SWT.FILL, true, true);
                gData.horizontalSpan = 2;
                calendar.setLayoutData(gData);

                Button ok = new Button(composite, SWT.PUSH);
                ok.setText(ExplorerMessages.ProjectEditor_52);
                ok.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
                ok.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // setDate must run before getFormattedDate, which reads the Calendar that
                        // setDate fills. Both must run before close(), which disposes the
                        // DateTime.
                        if (from) {
                            fromDate = setDate(true);
                            setStrings(getFormattedDate(), true);
                        } else {
                            toDate = setDate(false);
                            setStrings(getFormattedDate(), false);
                        }
                        close();
                    }

                });

                Button cancel = new Button(composite, SWT.PUSH);
                cancel.setText(ExplorerMessages.ProjectEditor_53);
                cancel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
                cancel.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        close();
                    }

                });

                return composite;
            }
        };
        dialog.open();

    }

    /**
     * Returns a formatted date from the calendar.
     * 
     * @return String date
     */
    final String getFormattedDate() {
        // Calendar.MONTH is zero-based, so index 2 is written as 3. Parts are not zero-padded, so
        // day 5 stays "5". restoreDate parses this M/D/Y form back.
        return new StringBuilder(String.valueOf(cal.get(Calendar.MONTH) + 1)).append("/") //$NON-NLS-1$
        .append(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))).append("/") //$NON-NLS-1$
        .append(String.valueOf(cal.get(Calendar.YEAR))).toString();
    }

    /**
     * Sets the date selection to the Calendar object
     * 
     * @param fromDate
     *            -- if this is the from or to Date
     * @return Date
     */
    final Date setDate(boolean fromDate) {
        // DateTime.getMonth() is zero-based like Calendar.MONTH, so no offset is needed here,
        // unlike in restoreDate.
        cal.set(Calendar.MONTH, calendar.getMonth());
        cal.set(Calendar.DAY_OF_MONTH, calendar.getDay());
        cal.set(Calendar.YEAR, calendar.getYear());
        return setMaxRange(fromDate);
    }

    /**
     * Set the maximum range for the from or to daterange. It allows to include
     * the starting or ending dates.
     * 
     * @param fromDate
     *            -- if this is the from or to date
     * @return Date
     */
    private Date setMaxRange(boolean fromDate) {
        // HOUR is the 12-hour field, so AM_PM is set too. From dates become 12:00:00.000 AM and to
        // dates 11:59:59.999 PM, which makes both ends of the range cover their whole day.
        if (fromDate) {
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.AM_PM, Calendar.AM);
        } else {
            cal.set(Calendar.HOUR, 11);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            cal.set(Calendar.AM_PM, Calendar.PM);
        }

        return cal.getTime();
    }

    /**
     * Restores the date and time for the Calendar object.
     * 
     * @param date
     * @param isFromString
     * @return Date
     */
    private Date restoreDate(String date, boolean isFromString) {
        // Expects three slash-separated integers, month first and one-based. Any other text makes
        // Integer.valueOf or the array index throw.
        String[] dateInfo = date.split("/"); //$NON-NLS-1$
        /* Month starts with 0 */
        cal.set(Calendar.MONTH, Integer.valueOf(dateInfo[0]) - 1);
        cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dateInfo[1]));
        cal.set(Calendar.YEAR, Integer.valueOf(dateInfo[2]));
        return setMaxRange(isFromString);
    }

    /**
     * @see com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttribute
     *      #saveState(org.eclipse.ui.IMemento)
     */
    void saveState(IMemento selectionMem) {
        // Saves only once setHiddenContent has created both labels.
        if (filterDateFrom != null && filterDateTo != null) {
            selectionMem.putString(MEM_FILTER_DATE_FROM_TEXT, fromString);
            selectionMem.putString(MEM_FILTER_DATE_TO_TEXT, toString);
        }
    }
    void saveState(SavedFilter savedQuery) {
        // Saves only once setHiddenContent has created both labels.
        if (filterDateFrom != null && filterDateTo != null) {
            savedQuery.setFilterDateFrom(fromString);
            savedQuery.setFilterDateTo(toString);
        }
    }

    @Override
    /**
     * @see com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttribute
     *      #restoreState(org.eclipse.ui.IMemento)
     */
    void restoreState(IMemento selectionMem) {
        // A missing key yields null, which setStrings ignores, so the label keeps its current
        // text.
        setStrings(selectionMem.getString(MEM_FILTER_DATE_FROM_TEXT), true);
        setStrings(selectionMem.getString(MEM_FILTER_DATE_TO_TEXT), false);

        // Dates are rebuilt and the filter reapplied only when both ends are set. A one-sided
        // saved range restores the label text alone.
        if (isChosenDate(fromString) && isChosenDate(toString)) {
            fromDate = restoreDate(fromString, true);
            toDate = restoreDate(toString, false);
            finishFilter(false);
        }
    }
    @Override
    public void restoreState(SavedFilter savedQuery) {
        setStrings(savedQuery.getFilterDateFrom(), true);
        setStrings(savedQuery.getFilterDateTo(), false);

        // Same rule as the memento restore: both ends must be set before dates are rebuilt and
        // finishFilter is called.
        if (isChosenDate(fromString) && isChosenDate(toString)) {
            fromDate = restoreDate(fromString, true);
            toDate= restoreDate(toString, false);
            finishFilter(false);
        }
    }

    /**
     * Method to set the strings for this filter. Also manages the resulting
     * string when the widget is collapsed
     * 
     * @param newString
     * @param isFromString
     */
    final void setStrings(String newString, boolean isFromString) {
        // A null value leaves both the label and the stored string unchanged.
        if (newString != null) {
            if (isFromString) {
                filterDateFrom.setText(newString);
                fromString = newString;
            } else {
                filterDateTo.setText(newString);
                toString = newString;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttribute#getDashboardFilters()
     */
    @Override
    public List<DashboardFilter> getDashboardFilters() {
        List<DashboardFilter> filters = new ArrayList<DashboardFilter>(1);
        // A dashboard entry needs both ends non-empty. OMITTED_DATE passes this check, because
        // only EMPTY_DATE is excluded.
        if (fromString != null && toString != null && !EMPTY_DATE.equals(fromString) && !EMPTY_DATE.equals(toString)) {
            filters.add(new DashboardFilter(DashboardFilter.DashboardFilterTypes.Dates, "", DashboardFilter.formatDates(fromString, //$NON-NLS-1$
                    toString)));
        }
        return filters;
    }

    /* (non-Javadoc)
     * @see com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttribute#clearFilter(com.ibm.rdm.ui.explorer.model.DashboardFilter)
     */
    @Override
    public void clearFilter(DashboardFilter filter) {
        // Filters of other types are ignored, so any dashboard filter may be passed in.
        if (DashboardFilter.DashboardFilterTypes.Dates != filter.getDashboardFilterType()){
            return;
        }

        removeFilter();
    }

    /**
     * Dates need different handling for the label width: after removal the
     * label just takes the width required for its text.
     */
    @Override
    public void removeFilter() {
        // Runs the base removal first, then drops the fixed 136 width set in filter().
        super.removeFilter();
        Object data = filterStringLabel.getLayoutData();
        if (data instanceof GridData) {
            ((GridData) data).widthHint = -1;
        }
    }

}
