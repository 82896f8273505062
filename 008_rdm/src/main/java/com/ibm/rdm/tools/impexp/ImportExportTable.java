package com.ibm.rdm.tools.impexp;

import java.util.ArrayList;

/**
 * ImportExport Table
 *
 */
public class ImportExportTable {
  protected ArrayList rowStatusList; // list of row status structures
  protected ArrayList columnList; // list of all parse columns for
                                                                                                                                                                                                                                                                                                           // this type
  ColumnHeader macHeader; // mac column
  ColumnHeader systemNameHeader; // System Name
  ColumnHeader uuidHeader; // UUID
  int rowCount; // row count
  int columnCount;

  // column colValue methods
  protected void setColumnValue(int colno, int rowno, String colvalue) {
    ((ColumnHeader) columnList.get(colno)).setElement(rowno, colvalue);
  }

  // appends a column value to the ColumnHeader of the given column;
  // the row number is not used
  protected void addColumnValue(int colno, int rowno, String colvalue) {
    ((ColumnHeader) columnList.get(colno)).addElement(colvalue);

  }

  // returns the data specified by colno and row no
  protected String getColumnValue(int colno, int rowno) {

    // Throws if colno is not below the number of columns added so far; the row must already exist
    // in that column.
    return ((ColumnHeader) columnList.get(colno)).getElement(rowno);
  }

  // add a column of the table parsing template
  // adds the specified column to the colum obj
  protected void addColumn(ColumnHeader newHeader) {
    // Inserting at columnCount keeps the list index equal to the column number set by the parser,
    // as long as columns are only added here.
    columnList.add(columnCount, newHeader);
    columnCount++;
  }

  // returns a column in the columlist
  protected ColumnHeader getColumn(int colno) {
    return (ColumnHeader) columnList.get(colno);
  }

  // mac column methods
  protected String getMacValue(int rowno) {
    // A table whose header had no address column yields "" rather than failing.
    if (macHeader == null)
      return "";
    return (String) macHeader.arrlElement.get(rowno);

  }

  /**
   * Unlike the getter, this has no null guard and the row must already exist, since set does not
   * grow the list.
   */
  protected void setMacValue(int rowno, String macValue) {
    macHeader.arrlElement.set(rowno, macValue);

  }

  // System name columns methods
  protected String getSystemNameValue(int rowno) {
    // A table whose header had no name column yields "" rather than failing.
    if (systemNameHeader == null)
      return "";
    return (String) systemNameHeader.arrlElement.get(rowno);

  }

  protected void setSystemNameValue(int rowno, String value) {
    systemNameHeader.arrlElement.set(rowno, value);

  }

  /**
   * row status List methods
   */
  protected void addRowsStatusList() {
    // Each row gets one status entry, created valid with error 0 and an empty string, so rowCount
    // equals the status list size.
    RowStatus rowStatus = new RowStatus();
    rowStatusList.add(rowStatus);
    rowCount++;
  }

  // sets an error number to the status list
  protected void setStatusList(int rowno, int errno) {
    // The stored object is changed in place; the later set puts the same reference back.
    RowStatus rowStatus = (RowStatus) rowStatusList.get(rowno);
    rowStatus.errorNum = errno;

    rowStatusList.set(rowno, rowStatus);

  }

  // sets an error string to the status list
  protected void setStatusList(int rowno, String errstr) {
    RowStatus rowStatus = (RowStatus) rowStatusList.get(rowno);
    rowStatus.sStatus = errstr;

    rowStatusList.set(rowno, rowStatus);

  }

  // sets the flag to indicate the row is valid or not
  public void setStatusList(int rowno, Boolean flag) {
    // Rows start valid, so this is the only way to exclude a row from processing.
    RowStatus rowStatus = (RowStatus) rowStatusList.get(rowno);
    rowStatus.bValid = flag;

    rowStatusList.set(rowno, rowStatus);

  }

  protected int getErrNum(int rowno) {
    RowStatus rowStatus = (RowStatus) rowStatusList.get(rowno);
    return rowStatus.errorNum;

  }

  protected String getErrStr(int rowno) {
    RowStatus rowStatus = (RowStatus) rowStatusList.get(rowno);
    return rowStatus.sStatus;

  }

  protected Boolean getValidFlag(int rowno) {
    RowStatus rowStatus = (RowStatus) rowStatusList.get(rowno);
    return rowStatus.bValid;

  }

  /**
   * One per data row: an error number where 0 means no error, a status text and a validity flag.
   */
  protected class RowStatus {
    int errorNum;
    String sStatus;
    Boolean bValid;

    RowStatus() {
      bValid = new Boolean(true);
      errorNum = 0;
      sStatus = "";
    }

  }

  /**
   * Private initFields method ImportExportTable constructor
   */
  private final void initFields() {
    rowStatusList = null;
    columnList = null;
    macHeader = null;
    systemNameHeader = null;
    uuidHeader = null;
    rowCount = 0;
    columnCount = 0;
  }

  /**
   * Both lists start empty, so getters throw until columns and rows are added.
   */
  ImportExportTable() {
    initFields();
    rowStatusList = new ArrayList();
    columnList = new ArrayList();
  }

}
