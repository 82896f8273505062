/*
 * Models one named extension table joined to a parent item and exposes its key and value columns
 * as query fields. The constructor fixes the parent's id and child-reference fields, the package,
 * the query model, the extension name and the SQL type of the value column. key() and value() are
 * built lazily on table(), which left-outer-joins the extension to the parent. The same inputs
 * also feed the ordering join and the EXISTS predicate built on request.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.ISqlFieldDataType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate_Exists;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoined;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoinedToOrderByTableExtension;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryParameter;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBArtifactQueryModel.DBArtifactQueryModel;
import com.ibm.team.repository.common.query.ast.IQueryModel;

import java.util.List;

public class DBTableExtensionsSqlQM extends DBSqlQM {
  protected DBTableExtensionsSqlQM (SqlQMField fieldSourcePrimaryId, SqlQMField fieldSourceChildReference,
      String sPackageName, IQueryModel queryModel, String sExtensionName, ISqlFieldDataType sqlFieldDataTypeForValue) {
    this.fieldSourcePrimaryId = fieldSourcePrimaryId;
    this.fieldSourceChildReference = fieldSourceChildReference;
    this.sPackageName = sPackageName;
    this.queryModel = queryModel;
    this.sExtensionName = sExtensionName;
    this.sqlFieldDataTypeForValue = sqlFieldDataTypeForValue;
  }

  public SqlQMField key() {
    if (key == null) {
      synchronized (this) {
        if (key == null) {
          // instead of repeating the common path bits, just access the key extension parts of the query object
          final String sName =  // e.g., booleanExtensions."entries".key
            JafQueryHelper.fieldSubPath(DBArtifactQueryModel.ROOT.booleanExtensions(), 
              DBArtifactQueryModel.ROOT.booleanExtensions().key());
          // Keys are always typed STRING, whatever type the value column has.
          key = new SqlQMField(table(), sName, ISqlFieldDataType.STRING);
        }
      }
    }
    return key;
  }
  private SqlQMField key = null;

  public SqlQMField value() {
    if (value == null) {
      synchronized (this) {
        if (value == null) {
          // instead of repeating the common path bits, just access the value extension parts of the query object
          final String sName =  // e.g., booleanExtensions."entries".value
            JafQueryHelper.fieldSubPath(DBArtifactQueryModel.ROOT.booleanExtensions(), 
              DBArtifactQueryModel.ROOT.booleanExtensions().value());
          // The value type comes from the constructor, so one class serves extensions whose values
          // differ in SQL type.
          value = new SqlQMField(table(), sName, sqlFieldDataTypeForValue);
        }
      }
    }
    return value;
  }
  private SqlQMField value = null;

  public SqlQMTable newSqlQMTableJoinedToOrder (List<SqlQueryParameter> listKeyParams, 
      String sAggregatedFieldName) {
    // Builds a new ordering table on each call from the constructor inputs plus the given key
    // parameters and aggregated field name. It does not reuse or cache table().
    return new SqlQMTableJoinedToOrderByTableExtension(sPackageName, queryModel, 
        fieldSourceChildReference, sExtensionName, listKeyParams, sAggregatedFieldName);
  }

  public SqlPredicate newExistsPredicate (SqlPredicate... arrSubPredicates) {
    // Makes a new predicate on each call that ties the parent id and child reference to this
    // extension table. The sub-predicates are passed through as given, and the varargs array may
    // be empty.
    return new SqlPredicate_Exists(fieldSourcePrimaryId, fieldSourceChildReference, table(), true, arrSubPredicates);
  }  
  
  @Override
  protected SqlQMTable constructSqlQMTable() {
    // A left outer join keeps parent rows that have no entry in the extension, so referencing an
    // extension column does not remove items from the results.
    return new SqlQMTableJoined(SqlQMTableJoined.JOIN_KIND.LeftOuterJoin, 
        sPackageName, queryModel, sExtensionName, fieldSourceChildReference, getItemTypeDbIds());
  }

  @Override
  protected List<Integer> getItemTypeDbIds() {
    // while we could figure out the DB type id and the scope will be applied, no need to include an explicit join
    return null;
  }
  
  private final SqlQMField fieldSourcePrimaryId/*top.id*/, fieldSourceChildReference /*child.view_join_id*/;
  private final String sPackageName, sExtensionName;
  private final IQueryModel queryModel;
  private final ISqlFieldDataType sqlFieldDataTypeForValue;
}
