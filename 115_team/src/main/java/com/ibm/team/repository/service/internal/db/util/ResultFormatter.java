/*
 * Renders a JDBC ResultSet as text, either as a table of padded columns separated by " | " with a
 * right-aligned row-number column, or, after setForInserts, as plain comma-separated rows.
 * toDataString picks the form. The table form first collects everything with toList into a list
 * made of a width array, a header-name array and one String array per row, widening each column to
 * its longest value, and then draws that list. Every form advances the ResultSet with next, so a
 * result set can be rendered only once.
 */
package com.ibm.team.repository.service.internal.db.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResultFormatter implements IDbUtilStrings {

    
    private ResultSet fResultSet;

    /**
     * Once set by setForInserts, no method clears it.
     */
    private boolean fInsertFlag = false;

    public ResultFormatter(ResultSet rs) {
        resultSet(rs);
    }
    
    /**
     * Draws while reading rows. Column widths come from the larger of the driver's display size
     * and the name length, since later values cannot widen them.
     */
    public void printColumnsOn(StringBuffer b) throws SQLException {
        ResultSetMetaData rsmd = resultSet().getMetaData();
        
        int numberOfColumns = rsmd.getColumnCount();
        int w = 3 * numberOfColumns + 1;
        int fieldSize[] = new int[numberOfColumns];
        
        // Blank header cell above the row numbers; with its " | " prefix it takes 11 characters.
        appendWithPadOnLeft(b,"",8);   // for the count
        
        
        for(int i = 1; i <= numberOfColumns; ++i) {
            String aName = rsmd.getColumnName(i);
            fieldSize[i-1] = Math.max(rsmd.getColumnDisplaySize(i), aName.length());
            appendWithPadOnRight(b,aName, fieldSize[i-1]);
            w += fieldSize[i-1];
        }
        b.append(" |").append("\n").append(" ");

        for(int i = 0; i < w; ++i) {
            b.append("=");
        }

        b.append("\n");
        

        int n = 1;
        while (resultSet().next()) {
            appendWithPadOnLeft(b,Integer.valueOf(n++).toString(),8);   // for the count

            for(int i = 1; i <= numberOfColumns; ++i) {
                String aValue = resultSet().getString(i);
                appendWithPadOnRight(b, aValue, fieldSize[i-1]);
            }
            
            b.append(" |").append("\n");
        }
        
    }
    
    /**
     * Writes each row as its values joined by ", " with no header, padding or widths. A null value
     * is appended by StringBuffer as "null".
     */
    public void printColumnsForInsertOn(StringBuffer b) throws SQLException {
        ResultSetMetaData rsmd = resultSet().getMetaData();

            int numberOfColumns = rsmd.getColumnCount();
            b.append("\n");
            

            while(resultSet().next()) {

                // no width, no fill, no header
                for(int i = 1; i <= numberOfColumns; ++i) {
                    b.append(resultSet().getString(i));
                    if (i < numberOfColumns)
                        b.append(", ");
                }
                
                b.append("\n");
            }

        
    }
    
    /**
     * Precondition: the list's first element is an int array with one width per column, which is
     * updated in place, and each row is added as a String array. A null counts as width 4 to match
     * its "null" rendering. For example, a column named "ID" (width 2) holding "12345" grows to 5.
     */
    public void dataOn(List aList) throws SQLException {
        
        ResultSetMetaData rsmd = resultSet().getMetaData();
        
        int numberOfColumns = rsmd.getColumnCount();

        int[] maxWidth = (int[]) aList.get(0);  // get the (possibly padded) max widths for each column
        
        while (resultSet().next()) {
            
            String anArray[] = new String[numberOfColumns];
            for(int i = 0; i < numberOfColumns; ++i) {
                anArray[i] = resultSet().getString(i+1);
                
                maxWidth[i] = Math.max(((anArray[i] == null) ? 4 : anArray[i].length()), maxWidth[i]);
            }
            aList.add(anArray);
        }
        
    }
    
    /**
     * Seeds the widths with the column-name lengths, so a header is never cut, then lets dataOn
     * add rows and widen the columns.
     */
    public List toList() throws SQLException{
        List aList = new ArrayList();
        
        ResultSetMetaData rsmd = resultSet().getMetaData();
        
        int numberOfColumns = rsmd.getColumnCount();
        
        int fieldSize[] = new int[numberOfColumns];
        
        String names[] = new String[numberOfColumns];
        
        for(int i = 0; i < numberOfColumns; ++i) {
            names[i] = rsmd.getColumnName(i+1);
            fieldSize[i] = names[i].length();
        }

        aList.add(fieldSize);
        aList.add(names);
        
        dataOn(aList);
        return aList;
    }
    
    public String toDataString() throws SQLException {

        StringBuffer aBuffer = new StringBuffer();

        if (isForInserts()) {
            printColumnsForInsertOn(aBuffer);
        }
        else {
            aBuffer.append("\n");
            printColumnsOn(aBuffer, toList());  //NOTE: "Columns" is poorly named in this case
        }

        return aBuffer.toString();
        
    }

    public void appendWithPadOnRight(StringBuffer aBuffer, String aString, int aSize) {
        aBuffer.append(" |").append(" ").append(aString);
        // When the value is longer than aSize, j is negative and no padding is added; values are
        // never truncated.
        int j = aSize - ((aString == null) ? 4 : aString.length()); // 4 for displaying "null" without failure
        if (j > 0) {
            for(int i = 0; i < j; ++i) {
                aBuffer.append(" ");
            }
        }
    }

    /**
     * Pads before the text, right-aligning it, which is how the row numbers line up.
     */
    public void appendWithPadOnLeft(StringBuffer aBuffer, String aString, int aSize) {
        aBuffer.append(" |").append(" ");
        
        int j = aSize - ((aString == null) ? 4 : aString.length()); // 4 for displaying "null" without failure
        if (j > 0) {
            for(int i = 0; i < j; ++i) {
                aBuffer.append(" ");
            }
        }
        
        aBuffer.append(aString);
        
    }

    public void resultSet(ResultSet rs) {
        this.fResultSet = rs;
    }

    public ResultSet resultSet() {
        return fResultSet;
    }

    public boolean isForInserts() {
        return fInsertFlag;
    }
    
    public void setForInserts() {
        this.fInsertFlag = true;
    }

    /**
     * Sums the values of the array.
     * 
     * @param array - the values to add up
     * @return answer
     */
    private int sumIntegerArray(int[] array) {
        int result = 0;
        for (int value : array) {
            result += value;
        }
        return result;
    }

    
    /**
     * NOTE: Version that uses previously extracted data list. 
     * 
     * @param b - aBuffer
     * @param data - list of {scale, headers,rows...}
     */
    public void printColumnsOn(StringBuffer b, List data) {

        Iterator it = data.iterator();

        int[] fieldSizes = (int [])it.next();
        String[] names = (String [])it.next();

        int numberOfColumns = fieldSizes.length;
        int w = 3 * numberOfColumns + 1; // seeded with non-data left, middle, and right field
        
        w += sumIntegerArray(fieldSizes);
        lineOn(b,w+11);

        
        appendWithPadOnLeft(b,"",8);   // for the count
        
        for (int i = 0; i < numberOfColumns; i++) {
            appendWithPadOnRight(b,names[i], fieldSizes[i]);
        }
        // No newline here; lineOn starts with one, so the rule falls on the next line.
        b.append(" |");

        lineOn(b,w+11 /* eleven accounts for the count column */);
        
        int n = 1;
        while (it.hasNext()) {
            appendWithPadOnLeft(b,Integer.valueOf(n++).toString(),8);   // for the count
            String[] columns = (String[]) it.next();
            for (int i = 0; i < numberOfColumns; i++) {
                appendWithPadOnRight(b,columns[i],fieldSizes[i]);
            }
            b.append(" |").append("\n");
        }
    }
    
    /**
     * The leading space lines the rule up under the space that starts each row.
     */
    public void lineOn(StringBuffer b, int width) {


        b.append("\n").append(" ");

        for(int i = 0; i < width; ++i) {
            b.append("=");
        }

        b.append("\n");
    }

}
