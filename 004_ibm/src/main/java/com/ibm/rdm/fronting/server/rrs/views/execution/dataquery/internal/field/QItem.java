/*
 * Defines the shared base for items in a query field path, where each item keeps a link to the
 * item before it and resolves query models through that link. The resolver methods come in two
 * families. One family calls fieldPath on the previous item to get a repository query model, and
 * the other calls sql_fieldPath to get a SQL query model. Each resolver then narrows the result to
 * the one type its caller needs, or throws InvalidQueryStructureException naming the class
 * actually found. The artifact resolvers also accept a binding model and step through it to its
 * bound artifact. A static helper joins path segments into a dotted name.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.IQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBArtifactSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBBindingContainerSqlQMAbs;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBBindingSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBCaaSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBLinkSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBTitledResourceSqlQM;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBArtifactQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBBindingContainerQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBBindingQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBTextQueryModel;
import com.ibm.rdm.service.links.internal.dnglinks.query.BaseDBLinkQueryModel;
import com.ibm.team.repository.common.model.query.BaseConfigurationAwareAuditableQueryModel;

/**
 * Subclasses pass the previous path item to the constructor, so each item can walk backward
 * through the chain when it needs a query model or a field name.
 */
public abstract class QItem implements IFieldValue
{
  
  /**
   * Separator placed between segments by path; it is never placed before the first segment or
   * after the last.
   */
  private static final String DOT = "."; //$NON-NLS-1$

  /**
   * Constructs a String path from a list of items 
   */
  public static String path(String ... arrPathItems)
  {
    // A null or empty array yields null rather than an empty string, so callers must be ready for
    // a null path.
    if (arrPathItems == null || arrPathItems.length == 0)
      return null;
    
    StringBuilder sbPath = new StringBuilder(); 
    for (String arrPathItem : arrPathItems)
    {
      // The dot goes in only once something has been written, so path("a", "b", "c") gives
      // "a.b.c"; an empty first segment writes nothing, so path("", "b") gives "b" with no leading
      // dot.
      if (sbPath.length() > 0)
        sbPath.append(DOT);
      sbPath.append(arrPathItem);
    }
    
    return sbPath.toString();
  }
  
  /**
   * Path item that precedes this object
   */
  private final IFieldPath pathItem_Previous;
  
  /**
   * Constructor of the object 
   */
  protected QItem(IFieldPath pathItem_Previous)
  {
    // Stored without a check; getFieldApplicability and every resolver below dereference it, so a
    // null value here only shows up on first use.
    this.pathItem_Previous = pathItem_Previous;
  }
  
  /**
   * Returns a path item that is previous to this object
   */
  public IFieldPath previousPathItem() { return pathItem_Previous; }
  
  /**
   * Returns a type of field/query object to which the field path can be navigated (see constants in <code>FieldApplicability</code> class)
   */
  @Override
  public int getFieldApplicability() { return previousPathItem().getFieldApplicability(); }

  
  
  /**
   * Accepts either an artifact query model, which it returns as is, or a binding query model,
   * which it maps to the artifact bound by that binding; anything else is a structural error.
   */
  public BaseDBArtifactQueryModel.DBArtifactQueryModel getArtifactQMFromPreviousPathItem(String sFieldObject, IQueryModelProvider queryModelProvider) throws InvalidQueryStructureException  
  {
    // The previous item resolves the query model in the context of sFieldObject, so the same
    // previous item can yield different models for different field objects.
    BaseConfigurationAwareAuditableQueryModel queryModel = previousPathItem().fieldPath(sFieldObject, queryModelProvider); 

    if (queryModel instanceof BaseDBArtifactQueryModel.DBArtifactQueryModel)
    {
      return (BaseDBArtifactQueryModel.DBArtifactQueryModel) queryModel;
    }
    else if (queryModel instanceof BaseDBBindingQueryModel.DBBindingQueryModel)
    {
      // A binding stands in for its artifact here, so a path that ends at a binding can still be
      // used where an artifact is expected.
      return  ((BaseDBBindingQueryModel.DBBindingQueryModel) queryModel)._boundArtifact();
    }
    
    // The message names the concrete class that was found, so a wrong path shape can be traced
    // from the exception alone.
    throw new InvalidQueryStructureException("DBArtifactQueryModel is expected but " + queryModel.getClass().getSimpleName() + " is present.");
  }

  /**
   * SQL counterpart of the artifact resolver; here any binding-container model, not only a
   * binding, is accepted and mapped to its associated bound artifact.
   */
  public DBArtifactSqlQM sql_getArtifactSqlQMFromPreviousPathItem(String sFieldObject, ISqlQueryModelProvider queryModelProvider) throws InvalidQueryStructureException  
  {
    DBCaaSqlQM queryModel = previousPathItem().sql_fieldPath(sFieldObject, queryModelProvider); 

    if (queryModel instanceof DBArtifactSqlQM)
    {
      return (DBArtifactSqlQM) queryModel;
    }
    else if (queryModel instanceof DBBindingContainerSqlQMAbs)
    {
      // Steps from the binding container to the artifact bound through it, mirroring
      // _boundArtifact in the repository-model variant.
      return ((DBBindingContainerSqlQMAbs) queryModel).dbBinding_associatedBoundArtifact();
    }
    
    throw new InvalidQueryStructureException("DBArtifactSqlQM is expected but " + queryModel.getClass().getSimpleName() + " is present.");
  }


  /**
   * Unlike the artifact resolver, this accepts only a binding model; an artifact model at this
   * position raises InvalidQueryStructureException.
   */
  public BaseDBBindingQueryModel.DBBindingQueryModel getBindingQMFromPreviousPathItem(String sFieldObject, IQueryModelProvider queryModelProvider) throws InvalidQueryStructureException  
  {
    BaseConfigurationAwareAuditableQueryModel queryModel = previousPathItem().fieldPath(sFieldObject, queryModelProvider); 

    if (queryModel instanceof BaseDBBindingQueryModel.DBBindingQueryModel)
    {
      return (BaseDBBindingQueryModel.DBBindingQueryModel) queryModel;
    }
    
    throw new InvalidQueryStructureException("DBBindingQueryModel is expected but " + queryModel.getClass().getSimpleName() + " is present.");
  }

  /**
   * SQL binding resolver; it matches only DBBindingSqlQM, so a more general binding-container
   * model is rejected.
   */
  public DBBindingSqlQM sql_getBindingSqlQMFromPreviousPathItem(String sFieldObject, ISqlQueryModelProvider queryModelProvider) throws InvalidQueryStructureException  
  {
    DBCaaSqlQM queryModel = previousPathItem().sql_fieldPath(sFieldObject, queryModelProvider); 

    if (queryModel instanceof DBBindingSqlQM)
    {
      return (DBBindingSqlQM) queryModel;
    }
    
    throw new InvalidQueryStructureException("DBBindingSqlQM is expected but " + queryModel.getClass().getSimpleName() + " is present.");
  }
  
  
  /**
   * Accepts only the binding-container repository query model and rejects both plain artifacts and
   * other models.
   */
  public BaseDBBindingContainerQueryModel.DBBindingContainerQueryModel getBindingContainerQMFromPreviousPathItem(String sFieldObject, IQueryModelProvider queryModelProvider) throws InvalidQueryStructureException  
  {
    BaseConfigurationAwareAuditableQueryModel queryModel = previousPathItem().fieldPath(sFieldObject, queryModelProvider); 

    if (queryModel instanceof BaseDBBindingContainerQueryModel.DBBindingContainerQueryModel)
    {
      return (BaseDBBindingContainerQueryModel.DBBindingContainerQueryModel) queryModel;
    }
    
    throw new InvalidQueryStructureException("DBBindingContainerQueryModel is expected but " + queryModel.getClass().getSimpleName() + " is present.");
  }

  /**
   * Matches the abstract binding-container SQL type, so any of its subclasses passes, including
   * those the artifact resolver maps to a bound artifact.
   */
  public DBBindingContainerSqlQMAbs sql_getBindingContainerSqlQMFromPreviousPathItem(String sFieldObject, ISqlQueryModelProvider queryModelProvider) throws InvalidQueryStructureException  
  {
    DBCaaSqlQM queryModel = previousPathItem().sql_fieldPath(sFieldObject, queryModelProvider); 

    if (queryModel instanceof DBBindingContainerSqlQMAbs)
    {
      return (DBBindingContainerSqlQMAbs) queryModel;
    }
    
    throw new InvalidQueryStructureException("DBBindingContainerSqlQMAbs is expected but " + queryModel.getClass().getSimpleName() + " is present.");
  }

  /**
   * Resolves the text query model reached from the previous item; any other model type is a
   * structural error.
   */
  public BaseDBTextQueryModel.DBTextQueryModel getTextQMFromPreviousPathItem(String sFieldObject, IQueryModelProvider queryModelProvider) throws InvalidQueryStructureException  
  {
    BaseConfigurationAwareAuditableQueryModel queryModel = previousPathItem().fieldPath(sFieldObject, queryModelProvider); 

    if (queryModel instanceof BaseDBTextQueryModel.DBTextQueryModel)
    {
      return (BaseDBTextQueryModel.DBTextQueryModel) queryModel;
    }
    
    throw new InvalidQueryStructureException("DBTextQueryModel is expected but " + queryModel.getClass().getSimpleName() + " is present.");
  }
  
  
  /**
   * Resolves the link query model reached from the previous item and rejects every other type.
   */
  public BaseDBLinkQueryModel.DBLinkQueryModel getLinkQMFromPreviousPathItem(String sFieldObject, IQueryModelProvider queryModelProvider) throws InvalidQueryStructureException  
  {
    BaseConfigurationAwareAuditableQueryModel queryModel = previousPathItem().fieldPath(sFieldObject, queryModelProvider); 

    if (queryModel instanceof BaseDBLinkQueryModel.DBLinkQueryModel)
    {
      return (BaseDBLinkQueryModel.DBLinkQueryModel) queryModel;
    }
    
    throw new InvalidQueryStructureException("DBLinkQueryModel is expected but " + queryModel.getClass().getSimpleName() + " is present.");
  }

  /**
   * SQL link resolver; the previous item must resolve to DBLinkSqlQM for sFieldObject.
   */
  public DBLinkSqlQM sql_getLinkSqlQMFromPreviousPathItem(String sFieldObject, ISqlQueryModelProvider queryModelProvider) throws InvalidQueryStructureException  
  {
    DBCaaSqlQM queryModel = previousPathItem().sql_fieldPath(sFieldObject, queryModelProvider); 

    if (queryModel instanceof DBLinkSqlQM)
    {
      return (DBLinkSqlQM) queryModel;
    }
    
    throw new InvalidQueryStructureException("DBLinkSqlQM is expected but " + queryModel.getClass().getSimpleName() + " is present.");
  }

  /**
   * Resolves a titled-resource SQL model; this type check is the only guard, and a mismatch throws
   * with the found class name.
   */
  public DBTitledResourceSqlQM sql_getTitledResourceSqlQMFromPreviousPathItem(String sFieldObject, ISqlQueryModelProvider queryModelProvider) throws InvalidQueryStructureException  
  {
    DBCaaSqlQM queryModel = previousPathItem().sql_fieldPath(sFieldObject, queryModelProvider); 

    if (queryModel instanceof DBTitledResourceSqlQM)
    {
      return (DBTitledResourceSqlQM) queryModel;
    }
    
    throw new InvalidQueryStructureException("DBTitledResourceSqlQM is expected but " + queryModel.getClass().getSimpleName() + " is present.");
  }



}
