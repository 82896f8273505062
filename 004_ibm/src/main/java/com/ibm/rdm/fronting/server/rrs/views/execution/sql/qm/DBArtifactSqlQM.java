/*
 * Describes artifact rows of the "dngartifacts" table to the SQL generator as lazily built column
 * fields and sub-models: plain columns, item-id reference columns, extension and enumeration
 * subtables, a collection join and comment-count pseudo-columns. Every accessor creates its object
 * once under a lock on this instance and caches it, binding it to the inherited table(). The base
 * instance maps to the table directly, while an instance given a source child reference becomes a
 * joined table whose join kind follows bInnerJoin. The table is given the discriminators of five
 * artifact kinds from getQueryDiscriminators.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafRepTypeUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.ISqlFieldDataType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTableJoined;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBArtifactQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBCollectionQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBDiagramQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBModuleQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBTextQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBWrapperResourceQueryModel;

import java.util.ArrayList;
import java.util.List;

public class DBArtifactSqlQM extends DBTitledResourceSqlQM
{
  /**
   * Returns the shared instance built with null join fields, so constructSqlQMTable takes the
   * plain-table branch for it. The outer null check skips the class lock once the instance exists,
   * and the inner check stops two threads that both passed the outer check from building two
   * instances.
   */
  public static DBArtifactSqlQM baseInstance()
  {
    if (baseInstance == null)
    {
      synchronized (DBArtifactSqlQM.class)
      {
        if (baseInstance == null)
        {
          baseInstance = new DBArtifactSqlQM(null, null, true /*always true for base entity*/);
        }
      }
    }
    return baseInstance;
  }
  /**
   * Null until baseInstance() first runs; afterwards the same object is returned to every caller.
   */
  private static DBArtifactSqlQM baseInstance = null;
  
  /**
   * A null fieldSourceChildReference means the model stands for the table on its own; a non-null
   * one means it is joined by matching that field to the artifact's item id. bInnerJoin only
   * matters in that joined case. fieldBindingItemId is used only by the three comment-count
   * pseudo-models.
   */
  protected DBArtifactSqlQM(SqlQMField fieldSourceChildReference, SqlQMField fieldBindingItemId, boolean bInnerJoin)
  {
    this.fieldSourceChildReference = fieldSourceChildReference;
    this.fieldBindingItemId = fieldBindingItemId;
    this.bInnerJoin = bInnerJoin;
  }
    
  /**
   * Each plain-column accessor follows this shape: check the cache, lock this instance, check
   * again, then build a SqlQMField from table(), a column of the artifact query model and its SQL
   * data type. Later calls return the cached field without locking.
   */
  public SqlQMField processAreaId()
  {
    if (processAreaId == null) 
    {
      synchronized (this) 
      {
        if (processAreaId == null) 
        {
          processAreaId = new SqlQMField(table(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.processAreaId() , ISqlFieldDataType.STRING);
        }
      }
    }
    return processAreaId;
  }
  private SqlQMField processAreaId = null;

  public SqlQMField artifactFormat()
  {
    if (artifactFormat == null) 
    {
      synchronized (this) 
      {
        if (artifactFormat == null) 
        {
          artifactFormat = new SqlQMField(table(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.artifactFormat() , ISqlFieldDataType.INTEGER);
        }
      }
    }
    return artifactFormat;
  }
  private SqlQMField artifactFormat = null;

  public SqlQMField id()
  {
    if (id == null) 
    {
      synchronized (this) 
      {
        if (id == null) 
        {
          id = new SqlQMField(table(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.id() , ISqlFieldDataType.INTEGER);
        }
      }
    }
    return id;
  }
  private SqlQMField id = null;

  /**
   * Overrides the inherited accessor so that titled-resource callers read the artifact model's
   * _title column on this table.
   */
  @Override
  public SqlQMField title()
  {
    if (title == null) 
    {
      synchronized (this) 
      {
        if (title == null) 
        {
          title = new SqlQMField(table(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT._title() , ISqlFieldDataType.STRING);
        }
      }
    }
    return title;
  }
  private SqlQMField title = null;

  /**
   * Overrides the inherited accessor in the same way, pointing it at the artifact model's
   * _description column.
   */
  @Override
  public SqlQMField description()
  {
    if (description == null) 
    {
      synchronized (this) 
      {
        if (description == null) 
        {
          description = new SqlQMField(table(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT._description() , ISqlFieldDataType.STRING);
        }
      }
    }
    return description;
  }
  private SqlQMField description = null;

  public SqlQMField created()
  {
    if (created == null) 
    {
      synchronized (this) 
      {
        if (created == null) 
        {
          created = new SqlQMField(table(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.created() , ISqlFieldDataType.TIMESTAMP);
        }
      }
    }
    return created;
  }
  private SqlQMField created = null;

  public SqlQMField hasServerGeneratedTitle()
  {
    if (hasServerGeneratedTitle == null) 
    {
      synchronized (this) 
      {
        if (hasServerGeneratedTitle == null) 
        {
          hasServerGeneratedTitle = new SqlQMField(table(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.hasServerGeneratedTitle() , ISqlFieldDataType.INTEGER);
        }
      }
    }
    return hasServerGeneratedTitle;
  }
  private SqlQMField hasServerGeneratedTitle = null;

  public SqlQMField workflowIdAndState()
  {
    if (workflowIdAndState == null) 
    {
      synchronized (this) 
      {
        if (workflowIdAndState == null) 
        {
          workflowIdAndState = new SqlQMField(table(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.workflowIdAndState() , ISqlFieldDataType.STRING);
        }
      }
    }
    return workflowIdAndState;
  }
  private SqlQMField workflowIdAndState = null;

  public SqlQMField alternateSpelling()
  {
    if (alternateSpelling == null) 
    {
      synchronized (this) 
      {
        if (alternateSpelling == null) 
        {
          alternateSpelling = new SqlQMField(table(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT._alternateSpelling() , ISqlFieldDataType.STRING);
        }
      }
    }
    return alternateSpelling;
  }
  private SqlQMField alternateSpelling = null;

  /**
   * Exposes the artifact type only as its stored item-id string column, with no join.
   * artifactType() below builds a joinable type model over the same column.
   */
  public SqlQMField artifactType_ref()
  {
    if (artifactType_ref == null) 
    {
      synchronized (this) 
      {
        if (artifactType_ref == null) 
        {
          artifactType_ref = new SqlQMField(table(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.artifactType().itemId(), ISqlFieldDataType.STRING) ;
        }
      }
    }
    return artifactType_ref; 
  }
  private SqlQMField artifactType_ref = null;

  public SqlQMField createdBy_ref()
  {
    if (createdBy_ref == null) 
    {
      synchronized (this) 
      {
        if (createdBy_ref == null) 
        {
          createdBy_ref = new SqlQMField(table(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.createdBy().itemId(), ISqlFieldDataType.STRING) ;
        }
      }
    }
    return createdBy_ref; 
  }
  private SqlQMField createdBy_ref = null;

  public SqlQMField parentFolder_ref()
  {
    if (parentFolder_ref == null) 
    {
      synchronized (this) 
      {
        if (parentFolder_ref == null) 
        {
          parentFolder_ref = new SqlQMField(table(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.parentFolder().itemId(), ISqlFieldDataType.STRING) ;
        }
      }
    }
    return parentFolder_ref; 
  }
  private SqlQMField parentFolder_ref = null;

  /**
   * Unlike the plain columns, this field also passes the wrapper-resource model root, so the
   * mime-type column comes from that subtype's model while still being bound to this artifact
   * table().
   */
  public SqlQMField dbWrapperResource_wrappedResourceMimeType()
  {
    if (dbWrapperResource_wrappedResourceMimeType == null)
    {
      synchronized (this)
      {
        if (dbWrapperResource_wrappedResourceMimeType == null)
        {
          dbWrapperResource_wrappedResourceMimeType = new SqlQMField(
            table(), 
            BaseDBWrapperResourceQueryModel.DBWrapperResourceQueryModel.ROOT,
            BaseDBWrapperResourceQueryModel.DBWrapperResourceQueryModel.ROOT.wrappedResourceMimeType(),
            ISqlFieldDataType.STRING);
        }
      }
    }
    return dbWrapperResource_wrappedResourceMimeType;
  }
  private SqlQMField dbWrapperResource_wrappedResourceMimeType = null;

  /**
   * Returns a DBTypeSqlQM joined through the artifact-type item-id column, so type properties can
   * be used in a query on artifacts.
   */
  public DBTypeSqlQM artifactType()
  {
    if (artifactType == null) 
    {
      synchronized (this) 
      {
        if (artifactType == null) 
        {
          // Builds its own SqlQMField rather than calling artifactType_ref(), so this cache and
          // the _ref cache hold separate field objects for the same column.
          SqlQMField fieldReference = new SqlQMField(table(), BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.artifactType().itemId(), ISqlFieldDataType.STRING) ;
          artifactType = new DBTypeSqlQM(fieldReference);
        }
      }
    }
    return artifactType;
  }
  private DBTypeSqlQM artifactType = null;

  /**
   * Each extensions accessor turns an extensions member of the artifact model into a subtable name
   * with JafQueryHelper.subtableName. It uses that name as a string reference column on table(),
   * then builds a DBTableExtensionsSqlQM keyed by itemId() that carries the value data type.
   */
  public DBTableExtensionsSqlQM bigDecimalExtensions()
  {
      if (bigDecimalExtensions == null) 
      { 
          synchronized (this) 
          {
              if (bigDecimalExtensions == null) 
              {
                  String sExtensionsName = JafQueryHelper.subtableName(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.bigDecimalExtensions());
                  SqlQMField fieldExtensionsReference = new SqlQMField(table(), sExtensionsName, ISqlFieldDataType.STRING) ;
                  // Big-decimal extension values are given the FLOAT data type, the same as
                  // floatExtensions.
                  bigDecimalExtensions = new DBTableExtensionsSqlQM(itemId(), fieldExtensionsReference, "dngartifacts", BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT, sExtensionsName, ISqlFieldDataType.FLOAT  );

              }
          }
      }
      return bigDecimalExtensions;
  }
  private DBTableExtensionsSqlQM bigDecimalExtensions = null;

  public DBTableExtensionsSqlQM floatExtensions()
  {
      if (floatExtensions == null) 
      { 
          synchronized (this) 
          {
              if (floatExtensions == null) 
              {
                  String sExtensionsName = JafQueryHelper.subtableName(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.floatExtensions());
                  SqlQMField fieldExtensionsReference = new SqlQMField(table(), sExtensionsName, ISqlFieldDataType.STRING) ;
                  floatExtensions = new DBTableExtensionsSqlQM(itemId(), fieldExtensionsReference, "dngartifacts", BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT, sExtensionsName, ISqlFieldDataType.FLOAT  );

              }
          }
      }
      return floatExtensions;
  }
  private DBTableExtensionsSqlQM floatExtensions = null;

  public DBTableExtensionsSqlQM booleanExtensions()
  {
      if (booleanExtensions == null) 
      { 
          synchronized (this) 
          {
              if (booleanExtensions == null) 
              {
                  String sExtensionsName = JafQueryHelper.subtableName(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.booleanExtensions());
                  SqlQMField fieldExtensionsReference = new SqlQMField(table(), sExtensionsName, ISqlFieldDataType.STRING) ;
                  // Boolean extension values are typed as INTEGER, as are int and long extensions
                  // below.
                  booleanExtensions = new DBTableExtensionsSqlQM(itemId(), fieldExtensionsReference, "dngartifacts", BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT, sExtensionsName, ISqlFieldDataType.INTEGER  );

              }
          }
      }
      return booleanExtensions;
  }
  private DBTableExtensionsSqlQM booleanExtensions = null;

  public DBTableExtensionsSqlQM intExtensions()
  {
      if (intExtensions == null) 
      { 
          synchronized (this) 
          {
              if (intExtensions == null) 
              {
                  String sExtensionsName = JafQueryHelper.subtableName(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.intExtensions());
                  SqlQMField fieldExtensionsReference = new SqlQMField(table(), sExtensionsName, ISqlFieldDataType.STRING) ;
                  intExtensions = new DBTableExtensionsSqlQM(itemId(), fieldExtensionsReference, "dngartifacts", BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT, sExtensionsName, ISqlFieldDataType.INTEGER  );

              }
          }
      }
      return intExtensions;
  }
  private DBTableExtensionsSqlQM intExtensions = null;

  public DBTableExtensionsSqlQM longExtensions()
  {
      if (longExtensions == null) 
      { 
          synchronized (this) 
          {
              if (longExtensions == null) 
              {
                  String sExtensionsName = JafQueryHelper.subtableName(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.longExtensions());
                  SqlQMField fieldExtensionsReference = new SqlQMField(table(), sExtensionsName, ISqlFieldDataType.STRING) ;
                  longExtensions = new DBTableExtensionsSqlQM(itemId(), fieldExtensionsReference, "dngartifacts", BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT, sExtensionsName, ISqlFieldDataType.INTEGER  );

              }
          }
      }
      return longExtensions;
  }
  private DBTableExtensionsSqlQM longExtensions = null;

  public DBTableExtensionsSqlQM mediumStringExtensions()
  {
      if (mediumStringExtensions == null) 
      { 
          synchronized (this) 
          {
              if (mediumStringExtensions == null) 
              {
                  String sExtensionsName = JafQueryHelper.subtableName(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.mediumStringExtensions());
                  SqlQMField fieldExtensionsReference = new SqlQMField(table(), sExtensionsName, ISqlFieldDataType.STRING) ;
                  // Medium-string extensions are the only extension subtable here typed as STRING.
                  mediumStringExtensions = new DBTableExtensionsSqlQM(itemId(), fieldExtensionsReference, "dngartifacts", BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT, sExtensionsName, ISqlFieldDataType.STRING  );

              }
          }
      }
      return mediumStringExtensions;
  }
  private DBTableExtensionsSqlQM mediumStringExtensions = null;

  public DBTableExtensionsSqlQM timestampExtensions()
  {
      if (timestampExtensions == null) 
      { 
          synchronized (this) 
          {
              if (timestampExtensions == null) 
              {
                  String sExtensionsName = JafQueryHelper.subtableName(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.timestampExtensions());
                  SqlQMField fieldExtensionsReference = new SqlQMField(table(), sExtensionsName, ISqlFieldDataType.STRING) ;
                  // Timestamp extensions use TIMESTAMP, matching the created() column type.
                  timestampExtensions = new DBTableExtensionsSqlQM(itemId(), fieldExtensionsReference, "dngartifacts", BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT, sExtensionsName, ISqlFieldDataType.TIMESTAMP  );

              }
          }
      }
      return timestampExtensions;
  }
  private DBTableExtensionsSqlQM timestampExtensions = null;

  /**
   * Follows the extensions pattern: the subtable name serves as the reference column and is also
   * passed on as the helper name, but the result is a DBEnumerationValueSqlQM keyed by itemId().
   */
  public DBEnumerationValueSqlQM enumAttrValue()
  {
    if ( enumAttrValue == null ) 
    {
      synchronized (this) 
      {
        if ( enumAttrValue == null )
        {
          String sHelperName = JafQueryHelper.subtableName(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.enumAttrValue());
          SqlQMField fieldHelperReference = new SqlQMField(table(), sHelperName, ISqlFieldDataType.STRING);
          enumAttrValue = new DBEnumerationValueSqlQM(itemId(), fieldHelperReference, sHelperName);
        }
      }
    }
    return enumAttrValue;
  }
  private DBEnumerationValueSqlQM enumAttrValue = null;

  /**
   * Builds a collection-artifact sub-model whose names come from the collection model, not the
   * artifact model, although the reference field is still bound to this table().
   */
  public DBCollectionArtifactSqlQM collectionArtifacts()
  {
      if (collectionArtifacts == null) 
      { 
          synchronized (this) 
          {
              if (collectionArtifacts == null) 
              {
                  String sHelperName = JafQueryHelper.subtableName(BaseDBCollectionQueryModel.DBCollectionQueryModel.ROOT.artifacts());
                  // The reference column name is the collection table name followed directly by
                  // the artifacts subtable name, whereas the extension accessors use the subtable
                  // name alone.
                  SqlQMField fieldHelperReference = new SqlQMField(table(), JafQueryHelper.tableName(BaseDBCollectionQueryModel.DBCollectionQueryModel.ROOT) + sHelperName, ISqlFieldDataType.STRING );
                  collectionArtifacts = new DBCollectionArtifactSqlQM(fieldHelperReference, sHelperName);
              }
          }
      }
      return collectionArtifacts;
  }
  private DBCollectionArtifactSqlQM collectionArtifacts = null;

  /**
   * The where-used pseudo-model receives only this artifact's itemId(); the comment-count models
   * below also receive fieldBindingItemId.
   */
  public WhereUsedPseudoSqlQM whereUsed()
  {
    if (whereUsed == null)
    {
      synchronized (this)
      {
        if (whereUsed == null)
        {
          whereUsed = new WhereUsedPseudoSqlQM(itemId());
        }
      }
    }
    return whereUsed;
  }
  private WhereUsedPseudoSqlQM whereUsed = null;
  
  public RecentCommentCountPseudoSqlQM recentCommentCount()
  {
    if (recentCommentCount == null)
    {
      synchronized (this)
      {
        if (recentCommentCount == null)
        {
          // fieldBindingItemId is whatever the constructor was given; for the base instance it is
          // null.
          recentCommentCount = new RecentCommentCountPseudoSqlQM(itemId(), fieldBindingItemId);
        }
      }
    }
    return recentCommentCount;
  }
  private RecentCommentCountPseudoSqlQM recentCommentCount = null;
  
  public UnresolvedCommentCountPseudoSqlQM unresolvedCommentCount()
  {
    if (unresolvedCommentCount == null)
    {
      synchronized (this)
      {
        if (unresolvedCommentCount == null)
        {
          unresolvedCommentCount = new UnresolvedCommentCountPseudoSqlQM(itemId(), fieldBindingItemId);
        }
      }
    }
    return unresolvedCommentCount;
  }
  private UnresolvedCommentCountPseudoSqlQM unresolvedCommentCount = null;
  
  public ResolvedCommentCountPseudoSqlQM resolvedCommentCount()
  {
    if (resolvedCommentCount == null)
    {
      synchronized (this)
      {
        if (resolvedCommentCount == null)
        {
          resolvedCommentCount = new ResolvedCommentCountPseudoSqlQM(itemId(), fieldBindingItemId);
        }
      }
    }
    return resolvedCommentCount;
  }
  private ResolvedCommentCountPseudoSqlQM resolvedCommentCount = null;
  
  /**
   * Like the mime-type field, this passes the text model root, so primaryText is a column of the
   * text subtype model bound to this artifact table().
   */
  public SqlQMField primaryText()
  {
    if (primaryText == null)
    {
      synchronized (this)
      {
        if (primaryText == null)
        {
          primaryText = new SqlQMField(table(), 
                                       BaseDBTextQueryModel.DBTextQueryModel.ROOT,
                                       BaseDBTextQueryModel.DBTextQueryModel.ROOT.primaryText(), 
                                       ISqlFieldDataType.STRING);
        }
      }
    }
    return primaryText;
  }
  private SqlQMField primaryText = null;
  
  /**
   * With a source child reference, returns a join of "dngartifacts" matching that reference to the
   * artifact itemId column, inner when bInnerJoin is set and left outer otherwise. Without one,
   * returns the plain table. Both branches pass true and the same discriminator list.
   */
  protected SqlQMTable constructSqlQMTable() 
  {
    if ( fieldSourceChildReference != null )
    {
      return new SqlQMTableJoined( bInnerJoin ? 
              SqlQMTableJoined.JOIN_KIND.InnerJoin : 
                SqlQMTableJoined.JOIN_KIND.LeftOuterJoin,
              "dngartifacts", 
              BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT,
              this.fieldSourceChildReference,
              BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.itemId(),
              true,
              getItemTypeDbIds());
    }
    else
    {
      return new SqlQMTable("dngartifacts", BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT, true, getItemTypeDbIds());
    }
  }
  
  /**
   * Delegates to the static list, so each call gets a freshly built list.
   */
  public List<Integer> getItemTypeDbIds()
  {
    return getQueryDiscriminators();
  }
  
  /**
   * Builds a new list of five discriminators in a fixed order (text, collection, wrapper resource,
   * diagram, module), each looked up by JafRepTypeUtil in the same namespace. Each block declares
   * its own local namespace variable, so the blocks can be added or removed independently. Because
   * the list is new on each call, a caller changing it affects no other caller.
   */
  public static List<Integer> getQueryDiscriminators()
  {
    ArrayList<Integer> listDiscriminators = new ArrayList<Integer>();
    {
        String sFrameworkNamespace = "com.ibm.rdm.dngartifacts";
        listDiscriminators.add(JafRepTypeUtil.getDiscriminator(sFrameworkNamespace, BaseDBTextQueryModel.DBTextQueryModel.ROOT));
    }
    
    {
        String sFrameworkNamespace = "com.ibm.rdm.dngartifacts";
        listDiscriminators.add(JafRepTypeUtil.getDiscriminator(sFrameworkNamespace, BaseDBCollectionQueryModel.DBCollectionQueryModel.ROOT));
    }
    
    {
        String sFrameworkNamespace = "com.ibm.rdm.dngartifacts";
        listDiscriminators.add(JafRepTypeUtil.getDiscriminator(sFrameworkNamespace, BaseDBWrapperResourceQueryModel.DBWrapperResourceQueryModel.ROOT));
    }
    
    {
        String sFrameworkNamespace = "com.ibm.rdm.dngartifacts";
        listDiscriminators.add(JafRepTypeUtil.getDiscriminator(sFrameworkNamespace, BaseDBDiagramQueryModel.DBDiagramQueryModel.ROOT));
    }
    
    {
        String sFrameworkNamespace = "com.ibm.rdm.dngartifacts";
        listDiscriminators.add(JafRepTypeUtil.getDiscriminator(sFrameworkNamespace, BaseDBModuleQueryModel.DBModuleQueryModel.ROOT));
    }

    return listDiscriminators;
  }
  
  /**
   * Set once in the constructor and read by constructSqlQMTable on every table build.
   */
  private final SqlQMField fieldSourceChildReference;
  /**
   * Passed unchanged to the recent, unresolved and resolved comment-count pseudo-models.
   */
  private final SqlQMField fieldBindingItemId;
  private final boolean bInnerJoin;
}
