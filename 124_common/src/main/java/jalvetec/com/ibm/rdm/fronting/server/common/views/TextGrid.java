/*
 * Renders query results, or hand-written pipe-delimited text, as a canonical pipe table with one
 * block per object: the object, then one row per outgoing or incoming link with its direction and
 * link type. Both paths end in normalise, which parses the text into cells, sorts rows within each
 * object block, blanks repeated object cells, pads columns to equal width and strips trailing
 * empty cells. Because of this, equals and hashCode on gridString treat grids holding the same
 * data as equal whatever their input spacing or order. When built from results, an optional id map
 * renames objects and predicates, and expectObj and the checker test the R1_obj binding of each
 * result.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jalvetec.com.ibm.rdm.fronting.server.common.query.Binding;
import jalvetec.com.ibm.rdm.fronting.server.common.query.Literal;
import jalvetec.com.ibm.rdm.fronting.server.common.query.QueryResults;
import jalvetec.com.ibm.rdm.fronting.server.common.query.Result;

public class TextGrid {

	/**
	 * Normalised text: empty when there are no rows, otherwise it starts with a newline and every
	 * line ends with one.
	 */
	private String gridString;
	/**
	 * When non-null, maps object and predicate URIs to display ids; a URI missing from the map
	 * yields a null cell, which prints as empty.
	 */
	private Map<String, String> idMap;
	/**
	 * Tri-state: null skips the check, true requires an R1_obj binding on each result that has R1,
	 * and false forbids one.
	 */
	private Boolean expectObj;
	private IObjectChecker objectChecker;
	
	public TextGrid()
	{
		gridString = "";
	}
	
	public TextGrid(String grid)
	{
		this(null,grid);
	}
	
	public TextGrid(Map<String, String> idMap, String grid)
	{
		this.idMap = idMap;
		// Normalising here lets an expected grid typed with any spacing or row order match one
		// generated from results.
		gridString = normalise(grid);
	}
	
	public TextGrid(QueryResults qr)
	{
		this(null,qr);
	}
	
	public TextGrid(Map<String, String> idMap, QueryResults qr)
	{
		this(idMap, qr, null, null);
	}
	public TextGrid(Map<String, String> idMap, QueryResults qr, Boolean expectObj)
	{
		this(idMap, qr, expectObj, null);
	}
	public TextGrid(Map<String, String> idMap, QueryResults qr, Boolean expectObj, IObjectChecker checker)
	{
		this.idMap = idMap;
		this.expectObj = expectObj;
		this.objectChecker = checker;
		gridString =  toString(qr);
	}
	
	public int numRows()
	{
		// The leading newline is trimmed first; an empty grid still splits into one empty string,
		// so this returns 1 rather than 0.
		return gridString.trim().split("\n").length;
	}
	
	@Override
	public String toString()
	{
		return gridString;
	}
	
	public String toString(QueryResults qr)
	{
		StringBuilder sb = new StringBuilder();
		for(TextGridRow row : toRows(qr)) 
		{
			sb.append(row);
		}
		return normalise(sb.toString());
	}
  
	/**
	 * Each result with an R1 value, URI preferred over literal, gives an object row and then its
	 * link rows; results with no R1 at all are skipped.
	 */
	private List<TextGridRow> toRows(QueryResults qr) {
		List<TextGridRow> rows = new ArrayList<TextGridRow>();
		for(int i = 0; i < qr.getResults().size(); i++) {
			TextGridRow row = new TextGridRow();
			
			String r1Value = getResultUri(qr, i, "R1");
			if(r1Value == null) {
				r1Value = getResultString(qr, i, "R1");
			}
			if(r1Value == null) {
				continue;
			}
			
			String r1ObjValue = getResultUri(qr, i, "R1_obj");
			if(r1ObjValue == null)
			{
				r1ObjValue = getResultString(qr, i, "R1_obj");
			}

			if (expectObj != null)
			{
			  if (expectObj && r1ObjValue == null)
			  {
			    throw new RuntimeException("Did not find R1_obj for: " + r1Value);
			  }
			  else if (!expectObj && r1ObjValue != null)
			  {
			    throw new RuntimeException("Found R1_obj when not expected for: " + r1Value);
			  }
			}
			
			if (objectChecker != null)
			{
			  objectChecker.checkObject(r1ObjValue, r1Value);
			}
			
			String r1;
			if (idMap != null)
			{
				r1 = idMap.get(r1Value);
			}
			else
			{
				r1 = endOfUrl(r1Value);
			}
			// The object row is added before the links so that addLinkSummary reuses it for the
			// first link, putting object and first link on one line; later links get fresh rows
			// with a null object, which sort treats as continuation rows.
			row.setUri(r1);
			rows.add(row);
			row = addLinkSummary(rows, row, qr, i, "out");
			row = addLinkSummary(rows, row, qr, i, "in");
		}
		return rows;
	}
  
	private TextGridRow addLinkSummary(List<TextGridRow> rows, TextGridRow row, QueryResults qr, int i, String dir) {
		Summary linksSummary = getResultSummary(qr, i,dir.equals("out") ? "linksFrom_summary" : "linksTo_summary");
		if(linksSummary != null) {
			for(int j = 0; j < linksSummary.getNumSolutions(); j++) {
				Map<String, String> solution = linksSummary.getSolution(j);
				{
					row.setDir(dir);
					String pred = solution.get("L1_predicate");
					row.setLinkType(endOfUrl(idMap != null ? idMap.get(pred) : pred));
					// TextGridRow has no equals, so contains compares identity and only stops the
					// already added object row from being added twice.
					if(!rows.contains(row)) {
						rows.add(row);
					}
					row = new TextGridRow();
				}
			}
		}
		return row;
	}

  /**
   * Returns an empty string for blank input; otherwise the table is rebuilt from cells, so any row
   * order and spacing in the input gives the same result.
   */
  private String normalise(String gridString) {
    gridString = gridString.trim();
    if (gridString.equals(""))
    {
      return "";
    }
    return "\n" + removeExtraPipes(padColumns(sort(toTable(gridString.trim()))));
  }
  
  /**
   * Groups rows into blocks: a block starts at any row and takes in following rows whose first
   * cell is blank. Each block is sorted by its other cells joined with "|", written back in
   * ascending order, and every row gets the block's object. Example: "|A|out|x|" then "| |in|y|"
   * becomes the "in|y" row before the "out|x" row, both tagged A, until repeats are blanked below.
   */
  private String[][] sort(String[][] table) {
    int i = 0;
    while(i < table.length) {
      List<String[]> list = new ArrayList<String[]>();
      String obj = table[i][0];
      int j = i;
      // The i == j test admits the block's first row even when its own object cell is blank.
      while(i < table.length && (i == j || table[i][0].trim().equals(""))) {
        list.add(table[i]);
        i++;
      }
      Collections.sort(list, new Comparator<String[]>() {
        public int compare(String[] o1, String[] o2) {
          return join(o1, 1, "|").compareTo(join(o2, 1, "|"));
        }
      });
      int n = 0;
      for(int j1 = i-1; j1 >= i-list.size(); j1--) {
        table[j1] = list.get(list.size() - ++n);
        table[j1][0] = obj;
      }
    }
    populateObjectOnFirstRowOnly(table);
    return table;
  }
  
  public String join(String[] array, int from, String sep) {
    StringBuffer sb = new StringBuffer();
    for(int i = from; i < array.length; i++) {
      if(i != from) {
        sb.append(sep);
      }
      sb.append(array[i]);
    }
    return sb.toString();
  }
  
  /**
   * An object cell equal to the one on the row above becomes a single space, so only the first of
   * consecutive rows for one object shows it.
   */
  private void populateObjectOnFirstRowOnly(String[][] table) {
    String last = null;
    for(int i = 0; i < table.length; i++) {
      String[] row = table[i];
      String obj = row[0];
      if(obj != null && obj.equals(last)) {
        row[0] = " ";
        obj = last;
      }
      last = obj;
    }
  }

  /**
   * Each column is as wide as its widest cell across all rows; rows with fewer cells simply end
   * early. Cells are left-aligned and space-padded, so "ab" in a width-3 column prints as "|ab |".
   */
  private String padColumns(String[][] table) {
    int maxColumns = 0;
    for(int i = 0; i < table.length; i++) {
      maxColumns = Math.max(table[i].length, maxColumns);
    }
    int[] lengths = new int[maxColumns];
    for(int i = 0; i < table.length; i++) {
      for(int j = 0; j < table[i].length; j++) {
        lengths[j] = Math.max(table[i][j].length(), lengths[j]);
      }
    }
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < table.length; i++) {
      sb.append("|");
      for(int j = 0; j < table[i].length; j++) {
        String value = table[i][j];
        sb.append(value);
        sb.append(nof(lengths[j] - value.length(), " "));
        sb.append("|");
      }
      sb.append("\n");
    }
    return sb.toString();
  }
  
  private String removeExtraPipes(String gridStr) {
    StringBuilder sb = new StringBuilder();
    String[] lines = gridStr.split("\n");
    for(int i = 0; i < lines.length; i++) {
      String line = lines[i];
      // Drops trailing empty cells of any padded width, so a row ending "|a| | |" becomes
      // "|a|".
      line = line.replaceAll("(\\| +)+\\|$", "|");
      sb.append(line);
      sb.append("\n");
    }
    return sb.toString();
  }

  private String nof(int len, String fill) {
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < len; i++) {
      sb.append(fill);
    }
    return sb.toString();
  }

  /**
   * Splitting with limit -1 keeps the empty pieces outside the outer pipes, and the first and last
   * piece are then dropped; "|A|out|x|" gives "", "A", "out", "x", "" and keeps A, out, x. Lines
   * are expected to begin and end with a pipe. Blank cells become a single space so sort sees them
   * as continuation rows and padColumns gives them width.
   */
  private String[][] toTable(String text) {
    String[] lines = text.split("\n");
    String[][] table = new String[lines.length][];
    for(int i = 0; i < lines.length; i++) {
      String line = lines[i];
      String[] cols = line.split("\\|",-1);
      for(int j = 0; j < cols.length; j++)
      {
        String value = cols[j];
        value = value.trim();
        if(value.length() == 0) {
          value = " ";
        }
        cols[j] = value;
      }
      table[i] = new String[cols.length - 2];
      System.arraycopy(cols, 1, table[i], 0, table[i].length);
    }
    return table;
  }


	/**
	 * One output line of three cells: object, direction ("out" or "in") and link type; null fields
	 * print as empty cells.
	 */
	class TextGridRow {
	
		private String uri, dir, linkType;
	
		public String getUri() {
			return uri;
		}
	
		public void setUri(String uri) {
			this.uri = uri;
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
			return "|"+ns(uri)+"|"+ns(dir)+"|"+ns(linkType)+"|\n";
		}
		
		private String ns(Object o) { return o == null ? "" : o.toString(); }
	}

	/**
	 * Only strings starting with "http" are cut to the text after their last slash, so a URI
	 * ending "/p/Foo" gives "Foo"; other strings come back unchanged and null stays null.
	 */
	private String endOfUrl(String url) {
		if(url == null) { return null; }
		if(url.startsWith("http")) {
			int lastSlash = url.lastIndexOf("/");
			if(lastSlash >= 0) {
				return url.substring(lastSlash + 1);
			}
		}
		return url;
	}
	
	/**
	 * The summary is parsed from the literal content of the binding; an absent binding gives null,
	 * and addLinkSummary then adds no link rows.
	 */
	private Summary getResultSummary(QueryResults qr, int pos, String name) {
		String summaryString = getResultString(qr, pos, name);
		if(summaryString == null) { 
			return null;
		}
		return new Summary(summaryString);
	}
	
	private String getResultString(QueryResults qr, int pos, String name) {
		Literal literal = getResultLiteral(qr, pos, name);
		return literal == null ? null : literal.getContent();
	}
	
	private Literal getResultLiteral(QueryResults qr, int pos, String name) {
		Binding binding = getResultBinding(qr, pos, name);
		return binding == null ? null : binding.getLiteral();
	}
	
	private String getResultUri(QueryResults qr, int pos, String name) {
		Binding binding = getResultBinding(qr, pos, name);
		return binding == null ? null : binding.getUri();
	}

	/**
	 * A null result or null bindings map gives null, which every caller treats as an unbound name;
	 * toRows only passes indices below the result count.
	 */
	private Binding getResultBinding(QueryResults qr, int pos, String name)
	{
		Result result = (Result) qr.getResults().get(pos);
		if (result == null)
		{
			return null;
		}
		Map<String, Binding> map = result.getBindingsMap();
		if (map == null)
		{
			return null;
		}
		return map.get(name);
	}

	/**
	 * Hash and equality use gridString alone, so a grid built from results equals one built from
	 * text whenever their normalised strings match.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((gridString == null) ? 0 : gridString.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TextGrid other = (TextGrid) obj;
		if (gridString == null)
		{
			if (other.gridString != null)
				return false;
		}
		else if (!gridString.equals(other.gridString))
			return false;
		return true;
	}

}
