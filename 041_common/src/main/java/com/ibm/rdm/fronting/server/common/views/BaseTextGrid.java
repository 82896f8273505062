package com.ibm.rdm.fronting.server.common.views;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A text grid normalizes and simplifys the representation of the data contained 
 * within a QueryResults object to Markdown Table syntax. This class is abstract, use concrete
 * subclasses such as the DrillDownTextGrid.
 * 
 */
public abstract class BaseTextGrid {

	/**
	 * Holds the normalised Markdown table, or "" for an empty grid; numRows, toString, equals and
	 * hashCode all read only this field.
	 */
	private String gridString;
	protected Map<String, String> idMap;
	/**
	 * Null means no check of the "_obj" binding; true requires it on every row and false forbids
	 * it, as enforced in toRow.
	 */
	private Boolean expectObj;
	private IObjectChecker objectChecker;

	/**
	 * Instantiate an empty grid.
	 */
	public BaseTextGrid() {
		gridString = "";
	}

	/**
	 * Instantiate a BaseGridObject with the content of this text grid
	 * returned in $toString. 
	 * 
	 * @param grid The textgrid to use
	 * 
	 */
	public BaseTextGrid(String grid){
		// Passing a null idMap means row values are cut down to their last URL segment rather than
		// looked up.
		this(null, grid);
	}

	/**
	 * Instantiate a BaseGridObject with the content of this text grid
	 * returned in $toString. 
	 * 
	 * @param idMap This contains labels (such as "jazz:REQ-1") to associate with ids 
	 * @param grid The textgrid to use
	 * 
	 */
	public BaseTextGrid(Map<String, String> idMap, String grid) {
		this.idMap = idMap;
		// No count is passed, so normalise uses the number of table lines as the count, unless the
		// text already holds a "count=" line.
		gridString = normalise(grid, null);
	}

	public BaseTextGrid(QueryResults qr) {
		this(null, qr);
	}

	/**
	 * Construct a BaseTextGrid from the query results and an idmap
	 * 
	 * @param idMap This contains labels (such as "jazz:REQ-1") to associate with ids 
	 * @param qr QueryResults to base the grid on
	 */
	public BaseTextGrid(Map<String, String> idMap, QueryResults qr) {
		this(idMap, qr, null, null);
	}

	/**
	 * Construct a BaseTextGrid from the query results and an idmap
	 * 
	 * @param idMap This contains labels (such as "jazz:REQ-1") to associate with ids 
	 * @param qr QueryResults to base the grid on
	 * @param expectObj If true then if the _obj entry will be required. If false then if the _obj entry must not exist. If null then it doesn't matter
	 * 
	 */
	public BaseTextGrid(Map<String, String> idMap, QueryResults qr, Boolean expectObj) {
		this(idMap, qr, expectObj, null);
	}

	/**
	 * Construct a BaseTextGrid from the query results and an idmap
	 * 
	 * @param idMap This contains labels (such as "jazz:REQ-1") to associate with ids 
	 * @param qr QueryResults to base the grid on
	 * @param expectObj If true then if the _obj entry will be required. If false then if the _obj entry must not exist. If null then it doesn't matter
	 * @param checker If not null then the presence of an object is checked dynamically and an error may be raised if it does not exist
	 * 
	 */
	public BaseTextGrid(Map<String, String> idMap, QueryResults qr, Boolean expectObj, IObjectChecker checker) {
		this.idMap = idMap;
		this.expectObj = expectObj;
		this.objectChecker = checker;
		// Runs after idMap, expectObj and objectChecker are set, because toRow reads all three
		// while building the rows.
		gridString = toString(qr);
	}

	protected abstract String getObjectVar();

    /** 
     * @return The number of rows
     */
    public int numRows() {
    	// A grid of "" has no rows; splitting an empty string would still give one element.
    	if (gridString.trim().length() == 0)
    		return 0;
    	int n = gridString.trim().split("\n").length;
    	// The count header line is one of the split lines, so it is taken off the total.
    	if (gridString.indexOf("count=") >= 0)
    		// Remove count line from the list
    		--n;
    	return n;
    }

    /** 
     * @return The grid as a table in Markdown format
     */		
    public String toString() {
    	return gridString;
    }

    /** 
     * Add all of the query results in qr to the grid
     * 
     * @param qr from which to create the grid
     * 
     * @return The grid table in Markdown format
     */		
    public String toString(QueryResults qr) {

    	// Build unsorted string first

    	StringBuilder sb = new StringBuilder();
    	for (TextGridRow row : toRows(qr)) 
    		sb.append(row);


    	// Fetch "count" from title
    	Long count = null;
    	// The title is expected to look like "name: 42", giving count 42; text after the first
    	// colon that is not a whole number throws NumberFormatException.
    	String title = qr.getTitle();
    	if (title != null) {
    		int idx = title.indexOf(":");
    		if (idx >= 0)
    			count = Long.parseLong(title.substring(idx + 1).trim());
    	}

    	return normalise(sb.toString(), count);
    }

    private List<TextGridRow> toRows(QueryResults qr) {

    	final List<TextGridRow> rows = new ArrayList<TextGridRow>();

    	// Rows whose object variable has neither a URI nor a literal are dropped, so the grid can
    	// hold fewer rows than the results.
    	for (int i = 0; i < qr.getResults().size(); i++) {
    		TextGridRow row = toRow(qr, i);
    		if (row != null)
    			rows.add(row);
    	}
    	
    	return rows;
    }

    protected TextGridRow toRow(QueryResults qr, int i) {
		TextGridRow row = new TextGridRow();
		
		// A URI binding is tried first; a literal is only a fallback, such as a computed count
		// value.
		String r1Value = getResultUri(qr, i, getObjectVar());
		if (r1Value == null) {
			// No objects in the row
			String str = getResultString(qr, i, getObjectVar());
			if (str != null) {
				// Used for things such as the count of things Count(dcterms:title)
				r1Value = str;
			} else {		
				return null;
			}
		}
		
		String r1ObjValue = getResultUri(qr, i, getObjectVar() + "_obj");
		if (r1ObjValue == null) 
			r1ObjValue = getResultString(qr, i, getObjectVar() + "_obj");
		// The check runs before the value is mapped, so the exception message shows the raw URI or
		// literal.
		if (expectObj != null) {
			if (expectObj && r1ObjValue == null)
				throw new RuntimeException("Did not find R1_obj for: " + r1Value);
			if (!expectObj && r1ObjValue != null)
				throw new RuntimeException("Found R1_obj when not expected for: " + r1Value);
		}
		// Called for every kept row, even when r1ObjValue is null.
		if (objectChecker != null)
			objectChecker.checkObject(r1ObjValue, r1Value);
		
		String r1 = r1Value;
		// When an idMap is given, a value missing from it becomes null and prints as an empty
		// cell.
		if (idMap != null)
    		// Map the value to its label
    		r1 = idMap.get(r1);
    	else 
			// Otherwise keep only the last segment of the URL
			r1 = endOfUrl(r1);   
		row.setUri(r1);
		
		return row;
    }

	private String normalise(String gridString, Long count) {
    	
    	// Normalize and simplify the grid

    	gridString = gridString.trim();

    	// Empty input stays "" with no count line, which is what the no-argument constructor
    	// produces too.
    	if (gridString.equals(""))
    		return "";

    	// Column width

    	String[][] table = toTable(gridString.trim());
    	// This first padding is only used to test for an existing "count=" line, so a count is
    	// never added twice.
    	String s = padColumns(table);
    	
        if (count == null)
        	count = new Long(table.length);
        
    	// Set the count line
    	if (s.indexOf("count=") < 0)
    		gridString = "|count=" + count + "|\n" + gridString;
    	
    	// Re-create the table with the count in
    	table = toTable(gridString.trim());
    	// The table is parsed and padded again so the new count line goes through the same cell
    	// layout as the other rows.
    	s = padColumns(table);
    	
    	// Remove the row pipes that are redundant
    	return "\n" + removeExtraPipes(s);
    }

    /**
     * Private and not called in this class; it reorders rows in place and returns the same array.
     */
    private String[][] sort(String[][] table) {
    	// Sort the rows based on the first column.
    	// The first column may contain an empty value in the row, in 
    	// which case we treat it the same as the row above.
    	
    	int i = 0;
    	while (i < table.length) {

    		// New set of rows
    		final List<String[]> list = new ArrayList<String[]>();
    		String obj = table[i][0];

    		// Build the list of rows that have the same obj
    		int j = i;
    		// A run is one row with an object plus any following rows whose first cell is blank,
    		// for example A, blank, blank becomes one group of three.
    		while (i < table.length && (i == j || table[i][0].trim().equals(""))) {
    			list.add(table[i]);
    			i++;
    		}
    		// Sort the list, setting up the obj appropriately
    		Collections.sort(list, new Comparator<String[]>() {
    			public int compare(String[] o1, String[] o2) {
    				// Rows are compared by joining the cells after the object, so ordering is by
    				// plain string comparison of the remaining columns.
    				return join(o1, 1, "|").compareTo(join(o2, 1, "|"));
    			}
    		});


    		int n = 0;
    		int j1 = i - 1;
    		while (j1 >= (i - list.size())) {
    			// The sorted group is written back from its last slot up to its first, giving
    			// ascending order, and every row gets the run's object again.
    			table[j1] = list.get(list.size() - (++n));
    			table[j1][0] = obj;

    			j1--;
    		}
    	}

    	// Remove duplicates
    	populateObjectOnFirstRowOnly(table);

    	return table;
    }

    /**
     * Joins array[from] onwards; if from is at or past the end, the result is "".
     */
    public String join(String[] array, int from, String sep) {
    	StringBuffer sb = new StringBuffer();
    	for (int i = from; i < array.length; i++) {
    		if (i != from)
    			sb.append(sep);
    		sb.append(array[i]);
    	}
    	return sb.toString();
    }


    private void populateObjectOnFirstRowOnly(String[][] table) {
    	// The first column (object) is only kept on the first row of a run of rows
    	// with the same object; the entry is blanked out on the following rows.

    	String last = null;
    	for (int i = 0; i < table.length; i++) {
    		String[] row = table[i];
    		String obj = row[0];
    		if (obj != null) {
    			if (obj.equals(last)) {
    				// Blanked with a single space instead of "", matching the placeholder toTable
    				// uses for empty cells.
    				row[0] = " ";
    				// Keeps last as the real object so a third row with the same object is blanked
    				// too.
    				obj = last;
    			}
    		}
    		last = obj;
    	}
    }

    private String padColumns(String[][] table) {

    	// Calculate te maximum width for each column
    	int maxColumns = 0;
    	for (int i = 0; i < table.length; i++) 
    		maxColumns = Math.max(table[i].length, maxColumns);

    	int[] lengths = new int[maxColumns];
    	for (int i = 0; i < table.length; i++) 
    		for (int j = 0; j < table[i].length; j++) {
    			String value = table[i][j];
    			// A count line is not taken into account
    			if (!isCountRow(value))
    				lengths[j] = Math.max(value.length(), lengths[j]);
    		}
    	
    	// Format out the table based on the computed widths
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < table.length; i++) {
    		sb.append("|");
    		for (int j = 0; j < table[i].length; j++) {
    			String value = table[i][j];
    			sb.append(value);
    			if (!isCountRow(value))
    				sb.append(nof(lengths[j] - value.length(), " "));
    			sb.append("|");
    		}
    		sb.append("\n");
    	}
    	
    	return sb.toString();
    }
    
    private boolean isCountRow(String row) {
		if (row.indexOf("count=") >= 0)
			return true;
		return false;    	
    }

    private String removeExtraPipes(String gridStr) {
    	StringBuilder sb = new StringBuilder();
    	String[] lines = gridStr.split("\n");
    	for (int i = 0; i < lines.length; i++) {
    		String line = lines[i];

    		// Remove redundant pipes: trailing empty cells of any padded width
    		line = line.replaceAll("(\\| +)+\\|$", "|");

    		sb.append(line);
    		sb.append("\n");
    	}
    	return sb.toString();
    }

    private String nof(int len, String str) {
    	StringBuilder sb = new StringBuilder();
    	for (int i = 0; i < len; i++) 
    		sb.append(str);
    	return sb.toString();
    }

    private String[][] toTable(String s) {

    	// Assumes normalized so that no rowspans or colspans
    	// or mixed row lengths.
    	String[] lines = s.split("\n");
    	String[][] table = new String[lines.length][];
    	for (int i = 0; i < lines.length; i++) {
    		String line = lines[i];
    		// The -1 limit keeps trailing empty strings, so "|a|b|" splits to "", "a", "b", "" and
    		// the two outer pieces are dropped by the copy below.
    		String[] cols = line.split("\\|", -1);    		
    		for (int j = 0; j < cols.length; j++) {
    			String value = cols[j];
    			value = value.trim();
    			// Empty cells become one space so the later padding and pipe removal see a
    			// consistent value.
    			if (value.length() == 0)
    				value = " ";
    			cols[j] = value;
    		}
    		// Each line must start and end with "|"; a line without pipes gives length -1 and
    		// throws NegativeArraySizeException.
    		table[i] = new String[cols.length - 2];
    		System.arraycopy(cols, 1, table[i], 0, table[i].length);
    	}
    	
    	return table;
    }

    /**
     * Returns the end of an http URL, i.e. the part after the last '/' character.
     * 
     * @param url The URL to search through
     * @return The part after the last '/' character for an http URL, otherwise the url itself (null if url is null)
     */
    protected String endOfUrl(String url) {

    	if (url == null)
    		return null;

    	// Only values starting with "http" are shortened; other identifiers are returned as they
    	// are.
    	if (url.startsWith("http")) {
    		int lastSlash = url.lastIndexOf("/");
    		if (lastSlash >= 0)
    			return url.substring(lastSlash + 1);
    	}

    	return url;
    }

    @SuppressWarnings("unused")
	private Summary getResultSummary(QueryResults qr, int pos, String name) {
    	String summaryString = getResultString(qr, pos, name);
    	if (summaryString == null)
    		return null;
    	
    	return new Summary(summaryString);
    }
    
    protected String getResultString(QueryResults qr, int pos, String name) {
    	Literal literal = getResultLiteral(qr, pos, name);
    	return literal == null ? null : literal.getContent();
    }
    
	private Literal getResultLiteral(QueryResults qr, int pos, String name) {
    	Binding binding = getResultBinding(qr, pos, name);
    	return binding == null ? null : binding.getLiteral();
	}

	protected String getResultUri(QueryResults qr, int pos, String name) {
    	Binding binding = getResultBinding(qr, pos, name);
    	return binding == null ? null : binding.getUri(); 
    }

	private Binding getResultBinding(QueryResults qr, int pos, String name) {
		// The position must be inside the results list; an out-of-range index throws instead of
		// returning null.
		Result result = qr.getResults().get(pos);
    	if (result == null)
    		return null;
    	Map<String, Binding> map = result.getBindingsMap();
    	if (map == null)
    		return null;
    	return map.get(name);
	}

    class TextGridRow {
		private String uri;
		private String uri2;
		private String dir;
		private String linkType;

		public String getUri() {
			return uri;
		}
		public void setUri(String uri) {
			this.uri = uri;
		}
		public String getUri2() {
			return uri2;
		}
		public void setUri2(String uri2) {
			this.uri2 = uri2;
		}
		public String getDir() {
			return dir;
		}
		public void setDir(String dir) {
			this.dir = dir;
		}
		public String getLinkType() {
			return linkType;
		}
		public void setLinkType(String linkType) {
			this.linkType = linkType;
		}

		@Override
		public String toString() {
			// Cells come out in the order uri2 (only when set), uri, direction, link type, and
			// null fields print as empty cells.
			return (uri2 == null ? "" : "|" + ns(uri2)) + "|" + ns(uri) + "|" + ns(dir) + "|" + ns(linkType) + "|\n";
		}
		private String ns(Object o) {
			if (o == null) {
				return "";
			}
			return o.toString();
		}
	}
    
    @Override
	public int hashCode() {
		// Equality and hashing depend only on the rendered grid text, so two grids built
		// differently but rendering the same are equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((gridString == null) ? 0 : gridString.hashCode());
		return result;
	}
    
    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BaseTextGrid other = (BaseTextGrid) obj;
		if (gridString == null) {
			if (other.gridString != null)
				return false;
		} else if (!gridString.equals(other.gridString))
			return false;
		return true;
	}

}
