/*
 * Maps the custom type table to SQL query fields. The shared instance has no source field and
 * reads the table directly. An instance built with a source field inner-joins the table on that
 * field's value. In both cases the table is filtered by the three type discriminators from
 * getItemTypeDbIds. The title field and the enumeration-entry model are created lazily on first
 * request and then cached.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafRepTypeUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.ISqlFieldDataType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoined;
import com.ibm.rdm.service.types.internal.dngtypes.query.BaseDBArtifactTypeQueryModel.DBArtifactTypeQueryModel;
import com.ibm.rdm.service.types.internal.dngtypes.query.BaseDBAttributeDefinitionQueryModel.DBAttributeDefinitionQueryModel;
import com.ibm.rdm.service.types.internal.dngtypes.query.BaseDBAttributeTypeQueryModel.DBAttributeTypeQueryModel;
import com.ibm.rdm.service.types.internal.dngtypes.query.BaseDBTypeQueryModel.DBTypeQueryModel;

import java.util.ArrayList;
import java.util.List;

/** Access to custom types */
public class DBTypeSqlQM extends DBResourceSqlQM {
  /** @return the single instance of this table -- not very useful on its own because the selected item type could be anything. */
  public static DBTypeSqlQM baseInstance() {
    if (baseInstance == null) {
      synchronized (DBTypeSqlQM.class) {
        // Passing null selects the direct-table branch of constructSqlQMTable.
        if (baseInstance == null) baseInstance = new DBTypeSqlQM(null);
      }
    }
    return baseInstance;
  }
  private static DBTypeSqlQM baseInstance = null;

  protected DBTypeSqlQM(SqlQMField fieldSourceChildReference) {
    this.fieldSourceChildReference = fieldSourceChildReference;
  }

  /** @return SQL field bound to title */
  public SqlQMField title() {
    if (title == null) {
      synchronized (this) {
        if (title == null) {
          // The title is read through the _title path of the base type model and typed as a
          // string.
          title = new SqlQMField(table(), DBTypeQueryModel.ROOT._title(), ISqlFieldDataType.STRING);
        }
      }
    }
    return title;
  }
  private SqlQMField title = null;

  public DBEnumerationEntrySqlQM enumEntries() {
    if (enumEntries == null) {
      synchronized (this) {
        if (enumEntries == null) {
          // The helper name comes from the enumEntries sub-table of the attribute type model. The
          // reference field's name is the attribute type table name with that helper name appended
          // directly, with no separator between them.
          String sHelperName = JafQueryHelper.subtableName(DBAttributeTypeQueryModel.ROOT._enumEntries());
          SqlQMField fieldHelperReference = new SqlQMField(table(), 
            new StringBuilder(String.valueOf(JafQueryHelper.tableName(DBAttributeTypeQueryModel.ROOT))).
            append(sHelperName).toString(), ISqlFieldDataType.STRING);
          // The entry model receives both the reference field, which is bound to this model's
          // table(), and the bare helper name.
          enumEntries = new DBEnumerationEntrySqlQM(fieldHelperReference, sHelperName);
        }
      }
    }
    return enumEntries;
  }
  
  @Override
  protected SqlQMTable constructSqlQMTable() {
    // With a source field, a row whose value matches no type itemId is dropped by the inner join.
    // Without one, the table is read as is.
    if (fieldSourceChildReference != null) {
      // inner join to type table, driving both scope + indices from field value
      return new SqlQMTableJoined(SqlQMTableJoined.JOIN_KIND.InnerJoin,
          "dngtypes", DBTypeQueryModel.ROOT,
          fieldSourceChildReference, DBTypeQueryModel.ROOT.itemId(), true,
          getItemTypeDbIds());
    }
    else {
      // query type table directly
      return new SqlQMTable("dngtypes", DBTypeQueryModel.ROOT, 
          true, getItemTypeDbIds());
    }
  }
  private final SqlQMField fieldSourceChildReference;
  private DBEnumerationEntrySqlQM enumEntries = null;

  @Override
  public List<Integer> getItemTypeDbIds() {
    // A new mutable list is built on each call, holding three discriminators from
    // "com.ibm.rdm.dngtypes": artifact types, attribute definitions and attribute types.
    // constructSqlQMTable passes this list as the table's type filter.
    List<Integer> listDiscriminators = new ArrayList<Integer> ();
    /* -- All Artifact Types -- */
    listDiscriminators.add(JafRepTypeUtil.getDiscriminator("com.ibm.rdm.dngtypes", DBArtifactTypeQueryModel.ROOT));
    /* -- Attribute Types -- */
    listDiscriminators.add(JafRepTypeUtil.getDiscriminator("com.ibm.rdm.dngtypes", DBAttributeDefinitionQueryModel.ROOT));
    listDiscriminators.add(JafRepTypeUtil.getDiscriminator("com.ibm.rdm.dngtypes", DBAttributeTypeQueryModel.ROOT));
    return listDiscriminators;
  }
}
