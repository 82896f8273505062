/*
 * Represents one dashboard filter as a type, an id and a display value, and renders it as "label:
 * value". Built-in types take their label from a message array indexed by enum ordinal. Attribute
 * filters carry their own label, which the second constructor supplies. formatDates builds the
 * value text for a date range.
 */
package com.ibm.rdm.ui.explorer.model;

import com.ibm.rdm.integration.calm.CalmMessages;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

/**
 * A class to represent a filter in the Dashboard
 * 
 *
 */
public class DashboardFilter {

	public static final String ROOT_FOLDER_STRING = "root"; //$NON-NLS-1$

	/**
	 * Dashboard filter types
	 *
	 */
	public enum DashboardFilterTypes {
		Tag,
		Filename,
		User,
		Dates,
		Type,
		Folder,
		DevelopmentItems,
		TestCases,
		Attribute
	}

	/**
	 * Labels in the same order as DashboardFilterTypes, because getDashboardFilterTypeName indexes
	 * this by ordinal; adding or reordering an enum constant needs the matching entry here, or the
	 * wrong label is shown or the index runs past the end.
	 */
	private String[] dashboardFilterTypes = { ExplorerMessages.DashboardFilter_1, ExplorerMessages.DashboardFilter_2,
			ExplorerMessages.DashboardFilter_3, ExplorerMessages.DashboardFilter_4, ExplorerMessages.DashboardFilter_5,
			ExplorerMessages.DashboardFilter_6, CalmMessages.CalmLinkUtil_DevelopmentItems,
			CalmMessages.CalmLinkUtil_TestCases, ExplorerMessages.DashboardFilter_7, };
	
	private DashboardFilterTypes dashboardFilterType;
	private String dashboardFilterValue;
	private String id;
	/**
	 * Set only by the attribute constructor and stays null for filters made with the first
	 * constructor.
	 */
	private String dashboardFilterTypeName;

	/**
	 * Leaves dashboardFilterTypeName null, so passing Attribute here makes
	 * getDashboardFilterTypeName return null.
	 */
	public DashboardFilter( DashboardFilterTypes dashboardFilterType, String id, String dashboardFilterValue ) {
		this.dashboardFilterType = dashboardFilterType;
		this.dashboardFilterValue = dashboardFilterValue;
		this.id = id;
	}
	
	public DashboardFilter( final String dashboardFilterTypeName, String id, String dashboardFilterValue ) {
		this.dashboardFilterType = DashboardFilterTypes.Attribute;
		this.dashboardFilterTypeName = dashboardFilterTypeName;
		this.id = id;
		this.dashboardFilterValue = dashboardFilterValue;
	}

	public DashboardFilterTypes getDashboardFilterType() {
		return dashboardFilterType;
	}
	
	public String getDashboardFilterTypeName() {
		if( getDashboardFilterType() == DashboardFilterTypes.Attribute ) {
			return dashboardFilterTypeName;
		} else {
			// For example, Folder has ordinal 5 and maps to the sixth entry,
			// ExplorerMessages.DashboardFilter_6.
			return dashboardFilterTypes[dashboardFilterType.ordinal()];
		}
	}
	
	public void setDashboardFilterType(DashboardFilterTypes dashboardFilterType) {
		this.dashboardFilterType = dashboardFilterType;
	}

	public String getDashboardFilterValue() {
		return dashboardFilterValue;
	}

	public void setDashboardFilterValue(String dashboardFilterValue) {
		this.dashboardFilterValue = dashboardFilterValue;
	}
	
	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		// Yields the label, a colon, a space and the value; a Tag filter with value "urgent"
		// becomes the DashboardFilter_1 text followed by ": urgent".
		String stringRepresentation = getDashboardFilterTypeName();
		stringRepresentation = stringRepresentation.concat(":"); //$NON-NLS-1$
		stringRepresentation = stringRepresentation.concat(" "); //$NON-NLS-1$
		stringRepresentation = stringRepresentation.concat(getDashboardFilterValue());
		return stringRepresentation;
	}
	
	/**
	 * Formats the from and to dates of a date filter.
	 * 
	 * @param fromValue the from date
	 * @param toValue the to date
	 * @return the formated from and to dates
	 */
	public static String formatDates( String fromValue, String toValue ) {
		// A range missing either bound gives null rather than half a range.
		if( fromValue == null || toValue == null ) {
			return null;
		}
		// Equal bounds collapse to one value, so ("A", "A") gives "A", while ("A", "B") gives "A -
		// B".
		if( fromValue.equals( toValue ) ) {
			return fromValue;
		} else {
			String filterValue = fromValue;
			filterValue += " - "; //$NON-NLS-1$
			filterValue += toValue;
			return filterValue;
		}
	}
}
