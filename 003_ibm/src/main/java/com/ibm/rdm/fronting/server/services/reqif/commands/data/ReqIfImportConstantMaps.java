/*
 * Holds the lookup tables that a ReqIF import uses to map incoming attribute and data-type names
 * to same-as URIs. Each table is a string-to-string map keyed by the exact, case-sensitive name.
 * Each is built with a Guava ImmutableMap builder, so a duplicate key fails at build(), and then
 * copied into a mutable HashMap. The two instance maps are rebuilt for every object, while the
 * static maps and the list are shared by all callers. The two foreign-attribute maps pair the same
 * ReqIF keys with either master or legacy target URIs taken from the constants below.
 */
package com.ibm.rdm.fronting.server.services.reqif.commands.data;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMAggregate;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReqIfImportConstantMaps {
    /**
     * Maps a data-type name to the URI it is treated as the same as. Most targets are the
     * namespace URL plus a local name, so 'Boolean' becomes getURL() + 'Boolean'. 'XSDBoolean',
     * 'Date', 'Integer', 'String' and 'Real' go to XML Schema types instead, with 'Date' mapping
     * to dateTime and 'Real' to float.
     */
    public final Map<String, String> doors9DataTypeSameAsMap = Maps.newHashMap(new ImmutableMap.Builder<String, String>()
        .put("Boolean", XmlNamespaces.RRS30Types.getURL() + "Boolean")
        .put("XSDBoolean", "http://www.w3.org/2001/XMLSchema#boolean")
        .put("Date", "http://www.w3.org/2001/XMLSchema#dateTime")
        .put("Integer", "http://www.w3.org/2001/XMLSchema#int")
        .put("String", "http://www.w3.org/2001/XMLSchema#string")
        .put("Real", "http://www.w3.org/2001/XMLSchema#float")
        .put("Created Thru", XmlNamespaces.RRS30Types.getURL() + "CreatedThru")
        .put("TableCellAlign", XmlNamespaces.RRS30Types.getURL() + "TableCellAlign")
        .put("TableEdgeType", XmlNamespaces.RRS30Types.getURL() + "TableEdgeType")
        .put("TableType", XmlNamespaces.RRS30Types.getURL() + "TableType")
        .put("Text", XmlNamespaces.RRS30Types.getURL() + "Text")
        .put("Mapping", XmlNamespaces.RRS30Types.getURL() + "Mapping")
    .build());

    /**
     * Maps attribute-definition names to same-as URIs. Several keys share one target: 'Created
     * Thru' and 'ReqIF.ForeignCreatedThru' both yield the CreatedThru URI, and 'Prefix' and
     * 'ReqIF.Prefix' both yield Prefix, so a lookup by value is not one-to-one.
     */
    public final Map<String, String> doors9AttDefSameAsMap = Maps.newHashMap(new ImmutableMap.Builder<String, String>()
        .put("Created On", "http://purl.org/dc/terms/created")
        .put("Description", "http://purl.org/dc/terms/description")
        .put("Object Text", "http://www.ibm.com/xmlns/rdm/types/PrimaryText")
        .put("Object Heading", RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI)
        .put("Last Modified On", "http://purl.org/dc/terms/modified")
        .put("Name", XmlNamespaces.RRS30Types.getURL() + "Name")
        .put("Absolute Number", XmlNamespaces.RRS30Types.getURL() + "AbsoluteNumber")
        .put("Created Thru", XmlNamespaces.RRS30Types.getURL() + "CreatedThru")
        .put("ReqIF.ForeignCreatedThru", XmlNamespaces.RRS30Types.getURL() + "CreatedThru")
        .put("Object Short Text", XmlNamespaces.RRS30Types.getURL() + "ObjectShortText")
        .put("OLE", XmlNamespaces.RRS30Types.getURL() + "OLE")
        .put("OLEIconic", XmlNamespaces.RRS30Types.getURL() + "OLEIconic")
        .put("Picture", XmlNamespaces.RRS30Types.getURL() + "Picture")
        .put("PictureName", XmlNamespaces.RRS30Types.getURL() + "PictureName")
        .put("PictureNum", XmlNamespaces.RRS30Types.getURL() + "PictureNum")
        .put("ReqIF.Prefix", XmlNamespaces.RRS30Types.getURL() + "Prefix")
        .put("Prefix", XmlNamespaces.RRS30Types.getURL() + "Prefix")
        .put("TableBottomBorder", XmlNamespaces.RRS30Types.getURL() + "TableBottomBorder")
        .put("TableCellAlign", XmlNamespaces.RRS30Types.getURL() + "TableCellAlign")
        .put("TableCellWidth", XmlNamespaces.RRS30Types.getURL() + "TableCellWidth")
        .put("TableChangeBars", XmlNamespaces.RRS30Types.getURL() + "TableChangeBars")
        .put("TableLeftBorder", XmlNamespaces.RRS30Types.getURL() + "TableLeftBorder")
        .put("TableLinkIndicators", XmlNamespaces.RRS30Types.getURL() + "TableLinkIndicators")
        .put("TableRightBorder", XmlNamespaces.RRS30Types.getURL() + "TableRightBorder")
        .put("TableShowAttrs", XmlNamespaces.RRS30Types.getURL() + "TableShowAttrs")
        .put("TableShowBookform", XmlNamespaces.RRS30Types.getURL() + "TableShowBookform")
        .put("TableShowWide", XmlNamespaces.RRS30Types.getURL() + "TableShowWide")
        .put("TableTopBorder", XmlNamespaces.RRS30Types.getURL() + "TableTopBorder")
        .put("TableType", XmlNamespaces.RRS30Types.getURL() + "TableType")
        .put("Remote Last Modified On", XmlNamespaces.RRS30Types.getURL() + "RemoteLastModifiedOn")
        .put("Remote Last Modified By", XmlNamespaces.RRS30Types.getURL() + "RemoteLastModifiedBy")
        .put("Remote Created On", XmlNamespaces.RRS30Types.getURL() + "RemoteCreatedOn")
        .put("Remote Created By", XmlNamespaces.RRS30Types.getURL() + "RemoteCreatedBy")
        .put("Source", XmlNamespaces.RRS30Types.getURL() + "Source")
        .put("Source Index", XmlNamespaces.RRS30Types.getURL() + "SourceIndex")
        .put("Target", XmlNamespaces.RRS30Types.getURL() + "Target")
        .put("Target Index", XmlNamespaces.RRS30Types.getURL() + "TargetIndex")
    .build());
  
    /**
     * Keyed by a full URI rather than a display name: the external primaryText URI resolves to the
     * namespace of the well-known PrimaryText type.
     */
    public static final Map<String, String> externalSameAsMap = Maps.newHashMap(new ImmutableMap.Builder<String, String>()
            .put(XmlNamespaces.EXTERNAL_RM.getURL() + "primaryText", RRMType.WellKnownTypes.PrimaryText.getNamespace())
    .build());
    
    /**
     * The keys carry the rm-reqif. prefix and resolve to the URIs of the ofType and reuseCount
     * properties.
     */
    public static final Map<String, String> commonAttDefForViewsImport = Maps.newHashMap(new ImmutableMap.Builder<String, String>()
            .put("rm-reqif.ArtifactType", RRMType.ofType.getURI())
            .put("rm-reqif.ReuseCount", RRMAggregate.reuseCount.getURI())
    .build());
    
    /**
     * Master targets for the foreign attributes. Each differs from its legacy counterpart below
     * only in the fragment, for example #masterForeignId versus #foreignId.
     */
    public static final String DNGINTERNAL_MASTER_FOREIGNID_URL = "http://galbenia.net/ns/rm/dng/attribute#masterForeignId";
    public static final String DNGINTERNAL_MASTER_FOREIGNCREATEDBY_URL= "http://galbenia.net/ns/rm/dng/attribute#masterForeignCreatedBy";
    public static final String DNGINTERNAL_MASTER_FOREIGNCREATEDON_URL="http://galbenia.net/ns/rm/dng/attribute#masterForeignCreatedOn";
    public static final String DNGINTERNAL_MASTER_FOREIGNMODIFIEDBY_URL="http://galbenia.net/ns/rm/dng/attribute#masterForeignModifiedBy";
    public static final String DNGINTERNAL_MASTER_FOREIGNMODIFIEDON_URL="http://galbenia.net/ns/rm/dng/attribute#masterForeignModifiedOn";
    
    public static final String DNGINTERNAL_LEGACY_FOREIGNID_URL = "http://galbenia.net/ns/rm/dng/attribute#foreignId";              //Pre Master Change Legacy URL
    public static final String DNGINTERNAL_LEGACY_FOREIGNCREATEDBY_URL= "http://galbenia.net/ns/rm/dng/attribute#foreignCreatedBy";
    public static final String DNGINTERNAL_LEGACY_FOREIGNCREATEDON_URL="http://galbenia.net/ns/rm/dng/attribute#foreignCreatedOn";
    public static final String DNGINTERNAL_LEGACY_FOREIGNMODIFIEDBY_URL="http://galbenia.net/ns/rm/dng/attribute#foreignModifiedBy";
    public static final String DNGINTERNAL_LEGACY_FOREIGNMODIFIEDON_URL="http://galbenia.net/ns/rm/dng/attribute#foreignModifiedOn";
    
    /**
     * Maps the five ReqIF foreign attribute names to master URIs. The legacy map uses the same
     * five keys, so 'ReqIF.ForeignID' yields a master or a legacy URI depending on which map the
     * caller reads.
     */
    public static final Map<String, String> masterForeignAttributeSameasMap = Maps.newHashMap(new ImmutableMap.Builder<String, String>()
            .put("ReqIF.ForeignID", DNGINTERNAL_MASTER_FOREIGNID_URL)
            .put("ReqIF.ForeignCreatedBy", DNGINTERNAL_MASTER_FOREIGNCREATEDBY_URL)
            .put("ReqIF.ForeignCreatedOn", DNGINTERNAL_MASTER_FOREIGNCREATEDON_URL)
            .put("ReqIF.ForeignModifiedBy", DNGINTERNAL_MASTER_FOREIGNMODIFIEDBY_URL)
            .put("ReqIF.ForeignModifiedOn", DNGINTERNAL_MASTER_FOREIGNMODIFIEDON_URL)
            .build());
    /**
     * Same keys as the master map; only the target constants differ. Keeping the two key sets
     * equal means editing both maps together.
     */
    public static final Map<String, String> legacyPreMasterForeignAttributeSameasMap = Maps.newHashMap(new ImmutableMap.Builder<String, String>()
            .put("ReqIF.ForeignID", DNGINTERNAL_LEGACY_FOREIGNID_URL)
            .put("ReqIF.ForeignCreatedBy", DNGINTERNAL_LEGACY_FOREIGNCREATEDBY_URL)
            .put("ReqIF.ForeignCreatedOn", DNGINTERNAL_LEGACY_FOREIGNCREATEDON_URL)
            .put("ReqIF.ForeignModifiedBy", DNGINTERNAL_LEGACY_FOREIGNMODIFIEDBY_URL)
            .put("ReqIF.ForeignModifiedOn", DNGINTERNAL_LEGACY_FOREIGNMODIFIEDON_URL)
            .build());
    /**
     * Lists the four foreign URIs whose values name users: created-by and modified-by from the
     * master set, then from the legacy set. The ID, created-on and modified-on targets are not
     * included. It is an anonymous ArrayList subclass filled by an instance initializer, so the
     * list is mutable and shared.
     */
    public static final List<String> foreignUserAttributeSameAsValues = new ArrayList<String>() {
        // Declared because the anonymous subclass inherits Serializable from ArrayList.
        private static final long serialVersionUID = 1L;

        {
            add(DNGINTERNAL_MASTER_FOREIGNCREATEDBY_URL);
            add(DNGINTERNAL_MASTER_FOREIGNMODIFIEDBY_URL);
            add(DNGINTERNAL_LEGACY_FOREIGNCREATEDBY_URL);
            add(DNGINTERNAL_LEGACY_FOREIGNMODIFIEDBY_URL);
        }
    };
}
