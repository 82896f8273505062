/*
 * Describes binding-container rows of the "dngartifacts" table to the SQL generator. Without a
 * source child reference it maps to the table directly; with one it always inner-joins that
 * reference to the container's itemId. The table is given two discriminators, binding and root
 * binding.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafRepTypeUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoined;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBBindingContainerQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBRootBindingQueryModel;

import java.util.ArrayList;
import java.util.List;

public class DBBindingContainerSqlQM extends DBBindingContainerSqlQMAbs 
{
  protected DBBindingContainerSqlQM(SqlQMField fieldSourceChildReference)
  {
    this.fieldSourceChildReference = fieldSourceChildReference;
  }
  
  protected SqlQMTable constructSqlQMTable() 
  {
    if ( fieldSourceChildReference != null )
    {
      return new SqlQMTableJoined( SqlQMTableJoined.JOIN_KIND.InnerJoin,
              "dngartifacts", 
              BaseDBBindingContainerQueryModel.DBBindingContainerQueryModel.ROOT,
              this.fieldSourceChildReference,
              BaseDBBindingContainerQueryModel.DBBindingContainerQueryModel.ROOT.itemId(),
              true,
              getItemTypeDbIds());
    }
    else
    {
      return new SqlQMTable("dngartifacts", BaseDBBindingContainerQueryModel.DBBindingContainerQueryModel.ROOT, true, getItemTypeDbIds());
    }
  }
  
  /**
   * Builds a new list on each call: the binding discriminator taken from DBBindingSqlQM first,
   * then the root-binding discriminator looked up in the "com.ibm.rdm.dngartifacts" namespace.
   */
  public List<Integer> getItemTypeDbIds()
  {
    ArrayList<Integer> listDiscriminators = new ArrayList<Integer>();
    listDiscriminators.add(DBBindingSqlQM.getQueryDiscriminator());
    
    {
        String sFrameworkNamespace = "com.ibm.rdm.dngartifacts";
        listDiscriminators.add(JafRepTypeUtil.getDiscriminator(sFrameworkNamespace, BaseDBRootBindingQueryModel.DBRootBindingQueryModel.ROOT));
    }
    
    return listDiscriminators;
  }
  
  private final SqlQMField fieldSourceChildReference;
}
