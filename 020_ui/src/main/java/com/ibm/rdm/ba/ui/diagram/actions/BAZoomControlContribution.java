/*
 * Provides a toolbar combo that shows and changes the zoom of whichever workbench part is active.
 * Part activation and deactivation re-query the active part for a ZoomManager adapter, and
 * setZoomManager moves this object's zoom listener from the old manager to the new one. The combo
 * is refilled with the manager's zoom levels plus three fit options; a choice in the combo goes to
 * the manager, and zoom changes from the manager come back into the combo. The
 * ignoreZoomLevelEvent flag stops zoomChanged from refreshing the combo while updateZoomLevel runs
 * and between the start and end of an animated zoom.
 */
package com.ibm.rdm.ba.ui.diagram.actions;

import com.ibm.rdm.ba.infra.ui.editparts.AnimatedZoomListener;
import com.ibm.rdm.ba.ui.Messages;

import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * Zoom control contribution that shows the zoom levels of the active part in
 * a combo.
 */
public class BAZoomControlContribution extends
		WorkbenchWindowControlContribution implements AnimatedZoomListener,
		IPartListener {

	/**
	 * These labels are appended after the numeric levels, and doChangeZoomLevel compares against
	 * the same constants to map them back to ZoomManager fit modes, so both places stay in step.
	 */
	private static final String TEXT_FIT_TO_WINDOW = Messages.Zoom_FitToWindow;
	private static final String TEXT_FIT_WIDTH = Messages.Zoom_FitWidth;
	private static final String TEXT_FIT_HEIGHT = Messages.Zoom_FitHeight;

	private Combo combo;
	/**
	 * Null when the active part offers no ZoomManager; only setZoomManager replaces it, which
	 * keeps listener add and remove paired.
	 */
	private ZoomManager zoomManager;

	/** Flag to indicate if EditPartViewer zoom events can be ignored */
	private boolean ignoreZoomLevelEvent;

	/**
	 * Constructor
	 */
	public BAZoomControlContribution() {
	}

	@Override
	protected Control createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		((GridLayout) composite.getLayout()).marginTop = 1;
		((GridLayout) composite.getLayout()).marginWidth = 0;
		((GridLayout) composite.getLayout()).marginHeight = 0;
		((GridLayout) composite.getLayout()).horizontalSpacing = 0;
		combo = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		combo.setVisibleItemCount(16);
		// Leaving the combo puts it back in line with the manager's current zoom.
		combo.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				updateZoomLevel();
			}
		});
		combo.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				doChangeZoomLevel();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				doChangeZoomLevel();
			}
		});
		// Disposing the combo disposes the whole contribution, which drops the part listener and
		// the zoom listener.
		combo.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});
		combo.setToolTipText(Messages.Zoom_Tooltip);
		combo.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent e) {
				if (e.childID == ACC.CHILDID_SELF)
					e.result = Messages.Zoom_Tooltip;
				else
					super.getName(e);
			}
		});
		combo.setFont(parent.getShell().getFont());

		// best fit sizing to start
		combo.add("100"); //$NON-NLS-1$
		// The width is measured while "100" is the only item, so the width hint fits that text;
		// refreshControl then replaces the items.
		Point size = combo.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		GridData data = new GridData(SWT.BEGINNING, SWT.CENTER);
		data.widthHint = size.x;
		combo.setLayoutData(data);

		// If no manager has been set yet, this clears and disables the combo until a part event
		// calls update.
		refreshControl();

		getWorkbenchWindow().getPartService().addPartListener(this);

		return composite;
	}

	@Override
	public void dispose() {
		// Removing the part listener first stops part events from setting a new manager during
		// teardown; setZoomManager(null) then unregisters the zoom listener.
		getWorkbenchWindow().getPartService().removePartListener(this);
		setZoomManager(null);
		super.dispose();
	}

	/**
	 * A null active part or a part without a ZoomManager adapter gives null, which disables the
	 * combo.
	 */
	public void update() {
		IWorkbenchPart part = getWorkbenchWindow().getActivePage()
				.getActivePart();
		ZoomManager man = part == null ? null : part
				.getAdapter(ZoomManager.class);
		setZoomManager(man);
	}

	private void setZoomManager(ZoomManager zoomManager) {
		// The same manager again needs no work, and this keeps the listener from being added
		// twice.
		if (this.zoomManager == zoomManager)
			return;

		if (this.zoomManager != null)
			this.zoomManager.removeZoomListener(this);

		this.zoomManager = zoomManager;
		// The combo is filled before the listener is attached, so the first zoom event already
		// finds the new items.
		refreshControl();

		if (this.zoomManager != null)
			this.zoomManager.addZoomListener(this);
	}

	private void refreshControl() {
		if (combo == null || combo.isDisposed())
			return;
		if (zoomManager == null) {
			combo.setText("");
			combo.setEnabled(false);
			return;
		}
		combo.removeAll();
		combo.setItems(zoomManager.getZoomLevelsAsText());
		combo.add(TEXT_FIT_TO_WINDOW);
		combo.add(TEXT_FIT_WIDTH);
		combo.add(TEXT_FIT_HEIGHT);
		combo.setEnabled(true);
		updateZoomLevel();
	}

	/**
	 * Set the zoom level in the combo and make sure it is valid
	 */
	void updateZoomLevel() {
		if (zoomManager == null)
			return;
		if (combo == null || combo.isDisposed())
			return;
		try {
			// Example: the manager reports "150%" and an item reads "150%" (case is ignored), so
			// that index is selected; otherwise the text is set directly and shows a level that is
			// not in the list.
			ignoreZoomLevelEvent = true; // ignore zoom events while updating
			String currentZoomText = zoomManager.getZoomAsText();
			String[] items = combo.getItems();
			for (int i = 0; i < items.length; i++) {
				if (currentZoomText.equalsIgnoreCase(items[i])) {
					combo.select(i);
					return;
				}
			}
			combo.setText(currentZoomText);
		} finally {
			// This runs on the early return inside the loop as well, so the flag cannot stay set.
			ignoreZoomLevelEvent = false;
		}
	}

	/**
	 * Text was entered into the combo. Check the value and act on it
	 */
	void doChangeZoomLevel() {
		if (zoomManager == null)
			return;
		// With no selected index, the text is not one of the items and is used as it stands.
		int selIndex = combo.getSelectionIndex();
		String newLevel;
		if (selIndex < 0)
			newLevel = combo.getText();
		else
			newLevel = combo.getItem(selIndex);
		// Any value other than the three fit labels, such as a numeric level, goes to
		// setZoomAsText unchanged.
		if (TEXT_FIT_TO_WINDOW.equals(newLevel)) {
			newLevel = ZoomManager.FIT_ALL;
		} else if (TEXT_FIT_HEIGHT.equals(newLevel)) {
			newLevel = ZoomManager.FIT_HEIGHT;
		} else if (TEXT_FIT_WIDTH.equals(newLevel)) {
			newLevel = ZoomManager.FIT_WIDTH;
		}
		zoomManager.setZoomAsText(newLevel);
	}

	/**
	 * @see org.eclipse.ui.IPartListener#partActivated(org.eclipse.ui.IWorkbenchPart)
	 */
	public void partActivated(IWorkbenchPart part) {
		update();
	}

	/**
	 * @see org.eclipse.ui.IPartListener#partBroughtToTop(org.eclipse.ui.IWorkbenchPart)
	 */
	public void partBroughtToTop(IWorkbenchPart part) {
	}

	/**
	 * @see org.eclipse.ui.IPartListener#partClosed(org.eclipse.ui.IWorkbenchPart)
	 */
	public void partClosed(IWorkbenchPart part) {
	}

	/**
	 * @see org.eclipse.ui.IPartListener#partDeactivated(org.eclipse.ui.IWorkbenchPart)
	 */
	public void partDeactivated(IWorkbenchPart part) {
		update();
	}

	/**
	 * @see org.eclipse.ui.IPartListener#partOpened(org.eclipse.ui.IWorkbenchPart)
	 */
	public void partOpened(IWorkbenchPart part) {
	}

	/**
	 * @see org.eclipse.gef.editparts.ZoomListener#zoomChanged(double)
	 */
	public void zoomChanged(double zoom) {
		// Skips events raised while updateZoomLevel is running or while an animated zoom is in
		// progress.
		if (ignoreZoomLevelEvent) {
			return;
		}

		updateZoomLevel();
	}

	public void animatedZoomEnded() {
		ignoreZoomLevelEvent = false;
		// The flag is cleared first so the final zoom is shown once the animation ends.
		updateZoomLevel();
	}

	public void animatedZoomStarted() {
		ignoreZoomLevelEvent = true;
	}

}
