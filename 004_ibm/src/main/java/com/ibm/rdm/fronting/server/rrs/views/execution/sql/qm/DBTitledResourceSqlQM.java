package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;

/**
 * Base for resource models that expose a title and an optional description field.
 */
public abstract class DBTitledResourceSqlQM extends DBResourceSqlQM {
  protected DBTitledResourceSqlQM() {
  }

  /** @return field mapped to the POJO instance title */
  public abstract SqlQMField title(); 

  /** @return field mapped to the POJO instance description, if any */
  public abstract SqlQMField description(); 
}
