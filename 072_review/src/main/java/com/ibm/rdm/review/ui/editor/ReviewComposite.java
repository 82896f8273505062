/*
 * Builds an SWT form panel that shows and edits a review's details. The constructor stores the
 * review and calls createContents, which makes a toolkit and a scrolled form and hands the form
 * body to the subclass's createContentAreas. It then calls refreshPermissions, which recomputes
 * editability and enables controls. Helpers build shared pieces: keyed buttons, tables, an
 * instructions box that writes each edit into the review info, and a due-date field with a popup
 * calendar that stores the picked date. notifyReviewChanged reformats the due-date text when the
 * DUE_DATE property is reported.
 */
package com.ibm.rdm.review.ui.editor;

import com.ibm.icu.text.DateFormat;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.util.ReviewUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public abstract class ReviewComposite extends Composite implements
		ReviewModelListener {

	/**
	 * Starts as the constructor argument, which is what the areas built in createContentAreas see;
	 * refreshPermissions then replaces it with refreshEditable's answer.
	 */
	private boolean editable;
	private ClientSideReview review;
	private ResourceManager resourceManager;
	/**
	 * Filled by createButton; a repeated key replaces the map entry, but the earlier button stays
	 * on screen.
	 */
	private Map<String, Button> buttons;
	private FormToolkit toolkit;

	public ReviewComposite(Composite parent, ClientSideReview review,
			boolean editable, ResourceManager resourceManager) {
		super(parent, SWT.NONE);
		this.review = review;
		this.editable = editable;
		this.resourceManager = resourceManager;
		buttons = new HashMap<String, Button>();
		createContents();
	}

	/**
	 * Hook for subclasses. With false, no calendar toolbar is built and selectDate stays null;
	 * refreshPermissions checks this same flag before touching selectDate, so an override must
	 * give the same answer each time.
	 */
	protected boolean canSelectDueDate() {
		return false;
	}

	/**
	 * Push button whose label also serves as its lookup key for getButton.
	 */
	protected Button createButton(Composite parent, String text) {
		return createButton(parent, text, SWT.PUSH);
	}

	protected Button createButton(Composite parent, String text,
			int style) {
		return createButton(parent, text, text, style);
	}

	/**
	 * Needs toolkit, so it works only once createContents has created it.
	 */
	protected Button createButton(Composite parent, String text, String key,
			int style) {
		Button button = toolkit.createButton(parent, text, style);
		buttons.put(key, button);
		return button;
	}

	/**
	 * Called once, during construction, on a body laid out in getNumberColumns columns. It runs
	 * from the superclass constructor, before subclass field initializers. refreshPermissions then
	 * uses dueDate and instructions, so both areas must be created here.
	 */
	protected abstract void createContentAreas(Composite parent);

	protected void createContents() {
		toolkit = new FormToolkit(getDisplay());
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setBackground(ColorConstants.white);
		setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		setLayoutData(gd);
		scrolledForm = toolkit.createScrolledForm(this);
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		scrolledForm.setLayout(layout);
		scrolledForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		layout = new GridLayout();
		// Subclasses can widen the grid by overriding getNumberColumns; the instructions span is
		// derived from it.
		layout.numColumns = getNumberColumns();
		scrolledForm.getBody().setLayout(layout);
		createContentAreas(scrolledForm.getBody());
		// Runs after the areas exist so the permission state overrides the constructor's editable
		// flag.
		refreshPermissions();
	}

	/**
	 * Fills two grid cells, the label and the read-only text, plus a third for the calendar
	 * toolbar when canSelectDueDate allows it.
	 */
	protected void createDueDateArea(final Composite parent) {
		toolkit.createLabel(parent, Messages.ReviewDetail_Due_Date,
				SWT.NONE);
		String dueDateText = getDueDate();
		dueDate = toolkit.createText(parent, dueDateText, SWT.BORDER);
		dueDate.setEnabled(false);
		GridData gd = new GridData();
		// Sizes the field to the formatted date's pixel width in the dialog font plus 10 pixels of
		// padding.
		gd.widthHint = getTextExtent(dueDateText) + 10;
		dueDate.setLayoutData(gd);
		dueDate.setEditable(false);
		if (canSelectDueDate()) {
			final ToolBar toolbar = new ToolBar(parent, SWT.FLAT
					| SWT.RIGHT);
			toolbar.setBackground(parent.getBackground());
			selectDate = new ToolItem(toolbar, SWT.PUSH);
			selectDate.setImage(getResourceManager().createImage(
					Icons.CALENDAR));
			selectDate.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The popup's position comes from the parent's location mapped to display
					// coordinates through the toolbar, then moved right by the calendar item's
					// width.
					final Point point = toolbar.toDisplay(parent.getLocation());
					point.x += selectDate.getBounds().width;
					// Opens on the stored due date, or on today plus seven days, the same default
					// that getDueDate shows.
					final Calendar cal = Calendar.getInstance();
					final Date due = getReview().getReviewInfo().getDueDate();
					if (due != null) {
						cal.setTime(due);
					} else {
						cal.add(Calendar.DAY_OF_MONTH, 7);
					}
					popupCalendar(parent, point, cal);
				}
			});
			selectDate.setEnabled(editable);
		}
	}

	protected void createInstructionsArea(Composite parent) {
		toolkit.createLabel(parent, Messages.ReviewDetail_Instructions,
				SWT.NONE);
		// Created directly rather than through the toolkit.
		instructions = new Text(parent, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		String modelInstructions = getReview().getReviewInfo().getInstructions();
		if (modelInstructions != null) {
			instructions.setText(modelInstructions);
		}
		GridData gd = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		// Takes every column after the label; with the default three columns it spans two.
		gd.horizontalSpan = getNumberColumns() - 1;
		gd.heightHint = 45;
		instructions.setLayoutData(gd);
		// Each change copies the whole text into the review info, so the model is updated as the
		// user types.
		instructions.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				String instructionText = instructions.getText();
				getReview().getReviewInfo().setInstructions(instructionText);
			}
		});
		instructions.setEditable(editable);
	}

	/**
	 * Builds a grid composite with no margins whose layout data comes entirely from the arguments.
	 */
	protected Composite createNoMarginComposite(Composite parent, int numColumns,
			int horizontalSpan, int hAlign, int vAlign, boolean grabH,
			boolean grabV) {
		Composite composite = toolkit.createComposite(parent);
		GridLayout layout = new GridLayout();
		layout.numColumns = numColumns;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite
				.setLayoutData(new GridData(hAlign, vAlign, grabH, grabV,
						horizontalSpan, -1));
		return composite;
	}

	/**
	 * A table with a header and lines, one column per title, wrapped in a viewer over an array.
	 */
	protected TableViewer createTable(Composite parent, String[] columns, int selection, int hSpan, int heightHint) {
		// The caller's selection style is combined with full-row selection and a border.
		Table table = getToolkit().createTable(parent, selection | SWT.FULL_SELECTION | SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, hSpan, 1);
		gd.heightHint = heightHint;
		table.setLayoutData(gd);
		for (int i = 0; i < columns.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(columns[i]);
			// First column 250 pixels, second sized for a medium date-time string, any later ones
			// 150; three titles give 250, measured, 150.
			column.setWidth(i == 0 ? 250 : i == 1 ? getVersionTableColumnWidth() : 150);
		}
		TableViewer viewer = new TableViewer(table);
		// Callers supply rows with setInput, as an array or a collection.
		viewer.setContentProvider(new ArrayContentProvider());
		return viewer;
	}

	/**
	 * Returns null when no button was stored under the key.
	 */
	protected Button getButton(String key) {
		return buttons.get(key);
	}

	/**
	 * When no date is stored, the text shows today plus seven days without writing it to the
	 * model. The short date style is locale dependent.
	 */
	private String getDueDate() {
		Date date =  getReview().getReviewInfo().getDueDate();
		if (date == null) {
			Calendar calendar = Calendar.getInstance();
			//set default due date +7
			calendar.add(Calendar.DAY_OF_MONTH, 7);
			date = calendar.getTime();
		}
		return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}

	protected int getNumberColumns() {
		return 3;
	}

	protected ResourceManager getResourceManager() {
		return resourceManager;
	}

	protected ClientSideReview getReview() {
		return review;
	}

	protected int getTextExtent(String string) {
		// The GC holds a native resource and is disposed before returning.
		GC gc = new GC(ReviewUIPlugin.getActiveShell());
		gc.setFont(JFaceResources.getDialogFont());
		int width = gc.textExtent(string).x;
		gc.dispose();
		return width;
	}

	protected FormToolkit getToolkit() {
		return toolkit;
	}

	protected boolean isEditable() {
		return editable;
	}

	/**
	 * Compares by identity, so only the DUE_DATE constant itself triggers the refresh.
	 */
	public void notifyReviewChanged(Object property) {
		if (ReviewProperties.DUE_DATE == property) {
			refreshDueDate();
		}
	}

	protected ScrolledForm scrolledForm;

	private Text instructions;
	private Text dueDate;

	private ToolItem selectDate;

	/**
	 * This will popup a calendar in order to allow the user to change the Due
	 * Date.
	 * 
	 * @param parent
	 *            the parent control
	 * @param calendar
	 *            the calendar
	 */
	private void popupCalendar(final Composite parent, final Point location,
			final Calendar calendar) {
		// Popup over the active shell, with empty title and info texts.
		PopupDialog popupDialog = new PopupDialog(ReviewUIPlugin
				.getActiveShell(), SWT.NONE,
				true, false, true, false, false, "", "") { //$NON-NLS-1$ //$NON-NLS-2$
			protected Control createDialogArea(Composite parent) {
				Composite composite = (Composite) super
						.createDialogArea(parent);
				composite.setLayout(new GridLayout(2, false));

				final DateTime cal = new DateTime(composite, SWT.CALENDAR
						| SWT.BORDER);
				// DateTime and Calendar both count months from zero, so the values pass through
				// unchanged.
				cal.setDate(calendar.get(Calendar.YEAR), calendar
						.get(Calendar.MONTH), calendar
						.get(Calendar.DAY_OF_MONTH));
				GridData gd = new GridData();
				gd.horizontalSpan = 2;
				cal.setLayoutData(gd);
				
				final Button ok = new Button(composite, SWT.PUSH);
				ok.setText(Messages.ReviewDetail_OK);
				ok.setLayoutData(new GridData(SWT.FILL,
						SWT.CENTER, false, false));
				ok.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// A date that is not in the past is stored and the popup closes. Otherwise
						// an error dialog is shown and open is called again.
						if (!isDateInThePast(cal.getYear(), cal.getMonth(), cal
								.getDay())) {
							setDueDate(cal.getYear(), cal.getMonth(), cal
									.getDay());
							close();
						} else {
							MessageDialog.openError(getShell(), Messages.ReviewComposite_Invalid_Due_Date, Messages.ReviewComposite_Due_Date_Not_In_Past);
							open();
						}
					}
				});

				final Button cancel = new Button(composite, SWT.PUSH);
				cancel.setText(Messages.ReviewDetail_Cancel);
				cancel.setLayoutData(new GridData(SWT.BEGINNING,
						SWT.CENTER, false, false));
				cancel.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						close();
					}
				});

				return composite;
			}

			@Override
			protected Color getBackground() {
				// Blends with the due-date area's background.
				return parent.getBackground();
			}

			@Override
			protected Point getInitialLocation(Point initialSize) {
				// Places the popup at the point computed in the toolbar listener.
				return location;
			}
		};
		popupDialog.open();
	}
	
	/**
	 * Determines if the passed in date is in the past.
	 * 
	 * @param year
	 * @param month
	 * @param day
	 * @return true if the date is in the past, false otherwise.
	 */
	final boolean isDateInThePast(final int year, final int month, final int day) {
		// getCalendar keeps the time of day from when it was built, so the comparison is against
		// the current instant, not only the date.
		Calendar cal = getCalendar(year, month, day);
		Calendar currentTime = Calendar.getInstance();
		
		if (cal.compareTo(currentTime) < 0)
			return true;
		
		return false;
	}

	private void refreshDueDate() {
		// Reformats from the model, falling back to the seven-day default when no date is stored.
		dueDate.setText(getDueDate());
	}

	/**
	 * Hook for subclasses; by default editability comes from ReviewUtil for this review.
	 */
	protected boolean refreshEditable() {
		return ReviewUtil.canEditReview(review);
	}

	protected void refreshPermissions() {
		editable = refreshEditable();
		// The text field stays disabled whatever the permissions; the date changes only through
		// the calendar popup.
		dueDate.setEnabled(false);
		if (canSelectDueDate()) {
			selectDate.setEnabled(editable);
		}
		refreshInstructionsEnablement();
	}

	protected void refreshInstructionsEnablement() {
		// Controls whether the instructions text can be edited, using the editable flag that
		// refreshPermissions has just updated.
		instructions.setEditable(isEditable()); 
	}
	
	private Calendar getCalendar(final int year, final int month, final int day) {
		// Hour, minute and second stay at the current time. A lenient Calendar rolls day overflow
		// forward, so month 1, day 30 becomes a day in March.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		return cal;
	}
	
	

	final void setDueDate(final int year, final int month, final int day) {
		Calendar cal = getCalendar(year, month, day);
		// Only the model changes here; the text field follows when notifyReviewChanged receives
		// DUE_DATE.
		getReview().getReviewInfo().setDueDate(cal.getTime());
	}

	protected int getVersionTableColumnWidth() {
    	// Measures the current date-time in medium format with this composite's font and adds 15
    	// pixels; the width depends on locale and font.
    	final Date date = Calendar.getInstance().getTime();
		final String time = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM ).format( date );
        GC gc = new GC( getDisplay() );
        gc.setFont( getFont() );
        int width = gc.textExtent( time ).x;
        gc.dispose();
        return width + 15;    	
    }

	/**
	 * Gives subclasses access to the instructions text, which exists only after
	 * createInstructionsArea has run.
	 */
	protected Text getInstructions() {
		return instructions;
	}

}
