/*
 * Maps the link table onto SQL query fields so view queries can select and filter on the two ends
 * of a link. One shared instance is built lazily. Each accessor builds its SqlQMField, or its
 * joined artifact or binding model, on the first call and binds it to this model's table(). Later
 * calls return the same object. The subject and object members are grouped into LinkEnd holders so
 * callers can treat either end the same way, and the table is limited to the link item type from
 * getItemTypeDbIds.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafRepTypeUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.ISqlFieldDataType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.service.links.internal.dnglinks.query.BaseDBLinkQueryModel.DBLinkQueryModel;

import java.util.Collections;
import java.util.List;

public class DBLinkSqlQM extends DBCaaSqlQM {

  /**
   * Get the one-and-only instance of this class.
   */
  public static DBLinkSqlQM baseInstance () {
    // The unlocked null test avoids taking the class lock once the instance exists. The second
    // test, inside the lock, stops two threads that both saw null from each building an instance.
    if (baseInstance == null) {
      synchronized (DBLinkSqlQM.class) {
        if (baseInstance == null)
          baseInstance = new DBLinkSqlQM();
      }
    }
    return baseInstance;
  }
  /**
   * Set once by baseInstance. The private constructor below means no other instance can be created
   * outside this class.
   */
  private static DBLinkSqlQM baseInstance = null;
  
  private DBLinkSqlQM() {
  }

  /** @return field mapped to link.predicate.itemId */
  public SqlQMField predicate_itemId() {
    // Every accessor below follows this pattern: test, lock on this instance, test again, then
    // build the field against table() so it belongs to the link table. The field is cached, so
    // later calls return the same object.
    if (predicate_itemId == null) {
      synchronized (this) {
        if (predicate_itemId == null) {
          // The predicate reference's item id is read through the ROOT query model path and typed
          // as a string.
          predicate_itemId = new SqlQMField(table(), DBLinkQueryModel.ROOT._predicate().itemId(),
              ISqlFieldDataType.STRING);
        }
      }
    }
    return predicate_itemId;
  }
  private SqlQMField predicate_itemId = null;
           
  /** @return field mapped to the link title */
  public SqlQMField title() {
    if (title == null) {  
      synchronized (this) {  
        if (title == null) {
          title = new SqlQMField(table(), DBLinkQueryModel.ROOT.title(), ISqlFieldDataType.STRING);
        }
      }
    }
    return title;
  }
  private SqlQMField title = null;
  
  public SqlQMField subjectItem_itemId() {
    if (subjectItem_itemId == null) {  
      synchronized (this) {  
        if (subjectItem_itemId == null) {
          subjectItem_itemId = new SqlQMField(table(), DBLinkQueryModel.ROOT._subjectItem().itemId(),
              ISqlFieldDataType.STRING);
        }
      }
    }
    return subjectItem_itemId;
  }
  private SqlQMField subjectItem_itemId = null;
  
  public SqlQMField subjectItem_discriminator() {
    if (subjectItem_discriminator == null) {  
      synchronized (this) {  
        if (subjectItem_discriminator == null) {
          // The discriminator column of the subject reference, derived by
          // JafQueryHelper.referenceDiscriminator, is typed INTEGER. The item id beside it is
          // typed STRING.
          subjectItem_discriminator = new SqlQMField(table(), 
              JafQueryHelper.referenceDiscriminator(DBLinkQueryModel.ROOT._subjectItem()),
              ISqlFieldDataType.INTEGER);
        }
      }
    }
    return subjectItem_discriminator;
  }
  private SqlQMField subjectItem_discriminator = null;
  
  public SqlQMField subjectUri() {
    if (subjectUri == null) {  
      synchronized (this) {  
        if (subjectUri == null) {
          subjectUri = new SqlQMField(table(), DBLinkQueryModel.ROOT.subjectURI(),
              ISqlFieldDataType.STRING);
        }
      }
    }
    return subjectUri;
  }
  private SqlQMField subjectUri = null;
  
  public SqlQMField subjectElementLabel() {
    if (subjectElementLabel == null) {  
      synchronized (this) {  
        if (subjectElementLabel == null) {
          subjectElementLabel = new SqlQMField(table(), DBLinkQueryModel.ROOT.subjectElementLabel(),
              ISqlFieldDataType.STRING);
        }
      }
    }
    return subjectElementLabel;
  }
  private SqlQMField subjectElementLabel = null;

  public SqlQMField subjectElementId() {
    if (subjectElementId == null) {  
      synchronized (this) {  
        if (subjectElementId == null) {
          subjectElementId = new SqlQMField(table(), DBLinkQueryModel.ROOT.subjectElementId(),
              ISqlFieldDataType.STRING);
        }
      }
    }
    return subjectElementId;
  }
  private SqlQMField subjectElementId = null;
  
  public SqlQMField objectItem_itemId() {
    if (objectItem_itemId == null) {  
      synchronized (this) {  
        if (objectItem_itemId == null) {
          objectItem_itemId = new SqlQMField(table(), DBLinkQueryModel.ROOT._objectItem().itemId(),
              ISqlFieldDataType.STRING);
        }
      }
    }
    return objectItem_itemId;
  }
  private SqlQMField objectItem_itemId = null;
  
  public SqlQMField objectItem_discriminator() {
    if (objectItem_discriminator == null) {  
      synchronized (this) {  
        if (objectItem_discriminator == null) {
          // Same derivation as subjectItem_discriminator, applied to the object reference.
          objectItem_discriminator = new SqlQMField(table(), 
              JafQueryHelper.referenceDiscriminator(DBLinkQueryModel.ROOT._objectItem()),
              ISqlFieldDataType.INTEGER);
        }
      }
    }
    return objectItem_discriminator;
  }
  private SqlQMField objectItem_discriminator = null;
  
  public SqlQMField objectUri() {
    if (objectUri == null) {  
      synchronized (this) {  
        if (objectUri == null) {
          objectUri = new SqlQMField(table(), DBLinkQueryModel.ROOT.objectURI(),
              ISqlFieldDataType.STRING);
        }
      }
    }
    return objectUri;
  }
  private SqlQMField objectUri = null;
  
  public SqlQMField objectElementLabel() {
    if (objectElementLabel == null) {  
      synchronized (this) {  
        if (objectElementLabel == null) {
          objectElementLabel = new SqlQMField(table(), DBLinkQueryModel.ROOT.objectElementLabel(),
              ISqlFieldDataType.STRING);
        }
      }
    }
    return objectElementLabel;
  }
  private SqlQMField objectElementLabel = null;

  public SqlQMField objectElementId() {
    if (objectElementId == null) {  
      synchronized (this) {  
        if (objectElementId == null) {
          objectElementId = new SqlQMField(table(), DBLinkQueryModel.ROOT.objectElementId(),
              ISqlFieldDataType.STRING);
        }
      }
    }
    return objectElementId;
  }
  private SqlQMField objectElementId = null;
  
  /** @return DB artifact mapped to link.subject, and projects back to link.subject */
  public DBArtifactSqlQM subjectItem_asArtifact() {
    if (subjectItem_asArtifact == null) {
      synchronized (this) {
        if (subjectItem_asArtifact == null) {
          // The artifact model is joined through subjectItem_itemId(), so calling this also builds
          // that field if needed. The nested call synchronizes on the same object, which Java
          // permits because monitors are reentrant. The true flag matches the one the IJ object
          // variant passes.
          subjectItem_asArtifact = new DBArtifactSqlQM(subjectItem_itemId(), null, true);
        }
      }
    }
    return subjectItem_asArtifact;
  }
  private DBArtifactSqlQM subjectItem_asArtifact = null;

  /** @return DB binding mapped to link.subject as binding, and projects back to link.subject */
  public DBBindingSqlQM subjectItem_asBinding() {
    if (subjectItem_asBinding == null) {
      synchronized (this) {
        if (subjectItem_asBinding == null) {
          // The binding model joins on the same subject item id field as the artifact model and
          // also passes true.
          subjectItem_asBinding = new DBBindingSqlQM(subjectItem_itemId(), true);
        }
      }
    }
    return subjectItem_asBinding;
  }
  private DBBindingSqlQM subjectItem_asBinding = null;
  
  /** @return DB artifact mapped to link.object, but never projected back to link.object */
  public DBArtifactSqlQM objectItem_asArtifact_LOJ() {
    if (objectItem_asArtifact_LOJ == null) {
      synchronized (this) {
        if (objectItem_asArtifact_LOJ == null) {
          // Differs from objectItem_asArtifact_IJ only in the false flag. Both join on
          // objectItem_itemId() but are cached in separate fields, so each keeps its own joined
          // model.
          objectItem_asArtifact_LOJ = new DBArtifactSqlQM(objectItem_itemId(), null, false);
        }
      }
    }
    return objectItem_asArtifact_LOJ;
  }
  private DBArtifactSqlQM objectItem_asArtifact_LOJ = null;
  
  /** @return DB artifact mapped to link.object, and projects back to link.object and forces the link model to 
   * only include links whose end actually points to a real artifact. */
  public DBArtifactSqlQM objectItem_asArtifact_IJ() {
    if (objectItem_asArtifact_IJ == null) {
      synchronized (this) {
        if (objectItem_asArtifact_IJ == null) {
          // Passes true. This is the artifact variant that object() places in its LinkEnd.
          objectItem_asArtifact_IJ = new DBArtifactSqlQM(objectItem_itemId(), null, true);
        }
      }
    }
    return objectItem_asArtifact_IJ;
  }
  private DBArtifactSqlQM objectItem_asArtifact_IJ = null;
  
  /** @return DB binding mapped to link.object, but never projected back to link.object */
  public DBBindingSqlQM objectItem_asBinding_LOJ() {
    if (objectItem_asBinding_LOJ == null) {
      synchronized (this) {
        if (objectItem_asBinding_LOJ == null) {
          // Passes false. object() does not use this variant, so callers must request it directly.
          objectItem_asBinding_LOJ = new DBBindingSqlQM(objectItem_itemId(), false);
        }
      }
    }
    return objectItem_asBinding_LOJ;
  }
  private DBBindingSqlQM objectItem_asBinding_LOJ = null;
  
  /** @return DB binding mapped to link.object */
  public DBBindingSqlQM objectItem_asBinding_IJ() {
    if (objectItem_asBinding_IJ == null) {
      synchronized (this) {
        if (objectItem_asBinding_IJ == null) {
          objectItem_asBinding_IJ = new DBBindingSqlQM(objectItem_itemId(), true);
        }
      }
    }
    return objectItem_asBinding_IJ;
  }
  private DBBindingSqlQM objectItem_asBinding_IJ = null;
  
  /**
   * Bundles the seven pieces of one link end. All fields are final and set once in the
   * constructor, so a LinkEnd never changes after it is built.
   */
  public static class LinkEnd {
    private final SqlQMField item_itemId, item_discriminator, uri, elementLabel, elementId;
    private final DBArtifactSqlQM dbArtifactSqlQM;
    private final DBBindingSqlQM dbBindingSqlQM;
    /**
     * Being protected, instances come from subject() and object() here, or from this package or
     * subclasses. No argument is checked for null.
     */
    protected LinkEnd(SqlQMField item_itemId, SqlQMField item_discriminator, SqlQMField uri,
      SqlQMField elementLabel, SqlQMField elementId, 
      DBArtifactSqlQM dbArtifactSqlQM, DBBindingSqlQM dbBindingSqlQM) {
      this.item_itemId = item_itemId;
      this.item_discriminator = item_discriminator;
      this.uri = uri;
      this.elementLabel = elementLabel;
      this.elementId = elementId;
      this.dbArtifactSqlQM = dbArtifactSqlQM;
      this.dbBindingSqlQM = dbBindingSqlQM;
    }
    public SqlQMField getItem_itemId() { return item_itemId; }
    public SqlQMField getItem_discriminator() { return item_discriminator; }
    public SqlQMField getUri() { return uri; }
    public SqlQMField getElementLabel() { return elementLabel; }
    public SqlQMField getElementId() { return elementId; }
    public DBArtifactSqlQM getDbArtifactSqlQM() { return dbArtifactSqlQM; }
    public DBBindingSqlQM getDbBindingSqlQM() { return dbBindingSqlQM; }
  }
  
  /** @return all subject-related fields */
  public LinkEnd subject() {
    if (subject == null) {
      synchronized (this) {
        // Building the LinkEnd calls all seven subject accessors, so the first call to subject()
        // creates any of those members not yet built. They lock the same object already held here,
        // which reentrancy allows.
        if (subject == null)
          subject = new LinkEnd(subjectItem_itemId(), subjectItem_discriminator(),
            subjectUri(), subjectElementLabel(), subjectElementId(), 
            subjectItem_asArtifact(), subjectItem_asBinding());
      }
    }
    return subject;
  }
  private LinkEnd subject = null;
  
  /** @return all object-related fields */
  public LinkEnd object() {
    if (object == null) {
      synchronized (this) {
        // Uses the IJ artifact and binding models, so an object end obtained here always carries
        // the flag-true variants.
        if (object == null)
          object = new LinkEnd(objectItem_itemId(), objectItem_discriminator(),
            objectUri(), objectElementLabel(), objectElementId(), 
            objectItem_asArtifact_IJ(), objectItem_asBinding_IJ());
      }
    }
    return object;
  }
  private LinkEnd object = null;
  
  @Override
  protected SqlQMTable constructSqlQMTable() {
    // Builds the table model named "dnglinks" over the link query model ROOT, filtered by the
    // discriminators from getItemTypeDbIds.
    return new SqlQMTable("dnglinks", DBLinkQueryModel.ROOT, true, getItemTypeDbIds());
  }

  @Override
  public List<Integer> getItemTypeDbIds () {
    // Returns an immutable one-element list holding the discriminator of the link query model in
    // the "com.ibm.rdm.dnglinks" package. The lookup runs again on each call.
    return Collections.singletonList(JafRepTypeUtil.getDiscriminator("com.ibm.rdm.dnglinks", DBLinkQueryModel.ROOT));
  }

}
