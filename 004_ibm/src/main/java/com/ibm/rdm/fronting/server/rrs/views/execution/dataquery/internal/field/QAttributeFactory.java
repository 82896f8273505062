/*
 * Maps each requested result column, given as an RQL field value, to a QAttribute that the query
 * execution can read. getAttribute is the entry point. It first checks a per-factory cache keyed
 * by the field's full name. "R1" and "L1" go to lazily created id attributes. Any other name goes
 * to getAttributeBasedOnPath, which walks the field's parts left to right and resolves each part
 * as a link type, a fixed property URI or a typed attribute definition looked up through the
 * QueryContext. An AtributeBeingBuilt collects the references and the final attribute. Fields that
 * cannot be mapped become a NopQAttribute, which is cached too. The lazy attributes are guarded by
 * double-checked locking on the same monitor as the synchronized getAttribute, which calls their
 * getters while holding it.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field;

import com.google.common.collect.ImmutableList;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.OslcCoreV10;
import com.ibm.rdm.fronting.server.common.jena.core.RRMAggregate;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinks;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLock;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMNavigation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.AbstractQAttr_DirectSelectableItemHandle;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.QAttribute__Component;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.QAttribute__Context;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.QAttribute_dcterms_contributor;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.QAttribute_dcterms_modified;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.QAttribute_itemId;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.QAttribute_stateId;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.link.QAttribute_dcterms_title_inLink;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.link.QAttribute_linkFirstEndItemId;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.link.QAttribute_linkOtherEndItemId;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.link.QAttribute_linkType;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.link.QAttribute_rdf_type_inLinks;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.link.QAttribute_rm_objectElementId;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.link.QAttribute_rm_objectElementLabel;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.link.QAttribute_rm_ofType_inLink;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.link.QAttribute_rm_subjectElementId;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.link.QAttribute_rm_subjectElementLabel;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute__ArtifactExtensions;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute__ArtifactExtensions_StringValue;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute__EnumValue;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute__LinkedObject;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute__UserValue;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute__Workflow;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_dcterms_created;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_dcterms_creator;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_dcterms_description;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_dcterms_identifier;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_dcterms_title_inArtifact;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rdf_type_inArtifact;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rmTypes_ArtifactFormat;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rm_alternateSpelling;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rm_hasServerGeneratedTitle;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rm_isHeading;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rm_lock;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rm_lockCreator;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rm_moduleOfBinding;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rm_ofType_inArtifact;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rm_primaryText;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rm_processArea;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rm_wrappedResourceMimeType;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rm_wrappedResourceURI;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rrmAggregate_recentCommentCount;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rrmAggregate_resolvedCommentCount;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rrmAggregate_reuseCount;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rrmAggregate_unresolvedCommentCount;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rrmCollection_artifact;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rrmNav_parent;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource.QAttribute_rrmNav_tag;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.extensions.BooleanExtensionsWrapper;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.extensions.DurationExtensionsWrapper;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.extensions.FloatExtensionsWrapper;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.extensions.IStateExtensionsWrapper;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.extensions.IntExtensionsWrapper;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.extensions.TimestampExtensionsWrapper;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.reference.QReference_rm_boundArtifact;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.reference.QReference_rm_module;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.reference.QReference_rm_parentBinding;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.source.QSource_ArtifactResource;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.source.QSource_Link;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.source.QSource_Resource;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.ListOfUriSlugs;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.RqlFieldValueWrap;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.UnsupportedQueryFieldValueException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafRepTypeUtil;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.types.internal.WorkflowTypeCache;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.service.links.internal.dnglinks.query.BaseDBLinkQueryModel;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This class constructs {@link QAttribute}s.
 * It checks whether a given column (field) of the requested result set, identified by its RQL {@link FieldValue},
 * can be represented by a {@link QAttribute}, constructs one and returns it.
 * Previously constructed {@link QAttribute}s are cached by the full field name and reused.
 */
public class QAttributeFactory
{
    /**
     * Static so that the static helpers filterNonTypeUris and processNextFieldPartOfLinkTypes can
     * log through it as well. Unsupported fields are logged at debug or warn level and never fail
     * the query.
     */
    private static final PerfLog.Logger logger = PerfLog.getLogger(QAttributeFactory.class);

    /**
     * Source of every lookup the path walk needs: link type UUIDs, well known and sameAs attribute
     * definition URIs, attribute types and definitions, the object types that use a definition,
     * and whether direct SQL is used.
     */
    private final QueryContext queryContext;
    
    /**
     * Read only for the primary text property. When large fetch or full objects are enabled,
     * primary text is not mapped by the fixed artifact branch.
     */
    private final GridViewState gridViewState;

    /**
     * Changes two lazy attributes. The resource id may read the first link end, and the resource
     * context reads from the artifact resource source instead of the plain resource source.
     */
    private final boolean isLinkQuery;
    
    /**
     * Read only in getResourceIdAttribute. When true, it keeps the plain item id even for a
     * direct-SQL link query.
     */
    private final boolean isDrillDownQuery;

    /**
     * Commonly used attributes, created lazily on first request.
     */
    private volatile QAttribute__Context         qAttribute__Context        = null;
    /**
     * Like its neighbours, this field is volatile so that the unsynchronized first null check in
     * its getter sees a fully constructed instance once another thread has published it inside the
     * synchronized block.
     */
    private volatile QAttribute__Component       qAttribute__Component      = null;
    /**
     * Typed as the abstract handle because getResourceIdAttribute stores either a
     * QAttribute_itemId or a QAttribute_linkFirstEndItemId here, depending on the query flags.
     */
    private volatile AbstractQAttr_DirectSelectableItemHandle qAttribute_ResourceId          = null;
    /**
     * Built by getLinkIdAttribute with the link item type, and also handed out by getAttribute for
     * the field "L1".
     */
    private volatile QAttribute_itemId           qAttribute_LinkId          = null;
    /**
     * Uses the object and name "R2" but reads from the link source, so the other artifact of a
     * link is addressed through the link row.
     */
    private volatile QAttribute_linkOtherEndItemId qAttribute_LinkOtherEndItemId =  null;
    private volatile QAttribute_linkType         qAttribute_LinkType        = null;

    /**
     * The cache of {@link QAttribute}s returned by {@link #getAttribute(FieldValue, Property...)}, each associated
     * with the corresponding {@link RqlFieldValueWrap#getFullName() full name}.
     */
    private final HashMap<String, QAttribute> mapAttributeCache = new HashMap<String,QAttribute>();
    

    /**
     * Only stores the collaborators. No attribute is created here, and every cached or lazy
     * attribute is built on first request, so the flags and QueryContext answers in effect at that
     * moment are fixed for the factory's lifetime.
     */
    public QAttributeFactory(QueryContext queryContext,
            GridViewState gridViewState,
            boolean isLinkQuery, boolean isDrillDownQuery)
    {
        super();
        this.queryContext = queryContext;
        this.gridViewState = gridViewState;
        this.isLinkQuery = isLinkQuery;
        this.isDrillDownQuery = isDrillDownQuery;
    }

    
    /**
     * Double-checked lazy creation. The choice between the two id classes is made once, so a later
     * change of queryContext.shouldUseDirectSql() does not affect an already created instance.
     * Example: isLinkQuery=true, isDrillDownQuery=false and direct SQL on gives
     * QAttribute_linkFirstEndItemId; the same query with isDrillDownQuery=true gives
     * QAttribute_itemId.
     */
    public AbstractQAttr_DirectSelectableItemHandle getResourceIdAttribute() {
        if (qAttribute_ResourceId == null) {
            // Locks the factory itself, the same monitor the synchronized getAttribute holds. The
            // call from getAttribute therefore re-enters the lock instead of blocking, because
            // Java monitors are reentrant.
            synchronized (this) {
                if (qAttribute_ResourceId == null) {
                	// link queries using direct SQL read the resource id from the first end of the link
                	if (isLinkQuery && !isDrillDownQuery && queryContext.shouldUseDirectSql()) {
                		// Object "R1", resource source and full name "R1" are the same in both
                		// branches, so callers see the same column identity whichever class is
                		// chosen.
                		qAttribute_ResourceId = new QAttribute_linkFirstEndItemId("R1",
                				QSource_Resource.instance(), "R1");
                	} else {
                		// Default case: a plain item id of the resource row, used for every
                		// non-link query, for drill-down link queries and for link queries without
                		// direct SQL.
                		qAttribute_ResourceId = new QAttribute_itemId("R1",
                				QSource_Resource.instance(), "R1");
                	}
                }
            }
        }
        // The same instance is returned on every call and is also stored in the cache under "R1"
        // by getAttribute.
        return qAttribute_ResourceId;
    }
    
    /**
     * Lazily creates the id of the link row. Unlike the resource id, it gets an explicit item type
     * so that the id refers to the link model's item type.
     */
    public QAttribute_itemId getLinkIdAttribute() {
        if (qAttribute_LinkId == null) {
            synchronized (this) {
                if (qAttribute_LinkId == null) {
                    // The item type is resolved from the dnglinks namespace and the ROOT of the
                    // link query model, once per factory.
                    qAttribute_LinkId = new QAttribute_itemId("L1", QSource_Link.instance(), "L1",
                    		JafRepTypeUtil.getItemType("com.ibm.rdm.dnglinks", BaseDBLinkQueryModel.DBLinkQueryModel.ROOT));
                }
            }
        }
        // Shared with getAttribute, which returns this same object for the field "L1".
        return qAttribute_LinkId;
    }
    /**
     * Lazily creates the id of the link's other end. It is exposed only through this getter and is
     * never produced by the path walk.
     */
    public QAttribute_linkOtherEndItemId getLinkOtherEndItemIdAttribute() {
        if (qAttribute_LinkOtherEndItemId == null) {
            synchronized (this) {
                if (qAttribute_LinkOtherEndItemId == null) {
                    // The object and full name are both "R2", while the source is the link source,
                    // because the value is taken from the link data.
                    qAttribute_LinkOtherEndItemId = new QAttribute_linkOtherEndItemId("R2", QSource_Link.instance(), "R2");
                }
            }
        }
        return qAttribute_LinkOtherEndItemId;
    }

    /**
     * Lazily creates the link type column of the link row "L1", with full name "linkType". Like
     * the other lazy getters, it is not reached through getAttribute.
     */
    public QAttribute_linkType getLinkTypeAttribute() {
        if (qAttribute_LinkType == null) {
            synchronized (this) {
                if (qAttribute_LinkType == null) {
                    qAttribute_LinkType = new QAttribute_linkType("L1", QSource_Link.instance(), "linkType");
                }
            }
        }
        // Once created, the same instance is returned for the rest of the factory's life.
        return qAttribute_LinkType;
    }

    /**
     * Lazily creates the resource context attribute with full name "R1_resourceContext". For link
     * queries it reads from the artifact resource source instead of the plain resource source.
     */
    public QAttribute__Context getResourceContextAttribute() {
        if (qAttribute__Context == null) {
            synchronized (this) {
                if (qAttribute__Context == null) {
                    qAttribute__Context = new QAttribute__Context("R1",
                    		isLinkQuery ? QSource_ArtifactResource.instance() : QSource_Resource.instance(),
                    				"R1_resourceContext");
                }
            }
        }
        // Returned directly and never placed in the attribute cache.
        return qAttribute__Context;
    }

    /**
     * Lazily creates the component attribute of "R1" with full name "R1_component". It always uses
     * the plain resource source, whatever the query kind.
     */
    public QAttribute__Component getResourceComponentAttribute() {
        if (qAttribute__Component == null) {
            synchronized (this) {
                if (qAttribute__Component == null) {
                    qAttribute__Component = new QAttribute__Component("R1", QSource_Resource.instance(),
                            "R1_component");
                }
            }
        }
        // Returned directly and never placed in the attribute cache.
        return qAttribute__Component;
    }

    /**
     * Creates the corresponding {@link QAttribute} based on the given RQL {@link FieldValue} of a requested column.
     * See also {@link #getAttributeBasedOnPath(RqlFieldValueWrap)}.
     * 
     * @param rqlFieldValue 
     * @param arrFieldExtraPath
     *            optional, may be empty
     * @return the {@link QAttribute} for the given column, either newly instantiated or fetched from the cache;
     *         if none can be instantiated, a {@link NopQAttribute "nop" attribute}.
     * @see #getAttributeBasedOnPath(RqlFieldValueWrap)
     */
    public synchronized QAttribute getAttribute(final FieldValue rqlFieldValue, final Property... arrFieldExtraPath) {

        // The wrapper combines the RQL field value with the optional extra path properties. Its
        // full name is the only key used for cache lookup and store below.
        final RqlFieldValueWrap fieldValue = new RqlFieldValueWrap(rqlFieldValue, arrFieldExtraPath);
        
        // A cache hit, including a cached Nop, skips all resolution and returns the earlier result
        // unchanged.
        QAttribute qAttribute = mapAttributeCache.get(fieldValue.getFullName());
        logger.trace("queryAttribute: " + fieldValue.getFullName());

        if (qAttribute == null) {
            // "R1" and "L1" bypass the path walk and reuse the lazily created id attributes, so
            // the cache holds the same instance that getResourceIdAttribute and getLinkIdAttribute
            // return.
            if ("R1".equals(fieldValue.getFullName())) {
                qAttribute = getResourceIdAttribute();
            } else if ("L1".equals(fieldValue.getFullName())) {
                // Same instance as getLinkIdAttribute, so both routes agree on the link id column.
                qAttribute = getLinkIdAttribute();
            } else {
                // Only UnsupportedQueryFieldValueException is caught here. It is logged and then
                // treated like a null result. Other runtime exceptions, such as the
                // IllegalArgumentException from processNextFieldPart, propagate, and nothing is
                // cached for that field.
                try {
                    // Returns null for fields it cannot map, or throws for paths that are
                    // structurally unsupported. Both cases end in a Nop below.
                    qAttribute = getAttributeBasedOnPath(fieldValue);
                } catch (UnsupportedQueryFieldValueException e) {
                    // for example, a link referencing another link ends up here
                    logger.warn(e.getMessage());
                }
            }

            // Reached with null after an unsupported object prefix, an unconsumed part, an empty
            // part list or a caught exception.
            if (qAttribute == null) {
                logger.debug("#view.6# Not able to instantiate an attribute for " + fieldValue.getFullName());
                // A Nop attribute lets callers proceed without null checks. Because it is cached,
                // the failed resolution is not repeated for the same full name.
                qAttribute = new NopQAttribute();
            }

            // cache also the "nop" values to prevent repeated evaluation
            mapAttributeCache.put(fieldValue.getFullName(), qAttribute);
        }
        
        // Either the cached attribute, a shared lazy id attribute, a newly built attribute or a
        // Nop. Never null.
        return qAttribute;
    }

    /**
     * Walks the parts of the given field and builds the chain of {@link IFieldPath}s, starting with the
     * {@link IQSource} of the column, that ends in the resulting {@link QAttribute}.
     * See {@link #getAttribute(FieldValue, Property...)}.
     * 
     * @param fieldValue RQL field value, whose object starts with either "R" (artifact) or "L" (link)
     * @return the constructed attribute, or <code>null</code> if the field is not supported
     * @throws UnsupportedQueryFieldValueException
     *             on an unsupported field path, e.g. one continuing after an attribute
     */
    private QAttribute getAttributeBasedOnPath(final RqlFieldValueWrap fieldValue) throws UnsupportedQueryFieldValueException
    {
        // The origin is chosen from the first character of the field's object only. "R1" or "R2"
        // means artifact and "L1" means link. Any other prefix is logged and yields null, which
        // becomes a Nop.
        FieldOrigin fieldOrigin = null;
        if (fieldValue.getObject().startsWith("R")) {
            fieldOrigin = FieldOrigin.FIELDORIGIN_Artifact;
        } else if (fieldValue.getObject().startsWith("L")) {
            fieldOrigin = FieldOrigin.FIELDORIGIN_Link;
        } else {
            logger.warn("Unsupported field " + fieldValue.getFullName());
            return null;
        }
        
        // Holds the reference chain and the final attribute for this one field only. A new builder
        // is created per call, so no state leaks between fields.
        final AtributeBeingBuilt buildingAttribute = new AtributeBeingBuilt(fieldValue, fieldOrigin);

        // Parts are consumed strictly in order. Each must be accepted by some branch, or the whole
        // field yields null.
        final ArrayList<String> listFieldParts = fieldValue.getFieldParts();
        for (String sFieldPartName : listFieldParts) {
            // An attribute ends the path. For example, the parts dcterms:identifier followed by
            // dcterms:title set the identifier attribute on the first part, and the second part
            // throws. getAttribute logs that and caches a Nop.
            if (buildingAttribute.isAllSet()) {
                /* do not allow IFieldPath after reaching an attribute, as attributes are final */
                throw new UnsupportedQueryFieldValueException("Unsupported query field path " + sFieldPartName
                                      + " (continues after attribute): " + fieldValue.getFullName());
            }

            // first check if it is a link type
            List<UUID> listInternalLinkTypeUuids = null;
            
            /*
             * Prevent evaluation of well-known non link type URIs as link types
             */
            final boolean maybeALink = !RRMType.isUriOfWellKnownExcludingLinkType(sFieldPartName);
            // Well known non-link URIs skip both link lookups, which avoids a QueryContext lookup
            // and a false link match for them.
            if (maybeALink) {
                // The static well-known table is checked first. A hit yields a single-element UUID
                // list without asking the QueryContext.
                final UUID uuidLinkTypeInternal = QueryContext.getWellKnownLinkTypeInternalUuid(sFieldPartName);
                if (uuidLinkTypeInternal != null) {
                    listInternalLinkTypeUuids = new ArrayList<UUID>();
                    listInternalLinkTypeUuids.add(uuidLinkTypeInternal);
                } else {
                    // A null result means the part is not a link type, and the walk goes on to
                    // attribute resolution. Any non-null list, even an empty one, takes the link
                    // branch.
                    listInternalLinkTypeUuids = queryContext.getInternalUuidIfItsLinkType(sFieldPartName);
                }
            }
            
            // Records whether the current part was consumed by some branch. It decides, at the end
            // of the loop body, whether the walk continues or the field is rejected.
            boolean bFieldPartProcessed_NEW;
            if (listInternalLinkTypeUuids != null) {
                // Link types always set a linked object attribute and end the path. For a field of
                // link origin, this call throws instead.
                bFieldPartProcessed_NEW = processNextFieldPartOfLinkTypes(fieldOrigin, buildingAttribute, sFieldPartName, listInternalLinkTypeUuids);
            } else {
                // try the well known form of the name first, then the name itself, then the internal type URIs
                String sFieldPartName_WellKnown = queryContext.getWellKnownAttributeDefinitionUri(sFieldPartName);
                bFieldPartProcessed_NEW = false;
                // The well known form of the name is tried first. If it is not mapped, only a
                // debug message is written and the raw name is tried next.
                if (sFieldPartName_WellKnown != null) {
                    bFieldPartProcessed_NEW = processNextFieldPart(fieldOrigin, buildingAttribute, sFieldPartName_WellKnown);
                    if (!bFieldPartProcessed_NEW) {
                        logger.debug("#view.6# Unsupported well known type " + sFieldPartName_WellKnown);
                    }
                }
                if (!bFieldPartProcessed_NEW) {
                    // Second attempt with the name exactly as given. It covers fixed URIs,
                    // references and workflow attributes reached by their own URI.
                    bFieldPartProcessed_NEW = processNextFieldPart(fieldOrigin, buildingAttribute, sFieldPartName);
                    
                    if (!bFieldPartProcessed_NEW) {
                        // Third attempt: internal attribute definition URIs that the QueryContext
                        // relates to the name through sameAs.
                        final ImmutableList<String> allAttrDefInternalUris = queryContext.getInternalTypeUrisFromSameAs(sFieldPartName);
                        
                        final List<String> listAttrDefInternalUris;
                        // With no sameAs result, the name itself is the candidate. The filter
                        // still drops it unless it starts with the types fronting URL, in which
                        // case the list is empty and the part fails.
                        if (allAttrDefInternalUris == null) {
                    	    // fall back to the original name
                            listAttrDefInternalUris = filterNonTypeUris(ImmutableList.of(sFieldPartName));
                        }
                        else
                        {
                            // Only URIs under the types fronting URL are kept, so non-type entries
                            // from the sameAs result never reach the dispatch or the type lookup.
                            listAttrDefInternalUris = filterNonTypeUris(allAttrDefInternalUris);
                        }

                        // An empty candidate list leaves the flag false, and the field is rejected
                        // below.
                        if (!listAttrDefInternalUris.isEmpty()) {
                            // Exactly one candidate is first tried through the fixed-URI dispatch.
                            // With two or more candidates that dispatch is skipped, and the typed
                            // extension path handles them together.
                            if (listAttrDefInternalUris.size() == 1) {
                                bFieldPartProcessed_NEW = processNextFieldPart(fieldOrigin, buildingAttribute, listAttrDefInternalUris.get(0));
                            }

                            if (!bFieldPartProcessed_NEW) {
                            	// Uses the first candidate's attribute type to choose the
                            	// attribute class. All candidates contribute definition slugs and
                            	// object types.
                            	bFieldPartProcessed_NEW = processNextFieldPartAsArtifactHelperOrExtensions(buildingAttribute, sFieldPartName, listAttrDefInternalUris);
                            }
                        }
                    }
                }
            }

            // One unconsumed part rejects the whole field. The null return makes getAttribute log
            // it and cache a Nop.
            if (!bFieldPartProcessed_NEW) {
                logger.debug("#view.6# Unsupported field path <" + sFieldPartName + ">");
                return null;
            }
        }

        // If the last part set only a reference, getResult builds an item id attribute over it. An
        // empty part list gives null here, because neither an attribute nor a reference was set.
        return buildingAttribute.getResult();
    }

    /**
     * Sets a {@link QAttribute__LinkedObject} for the given link types as the attribute being built.
     * Links referencing other links are not supported.
     *
     * @param fieldOrigin
     * @param buildingAttribute
     * @param sFieldPartName
     * @param listInternalLinkTypeUuids
     * @return always <code>true</code>
     * @throws UnsupportedQueryFieldValueException if the field originates from a link
     */
    private static boolean processNextFieldPartOfLinkTypes(FieldOrigin fieldOrigin,
            AtributeBeingBuilt buildingAttribute, String sFieldPartName,
            List<UUID> listInternalLinkTypeUuids)
            throws UnsupportedQueryFieldValueException
    {
        // Assigned only after the origin check, so a link-origin field never builds a linked
        // object attribute.
        final QAttribute__LinkedObject qAttribute__LinkedObject;
        // A link field cannot navigate through another link type. The exception is caught in
        // getAttribute and turns into a Nop.
        if (FieldOrigin.FIELDORIGIN_Link == fieldOrigin) {
            throw new UnsupportedQueryFieldValueException("Unsupported query field path " + sFieldPartName
                                      + " (link references another link)");
        }
        
        // Uses the linked object's source when no reference precedes this part. Otherwise it uses
        // the current reference, and throws if that reference cannot be followed by this source.
        final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute__LinkedObject.appropriateQSource(), sFieldPartName);
        // Keeps every internal link type UUID, so a name that maps to several link types is
        // matched against all of them.
        qAttribute__LinkedObject = new QAttribute__LinkedObject(buildingAttribute.getRqlFieldObject(),
                pathItem_Previous, listInternalLinkTypeUuids);
        
        // Setting an attribute ends the path. Any further part makes the loop in
        // getAttributeBasedOnPath throw.
        buildingAttribute.setAttribute(qAttribute__LinkedObject);

        // The only exits are this true or an exception, so the caller's false branch for link
        // types is never taken.
        return true;
    }

    /**
     * Dispatches the processing of the next field part depending on the {@link FieldOrigin}.
     */
    private boolean processNextFieldPart(FieldOrigin fieldOrigin,
            AtributeBeingBuilt buildingAttribute, String sFieldPartName)
            throws UnsupportedQueryFieldValueException
    {
        // Routes the part to the artifact table or the link table. Each returns false when the
        // part is not one of its known URIs.
        switch (fieldOrigin) { 
        case FIELDORIGIN_Artifact:
            return processNextFieldPart_ForArtifact(buildingAttribute, sFieldPartName);
        case FIELDORIGIN_Link:
            return processNextFieldPart_ForLink(buildingAttribute, sFieldPartName);
        default:
            // Not reachable with the two current constants. It makes an added origin fail loudly
            // instead of silently returning false.
            throw new IllegalArgumentException("Unimplemented fieldOrigin: " + fieldOrigin.toString());
        }
    }

    /**
     * See {@link #processNextFieldPart(FieldOrigin, AtributeBeingBuilt, String)}.
     */
    private boolean processNextFieldPart_ForArtifact(AtributeBeingBuilt buildingAttribute, String sFieldPartName)
            throws UnsupportedQueryFieldValueException
    {
        // Each branch below compares the part with one fixed property URI. It resolves the
        // previous path item against that attribute's own source, then sets the attribute. The
        // first equal URI wins, and returning true marks the part as consumed.
        if (DCTerms.identifier.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_dcterms_identifier.appropriateQSource(), sFieldPartName);
            // Most attribute constructors take the field object, the previous path item and the
            // field's full name. The lock, lock creator, module of binding and tag attributes
            // below take no full name.
            buildingAttribute.setAttribute(new QAttribute_dcterms_identifier((buildingAttribute.getRqlFieldObject()), pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
            
        } else if (DCTerms.created.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_dcterms_created.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_dcterms_created(buildingAttribute.getRqlFieldObject(), pathItem_Previous,buildingAttribute.getRqlFieldFullName()));
            
        } else if (DCTerms.creator.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_dcterms_creator.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_dcterms_creator(buildingAttribute.getRqlFieldObject(), pathItem_Previous,buildingAttribute.getRqlFieldFullName()));

        } else if (DCTerms.modified.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_dcterms_modified.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_dcterms_modified(buildingAttribute.getRqlFieldObject(), pathItem_Previous,buildingAttribute.getRqlFieldFullName()));
            
        } else if (DCTerms.contributor.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_dcterms_contributor.appropriateQSource(), sFieldPartName); 
            buildingAttribute.setAttribute(new QAttribute_dcterms_contributor(buildingAttribute.getRqlFieldObject(), pathItem_Previous,buildingAttribute.getRqlFieldFullName()));

        } else if (DCTerms.title.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_dcterms_title_inArtifact.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_dcterms_title_inArtifact(buildingAttribute.getRqlFieldObject(), pathItem_Previous,buildingAttribute.getRqlFieldFullName()));

        } else if (DCTerms.description.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_dcterms_description.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_dcterms_description(buildingAttribute.getRqlFieldObject(), pathItem_Previous,buildingAttribute.getRqlFieldFullName()));
            
        } else if (RDF.type.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_dcterms_description.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rdf_type_inArtifact(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
            
        } else if (JFSFoundationVocabulary.etag.getURI().equals(sFieldPartName)) {
            // The JFS etag property maps to the state id attribute of the item.
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_stateId.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_stateId(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
            
        } else if (RRMType.WellKnownAttributeDefinition.PrimaryText.asProperty().getURI().equals(sFieldPartName)) {
            // not handled here when large fetch or full objects are enabled
            if (gridViewState.isFetchLargeEnabled() || gridViewState.isFullObjectEnabled())
            {
                // Returning false here makes the caller treat primary text as unhandled. The walk
                // then falls through to the raw-name and sameAs attempts, which may map it another
                // way or reject it.
                return false;
            }
            
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_primaryText.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rm_primaryText(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName()));

        } else if (RRMType.WellKnownAttributeDefinition.ArtifactFormat.asProperty().getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rmTypes_ArtifactFormat.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rmTypes_ArtifactFormat(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
            
        } else if (RRMType.ofType.getURI().equals(sFieldPartName) ||
                   OslcCoreV10.instanceShape.getURI().equals(sFieldPartName)) {
            // rm_types:ofType, oslc:instanceShape
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_ofType_inArtifact.appropriateQSource(),sFieldPartName);
            // Both rm_types:ofType and oslc:instanceShape map to the same attribute class, so
            // either URI gives the same column.
            buildingAttribute.setAttribute(new QAttribute_rm_ofType_inArtifact(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName()));

        } else if (RRMNavigation.parent.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rrmNav_parent.appropriateQSource(),sFieldPartName);
            // The navigation parent is mapped as a final attribute, not as a reference, so no part
            // may follow it.
            buildingAttribute.setAttribute(new QAttribute_rrmNav_parent(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
            
        } else if (RRMRequirements.hasServerGeneratedTitle.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_hasServerGeneratedTitle.appropriateQSource(),
                    sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rm_hasServerGeneratedTitle(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute
                    .getRqlFieldFullName()));
            
        } else if (RRMOperation.processArea.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_processArea.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rm_processArea(buildingAttribute.getRqlFieldObject(), pathItem_Previous,buildingAttribute.getRqlFieldFullName()));
            
        } else if (RRMWrapperResource.wrappedResourceURI.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_wrappedResourceURI.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rm_wrappedResourceURI(buildingAttribute.getRqlFieldObject(), pathItem_Previous,buildingAttribute.getRqlFieldFullName()));
            
        } else if (RRMWrapperResource.wrappedResourceMimeType.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_wrappedResourceMimeType.appropriateQSource(),sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rm_wrappedResourceMimeType(buildingAttribute.getRqlFieldObject(), pathItem_Previous,buildingAttribute.getRqlFieldFullName()));
            
        } else if (RRMModules.isHeading.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_isHeading.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rm_isHeading(buildingAttribute.getRqlFieldObject(), pathItem_Previous,buildingAttribute.getRqlFieldFullName()));
            
        } else if (RRMType.WellKnownAttributeDefinition.AlternateSpelling.asProperty().getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_alternateSpelling.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rm_alternateSpelling(buildingAttribute.getRqlFieldObject(),pathItem_Previous,buildingAttribute.getRqlFieldFullName()));
            
        } else if (RRMLock.lock.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_lock.appropriateQSource(), sFieldPartName);
            // The lock attribute takes only the object and the previous path item.
            buildingAttribute.setAttribute(new QAttribute_rm_lock(buildingAttribute.getRqlFieldObject(), pathItem_Previous));
            
        } else if (QItem.path(RRMLock.lock.getURI(), DCTerms.creator.getURI()).equals(sFieldPartName)) {
            // This branch matches only a single part equal to the combined path that QItem.path
            // builds from the lock and dcterms:creator URIs, not two separate parts.
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_lockCreator.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rm_lockCreator(buildingAttribute.getRqlFieldObject(), pathItem_Previous));
            
        } else if (QItem.path(RRMModules.binding.getURI(), RRMModules.module.getURI()).equals(sFieldPartName)) {
            // Same combined-path matching, for the module reached through a binding.
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_moduleOfBinding.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rm_moduleOfBinding(buildingAttribute.getRqlFieldObject(), pathItem_Previous));
            
        } else if (RRMNavigation.tag.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rrmNav_tag.appropriateQSource(), sFieldPartName);
            // Tags are mapped as a final attribute without a full name.
            buildingAttribute.setAttribute(new QAttribute_rrmNav_tag(buildingAttribute.getRqlFieldObject(), pathItem_Previous));
            
        } else if (RRMAggregate.recentCommentCount.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rrmAggregate_recentCommentCount.appropriateQSource(), sFieldPartName);
            // The comment-count and reuse-count aggregates each map to their own attribute class
            // with the usual three arguments.
            buildingAttribute.setAttribute(new QAttribute_rrmAggregate_recentCommentCount(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
            
        } else if (RRMAggregate.unresolvedCommentCount.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rrmAggregate_unresolvedCommentCount.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rrmAggregate_unresolvedCommentCount(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
            
        } else if (RRMAggregate.resolvedCommentCount.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rrmAggregate_resolvedCommentCount.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rrmAggregate_resolvedCommentCount(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
            
        } else if (RRMAggregate.reuseCount.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rrmAggregate_reuseCount.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rrmAggregate_reuseCount(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
            
        } else if (COLLECTION_ARTIFACT.equals(sFieldPartName)) {
            // COLLECTION_ARTIFACT is the collection namespace URL followed by "artifact", defined
            // further below.
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rrmCollection_artifact.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rrmCollection_artifact(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
            
        }
        else if (RRMModules.boundArtifact.getURI().equals(sFieldPartName))
        {
            // References do not end the path. The next part is resolved against this reference
            // through determinePreviousPathItem. If the path ends here, getResult turns the
            // reference into an item id attribute.
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QReference_rm_boundArtifact.appropriateQSource(), sFieldPartName);
            // setReference replaces any earlier reference. The chain survives because
            // pathItem_Previous, which may itself be that earlier reference, is passed into the
            // new one.
            buildingAttribute.setReference(new QReference_rm_boundArtifact(pathItem_Previous));
        }
        else if (RRMModules.module.getURI().equals(sFieldPartName))
        {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QReference_rm_module.appropriateQSource(), sFieldPartName);
            // Example: a field whose only part is the module URI ends with this reference, and
            // getResult returns QAttribute_itemId over it.
            buildingAttribute.setReference(new QReference_rm_module(pathItem_Previous));
        }
        else if (RRMModules.parentBinding.getURI().equals(sFieldPartName))
        {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QReference_rm_parentBinding.appropriateQSource(), sFieldPartName);
            // The parent binding reference can be followed by any part whose source it accepts as
            // compatible next.
            buildingAttribute.setReference(new QReference_rm_parentBinding(pathItem_Previous));
        }
        else if (RRMModules.boundIdentifier.getURI().equals(sFieldPartName))
        {
            // the bound identifier is the dcterms:identifier of the bound artifact
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QReference_rm_boundArtifact.appropriateQSource(), sFieldPartName);
            // One part is expanded into two steps. First comes the reference to the bound
            // artifact.
            buildingAttribute.setReference(new QReference_rm_boundArtifact(pathItem_Previous));

            // Resolved after setReference, so the previous item is the new bound-artifact
            // reference. If that reference does not accept the identifier's source, this throws.
            final IFieldPath pathItem_Previous2 = buildingAttribute.determinePreviousPathItem(QAttribute_dcterms_identifier.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_dcterms_identifier((buildingAttribute.getRqlFieldObject()), pathItem_Previous2, buildingAttribute.getRqlFieldFullName()));

        } else if (WorkflowTypeCache.isWorkflowAttrDefUrl(sFieldPartName)) {
            // Checked after all fixed URIs. Workflow attributes also receive the part's URI and
            // the object types that use this attribute definition.
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute__Workflow.appropriateQSource(), sFieldPartName);
            final ListOfUriSlugs listObjectTypesUsingAttribute = getObjectTypesUsingAttributeDefinition(sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute__Workflow((buildingAttribute.getRqlFieldObject()),
                            pathItem_Previous, buildingAttribute.getRqlFieldFullName(),
                            sFieldPartName, listObjectTypesUsingAttribute));

        } else {
            // Unknown to the artifact table. The caller may still try the sameAs or extension
            // lookups.
            return false;
        }

        return true;
    }

    /**
     * See {@link #processNextFieldPart(FieldOrigin, AtributeBeingBuilt, String)}.
     * @throws UnsupportedQueryFieldValueException 
     */
    private static boolean processNextFieldPart_ForLink(AtributeBeingBuilt buildingAttribute, String sFieldPartName)
            throws UnsupportedQueryFieldValueException
    {
        // Link fields accept only rdf:type, title, ofType and the subject or object element id and
        // label. Anything else returns false.
        if (RDF.type.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rdf_type_inLinks.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rdf_type_inLinks(buildingAttribute.getRqlFieldObject(),pathItem_Previous,buildingAttribute.getRqlFieldFullName()));

        } else if (DCTerms.title.getURI().equals(sFieldPartName)) {
            // in this case it is the link title
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_dcterms_title_inLink.appropriateQSource(), sFieldPartName);
            // The link-specific title class is chosen because this part belongs to a link field,
            // not an artifact field.
            buildingAttribute.setAttribute(new QAttribute_dcterms_title_inLink(buildingAttribute.getRqlFieldObject(),pathItem_Previous,buildingAttribute.getRqlFieldFullName()));
        } else if (RRMType.ofType.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_ofType_inLink.appropriateQSource(), sFieldPartName);
            // The link ofType attribute takes no full name.
            buildingAttribute.setAttribute(new QAttribute_rm_ofType_inLink(buildingAttribute.getRqlFieldObject(),pathItem_Previous));

        } else if (RRMLinks.subjectElementId.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_subjectElementId.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rm_subjectElementId(buildingAttribute.getRqlFieldObject(),pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
        } else if (RRMLinks.subjectElementLabel.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_subjectElementLabel.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rm_subjectElementLabel(buildingAttribute.getRqlFieldObject(),pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
        } else if (RRMLinks.objectElementId.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_objectElementId.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rm_objectElementId(buildingAttribute.getRqlFieldObject(),pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
        } else if (RRMLinks.objectElementLabel.getURI().equals(sFieldPartName)) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QAttribute_rm_objectElementLabel.appropriateQSource(), sFieldPartName);
            buildingAttribute.setAttribute(new QAttribute_rm_objectElementLabel(buildingAttribute.getRqlFieldObject(),pathItem_Previous, buildingAttribute.getRqlFieldFullName()));
        } else {
            return false;
        }

        return true;
    }

    /**
     * Instantiates a {@link QAttribute} for the given <var>sFieldPartName</var> based on the attribute type of
     * the first of the given attribute definitions: enumerations, users, strings, durations, integers, booleans,
     * floats and date/time values are supported.
     * 
     * @return <code>true</code> if an attribute was set, otherwise <code>false</code>
     */
    private boolean processNextFieldPartAsArtifactHelperOrExtensions(
            AtributeBeingBuilt buildingAttribute,
            final String sFieldPartName,
            final List<String> listAttrDefInternalUris)
                    throws UnsupportedQueryFieldValueException
    {
        // Only the first definition decides the attribute type. For candidates [A, B], the type
        // comes from A, while both A and B feed the slugs and object types below.
        final String sAttrDefInternalUri = listAttrDefInternalUris.get(0);
        
        AttributeType attrType = queryContext.getAttributeTypeFromAttributeDefinitionRange(sAttrDefInternalUri);
        // A null type means the URI is not an attribute type in the current context. Returning
        // false rejects the part.
        if (attrType == null) {
            logger.debug("The given URI <" + sAttrDefInternalUri + "> is not a type in the current context");
            return false;
        }

        final boolean bIsEnumerationType = attrType.isEnumeration();
        final String valueType = attrType.getValueType();

        // A missing definition is treated as single-valued. Only the enum and user attributes use
        // this flag.
        AttributeDefinition attrDef = queryContext.getAttributeDefinition(sAttrDefInternalUri);
        
        boolean bIsMultiValued = false;
        if (attrDef != null) {
        	bIsMultiValued = attrDef.isMultiValued();
        }

        // The slugs of all candidate definitions, passed to the extension-based attribute classes.
        final ListOfUriSlugs listAttrDefInternalUuids = ListOfUriSlugs.createFromListOfUris(listAttrDefInternalUris);
        // The union of object types that use any of the candidates, passed to every typed
        // attribute built below.
        final ListOfUriSlugs listObjectTypesUsingAttributes = getObjectTypesUsingAttributes(listAttrDefInternalUris);

        // Enumeration is checked before the value type, so an enumeration never reaches the
        // value-type comparisons.
        if (bIsEnumerationType) {
            final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QSource_ArtifactResource.instance(), sFieldPartName);
            // The enum attribute receives a map from each definition's last URI segment to its
            // attribute type URL, so it can hold several enumeration types.
            Map<String, String> mapAttrDefUuidsWithAttrTypeUris = getAttributeTypeUrisByAttrDef(listAttrDefInternalUris);
            buildingAttribute.setAttribute(new QAttribute__EnumValue(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName(), mapAttrDefUuidsWithAttrTypeUris, bIsMultiValued, listObjectTypesUsingAttributes));
            return true;
        } else {
            if (XSDDatatype.XSDstring.getURI().equals(valueType)) {

                final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QSource_ArtifactResource.instance(), sFieldPartName);
                // Strings use a dedicated extensions class instead of the generic one with a
                // wrapper.
                buildingAttribute.setAttribute(new QAttribute__ArtifactExtensions_StringValue(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName(), listAttrDefInternalUuids, listObjectTypesUsingAttributes));
                
            } else if (RRMType.WellKnownAttributeType.UserAttributeType.getResource().getURI().equals(valueType)) {
                final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QSource_ArtifactResource.instance(), sFieldPartName);
                Map<String, String> mapAttrDefUuidsWithAttrTypeUris = getAttributeTypeUrisByAttrDef(listAttrDefInternalUris);
                // User-valued attributes also receive the definition-to-type map and the
                // multi-valued flag.
                buildingAttribute.setAttribute(new QAttribute__UserValue(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName(), mapAttrDefUuidsWithAttrTypeUris, bIsMultiValued, listObjectTypesUsingAttributes));

            } else if (XSDDatatype.XSDduration.getURI().equals(valueType)) {
                final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QSource_ArtifactResource.instance(), sFieldPartName);
                // Duration, int, boolean, float and date/time values share
                // QAttribute__ArtifactExtensions. Only the wrapper passed as the last argument
                // differs.
                buildingAttribute.setAttribute(new QAttribute__ArtifactExtensions(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName(), listAttrDefInternalUuids, listObjectTypesUsingAttributes, new DurationExtensionsWrapper()));

            } else if (XSDDatatype.XSDint.getURI().equals(valueType)) {
                final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QSource_ArtifactResource.instance(), sFieldPartName);
                buildingAttribute.setAttribute(new QAttribute__ArtifactExtensions(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName(), listAttrDefInternalUuids, listObjectTypesUsingAttributes, new IntExtensionsWrapper()));
                
            } else if (XSDDatatype.XSDboolean.getURI().equals(valueType)) {
                final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QSource_ArtifactResource.instance(), sFieldPartName);
                buildingAttribute.setAttribute(new QAttribute__ArtifactExtensions(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName(), listAttrDefInternalUuids, listObjectTypesUsingAttributes, new BooleanExtensionsWrapper()));

            } else if (XSDDatatype.XSDfloat.getURI().equals(valueType)) {
                final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QSource_ArtifactResource.instance(), sFieldPartName);
                buildingAttribute.setAttribute(new QAttribute__ArtifactExtensions(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName(), listAttrDefInternalUuids, listObjectTypesUsingAttributes, new FloatExtensionsWrapper()));
                
            } else if (XSDDatatype.XSDdate.getURI().equals(valueType) ||
                       XSDDatatype.XSDtime.getURI().equals(valueType) ||
                       XSDDatatype.XSDdateTime.getURI().equals(valueType))
            {
                // One timestamp wrapper class covers three XSD types. The format constant is taken
                // from the exact value type.
                final IStateExtensionsWrapper wrapper;
                if (XSDDatatype.XSDdate.getURI().equals(valueType)) {
                    wrapper = new TimestampExtensionsWrapper(TimestampExtensionsWrapper.TimestampFormat.TIMESTAMP_FORMAT_Date);
                } else if (XSDDatatype.XSDtime.getURI().equals(valueType)) {
                    wrapper = new TimestampExtensionsWrapper(TimestampExtensionsWrapper.TimestampFormat.TIMESTAMP_FORMAT_Time);
                } else {
                    // Only xsd:dateTime can reach this else, because the outer condition admits
                    // just date, time and dateTime.
                    wrapper = new TimestampExtensionsWrapper(TimestampExtensionsWrapper.TimestampFormat.TIMESTAMP_FORMAT_DateTime);
                }
                
                final IFieldPath pathItem_Previous = buildingAttribute.determinePreviousPathItem(QSource_ArtifactResource.instance(), sFieldPartName);
                buildingAttribute.setAttribute(new QAttribute__ArtifactExtensions(buildingAttribute.getRqlFieldObject(), pathItem_Previous, buildingAttribute.getRqlFieldFullName(), listAttrDefInternalUuids, listObjectTypesUsingAttributes, wrapper));
                
            } else {
                // Any other value type is logged with the attribute name, and the part is
                // rejected.
                logger.debug("#view.6# [wrapExtensionsFieldValue] Unsupported value type <"
                        + valueType + "> of attribute <" + sFieldPartName + ">");
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the object types using the given attribute definition.
     * @param sAttrDefUri
     * @return
     */
    private ListOfUriSlugs getObjectTypesUsingAttributeDefinition(String sAttrDefUri) {
        // Converts the object types that use one attribute definition into URI slugs. Used only
        // for workflow attributes.
        final List<String> listObjectTypesUsingAttribute = queryContext.findObjectTypesUsingAttributeDefinition(sAttrDefUri);
        return ListOfUriSlugs.createFromListOfUris(listObjectTypesUsingAttribute);
    }

    /**
     * Merges together all object types using <b>some of</b> the attribute definitions in the given list.
     * @param listAttrDefInternalUris
     * @return
     */
    private ListOfUriSlugs getObjectTypesUsingAttributes(final List<String> listAttrDefInternalUris) {
        // The set removes object types shared by several definitions. It does not keep insertion
        // order, so the slug list order is not defined.
        final HashSet<String> listResult = new HashSet<String>();   // Intentionally no duplicates
        for (String sAttrDefInternalUri: listAttrDefInternalUris) {
            // Each definition's object types are added. An empty input list gives an empty result.
            listResult.addAll(queryContext.findObjectTypesUsingAttributeDefinition(sAttrDefInternalUri));
        }
        
        return ListOfUriSlugs.createFromListOfUris(listResult);
    }
    
    /**
     * Maps the last URI segment of each attribute definition to the URL of its attribute type.
     * Attribute definitions without an attribute type are skipped.
     * 
     * @param listAttrDefInternalUris
     * @return
     */
    private Map<String,String> getAttributeTypeUrisByAttrDef(final List<String> listAttrDefInternalUris) {
        // Keys are last URI segments. Two definitions with the same last segment keep only the
        // type URL of the later one.
        final HashMap<String, String> mapResult = new HashMap<String, String>();
        
        for (String sAttrDefInternalUri: listAttrDefInternalUris) {
            AttributeType attrType = queryContext.getAttributeTypeFromAttributeDefinitionRange(sAttrDefInternalUri);
            if (attrType != null) {
                // Definitions whose type lookup returns null add no entry to the map.
                mapResult.put(Jaf06Util.uriToLastSegment(sAttrDefInternalUri, true), attrType.getUrl());
            }
        }
        
        return mapResult;
    }


    /**
     * Keeps, in their original order, only the URIs that start with the types fronting URL. Every
     * other URI is logged at debug level and dropped. An empty input gives an empty list.
     */
    private static List<String> filterNonTypeUris(final ImmutableList<String> listAttrTypeUris) {
        final List<String> result = new ArrayList<String>(listAttrTypeUris.size());
        
        for (final String uri: listAttrTypeUris) {
            if (!uri.startsWith(RRCConstants.Service.Types.getFrontingUrl())) {
                logger.debugf("<%s> is not a type URI", uri);
                continue;
            }
            
            result.add(uri);
        }
        return result;
    }


    /**
     * Decided once per field from the first character of its object. It selects the artifact or
     * link dispatch table and the link-type rule.
     */
    private enum FieldOrigin {
        FIELDORIGIN_Artifact,
        FIELDORIGIN_Link
    }


    /**
     * Built once when the class loads. It is the only part URI in the artifact table not taken
     * from a vocabulary constant.
     */
    private static final String COLLECTION_ARTIFACT = XmlNamespaces.RRMCollection.getURL() + "artifact";

    /**
     * Holds the state while walking the parts of a field and constructing the corresponding {@link QAttribute}.
     * See {@link QAttributeFactory#getAttributeBasedOnPath(RqlFieldValueWrap)}.
     */
    private static final class AtributeBeingBuilt {

        /**
         * The RQL field value being processed.
         */
        private final RqlFieldValueWrap fieldValue;

        /**
         * Origin of the field.
         * @see #getResult()
         */
        private final FieldOrigin fieldOrigin;
        
        /**
         * The resulting {@link QAttribute}, or <code>null</code> while not yet set.
         */
        private QAttribute qAttribute = null;
        
        /**
         * The last intermediate {@link QReference} on the path, or <code>null</code> if there is none.
         */
        private QReference qReference = null;


        /**
         * Starts with neither an attribute nor a reference. The walk sets them through
         * setReference and setAttribute.
         */
        protected AtributeBeingBuilt(final RqlFieldValueWrap fieldValue, FieldOrigin fieldOrigin) {
            this.fieldValue = fieldValue;
            this.fieldOrigin = fieldOrigin;
        }

        /**
         * @see RqlFieldValueWrap#getObject()
         */
        protected String getRqlFieldObject() {
            // The object, for example "R1", that every attribute built for this field is given.
            return fieldValue.getObject();
        }

        /**
         * @see RqlFieldValueWrap#getFullName()
         */
        protected String getRqlFieldFullName() {
            return fieldValue.getFullName();
        }

        /**
         * @return <code>true</code> if the attribute has already been set, otherwise <code>false</code>.
         */
        protected boolean isAllSet() {
            // Only a final attribute counts. A reference alone leaves the builder open for further
            // parts.
            if (qAttribute != null) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * If no {@link QAttribute} has been set but the path ends with a {@link QReference}, an item id attribute
         * of that reference is created. Returns the constructed {@link QAttribute}.
         * @return
         * @see #qAttribute
         */
        protected QAttribute getResult() {
            // Builds the default result for paths that end on a reference, an item id over that
            // reference. Both origins take the same branch, and the default case only guards
            // against added constants.
            if (qAttribute == null && qReference != null) {
                switch (fieldOrigin) {
                case FIELDORIGIN_Artifact:
                case FIELDORIGIN_Link:
                    // Assigning the field means a second call returns the same instance instead of
                    // building a new one.
                    qAttribute = new QAttribute_itemId(getRqlFieldObject(), qReference, getRqlFieldFullName());
                    break;
                default:
                    throw new IllegalStateException("Unimplemented fieldOrigin: " + fieldOrigin.toString());
                }
            }

            // Null when the path set neither an attribute nor a reference.
            return qAttribute;
        }

        /**
         * @param qReference_Next the next reference within the path
         */
        protected void setReference(final QReference qReference_Next) {
            // Overwrites any earlier reference. Earlier ones remain reachable only through the new
            // reference's previous path item.
            this.qReference = qReference_Next;
        }
        
        /**
         * Note that a {@link QAttribute} always represents the last part of a path.
         * 
         * @param qAttribute
         */
        protected void setAttribute(final QAttribute qAttribute) {
            // Stored as is. The loop in getAttributeBasedOnPath rejects any part after this has
            // been set.
            this.qAttribute = qAttribute;
        }

        /**
         * Determines the previous path item: the given <var>qSource</var> if no reference has been set yet,
         * otherwise the current reference, provided it is compatible with <var>qSource</var>.
         * 
         * @param qSource
         * @param sFieldPartName
         * @return
         * @throws UnsupportedQueryFieldValueException if the current reference is not compatible with <var>qSource</var>
         */
        protected IFieldPath determinePreviousPathItem(final IQSource qSource, final String sFieldPartName)
                throws UnsupportedQueryFieldValueException
        {
            // With no reference yet, the path starts at the given source. Otherwise the reference
            // is the previous item, but only if it accepts that source as next. For example, the
            // identifier after the bound-artifact reference is resolved against that reference.
            if (qReference == null) {
                return qSource;
            } else {
                // Compatibility is decided by the reference itself. A refusal becomes an exception
                // that getAttribute turns into a cached Nop.
                if (qReference.isCompatibleNext(qSource)) {
                    return qReference;
                } else {
                    throw new UnsupportedQueryFieldValueException("Unsupported field part " + sFieldPartName
                                   + " in " + getRqlFieldFullName());
                }
            }
        }

    }


    /**
     * Placeholder attribute returned for fields that cannot be supported.
     */
    private static final class NopQAttribute extends QAttribute 
    {
        /**
         * Passes null for both superclass constructor arguments. Instances exist only to mark
         * columns that could not be mapped.
         */
        protected NopQAttribute() {
            super(null, null);
        }
    }

}
