package com.ibm.rdm.ui.gef.actions;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * Toolbar combo that follows the active workbench part. Subclasses supply the items, tool tip and
 * selection handling, and refresh() resyncs the shown text.
 */
public abstract class AbstractComboContributionItem extends ContributionItem {

	private ToolItem toolItem;

	protected Combo combo;
	
	/**
	 * Extra SWT style bits OR-ed with SWT.DROP_DOWN when the combo is created.
	 */
	private int style;
	
	private IPartService partService;
	
	public AbstractComboContributionItem(IPartService service) {
		this(service, 0);
	}
	
	public AbstractComboContributionItem(IPartService service, int comboStyle) {
		partService = service;
		this.style = comboStyle;
	}

	private IPartListener2 partListener = new PartListener2Stub() {
		public void partActivated(IWorkbenchPartReference partRef) {
			IWorkbenchPart part = partRef.getPart(false);
			handlePartActivated(part);
		}
	};

	/**
	 * Create the combo box
	 * 
	 * @param parent
	 * @return Control that was created
	 */
	protected Control createControl(Composite parent) {
		// Runs only from fill(), which creates toolItem first; toolItem.setWidth below needs it.
		combo = new Combo(parent, SWT.DROP_DOWN | style);
		combo.setToolTipText(getToolTip());
		combo.setVisibleItemCount(16);
		// The listener is added on each createControl call and removed by dispose(), which runs
		// when the combo is disposed.
		partService.addPartListener(partListener);
		// Handles the part that is already active, since no activation event comes for it.
		handlePartActivated(partService.getActivePart());
		combo.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				handleWidgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				handleWidgetSelected(e);
			}
		});
		// Losing focus restores the text to the current value, so text typed but not applied does
		// not stay shown.
		combo.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(Event event) {
				refresh();
			}
		});
		combo.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				dispose();
			}
		});
		combo.setItems(getItems());
		/*
		 * This needs to be done after items are populated in the combo, so
		 * that the width fits the longest item
		 */
		toolItem.setWidth(combo.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		refresh();
		return combo;
	}

	public void dispose() {
		// The combo is dropped so later handling does not touch a disposed widget.
		partService.removePartListener(partListener);
		combo = null;
	}

	/**
	 * Fill in the toolbar
	 * 
	 * @param parent
	 * @param index
	 */
	public void fill(ToolBar parent, int index) {
		toolItem = new ToolItem(parent, SWT.SEPARATOR, index);
		Control control = createControl(parent);
		toolItem.setControl(control);
	}

	/**
	 * Find the index in the combo that matches the string passed in
	 * 
	 * @param text
	 * @return Index that matches in Combo
	 */
	protected int findIndexOf(String text) {
		// Match is case-insensitive. Returns SWT.DEFAULT (-1) when nothing matches, including when
		// text is null.
		String[] items = getItems();
		for (int i = 0; i < getItems().length; i++) {
			if (items[i].equalsIgnoreCase(text))
				return i;
		}
		return SWT.DEFAULT;
	}

	protected abstract String[] getItems();
	
	/**
	 * Returns the tool tip for the combo
	 * 
	 * @return ToolTip
	 */
	protected abstract String getToolTip();

	protected abstract void handlePartActivated(IWorkbenchPart part);

	protected abstract void handleWidgetSelected(SelectionEvent e);

	/**
	 * Get correct value to reflect in the drop down label.
	 * 
	 */
	protected abstract void refresh();

}
