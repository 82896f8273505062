/*
 * Maps binding-container rows to SQL, limited to the root-binding item type. The shared instance
 * from baseInstance has no source field and reads the container table directly. An instance built
 * with a source field inner-joins that table on the field's value instead. Both forms filter the
 * table to a single discriminator.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafRepTypeUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoined;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBBindingContainerQueryModel.DBBindingContainerQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBRootBindingQueryModel.DBRootBindingQueryModel;

import java.util.Collections;
import java.util.List;

/** Mapping of com.ibm.rdm.dngartifacts.BindingContainer for only "root" items */
public class DBRootBindingSqlQM extends DBBindingContainerSqlQMAbs {
  
  /** @return the single instance of this QM for querying directly "root" item... doesn't let you
   * make explicit subqueries of the model. */
  public static DBRootBindingSqlQM baseInstance() {
    if (baseInstance == null) {
      synchronized (DBRootBindingSqlQM.class) {
        // Passing null selects the direct-table branch of constructSqlQMTable.
        if (baseInstance == null) baseInstance = new DBRootBindingSqlQM(null);
      }
    }
    return baseInstance;
  }
  private static DBRootBindingSqlQM baseInstance = null;
  
  protected DBRootBindingSqlQM (SqlQMField fieldSourceChildReference) {
    this.fieldSourceChildReference = fieldSourceChildReference;
  }

  @Override
  protected SqlQMTable constructSqlQMTable() {
  	// Rows are described by the container query model, but the filter uses the root-binding
  	// model's discriminator, so only root bindings match. getItemTypeDbIds yields this same single
  	// value.
  	Integer discriminatorRootBinding=JafRepTypeUtil.getDiscriminator("com.ibm.rdm.dngartifacts", DBRootBindingQueryModel.ROOT);
    if (fieldSourceChildReference != null) {
      // inner join to container instance table, driving both scope + indices from field value
      return new SqlQMTableJoined(SqlQMTableJoined.JOIN_KIND.InnerJoin,
          "dngartifacts", DBBindingContainerQueryModel.ROOT,
          fieldSourceChildReference, DBBindingContainerQueryModel.ROOT.itemId(), true,
          Collections.singletonList(discriminatorRootBinding),
          true);
    }
    else {
      // query container instance directly
      return new SqlQMTable("dngartifacts", DBBindingContainerQueryModel.ROOT, 
          true, Collections.singletonList(discriminatorRootBinding), true);
    } 
  }
  private final SqlQMField fieldSourceChildReference;

  @Override
  public List<Integer> getItemTypeDbIds () {
    return Collections.singletonList(JafRepTypeUtil.getDiscriminator("com.ibm.rdm.dngartifacts", DBRootBindingQueryModel.ROOT));
  }
}
