/*
 * Converts one saved view into a GridView and posts it to the views service. The view's query
 * comes from a QueryDefs.XML document. call() runs tranformView, which finds the QUERYDEF element
 * whose ID matches the view, splits its query string on spaces and passes tokens to buildAttrType,
 * buildCriteria, buildRelCriteria and buildSort. Those builders pull further tokens from the same
 * StringTokenizer and add IS, IN, MATCHES, EXISTS, LINKS and comparison ops to one shared
 * WhereExpr; they also share a GUID-to-label map and the nextRLabelCount counter, which hands out
 * the labels R1, R2 and so on. Tree views then get a link query, and persistView adds the display
 * columns, posts the RDF and stores the created view's Location in migratedData. Any exception
 * ends the task with false and is recorded through addException.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.View;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.rrs.migration.BaseTransformationTask;
import com.ibm.rdm.fronting.server.rrs.views.ViewPostRequest;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.SortExpr;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.ExistsOp;
import com.ibm.rdm.rql.expr.op.GenericOp;
import com.ibm.rdm.rql.expr.op.InOp;
import com.ibm.rdm.rql.expr.op.IsOp;
import com.ibm.rdm.rql.expr.op.LinksOp;
import com.ibm.rdm.rql.expr.op.MatchesOp;
import com.ibm.rdm.rql.expr.op.RolesOp;
import com.ibm.rdm.rql.expr.value.ConstraintLinkOption;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.LinkOption;
import com.ibm.rdm.rql.expr.value.OrderedFieldValue;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Each instance works on a single view, and its label and link counters are never reset, so one
 * instance serves one call.
 */
public class ReqProQueryDefsMigrationTask extends BaseTransformationTask implements Callable<Boolean>
{

    /**
     * Path suffixes appended after "/" to the trace link type URL: OUT_DIR serves traced-to
     * columns and forward tree views, IN_DIR serves traced-from columns and all other tree views.
     */
    protected static final String OUT_DIR = "out";
    protected static final String IN_DIR = "in";

    /**
     * Outer execution context: it supplies the command runner in persistView and the well-known
     * attribute lookups in setViewColumns, while the POST itself runs under the separate context
     * built in persistView.
     */
    protected final IInternalHttpServiceExecutionContext context;
    
    /**
     * Predicate URIs for the column metadata written into the view's client data, each formed by
     * appending a local name to the view-data namespace URL.
     */
    private final String RRM_CLIENT_DATA_Grid_Column = XmlNamespaces.RRMViewData.getURL() + "gridColumn";
    private final String RRM_CLIENT_DATA_Col_Type = XmlNamespaces.RRMViewData.getURL() + "colType";
    private final String RRM_CLIENT_DATA_Col_Uri = XmlNamespaces.RRMViewData.getURL() + "colURI";
    private final String RRM_CLIENT_DATA_Col_Width = XmlNamespaces.RRMViewData.getURL() + "colWidth";
    private final String RRM_CLIENT_DATA_ExpansionLevel = XmlNamespaces.RRMViewData.getURL() + "expansionLevel";
    /**
     * Datatype URIs for typed literals: colType values are written as xsd:string, column widths
     * and the expansion level as xsd:int.
     */
    private final String XSD_String = XmlNamespaces.Xsd.getURL() + "string";
    private final String XSD_Int = XmlNamespaces.Xsd.getURL() + "int";
    
    /**
     * Results of earlier migration steps shared with this task: GUID-to-URL maps, package and user
     * maps, date field lists, the type system and the parsed QueryDefs document; this task also
     * writes warnings and the created view's URL back into it.
     */
    protected final ReqProProjectMigrationResults migratedData;
    private final View reqProView;
    private static Log logger = LogFactory.getLog(ReqProQueryDefsMigrationTask.class);
    private final IInternalDomainService domainService;
    /**
     * Source of generated labels: each new label is "R" plus the incremented value, so the first
     * one handed out is R1, and because it is never reset every label stays unique across all
     * builder calls of the instance.
     */
    int nextRLabelCount = 0;
    /**
     * Incremented each time a LINKS op is built, in buildRelCriteria and
     * buildLinkCriteriaForTraceTree.
     */
    Integer linkCount = 0;

    // ReqPro system attribute GUIDs
    private static String gc_sKey_GUID = "{B9FA1571-4209-11D4-9A75-0010A4F40007}";
    /**
     * These fixed system attribute GUIDs are compared by exact, case-sensitive string equality,
     * braces included, against GUIDs cut out of the query text and view properties, so only that
     * exact form matches.
     */
    private static String gc_sTag_GUID = "{B9FA1572-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sRooTTagNum_GUID = "{B9FA1573-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sText_GUID = "{B9FA1574-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sAuthorName_GUID = "{B9FA1575-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sAuthorKey_GUID = "{B9FA1576-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sAuthor_GUID = "{B9FA1577-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sLocationName_GUID = "{B9FA1578-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sLocationKey_GUID = "{B9FA1579-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sLocation_GUID = "{B9FA157A-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sRevision_GUID = "{B9FA157B-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sReason_GUID = "{B9FA157C-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sDiscussionKey_GUID = "{B9FA157D-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sDiscussionStatus_GUID = "{B9FA157E-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sKeyScalar_GUID = "{B9FA157F-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sHierLevel_GUID = "{B9FA1580-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sDateTime_GUID = "{B9FA1581-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sBookmarkName_GUID = "{B9FA1582-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sName_GUID = "{B9FA1584-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sTracedTo_GUID = "{B9FA1586-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sTracedFrom_GUID = "{B9FA1587-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sStatus_GUID = "{B9FA1588-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sDirectOnly_GUID = "{B9FA1589-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sPackageName_GUID = "{B9FA1591-4209-11D4-9A75-0010A4F40007}";
    private static String gc_sSuspectDateTime_GUID = "{B9FA1592-4209-11D4-9A75-0010A4F40007}";
    /**
     * Holds the same value as gc_sDateTime_GUID, so a lookup of that GUID in UnsupportedSysAttrs
     * returns whichever of the two entries is declared first.
     */
    private static String gc_sRevDate_GUID = "{B9FA1581-4209-11D4-9A75-0010A4F40007}";
    
    public ReqProQueryDefsMigrationTask(
            IInternalHttpServiceExecutionContext context, 
            Writer statusWriter, 
            ReqProProjectMigrationResults migratedData,
            View reqProView,
            IInternalDomainService domainService)
    {
        // The base task keeps the status writer and collects the exceptions passed to
        // addException.
        super(statusWriter);
        this.context = context;
        this.migratedData = migratedData;
        this.reqProView = reqProView;
        this.domainService = domainService;
    }

    /**
     * Returns true whenever tranformView completes, including when no matching query def or query
     * string exists and nothing is posted. Every Exception is logged at debug level, recorded with
     * addException and turned into false, so callers must read the result or the recorded
     * exceptions, since nothing is thrown from here.
     */
    public Boolean call() 
    {
        boolean retVal = false;
        try
        {
            tranformView();
            retVal = true;
        }
        catch(Exception e)
        {
            logger.debug("Exception occurred while transforming the querydefs", e);
            this.addException(e);
            retVal = false;
        }
        
        return retVal;
    }
    
    /**
     * Returns the URL mapped to the GUID, or null when the GUID is unknown. The read holds the
     * map's own monitor, so it is ordered with any other code that synchronizes on the same map
     * instance.
     */
    private String getRRSUrlForGUID(Map<String, String>requirementGUIDMap, String GUID)
    {
        String url = null;
        synchronized(requirementGUIDMap)
        {
            url = requirementGUIDMap.get(GUID);
        }
        return url;
    }
    
    /**
     * The path gets a separator only when baselineLocation lacks one, and then QueryDefs.XML is
     * appended, so "base" and "base/" both give "base/QueryDefs.XML" where the separator is "/".
     * Parser configuration, parse and I/O failures all propagate to the caller.
     */
    public static Document getQueryDefsDoc(String baselineLocation) throws 
                        ParserConfigurationException, SAXException, IOException
    {
        String queryDefsLocation = baselineLocation;
      
        // Checking the trailing separator first avoids a doubled separator when the caller already
        // supplied one.
        queryDefsLocation = queryDefsLocation.endsWith(File.separator) ? queryDefsLocation : queryDefsLocation + File.separator;        
        queryDefsLocation = queryDefsLocation + "QueryDefs.XML";
        
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs from the imported file
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Entity references stay as reference nodes instead of being replaced by their text.
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
        return docBuilder.parse(queryDefsLocation);
    }
    
    /**
     * Maps a system column tag from the view properties to a well-known attribute by
     * case-insensitive whole-string comparison, so "UNIQUEID" also gives Identifier. Any other tag
     * gives null, and setViewColumns then tries getDisplayColURLForWellKnownLinkType. The
     * "author:" case only matches a tag that carries the trailing colon.
     */
    private RRMType.WellKnownAttributeDefinition getWellKnownAttrDef (String reqProSystemTag)
    {
        RRMType.WellKnownAttributeDefinition retDef = null;
        
        if (reqProSystemTag.compareToIgnoreCase("uniqueID") == 0)
            retDef = RRMType.WellKnownAttributeDefinition.Identifier;
        else if (reqProSystemTag.compareToIgnoreCase("author:") == 0)
            retDef  = RRMType.WellKnownAttributeDefinition.Creator;
        else if (reqProSystemTag.compareToIgnoreCase("timeStamp") == 0)
            retDef = RRMType.WellKnownAttributeDefinition.ModifiedOn;
        return retDef;
    }
    
    /**
     * Gives the link column URI for the trace tags: with trace link type URL U, "traceFromTags"
     * yields "U/in" and "traceToTags:", colon included, yields "U/out". Any other tag yields null,
     * and no column is added for it.
     */
    private String getDisplayColURLForWellKnownLinkType (String reqProSystemTag, IProjectTypeSystem typeSystem)
    {
        String retDef = null;
        
        if (reqProSystemTag.compareToIgnoreCase("traceFromTags") == 0 )
        {
            String urlForTraceLinkType = migratedData.getUrlForTraceLinkType(); 
            retDef = urlForTraceLinkType + "/" + IN_DIR;
            
        }
        else if (reqProSystemTag.compareToIgnoreCase("traceToTags:") == 0)
        {
            retDef = migratedData.getUrlForTraceLinkType() + "/" +  OUT_DIR;
        }
        return retDef;
    }
    
    
    /**
     * Handles a token naming the base requirement type. The text from the first "{" through the
     * first "}" is the type GUID; it keeps its braces because the GUID maps use that form as key.
     */
    private void buildAttrType(Model model, String token, Map <String, String>GUIDLabelMap, WhereExpr where)
    {
        //extract the GUID for baseReqType from the string
        //example:  selectedReqTypes.containsAll(...{B9C7BF62-5D03-11D0-9F92-0080C7B52EA3}...
        int startIndex = token.indexOf("{");
        int stopIndex = token.indexOf("}");
        String baseReqTypeGUID = token.substring(startIndex, stopIndex + 1);
        String baseReqTypeURL = getRRSUrlForGUID(migratedData.getReqTypesGuidsMap(), baseReqTypeGUID);
        // The GUID gets a fresh label in GUIDLabelMap, and buildCriteria and buildSort reuse that
        // label when their token starts with the same GUID.
        nextRLabelCount++;
        String label = new String("R" + nextRLabelCount); 
        GUIDLabelMap.put(baseReqTypeGUID, label);
                        
        // The IS op always names R1 as its subject, whatever label was just assigned; its object
        // is a one-element sequence holding the type's property.
        IsOp isOp = new IsOp(model);
        isOp.setE1("R1");
        
        Seq isSeq = model.createSeq();
        isSeq.add(model.getProperty(baseReqTypeURL));
        isOp.setE2(isSeq);
        where.addOp(isOp);    
    }
    
    /**
     * Has three outcomes. It throws for a GUID listed in UnsupportedSysAttrs. It returns "" for a
     * GUID in neither enum, or for a supported one without a URL case here (trace to, trace from,
     * status, direct-only). Otherwise it returns the URL wrapped in angle brackets. Because the
     * unsupported check runs first, a GUID listed in both enums takes the exception path.
     */
    private String getSystemAttrUrl(String criteriaGUID) throws Exception
    {
        UnsupportedSysAttrs unSupportedSysAttrEnum = getUnsupportedSysAttrEnum(criteriaGUID);
        
        if (unSupportedSysAttrEnum != null)
        {
            String messageId = unSupportedSysAttrEnum.getMessageId();
            // Message argument 0 is the entry's message id, or "" when the entry has none.
            // Argument 1 is the view name. Both are bound into ReqProMigrationServiceInternal_7.
            String[] messages = new String[2];
            
            if (messageId != null)
            {
                messages[0] = messageId;
            }else
            {
                messages[0] = "";
            }
            
            messages[1] = reqProView.getViewName(); 
            
            throw new Exception(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_7, messages));
        }
        
        SupportedSysAttrs supportedSysAttrEnum = getSupportedSysAttrEnum(criteriaGUID);
        String retUrl = "";
        
        // An empty string tells callers to look the GUID up as a user-defined attribute in the
        // requirement type map instead.
        if (supportedSysAttrEnum == null)
        {
            return retUrl;
        }
        
        switch (supportedSysAttrEnum)
        {
            case eSAKReqText:
                retUrl  = "<" + migratedData.getUrlForPrimaryText() + ">";
                break;
            case eSAKReqName: // Title
                retUrl  = "<" + migratedData.getPredefTypeUrlForTitle() + ">";
                break;
            case eSAKReqAuthor: //contributor
                retUrl = "<" + migratedData.getUrlForContributor() + ">";
                break;
            case eSAKReqPackageName: //parent
                retUrl = "<http://com.ibm.rdm/navigation#parent>";
                break;
            default:
                break;
        }
        
        return retUrl;
    }
    
    /**
     * Translates a ".Criteria" group into one op per condition. The first GUID in the token picks
     * the label. Each loop pass then reads an attribute GUID, an operator and a value from the
     * tokenizer, adds the matching op to where, and stops once the last token read holds ")".
     * Unsupported system attributes, unknown package names, users or list items, and BETWEEN on
     * negated or non-date fields end the whole view with an exception.
     */
    private void buildCriteria(
            Model model,
            String token,
            StringTokenizer sToken,
            Map <String, String>GUIDLabelMap,
            WhereExpr where) throws Exception
    {
        boolean andMore = true;
        boolean isNot = false;
        boolean fieldIsADate = false;
       // extract the GUID for criteria being used 
        //eg selectedReqTypes.containsAny...{B9C7BF55-5D03-11D0-9F92-0080C7B52EA3} NOT IN (..="*")...
        int startIndex = 0;
        int stopIndex = 0;
        startIndex = token.indexOf("{"); 
        stopIndex = token.indexOf("}");
        String criteriaGUID = token.substring(startIndex, stopIndex + 1);
        String label = GUIDLabelMap.get(criteriaGUID);
        
        // A GUID not seen before gets the next label, so later sort fields on the same GUID share
        // it.
        if (label == null)
        {
            nextRLabelCount++;
            label = new String("R" + nextRLabelCount);
            GUIDLabelMap.put(criteriaGUID, label);
        }
                        
        while (andMore) 
	    {
	        // create a common field value
	        FieldValue rField = new FieldValue(model);
	        // Every condition in the group uses the same label, so all of them constrain the same
	        // row.
	        rField.setObject(label);
            
            // get the next token since startIndex == -1 as we know we don't have a GUID in token
            startIndex = token.indexOf("{", stopIndex); // stopIndex is the field trying to compare or operate 
                                            //on and so no need to get another token
            if (startIndex == -1)
            {
                // When the current token holds no further GUID, the next token is a connector,
                // checked for NOT, and the token after it carries the attribute GUID. A current
                // token that already contains NOT counts as the connector itself, so only one read
                // follows.
                if (!token.contains("NOT"))
                {
                    token = sToken.nextToken();    
                }
                else
                {
                    logger.debug("Token already contains NOT so we don't need to get the next token");
                }
                
                if (token.contains("NOT"))
                {
                    // Once set, isNot stays true for the remaining conditions of this group.
                    isNot = true;
                }
                token = sToken.nextToken();
                startIndex = token.indexOf("{"); 
            }
           
	        stopIndex = token.indexOf("}", startIndex);
	        // If no closed GUID is found, criteriaGUID keeps its previous value.
	        if (startIndex >= 0 && stopIndex >= 0)
	        {
	            criteriaGUID = token.substring(startIndex, stopIndex + 1);       
	        }
	        
	        // Membership in the migrated date-field list decides the date handling below: BETWEEN
	        // is allowed, > and < widen to >= and <=, and values are reformatted from MM/dd/yyyy.
	        if (migratedData.getListDateFields().contains(criteriaGUID))
	        {
	            fieldIsADate = true;
	        }
	        else
	        {
	            fieldIsADate = false;
	        }
	        
	        if (migratedData.getListTimeFields().contains(criteriaGUID))
	        {
	        }
	        
	        // Package-name and author conditions differ from other attributes. The first takes a
	        // quoted package name instead of GUIDs; the second resolves its values through the
	        // user map instead of the list-item map.
	        boolean isPackagNameCondition = false;
	        boolean isUserCondition = false;
	        //check if the condition is package name
	        try
	        {
    	        SupportedSysAttrs supportedSysAttrEnum = getSupportedSysAttrEnum(criteriaGUID);
                if (supportedSysAttrEnum != null && supportedSysAttrEnum == SupportedSysAttrs.eSAKReqPackageName)
                {
                    isPackagNameCondition = true;
                }else if (supportedSysAttrEnum != null && supportedSysAttrEnum == SupportedSysAttrs.eSAKReqAuthor)
                {
                    isUserCondition = true;
                }
	        }
	        catch(Exception ex)
	        {
	            // A failed enum lookup is only logged, leaving both flags false so the condition
	            // is treated as an ordinary attribute.
	            logger.error("Exception occurred while checking the conditin is for pacakge name", ex);
	        }
	        
	        // both non-RRM and system attributes will go into that forking process below
	        String attrDefUrlForGUID = getSystemAttrUrl(criteriaGUID);
	        // An empty string means the GUID is not a supported system attribute, so its URL comes
	        // from the requirement type map as a user attribute, wrapped in angle brackets like
	        // the system URLs.
	        if (attrDefUrlForGUID.compareTo("") == 0)
	        {
	            attrDefUrlForGUID = "<" + getRRSUrlForGUID(migratedData.getReqTypesGuidsMap(), criteriaGUID) + ">"; 
	        }
        
            rField.setField(attrDefUrlForGUID);
	    
	        // The next token after attribute type has to be an operator, for eg. IN or =
	        token = sToken.nextToken();
	        
	        if (isPackagNameCondition)
            {
                // if package name then check the next token is 'like' or '='
                // as IN operator is being dropped for package name    
                boolean likeCond = false;
                // With LIKE, "%" in the package name becomes "*" before the lookup; with any other
                // operator the name is looked up exactly as written.
                if (token.equalsIgnoreCase("like"))
                {
                    likeCond = true;
                }
                logger.debug(new StringBuilder("View ")
                        .append(reqProView.getViewName())
                        .append("Has a query condition with package name")
                        .toString());
                
                //get the value of the package name ex(getCurrentPackageNameString()!="dfgdfgdfgdfg")))
                //change the condition to where pkgUrlAttr In ("pkg1", "pkg2")
                token = sToken.nextToken();

                // StringTokenizer splits quoted values at spaces, so tokens are rejoined with
                // single spaces until a quote appears past index 0. For example, a quoted name
                // with one space arrives as two tokens, is rebuilt into one, and the text between
                // its first and last quote becomes the lookup key.
                boolean startsWithQuote = token.startsWith("\"");

                if (startsWithQuote)
                {
                    while (token.lastIndexOf("\"") <= 0)
                    {
                        token = token + " " + sToken.nextToken();
                    }
                }
                String pkgNameCondition = token.substring(1, token.lastIndexOf("\""));
                
                if (likeCond)
                {
                    pkgNameCondition = pkgNameCondition.replaceAll("%", "*");
                }
                
                //get the pkg URL for the name from the migrated data
                List<String> list = migratedData.getPkgsNamesMap().get(pkgNameCondition);
                // A missing name fails the view with message 64, and a name shared by more than
                // one package fails it with message 65, so only a single matching package reaches
                // the IN op below.
                if (list == null)
                {
                    throw new Exception(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_64, 
                            new Object[]{pkgNameCondition, reqProView.getViewName()}));
                }
                if (list != null && list.size() > 1)
                {
                    throw new Exception(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_65, 
                            new Object[]{pkgNameCondition, reqProView.getViewName()}));
                }
                Seq r1Seq = model.createSeq();
                InOp inOp = new InOp(model);
                inOp.setE1(rField);
                r1Seq.add(model.getProperty(list.get(0)));
                inOp.setE2(r1Seq);
                where.addOp(inOp);
            }
            else if (token.equalsIgnoreCase("in")) 
	        {
	            token = sToken.nextToken();
	            boolean addNext = true;
	            
	            boolean hasInOpElements = true;
	            
	            //go through the loop till we get 
	            // eg IN("<NO ENTRY>"), 
	            if (token.startsWith("\"<NO"))
	            {
	                logger.debug("Found an IN condition with <NO ENTRY>");
	                token = sToken.nextToken();
	                
	                // The value <NO ENTRY> is split by the tokenizer into one token starting with
	                // a quote and "<NO" and another starting with "ENTRY>". A comma on the second
	                // token means more values follow in the same IN list.
	                if (token.startsWith("ENTRY>"))
	                {
	                    if (token.contains(","))
	                    {
	                        // we can't handle this condition so just consider ENTRY> part
	                        // and get the next token as RRC doesn't support <NO ENTRY>
                            token = sToken.nextToken();
                            logger.debug("RRC doesn't support NO ENTRY and the values at the same time for same attribute definition");
                            // The remaining values are still converted; only the <NO ENTRY> part
                            // is dropped, and a warning is recorded for the view.
                            MigrationTasksUtil.updateProjectMigrationStatusWarning(
                                                    migratedData, reqProView.getGUID(), null, ReqproMigrationMessages.ReqProMigrationServiceInternal_10);
	                    }
	                    else 
	                    {
	                        // remove the op with <NO ENTRY> and don't add in operator
	                        hasInOpElements = false;
	                        logger.debug("<NO ENTRY> is the only entry in the in condition so we can convert to exists op and setNot to true");
	                        //change this condition to exists op
	                        //<ReqType> NOT EXISTS
	                        ExistsOp existsOP = new ExistsOp(model);
	                        
	                        // A lone <NO ENTRY> becomes an EXISTS op: NOT EXISTS for a plain IN,
	                        // and a plain EXISTS when the condition was negated, since NOT IN of
	                        // only empty values asks for a value to be present.
	                        if (!isNot)
	                        {
	                            existsOP.setNot(true);
	                        }
	                        else
	                        {
	                            logger.debug("Query is trying to look for exits instead of not exists");
	                        }
	                        
	                        existsOP.setE1(rField);
	                        where.addOp(existsOP);   
	                    }
	                }
	            }
	            
	            // Each value token holds one GUID in braces and ends with a comma when another
	            // value follows. For an IN list of two quoted GUIDs, the first token (with its
	            // comma) and the second (with the closing parenthesis) each add one URL to the
	            // sequence, and the missing comma ends the loop.
	            if (hasInOpElements)
	            {
	                Seq r1Seq = model.createSeq();
	                InOp inOp = new InOp(model);
	                inOp.setE1(rField);
	                while (addNext) 
	                {
		                startIndex = token.indexOf("{"); 
		                stopIndex = token.indexOf("}");
	                    
		                String listItemUrlForGUID = null;
	                    
	                    // Author conditions resolve each GUID through the user map, and all other
	                    // attributes through the list-item map. A GUID missing from the map fails
	                    // the view with message 69 or 70.
	                    if (isUserCondition)
	                    {
	                        String userGuid = token.substring(startIndex, stopIndex + 1);
	                        listItemUrlForGUID = migratedData.getUserGUIDsMap().get(userGuid);
	                        if (listItemUrlForGUID == null)
	                        {
	                            String[] messages = new String[2];
	                            messages[1] = userGuid;
	                            messages[0] = reqProView.getViewName();
	                            logger.error(new StringBuilder("Couldn't find the user user url for the user guid")
	                                    .append(userGuid)
	                                    .toString());
	                            throw new Exception(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_69, messages )); 
	                        }
	                    }else
	                    {
	                        String listItemGuid = token.substring(startIndex, stopIndex + 1);
	                        listItemUrlForGUID = getRRSUrlForGUID(migratedData.getListItemsGUIDMap(), listItemGuid);
	                        if (listItemUrlForGUID == null)
	                        {
	                            String[] messages = new String[2];
	                            messages[0] = listItemGuid;
	                            messages[1] = reqProView.getViewName();
	                            logger.error(new StringBuilder("Couldn't find the user user url for the user guid")
	                                    .append(listItemGuid)
	                                    .toString());
	                            throw new Exception(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_70, messages ));
	                        }
	                    }
	                    r1Seq.add(model.getProperty(listItemUrlForGUID));
	                    
	                    if (token.contains(","))
	                    {
	                        token = sToken.nextToken();
	                    } else
	                    {
	                        addNext = false;
	                    }
	                }
	                inOp.setE2(r1Seq);
	                where.addOp(inOp);
                }    
	        }
            else if (token.equalsIgnoreCase("like")) 
            {
                // LIKE becomes a MATCHES op on the same label and field. Its quoted value is
                // rejoined across spaces the same way as a package name before the pattern below
                // is built.
                MatchesOp matchesOp = new MatchesOp(model);
                matchesOp.setE1(rField);

                token = sToken.nextToken();
                
                boolean startsWithQuote = token.startsWith("\"");

                if (startsWithQuote)
                {
                    while (token.lastIndexOf("\"") <= 0)
                    {
                        token = token + " " + sToken.nextToken();
                    }
                }
                
                String matches = token.substring(1, token.lastIndexOf("\""));
                matches = matches.replaceAll("%", "");
                matches = matches.replace("_", "\\\\E.\\\\Q");
                // ReqPro LIKE wildcards become a regular expression: "%" is dropped and "_"
                // becomes "." outside the quoting, and the rest is wrapped between \Q and \E with ".*" on both sides.
                // The Java literal doubles each backslash, so the RQL text itself holds "\\Q". For
                // example, "%chip%" becomes "^.*\\Qchip\\E.*$", quotes included, and the "i" flag
                // set below makes the match case-insensitive.
                matches = "\"^.*\\\\Q" + matches + "\\\\E.*$\"";                
                matchesOp.setE2(matches);
                matchesOp.setFlags("\"i\"");
                where.addOp(matchesOp);
            }
	        else if (token.equalsIgnoreCase("between")) 
	        {
	            // BETWEEN only translates for non-negated date fields. It becomes a >= op on the
	            // lower bound and a <= op on the upper bound, two separate ops on the same label
	            // and field, as the whereExpr example below shows.
	            if (isNot)
	            {
	                // RRC doesn't support between with NOT and also http://com.ibm.rdm/navigation#parent doesn't support between Op as well.
	                logger.debug(new StringBuilder("Reqpro view")
	                        .append(reqProView.getViewName())
	                        .append("Has 'isNot' operator for between and is not supported for between operator in RRC")
	                        .toString());
	                throw new Exception(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_73, 
	                        new Object[]{reqProView.getViewName()}));
	            }
	            
	            if (!fieldIsADate)
	            {
	                logger.debug(new StringBuilder("Reqpro view")
	                        .append(reqProView.getViewName())
	                        .append("Has 'between' operator and the field is not a date data type, only fields of date data type are supported for between operator in RRC")
	                        .toString());
                    throw new Exception(NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_72, 
                            new Object[]{reqProView.getViewName()}));
	            }
                
	            //<whereExpr>
	            //(@R1:R1 >= "2010-10-14" AND @R1:R1 <= "2010-10-25")
	            //</whereExpr>   
	            
	            token = sToken.nextToken();
	            
                boolean startsWithQuote = token.startsWith("\"");

                while (startsWithQuote && token.lastIndexOf("\"") <= 0)
                {
                        token = token + " " + sToken.nextToken();
                }
                
                addGenericOpeForBetween(model, rField, fieldIsADate, token,">=", isNot, where);
	            logger.debug(new StringBuilder("This is between operator and the lower token is")
	                            .append(token)
	                            .toString());
	            
	            // The first read takes the AND keyword between the bounds, and the second takes
	            // the upper bound.
	            token = sToken.nextToken();	            
	            token = sToken.nextToken();
	            
         
	            startsWithQuote = token.startsWith("\"");

                while (startsWithQuote && token.lastIndexOf("\"") <= 0)
                {
                        token = token + " " + sToken.nextToken();
                }
                
                FieldValue rFieldUpper = new FieldValue(model);
                rFieldUpper.setObject(label);
                rFieldUpper.setField(attrDefUrlForGUID);
                String upperVal = token;
                
                // When the upper bound carries the group's closing ")", it is stripped from the
                // value but left on token, so the end-of-group check at the bottom of the loop
                // still sees it.
                if (token.endsWith(")"))
                {
                    upperVal = token.substring(0, token.length() - 1);    
                }
	            logger.debug(new StringBuilder("This is between operator and the higher token is")
                        .append(upperVal)
                        .toString());

	            addGenericOpeForBetween(model, rFieldUpper, fieldIsADate, upperVal, "<=", isNot,  where);
	            
	        }
	        else if (token.equalsIgnoreCase("=")  || token.equalsIgnoreCase(">") || token.equalsIgnoreCase("<") 
	                || token.equalsIgnoreCase("<=") 
	                || token.equalsIgnoreCase(">="))
            {  
	                // handle the logic to convert query to RQL
	                String operator = token;
	                
	                // RRM uses >= to mean after date and <= to mean before date 
	                // ReqPro uses > to mean after date and < to mean before date
	                // so to maintain the true before and after condition convert > to >= and
	                // < to <= for dates
	                if (fieldIsADate)
	                {
	                    if (token.equalsIgnoreCase(">"))
	                    {
	                        operator = ">=";
	                    }
	                    else if (token.equalsIgnoreCase("<"))
	                    {
	                        operator = "<=";
	                    }
	                }
	                
	                // The value token follows the operator and is rejoined across spaces when it
	                // starts with a quote.
	                token = sToken.nextToken();	            
	                boolean startsWithQuote = token.startsWith("\"");

	                if (startsWithQuote)
	                {
	                    while (token.lastIndexOf("\"") <= 0)
	                    {
	                        token = token + " " + sToken.nextToken();
	                    }
	                }
	             
	                if (token.startsWith("\"<NO ENTRY>"))
	                {
	                    logger.debug("Found a condition with <NO ENTRY>");
	                    //remove the <NO ENTRY> condition with exists operator and don't add the generic operator
	                    logger.debug("<NO ENTRY> is the only entry in the in condition so we can convert to exists op and setNot to true");
	                    //change this condition to exists op
	                    //<ReqType> NOT EXISTS
	                    ExistsOp existsOP = new ExistsOp(model);
	                    
	                    // As in the IN case, comparing against <NO ENTRY> becomes NOT EXISTS, or
	                    // EXISTS when the condition is negated, and no comparison op is added.
	                    if (!isNot)
	                    {
	                        existsOP.setNot(true);
	                    }
	                    else
	                    {
	                        logger.debug("Query is trying to look for exits instead of not exists");
	                    }
	                    
	                    existsOP.setE1(rField);
	                    where.addOp(existsOP);   
	                }
	                else
	                {

    	                // a quoted non-date value becomes a case-insensitive prefix match
    	                // the token will have the value with double quotes around it, for eg = "chip" 
    	    	        if ((token.charAt(0) == '"') && (!fieldIsADate))
    	    	        {
        	    	        MatchesOp matchOp = new MatchesOp(model);
        	                matchOp.setE1(rField);
        	                // On this path only the quoted text is used, not the operator: a value
        	                // "abc" yields the pattern "^\\Qabc\\E.*$" with its quotes, matched
        	                // case-insensitively and negated when isNot is set.
        	                String matches = "\"^\\\\Q" + token.substring(1, token.lastIndexOf("\"")) +
        	                        "\\\\E.*$\"";
        	                matchOp.setE2(matches);
        	                matchOp.setFlags("\"i\"");
        	                if (isNot)
        	                {
        	                    matchOp.setNot(true);
        	                }
        	                where.addOp(matchOp);
    	    	        }
    	    	        else
    	    	        {
    	    	            GenericOp genOp = new GenericOp(model);
    	    	            genOp.setE1(rField);
    	    	            genOp.setOp(operator);
    	    	            
    	    	            // Date values are reparsed from MM/dd/yyyy into yyyy-MM-dd. Text that
    	    	            // does not parse falls back to new Date(0), the epoch, so the op still
    	    	            // gets a value instead of failing the view.
    	    	            if (fieldIsADate)
    	    	            {
    	    	                // reqPro token is in MM/dd/yyyy format,
    	    	                // convert to the yyyy-MM-dd format supported by RRM
    	    	                DateFormat reqproDF = new SimpleDateFormat("MM/dd/yyyy");
    	    	                DateFormat compDF = new SimpleDateFormat("yyyy-MM-dd");
    	    	                Date date = null;
    	    	                
    	    	                try
    	    	                {
    	    	                    date = reqproDF.parse(token.substring(1, token.lastIndexOf("\"")));
    	    	                }catch(ParseException pex)
    	    	                {
    	    	                    date = new Date(0);
    	    	                }
    	    	                
    	    	                genOp.setE2(compDF.format(date));
    	    	            }
    	    	            else if (!token.contains(")") && !token.contains("\""))
    	    	            {
    	    	                // An unquoted value without ")", such as 5, is used as is.
    	    	                // Otherwise the last character, the group's closing parenthesis,
    	    	                // is dropped, so 5) becomes 5.
    	    	                genOp.setE2(token);
    	    	            }
    	    	            else
    	    	            {
    	    	                genOp.setE2(token.substring(0, token.length() - 1));
    	    	            }
    	    	            
    	    	            if (isNot)
    	    	            {
    	    	                genOp.setNot(true);
    	    	            }
    	    	            where.addOp(genOp);
    	    	        }
	                } 
            }
	        
	        // A token without ")" means another condition follows. The two reads skip the
	        // connector and take the token that should carry the next attribute GUID, and
	        // resetting stopIndex lets the next pass search that token from its start.
	        if (!token.contains(")"))
	        {
	            token = sToken.nextToken();
	            token = sToken.nextToken();
	            stopIndex = 0;
	            andMore = true;
	        } 
	        else
	        {
	            andMore = false;
	        }
        }
    }
    
    /**
     * Adds one BETWEEN bound as a comparison op. Date text is reformatted from MM/dd/yyyy to
     * yyyy-MM-dd with the same epoch fallback as buildCriteria; other text passes through
     * unchanged, though buildCriteria only calls this for date fields.
     */
    private void addGenericOpeForBetween(Model model, FieldValue rField, boolean fieldIsADate, 
                       String token, String operator, boolean isNot, WhereExpr where) 
    {
        GenericOp genOp;
        genOp = new GenericOp(model);
        genOp.setE1(rField);
        genOp.setOp(operator);
        
        if (fieldIsADate)
        {
            // reqPro token is in MM/dd/yyyy format,
            // convert to the yyyy-MM-dd format supported by RRM
            DateFormat reqproDF = new SimpleDateFormat("MM/dd/yyyy");
            DateFormat compDF = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null;
            
            try
            {
                date = reqproDF.parse(token.substring(1, token.lastIndexOf("\"")));
            }catch(ParseException pex)
            {
                date = new Date(0);
            }
            
            genOp.setE2(compDF.format(date));
        } 
        else 
        {
            genOp.setE2(token);
        }
        
        if (isNot)
        {
            genOp.setNot(true);
        }
        
        where.addOp(genOp);
    }
    
    
    private void buildRelCriteria(Model model, String token, StringTokenizer sToken, Map <String, String>GUIDLabelMap, WhereExpr where)
    {
        //extract the GUID for baseReqType from the string
        //selectedReqTypes.containsAny...{B9C7BF64-5D03-11D0-9F92-0080C7B52EA3}...
        int startIndex = 0;
        int stopIndex = 0;
        boolean processAdditional = true;
        
        startIndex = token.indexOf("{");
        stopIndex = token.indexOf("}");
        
        String criteriaGUID = token.substring(startIndex, stopIndex + 1);
        boolean isIsOpNot = false;
        
        startIndex = token.indexOf("{", stopIndex);
        // Token reading matches buildCriteria: with no second GUID in the token, the next token is
        // checked for NOT, and that flag later negates both the roles constraint and the LINKS op.
        // The token after it carries the relationship GUID.
        if (startIndex == -1)
        {
            token = sToken.nextToken();
            if (token.contains("NOT"))
            {
                isIsOpNot = true;
            }
            token = sToken.nextToken();
            startIndex = token.indexOf("{"); 
        }
         
        stopIndex = token.indexOf("}", startIndex);
        criteriaGUID = token.substring(startIndex, stopIndex + 1);
        SupportedSysAttrs supportedSysAttrEnum = getSupportedSysAttrEnum(criteriaGUID);
        String dir = "";
        // Traced-to gives the direction "out" and traced-from gives "in"; the other supported
        // GUIDs leave dir empty.
        switch (supportedSysAttrEnum)
        {
            case eSAKRelTraceTo:
                dir = "out";
                break;
            case eSAKRelTraceFrom:
                dir = "in";
                break;
            default:
                break;
        }
       
        // With link type URI L, traced-to yields the role "<L>.out" and traced-from yields
        // "<L>.in".
        String role = "<" + RRMType.WellKnownLinkType.Link.getResource().getURI() + ">" +
                        "." + dir;

        // Two tokens are read to reach the first target type token of the relationship.
        token = sToken.nextToken();
        token = sToken.nextToken();
        
        //extract the GUID for base from the string
        // eg (selectedReqTypes.containsAll({B9C7BF62-5D03-11D0-9F92-0080C7B52EA3}...
        Seq isSeq = null;
        while (processAdditional) 
        {
            startIndex = token.indexOf("{"); 
            stopIndex = token.indexOf("}");
            String baseReqTypeGUID = token.substring(startIndex, stopIndex + 1);

            SupportedSysAttrs supportedSysAttrEnum1 = null;
            supportedSysAttrEnum1 = getSupportedSysAttrEnum(baseReqTypeGUID);
            // Direct-only and suspect-status entries add no op. The loop reads past their value
            // tokens, two for direct-only and three for status, and the view keeps only its direct
            // trace condition.
            if (supportedSysAttrEnum1 != null && supportedSysAttrEnum1 == SupportedSysAttrs.eSAKRelDirectOnly)
            {
                logger.warn(new StringBuilder("Indirect trace in views not supported, converting view to direct trace in: ")
                    .append(reqProView.getViewName())
                    .toString());
                token = sToken.nextToken();
                token = sToken.nextToken();
                
            }
            else if (supportedSysAttrEnum1 != null && supportedSysAttrEnum1 == SupportedSysAttrs.eSAKRelStatus)
            {
                logger.warn(new StringBuilder("Suspect condition in views not supported, converting view to direct trace in: ")
                        .append(reqProView.getViewName())
                        .toString());
                    
                token = sToken.nextToken();
                token = sToken.nextToken();                
                token = sToken.nextToken();                
            }
            else
            {
                // the links op and its target IS op are created for the first type only
                if (isSeq == null)
                {
                    LinksOp linkOp = new LinksOp(model);
                    List<String> isRoles = new ArrayList<String>();
                    isRoles.add(role);
                    RolesOp rolesOp = new RolesOp(model, isRoles);
                    
                    rolesOp.setNot(isIsOpNot);
                    ConstraintLinkOption option = new ConstraintLinkOption(model, rolesOp);
                    
                    if (isIsOpNot)
                    {
                        linkOp.setNot(isIsOpNot);
                    }
                    
                    linkCount++;
                    where.addOp(linkOp);
                    List<LinkOption> linkOptions = new ArrayList<LinkOption>();
                    linkOptions.add(option);    
                    
                    //for the next op, the to value has to change
                    IsOp isOp = new IsOp(model);
                    // label2 is the link target. Later types add to this same isSeq instead of
                    // creating another LINKS op, so the one IS op lists every accepted target
                    // type.
                    isSeq = model.createSeq();
                    
                    nextRLabelCount++;
                    String label2 = new String("R" + nextRLabelCount);
                    
                    linkOp.setFrom("R1");
                    linkOp.setTo(label2);
                    linkOp.setLinkOptions(linkOptions);
                    
                    isOp.setE1(label2);
                    isOp.setE2(isSeq);
                    where.addOp(isOp);
                }
                // Each accepted type's URL comes from the requirement type map, keyed by its
                // braced GUID.
                String baseReqTypeURL = getRRSUrlForGUID(migratedData.getReqTypesGuidsMap(), baseReqTypeGUID);
                isSeq.add(model.getProperty(baseReqTypeURL));
                
            }
            // ")" ends the group; otherwise the next token is read, and an exact "AND" connector
            // is skipped so the following token holds the next GUID.
            if (!token.contains(")"))
            {
                processAdditional = true;
                token = sToken.nextToken();
                if (token.equals("AND"))
                {
                    token = sToken.nextToken();    
                }
                stopIndex = 0;
                startIndex = 0;
            } 
            else
            {
                processAdditional = false;
            }
        }
    }
    
    /**
     * Builds the tree view's link query. It is a separate where expression holding only a
     * non-negated LINKS op from R1 to a new label along the role for dir, with no restriction on
     * the target's type.
     */
    private void buildLinkCriteriaForTraceTree (Model model, String dir, GridView gridView)
    {
        WhereExpr where = new WhereExpr(model);
        
        String role = "<" + RRMType.WellKnownLinkType.Link.getResource().getURI() + ">" +
                        "." + dir;
        
        
        LinksOp linkOp = new LinksOp(model);
        List<String> isRoles = new ArrayList<String>();
        isRoles.add(role);
        RolesOp rolesOp = new RolesOp(model, isRoles);
        
        rolesOp.setNot(false);
        ConstraintLinkOption option = new ConstraintLinkOption(model, rolesOp);
        linkCount++;
        
        List<LinkOption> linkOptions = new ArrayList<LinkOption>();
        linkOptions.add(option);    
        
        nextRLabelCount++;
        String label2 = new String("R" + nextRLabelCount);
        
        linkOp.setFrom("R1");
        linkOp.setTo(label2);
        linkOp.setLinkOptions(linkOptions);
        where.addOp(linkOp);
        
        RqlQuery linksQuery = new RqlQuery(model);
        linksQuery.setWhere(where);
        gridView.setLinkQuery(linksQuery);
        
    }
    
    /**
     * Translates ".Sort" into a SortExpr on the group's label. Each supported field is appended
     * with ascending or descending order. Unsupported system attributes and the package name are
     * left out of the sort and reported together in one warning.
     */
    private void buildSort (Model model, String token, StringTokenizer sToken, 
            Map <String, String>GUIDLabelMap, RqlQuery migratedRqlQuery) throws Exception
    {
        //extract the GUID for baseReqType from the string
        // reqType.Sort(: = (getColumn("{B9C7BF64-5D03-11D0-9F92-0080C7B52EA3}")) ASC))
        int startIndex = 0;
        int stopIndex = 0;
        SortExpr sort = new SortExpr(model);
        List<OrderedFieldValue> fields = new ArrayList<OrderedFieldValue>();
        boolean processAdditional = true;
        
        startIndex = token.indexOf("{");
        stopIndex = token.indexOf("}");
        
        String criteriaGUID = token.substring(startIndex, stopIndex + 1);
        
        String label = GUIDLabelMap.get(criteriaGUID);
        if (label == null)
        {
            nextRLabelCount++;
            label = new String("R" + nextRLabelCount);
            GUIDLabelMap.put(criteriaGUID, label);
        }
        
        List<String> unsupportedSysAttrsInSort = new ArrayList<String>();
        
        while (processAdditional) 
        {
            //Check if the sort attribute is system attribute or user defined attribute
            startIndex = token.indexOf("{", stopIndex); // stopIndex is the field trying to compare or operate 
                                            //on and so no need to get another token
            stopIndex = token.indexOf("}", startIndex);        
            // On the first pass, stopIndex points at the closing brace of the leading GUID, so the
            // sort attribute is the next GUID in that same token. Later passes reset stopIndex to
            // 0 and take the first GUID of the new token.
            criteriaGUID = token.substring(startIndex, stopIndex + 1);
            
            UnsupportedSysAttrs unsupportedSysAttrEnum = getUnsupportedSysAttrEnum(criteriaGUID);
    
            boolean isPackagNameCondition = false;
            
            try
            {
                SupportedSysAttrs supportedSysAttrEnum = getSupportedSysAttrEnum(criteriaGUID);
                if (supportedSysAttrEnum != null && supportedSysAttrEnum == SupportedSysAttrs.eSAKReqPackageName)
                {
                    isPackagNameCondition = true;
                }
            }
            catch(Exception ex)
            {
                logger.error("Exception occurred while checking the conditin is for pacakge name", ex);
            }
            
            // Unsupported and package-name fields are skipped: two tokens are read to reach the
            // one that ends the field, and only its name is kept for the warning.
            if (unsupportedSysAttrEnum != null || isPackagNameCondition)
            {
                String sysAttrName = "";
                if (isPackagNameCondition)
                {
                    sysAttrName = ReqproMigrationMessages.ReqProMigrationServiceInternal_7_PackageName;
                }else
                {
                    sysAttrName= unsupportedSysAttrEnum.getMessageId();                     
                }
                
                token = sToken.nextToken();
                token = sToken.nextToken();
                if (!token.contains(")"))
                {
                    token = sToken.nextToken();
                    //AND
                    if (token.compareToIgnoreCase("AND") == 0)
                    {
                        processAdditional = true;
                        token = sToken.nextToken();
                        startIndex = 0;
                        stopIndex = 0;
                    }
                    else
                    {
                        processAdditional = false;
                    }
                    
                }
                else
                {
                    processAdditional = false;
                }
                
                unsupportedSysAttrsInSort.add(sysAttrName);
            }
            else
            {
                // Same URL resolution as buildCriteria: supported system attributes give their
                // URL, and other GUIDs are looked up as user attributes and wrapped in angle
                // brackets.
                String attrDefUrlForGUID = getSystemAttrUrl(criteriaGUID);
                if (attrDefUrlForGUID.compareTo("") == 0)
                {
                    attrDefUrlForGUID = "<" + getRRSUrlForGUID(migratedData.getReqTypesGuidsMap(), criteriaGUID) + ">"; 
                }
                token = sToken.nextToken();
                token = sToken.nextToken();
                    
                OrderedFieldValue field = new OrderedFieldValue(model);
                FieldValue fieldVal = new FieldValue(model);
                fieldVal.setObject(label);
                fieldVal.setField(attrDefUrlForGUID);
                
                field.setField(fieldVal);
                // The order token is searched for ASC or DESC; with neither, no order is set on
                // the field.
                if (token.contains("ASC"))
                {
                    field.setOrder("asc");
                }
                else if (token.contains("DESC"))
                {
                    field.setOrder("desc");
                }
                
                // Appends, so sort priority follows the order of the fields in the query string.
                fields.add(fields.size(), field);
    
    
                // ")" ends the sort list; otherwise only an AND connector, compared
                // case-insensitively, continues it, and any other token ends it.
                if (!token.contains(")"))
                {
                    token = sToken.nextToken();
                    //AND
                    if (token.compareToIgnoreCase("AND") == 0)
                    {
                        processAdditional = true;
                        token = sToken.nextToken();
                        startIndex = 0;
                        stopIndex = 0;
                    }
                    else
                    {
                        processAdditional = false;
                    }
                }
                else
                {
                    processAdditional = false;
                }
                
            }
        }
        // No sort is set when every field was skipped.
        if (fields.size() > 0)
        {
            sort.setFields(fields);
            migratedRqlQuery.setSort(sort);    
        }else
        {
            logger.warn("Seems like this view has the sort order with all unsupported system attributes");
        }
        
        if (unsupportedSysAttrsInSort.size() > 0)
        {
            try
            {
                String unsupportedSysAttrsString = null;
                // Names are joined with ", ", so two skipped names A and B give "A, B" in message
                // 66.
                for (String unsuppSysAttr : unsupportedSysAttrsInSort)
                {
                    
                    if (unsupportedSysAttrsString == null)
                    {
                        unsupportedSysAttrsString = unsuppSysAttr;
                    }else
                    {
                        unsupportedSysAttrsString = new StringBuilder(unsupportedSysAttrsString)
                                                    .append(", ")
                                                    .append(unsuppSysAttr)
                                                    .toString();    
                    }
                }
                
                // A failure while storing the warning is only logged, so it never fails the view.
                MigrationTasksUtil.updateProjectMigrationStatusWarning(
                        migratedData, 
                        reqProView.getGUID(),
                        "",
                        NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_66, 
                                 new Object[]{unsupportedSysAttrsString, reqProView.getViewName()}));
            }
            catch(Exception ex)
            {
                logger.error("Exception occurred while saving the warning message to log", ex);
            }
        } 
    }
    
    
    /**
     * Writes the display columns into the view's client data as the ordered members rdf:_1, rdf:_2
     * and so on. The tag column (width 75) and the title column (width 100) always come first. The
     * primary text column follows when the view shows text, then one column per user or system
     * column in the view properties, and last the expansion level for tree views.
     */
    private void setViewColumns(GridView gridView) throws Exception
    {
        String viewProps = reqProView.getViewProps();
        IProjectTypeSystem typeSystem = migratedData.getTypeSystem();
        Model model = gridView.getModel();
        
        Resource clientData = model.createResource();
        int rdfIndex = 1;
        String colType = "s";
        addDisplayColumn(clientData, model, migratedData.getUrlForReqProTagAttrDef(), "a", "75", rdfIndex++);
        addDisplayColumn(clientData, model, XmlNamespaces.DcTerms.getURL() + "title", colType, "100", rdfIndex++);
        
        // The 12 characters starting at "showText" must end in "1", as in "showText = 1", for the
        // text column to be added.
        if (viewProps.indexOf("showText") >= 0)
        {
            String reqProSystemTag = viewProps.substring(viewProps.indexOf("showText"), viewProps.indexOf("showText") + 12);
            if (reqProSystemTag.endsWith("1"))
            {
                addDisplayColumn(clientData, model, migratedData.getUrlForPrimaryText(), "a", "200", rdfIndex++);
            }
        }
        
        int stopIndex = 0;
        int startUserIndex = viewProps.indexOf("/g{");
        int startSysIndex = viewProps.indexOf("/y");
        
        // User columns are written "/g{GUID}" and system columns "/y" followed by a tag. Each pass
        // takes whichever marker comes first, or the only kind left, so the columns keep the order
        // they have in the view properties.
        while (startUserIndex > -1 | startSysIndex > -1)
        {
            if (((startUserIndex < startSysIndex) & (startUserIndex != -1)) | (startSysIndex == -1))
            {
                stopIndex = viewProps.indexOf("}", startUserIndex);
                // Skipping the two marker characters keeps the GUID with its braces, the form used
                // as key in the type map.
                String baseReqProTypeGUID = viewProps.substring(startUserIndex + 2, stopIndex + 1);
                String baseReqProTypeURL = getRRSUrlForGUID(migratedData.getReqTypesGuidsMap(), baseReqProTypeGUID);
                addDisplayColumn(clientData, model, baseReqProTypeURL, "a", "60", rdfIndex++);
                startUserIndex = viewProps.indexOf("/g{", stopIndex);
            }
            else
            {
                // A system tag runs to the next ",/y" or, for the last one, to ")", so
                // "/yuniqueID)" gives the tag uniqueID.
                stopIndex = viewProps.indexOf(",/y", startSysIndex);
                if (stopIndex == -1)
                {
                    stopIndex = viewProps.indexOf(")", startSysIndex);
                }
                String reqProSystemTag = viewProps.substring(startSysIndex + 2, stopIndex);
                RRMType.WellKnownAttributeDefinition systemNameSpace = getWellKnownAttrDef(reqProSystemTag);
                // A tag matching neither a well-known attribute nor a trace link adds no column,
                // and rdfIndex only advances when a column is added, keeping the member numbers
                // contiguous.
                if (systemNameSpace != null)
                {
                    addDisplayColumn(clientData, model, typeSystem.getWellKnownAttributeDefinition(systemNameSpace, context).getURI(), "a", "60", rdfIndex++);
                }
                else
                {
                    String displayColURLForWellKnownLinkType = getDisplayColURLForWellKnownLinkType(reqProSystemTag, typeSystem);
                    if (displayColURLForWellKnownLinkType != null)
                    {
                        addDisplayColumn(clientData, model, displayColURLForWellKnownLinkType, "l", "200", rdfIndex++);
                    }
                }
                startSysIndex = viewProps.indexOf("/y", stopIndex);
            }
        }
        
        
        // View type "3" marks a tree view; it gets the expansion-level entry here, and
        // tranformView gives it a link query.
        if (reqProView.getViewType().equals("3"))
        {
            addExpansionLevel(clientData, model, rdfIndex++);
        }
        
        gridView.setClientData(clientData);
    }
    
    /**
     * Posts the view by running a views POST command through the command runner. A request to the
     * front-side URL plus "/views" and a response object are wrapped in a new execution context,
     * and the command's result is read from that response. Only a 201 Created status counts as
     * success; any other status throws with the response body.
     */
    private void persistView(GridView gridView) throws Exception
    {
        
        // The URL is built from configuration, so it follows whatever front-side address the
        // server is configured with.
        String url = Config.getInstance().getRDMFrontSideURL() + "/" + "views";
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(HttpConstants.HttpMethod.POST.name(), url, new ProtocolVersion("https", 1, 1));
        request.getParams().setParameter("com.ibm.team.jfs.request.parameter.map", new HashMap<String, Object>());
        // The response starts as 200 OK, so a command that leaves it untouched fails the 201 check
        // below.
        HttpResponse response = new BasicHttpResponse(new ProtocolVersion("https", 1, 1), 200, "OK");
        IInternalHttpServiceExecutionContext context2 = new InternalHttpExecutionContext(Activator.getInstance(), request, response, true); 
        setViewColumns(gridView);
        // setViewColumns runs before the view is serialized, so the RDF body includes the client
        // data columns.
        StringEntity entity = new StringEntity(gridView.toString(), CharSet.Utf8.toString());
        request.setEntity(entity);
        request.addHeader("Content-Type", "application/rdf+xml");
        request.addHeader("net.galbenia.jfs.owning-context", migratedData.getProjUrl());
        String creatorUser = null;
        // The view owner's GUID maps to a user URL sent as both creator and contributor. A missing
        // mapping is only logged, and the view is posted without those headers.
        creatorUser = migratedData.getUserGUIDsMap().get(reqProView.getViewUserGuid());
        if(creatorUser != null)
        {
            request.addHeader("X-Jazz-Creator",  creatorUser);
            request.addHeader("X-Jazz-Contributor",  creatorUser);
        }
        else
        {
            logger.error(new StringBuilder("Couldn't find the view user id for user Guid")
                        .append(reqProView.getViewUserGuid())
                        .toString());
        }
        
        IRRSServiceCommand post = ViewPostRequest.create(context2, domainService);
        ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
        commandRunner.runCommand(post);
        
        // The response is read as soon as runCommand returns.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED)
        {
        	logger.debug(new StringBuilder("Error occurred while saving the view: ")
            	.append(gridView.getTitle()).toString());
        	logger.debug(new StringBuilder("View data is: ")
        		.append(gridView.toString()).toString());
            String message = "Unexpected response received while saving the view";
            // The exception message carries the response body after a newline, so the failure
            // reason reaches addException in call().
            throw new Exception(new StringBuilder(message).append("\n").append(StreamUtil.inputStreamToString(response.getEntity().getContent())).toString());
        }
        
        // Only the first Location header is used; its value is stored under the view's query def
        // GUID in the query map.
        logger.debug(new StringBuilder("View created: ").append(response.getHeaders("Location")[0].toString()).toString());
        migratedData.getQueryGuidsMap().put(reqProView.getViewQueryDefGuid(), response.getHeaders("Location")[0].getValue());
    }
    
    /**
     * Each column is a blank member node whose gridColumn points to another blank node with
     * colType, colURI and colWidth. The member is attached to clientData under rdf:_n, so an
     * rdfIndex of 3 yields rdf:_3.
     */
    private void addDisplayColumn(Resource clientData, Model model, String colUri, String colTypeProp, String colWidth, int rdfIndex)
    {
        Resource displayColRes = model.createResource();
        
        Resource gridColumnRes = model.createResource();
        Property gridColumnProp = model.createProperty(this.RRM_CLIENT_DATA_Grid_Column);
        displayColRes.addProperty(gridColumnProp, gridColumnRes);
        
        Property colType = model.createProperty(this.RRM_CLIENT_DATA_Col_Type);
        gridColumnRes.addProperty(colType, colTypeProp, XSD_String);
        
        Resource colUriRes = model.createResource(colUri);
        Property colUriProp = model.createProperty(this.RRM_CLIENT_DATA_Col_Uri);
        gridColumnRes.addProperty(colUriProp, colUriRes);
        
        Property colWidthProp = model.createProperty(this.RRM_CLIENT_DATA_Col_Width);
        gridColumnRes.addProperty(colWidthProp, colWidth, XSD_Int);
        
        clientData.addProperty(model.createProperty(XmlNamespaces.Rdf.getURL() + "_" + rdfIndex), displayColRes);
    }
    
    /**
     * Adds an expansion level of 0 as its own list member at rdfIndex, after all columns.
     */
    private void addExpansionLevel(Resource clientData, Model model, int rdfIndex)
    {
        Resource showRelationshipRes = model.createResource();
        
        Property gridColumnProp = model.createProperty(this.RRM_CLIENT_DATA_ExpansionLevel);
        showRelationshipRes.addProperty(gridColumnProp, "0", XSD_Int);
        
        clientData.addProperty(model.createProperty(XmlNamespaces.Rdf.getURL() + "_" + rdfIndex), showRelationshipRes);
    }
    
    /**
     * Builds the view from the query def matching reqProView and posts it; failures propagate to
     * call().
     */
    private void tranformView() throws Exception 
    {
        logger.debug("Attempting to parse and tranform the query defs:");

        logger.debug(new StringBuilder("Trying to migrate the view")
                        .append(reqProView.getViewName())
                        .toString());
        Document docDefs = migratedData.getDocQueryDefs();
        // Normalizing merges adjacent text nodes, so each QUERYSTRING's text can be read as a
        // single child node.
        docDefs.getDocumentElement().normalize();
        
        NodeList queryList = docDefs.getElementsByTagName("QUERYDEF"); 
        
        for (int queryIndex = 0; queryIndex < queryList.getLength(); queryIndex++)
        {
            Node queryDefNode = queryList.item(queryIndex);
            
            if(queryDefNode.getNodeType() == Node.ELEMENT_NODE)
            {
                
                Element eElement = (Element) queryDefNode;
                
                // IDs are compared case-insensitively. After the first matching definition with a
                // query string is processed, the loop breaks, so at most one view is posted per
                // call.
                if (eElement.getAttribute("ID").compareToIgnoreCase(reqProView.getViewQueryDefGuid()) == 0)
                {
                    //get the query
                    NodeList queryStringNodeList = eElement.getElementsByTagName("QUERYSTRING").item(0).getChildNodes();
                    
                    Node queryStringNode = queryStringNodeList.item(0);
                    
                    String queryString = "";
                    
                    // An empty QUERYSTRING has no child node; then no view is built and the search
                    // goes on through the remaining definitions.
                    if (queryStringNode != null)
                    {
                    	queryString = queryStringNode.getNodeValue();
                    	GridView gridView = new GridView();
                        Model model = gridView.getModel();
                        ViewNs.setPrefixes(model);
                        gridView.setTitle(reqProView.getViewName());
                        gridView.setDescription(reqProView.getViewDescription());
                        gridView.setOfType("GridView");
                        // Visibility "1" makes the view private; any other value makes it public.
                        if (reqProView.getVisibility().equals("1"))
                        {
                        	gridView.setScope("private");
                        	
                        }
                        else
                        {
                        	gridView.setScope("public");
                        }
                        
                        RqlQuery migratedRqlQuery = new RqlQuery(model);
                        
                        //<RQLQuery>

                        //<selectExpr>
                        SelectExpr select = new SelectExpr(model);
                        // The select lists only R1, the label used as subject by the IS ops and as
                        // source by the LINKS ops.
                        FieldValue r1 = new FieldValue(model);
                        r1.setObject("R1");
                        select.addField(r1);
                        migratedRqlQuery.setSelect(select);
                        
                        //</selectExpr>
                        
                        // <whereExpr>    
                        WhereExpr where = new WhereExpr(model);
                        // The label map lives for one query string and is shared by all the
                        // builders.
                        Map <String, String>GUIDLabelMap = new HashMap<String, String>();
                        
                        StringTokenizer sToken = new StringTokenizer(queryString, " ");
                        
                        // Builders read more tokens from sToken themselves, so this loop resumes
                        // after the whole structure each one consumed. Tokens matching none of the
                        // markers are skipped.
                        while (sToken.hasMoreTokens())
                        {
                            String token = sToken.nextToken();
                            
                            // ".Criteria" needs a dot right before "Criteria", so a ".RelCriteria"
                            // token does not match it and reaches the next branch.
                            if (token.contains("ReqType.GUID"))
                            {
                                buildAttrType(model, token, GUIDLabelMap, where);
                                
                            }//end of condition for selectedTypes.Contains...
                            else if (token.contains(".Criteria"))
                            {
                                buildCriteria(model, token, sToken, GUIDLabelMap, where);    
                            } //end if of condition for criteria            
                            else if (token.contains(".RelCriteria"))
                            {
                                buildRelCriteria(model, token, sToken, GUIDLabelMap, where);    
                            }
                            else if (token.contains(".Sort"))
                            {
                                buildSort(model, token, sToken, GUIDLabelMap, migratedRqlQuery);
                            }
                        } //end of while tokens loop
                        
                        //add the where expression to the rqlquery
                        migratedRqlQuery.setWhere(where);
                        
                        // add the rql query to the gridview
                        gridView.setRowQuery(migratedRqlQuery);
                        
                        //<build the linksQuery for Tree View> 
                        // figure out the direction
                        if (reqProView.getViewType().equals("3"))
                        {
                            String viewProps = reqProView.getViewProps(); 
                            String dir = "";
                            // The direction character sits 10 characters after the start of
                            // "forward", as in "forward = 0". "0" gives OUT_DIR, any other
                            // character gives IN_DIR, and IN_DIR is also used when "forward" is
                            // absent.
                            int indexOfForward = viewProps.indexOf("forward");
                            if (indexOfForward >= 0)
                            {
                                String forward = viewProps.substring(indexOfForward + 10, indexOfForward + 11);
                                if (forward.equalsIgnoreCase("0"))
                                {
                                    dir = OUT_DIR;
                                }else
                                {
                                    dir = IN_DIR;
                                }
                            }else
                            {
                                dir = IN_DIR;
                            }
                            
                            buildLinkCriteriaForTraceTree(model, dir, gridView);
                        }
                        
                        logger.debug(new StringBuilder("Migrated the view")
                        .append(reqProView.getViewName())
                        .toString());
                       
                        // persistView also adds the display columns, so the grid view is only
                        // complete during this call.
                        persistView(gridView);
                        
                        break;
                    }
                }
            }
          
        }
        logger.debug("Done migrating the query defs: ");
    }
    

    
    /**
     * System attributes that cannot be used in converted views. In a criteria, any of them makes
     * getSystemAttrUrl throw. In a sort they are skipped and named in a warning by messageId,
     * which may be null.
     */
    private enum UnsupportedSysAttrs
    {
        eSAKReqKey(-1, gc_sKey_GUID, null),
        eSAKReqTag(-2, gc_sTag_GUID, null),
        eSAKReqRootTagNbr(-3, gc_sRooTTagNum_GUID, ReqproMigrationMessages.ReqProMigrationServiceInternal_7_Roottag),
        eSAKReqAuthorName(-5, gc_sAuthorName_GUID, null),
        eSAKReqAuthorKey(-6, gc_sAuthorKey_GUID, null),
        eSAKReqLocationName(-7, gc_sLocationName_GUID, null),
        eSAKReqLocationKey(-8, gc_sLocationKey_GUID, null),
        eSAKReqLocation(-8, gc_sLocation_GUID, ReqproMigrationMessages.ReqProMigrationServiceInternal_7_Location),
        eSAKReqRevision(-9, gc_sRevision_GUID, ReqproMigrationMessages.ReqProMigrationServiceInternal_7_Revision),
        eSAKReqRevDate(-10, gc_sRevDate_GUID, ReqproMigrationMessages.ReqProMigrationServiceInternal_7_RevisionDateTime),
        eSAKReqReason(-12, gc_sReason_GUID, ReqproMigrationMessages.ReqProMigrationServiceInternal_7_Reason),
        eSAKReqDiscussionKey(-13, gc_sDiscussionKey_GUID, null),
        eSAKReqDiscussionStatus(-14, gc_sDiscussionStatus_GUID, null),
        eSAKReqKeyScalar(-15, gc_sKeyScalar_GUID, ReqproMigrationMessages.ReqProMigrationServiceInternal_7_UniqueId),
        eSAKReqHierLevel(-16, gc_sHierLevel_GUID, null),
        eSAKReqRevDateTime(-17, gc_sDateTime_GUID, ReqproMigrationMessages.ReqProMigrationServiceInternal_7_RevisionDateTime),
        eSAKReqBookmarkName(-18, gc_sBookmarkName_GUID, null),
        eSAKReqText(-4, gc_sText_GUID, ReqproMigrationMessages.ReqProMigrationServiceInternal_7_Text),
        eSAKReqSuspectDateTime(-24, gc_sSuspectDateTime_GUID, "SupectDateTime");
        
        private int sysAttr;
        private final String sysAttrGuid;
        private final String messageId;
        
        UnsupportedSysAttrs (int sysAttr, String sysAttrGuid, String messageId)
        {
            this.sysAttr = sysAttr;
            this.sysAttrGuid = sysAttrGuid;
            this.messageId = messageId;
        }
        
        public int getSysAttr ()
        {
            return sysAttr;
        }
        
        public String getSysAttrGuid()
        {
            return sysAttrGuid;
        }
        
        public String getMessageId()
        {
            return messageId;
        }
    }
    
    /**
     * System attributes the conversion handles. Text, name and author have attribute URLs in
     * getSystemAttrUrl; package name and author get special criteria handling; the four
     * relationship entries steer buildRelCriteria.
     */
    private enum SupportedSysAttrs
    {
        eSAKReqText(-4, gc_sText_GUID),
        eSAKReqName(-20, gc_sName_GUID),
        eSAKReqAuthor(-6, gc_sAuthor_GUID),
        eSAKRelTraceTo(-100, gc_sTracedTo_GUID),
        eSAKRelTraceFrom(-101, gc_sTracedFrom_GUID),
        eSAKRelStatus(-102, gc_sStatus_GUID),
        eSAKRelDirectOnly(-103, gc_sDirectOnly_GUID),
        eSAKReqPackageName(-23, gc_sPackageName_GUID);
        
        private int sysAttr;
        private final String sysAttrGuid;
        
        SupportedSysAttrs (int sysAttr, String sysAttrGuid)
        {
            this.sysAttr = sysAttr;
            this.sysAttrGuid = sysAttrGuid;
        }
        
        public int getSysAttr ()
        {
            return sysAttr;
        }
        
        public String getSysAttrGuid()
        {
            return sysAttrGuid;
        }
    }
    
    /**
     * Scans the entries in declaration order, comparing GUIDs with equals. It returns the first
     * match, or null when none matches, including for a null guid.
     */
    private  UnsupportedSysAttrs getUnsupportedSysAttrEnum(String guid)
    {
        UnsupportedSysAttrs retVal = null;
        
        for (UnsupportedSysAttrs enumEntry : UnsupportedSysAttrs.values())
        {
            if (enumEntry.getSysAttrGuid().equals(guid))
            {
                retVal = enumEntry;
                break;
            }
        }
        
        return retVal;
    }
    
/**
 * Same scan over SupportedSysAttrs: first match in declaration order, or null when none matches.
 */
private  SupportedSysAttrs getSupportedSysAttrEnum(String guid)
    {
        SupportedSysAttrs retVal = null;
        
        for (SupportedSysAttrs enumEntry : SupportedSysAttrs.values())
        {
            if (enumEntry.getSysAttrGuid().equals(guid))
            {
                retVal = enumEntry;
                break;
            }
        }
        
        return retVal;
    }
    
}
