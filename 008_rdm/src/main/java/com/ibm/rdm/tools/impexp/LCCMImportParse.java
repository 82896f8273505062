package com.ibm.rdm.tools.impexp;

import com.ibm.rdm.RdmDebug;
import com.tivoli.twg.log.TWGRas;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Used to parse LCCM client import files
 *
 */
public class LCCMImportParse  implements ImportExportConst {
  /**
   * A fixed set of known column headers built from name pairs; matching a header marks it used.
   */
  private static class ColumnGroup extends ArrayList {

    boolean valid;
    final LCCMImportParse parser;

    /**
     * Each entry is a pair: element 0 is the file column name, element 1 the second ColumnHeader
     * argument.
     */
    void initialize(String columnList[][]) {
      int i = columnList.length;
      for (int j = 0; j < i; j++)
        add(new ColumnHeader(columnList[j][0], columnList[j][1]));

    }

    private void initFields() {
      valid = false;
    }

    ColumnGroup(LCCMImportParse parser, String columnList[][]) {
      this.parser = parser;
      initFields();
      initialize(columnList);
    }

  }

  /**
   * column groups used to parse the categories
   */
  protected ColumnGroup systemGroup;
  protected ColumnGroup biosGroup;
  protected ColumnGroup timerGroup;
  protected ColumnGroup clientParamGroup;
  protected ColumnGroup miscGroup;
  protected ColumnGroup schedGroup;

  protected ImportExportTable lccmImportTable; // import table
  private ArrayList skippedFields = new ArrayList(); // file field positions that have no column
  /**
   * The matched header object itself joins the table, so the group and the table share its values
   * and a name matched twice is added twice.
   */
  boolean checkInGroup(ColumnGroup group, String col) {
    int iColCnt = group.size();
    for (int i2 = 0; i2 < iColCnt; i2++) {
      ColumnHeader columnHeader = (ColumnHeader) group.get(i2);
      if (columnHeader.columnName.equals(col)) {
        columnHeader.bValid = true;
        // The column number is taken before addColumn increments the count, making it the header's
        // index in the table.
        columnHeader.setcolumNo(lccmImportTable.columnCount);
        lccmImportTable.addColumn(columnHeader);
        // These two names also become the table's name and address columns used later for each
        // row.
        if (col.equals("NETWORKNAME"))
          lccmImportTable.systemNameHeader = columnHeader;
        if (col.equals("NETWORKADDRESS")) {
          lccmImportTable.macHeader = columnHeader;
        }
        return true;
      }
    }

    return false;
  }

  // parseHeader requires the first column to be VALID and
  // then looks up every further column in the system group

  public void parseHeader(String inRecord) {
    StringTokenizer token = null;
    String sPartialTmpOpts = null;
    token = new StringTokenizer(inRecord, ",");

    sPartialTmpOpts = token.nextToken().trim();
    // A header not starting with VALID leaves the table with no columns, so no row values get
    // stored.
    if (sPartialTmpOpts.equals("VALID")) {
      checkInGroup(systemGroup, (sPartialTmpOpts).trim());
    } else {
      RdmDebug.debug(new StringBuffer("Error the first column is not a Valid column =").append(sPartialTmpOpts).toString());
      return;
    }

    int field = 0;
    while (token.hasMoreElements()) {
      String nxToken = token.nextToken();
      field++;

      RdmDebug.debug(new StringBuffer("checkin ").append(nxToken).append(" .....").toString());
      // Unknown header names get no column; their field positions are recorded so that rows
      // skip those fields.
      if (!checkInGroup(systemGroup, (nxToken).trim())) {
         skippedFields.add(new Integer(field));
         if (TWGRas.isTraceEnabled(4294967296L))
           TWGRas.debug(4294967296L, "LCCMImportParse.parseHeader() not found in the group");
      }
    }

  }
  
  /**
   * Inserts a space after the first character of each match, e.g. "a,,b" becomes "a, ,b", so
   * StringTokenizer, which drops empty tokens, still sees the field.
   */
  private final String fixInput(String in, String fix) {

    int instr = in.length();
    String preset = " ";

    // insert a space after the first character of every occurrence of fix
    // cycle till the end of line
    int istart = 0;
    int iend = 0;
    String instr1 = in;
    String fixstr = fix;
    String temp = null;
    String temp2 = null;

    while (iend != (-1)) {
      iend = instr1.indexOf(fixstr, istart);

      if (iend == (-1))
        break;
      // iend is set to the position after the first character of the match
      temp = instr1.substring(++iend, instr);
      temp2 = instr1.substring(istart, iend);

      temp2 = temp2.concat(preset);
      temp2 = temp2.concat(temp);
      instr1 = temp2;
      instr = instr1.length();
    }
    return instr1;
  }

  public boolean parseInputFile(final String fileName) {

      String filterStr = "$IBM LAN CLIENT";

    try {
      // Read as US-ASCII; the whole file is read in 30000 character chunks and gathered into one
      // buffer.
      FileInputStream fis = new FileInputStream(fileName);
      // read the file as US-ASCII
      InputStreamReader inputreader = new InputStreamReader(fis, "US-ASCII");
      BufferedReader indata = new BufferedReader(inputreader);
      char tok[] = null;
      CharArrayReader chreader = null;
      BufferedReader reader = null;

      // Read the character stream in chunks
      // of 30000 characters
      tok = new char[30000];

      // Gather every chunk; one trailing zero marks where the data ends.
      StringBuffer all = new StringBuffer();
      int i;
      while ((i = indata.read(tok)) != -1)
        all.append(tok, 0, i);
      tok = new char[all.length() + 1];
      all.getChars(0, all.length(), tok, 0);

      // fix turn "\r" to space if the next character
      // is not "\n" (like "\r\n1111111").
      for (i = 0; i < tok.length; i++) {
        if (tok[i] == '\r') {
          // The check reads one past the current index; the trailing zero keeps it in the buffer.
          if (tok[i + 1] != '\n')
            tok[i] = ' ';
        }
      }

      // get a line reader for this buffer
      chreader = new CharArrayReader(tok);
      reader = new BufferedReader(chreader);

      String input = reader.readLine();

      // With the marker absent indexOf is -1, and startsWith at -1 is false, so the file is
      // rejected.
      if (!input.startsWith(filterStr, input.indexOf(filterStr))) {
        RdmDebug.debug(new StringBuffer("File to be imported is not a valid file  with file marker=\"").append(input).append('"')
            .toString());
        return false;
      }

      parseHeader(reader.readLine());

      while ((input = reader.readLine()) != null) {
        // skip blank lines
        if (input.length() == 0)
          continue;
        // exit when reached the eof
        if (input.charAt(0) == (char) 0)
          break;
   
        RdmDebug.debug(new StringBuffer("input data:").append(input).toString());

        // do a special parsing here

        // will need to fix this input string for
        // 1) "" for empty field
        String fix = ",,";

        input = fixInput(input, fix);
        if (input.endsWith(","))
          input = input.concat(" ");
        RdmDebug.debug( new StringBuffer("input data:").append(input).toString());
        String optionValueCol = input;
        StringTokenizer tokenCol = new StringTokenizer(optionValueCol, ",");
        int ncolCnt = lccmImportTable.columnCount;
        int field = 0;
        // Each row must have at least as many fields as header columns, or nextToken throws.
        for (int i2 = 0; i2 < ncolCnt; i2++) {
          // skip fields whose header has no column
          while (skippedFields.contains(new Integer(field))) {
            tokenCol.nextToken();
            field++;
          }
          field++;
          // see if fix "" is needed
          String value = tokenCol.nextToken();

          // A quoted empty field "" becomes " " with a space, so splitting on quotes below leaves
          // a token that trims to "".
          fix = "\"\"";
          String strCell = fixInput(value, fix);
          RdmDebug.debug( new StringBuffer("strCell=\"").append(strCell).append('"').toString());
          // remove the " at the start and end
          StringTokenizer tokencol2 = new StringTokenizer(strCell, "\"");

          String temp = tokencol2.nextToken().trim();

          // Values are appended, so rows stay aligned only if every row fills every column.
          lccmImportTable.addColumnValue(i2, lccmImportTable.rowCount, temp);

        }
        // add a status entry for the row
        lccmImportTable.addRowsStatusList();

      } // while
    } catch (FileNotFoundException e) {
      // A missing file, a read error or a bad marker line returns false.
      TWGRas.error(4294967296L, new StringBuffer("FileNotFoundException ").append(e.getMessage()).toString());
      return false;
    }
     catch (UnsupportedEncodingException e) {
       TWGRas.error(4294967296L, new StringBuffer("FileNotFoundException ").append(e.getMessage()).toString());
       e.printStackTrace();
       return false;
      }
     catch (IOException e) {
       TWGRas.error(4294967296L, new StringBuffer("FileNotFoundException ").append(e.getMessage()).toString());
       e.printStackTrace();
       return false;
     } 
      return true;
  }

  public static void main(String args[]) {
    new RDMImportParse();
    RdmDebug.debug("Done");
  }

  /**
   * Private initFields method for LCCMImportParse constructor
   */

  private final void initFields() {

    systemGroup = null;
    biosGroup = null;
    timerGroup = null;
    clientParamGroup = null;
    miscGroup = null;
    schedGroup = null;
    lccmImportTable = null;

  }

  /**
   * Default constructor
   */
  LCCMImportParse() {
    initFields();
    // Only the system group is built; the other groups stay null.
    systemGroup = new ColumnGroup(this, ImportExportConst.LCCMSystemHeader);

    lccmImportTable = new ImportExportTable();
  }

}
