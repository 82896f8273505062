/*
 * Renders a list of rows as a bordered plain-text table, with column names, an optional boxed
 * header line and one numbered line per row, where rows are either int arrays or Object arrays.
 * printDataOn prints the header, then toStrings resets the shared column widths in fFieldSizes to
 * the column-name lengths and widens them to fit each cell through intDataOn or dataOn, and
 * printColumnsOn then pads every cell to those widths. Because the widths are shared state,
 * toStrings must run before printColumnsOn, and the column names must be set before either.
 */
package com.ibm.team.repository.service.internal.db.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TabularResultFormatter implements IDbUtilStrings  {
	private String[] fColumnNames;
	private int [] fFieldSizes;
	private List fDataSet;
	private String fHeader;

	public TabularResultFormatter (String[] colNames,List dataSet) {
		setColumnNames(colNames);
		dataSet (dataSet);

	}
	
	public TabularResultFormatter(String[] colNames) {
		setColumnNames(colNames);
	}
	public TabularResultFormatter (){}
	
	/**
	 * @return the columnNames
	 */
	public String[] getColumnNames() {
		return fColumnNames;
	}

	/**
	 * @param columnNames the columnNames to set
	 */
	public void setColumnNames(String[] columnNames) {
		fColumnNames = columnNames;
	}

	public int[] fieldSizes() {
		return fFieldSizes;
	}
	public void fieldSizes(int[] fieldSizes ) {
  		fFieldSizes= fieldSizes ;
	}
	public void dataSet (List aSet) {
		fDataSet = aSet;
	}

	public List dataSet () {
		if (fDataSet== null) {
			fDataSet= new ArrayList();
		}
		return fDataSet;
	}
	
	/**
	 * Converts each int[] row to a String[] of its decimal values and widens each column's size to
	 * the longest value seen; it reads fieldSizes(), so toStrings must have set the sizes first.
	 */
	public void intDataOn(List aList, List data) {
		String[] md = getColumnNames();
		int numberOfColumns = md.length;
		for (Iterator it = data.iterator(); it.hasNext();) {
			int[] each = (int[]) it.next();
			String[] anArray = new String[numberOfColumns];
			for (int i = 0; i < numberOfColumns;i++){
				anArray[i] = Integer.valueOf(each[i]).toString();
				fieldSizes()[i]= Math.max(anArray[i]== null ? 4 : anArray[i].length(), fieldSizes()[i]); 
			}
			aList.add(anArray);
		}
	}
	
	/**
	 * Adds each Object[] row unchanged and widens column sizes by the length of each cell's
	 * toString().
	 */
	public void dataOn (List aList,List data) {
		String[] md = getColumnNames();
		int numberOfColumns = md.length;
		for (Iterator it = data.iterator(); it.hasNext();) {
			Object[] each = (Object[]) it.next();
			for (int i = 0; i < numberOfColumns;i++){
				// A null cell is measured as "null", the same text printColumnsOn prints for it,
				// so the width fits.
				Object aPoint = each[i] == null ? (Object)"null" : each[i];
				fieldSizes()[i]= Math.max(aPoint.toString().length(), fieldSizes()[i]); 
			}
			aList.add(each);
		}
	}
 
	/**
	 * Starts every column width at its name's length so the name row fits even with no data. An
	 * empty dataSet gives an empty list and leaves those widths.
	 */
	public List toStrings(List dataSet) {
		List aList = new ArrayList();
		String[] md = getColumnNames();
		int numberOfColumns = md.length;
		int[] fieldSize = new int[numberOfColumns];
		for (int i = 0; i < numberOfColumns;i++){
			fieldSize[i]= md[i].length();
		}
		fieldSizes(fieldSize); 
		// The row kind is chosen from the first row only, so every row is expected to be of the
		// same kind.
		if (!dataSet.isEmpty()) {
			if (dataSet.get(0) instanceof int[])
				intDataOn(aList, dataSet);
			else 
				dataOn(aList, dataSet);
		}
		return aList;
	}
	/**
	 * Prints nothing when no header is stored. Otherwise the rule is header length plus 4 wide:
	 * with "Users", it prints a space and 9 '=' characters, matching the 10 characters of " |
	 * Users |".
	 */
	public void printHeaderOn (StringBuffer b, String header) {
		if (header() == null) {
			return;
		}
		int w= header().length();
		lineOn(b,w + 4);
		b.append(" |").append(" ").append(header()).append(" |");
	}
	
	
	private int sumIntegerArray(int[] array) {
		int result= 0;
		for (int i : array) {
			result+= i;
		}
		return result;
	}
	public void printColumnsOn (StringBuffer b,List data) {
		Iterator it = data.iterator();
		int[] fieldSizes = fieldSizes();
		String[] names= getColumnNames();
		int numberOfColumns= fieldSizes.length;
		// Each cell prints " | " plus its padded text (3 + size) and the row ends with " |".
		// Adding 11 for the row-number cell and a leading space: with sizes 5 and 3, w = 7 + 8 =
		// 15, and the rule has 26 '=' after a space, the same 27 characters as a row.
		int w = 3 * numberOfColumns + 1;
		w += sumIntegerArray(fieldSizes);
		lineOn( b,w+ 11);
		appendWithPadOnLeft(b, "", 8);
		
		for (int i= 0; i < numberOfColumns; i++) {
			 appendWithPadOnRight(b,names[i],fieldSizes[i]);
		}
		b.append(" |");
		lineOn( b,w+11);
		int n= 1;
		
		while (it.hasNext()) {
			// Row numbers start at 1 and are right-aligned in 8 characters.
			appendWithPadOnLeft(b, Integer.valueOf(n++).toString(), 8);
			Object[] columns = (Object[]) it.next();
			for (int i = 0; i < numberOfColumns; i++) {
				appendWithPadOnRight(b,columns[i] == null ? "null" : columns[i].toString(),fieldSizes[i]);
			}
			b.append(" |").append("\n");
		}
	}
	
	public void lineOn ( StringBuffer b, int width) {
		b.append("\n").append(" ");
		for (int i= 0; i < width; i++) 
			b.append("=");
		b.append("\n");
	} 

	public void appendWithPadOnRight(StringBuffer aBuffer, String aString, int aSize) {
		aBuffer.append(" |").append(" ").append(aString);
		// Text longer than aSize is not truncated, so that row overruns the rule.
		int j = aSize  - (aString== null ? 4 : aString.length());
		if (j > 0) {
			for (int i= 0; i < j; i++ )
				aBuffer.append(" ");
			return;
		}
	}
	public void appendWithPadOnLeft(StringBuffer aBuffer, String aString, int aSize) {
		aBuffer.append(" |").append(" ");
		int j = aSize - (aString == null ? 4 :aString.length());
		if (j > 0) {
			for (int i= 0; i < j; i++)
				aBuffer.append(" ");
		}
		aBuffer.append(aString);
	}
	public String toDataSting() {
		StringBuffer b= new StringBuffer();
		printDataOn(b);
		return b.toString();
	}
	
	
	/**
	 * Builds the output from dataSet(), which is an empty list when none was set.
	 */
	public void printDataOn (StringBuffer b) {
		printHeaderOn(b,header());
		printColumnsOn(b, toStrings(dataSet()));
	}
	public String header() {
		return fHeader;
	}
	public void header(String aHeader) {
		fHeader = aHeader;
	}
	public TabularResultFormatter(String[] colNames, String aHeader , List dataSet ) {
		header (aHeader);
		setColumnNames(colNames);
		dataSet (dataSet);	
	}
}
