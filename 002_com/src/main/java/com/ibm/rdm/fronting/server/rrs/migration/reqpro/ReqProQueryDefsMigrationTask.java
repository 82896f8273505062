package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.View;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.WrappedHttpEntityEnclosingRequest;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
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

import java.io.File;
import java.io.IOException;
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

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Runs a migration task to migrate the ReqPro QueryDefs to
 * Jena {@link Model}.
 */
public class ReqProQueryDefsMigrationTask implements Callable<Boolean> {

	//output directory name.
	protected static final String OUT_DIR ="out";
	
	//input directory name.
	protected static final String IN_DIR = "in";
	
	//RRM client data grid namespace.
	private final String RRM_CLIENT_DATA_Grid_Column = XmlNamespaces.RRMViewData.getURL()+"gridColumn";
	
	//RRM client data column type namespace.
	private final String RRM_CLIENT_DATA_Col_Type = XmlNamespaces.RRMViewData.getURL()+"colType";
	
	//RRM client data column URI namespace.
	private final String RRM_CLIENT_DATA_Col_Uri = XmlNamespaces.RRMViewData.getURL()+"colURI";
	
	//RRM client data column width namespace.
	private final String RRM_CLIENT_DATA_Col_Width = XmlNamespaces.RRMViewData.getURL()+"colWidth";
	
	//RRM client data expansion level namespace.
	private final String RRM_CLIENT_DATA_ExpansionLevel = XmlNamespaces.RRMViewData.getURL()+"expansionLevel";
	
	//String Datatype.
	private final String XSD_String = XmlNamespaces.Xsd.getURL()+"string";
	
	//Int Datatype.
	private final String XSD_Int = XmlNamespaces.Xsd.getURL()+"int";
	
	protected final ReqProProjectMigrationResults migratedData;
	
	private final View reqProView;
	
	//logger instance for this class.
	private static Log logger = LogFactory.getLog(ReqProQueryDefsMigrationTask.class);

	//counter for the R# labels used in the query.
	int nextRLabelCount = 0;

	//count of number of link references in the query  
	Integer linkCount = 0;

	//==================================================================
	// System attribute definitions
	//==================================================================
	private static String gc_sKey_GUID  = "{B9FA1571-4209-11D4-9A75-0010A4F40007}";		// Unique req key
	private static String gc_sTag_GUID 	= "{B9FA1572-4209-11D4-9A75-0010A4F40007}";		// Req project-relative tag
	private static String gc_sRooTTagNum_GUID = "{B9FA1573-4209-11D4-9A75-0010A4F40007}";		// Root req tag number
	private static String gc_sText_GUID  = "{B9FA1574-4209-11D4-9A75-0010A4F40007}";		// Req text
	private static String gc_sAuthorName_GUID = "{B9FA1575-4209-11D4-9A75-0010A4F40007}";		// Author name
	private static String gc_sAuthorKey_GUID = "{B9FA1576-4209-11D4-9A75-0010A4F40007}";		// Author Key
	private static String gc_sAuthor_GUID  = "{B9FA1577-4209-11D4-9A75-0010A4F40007}";		// Author alias
	private static String gc_sLocationName_GUID = "{B9FA1578-4209-11D4-9A75-0010A4F40007}";		// Location name
	private static String gc_sLocationKey_GUID = "{B9FA1579-4209-11D4-9A75-0010A4F40007}";		// Location Key
	private static String gc_sLocation_GUID  = "{B9FA157A-4209-11D4-9A75-0010A4F40007}";		 // Location alias
	private static String gc_sRevision_GUID  = "{B9FA157B-4209-11D4-9A75-0010A4F40007}";		// Revision
	private static String gc_sReason_GUID  = "{B9FA157C-4209-11D4-9A75-0010A4F40007}";		// Reason
	private static String gc_sDiscussionKey_GUID = "{B9FA157D-4209-11D4-9A75-0010A4F40007}";		// discussion key
	private static String gc_sDiscussionStatus_GUID = "{B9FA157E-4209-11D4-9A75-0010A4F40007}";		// discussion status
	private static String gc_sKeyScalar_GUID = "{B9FA157F-4209-11D4-9A75-0010A4F40007}";	// requirement ID as integer
	private static String gc_sHierLevel_GUID = "{B9FA1580-4209-11D4-9A75-0010A4F40007}";// Hier-level
	private static String gc_sDateTime_GUID  = "{B9FA1581-4209-11D4-9A75-0010A4F40007}";		//  Revision DateTime (text)
	private static String gc_sBookmarkName_GUID = "{B9FA1582-4209-11D4-9A75-0010A4F40007}";		// User-defined bookmark name
	private static String gc_sName_GUID = "{B9FA1584-4209-11D4-9A75-0010A4F40007}";		// Name
	private static String gc_sTracedTo_GUID  = "{B9FA1586-4209-11D4-9A75-0010A4F40007}";		// Traces to (target)
	private static String gc_sTracedFrom_GUID = "{B9FA1587-4209-11D4-9A75-0010A4F40007}";		// Traced from (source)
	private static String gc_sStatus_GUID = "{B9FA1588-4209-11D4-9A75-0010A4F40007}";		// Trace Status
	private static String gc_sDirectOnly_GUID  = "{B9FA1589-4209-11D4-9A75-0010A4F40007}";		// Direct-only trace
	private static String gc_sPackageName_GUID = "{B9FA1591-4209-11D4-9A75-0010A4F40007}";		// Package name
	private static String gc_sSuspectDateTime_GUID  = "{B9FA1592-4209-11D4-9A75-0010A4F40007}";	// Supect Revision DateTime (text)
	private static String gc_sRevDate_GUID = "{B9FA1581-4209-11D4-9A75-0010A4F40007}";//Rev Date
	
	// exception generated should this task fail
	private List<Exception> taskExceptions;
		
	public ReqProQueryDefsMigrationTask(ReqProProjectMigrationResults migratedData,View reqProView) {

		taskExceptions = new ArrayList<Exception>();
		this.migratedData = migratedData;
		this.reqProView = reqProView;
	}


	/**
	 * Every failure, including a thrown parse or lookup error, is turned into false and kept in
	 * taskExceptions rather than propagated. Callers must check the result and then
	 * getTaskExceptions().
	 */
	@Override
	public Boolean call() {
		try {
			tranformView();
		} catch (Exception e) {
			logger.debug("Exception occurred while transforming the querydefs", e);
			taskExceptions.add(e);
			return false;
		}
		return true;
	}



	private  String getRRSUrlForGUID(Map<String, String> requirementGUIDMap,String GUID) {
		
		String url =null;
		
		// Access to the shared GUID map is locked on the map itself, so any other code writing to
		// these maps must lock on the same object. A GUID that is not in the map yields null.
		synchronized (requirementGUIDMap) {
			url= requirementGUIDMap.get(GUID);
		}
		return url;
	}


	/**
	 * Parses the ReqPro Query Defs file.
	 * @param baselineLocation baseline location.
	 * @return
	 * @throws ParserConfigurationException 	
	 * @throws SAXException
	 * @throws IOException
	 * @throws Exception
	 */
	public static Document getQueryDefsDoc(String baselineLocation) throws ParserConfigurationException, SAXException, IOException, Exception
	{
		String queryDefsLocation = baselineLocation;
		// A separator is appended only when one is missing, so "base" and "base/" both resolve to
		// "base/QueryDefs.XML".
		queryDefsLocation = (queryDefsLocation.endsWith(File.separator)? queryDefsLocation: queryDefsLocation+File.separator);
		queryDefsLocation += "QueryDefs.XML";		// ReqPro query definitions

		// The path is resolved only within the app context config directory or the upload temp
		// directory.
		File file = SecurityUtil.pathTraversalSafeFile(queryDefsLocation, new String[] { Config.getInstance().getAppContextConfigDir(), Config.getInstance().getRDMUploadTempDirectory() });

		return XMLUtil.parse(file, false);
	}
	
	private RRMType.WellKnownAttributeDefinition getWellKnownAttrDef(String reqProSystemTag) {
		
		RRMType.WellKnownAttributeDefinition retDef = null;
		
		// This matching ignores case. "author:" includes a trailing colon, so "author" alone does
		// not match. Unknown tags return null and get no column.
		if ( reqProSystemTag.compareToIgnoreCase( "uniqueID" ) == 0 ) {
			
			retDef = RRMType.WellKnownAttributeDefinition.Identifier;
		}
		else if ( reqProSystemTag.compareToIgnoreCase( "author:" ) == 0 ) {
			
			retDef = RRMType.WellKnownAttributeDefinition.Creator;
		}		
		else if ( reqProSystemTag.compareToIgnoreCase( "timeStamp" ) == 0 ) {
			
			retDef = RRMType.WellKnownAttributeDefinition.ModifiedOn;
		}		
		
		return retDef;
	}
	
	private String getDisplayColURLForWellKnownLinkType(String reqProSystemTag, IProjectTypeSystem typeSystem) {
		
		String retDef = null;
		
		if ( reqProSystemTag.compareToIgnoreCase( "traceFromTags" ) == 0 ) {
			
			String urlForTraceLinkType = migratedData.getUrlForTraceLinkType();			
			// The "/in" and "/out" suffixes on the trace link type URL select the column's link
			// direction.
			retDef = urlForTraceLinkType + "/in";
		}
		else if ( reqProSystemTag.compareToIgnoreCase( "traceToTags:" ) == 0 ) {
			retDef = migratedData.getUrlForTraceLinkType() + "/out";
		}
		
		return retDef;
	}
	
	/**
	 * Constructs the attribute type condition model.
	 * @param model
	 * @param token
	 * @param GUIDLabelMap
	 * @param where
	 */
	private void buildAttrType(Model model, String token, Map<String,String> GUIDLabelMap,WhereExpr where) {
		
		int startIndex;
		int stopIndex;
		
		//Add the requirement type to the RQL model.
		startIndex = token.indexOf("{");
		stopIndex = token.indexOf("}");
		String baseReqTypeGUID = token.substring(startIndex, stopIndex+1);
		String baseReqTypeURL = getRRSUrlForGUID(migratedData.getReqTypesGuidsMap(),baseReqTypeGUID);
		// Labels are numbered in order of first appearance across the whole query. The first type
		// found gets R1, the next R2, and so on.
		nextRLabelCount++;
		String label = new String("R" + nextRLabelCount);
		GUIDLabelMap.put(baseReqTypeGUID, label);
		//add a new where to the Expr.
		IsOp isOp = new IsOp(model);
		//r1 is set by the beginning of the options, so set it here and then set r#
		//to the first criteria requirement type
		isOp.setE1("R1");
		Seq isSeq = model.createSeq();
		isSeq.add(model.getProperty(baseReqTypeURL));
		isOp.setE2(isSeq);
		where.addOp(isOp);
	}
	private String getSystemAttrUrl(String criteriaGUID) throws Exception {
		// An unsupported system attribute aborts the whole view with a localized error that names
		// it, or an empty name when it has no message id.
		UnsupportedSysAttrs unSupportedSysAttrEnum = getUnsupportedSysAttrEnum(criteriaGUID);
		if(unSupportedSysAttrEnum!=null){
			String messageId = unSupportedSysAttrEnum.getMessageId();
			throw new Exception(NLS.bind(((ReqproMigrationMessages) RRSNLS.getNLS(ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_7,(messageId!=null?messageId:""),reqProView.getViewName()));
		}
		
		SupportedSysAttrs supportedSysAttrEnum = getSupportedSysAttrEnum(criteriaGUID);
		// An empty result means the GUID is not a supported system attribute, and callers fall
		// back to a user-defined attribute URL.
		String retUrl = "";
		if(supportedSysAttrEnum==null){
			return retUrl;
		}
		
		switch (supportedSysAttrEnum) {
		case eSAKReqText:				
			retUrl = "<"+migratedData.getUrlForPrimaryText()+">";
			break;
		case eSAKReqName:
			retUrl = "<"+migratedData.getPredefTypeUrlForTitle()+">";
			break;
		case eSAKReqAuthor:
			retUrl = "<"+migratedData.getUrlForContributor()+">";
			break;
		case eSAKReqRootTagNbr:				
			retUrl = "<"+migratedData.getUrlForReqProRootTagAttrDef()+">";
			break;
		case  eSAKReqPackageName:				
			// A package name is compared against the navigation parent, so package conditions must
			// supply a package URL rather than a name.
			retUrl ="<http://com.ibm.rdm/navigation#parent>";
			break;	
		default:
			break;
		}
		
		return retUrl;
	}
	
	private String escapeJapCharas(String jap)
	{
		StringBuilder b = new StringBuilder();
		for (char c : jap.toCharArray()) {
		    // Chars are UTF-16 units, so supplementary characters pass through unescaped as
		    // surrogate pairs.
		    if (c >= 0x0400 && c <= 0x04FF || //cyrillic
		    	c >= 0x0500 && c <= 0x052F || //Cyrillic Supplement
		    	c >= 0x2DE0 && c <= 0x2DFF || //Cyrillic Extended-A
		    	c >= 0xA640 && c <= 0xA69F || //Cyrillic Extended-B
		        c >= 0x4E00 && c <= 0x9FA0) //Chinese, Japanese, Korean
		    {
		        b.append("\\u").append(String.format("%04x", (int) c));
		    }
		    else
		    {
		        b.append(c);
		    }
		}
		
		return b.toString();
	}

	/**
	 * Constructs the view criteria model.
	 * @param model
	 * @param token
	 * @param sToken
	 * @param GUIDLabelMap
	 * @param where
	 * @throws Exception 
	 */
	private void buildCriteria(Model model, String token, StringTokenizer sToken, Map<String,String> GUIDLabelMap,WhereExpr where) throws Exception {
		
		int startIndex;
		int stopIndex;
		boolean andMore = true;
		boolean isNot = false;
		
		boolean fieldIsADate = false;
		
		startIndex = 0;
		stopIndex = 0;
		//get first argument.
		//Add the requirement type to the RQL model.
		startIndex = token.indexOf("{");
		stopIndex = token.indexOf("}");
		String criteriaGUID = token.substring(startIndex, stopIndex+1);
		//start with R1 since initilaly R1 was mapped. For now we are assuming//
		//first argument to find the corresponding field//
		String label = GUIDLabelMap.get(criteriaGUID);
		if(label==null){
			nextRLabelCount++;
			label = new String("R" + nextRLabelCount);
			GUIDLabelMap.put(criteriaGUID, label);
		}
		
		// Each pass handles one "{field} op value" condition. Passes go on after AND until a token
		// containing ")" closes the criteria group.
		while(andMore){
			FieldValue rField = new FieldValue(model);
			rField.setObject(label);
			//get the token after the first argument. the second argument is the operation//
			//to be performed//
			startIndex = token.indexOf("{", stopIndex);//keep looking for the end of the string//
			//we got to the end of this token, get the next token now.//
			
			
			if(startIndex==-1){
				
				if(token.contains("NOT")){
					logger.debug("Token already contains NOT so we don't need to get the next token");
				}else{
					token = sToken.nextToken();
				}
				//check for NOT "{GUID} IN" operator//
				if(token.contains("NOT")){
					isNot = true;
				}
				// After the optional NOT this token must contain the field GUID. If it has no
				// braces, criteriaGUID keeps its previous value.
				token = sToken.nextToken();
				startIndex = token.indexOf("{");//keep looking for the end of the string//
			}
			
			stopIndex = token.indexOf("}", startIndex);
			if(startIndex>=0&&stopIndex>=0){
				criteriaGUID = token.substring(startIndex, stopIndex+1);
			}
			
			// Whether a field is a date decides the date parsing, the ">" to ">=" widening, and
			// whether BETWEEN is allowed.
			if(migratedData.getListDateFields().contains(criteriaGUID)){
				fieldIsADate = true;
			}else{
				fieldIsADate = false;
			}
			
			if(migratedData.getListTimeFields().contains(criteriaGUID)){
			
			}
			
			boolean isPackagNameCondition = false;
			boolean isUserCondition = false;
			boolean isRootTagCond = false;
			// Any error during classification is only logged, and the condition is then handled as
			// a plain attribute.
			try{
				SupportedSysAttrs supportedSysAttrEnum = getSupportedSysAttrEnum(criteriaGUID);
				if(supportedSysAttrEnum!=null&&supportedSysAttrEnum==SupportedSysAttrs.eSAKReqPackageName){
					isPackagNameCondition = true;
				}else if(supportedSysAttrEnum!=null&&supportedSysAttrEnum==SupportedSysAttrs.eSAKReqAuthor){
					isUserCondition = true;
				}else if (supportedSysAttrEnum!=null&&supportedSysAttrEnum==SupportedSysAttrs.eSAKReqRootTagNbr){
					isRootTagCond = true;
				}
				
			}catch(Exception e){
				logger.error("Exception occurred while checking the conditin is for pacakge name",e);
			}
			
			// This throws if the field is an unsupported system attribute, which stops migration
			// of the view.
			String attrDefUrlForGUID = getSystemAttrUrl(criteriaGUID) ;
			if (attrDefUrlForGUID.compareTo("")==0){
				// If the GUID is unmapped the lookup returns null and the field becomes "<null>".
				attrDefUrlForGUID = "<"+getRRSUrlForGUID(migratedData.getReqTypesGuidsMap(), criteriaGUID)+">";
			}
			rField.setField(attrDefUrlForGUID);
			
			// This token is the operator, such as IN, LIKE, BETWEEN or a comparison.
			token = sToken.nextToken();
			
			if ( isPackagNameCondition )
			{
				/*
				 In ReqPro, package can be queried for a specific string value using IN opertor or LIKE opertor.
				 OSLC RRM, we need to convert the package name string value to the package URL, in order to query.
				 Hence, to convert the package name, value is collected until we get the operator which in turn set the field properly.
				 Sample Condition     (({B9FA1591-4209-11D4-9A75-0010A4F40007} IN  {``???PackageA''} ) OR ({B9FA1591-4209-11D4-9A75-0010A4F40007} IN  {``???PackageA''} ))

				*/
				
				boolean likeCond =false; 
				// For package names both IN and LIKE lead here. The operator matters only because
				// LIKE turns "%" into "*" before the name lookup.
				if(token.equalsIgnoreCase("like")){
					likeCond = true;
				}
				
				logger.debug("View " + this.reqProView.getViewName() +"Has a query condition with package name");				
				
				token = sToken.nextToken();

				boolean startsWithQuote = token.startsWith("\"");
				while(startsWithQuote){
					// Rejoin space-split tokens until a closing quote appears past position 0, so
					// a value like "\"My Pkg\"" comes back whole.
					if(token.lastIndexOf("\"") <= 0 ){
						//This string has space. get the next part of it.
						token += " " + sToken.nextToken();
					}else{
						break;//break this while loop
					}
				}
					
				// The value between the outer quotes is used. A trailing ")" outside the quote is
				// left out here.
				String pkgNameCondition =  token.substring(1, token.lastIndexOf("\""));
				if(likeCond){
					pkgNameCondition = pkgNameCondition.replaceAll("%", "*");
				}
				
				// The package name must map to exactly one package URL. No match and an ambiguous
				// match each abort the view with their own message.
				List<String> list = migratedData.getPkgsNamesMap().get(pkgNameCondition);
				if(list==null){
					//this means that the package could not be matched by name.
					throw new Exception( NLS.bind(((ReqproMigrationMessages) RRSNLS.getNLS( ReqproMigrationMessages.class )).ReqProMigrationServiceInternal_64,pkgNameCondition, reqProView.getViewName() ));
				}else if(list!=null&&list.size()>1){
					//If the match is not unique we cannot do the conversion.
					throw new Exception( NLS.bind(((ReqproMigrationMessages) RRSNLS.getNLS( ReqproMigrationMessages.class )).ReqProMigrationServiceInternal_65,pkgNameCondition, reqProView.getViewName() ));	
				}
				Seq r1Seq = model.createSeq();
				InOp inOp = new InOp(model);
				inOp.setE1(rField);
				r1Seq.add(model.getProperty(list.get(0))); 
				inOp.setE2(r1Seq);
				where.addOp(inOp);			
				
			}
			
			else if (token.equalsIgnoreCase("in")) {
				//point to the first argument.
				token = sToken.nextToken();
				boolean addNext = true;
				boolean hasInOpElements = true;
				//Check for "<NO ENTRY"
				if(token.startsWith("\"<NO")){
					logger.debug("Found an IN condition with <NO ENTRY>");
					token = sToken.nextToken();
					if(token.startsWith("ENTRY>")){
						//There are other items to a in opereator so we have to convert the condition to be //
						//an IN condition with the items //
						if(token.contains(",")){
							// When NO ENTRY is mixed with values, it is dropped with a warning and
							// only the listed values become the IN condition.
							token = sToken.nextToken();
							logger.debug("Rational DOORS Next Generation doesn't support NO ENTRY and the values at the same time for same attribute definition");
							MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData, reqProView.getGUID(),null, ((ReqproMigrationMessages) RRSNLS.getNLS(ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_10);
						}//This is the only condition
						else{
							// NO ENTRY alone means the attribute has no value, so it becomes "not
							// exists", or "exists" when the condition was negated.
							hasInOpElements = false;
							logger.debug("<NO ENTRY> is the only entry in the in condition so we can convert to exists op and setNot to true");
							ExistsOp existsOP = new ExistsOp(model);
							if(!isNot){
								existsOP.setNot(true);
							}
							else{
								logger.debug("Query is trying to look for exits instead of not exists");
							}
							existsOP.setE1(rField);
							where.addOp(existsOP);
						}
					}//else -- An ENTery came before NO -- ignore
				}
				if(hasInOpElements){
					Seq r1Seq = model.createSeq();
					InOp inOp = new InOp(model);
					inOp.setE1(rField);
					
					// Each list item is one braced GUID per token, and a trailing comma means
					// another item follows. Any GUID without a URL aborts the view.
					while (addNext){
						startIndex = token.indexOf("{");
						stopIndex = token.indexOf("}");
						String listItemGuid;
						String listItemUrlForGUID;
						if(isUserCondition){
							listItemGuid = token.substring(startIndex, stopIndex+1);
							listItemUrlForGUID = migratedData.getUserGUIDsMap().get(listItemGuid);							
							if(listItemUrlForGUID==null){
								logger.error("Couldn't find the user user url for the user guid"+listItemGuid);
								throw new Exception(NLS.bind(((ReqproMigrationMessages) RRSNLS.getNLS( ReqproMigrationMessages.class )).ReqProMigrationServiceInternal_69,this.reqProView.getViewName(),listItemGuid));
							}
						}else{
							listItemGuid = token.substring(startIndex, stopIndex+1);
							listItemUrlForGUID = getRRSUrlForGUID(migratedData.getListItemsGUIDMap(),listItemGuid);
							if(listItemUrlForGUID==null){
								logger.error("Couldn't find the user user url for the user guid"+listItemGuid);
								throw new Exception(NLS.bind(((ReqproMigrationMessages) RRSNLS.getNLS( ReqproMigrationMessages.class )).ReqProMigrationServiceInternal_70,listItemGuid,this.reqProView.getViewName()));
							}
						}
						
						r1Seq.add(model.getProperty(listItemUrlForGUID));
						
						//are there more items to the in op?
						if(token.contains(",")){
							token = sToken.nextToken();
						}else{
							addNext = false;
						}
					}
				
					inOp.setE2(r1Seq);
					where.addOp(inOp);
				}
			
			}else if (token.equalsIgnoreCase("like")){
				//It's a repro matches operator. //
				MatchesOp matchesOp = new MatchesOp(model);
				matchesOp.setE1(rField);
				token = sToken.nextToken();
				boolean startsWithQuote = token.startsWith("\"");
				while(startsWithQuote){
					if(token.lastIndexOf("\"") <= 0 ){
						//This string has space. get the next part of it.
						token += " " + sToken.nextToken();
					}else{
						break;//break this while loop
					}
				}
				
				String matches =  token.substring(1, token.lastIndexOf("\""));
				// SQL-style wildcards are turned into a substring match: "%" is dropped since the
				// pattern is wrapped in ".*", and "_" becomes ".".
				matches = matches.replaceAll("%", "");
				//all characters should be considered by match. replace _ to '.'
				matches = matches.replace("_", "\\\\E.\\\\Q");
				String temp = escapeJapCharas(matches);
				// The doubled backslashes produce a literal "\\Q...\\E" in the serialized query,
				// so the value is quoted within the regex. For example "ab" gives "^.*\\Qab\\E.*$"
				// with the case-insensitive flag.
				matches = "\"^.*\\\\Q" +temp +"\\\\E.*$\"";
				matchesOp.setE2(matches);
				matchesOp.setFlags("\"i\"");
				where.addOp(matchesOp);
			
			}else if (token.equalsIgnoreCase("between")){
				// Negated BETWEEN is rejected because it cannot be written as a single pair of
				// ANDed bounds.
				if(isNot){
					logger.debug("Reqpro view" + reqProView.getViewName() +"Has 'isNot' operator for between and is not supported for between operator in Rational DOORS Next Generation.");
					throw new Exception(NLS.bind(((ReqproMigrationMessages) RRSNLS.getNLS( ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_73,reqProView.getViewName()));
				}
				if(!fieldIsADate){
					logger.debug("Reqpro view" + reqProView.getViewName() +"Has 'between' operator and the field is not a date data type, only fields of date data type are supported for between operator in Rational DOORS Next Generation.");
					throw new Exception(NLS.bind(((ReqproMigrationMessages) RRSNLS.getNLS( ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_72,reqProView.getViewName()));
				}
				//Build >=
				token = sToken.nextToken();
				boolean startsWithQuote = token.startsWith("\"");
				while(startsWithQuote){
					if(token.lastIndexOf("\"") <= 0 ){
						//This string has space. get the next part of it.
						token += " " + sToken.nextToken();
					}else{
						break;//break this while loop
					}
				}
				// BETWEEN becomes two ANDed comparisons: >= on the lower value and <= on the upper
				// value.
				addGenericOpeForBetween(model, rField, fieldIsADate, token, ">=",isNot ,where);
				logger.debug("This is between operator and the lower token is"+ token);
				// This skips the AND token that separates the two bounds.
				token = sToken.nextToken();//and
				token = sToken.nextToken();
				startsWithQuote = token.startsWith("\"");
				while(startsWithQuote){
					if(token.lastIndexOf("\"") <= 0 ){
						//This string has space. get the next part of it.
						token += " " + sToken.nextToken();
					}else{
						break;//break this while loop
					}
				}
				FieldValue rFieldUpper = new FieldValue(model);
				rFieldUpper.setObject(label);
				rFieldUpper.setField(attrDefUrlForGUID);
				String upperVal = token;
				// The upper bound may carry the group's closing ")". The token itself keeps it so
				// that the loop end check still sees the group close.
				if(token.endsWith(")")){
					upperVal = token.substring(0, token.length()-1);//exclude the )
				}
				logger.debug("This is between operator and the higher token is"+ upperVal);
				addGenericOpeForBetween(model, rFieldUpper, fieldIsADate, upperVal, "<=", isNot, where);
				
			}else if (token.equalsIgnoreCase("=") || token.equalsIgnoreCase(">") || token.equalsIgnoreCase("<") || token.equalsIgnoreCase("<=") || token.equalsIgnoreCase(">=")){
				String operator = token;
			    // For dates and root tag numbers, strict comparisons are widened to inclusive
			    // ones, so "> x" becomes ">= x".
			    if(fieldIsADate||isRootTagCond){
			    	if(token.equalsIgnoreCase(">")){
			    		operator = ">=";
			    	}else if(token.equalsIgnoreCase("<")){
			    		operator = "<=";
			    	}
			    }
				token = sToken.nextToken();
				
				boolean startsWithQuote = token.startsWith("\"");
				while(startsWithQuote){
					if(token.lastIndexOf("\"") <= 0 ){
						//This string has space. get the next part of it.
						token += " " + sToken.nextToken();
					}else{
						break;//break this while loop
					}
				}
				//Sometimes ReqPro might use in condition instead of an equals
				if (token.startsWith("\"<NO ENTRY>")){
					logger.debug("Found a condition with <NO ENTRY>");
					
					logger.debug("<NO ENTRY> is the only entry in the in condition so we can convert to exists op and setNot to true");
					ExistsOp existsOP = new ExistsOp(model);
					if(!isNot){
						existsOP.setNot(true);
					}
					else{
						logger.debug("Query is trying to look for exits instead of not exists");
					}
					existsOP.setE1(rField);
					where.addOp(existsOP);
				}else if((token.charAt(0)=='\"')&&(fieldIsADate == false)&&(!isRootTagCond)){
					//It's a repro matches operator. //
					MatchesOp matchOp = new MatchesOp(model);
					matchOp.setE1(rField);
					String temp = token.substring(1, token.lastIndexOf("\""));
					temp = escapeJapCharas(temp);
					// This anchors only at the start; for example "ab" gives "^\\Qab\\E.*$", which
					// also matches "abc".
					String matches = "\"^\\\\Q" + temp +"\\\\E.*$\"";
					matchOp.setE2(matches);
					matchOp.setFlags("\"i\"");
					if(isNot )
						matchOp.setNot(true);
					where.addOp(matchOp);
				}else{
					//add a new where to the Expr.
					GenericOp genOp = new GenericOp(model);
				
					genOp.setE1(rField);
					genOp.setOp(operator);
					if(fieldIsADate){
						DateFormat reqproDF = new SimpleDateFormat("MM/dd/yyyy");
						DateFormat compDF = new SimpleDateFormat("yyyy-MM-dd");
						Date date;
						try {
							// The value is read as MM/dd/yyyy from inside the quotes and rewritten
							// as yyyy-MM-dd. An unparsable date falls back to epoch 0, so it shows
							// as "1970-01-01" in the default time zone rather than failing.
							date = reqproDF.parse(token.substring(1, token.lastIndexOf("\"")));
						} catch (ParseException e) {
							date = new Date(0);
						}
						genOp.setE2(compDF.format(date));
					}else if(isRootTagCond){
						genOp.setE2(token.substring(1, token.lastIndexOf("\"")));
					}else{
						// An unquoted value without ")" is used as is; otherwise only the last
						// character is dropped, which assumes a single trailing ")".
						if (!(token.contains(")")||token.contains("\"")))
							genOp.setE2(token);
						else
							genOp.setE2(token.substring(0, token.length()-1));
					}
				
					if(isNot ){
						genOp.setNot(true);
					}
					where.addOp(genOp);
				}
			}
			//more than one criteria? start at hte beginning and add a where.
			if(token.contains(")")){
				andMore = false;
			}else{
				//get the AND
				token = sToken.nextToken();
				//get the next token of type {C,F}
				token = sToken.nextToken();
				// Resetting stopIndex lets the brace search on the next field token start from its
				// beginning.
				stopIndex = 0;
				andMore = true;
			}
		}//end of while loop//	
	}

	private void addGenericOpeForBetween(Model model, FieldValue rField, boolean fieldIsADate,
			String token, String operator,boolean isNot ,WhereExpr where) {
		GenericOp genOp = new GenericOp(model);
		genOp.setE1(rField);
		genOp.setOp(operator);
		if(fieldIsADate){
			DateFormat reqproDF = new SimpleDateFormat("MM/dd/yyyy");
			DateFormat compDF = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			try {
				// This is the same MM/dd/yyyy to yyyy-MM-dd conversion as in buildCriteria. A
				// non-date bound is passed through raw, including any quotes.
				date = reqproDF.parse(token.substring(1, token.lastIndexOf("\"")));
			} catch (ParseException e) {
				date = new Date(0);
			}
			genOp.setE2(compDF.format(date));
		}else{
			genOp.setE2(token);
		}
		if(isNot ){
			genOp.setNot(true);
		}
		where.addOp(genOp);
	}

	
	/**
	 * Creates the rql query model for relationship criteria
	 * @param model
	 * @param token
	 * @param sToken
	 * @param GUIDLabelMap
	 * @param where
	 */
	private void buildRelCriteria(Model model, String token,StringTokenizer sToken,Map<String,String> GUIDLabelMap, WhereExpr where) {
		int startIndex = 0;
		int stopIndex = 0;
		boolean processAdditional = true;
		
		//statically build a R1-R2 link condition.
		
		//get the direction first arument after the .relCriteria
		startIndex = token.indexOf("{");
		stopIndex = token.indexOf("}");
		String criteriaGUID = token.substring(startIndex, stopIndex + 1);
		boolean isIsOpNot = false;
		
		//get the token after the first argument. the second argument is not used.
		startIndex = token.indexOf("{", stopIndex);//keep looking for the end of the string//
		//we got to the end of this token, get the next token now.//
		if(startIndex==-1){
			token = sToken.nextToken();
			if(token.contains("NOT")){
				isIsOpNot = true;
			}
			token = sToken.nextToken();
			startIndex = token.indexOf("{");//keep looking for the end of the string//
		}
		
		stopIndex = token.indexOf("}", startIndex);
		criteriaGUID = token.substring(startIndex, stopIndex+1);
		
		//build the role
		SupportedSysAttrs supportedSysAttrEnum = getSupportedSysAttrEnum(criteriaGUID);
		String dir = "";
		switch (supportedSysAttrEnum) {
		case eSAKRelTraceTo:
			dir = "out";
			break;
		case eSAKRelTraceFrom:
			// This falls through into default, which changes nothing; "in" is kept.
			dir = "in";				
		default:
			break;
		}
		
		//build the role.
		String role = "<"+RRMType.WellKnownLinkType.Link.getResource().getURI()+">"+"."+dir;					
		// These two tokens come after the direction GUID and are skipped without being checked.
		token = sToken.nextToken(); //not used.
		token = sToken.nextToken(); //not used.
		Seq isSeq = null;
		while(processAdditional){
			startIndex = token.indexOf("{");
			stopIndex = token.indexOf("}");
			String baseReqTypeGUID = token.substring(startIndex, stopIndex+1);
			SupportedSysAttrs supportedSysAttrEnum1 =  null;
			supportedSysAttrEnum1 = getSupportedSysAttrEnum(baseReqTypeGUID);
			// Direct-only and suspect-status conditions have no counterpart. Their tokens are
			// consumed and dropped, so an indirect trace turns into a direct one.
			if(supportedSysAttrEnum1!=null&&supportedSysAttrEnum1==SupportedSysAttrs.eSAKRelDirectOnly){
				logger.debug("Indirect trace in views not supported, converting view to direct trace in: "+reqProView.getViewName());
				token = sToken.nextToken();//NOT
				token = sToken.nextToken();//=
			}else if(supportedSysAttrEnum1!=null&&supportedSysAttrEnum1==SupportedSysAttrs.eSAKRelStatus){
				logger.debug("Suspect condition in views not supported, converting view to direct trace in: "+reqProView.getViewName());
				token = sToken.nextToken();//NOT
				token = sToken.nextToken();//=
				token = sToken.nextToken();//Attr Criteria
			}else{
				//If a link has been inserted link ref is r1 oterhwise r# where # starts with 2
				if(isSeq==null){
					//build the link to model
					LinksOp linkOp = new LinksOp(model);
					//Now set up the role.
					List<String> isRoles = new ArrayList<String>();
					isRoles.add(role);
					RolesOp rolesOp = new RolesOp(model, isRoles);
					rolesOp.setNot(isIsOpNot);
					//Now we add the specifics.
					
					ConstraintLinkOption option = new ConstraintLinkOption(model,rolesOp);

					if(isIsOpNot){ //only set it if it's true
						linkOp.setNot(isIsOpNot);
					}
					linkCount++;
					
					
					where.addOp(linkOp);
					List<LinkOption> linkOptions = new ArrayList<LinkOption>();
					((List) linkOptions).add( option);
					
					IsOp isOp = new IsOp(model);
					//currently hareocding same R1.
					//r1 is set by the beginning of the options, so set it here and then set r#
					//to the first criteria requirement type
					isSeq = model.createSeq();
					
					//set the label for the relationship
					nextRLabelCount++;
					String label2 = new String("R" + nextRLabelCount);
					
					//Get the link add where
					linkOp.setFrom("R1");
					linkOp.setTo(label2);
					linkOp.setLinkOptions( linkOptions );
					//add the lable to the where.
					isOp.setE1(label2);
					isOp.setE2(isSeq);
					where.addOp(isOp);

				}
				String baseReqTypeURL = getRRSUrlForGUID(migratedData.getReqTypesGuidsMap(), baseReqTypeGUID);
				// An unmapped type GUID adds a property built from a null URL to the Seq.
				isSeq.add(model.getProperty(baseReqTypeURL));
			}
			
			// A token containing ")" ends the relationship group. Otherwise an optional AND is
			// skipped before the next type token.
			if(token.contains(")")){
				processAdditional = false;
			}else{
				processAdditional = true;
				token = sToken.nextToken();//and
				if(token.equals("AND")){
					token = sToken.nextToken();
				}
				stopIndex = 0;
				startIndex = 0;
				//keep looking for the end of the string//
			}
		}
	}
	
	
	/**
	 * This builds the separate link query for trace trees: a single R1 to Rn link in the given
	 * direction, with no type condition on Rn.
	 */
	private void buildLinkCriteriaForTraceTree(Model model, String dir,GridView gridView) {
		WhereExpr where = new WhereExpr(model);
		//build the role.
		String role = "<"+RRMType.WellKnownLinkType.Link.getResource().getURI()+">"+"."+dir;
		
		//build the link to model
		LinksOp linkOp = new LinksOp(model);
		//Now set up the role.
		List<String> isRoles = new ArrayList<String>();
		isRoles.add(role);
		RolesOp rolesOp = new RolesOp(model, isRoles);
		rolesOp.setNot(false);
		//Now we add the specifics.
		
		ConstraintLinkOption option = new ConstraintLinkOption(model,rolesOp);

		linkCount++;
		
		List<LinkOption> linkOptions = new ArrayList<LinkOption>();
		((List) linkOptions).add( option);
		
		//set the label for the relationship
		nextRLabelCount++;
		String label2 = new String("R" + nextRLabelCount);
		
		//Get the link add where
		linkOp.setFrom("R1");
		linkOp.setTo(label2);
		linkOp.setLinkOptions( linkOptions );
		//add the lable to the where.
		where.addOp(linkOp);

		RqlQuery linksQuery = new RqlQuery(model);
		linksQuery.setWhere(where);
		gridView.setLinkQuery(linksQuery);
			
	}

	/**
	 * Build the sort statement model.
	 * @param model
	 * @param token
	 * @param sToken
	 * @param migratedRqlQuery
	 * @param GUIDLabelMap
	 * @throws Exception 
	 */
	private void buildSort(Model model,String token,StringTokenizer sToken,Map<String,String> GUIDLabelMap, 	
			RqlQuery migratedRqlQuery)  throws Exception  {

		int startIndex = 0;
		int stopIndex = 0;
		SortExpr sort = new SortExpr(model);
		List<OrderedFieldValue> fields = new ArrayList<OrderedFieldValue>();
		boolean processAdditional = true;
		
		//Add the requirement type to the RQL model.
		startIndex = token.indexOf("{");
		stopIndex = token.indexOf("}");
		String criteriaGUID = token.substring(startIndex, stopIndex+1);
		String label = GUIDLabelMap.get(criteriaGUID);
		if(label==null){
			nextRLabelCount++;
			label = new String("R" + nextRLabelCount);
			GUIDLabelMap.put(criteriaGUID, label);
		}

		//get the token after the first argument. the second argument is sorting criteria
		List<String> unsupportedSysAttrsInSort = new ArrayList<String>();
		// Each sort entry is read as "{GUID} <skipped token> <order token>". A token containing
		// ")" ends the list; otherwise AND starts the next entry.
		while(processAdditional){

			startIndex = token.indexOf("{", stopIndex);//keep looking for the end of the string//
			stopIndex = token.indexOf("}", startIndex);
			criteriaGUID = token.substring(startIndex, stopIndex+1);
			
			// Unsupported system attributes and package name sorts are not failures here: their
			// tokens are skipped and their names are collected for one warning.
			UnsupportedSysAttrs unsupportedSysAttrEnum =  getUnsupportedSysAttrEnum(criteriaGUID);
			boolean isPackagNameCondition = false;
			try{
				SupportedSysAttrs supportedSysAttrEnum = getSupportedSysAttrEnum(criteriaGUID);
				if(supportedSysAttrEnum!=null&&supportedSysAttrEnum==SupportedSysAttrs.eSAKReqPackageName){
					isPackagNameCondition = true;
				}				
			}catch(Exception e){
				logger.error("Exception occurred while checking the conditin is for pacakge name",e);
			}
			if(unsupportedSysAttrEnum!=null||isPackagNameCondition){
				String sysAttrName = "";
				if(isPackagNameCondition){
					sysAttrName = ((ReqproMigrationMessages) RRSNLS.getNLS(ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_7_PackageName;
				}else{
					sysAttrName = unsupportedSysAttrEnum.getMessageId();
				}
				token = sToken.nextToken();
        		token = sToken.nextToken();
        		if(!token.contains(")")){
        			token = sToken.nextToken();
        			if(token.compareToIgnoreCase("AND") == 0){
        				processAdditional = true;
        				token = sToken.nextToken();
        				startIndex = 0;
        				stopIndex = 0;
        			}
        			else{
        				processAdditional = false;
        			}
        		}else
        		{
        			processAdditional = false;
        		}
        		
        		unsupportedSysAttrsInSort.add(sysAttrName);
        		continue;
			}
			
			String attrDefUrlForGUID = getSystemAttrUrl(criteriaGUID) ;
			if (attrDefUrlForGUID.compareTo("")==0){
				attrDefUrlForGUID = "<"+getRRSUrlForGUID(migratedData.getReqTypesGuidsMap(), criteriaGUID)+">";
			}
			
			OrderedFieldValue field = new OrderedFieldValue(model);
			FieldValue fieldVal = new FieldValue(model);
			fieldVal.setObject(label);
			fieldVal.setField(attrDefUrlForGUID);
			field.setField(fieldVal);
			token = sToken.nextToken();
			token = sToken.nextToken();
			// An order token with neither ASC nor DESC leaves the field's default order.
			if(token.contains("ASC")){
				field.setOrder("asc");
			}else if(token.contains("DESC")){
				field.setOrder("desc");
			}
			fields.add(fields.size(), field);
			if(!token.contains(")")){
				token = sToken.nextToken();
				if(token.compareToIgnoreCase("AND") == 0){
					processAdditional = true;
					token = sToken.nextToken();
					startIndex = 0;
					stopIndex = 0;
				}
				else{
					processAdditional = false;
				}
			}else
			{
				processAdditional = false;
			}
		}
	
		// The sort clause is set only when at least one sortable field remains.
		if(fields.size()>0){
			sort.setFields(fields);
			migratedRqlQuery.setSort(sort);
		}//else -- dont add the sort clause
		else{
			logger.warn("Seems like this view has the sort order with all unsupported system attributes");
		}
		
		//add warning messages for the unsupported sort attributes.
		if(unsupportedSysAttrsInSort.size()>0){
			// A failure to record the warning is logged and does not fail the view.
			try {
				String unsupportedSysAttrsString = null;
				
				for(String unsuppSysAttr:unsupportedSysAttrsInSort){
					
					if(unsupportedSysAttrsString==null){
						unsupportedSysAttrsString = unsuppSysAttr; 
					}else{
						unsupportedSysAttrsString +=", "+unsuppSysAttr; 
					}
				}
				MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData, reqProView.getGUID(),"", NLS.bind(((ReqproMigrationMessages) RRSNLS.getNLS(ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_66,unsupportedSysAttrsString,reqProView.getViewName()));
			} catch (Exception e) {
				logger.error("Exception occurred while saving the warning message to log",e);
			} 
		}

	}
	
	
	/**
	 * Sets up the columns for the view.
	 * @param gridView
	 * @throws Exception 
	 */
	private void setViewColumns(GridView gridView) throws Exception {
		
 		String viewProps = reqProView.getViewProps();
		IProjectTypeSystem typeSystem = migratedData.getTypeSystem();

		Model model = gridView.getModel();
		Resource clientData = model.createResource();
		int rdfIndex = 1;
		String colType = "s";

		//Put the unique id as first column and title as second column by default.
		addDisplayColumn(clientData, model, migratedData.getUrlForReqProTagAttrDef() , "a", "75", rdfIndex++);
		addDisplayColumn(clientData, model, XmlNamespaces.DcTerms.getURL()+"title" , colType, "100" , rdfIndex++);

		// Adding text column if the "showText" property is true in RP viewProps
		if (viewProps.indexOf("showText")>=0) {

			// This assumes 12 characters follow the start of "showText", so the flag digit is the
			// last of them. For example "showText = 1" ends in "1" and adds the text column.
			String reqProSystemTag = viewProps.substring(viewProps.indexOf("showText"), viewProps.indexOf("showText")+12);


			if (reqProSystemTag.endsWith("1")) {
				addDisplayColumn(clientData, model, migratedData.getUrlForPrimaryText(), "a", "200", rdfIndex++);
			}
		}

		int stopIndex = 0;
		int startUserIndex = viewProps.indexOf("/g{");
		int startSysIndex = viewProps.indexOf("/y");

		//loop through the properties and add the known columns
		while (startUserIndex>-1 | startSysIndex>-1 ){ 

			// Iterate through typed attrs and make sure mapping was successful
			if ( (startUserIndex<startSysIndex & startUserIndex!=-1) | (startSysIndex==-1) ) {
				//======USERTYPE===========================
				stopIndex = viewProps.indexOf("}", startUserIndex);
				// This skips "/g" and keeps the braced GUID, for example "/g{X}" gives "{X}".
				String baseReqProTypeGUID = viewProps.substring(startUserIndex+2, stopIndex+1);
				
				String baseReqProTypeURL = getRRSUrlForGUID(migratedData.getReqTypesGuidsMap(), baseReqProTypeGUID);
				if ( baseReqProTypeURL != null ) {// If types weren't found in RRS, there will be no column for it
					// A warning is recorded for every user type column that is mapped and added.
					MigrationTasksUtil.updateProjectMigrationStatusWarning(migratedData, baseReqProTypeGUID, null, NLS.bind(((ReqproMigrationMessages) RRSNLS.getNLS(ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_76 ,gridView.getTitle()));
					addDisplayColumn(clientData, model, baseReqProTypeURL , "a", "60" , rdfIndex++);
				}


				//There could be more columns. Continue.
				startUserIndex = viewProps.indexOf("/g{",stopIndex);
			}
			else {
				//======SYSATTR===========================
				stopIndex = viewProps.indexOf(",/y", startSysIndex);
				if ( stopIndex == -1 ){
					stopIndex = viewProps.indexOf(")", startSysIndex);
				}

				String reqProSystemTag = viewProps.substring(startSysIndex+2, stopIndex);

				// Look for Well Known Attributes
				RRMType.WellKnownAttributeDefinition wellKnownAttrDef = getWellKnownAttrDef(reqProSystemTag);
				if ( wellKnownAttrDef != null ) {
					addDisplayColumn(clientData, model, typeSystem.getWellKnownAttributeDefinition( wellKnownAttrDef ).getURI() , "a", "60" , rdfIndex++);
				}
				// If not found, look for Well Known Link Types
				else {
					String displayColURLForWellKnownLinkType = getDisplayColURLForWellKnownLinkType(reqProSystemTag,typeSystem);
					if ( displayColURLForWellKnownLinkType != null ) {
						addDisplayColumn( clientData, model, displayColURLForWellKnownLinkType, "l", "200" , rdfIndex++ );
					}
				}

				//There could be more columns. Continue.
				startSysIndex = viewProps.indexOf("/y",stopIndex);
			}
		}
		
		//Trace tree views get an expansion level
		if ( reqProView.getViewType().equals("3") ) {
			addExpansionLevel(clientData, model, rdfIndex++);
		}
		
		gridView.setClientData(clientData);
	}


	String getGridViewModelAsString(GridView gridView)
	{
		String gridViewStr = gridView.toString(); 
		// Language tags in the serialized view are rewritten to datatype attributes, so typed
		// literals such as column width are sent as datatypes.
		return gridViewStr.replace("xml:lang", "rdf:datatype");
	}
	
	/**
	 * Persists the views to the RRS server.
	 * @param gridView
	 * @throws Exception 
	 */
	private void persistView(GridView gridView) throws Exception {
		
		String url = Config.getInstance().getRDMFrontSideURL()+"/"+"views";
			HttpEntityEnclosingRequest request = new WrappedHttpEntityEnclosingRequest(new HttpPost(url));
			request.getParams().setParameter("com.ibm.team.jfs.request.parameter.map", new HashMap());
			// The response object is filled in by the command run in-process rather than sent over
			// the network. It starts as 200 and must end as 201 Created.
			HttpResponse response = new BasicHttpResponse(new ProtocolVersion("https", 1, 1), 200, "OK");
			InternalHttpExecutionContext context = new InternalHttpExecutionContext((HttpRequest) request, response).setPreAuth(true);

			//Update the client data
			setViewColumns(gridView);
			//Now set the entity to be persisted.
			StringEntity entity = new StringEntity(getGridViewModelAsString(gridView), CharSet.Utf8.toString());
			request.setEntity(entity);
			request.addHeader("Content-Type", "application/rdf+xml"); //$NON-NLS-1$
			request.addHeader("net.galbenia.jfs.owning-context", SecurityUtil.sanitizeHeader(migratedData.getProjUrl()));
			request.addHeader("vvc.configuration", SecurityUtil.sanitizeHeader(migratedData.getConfigUri()));
			String creatorUser = null;
			creatorUser = migratedData.getUserGUIDsMap().get(reqProView.getViewUserGuid());
			// The view keeps its original owner as creator only when the user GUID is mapped.
			// Otherwise it is posted without these headers.
			if(creatorUser!=null){
				request.addHeader("X-Jazz-Creator", SecurityUtil.sanitizeHeader(creatorUser));
				request.addHeader("X-Jazz-Contributor", SecurityUtil.sanitizeHeader(creatorUser));
			}else{
				logger.error("Couldn't find the view user id for user Guid"+reqProView.getViewUserGuid());
			}
			IRRSServiceCommand post = ViewPostRequest.create(context,null);
			ICommandRunnerService commandRunner = (ICommandRunnerService) Activator.getInstance().getService(ICommandRunnerService.class);
			commandRunner.runCommand(post);

			if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_CREATED){
				
				logger.debug("Error occurred while saving the view: "+gridView.getTitle());
				logger.debug("View data is: "+gridView.toString());
				String message = "Unexpected response received while saving the view";
				throw new Exception(message+"\n"+StreamUtil.inputStreamToString(response.getEntity().getContent()));
			}else{
				logger.debug("View created: " + response.getHeaders("Location")[0].toString());
			}

			//persist a mapping of the new view URI for the old view URI.
			migratedData.getQueryGuidsMap().put(reqProView.getViewQueryDefGuid(),response.getHeaders("Location")[0].getValue());
	}
	
	/**
	 * Adds the column to the model.
	 * @param clientData
	 * @param model
	 * @param colUri
	 * @param colTypeProp
	 * @param colWidth
	 * @param rdfIndex
	 */
	private void addDisplayColumn(Resource clientData, Model model, String colUri, String colTypeProp, String colWidth, int rdfIndex){
		
	    // build grid column
	    Resource displayColRes = model.createResource();
		Resource gridColumnRes = model.createResource();
		Property gridColumnProp = model.createProperty(RRM_CLIENT_DATA_Grid_Column);
		displayColRes.addProperty(gridColumnProp, gridColumnRes);
		
		//add col type
		Property colType = model.createProperty(RRM_CLIENT_DATA_Col_Type);
		gridColumnRes.addProperty(colType, colTypeProp, XSD_String);

	    //add col uri
		Resource colUriRes = model.createResource(colUri);
		Property colUriProp = model.createProperty(RRM_CLIENT_DATA_Col_Uri);
		gridColumnRes.addProperty(colUriProp, colUriRes);
		
	    //add col width
		Property colWidthProp = model.createProperty(RRM_CLIENT_DATA_Col_Width);
		gridColumnRes.addProperty(colWidthProp, colWidth, XSD_Int);
	    
	    //add array item to client data node
		clientData.addProperty(model.createProperty(XmlNamespaces.Rdf.getURL() + "_"+rdfIndex), displayColRes);
	}
	
	/**
	 * Adds the expansion level to the model.
	 * @param clientData
	 * @param model
	 * @param rdfIndex
	 */
	private void addExpansionLevel(Resource clientData, Model model, int rdfIndex){
		
	    // build show relationship
	    Resource showRelationshipRes = model.createResource();
		Property gridColumnProp = model.createProperty(RRM_CLIENT_DATA_ExpansionLevel);
		// The expansion level always starts at 0.
		showRelationshipRes.addProperty(gridColumnProp, "0", XSD_Int);
		
	    //add array item to client data node
		clientData.addProperty(model.createProperty(XmlNamespaces.Rdf.getURL() + "_"+rdfIndex), showRelationshipRes);
	}
	
	
	
	private void tranformView() throws Exception {
		
		logger.debug("Attempting to parse and tranform the query defs:");
	
		logger.debug("Trying to migrate the view"+reqProView.getViewName());
		//1. Parse the Input file and extract queries
		Document docDefs = migratedData.getDocQueryDefs();
		// Normalizing merges adjacent text nodes, so the query string is read from a single child
		// node.
		docDefs.getDocumentElement().normalize();
		NodeList queryList = docDefs.getElementsByTagName("QUERYDEF");
	
			for(int queryIndex=0;queryIndex<queryList.getLength();queryIndex++){
			
			Node queryDefNode = queryList.item(queryIndex);
	        if (queryDefNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) queryDefNode;
				
				// The view is matched to its QUERYDEF element by comparing the ID attribute with
				// the view's query def GUID, ignoring case.
				if (eElement.getAttribute("ID").compareToIgnoreCase(reqProView.getViewQueryDefGuid())==0) {
					//2. Translate a single query into rql  

					NodeList queryStringNodeList = eElement.getElementsByTagName("QUERYSTRING").item(0).getChildNodes();
					Node queryStringNode = queryStringNodeList.item(0);

					String queryString = "";
					
					if (queryStringNode != null) {
						queryString = queryStringNode.getNodeValue();
						GridView gridView = new GridView();
						
						
						Model model = gridView.getModel();
						//set the prefixes for te model view
						ViewNs.setPrefixes(model);
						
						gridView.setTitle(this.reqProView.getViewName());
						gridView.setDescription(this.reqProView.getViewDescription());
						gridView.setOfType("GridView");
						// A visibility of "1" makes the view private; any other value makes it
						// public.
						if(reqProView.getVisibility().equals("1"))
							gridView.setScope("private");
						else
							gridView.setScope("public");
						RqlQuery migratedRqlQuery = new RqlQuery(model);

						//Add R1 to the select attributes
						SelectExpr select = new SelectExpr(model);

						FieldValue r1 = new FieldValue(model);
						// R1 is always the selected row variable. Every type, criteria and link
						// condition refers back to it or to a higher R label.
						r1.setObject("R1");

						select.addField(r1);
						

						migratedRqlQuery.setSelect(select);
				     
						//3.1 Add a not null valued whereExpr to the migratedRQLQuery
						//Process the where


						//While processing Criteria the first time. we will fetache the first appears requirement type and map it to R1.
						//The subsequent criteria will not have similar R1 which should be prefixed with Rn. where n is the number of requirement
						//types appeared during extraction (Think of worst possible cenario where more than requirements types appeared).

						WhereExpr where = new WhereExpr(model);
						
						
						//Need to maintain different R for differnet requirements
						Map<String,String> GUIDLabelMap = new HashMap<String, String>();
						// The query string is split on single spaces only, so quoted values
						// containing spaces arrive as several tokens; every builder below rejoins
						// them by appending tokens until a closing quote appears past index 0.
						StringTokenizer sToken = new StringTokenizer(queryString, " ");

						// Each builder consumes further tokens from the same tokenizer, so on
						// return the loop resumes just past the clause it handled. A builder that
						// takes too few or too many tokens shifts every clause that follows.
						while(sToken.hasMoreTokens()){

							String token = sToken.nextToken();
							//----------------------------------------------------
							//Project Attribute Type Condition
							//----------------------------------------------------
							if (token.contains("ReqType.GUID")){
								buildAttrType(model, token, GUIDLabelMap, where);
							}		
							//----------------------------------------------------
							//Attribute Criteria
							//----------------------------------------------------
							else if (token.contains(".Criteria")) {

								buildCriteria(model, token, sToken, GUIDLabelMap, where);
	
							}
							//----------------------------------------------------
							//Relationship Criteria
							//----------------------------------------------------
							else if (token.contains(".RelCriteria")){
								buildRelCriteria(model, token, sToken, GUIDLabelMap, where);
							}
							//----------------------------------------------------
							//Sort Criteria
							//----------------------------------------------------
							else if (token.contains(".Sort")) {
								buildSort(model, token, sToken,GUIDLabelMap, migratedRqlQuery);
							}
						}

						// The where clause is set only after every token is consumed, because the
						// builders keep adding ops to the same WhereExpr.
						migratedRqlQuery.setWhere(where);
						gridView.setRowQuery(migratedRqlQuery);
						
						
						//add the provision for building link query for tree queries here.
						if(reqProView.getViewType().equals("3")){
							String viewProps = reqProView.getViewProps();
							String dir = "";
							int indexOfForward = viewProps.indexOf("forward");
							if(indexOfForward>=0){
								// This reads the single character ten positions after the start of
								// "forward". For example, in "forward = 0" the "0" sits at offset
								// 10 and selects "out"; any other character selects "in", and so
								// does a missing "forward" key.
								String forward = viewProps.substring(indexOfForward+10, indexOfForward+11);
								if(forward.equalsIgnoreCase("0"))
									dir = "out";
								else
									dir = "in";
							}else{
								dir = "in";
							}
							buildLinkCriteriaForTraceTree(model,dir,gridView);
						}
						
						
						logger.debug("Migrated the view"+reqProView.getViewName());
						// Persisting also builds the view columns, so by this point the row query
						// and any link query must already be attached to the grid view.
						persistView(gridView);	


						// Only the first matching QUERYDEF with a query string is migrated and
						// persisted. A match whose QUERYSTRING has no child node is skipped and
						// the search goes on.
						break; //break out of the view loop since we already found the one of interest
					}// end if QueryStringExists

				}//if its the view of interest
			}	// end if node
		}// end for loop
		logger.debug("Done migrating the query defs: ");
	}

	
	
	private UnsupportedSysAttrs getUnsupportedSysAttrEnum(String guid){
		
		for (UnsupportedSysAttrs enumEntry : UnsupportedSysAttrs.values()) {
			if(enumEntry.getSysAttrGuid().equals(guid)){
				return enumEntry;
			}
		}
		return null;
	}
	
	private SupportedSysAttrs getSupportedSysAttrEnum(String guid){
		
		for (SupportedSysAttrs enumEntry : SupportedSysAttrs.values()) {
			if(enumEntry.getSysAttrGuid().equals(guid)){
				return enumEntry;
			}
		}
		return null;
	}
	
	
	//==================================================================
		// Reqpro SysAttrs that have no counterpart when migrating, with the message used to name them
		//==================================================================
		private enum UnsupportedSysAttrs{
			/**
			 * The int codes are informational only; lookup uses the GUID alone. Entries with a
			 * null message id are reported with an empty name.
			 */
			eSAKReqKey(-1,gc_sKey_GUID, null),
			eSAKReqTag(-2,gc_sTag_GUID,null), 
			eSAKReqAuthorName(-5,gc_sAuthorName_GUID,null), 
			eSAKReqAuthorKey(-6,gc_sAuthorKey_GUID,null), 
			eSAKReqLocationName(-7,gc_sLocationName_GUID,null), 
			eSAKReqLocationKey(-8,gc_sLocationKey_GUID,null), 
			eSAKReqLocation(-8,gc_sLocation_GUID,((ReqproMigrationMessages) RRSNLS.getNLS(ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_7_Location),
			eSAKReqRevision(-9,gc_sRevision_GUID,((ReqproMigrationMessages) RRSNLS.getNLS(ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_7_Revision),
			/**
			 * The revision date and revision date-time GUIDs are the same value. Lookup returns
			 * the first entry that matches, which is eSAKReqRevDate.
			 */
			eSAKReqRevDate(-10,gc_sRevDate_GUID,((ReqproMigrationMessages) RRSNLS.getNLS(ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_7_RevisionDateTime),
			eSAKReqReason(-12,gc_sReason_GUID,((ReqproMigrationMessages) RRSNLS.getNLS(ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_7_Reason),
			eSAKReqDiscussionKey(-13,gc_sDiscussionKey_GUID, null),
			eSAKReqDiscussionStatus(-14,gc_sDiscussionStatus_GUID, null),
			eSAKReqKeyScalar(-15,gc_sKeyScalar_GUID,((ReqproMigrationMessages) RRSNLS.getNLS(ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_7_UniqueId),
			eSAKReqHierLevel(-16,gc_sHierLevel_GUID, null),
			eSAKReqRevDateTime(-17,gc_sDateTime_GUID,((ReqproMigrationMessages) RRSNLS.getNLS(ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_7_RevisionDateTime ),
			eSAKReqBookmarkName(-18,gc_sBookmarkName_GUID, null),
			/**
			 * Text is also listed as supported. The unsupported list is checked first, so
			 * getSystemAttrUrl throws for text criteria and sorts skip text.
			 */
			eSAKReqText(-4,gc_sText_GUID,((ReqproMigrationMessages) RRSNLS.getNLS(ReqproMigrationMessages.class)).ReqProMigrationServiceInternal_7_Text),
			eSAKReqSuspectDateTime(-24,gc_sSuspectDateTime_GUID,"SupectDateTime");
			
			private int sysAttr;
			private final String sysAttrGuid;
			private final String messageId;

			
			UnsupportedSysAttrs(int sysAttr,String sysAttrGuid,String messageId){

				this.sysAttr = sysAttr;
				this.sysAttrGuid = sysAttrGuid;
				this.messageId = messageId;
			}
			
			public int getSysAttr() {
				return sysAttr;
			}
			
			public String getSysAttrGuid(){
				return sysAttrGuid;
			}

			public String getMessageId(){
				return messageId;
			}
			
		}
		
	//used by reqpro to match criteria GUID to system attribute definitions  
	private enum SupportedSysAttrs{
		eSAKReqText(-4,gc_sText_GUID),
		eSAKReqName(-20,gc_sName_GUID),
		/**
		 * The author alias GUID is supported. Its IN lists are resolved through the user GUID map
		 * instead of list items.
		 */
		eSAKReqAuthor(-6,gc_sAuthor_GUID), 
		eSAKRelTraceTo(-100,gc_sTracedTo_GUID),          
		eSAKRelTraceFrom(-101,gc_sTracedFrom_GUID),
		eSAKRelStatus(-102,gc_sStatus_GUID),
		eSAKRelDirectOnly(-103,gc_sDirectOnly_GUID),
		eSAKReqRootTagNbr(-3,gc_sRooTTagNum_GUID),
		eSAKReqPackageName(-23,gc_sPackageName_GUID);
		
		private int sysAttr;
		private final String sysAttrGuid;
		

		
		SupportedSysAttrs(int sysAttr,String sysAttrGuid){
			this.sysAttr = sysAttr;
			this.sysAttrGuid = sysAttrGuid;
		}
		
		public int getSysAttr() {
			return sysAttr;
		}
		
		public String getSysAttrGuid(){
			return sysAttrGuid;
		}

	}

	public List<Exception> getTaskExceptions() {
		return taskExceptions;
	}	
	
}
