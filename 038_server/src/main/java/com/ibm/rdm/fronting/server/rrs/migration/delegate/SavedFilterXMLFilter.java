/*
 * Converts one saved-filter XML document, read as a stream of SAX events, into a GridView whose
 * client data lists the grid columns and whose row query is an RQL expression. startElement raises
 * flags and creates holders, characters buffers text, and endElement stores the trimmed text into
 * fields, lists and the view; each of these events is also passed on to the parent filter. When
 * endDocument arrives, the gathered state is turned into column data and into a query made of
 * where, select and sort parts, and getView then hands out the finished view. Column, attribute
 * and sort names are resolved through the attribute group mapping accessor and the project type
 * system of the current migration resource, and user and collection URIs are rebuilt on the target
 * repository base URI.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import static com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition.ArtifactFormat;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition.Contributor;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition.Identifier;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition.ModifiedOn;
import static com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition.Title;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.ASSOCIATED_COLLECTION;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.COLUMN;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.FILENAME;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.FILTER;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.FOLDER;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.GROUP_BY;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.ID;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.MIME_TYPE;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.MODIFIED_AFTER;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.MODIFIED_BEFORE;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.MODIFIED_USER;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.NAMESPACE;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.SORT;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.SORT_ASCENDING;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.SORT_NAME;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.SORT_NAMESPACE;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.SORT_TYPE;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.STYLE_KEY;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.TAG;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.TYPE;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.USERNAME;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.VALUE1;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.VALUE2;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.VISIBLE;
import static com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.SavedFilterQName.WIDTH;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.impl.PropertyImpl;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand.MigrationResource;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.SortExpr;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.FormatOp;
import com.ibm.rdm.rql.expr.op.GenericOp;
import com.ibm.rdm.rql.expr.op.InOp;
import com.ibm.rdm.rql.expr.op.MatchesOp;
import com.ibm.rdm.rql.expr.op.MemberOp;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.OrderedFieldValue;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parse state lives in instance fields that are set up once in the constructor and never reset, so
 * one instance serves one document.
 */
public class SavedFilterXMLFilter extends AbstractMigrationFilter {

    /**
     * Wraps every value placed into the format condition, so each mime type or artifact format
     * goes into the query as a quoted literal.
     */
    private static final String QUOTE = "\""; //$NON-NLS-1$
    /**
     * The two generic prefixes below are matched as whole values in mapMimeTypes and expanded into
     * the specific image or video types listed after them.
     */
    private static final String IMAGE_MIME_TYPE = "image/"; //$NON-NLS-1$
    private static final String VIDEO_MIME_TYPE = "video/"; //$NON-NLS-1$
    private static final String IMAGE_BMP = "image/bmp"; //$NON-NLS-1$
    private static final String IMAGE_GIF = "image/gif"; //$NON-NLS-1$
    private static final String IMAGE_JPEG = "image/jpeg"; //$NON-NLS-1$
    private static final String IMAGE_PNG = "image/png"; //$NON-NLS-1$
    private static final String IMAGE_EMF = "image/x-emf"; //$NON-NLS-1$
    private static final String IMAGE_ICON = "image/x-icon"; //$NON-NLS-1$
    private static final String VIDEO_MP4 = "video/mp4"; //$NON-NLS-1$
    private static final String VIDEO_MPG = "video/mpeg"; //$NON-NLS-1$
    private static final String VIDEO_QT = "video/quicktime"; //$NON-NLS-1$
    private static final String VIDEO_MS = "video/x-msvideo"; //$NON-NLS-1$
    private static final String VIDEO_SGI = "video/x-sgi-movie"; //$NON-NLS-1$

    /**
     * Used to shorten tag and folder paths before the URL fixer sees them; replace acts on every
     * non-overlapping occurrence, so "../../../../x" becomes "../../x".
     */
    private static final String UP_ONE_DIR = "../"; //$NON-NLS-1$
    private static final String UP_TWO_DIRS = "../../"; //$NON-NLS-1$

   

    /**
     * One attribute condition from a filter element: styleKey names the attribute in the saved
     * filter, typeURI is the resource resolved from it, value1 is the compared value, and value2
     * either closes a date range or feeds createAttributeValue for attribute types outside the
     * built-in ones.
     */
    static class AttributeFilter {
        String typeURI;
        String styleKey;
        String value1 = null;
        String value2 = null;
        public AttributeFilter() {

        }
        public void setValue1(String value1) {
            this.value1 = value1;
        }
        public void setValue2(String value2) {
            this.value2 = value2;
        }
        public void setTypeURI(String typeURI) {
            this.typeURI = typeURI;
        }
        public void setStyleKey(String styleKey) {
            this.styleKey = styleKey;
        }


    }


    /**
     * One grid column from a column element; every value is raw trimmed text, and setVisible uses
     * Boolean.valueOf, so only "true" in any letter case makes the column visible.
     */
    static class ColumnEntry {
        String width = null;
        String id = null;
        String namespace = null;
        Boolean visible;


        public ColumnEntry() {
        }

        public void setWidth(String width) {
            this.width = width;
        }

        public String getWidth() {
            return this.width;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public String getNamespace() {
            return this.namespace;
        }

        public void setVisible(String visible) {
            this.visible = Boolean.valueOf(visible);
        }

        public boolean getVisible() {
            return this.visible;
        }


    }

    /**
     * Text of the current element, appended by characters and cleared at the end of every element,
     * so a parent element's buffer holds only text that came after its last child closed.
     */
    StringBuilder stringContent = new StringBuilder();
    /**
     * isAttributeFilter gates the starts of value1, value2 and style key elements, so those only
     * count inside a filter element.
     */
    boolean isAttributeFilter = false;
    boolean isValue1 = false;
    boolean isValue2 = false;
    boolean isStyleKey = false;
    boolean isMimeType = false;
    boolean isColumn = false;
    boolean isUserFilter = false;
    boolean isAssociatedCollectionFilter = false;

    /**
     * Holders created when a filter or column starts and added to their list when it ends; the
     * setters in endElement write into whichever holder was created last.
     */
    AttributeFilter attrFilter;
    ColumnEntry columnEntry;

    /**
     * Defaults to ascending when no sort direction element is present; the same direction applies
     * to the group-by field and to the named sort field.
     */
    boolean sortAscending = true;
    String sortType = null;
    String sortName = null;
    String sortNamespace = null;
    String beforeDate = null;
    String afterDate = null;
    String filename = null;
    String groupBy = null;
    String associatedCollection = null;

    /**
     * Filled by endElement: tags and folders hold URLs already passed through the URL fixer, users
     * hold full user URIs, and mime types hold raw text.
     */
    List<AttributeFilter> attrFilterList;
    List<ColumnEntry> columnList;
    List<String> mimeTypeList;
    List<String> tagList;
    List<String> folderList;
    List<String> userList;

    /**
     * Maps five column and sort keywords, each in a leading-lowercase and a leading-uppercase
     * spelling, to well-known attribute definitions; keys match exactly, so a spelling such as
     * "NAME" goes through the namespace lookup instead.
     */
    private final Map<String, WellKnownAttributeDefinition> keywordMapping;
    private final AttributeGroupMappingAccessor attributeGroupMappingAccessor;
    /**
     * Base for user URIs and the source of scheme, host and port for the associated collection
     * URI.
     */
    private final String targetRepositoryBaseUri;
 
    /** Contains info we've narrowed down that represents the view */
    private GridView view;
    /**
     * Rewrites the relative tag and folder URLs read in endElement.
     */
    private UrlFixer urlFixer;


    public SavedFilterXMLFilter(XMLReader parent, AttributeGroupMappingAccessor attributeGroupMappingAccessor,
                                String targetRepositoryBaseUri, UrlFixer urlFixer) {
        super(parent);
        this.attributeGroupMappingAccessor = attributeGroupMappingAccessor;
        this.targetRepositoryBaseUri = targetRepositoryBaseUri;
       
        this.urlFixer = urlFixer;
        // Every op, field value and sequence built later is created on this view's model.
        view = new GridView(RRMViews.initialiseRRMModel());
        // Starts as public and is switched to collectionPublic when an associated collection
        // element ends.
        view.setScope("public"); //$NON-NLS-1$
        view.setOfType("GridView"); //$NON-NLS-1$

        // Lists start empty; the where clause adds a tag, folder, mime type or user condition only
        // when the matching list is not empty.
        attrFilterList = new ArrayList<AttributeFilter>();
        columnList = new ArrayList<ColumnEntry>();
        tagList = new ArrayList<String>();
        folderList = new ArrayList<String>();
        mimeTypeList = new ArrayList<String>();
        userList = new ArrayList<String>();
        keywordMapping = new HashMap<String, WellKnownAttributeDefinition>();
        keywordMapping.put("rrcID", Identifier); //$NON-NLS-1$
        keywordMapping.put("RrcID", Identifier); //$NON-NLS-1$
        keywordMapping.put("name", Title); //$NON-NLS-1$
        keywordMapping.put("Name", Title); //$NON-NLS-1$
        keywordMapping.put("lastModifiedBy", Contributor); //$NON-NLS-1$
        keywordMapping.put("LastModifiedBy", Contributor); //$NON-NLS-1$
        keywordMapping.put("lastModified", ModifiedOn); //$NON-NLS-1$
        keywordMapping.put("LastModified", ModifiedOn); //$NON-NLS-1$
        keywordMapping.put("type", ArtifactFormat); //$NON-NLS-1$
        keywordMapping.put("Type", ArtifactFormat); //$NON-NLS-1$

    }





    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if (FILTER.equals(qName)) {
            isAttributeFilter = true;
            attrFilter = new AttributeFilter();
        } else if (VALUE1.equals(qName) && isAttributeFilter) {
            isValue1 = true;
        } else if (VALUE2.equals(qName) && isAttributeFilter) {
            isValue2 = true;
        } else if (STYLE_KEY.equals(qName) && isAttributeFilter) {
            isStyleKey = true;
        } else if (MIME_TYPE.equals(qName)) {
            isMimeType = true;
        } else if (COLUMN.equals(qName)) {
            isColumn = true;
            columnEntry = new ColumnEntry();
        } else if (MODIFIED_USER.equals(qName)) {
            isUserFilter = true;
        } else if (ASSOCIATED_COLLECTION.equals(qName)) {
            isAssociatedCollectionFilter = true;
        }

        // Forwarding keeps the downstream handler seeing the same element stream.
        super.startElement(uri, localName, qName, atts);

    }



    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (FILTER.equals(qName)) {
            isAttributeFilter = false;
            // The holder is added even if some parts were never set, so its values may still be
            // null.
            attrFilterList.add(attrFilter);
        } else if (VALUE1.equals(qName) && isValue1) {
            attrFilter.setValue1(stringContent.toString().trim());
        } else if (VALUE2.equals(qName) && isValue2) {
            attrFilter.setValue2(stringContent.toString().trim());
        } else if (STYLE_KEY.equals(qName) && isStyleKey) {
            attrFilter.setStyleKey(stringContent.toString().trim());
            // Resolved as soon as the style key ends, so typeURI is ready when buildWhereExpr
            // looks up the attribute definition after the document ends.
            Resource attributeResource = attributeGroupMappingAccessor.getAttributeResource(getMigrationResource().getProjectTypeSystem(),
                                                                               attrFilter.styleKey);
            attrFilter.setTypeURI(attributeResource.toString());
        } else if (TAG.equals(qName)) {
            String relativeUrl = stringContent.toString().trim();
            // Occurrences of "../../" are changed to "../" before the URL is fixed up.
            String newRelativeString = relativeUrl.replace(UP_TWO_DIRS, UP_ONE_DIR);
			// Each tag element adds one URL, and all of them later go into a single "in" condition
			// on the navigation tag field.
			tagList.add(urlFixer.fixUrl(newRelativeString));
        } else if (FOLDER.equals(qName)) {
            String relativeUrl = stringContent.toString().trim();
            // Occurrences of "../../" are changed to "../" before the URL is fixed up.
            String newRelativeString = relativeUrl.replace(UP_TWO_DIRS, UP_ONE_DIR);
           // Each folder element adds an entry, but buildWhereExpr reads only the first one.
           folderList.add(urlFixer.fixUrl(newRelativeString));
        } else if (MIME_TYPE.equals(qName) && isMimeType) {
            isMimeType = false;
        } else if (TYPE.equals(qName)) {
            // Each type element adds its text as a mime type, whether or not it sits inside a mime
            // type element.
            mimeTypeList.add(stringContent.toString().trim());
        } else if (COLUMN.equals(qName)) {
            isColumn = false;
            // The column is kept even when hidden; hidden columns are skipped when client data and
            // select fields are built.
            columnList.add(columnEntry);
        } else if (NAMESPACE.equals(qName) && isColumn) {
            columnEntry.setNamespace(stringContent.toString().trim());
        } else if (ID.equals(qName) && isColumn) {
            columnEntry.setId(stringContent.toString().trim());
        } else if (WIDTH.equals(qName) && isColumn) {
            columnEntry.setWidth(stringContent.toString().trim());
        } else if (VISIBLE.equals(qName) && isColumn) {
            columnEntry.setVisible(stringContent.toString().trim());
        } else if (SORT_ASCENDING.equals(qName)) {
            // Boolean.valueOf gives false for any text other than "true" in some letter case,
            // including empty text.
            sortAscending = Boolean.valueOf(stringContent.toString().trim());
        } else if (SORT_NAMESPACE.equals(qName)) {
            sortNamespace = stringContent.toString().trim();
        } else if (SORT_NAME.equals(qName) || SORT.equals(qName)) {
            // Both the sort-name and the sort element write sortName, so whichever ends last wins.
            sortName = stringContent.toString().trim();
        } else if (SORT_TYPE.equals(qName)) {
            sortType = stringContent.toString().trim();
        } else if (MODIFIED_BEFORE.equals(qName)) {
            beforeDate = stringContent.toString().trim();
        } else if (MODIFIED_AFTER.equals(qName)) {
            afterDate = stringContent.toString().trim();
        } else if (MODIFIED_USER.equals(qName)) {
            isUserFilter = false;
        } else if (ASSOCIATED_COLLECTION.equals(qName)) {
            isAssociatedCollectionFilter = false;
            associatedCollection = stringContent.toString().trim();
            // Keeping the collection URI lets buildWhereExpr add a membership condition and lets
            // getView rebuild the title.
            view.setScope("collectionPublic"); //$NON-NLS-1$
        } else if (USERNAME.equals(qName)) {
            // Builds base + optional "/" + "users/" + name: a base "B" and a name "u1" give
            // "B/users/u1", and a base "B/" gives the same result.
            StringBuffer sb = new StringBuffer();
            sb.append(targetRepositoryBaseUri);
            if (!sb.toString().endsWith("/")) { //$NON-NLS-1$
                sb.append("/"); //$NON-NLS-1$
            }
            sb.append("users/"); //$NON-NLS-1$
            sb.append(stringContent.toString().trim());
            userList.add(sb.toString());
        } else if (RRC20toRRS30MigrationDelegate.DCQName.TITLE.equals(qName)) {
            // The title is wrapped in regex quote markers with doubled backslashes; getView
            // expects this prefix when it cuts an identifier out of the title.
            view.setTitle("\\\\Q" + stringContent.toString().trim() + "\\\\E"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (RRC20toRRS30MigrationDelegate.DCQName.DESCRIPTION.equals(qName)) {
            view.setDescription(stringContent.toString().trim());
        } else if (FILENAME.equals(qName)) {
            filename = stringContent.toString().trim();
        } else if (GROUP_BY.equals(qName)) {
            groupBy = stringContent.toString().trim();
        }

        // Clear the collected text for the next element.
        stringContent.setLength(0);
        // Forwarded after the buffer is cleared, so the downstream handler still receives the
        // element end unchanged.
        super.endElement(uri, localName, qName);

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one element's text in several chunks, so text is appended and only read
        // when the element ends.
        stringContent.append(ch, start, length);
        super.characters(ch, start, length);
    }



    @Override
    public void endDocument() throws SAXException {
        try {
            if (view.getDescription() == null) {
                // A single space stands in when the document had no description element.
                view.setDescription(" ");//$NON-NLS-1$
            }
            buildClientData();
            RqlQuery rowQueryExpr = buildRqlQuery();
            view.setRowQuery(rowQueryExpr);
            super.endDocument();
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }

    /**
     * Builds three parallel arrays with one entry per visible column in document order, each typed
     * "s". Keyword ids use well-known definition URIs; other ids resolve namespace + "#" + id
     * through the accessor, so namespace "N" and id "p" look up "N#p". If columns exist but none
     * is visible the arrays stay empty; the defaults apply only when the document had no column
     * elements.
     */
    private void buildClientData() throws Exception {

        List<String> columnWidth = new ArrayList<String>();
        List<String> columnUri = new ArrayList<String>();
        List<String> columnType = new ArrayList<String>();

        if (!columnList.isEmpty()) {
            for (ColumnEntry columnEntry : columnList) {
                if (columnEntry.getVisible()) {
                    columnWidth.add(columnEntry.getWidth());
                    columnType.add("s"); //$NON-NLS-1$
                    //if it is in our keywords, handle using well known definition URIs
                    if (keywordMapping.containsKey(columnEntry.id)) {
                        columnUri.add(getWellKnownAttributeDefinitionURI(keywordMapping.get(columnEntry.id)));
                    } else {
                        String typeUri = columnEntry.namespace + "#" + columnEntry.id; //$NON-NLS-1$
                        Resource typeResource = attributeGroupMappingAccessor.getAttributeResource(getMigrationResource().getProjectTypeSystem(),
                                                                           typeUri);
                        columnUri.add(typeResource.toString());
                    }
                }
            }
        } else {
            // Defaults are identifier, title, type, contributor and modified, with widths 25, 105,
            // 56, 79 and 102.
            columnWidth.add("25"); //$NON-NLS-1$
            columnType.add("s"); //$NON-NLS-1$
            columnUri.add("http://purl.org/dc/terms/identifier"); //$NON-NLS-1$
            columnWidth.add("105"); //$NON-NLS-1$
            columnType.add("s"); //$NON-NLS-1$
            columnUri.add("http://purl.org/dc/terms/title");  //$NON-NLS-1$
            columnWidth.add("56"); //$NON-NLS-1$
            columnType.add("s"); //$NON-NLS-1$
            columnUri.add("http://www.ibm.com/xmlns/rdm/rdf/ofType"); //$NON-NLS-1$
            columnWidth.add("79"); //$NON-NLS-1$
            columnType.add("s"); //$NON-NLS-1$
            columnUri.add("http://purl.org/dc/terms/contributor");  //$NON-NLS-1$
            columnWidth.add("102"); //$NON-NLS-1$
            columnType.add("s"); //$NON-NLS-1$
            columnUri.add("http://purl.org/dc/terms/modified");   //$NON-NLS-1$
        }

        // The three arrays share indexes, so entry i of each describes the same column.
        view.setClientData(columnUri.toArray(new String[columnUri.size()]),
                           columnType.toArray(new String[columnType.size()]),
                           columnWidth.toArray(new String[columnWidth.size()]));
    }

    /**
     * Shorthand that compares the attribute field against value1.
     */
    private Op buildOp(Op op, AttributeFilter filter) {
        return buildOp(op, filter, filter.value1);
    }

    /**
     * Builds a condition on field <typeURI> of object R1; the field goes to setE1 and the given
     * value to setE2, and the caller sets the operator afterwards.
     */
    private Op buildOp(Op op, AttributeFilter filter, String opValue) {
        FieldValue value = new FieldValue(view.getModel());
        value.setObject("R1"); //$NON-NLS-1$
        value.setField("<" + filter.typeURI + ">"); //$NON-NLS-1$ //$NON-NLS-2$
        op.setE1(value);
        op.setE2(opValue);
        return op;
    }

    /**
     * A single date, or a range whose two ends are equal, becomes one "=" condition; distinct ends
     * become ">=" on value1 and "<=" on value2, both added to the where clause. Both ends are
     * converted first, so a value that does not parse fails the whole document.
     */
    private List<Op> buildDateAttrOps(AttributeFilter filter) throws Exception {
        List<Op> ops = new ArrayList<Op>();

        if (filter.value2 == null || filter.value2.equals(filter.value1)) {
            Op newOp = buildOp(new GenericOp(view.getModel()), filter, convertDateAttributeValue(filter.value1));
            newOp.setOp("="); //$NON-NLS-1$
            ops.add(newOp);
        } else {
            Op newOp = buildOp(new GenericOp(view.getModel()), filter, convertDateAttributeValue(filter.value1));
            newOp.setOp(">="); //$NON-NLS-1$
            ops.add(newOp);
            newOp = buildOp(new GenericOp(view.getModel()), filter, convertDateAttributeValue(filter.value2));
            newOp.setOp("<="); //$NON-NLS-1$
            ops.add(newOp);
        }

        return ops;
    }

    //in 2.0, date was represented as MM/dd/yyyy
    //in 3.0, date is represented as yyyy-MM-dd
    //convert to rdm 3.0 format
    private static DateFormat DATE_ATTRIBUTE_FORMAT_2X = new SimpleDateFormat("MM/dd/yyyy"); //$NON-NLS-1$
    private static DateFormat DATE_ATTRIBUTE_FORMAT_3X = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$

    /**
     * Parses month/day/year text and writes it back as year-month-day; both formatters are static
     * and shared by all instances.
     */
    private static String convertDateAttributeValue(String rrc20Value) throws Exception {
        Date date = DATE_ATTRIBUTE_FORMAT_2X.parse(rrc20Value);
        return DATE_ATTRIBUTE_FORMAT_3X.format(date);
    }

    /**
     * Builds where, select and sort in that order on the view's model; endDocument stores the
     * result as the view's row query.
     */
    private RqlQuery buildRqlQuery() throws Exception {
        RqlQuery query = new RqlQuery(view.getModel());
        query.setWhere(buildWhereExpr());
        query.setSelect(buildSelectExpr());
        query.setSort(buildSortExpr());
        return query;
    }

    /**
     * For each filter the attribute definition is fetched and its range compared with the
     * well-known String, Integer, Float, Date and Boolean types; the first match picks the
     * condition. After the filters, conditions for collection, filename, before and after dates,
     * tags, folder, mime types and user are appended in that order, each only when its data is
     * present.
     */
    private WhereExpr buildWhereExpr() throws Exception {
        WhereExpr where = new WhereExpr(view.getModel());
        for (AttributeFilter attrFilter : attrFilterList) {
            Resource attributeResource = getMigrationResource().getProjectTypeSystem().getAttributeDefinition(getHttpContext(),
                                                                                   attrFilter.typeURI);

            Statement rangeStatement = attributeResource.getProperty(RRMType.range);
            // The attribute definition must carry a range property, as its object is read without
            // a check.
            String range = rangeStatement.getObject().toString();
            if (range.equals(getMigrationResource().getProjectTypeSystem().getWellKnownAttributeType(RRMType.WellKnownAttributeType.String,
                                                                                       getHttpContext()).getURI())) {
                // String attributes become a case-insensitive contains match: value1 "ab" turns
                // into a quoted pattern of any text, then ab between regex quote markers, then any
                // text. value1 is overwritten with the pattern, so running this method a second
                // time would wrap it again.
                String newValue = "\"^.*\\\\Q" + attrFilter.value1 + "\\\\E.*$\""; //$NON-NLS-1$ //$NON-NLS-2$
                attrFilter.setValue1(newValue);
                MatchesOp newOp = (MatchesOp) this.buildOp(new MatchesOp(view.getModel()), attrFilter);
                newOp.setFlags("\"i\""); //$NON-NLS-1$
                where.addOp(newOp);
            } else if (range.equals(getMigrationResource().getProjectTypeSystem()
                                                                                   .getWellKnownAttributeType(RRMType.WellKnownAttributeType.Integer,
                                                                                       getHttpContext()).getURI())) {
                // Integer, Float and Boolean attributes each compare value1, as the text read from
                // the document, with "=".
                Op newOp = this.buildOp(new GenericOp(view.getModel()), attrFilter);
                newOp.setOp("="); //$NON-NLS-1$
                where.addOp(newOp);
            } else if (range.equals(getMigrationResource().getProjectTypeSystem().getWellKnownAttributeType(RRMType.WellKnownAttributeType.Float,
                                                                                       getHttpContext()).getURI())) {
                Op newOp = this.buildOp(new GenericOp(view.getModel()), attrFilter);
                newOp.setOp("="); //$NON-NLS-1$
                where.addOp(newOp);
            } else if (range.equals(getMigrationResource().getProjectTypeSystem().getWellKnownAttributeType(RRMType.WellKnownAttributeType.Date,
                                                                                       getHttpContext()).getURI())) {
                List<Op> newOps = this.buildDateAttrOps(attrFilter);
                for (Op newOp : newOps) {
                    where.addOp(newOp);
                }
            } else if (range.equals(getMigrationResource().getProjectTypeSystem().getWellKnownAttributeType(RRMType.WellKnownAttributeType.Boolean,
                                                                                       getHttpContext()).getURI())) {
                Op newOp = this.buildOp(new GenericOp(view.getModel()), attrFilter);
                newOp.setOp("="); //$NON-NLS-1$
                where.addOp(newOp);
            } else {
                // Any other attribute type is matched with "in"
                InOp newOp = new InOp(view.getModel());
                FieldValue value = new FieldValue(view.getModel());
                value.setObject("R1"); //$NON-NLS-1$
                value.setField("<" + attrFilter.typeURI + ">"); //$NON-NLS-1$//$NON-NLS-2$
                newOp.setE1(value);
                Attribute attributeValue = attributeGroupMappingAccessor.createAttributeValue(getMigrationResource(),
                                                                               attrFilter.styleKey, attrFilter.value2);
                Seq seq = view.getModel().createSeq();
                seq.add(new PropertyImpl(attributeValue.getAttrValue()));
                newOp.setE2(seq);
                where.addOp(newOp);
            }
        }

        // The collection URI keeps its path and fragment but takes its scheme, host and port from
        // the target repository base URI.
        if (associatedCollection != null) {
         

            MemberOp newOp = new MemberOp(view.getModel());
            newOp.setObject("R1");//$NON-NLS-1$
            // Malformed text makes URI.create throw and the URI constructor can throw
            // URISyntaxException; either ends in endDocument's SAXException. User info and query
            // are left out, and a base without a port yields -1, which the constructor omits.
            URI targetRepositoryBaseUriUri = URI.create(targetRepositoryBaseUri);
            URI associatedCollectionUri = URI.create(associatedCollection);
            newOp.setCollection("" + '<' + new URI(targetRepositoryBaseUriUri.getScheme(), //$NON-NLS-1$
                                                   null,
                                                   targetRepositoryBaseUriUri.getHost(),
                                                   targetRepositoryBaseUriUri.getPort(),
                                                   associatedCollectionUri.getPath(),
                                                   null,
                                                   associatedCollectionUri.getFragment()).toString() + '>'); 
            where.addOp(newOp);
        }

        if (filename != null) {
            // Same contains pattern as for string attributes, matched case-insensitively against
            // the title definition rather than a file name field.
            String newValue = "\"^.*\\\\Q" + filename + "\\\\E.*$\""; //$NON-NLS-1$ //$NON-NLS-2$
            MatchesOp newOp = new MatchesOp(view.getModel());
            FieldValue value = new FieldValue(view.getModel());
            value.setObject("R1"); //$NON-NLS-1$
            value.setField("<" + getWellKnownAttributeDefinitionURI(Title) + ">"); //$NON-NLS-1$ //$NON-NLS-2$
            newOp.setE1(value);
            newOp.setE2(newValue);
            newOp.setFlags("\"i\""); //$NON-NLS-1$
            where.addOp(newOp);

        }

        // Dates here use the "MMM d, yyyy" form, such as "Mar 5, 2009", and are compared against
        // the modified attribute. The calendar is reused for the after date after the before value
        // has already been turned into a string.
        DateFormat df = new SimpleDateFormat("MMM d, yyyy"); //$NON-NLS-1$
        // Parsing uses the JVM default locale for month names and the default time zone, so each
        // bound is midnight at the start of the named day, written as XSD dateTime text.
        Calendar calendar = Calendar.getInstance();
        if(beforeDate!=null) {
            Op beforeOp = new GenericOp(view.getModel());
            beforeOp.setOp("<="); //$NON-NLS-1$

            FieldValue value = new FieldValue(view.getModel());
            value.setObject("R1"); //$NON-NLS-1$
            value.setField("<" + getWellKnownAttributeDefinitionURI(ModifiedOn) + ">"); //$NON-NLS-1$ //$NON-NLS-2$
            beforeOp.setE1(value);
            calendar.setTime(df.parse(beforeDate));
            XSDDateTime beforeDateTime = new XSDDateTime(calendar);
            // The before date becomes an inclusive upper bound on the modified attribute.
            beforeOp.setE2(beforeDateTime.toString());
            where.addOp(beforeOp);
        }

            if(afterDate!=null) {
                Op afterOp = new GenericOp(view.getModel());
                afterOp.setOp(">="); //$NON-NLS-1$

                FieldValue afterValue = new FieldValue(view.getModel());
                afterValue.setObject("R1"); //$NON-NLS-1$
                afterValue.setField("<" + getWellKnownAttributeDefinitionURI(ModifiedOn) + ">"); //$NON-NLS-1$ //$NON-NLS-2$
                afterOp.setE1(afterValue);
                calendar.setTime(df.parse(afterDate));
                XSDDateTime afterDateTime = new XSDDateTime(calendar);
                // The after date becomes an inclusive lower bound on the same attribute; with both
                // present the where clause holds two conditions.
                afterOp.setE2(afterDateTime.toString());
                where.addOp(afterOp);
            }

        // All tags go into one sequence, so a single "in" condition lists every tag read from the
        // document.
        if (!tagList.isEmpty()) {
            InOp newOp = new InOp(view.getModel());
            FieldValue value = new FieldValue(view.getModel());
            value.setObject("R1"); //$NON-NLS-1$
            value.setField("<http://com.ibm.rdm/navigation#tag>"); //$NON-NLS-1$
            newOp.setE1(value);
            Seq seq = view.getModel().createSeq();
            for (String tag : tagList) {
                seq.add(new PropertyImpl(tag));
            }

            newOp.setE2(seq);
            where.addOp(newOp);
        }

        if (!folderList.isEmpty()) {
            InOp newOp = new InOp(view.getModel());
            FieldValue value = new FieldValue(view.getModel());
            value.setObject("R1"); //$NON-NLS-1$
            value.setField("<http://com.ibm.rdm/navigation#parent>"); //$NON-NLS-1$
            newOp.setE1(value);
            Seq seq = view.getModel().createSeq();
			String folderUrl = null;
			// Only the first folder is used; the literal "root" is replaced by the project's root
			// folder URL from the IFolderHelper service on the HTTP context.
			if ((folderList.get(0)).equals("root")) { //$NON-NLS-1$
				folderUrl = this.getHttpContext()
						.getService(IFolderHelper.class)
						.getRootFolder(getMigrationResource()
								.getProjectTypeSystem().getProjectUrl(),
										getHttpContext());
			} else {
				folderUrl = folderList.get(0);
			}

			seq.add(new PropertyImpl(folderUrl));

			newOp.setE2(seq);
			where.addOp(newOp);
		}

		if (!mimeTypeList.isEmpty()) {
			// Where the saved search mentions "image/" or "video/",
			// all of the specific mime type strings are used.

			FormatOp newOp = new FormatOp(view.getModel());
			// The format condition takes the object name R1 directly, unlike the other conditions,
			// which take a field value.
			newOp.setE1("R1"); //$NON-NLS-1$

			Seq seq = view.getModel().createSeq();
			// The mapped values are already quoted, so they are added to the sequence as they are.
			List<String> mappedMimeTypes = mapMimeTypes(mimeTypeList);
			for (String mimeType : mappedMimeTypes) {
				seq.add(mimeType);
			}

			newOp.setE2(seq);
			where.addOp(newOp);
		}

		if (!userList.isEmpty()) {
			InOp newOp = new InOp(view.getModel());
			FieldValue value = new FieldValue(view.getModel());
			value.setObject("R1"); //$NON-NLS-1$
			value.setField("<"+getWellKnownAttributeDefinitionURI(Contributor)+">"); //$NON-NLS-1$ //$NON-NLS-2$
			newOp.setE1(value);

			Seq seq = view.getModel().createSeq();
			// Only the first user URI goes into the condition, which is matched against the
			// contributor definition.
			seq.add(new PropertyImpl(userList.get(0)));


			newOp.setE2(seq);
			where.addOp(newOp);
		}


		return where;
	}

	/**
	 * Maps the saved filter's mime types to quoted query values, without duplicates.
	 */
	private List<String> mapMimeTypes(List<String> mimeTypeList) {

		// Put all mapped values (if mapping exists) or original
		// mime types into this set for tracking purposes
		Set<String> mappedMimeTypes = new HashSet<String>();
		// What will actually get returned to the query.
		List<String> mappedList = new ArrayList<String>();

		// The set tracks what has been added: the literal for types without a known content type,
		// and the artifact format name for mapped types. Input "image/" twice adds the six quoted
		// image types once; two mime types that map to one artifact format add that format name
		// once.
		for (String mimeType : mimeTypeList) {
			// A null result means the literal does not match any known content type.
			HttpContentTypes contentType = HttpContentTypes.findByMimeTypeLiteral(mimeType);
			if (contentType == null) {
				// This type is not in RRS. so, if we need to, add it back to the
				// query.
				if (mappedMimeTypes.contains(mimeType)) {
					continue;
				}

				// The generic prefixes expand into every specific type listed in the constants;
				// any other unknown literal is kept as is.
				if (IMAGE_MIME_TYPE.equals(mimeType)) {
					mappedList.add(QUOTE + IMAGE_BMP + QUOTE);
					mappedList.add(QUOTE + IMAGE_GIF + QUOTE);
					mappedList.add(QUOTE + IMAGE_JPEG + QUOTE);
					mappedList.add(QUOTE + IMAGE_PNG + QUOTE);
					mappedList.add(QUOTE + IMAGE_EMF + QUOTE);
					mappedList.add(QUOTE + IMAGE_ICON + QUOTE);
				} else if (VIDEO_MIME_TYPE.equals(mimeType)) {
					mappedList.add(QUOTE + VIDEO_MP4 + QUOTE);
					mappedList.add(QUOTE + VIDEO_MPG + QUOTE);
					mappedList.add(QUOTE + VIDEO_QT + QUOTE);
					mappedList.add(QUOTE + VIDEO_MS + QUOTE);
					mappedList.add(QUOTE + VIDEO_SGI + QUOTE);
				} else {
					mappedList.add(QUOTE + mimeType + QUOTE);
				}
				mappedMimeTypes.add(mimeType);
				continue;
			}
			// If we have a mapping for this mime type in RRS 3.0
			// check that we haven't already added the mapping.
			String thisArtifactFormat = this.getArtifactFormatForMimeType(this.getMigrationResource(), contentType);
			// A content type with an artifact format is replaced by the format name, so the
			// condition lists formats rather than mime types.
			if (thisArtifactFormat != null) {
				if (mappedMimeTypes.contains(thisArtifactFormat)) {
					continue;
				}

				mappedMimeTypes.add(thisArtifactFormat);
				mappedList.add(QUOTE + thisArtifactFormat + QUOTE);

			} else {
				// If this mimeType is simply thrown into our saved search
				// verbatim, check that the literal mime type has not already
				// be added to the list
				if (mappedMimeTypes.contains(mimeType)) {
					continue;
				}
				// A known content type without an artifact format goes in as its quoted literal.
				mappedList.add(QUOTE + mimeType + QUOTE);
			}

		}

		return mappedList;
	}


	private String getArtifactFormatForMimeType(MigrationResource migrationResource,
            HttpContentTypes mimeType) {
        // Looks the content type up in the static mapping; returns null when there is no entry or
        // the entry has no artifact format, otherwise the format constant's name, and rethrows any
        // other exception unchecked.
        RRC20toRRS30MigrationDelegate.TypeMapping typeMapping = RRC20toRRS30MigrationDelegate.MIME_TYPE_MAPPING.get(mimeType);
        if(typeMapping==null){
            return null;
        }
        try {
                  return typeMapping.artifactFormat==null ? null : typeMapping.artifactFormat.name();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Starts from ten fixed fields and then adds each visible column whose id is not a keyword,
     * resolved from namespace + "#" + id exactly as in buildClientData.
     */
    private SelectExpr buildSelectExpr() throws Exception {
        SelectExpr select = new SelectExpr(view.getModel());
        List<FieldValue> selectFields = new ArrayList<FieldValue>();

        // add well known values
        selectFields.add(createSelectEntry("http://purl.org/dc/terms/title")); //$NON-NLS-1$
        selectFields.add(createSelectEntry("http://purl.org/dc/terms/created")); //$NON-NLS-1$
        selectFields.add(createSelectEntry("http://purl.org/dc/terms/modified")); //$NON-NLS-1$
        selectFields.add(createSelectEntry("http://purl.org/dc/terms/contributor")); //$NON-NLS-1$
        selectFields.add(createSelectEntry("http://purl.org/dc/terms/identifier")); //$NON-NLS-1$
        selectFields.add(createSelectEntry("http://purl.org/dc/terms/creator")); //$NON-NLS-1$
        selectFields.add(createSelectEntry("http://www.ibm.com/xmlns/rdm/types/ArtifactFormat")); //$NON-NLS-1$
        selectFields.add(createSelectEntry("http://www.ibm.com/xmlns/rdm/rdf/wrappedResourceURI"));//$NON-NLS-1$
        selectFields.add(createSelectEntry("http://galbenia.net/xmlns/foundation/1.0/etag"));//$NON-NLS-1$
        selectFields.add(createSelectEntry("http://www.ibm.com/xmlns/rdm/rdf/ofType"));//$NON-NLS-1$


        if (!columnList.isEmpty()) {
            for (ColumnEntry columnEntry : columnList) {
                if (columnEntry.getVisible()) {
                    //lets not add well knowns again
                    if (!keywordMapping.containsKey(columnEntry.id)) {
                        String typeUri = columnEntry.namespace + "#" + columnEntry.id; //$NON-NLS-1$
                        Resource typeResource = attributeGroupMappingAccessor.getAttributeResource(getMigrationResource().getProjectTypeSystem(),
                                                                           typeUri);
                        selectFields.add(createSelectEntry(typeResource.toString()));
                    }
                }
            }
        }

        select.setFields(selectFields);
        return select;
    }

    /**
     * Asks the project type system for the well-known definition and returns its URI; used for
     * keyword columns, group-by, and the filename, date and user conditions.
     */
    private String getWellKnownAttributeDefinitionURI(WellKnownAttributeDefinition attrDefinition) throws Exception {
        return getMigrationResource().getProjectTypeSystem().getWellKnownAttributeDefinition(attrDefinition,
                                                                            getHttpContext()).getURI();
    }

    /**
     * Wraps the URI in angle brackets as a field of object R1, the same form the where conditions
     * use.
     */
    private FieldValue createSelectEntry(String value) {
        FieldValue field = new FieldValue(view.getModel());
        field.setObject("R1"); //$NON-NLS-1$
        field.setField("<"+value+">"); //$NON-NLS-1$ //$NON-NLS-2$
        return field;
    }

    /**
     * The group-by field, if any, is added before the named sort field, so rows are ordered by
     * group first; both use the one sortAscending direction.
     */
    private SortExpr buildSortExpr() throws Exception {
        SortExpr sort = new SortExpr(view.getModel());
        OrderedFieldValue ofv = null;

        //if sorted on sortGroup, do the group sort first, then secondary sort
        if (groupBy != null && !groupBy.equals("noGroup")) { //$NON-NLS-1$
            ofv = new OrderedFieldValue(view.getModel());
            if (sortAscending) {
                ofv.setOrder("asc"); //$NON-NLS-1$
            } else {
                ofv.setOrder("desc"); //$NON-NLS-1$
            }
            String value = getWellKnownAttributeDefinitionURI(this.keywordMapping.get(groupBy));
            FieldValue fv = new FieldValue(view.getModel());
            fv.setObject("R1"); //$NON-NLS-1$
            fv.setField("<"+value+">"); //$NON-NLS-1$ //$NON-NLS-2$
            ofv.setField(fv);
            // Only the group field has setNot set to "true"; the named sort field leaves it unset.
            ofv.setNot("true"); //$NON-NLS-1$
            sort.addField(ofv);
        }

        if (sortName != null) {
            ofv = new OrderedFieldValue(view.getModel());
            if (sortAscending) {
                ofv.setOrder("asc"); //$NON-NLS-1$
            } else {
                ofv.setOrder("desc"); //$NON-NLS-1$
            }

            String value = null;
            //if it is in our keywords, handle using well known definition URIs
            if (!keywordMapping.containsKey(sortName)) {
                // A name outside the keywords resolves sortNamespace + "#" + sortName through the
                // accessor, so namespace "N" and name "p" look up "N#p".
                String typeUri = sortNamespace + "#" + sortName; //$NON-NLS-1$
                Resource typeResource = attributeGroupMappingAccessor.getAttributeResource(getMigrationResource().getProjectTypeSystem(),
                                                                   typeUri);
                value = typeResource.toString();
            } else {

                // Lowercase "type" sorts on the ofType URI, while "Type" goes through
                // keywordMapping to the ArtifactFormat definition.
                if (sortName.equals("type")) { //$NON-NLS-1$
                    value = "http://www.ibm.com/xmlns/rdm/rdf/ofType"; //$NON-NLS-1$
                } else {
                    value = getWellKnownAttributeDefinitionURI(this.keywordMapping.get(sortName));
                }
            }
            FieldValue fv = new FieldValue(view.getModel());
            fv.setObject("R1"); //$NON-NLS-1$
            fv.setField("<"+value+">"); //$NON-NLS-1$ //$NON-NLS-2$
            ofv.setField(fv);
            sort.addField(ofv);
        }

        return sort;
    }


    /**
     * For a collection filter the title is replaced by a localized message carrying an identifier
     * cut from the current title, starting four characters after the first underscore and ending
     * at the next one: a title read as backslash, backslash, Q, then "SF_xyzABC_1" yields "ABC".
     * If no identifier can be cut, the exception is swallowed and the title stays as it was.
     */
    public View getView() {
        if (associatedCollection != null) {
            //for a collection filter, rebuild the title from the identifier found in the filter's title
            try {
                String title = view.getTitle();
                int underscoreIndex = title.indexOf('_');
                String identifier = title.substring(underscoreIndex+4,title.indexOf('_',underscoreIndex+1));
                view.setTitle("\\\\Q"+NLS.bind(Messages.SavedFilterXMLFilter_collectionSavedFilterTitle, new String[]{identifier})+"\\\\E"); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (Exception ex) {
                // the title is left unchanged
            }
        }
        return view;
    }

}
