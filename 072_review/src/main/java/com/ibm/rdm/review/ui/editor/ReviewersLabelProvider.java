/*
 * Fills the participant table: column 0 shows the user name, column 1 the participant type text
 * and icon, and column 2 embeds a live progress control through a TableEditor. Each column-2
 * update stores a cleanup listener on the table item, so the next update or the item's disposal
 * removes the old control, editor and review listener. Column 2 only widens, tracking the widest
 * progress control seen and never narrower than a header-based minimum.
 */
package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantType;
import com.ibm.rdm.review.model.ReviewListener;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.review.ui.Icons;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ReviewersLabelProvider extends StyledCellLabelProvider {
	
	private static final String STATUS_CLEANUP_KEY = "statusCellCleanup"; //$NON-NLS-1$

	/**
	 * Shared by all rows, so one wide row keeps the column wide afterwards.
	 */
	private int maxColumnWidth = 0;
	private ClientSideReview review;
	private ResourceManager resourceManager;

	public ReviewersLabelProvider(ClientSideReview review, ResourceManager resourceManager) {
		this.review = review;
        this.resourceManager = resourceManager;
	}

	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		if (element instanceof ParticipantInfo){
			ParticipantInfo participant = (ParticipantInfo)element;
			int index = cell.getColumnIndex();
			switch (index){
			case 0:
				cell.setText(participant.getUserName());
				// Columns 0 and 1 return early and skip super.update; column 2 and non-participant
				// elements reach it.
				return;
			case 1:
				updateParticipantTypeCell(cell, participant.getType());
				return;
			case 2:
				updateStatusCell(cell, participant);
				break;
			}
		}
		super.update(cell);
	}

	private void updateParticipantTypeCell(ViewerCell cell, ParticipantType type) {
		cell.setText(type.getDisplayText());
        cell.setImage(resourceManager.createImage(Icons.getIconForParticipantType(type)));
	}

	private void updateStatusCell(ViewerCell cell, ParticipantInfo particpant) {
		// Each update replaces the progress control embedded in column 2; the previous one and its
		// review listener are removed first, and the last one when the table item is disposed.
		TableItem item = (TableItem) cell.getItem();
		// Calling the old listener with a null event works because its widgetDisposed ignores the
		// argument.
		Object previous = item.getData(STATUS_CLEANUP_KEY);
		if (previous instanceof DisposeListener) {
			item.removeDisposeListener((DisposeListener) previous);
			((DisposeListener) previous).widgetDisposed(null);
		}
		final TableEditor editor = new TableEditor((Table)cell.getControl());
		// Stretches the progress control across the cell width.
		editor.grabHorizontal=true;

		final Table table = (Table) cell.getControl();
		final TableColumn column = ((Table)cell.getControl()).getColumn(2);
		final Control control = new OverallParticipantProgressComposite(table, review, resourceManager, particpant);
		// Measured again on every paint in case the control's preferred width changed since it was
		// created.
		control.addPaintListener(new PaintListener(){
			public void paintControl(PaintEvent e) {
				Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				if (size.x > maxColumnWidth)
					maxColumnWidth = size.x;
				maxColumnWidth = Math.max(maxColumnWidth, getMinimumColumnSize(column));
				column.setWidth(maxColumnWidth);
			}	
		});
		Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		if (size.x > maxColumnWidth)
			maxColumnWidth = size.x;
		editor.setEditor(control, (TableItem) cell.getItem(), 2);
		maxColumnWidth = Math.max(maxColumnWidth, getMinimumColumnSize(column));
		column.setWidth(maxColumnWidth);
		
		// Only ARTIFACTS changes redraw the control, which runs the paint listener and may widen
		// the column.
		final ReviewListener repaintListener = new ReviewListener(){
			public void reviewChanged(Object property) {
				if (property == ReviewProperties.ARTIFACTS)
					control.redraw();
			}
		};
		review.addListener(repaintListener);
		
		DisposeListener cleanup = new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				review.removeListener(repaintListener);	
				control.dispose();
				editor.dispose();
			}
		};
		editor.getItem().addDisposeListener(cleanup);
		item.setData(STATUS_CLEANUP_KEY, cleanup);
	}
	
	/**
	 * -1 means not measured yet; the width is computed once from the first column passed and
	 * cached. Example: a header 60 pixels wide gives a minimum of 80.
	 */
	private int minColSize = -1;
	private int getMinimumColumnSize(TableColumn column) {
		if (minColSize == -1){
			String text = column.getText();
			GC gc = new GC(column.getDisplay());
			minColSize = gc.textExtent(text).x + 20;
			gc.dispose();
		}
		return minColSize;
	}
}
