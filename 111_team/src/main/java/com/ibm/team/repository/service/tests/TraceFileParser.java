package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.service.internal.query.crud.util.Trace;
import com.ibm.team.repository.service.internal.query.crud.util.VapStringReader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TraceFileParser {

  /**
   * Table for parsed entries: id, 12-char time, thread name, optional transaction thread id, and
   * the full entry text.
   */
  public static final String CREATE_TABLE = "CREATE TABLE TEST.TRACE_TX (entryid integer NOT NULL, logtime char(12) not null, threadname varchar(15) NOT NULL, threadid varchar(15), entry long varchar)";
  public static final String ALTER_TRACE_TX_TABLE = "ALTER TABLE test.trace_tx ADD CONSTRAINT trace_tx_PK PRIMARY KEY (entryid)";
  public static final String CREATE_INDEX_trace_tx_COVNDX = "CREATE INDEX test.trace_tx_COVNDX ON test.trace_tx (threadname, logtime, entryid)";
  public static final String INSERT = "insert into test.trace_tx values(?, ?, ?, ?, ?)";

  private BufferedReader fFileBuffer;

  /**
   * @param aFile the pathname
   * @throws IOException
   */
  public TraceFileParser ( String aFile ) throws IOException {
    initialize(aFile);
  }
  
  public TraceFileParser () {
  }

  /**
   * get the entries from the file
   * @return
   * @throws IOException
   */
  public List parse () throws IOException {
    // Parses the whole file in one pass; each log line starts a 5-element entry, and any other
    // line is appended to the previous entry.
    String next = fileBuffer().readLine();
    StringBuffer b = new StringBuffer();
    // so, we create a list of entries from the entries here.
    List entries = new ArrayList();
    int entryNo = 1;
    // next thing is reading log entries and caching them. When the next one comes, snag another one.
    int i = 0;
    String[] previous = null;
    while (next != null) {
      // Progress dots, with a line break after every 100 lines.
      if (++i>100) { System.out.println ("."); i=0; }
      System.out.print('.');
      String[] anArray = null;
      VapStringReader r = new VapStringReader(next);
      if (r.atEnd() == false && isLogEntry(next)) {
        // format is entryNo, timestamp, threadname, threadid, entry
        anArray = new String[5];
        // Entry numbers start at 1 and go up by one per log entry, not per file line.
        anArray[0] = ((Integer)entryNo++).toString();
        anArray[1] = r.gatherUntil(' ');
        r.skipSpaces();
        anArray[2] = r.gatherUntil(' ');
        String entry = r.upToEnd();
        // 10134291 [Thread-380]
        if (entry.indexOf(">>TX>>") > -1) {
          // extra threadId for transactions
          r = new VapStringReader(entry);
          r.skipUpTo(':');
          r.skip();
          r.skipSpaces();
          anArray[3] =r.upToEnd();
        } 
        anArray[4] = entry;
        previous = anArray;
        entries.add(anArray);
      } else {
        // sometimes log entries start with stack traces.
        if (previous == null) throw new RuntimeException("need to start with a log entry!");
        b = new StringBuffer();
        // Continuation lines are joined to the previous entry text with "\n", so a multi-line
        // trace stays in one row.
        b.append(previous[4]).append("\n").append(next);
        previous[4] = b.toString();
      }
      // next
      next = fileBuffer().readLine();
    }
    return entries;
  }

  /**
   * is the line a debug/warn/info/error statement?
   * @param aLine a line from the trace file
   * @return true if it's a log entry
   */
  private boolean isLogEntry ( String aLine ) {
    VapStringReader reader = new VapStringReader(aLine);
    // The first token, the time, is skipped; a log line needs a thread token and a level token
    // after it.
    reader.nextToken();
    // if there's at least 3 entries, it's one
    if (reader.atEnd()) {
      return false;
    }
    String aString1 = reader.nextToken();
    
    if (reader.atEnd() || aString1 == null) {
      return false;
    }
    String aString2 = reader.nextToken();
    if (aString2 == null) {
      return false;
    }
    // The thread token must contain "[Thread-" or be exactly "[main]", and the level must be
    // exactly DEBUG, WARN, INFO or ERROR; case matters.
    if (
      (
      aString1.indexOf("[Thread-") > -1 || aString1.equals("[main]")
      ) && (
       aString2.equals("DEBUG") || aString2.equals("WARN") || 
       aString2.equals("INFO")  || aString2.equals("ERROR")
      )
    ) {
      return true;
    }
 
    return false;
  }

  /**
   * initialize it
   * @param aFile the pathname of the trace file
   * @throws IOException
   */
  public void initialize ( String aFile ) throws IOException {
    // get the vap trace file
    fileBuffer(new BufferedReader(new FileReader(aFile)));
  }

  /**
   * @return the reader of the trace file
   */
  public BufferedReader fileBuffer () {
    return fFileBuffer;
  }

  /**
   * @param b the reader of the trace file
   */
  public void fileBuffer ( BufferedReader b ) {
    fFileBuffer = b;
  }

  /**
   * close the file
   * @throws IOException
   */
  public void close () throws IOException {
    fileBuffer().close();
  }

  /**
   * @param anArray
   * @throws SQLException
   */
  public void insertData ( String[] anArray, Connection c ) throws SQLException {
    // A new statement is prepared per row and closed after use; index 3 may be null, which stores a null
    // thread id.
    PreparedStatement ps = c.prepareStatement(INSERT);
    try {
      ps.setInt(1, Integer.parseInt(anArray[0]));
      ps.setString(2, anArray[1]);
      ps.setString(3, anArray[2]);
      ps.setString(4, anArray[3]);
      ps.setString(5, anArray[4]);
      int rowsModified = ps.executeUpdate();
      // Exactly one row must be inserted for each entry.
      if (rowsModified != 1) {
        throw new RuntimeException("insert failed!");
      }
    } finally {
      ps.close();
    }
  }

  /**
   * @param aPath
   */
  public static void loadDb ( String aPath, Connection aConnection )  {
    // Any failure, including a missing file or a duplicate entry id, is only traced; rows already
    // inserted stay and the file is not closed.
    try {
    TraceFileParser p = new TraceFileParser(aPath);
    List aList = p.parse();
    int j = 0;
    Iterator it = aList.iterator();
    while (it.hasNext()) {
      if (++j>100) { System.out.println ("."); j=0; }
      System.out.print('.');
      p.insertData((String[])it.next(), aConnection);
    }
    } catch (Exception e) {
      Trace.showException(e, null, "");
    }
  }


}
