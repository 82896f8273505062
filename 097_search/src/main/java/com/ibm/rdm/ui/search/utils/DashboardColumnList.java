/*
 * Keeps an ordered list of dashboard columns, each with an order number, visibility, width and
 * kind flags (attribute, calm type, read-only), and saves it to or restores it from an Eclipse
 * IMemento. addColumn assigns order numbers from the counter crtIdx, or raises that counter past
 * the largest existing column when the column brings its own order. The sorted flag records
 * whether the list is currently in the columns' natural order. Methods that reorder or add clear
 * it, and getColumnsOrder, getVisibleAttributesInOrder, sort and correctGapsInOrder sort only when
 * it is false. getColumns returns the live list, so changes made through it do not clear the flag.
 */
package com.ibm.rdm.ui.search.utils;

import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.ui.IMemento;

public class DashboardColumnList {

	// dashboard columns
	private static final String DASHBOARD_COLUMN_ELEM = "dashboardColumn"; //$NON-NLS-1$
	
	// attributes for dashboard columns 
	private static final String DASHBOARD_COLUMN_NAMESPACE = "namespace"; //$NON-NLS-1$
	private static final String DASHBOARD_COLUMN_ID = "id"; //$NON-NLS-1$
	private static final String DASHBOARD_COLUMN_NAME = "name"; //$NON-NLS-1$
	private static final String DASHBOARD_COLUMN_TYPE = "type"; //$NON-NLS-1$
	private static final String DASHBOARD_COLUMN_VISIBLE = "visible"; //$NON-NLS-1$
	private static final String DASHBOARD_COLUMN_ATTRIBUTE = "attribute"; //$NON-NLS-1$
	private static final String DASHBOARD_COLUMN_CALM = "calm"; //$NON-NLS-1$
	private static final String DASHBOARD_COLUMN_READONLY = "readOnly"; //$NON-NLS-1$
	private static final String DASHBOARD_COLUMN_WIDTH = "width"; //$NON-NLS-1$
	private static final String DASHBOARD_COLUMN_ORDERNO = "orderNo"; //$NON-NLS-1$
	
	
	
	/**
	 * The same list object is returned by getColumns, so callers can change it without going
	 * through this class.
	 */
	private List<DashboardColumn> columns;
	/**
	 * Next order number that addColumn hands out when it is not told to keep the column's own
	 * order; clear sets it to 0 and getCopy carries it over.
	 */
	int crtIdx;

	private boolean sorted;

	
	public DashboardColumnList() {
		columns = new Vector<DashboardColumn>(10);
		sorted = false;
	}

	/**
	 * Used only by getCopy; the given vector is wrapped in a new Vector and the copy starts
	 * unsorted.
	 */
	private DashboardColumnList(int crtIdx, Vector<DashboardColumn> columns) {
		this.crtIdx = crtIdx;
		this.columns = new Vector<DashboardColumn>(columns);
		this.sorted = false;
	}

	/**
	 * With considerColumnOrder the column keeps its order number and crtIdx becomes one past the
	 * order number of the greatest column under Collections.max; otherwise the column is numbered
	 * with crtIdx, which then increments.
	 */
	public DashboardColumn addColumn(DashboardColumn column, boolean considerColumnOrder) {
		columns.add(column);
		if (considerColumnOrder) {
			crtIdx = Collections.max(columns).getOrderNo() + 1;
			sorted = false;
		} else		// in this case is the position of the column in list
			column.setOrderNo(crtIdx++);
		return column;
	}

	/**
	 * Swaps the column with its left neighbour, so each call moves it one step, and sets both
	 * order numbers to their new positions (position 2 swaps with 1 and gets order 1). Position 0
	 * returns before the range check, so it is a no-op even on an empty list.
	 */
	public void moveToBeginning(int columnPosition) {
		if (columnPosition == 0)
			return;
		
		checkColumnPosition(columnPosition);
		
		DashboardColumn movingColumn = columns.get(columnPosition);
		DashboardColumn previousColumn = columns.get(columnPosition - 1);
		
		columns.set(columnPosition - 1, movingColumn);
		columns.set(columnPosition, previousColumn);
		movingColumn.setOrderNo(columnPosition - 1);
		previousColumn.setOrderNo(columnPosition);
		
		sorted = false;
	}

	/**
	 * Mirror of moveToBeginning, but the range check comes first, so an invalid position throws
	 * even if it would be a no-op; the last position returns unchanged.
	 */
	public void moveToEnd(int columnPosition) {
		checkColumnPosition(columnPosition);
		
		if (columnPosition == columns.size() - 1)
			return;
		
		DashboardColumn movingColumn = columns.get(columnPosition);
		DashboardColumn nextColumn = columns.get(columnPosition + 1);
		
		columns.set(columnPosition + 1, movingColumn);
		columns.set(columnPosition, nextColumn);
		movingColumn.setOrderNo(columnPosition + 1);
		nextColumn.setOrderNo(columnPosition);
		
		sorted = false;
	}

	public void toggleColumnVisibility(int columnPosition) {
		checkColumnPosition(columnPosition);
		DashboardColumn column = columns.get(columnPosition);
		column.setVisible(!column.isVisible());
	}

	public List<DashboardColumn> getColumns() {
		return columns;
	}

	public DashboardColumnList getCopy() {
		Vector<DashboardColumn> cols = new Vector<DashboardColumn>(columns.size());
		for (DashboardColumn col : columns)
			cols.add(col.getCopy());
		return new DashboardColumnList(crtIdx, cols);
	}
	
	/**
	 * Valid positions are 0 to size-1; on an empty list every position throws
	 * IndexOutOfBoundsException.
	 */
	private void checkColumnPosition(int columnPosition) {
		if (columnPosition < 0)
			throw new IndexOutOfBoundsException();
		if (columnPosition > columns.size() - 1)
			throw new IndexOutOfBoundsException();
	}

	public int size() {
		return columns.size();
	}

	public void clear() {
		columns.clear();
		crtIdx = 0;
		sorted = false;
	}

	/**
	 * Linear search that returns the first column whose identifier equals the given one, or null
	 * if none does.
	 */
	public DashboardColumn getColumn(ColumnIdentifier identifier) {
		for(DashboardColumn column: columns){
			if (column.getIdentifier().equals(identifier)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * Widths follow the current list order, not the sorted order. For widths 100, 50 (hidden) and
	 * 80, considerVisibility alone gives [100, 0, 80], and excludeInvisible gives [100, 80]. With
	 * both set, hidden columns are dropped before the 0 could be added.
	 */
	public int[] getWidths(ColumnIdentifier skipcolumnIdentifier, boolean considerVisibility, boolean excludeInvisible) {
		Vector<Integer> widths = new Vector<Integer>(columns.size());
		for(DashboardColumn column: columns) {
			if (column.getIdentifier().equals(skipcolumnIdentifier))
				continue;
			if (excludeInvisible && !column.isVisible())
				continue;
			
			if (considerVisibility) 
				widths.add(column.isVisible() ? column.getWidth() : 0);
			else
				widths.add(column.getWidth());
		}
		int[] result = new int[widths.size()];
		int i = 0;
		for (int w : widths)
			result[i++] = w;
		return result;
	}

	/**
	 * Sorts the shared list if needed, then numbers the remaining columns consecutively from 0, so
	 * skipped or hidden columns leave no gaps. For sorted A, B (hidden), C with excludeInvisible,
	 * the result is A=0 and C=1.
	 */
	public Map<ColumnIdentifier, Integer> getColumnsOrder(ColumnIdentifier skipColumnIdentifier,
			boolean excludeInvisible) {
		
		Map<ColumnIdentifier, Integer> order = new HashMap<ColumnIdentifier, Integer>(columns.size());
		
		if (!sorted) {
			Collections.sort(columns);
			sorted = true;
		}
		int i = 0;
		for(DashboardColumn column: columns){
			if (column.getIdentifier().equals(skipColumnIdentifier))
				continue;
			if (excludeInvisible && !column.isVisible())
				continue;
			
			order.put(column.getIdentifier(), new Integer(i++));
		}
		return order;
	}

	// stores dashboard current state (customize view)
	public void saveState(IMemento memento, String dashboardListType) {
		// Writes one child named by dashboardListType, holding one dashboardColumn child per
		// column in current list order, whether or not the list is sorted.
		IMemento columnsElement = memento.createChild(dashboardListType);
		for (DashboardColumn column : columns) {
			IMemento columnElement = columnsElement.createChild(DASHBOARD_COLUMN_ELEM);
			columnElement.putString(DASHBOARD_COLUMN_NAMESPACE, column.getIdentifier().getNamespace());
			columnElement.putString(DASHBOARD_COLUMN_ID, column.getIdentifier().getId());
			columnElement.putString(DASHBOARD_COLUMN_NAME, column.getName());
			columnElement.putString(DASHBOARD_COLUMN_TYPE, column.getIdentifier().getType().name());
			columnElement.putBoolean(DASHBOARD_COLUMN_VISIBLE, column.isVisible());
			columnElement.putBoolean(DASHBOARD_COLUMN_ATTRIBUTE, column.isAttribute());
			columnElement.putString(DASHBOARD_COLUMN_CALM, column.getCalmType());
			columnElement.putBoolean(DASHBOARD_COLUMN_READONLY, column.isReadOnly());
			columnElement.putInteger(DASHBOARD_COLUMN_WIDTH, column.getWidth());
			columnElement.putInteger(DASHBOARD_COLUMN_ORDERNO, column.getOrderNo());
		}
	}

	// restore dashboard state (customize view)
	public void restoreState(IMemento memento, String dashboardListType) {

		// Starts from an empty list with crtIdx 0; if the memento has no child for this list type,
		// the list stays empty.
		clear();
		IMemento list = memento.getChild(dashboardListType);
		if(list == null){
			return;
		}
		
		IMemento[] columnElements = list.getChildren(DASHBOARD_COLUMN_ELEM);

		for (int i = 0; i < columnElements.length; ++i) {
			DashboardColumn col;

			// Elements without a type attribute default to STRING.
			AttributeType colType = AttributeType.STRING; 
			// AttributeType.valueOf throws IllegalArgumentException if the stored type name is not
			// a constant of that enum.
			String type = columnElements[i].getString(DASHBOARD_COLUMN_TYPE);
			if (type != null)
				colType = AttributeType.valueOf(type);
			
			String id = columnElements[i].getString(DASHBOARD_COLUMN_ID);
			// migration to new column id's
			String name = columnElements[i].getString(DASHBOARD_COLUMN_NAME);
			// A stored id is required here, since correctColumnId calls equals on it.
			id = correctColumnId(id, name);

			// The visible attribute is unboxed with booleanValue, so an element without it throws
			// NullPointerException.
			col = new DashboardColumn(new ColumnIdentifier(
					columnElements[i].getString(DASHBOARD_COLUMN_NAMESPACE),
					id, colType), 
					name, columnElements[i].getBoolean(DASHBOARD_COLUMN_VISIBLE).booleanValue());
			
			col.setReadOnly(columnElements[i].getBoolean(DASHBOARD_COLUMN_READONLY));
			col.setAttribute(columnElements[i].getBoolean(DASHBOARD_COLUMN_ATTRIBUTE));
			col.setCalmType(columnElements[i].getString(DASHBOARD_COLUMN_CALM));
			col.setWidth(columnElements[i].getInteger(DASHBOARD_COLUMN_WIDTH));
			col.setOrderNo(columnElements[i].getInteger(DASHBOARD_COLUMN_ORDERNO));
			
			// Adding with considerColumnOrder keeps each saved order number, and crtIdx ends one
			// past the greatest.
			addColumn(col, true);
		}
	}


	/**
	 * Rewrites an id only when it equals the column name, mapping the matching display labels to
	 * SortBy field names. For example, a column saved with id and name both equal to
	 * RDMUISearchMessages.Name becomes SortBy.name's field name. Any other id is returned
	 * unchanged.
	 */
	public static String correctColumnId(String id, String name) {
		if(id.equals(name)){
			if(id.equals(RDMUISearchMessages.Name)){
				return ArtifactControlListEvent.SortBy.name.getFieldName();
			}else if(id.equals(RDMUISearchMessages.Type)){
				return ArtifactControlListEvent.SortBy.type.getFieldName();
			}else if(id.equals(RDMUISearchMessages.LastModifiedBy)){
				return ArtifactControlListEvent.SortBy.lastModifiedBy.getFieldName();
			}else if(id.equals(RDMUISearchMessages.LastModifiedDate)){
				return ArtifactControlListEvent.SortBy.lastModified.getFieldName();
			}else if(id.equals(RDMUISearchMessages.Relevance)){
				return ArtifactControlListEvent.SortBy.relevance.getFieldName();
			}else if(id.equals(ArtifactControlListEvent.SortBy.MGT_REQ_COL_NAME)){
				return "managedRequirement";
			}
		}
		
		return id;
	}

	// refresh attributes list according to artifact
	public void synchronizeAttributesList(DashboardColumnList attributeColumns) {
		if (attributeColumns == null)
			return;
		
		// remove obsolete attributes
		Iterator<DashboardColumn> iter = columns.iterator();
		// Removal through the iterator avoids ConcurrentModificationException; only attribute
		// columns missing from attributeColumns go, and other columns stay.
		while (iter.hasNext()) {
			DashboardColumn column = iter.next();
			if (column.isAttribute() && attributeColumns.getColumn(column.getIdentifier()) == null)
				iter.remove();
		}
		
		// add new attributes (if any)
		for (DashboardColumn column : attributeColumns.getColumns()) {
			// The added column is the same instance held by attributeColumns, so setting its width
			// to 100 and its order number also changes it there. Its crtIdx number is overwritten
			// with its index at the end of the list.
			if (getColumn(column.getIdentifier()) == null) {
				column.setWidth(100);
				addColumn(column, false);
				// add the new attribute at the end of the list
				column.setOrderNo(columns.size() - 1);
			}
		}
		sorted = false;
	}


	/**
	 * Calm columns are those with a non-null calm type. A column that is also an attribute appears
	 * in this map and in getAttributeColumnIdentifiers.
	 */
	public Map<ColumnIdentifier, DashboardColumn> getCalmColumnIdentifiers(boolean excludeInvisible) {
		Map<ColumnIdentifier, DashboardColumn> identifiers = new HashMap<ColumnIdentifier, DashboardColumn>(columns.size());
		for (DashboardColumn column : columns) {
			if ( (excludeInvisible && !column.isVisible()) || column.getCalmType() == null)
				continue;
			
			identifiers.put(column.getIdentifier(), column);
		}
		return identifiers;
	}

	public Map<ColumnIdentifier, String> getAttributeColumnIdentifiers(boolean excludeInvisible) {
		Map<ColumnIdentifier, String> identifiers = new HashMap<ColumnIdentifier, String>(columns.size());
		for (DashboardColumn column : columns) {
			if ( (excludeInvisible && !column.isVisible()) || !column.isAttribute())
				continue;
			
			identifiers.put(column.getIdentifier(), column.getName());
		}
		return identifiers;
	}

	/**
	 * Base columns are those that are neither attributes nor have a calm type, so none of them
	 * appear in the other two maps.
	 */
	public Map<ColumnIdentifier, String> getBaseColumnIdentifiers(boolean excludeInvisible) {
		Map<ColumnIdentifier, String> identifiers = new HashMap<ColumnIdentifier, String>(columns.size());
		for (DashboardColumn column : columns) {
			if ( (excludeInvisible && !column.isVisible()) || 
				  column.isAttribute() || 
				  column.getCalmType() != null)
				continue;
			
			identifiers.put(column.getIdentifier(), column.getName());
		}
		return identifiers;
	}

	/**
	 * Sorts first, so the names of visible attribute columns come out in natural column order.
	 */
	public List<String> getVisibleAttributesInOrder() {
		List<String> attributes = new ArrayList<String>();
		if (!sorted) {
			Collections.sort(columns);
			sorted = true;
		}
		for (DashboardColumn column : columns) {
			if ( column.isAttribute() && column.isVisible())
				attributes.add(column.getName());
		}
		return attributes;
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public DashboardColumnList sort() {
		if (!sorted) {
			Collections.sort(columns);
			sorted = true;
		}
		
		return this;
	}

	/**
	 * Renumbers the sorted columns 0 to n-1, so orders 0, 2, 5 become 0, 1, 2; crtIdx is left
	 * unchanged.
	 */
	public void correctGapsInOrder() {
		if (!sorted) {
			Collections.sort(columns);
			sorted = true;
		}
		for (int i = 0; i < columns.size(); i++)
			columns.get(i).setOrderNo(i);
	}

}
