/*
 * Scans the tables that the mapping service reports for every registered item type, along with
 * their child tables, for VARCHAR columns whose database type text matches a token, then repairs
 * values that do not begin with the U+0001 marker. fixStrings drives the run: it collects the
 * columns, and for each one it selects the primary keys of the offending rows and, only when
 * forReal is set, updates those rows one key at a time. Each query runs in its own transaction
 * obtained from the service registry. All steps write to one lazily built text report and add to
 * two running counters. The constructor must look up the mapping and metadata services before any
 * other method is called.
 */
package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * check and repair modeled MEDIUM_STRINGs in oracle whose values lack the leading U+0001 marker<br>
 * <br>
 * Broken strings are found by their primary keys and repaired by prepending the U+0001 marker.
 */
public class OracleMediumStringUtil {


  /**
   * When false, every print call returns at once, so no report text is built and toReportString
   * returns an empty string.
   */
  private boolean                                fCreateReport    = true;                                                             // reporting on by default
  /**
   * Created on first use by report(), and it then holds the text from every print call made on
   * this instance.
   */
  private StringBuilder                          fReport;
  /**
   * Counts columns that had at least one broken string. In a dry run it grows even though nothing
   * is written.
   */
  private int                                    fColumnsFixed    = 0;
  /**
   * Sum of the update counts that verifyResult returns. It stays zero in a dry run because
   * verifyResult returns 0 there.
   */
  private int                                    fStringsFixed    = 0;


  public void createReport(boolean createReport) {
    fCreateReport = createReport;
  }


  private boolean isCreatingReport() {
    return fCreateReport;
  }


  private StringBuilder report() {
    if (fReport == null) {
      fReport = new StringBuilder();
    }
    return fReport;
  }


  public String toReportString() {
    return report().toString();
  }


  private IMappingService mappingService() {
    return fMappingService;
  }


  private IComponentMetadataProviderManagerService cmpmService() {
    return fCmpms;
  }


  public int stringsFixed() {
    return fStringsFixed;
  }


  private void incrStringsFixed(int n) {
    fStringsFixed += n;
  }


  public int columnsFixed() {
    return fColumnsFixed;
  }


  private void incrColumnsFixed() {
    ++fColumnsFixed;
  }


  /**
   * get list of all modeled medium string columns
   */
  private List<Column> columnsToFix() throws TeamRepositoryException {
    // Item types come from the global item type registry, so the column set depends on which
    // components are registered at run time.
    Iterator<IItemType> items = allItems().iterator();
    List<Column> cols = new ArrayList<Column>();
    while (items.hasNext()) {
      IItemType itemType = items.next();
      ItemTableMap itemMap = tableMap(itemType);
      // Item types with no table map are skipped, and none of their columns are collected.
      if (itemMap != null) {
        // top-level
        addMediumStringColumnsTo(itemMap, cols);
        // children
        List<TableMap> children = new ArrayList<TableMap>();
        // Fills the list with the child tables below this item's table, so child-table columns are
        // checked along with the top-level ones.
        itemMap.collectAllChildTables(children);
        Iterator<TableMap> it = children.iterator();
        while (it.hasNext()) {
          addMediumStringColumnsTo(it.next(), cols);
        }
      }
    }
    return cols;
  }


  /**
   * add any jdbc VARCHAR medium_string columns of a table model to a list
   */
  private void addMediumStringColumnsTo(TableMap map, List<Column> cols) throws TeamRepositoryException {
    Iterator<Column> columns = map.getTable().getColumns().iterator();
    while (columns.hasNext()) {
      Column eachCol = columns.next();
      if (eachCol.getJdbcType() == Types.VARCHAR) {
        // The token must be found at an index above 0. A type string that starts with the token,
        // or does not contain it, is not collected.
        if (eachCol.getDbType().indexOf("1001") > 0) {
          cols.add(eachCol);
        }
      }
    }
  }


  /**
   * <p>
   * detects strings not starting with the U+0001 marker and, if forReal is set, repairs them<br>
   * @return true on success
   * @see IMappingService
   */
  public boolean fixStrings(boolean forReal) throws TeamRepositoryException {
    Timer timer = new Timer();
    timer.start();
    List<Column> cols = columnsToFix();
    // The column list is printed before any repair is attempted, so the report shows the full
    // scope even when a later query throws.
    print("--------------", Integer.valueOf(columnsToFix().size()), " modeled medium string column(s) found--------------");
    Iterator<Column> it = cols.iterator();
    while (it.hasNext()) {
      Column col = it.next();
      print("    ", qualifiedName(col));
    }
    print("--------------repair results--------------");
    // Counters are never reset, so calling fixStrings again on the same instance adds to the
    // earlier totals.
    fixMediumStrings(cols, forReal);
    timer.stop();
    print();
    print("Finished: fixed ", Integer.valueOf(stringsFixed()), " string(s) in ", Integer.valueOf(columnsFixed()), " column(s)");
    print("--------------finished in ", timer.toTimeString(), "--------------");
    // Returns true on every normal return. Failures show up only as a thrown
    // TeamRepositoryException.
    return true;
  }


  /**
   * @return a table model for the specified item type
   */
  private ItemTableMap tableMap(IItemType itemType) throws InternalRepositoryException {
    return mappingService().getTableMapFor(itemType);
  }


  /**
   * @return all modeled item types
   */
  private List<IItemType> allItems() {
    return Arrays.asList(IItemType.IRegistry.INSTANCE.getAllItemTypes());
  }


  /**
   * @return a table-qualified name for a column
   */
  private String qualifiedName(Column column) {
    StringBuilder b = new StringBuilder();
    // Produces TABLE.COLUMN from the database names, for example T.C. It is used only in report
    // lines.
    b.append(column.getTable().getDbName()).append('.').append(column.getDbName());
    return b.toString();
  }


  /**
   * attempt to fix strings lacking the U+0001 marker in specified cols
   */
  private void fixMediumStrings(List<Column> cols, boolean forReal) throws TeamRepositoryException {
    Iterator<Column> iCols = cols.iterator();
    // Numbering starts at 1 and advances for every column, including columns with no broken
    // strings.
    int count = 1;
    while (iCols.hasNext()) {
      Column column = iCols.next();
      print();
      print(Integer.valueOf(count++), ". ", qualifiedName(column));
      List<?> pks = findBrokenStringKeys(column);
      print("    found ", Integer.valueOf(pks.size()), " broken strings");
      // A column is counted as fixed once broken keys are found, before any update runs.
      if (!pks.isEmpty()) {
        incrColumnsFixed();
        // Each element of results matches the key at the same index in pks. verifyResult depends
        // on this to log the right key.
        int[] results = updateBrokenString(column, pks, forReal);
        int total = verifyResult(results, column, pks, forReal);
        print("    fixed ", Integer.valueOf(total), " broken strings");
        incrStringsFixed(total);
      }
    }
  }


  /**
   * log unexpected update results
   * @return total of update results
   */
  private int verifyResult(int[] results, Column column, List<?> pks, boolean forReal) {
    // In a dry run the zero-filled results are not checked, so nothing is logged as failed and the
    // total is 0.
    if (!forReal) {
      return 0;
    }
    int total = 0;
    for (int i = 0; i < results.length; i++) {
      // An update keyed by the full primary key should touch exactly one row. Any other count,
      // such as 0 when the row has gone, is logged with its key. For example, results {1,0,1} logs
      // the key at index 1 and returns 2.
      if (results[i] != 1) {
        Object[] key = (Object[]) pks.get(i);
        StringBuilder b = new StringBuilder();
        b.append("[");
        for (int j = 0; j < key.length; j++) {
          b.append(key[j]);
          if (j < key.length - 1) {
            b.append(", ");
          }
        }
        b.append("]");
        print("update failed for column ", qualifiedName(column), " pk: ", b);
      }
      total += results[i];
    }
    return total;
  }


  /**
   * update a column with repair statement per primary key then return int array of update results
   */
  private int[] updateBrokenString(Column col, List<?> pks, boolean forReal) throws TeamRepositoryException {
    String query = createUpdateBrokenStringsStmt(col);
    int results[] = new int[pks.size()];
    // Zeros stand for "not updated", so a dry run returns an array sized to the keys but reporting
    // nothing changed.
    Arrays.fill(results, 0);
    if (forReal) {
      Iterator<?> it = pks.iterator();
      int cnt = 0;
      while (it.hasNext()) {
        // provide the result for each pk in the parms list
        Object[] pkValues = (Object[]) it.next();
        // Each key is repaired by a separate executeWrite call that commits on its own. A SQL
        // failure throws and stops the rest of the run, but rows already committed stay repaired.
        results[cnt++] = executeWrite(query, pkValues);
      }
      return results;
    }
    return results;
  }


  /**
   * @return list of primary key values for rows whose string does not start with the U+0001 marker
   */
  private List<?> findBrokenStringKeys(Column col) throws TeamRepositoryException {
    String query = createFindBrokenStringsSelect(col);
    // The select has no bind parameters, so an empty argument array is passed. Each returned
    // element is an Object[] holding the key values in primary-key column order.
    return executeRead(query, new Object[] { });
  }


  private String createUpdateBrokenStringsStmt(Column column) {
    Table table = column.getTable();
    StringBuilder b = new StringBuilder();
    // For a table T with key columns A and B and column C, this builds: update T set C =
    // concat(unistr('\0001'), C) where A = ? and B = ?. The parameter order follows the
    // primary-key column order, which is the same order the select returns the key values in.
    b.append("update ").append(table.getQualifiedName()).append(" set ").append(column.getDbName()).append(" = concat(unistr('\\0001'), ").append(column.getDbName()).append(") where ");
    Iterator<Column> columns = table.getPrimaryKey().getColumns().iterator();
    while (columns.hasNext()) {
      b.append(columns.next().getDbName()).append(" = ?");
      if (columns.hasNext()) {
        b.append(" and ");
      }
    }
    return b.toString();
  }


  private String createFindBrokenStringsSelect(Column column) {
    Table table = column.getTable();
    StringBuilder b = new StringBuilder();
    b.append("select ");
    Iterator<Column> columns = table.getPrimaryKey().getColumns().iterator();
    while (columns.hasNext()) {
      b.append(columns.next().getDbName());
      if (columns.hasNext()) {
        b.append(", ");
      }
    }
    b.append(" from ").append(table.getQualifiedName());
    // Null values are excluded. Only rows whose first character differs from the marker are
    // returned, so rows already repaired are not selected again.
    b.append(" where ").append(column.getDbName()).append(" is not null and unistr('\\0001') <> substr(").append(column.getDbName()).append(", 1, 1)");
    return b.toString();
  }


  /**
   * provide args in correct position and type
   */
  private void setArg(PreparedStatement ps, int index, Object value) throws SQLException {
    // Keys read back through toList arrive as Long when the database returned BigDecimal, so they
    // take the setLong branch. Any other type falls through to setObject.
    if (value instanceof Integer) {
      ps.setInt(index, ((Integer) value).intValue());
    } else if (value instanceof String) {
      ps.setString(index, (String) value);
    } else if (value instanceof BigDecimal) {
      ps.setBigDecimal(index, (BigDecimal) value);
    } else if (value instanceof Long) {
      ps.setLong(index, ((Long) value).longValue());
    } else {
      ps.setObject(index, value);
    }
  }


  /**
   * convert result set to a list of Object arrays
   */
  private List<?> toList(ResultSet rs) throws SQLException {
    try {
      List<Object> list = new ArrayList<Object>();
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        Object[] row = new Object[n];
        for (int i = 0; i < n; i++) {
          Object o = rs.getObject(i + 1);
          // Numeric values are turned into Long so that setArg binds them with setLong when they
          // are passed back as update parameters.
          if (o instanceof BigDecimal) {
            row[i] = Long.valueOf(((BigDecimal) o).longValue());
          } else {
            row[i] = o;
          }
        }
        list.add(row);
      }
      return list;
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (SQLException ex) {
        // ignore
      }
    }
  }


  /**
   * execute a read-only query and return List of results
   */
  private List<?> executeRead(final String query, final Object[] params) throws TeamRepositoryException {
    // The first argument of true requests a read-only transaction. The runnable's returned list
    // becomes the result of runInTransaction.
    Object r = getService(IInternalTransactionService.class).runInTransaction(true, new IRepositoryRunnable() {
      public List<?> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        Connection c = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<?> result = null;
        try {
          ps = c.prepareStatement(query);
          for (int i = 0; i < params.length; i++) {
            setArg(ps, i + 1, params[i]);
          }
          rs = ps.executeQuery();
          result = toList(rs);
          return result;
        } catch (SQLException ex) {
          // The SQL error details go to the report before being wrapped in a
          // TeamRepositoryException that carries the failing query text.
          print(ex);
          throw new TeamRepositoryException("read failed => " + query, ex);
        } finally {
          try {
            if (ps != null) {
              ps.close();
            }
          } catch (SQLException ex) {
            // ignore
          }
        }
      }
    });
    return (List<?>) r;
  }


  /**
   * execute INS, UPD or DEL and return row count
   */
  private int executeWrite(final String query, final Object[] params) throws TeamRepositoryException {
    // Runs in a non-read-only transaction. The runnable commits its connection itself right after
    // the update.
    Object result = getService(IInternalTransactionService.class).runInTransaction(false, new IRepositoryRunnable() {
      public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
        Connection c = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
        PreparedStatement ps = null;
        int rowCount = 0;
        try {
          ps = c.prepareStatement(query);
          for (int i = 0; i < params.length; i++) {
            setArg(ps, i + 1, params[i]);
          }
          rowCount = ps.executeUpdate();
          // probably unnecessary cleanup..
          ps.close();
          c.commit();
          return rowCount; // changed row count
        } catch (SQLException ex) {
          print(ex);
          throw new TeamRepositoryException("write failed => " + query, ex);
        } finally {
          try {
            if (ps != null) {
              ps.close();
            }
          } catch (SQLException ex) {
            // ignore
          }
        }
      }
    });
    // The Integer returned by the runnable is the row count from executeUpdate, which verifyResult
    // expects to be 1 for each key.
    return ((Integer) result).intValue();
  }


  /**
   * print to report
   */
  private void print(Object... s) {
    if (!isCreatingReport()) {
      return;
    }
    for (Object o : s) {
      // Each argument is appended using its string form with no separator, and the line ends with
      // a newline.
      report().append(o);
    }
    report().append("\n");
  }


  /**
   * print Exception to report
   */
  private void print(Exception ex) {
    if (!isCreatingReport()) {
      return;
    }
    // For SQL errors, the message, vendor error code and SQL state are written first, and then the
    // stack trace text.
    if (ex instanceof SQLException) {
      // first print the specific sqlException bean properties
      printSQLExceptionDetail((SQLException) ex);
    }
    // print the regular stacktrace
    ex.fillInStackTrace();
    StringWriter sw = new StringWriter();
    ex.printStackTrace(new PrintWriter(sw));
    print(sw.toString());
  }


  /**
   * print sql exception properties to report
   */
  private void printSQLExceptionDetail(SQLException sqlEx) {
    print("message = > ", sqlEx.getMessage());
    print("error code => ", Integer.valueOf(sqlEx.getErrorCode()));
    print("sql state = > ", sqlEx.getSQLState());
  }


  public OracleMediumStringUtil() {
    // The services are looked up once at construction. Later calls use the cached fields and never
    // query the registry again.
    init();
  }


  public boolean isOracle() {
    // Matches when the provider name contains "oracle" in any letter case.
    if (cmpmService().getDbProvider().getName().toLowerCase().indexOf("oracle") != -1) {
      return true;
    }
    return false;
  }


  //===========
  // Internals
  //===========

  private void init() {
    fMappingService = getService(IMappingService.class);
    fCmpms = getService(IComponentMetadataProviderManagerService.class);
  }


  private <T> T getService(Class<T> clazz) {
    // Returns whatever the registry holds for the requested interface type. It is used for the
    // mapping, metadata and transaction services.
    return TeamServiceRegistry.INSTANCE.getService(clazz);
  }


  private IMappingService fMappingService;
  private IComponentMetadataProviderManagerService fCmpms;

}
